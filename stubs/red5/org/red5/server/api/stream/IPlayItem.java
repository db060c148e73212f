/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api.stream;

public interface IPlayItem
{
	String getName();
}
