/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.api;

public final class Red5
{
	private static final ThreadLocal<IConnection> connectionLocal = new ThreadLocal<IConnection>();

	/** The connection on whose behalf the current call runs. */
	public static IConnection getConnectionLocal()
	{
		return connectionLocal.get();
	}

	public static void setConnectionLocal( IConnection conn )
	{
		connectionLocal.set( conn );
	}

	public static String getVersion()
	{
		// Fixed text here; Red5 returns its own server version.
		return "Red5 stand-in (console host)";
	}
}
