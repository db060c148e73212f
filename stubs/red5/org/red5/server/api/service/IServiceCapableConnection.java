/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api.service;

import org.red5.server.api.IConnection;

public interface IServiceCapableConnection extends IConnection
{
	/** Calls a method on the client. */
	void invoke( String method, Object[] params );
}
