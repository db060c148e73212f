#!/usr/bin/env bash
# Builds, then starts the VLE stand-in on localhost:8081 and the Red5 stand-in host with webapps/avLive.
# Type the clients' lines (README.md); quit, or the end of input, stops both.
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never compile
mkdir -p webapps/avLive/streams
java -cp target/classes vle.CallbackServer 8081 "${KEYS:-stubs/vle/keys.txt}" &
vle=$!
trap 'kill $vle 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/8081) 2>/dev/null && break; sleep 0.1; done
java -cp target/classes --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED \
	-Djava.locale.providers=COMPAT,CLDR org.red5.server.ConsoleHost avLive
