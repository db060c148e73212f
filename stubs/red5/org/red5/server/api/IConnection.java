/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api;

import java.util.Map;

public interface IConnection
{
	Object getAttribute( String name );

	void setAttribute( String name, Object value );

	/** The stored Boolean, or null. */
	Boolean getBoolAttribute( String name );

	/** The client's connect parameters, such as swfUrl and tcUrl. */
	Map<String,Object> getConnectParams();

	String getRemoteAddress();

	int getRemotePort();

	String getPath();

	boolean isConnected();

	void close();
}
