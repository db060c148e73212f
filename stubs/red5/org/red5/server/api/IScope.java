/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api;

public interface IScope
{
	String getPath();

	String getName();

	/** Clients call the handler's public methods as NAME.method. */
	void registerServiceHandler( String name, Object handler );
}
