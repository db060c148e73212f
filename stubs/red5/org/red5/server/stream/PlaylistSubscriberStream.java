/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.stream;

import java.util.function.Consumer;

import org.red5.server.api.stream.IPlayItem;
import org.red5.server.api.stream.IPlaylistSubscriberStream;
import org.red5.server.api.stream.IStreamCapableConnection;

/** A client's playback of one item; onStop runs once the playback stops. */
public class PlaylistSubscriberStream implements IPlaylistSubscriberStream
{
	private final IStreamCapableConnection conn;
	private final IPlayItem item;
	private Consumer<PlaylistSubscriberStream> onStop;

	public PlaylistSubscriberStream( IStreamCapableConnection conn, IPlayItem item, Consumer<PlaylistSubscriberStream> onStop )
	{
		this.conn = conn;
		this.item = item;
		this.onStop = onStop;
	}

	public IStreamCapableConnection getConnection()
	{
		return conn;
	}

	public IPlayItem getItem( int index )
	{
		return index == 0 ? item : null;
	}

	public synchronized void stop()
	{
		Consumer<PlaylistSubscriberStream> r = onStop;
		onStop = null;
		if( r != null )
		{
			r.accept( this );
		}
	}

	public void close()
	{
		stop();
	}
}
