/* Stand-in for Red5 0.9 (the server that loads this app), not Red5's code: only what the app calls. */
package org.red5.server.adapter;

import java.util.ArrayList;
import java.util.List;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IPlayItem;
import org.red5.server.api.stream.IPlaylistSubscriberStream;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.IStreamPublishSecurity;

/** The handler that the host calls for the app's scope, its clients and their streams. */
public class ApplicationAdapter
{
	private final List<IStreamPlaybackSecurity> playbackSecurity = new ArrayList<IStreamPlaybackSecurity>();
	private final List<IStreamPublishSecurity> publishSecurity = new ArrayList<IStreamPublishSecurity>();

	public boolean appStart( IScope app )
	{
		return true;
	}

	public void appStop( IScope app ) {}

	public boolean appConnect( IConnection conn, Object[] params )
	{
		return true;
	}

	public void appDisconnect( IConnection conn ) {}

	public void streamBroadcastStart( IBroadcastStream stream ) {}

	public void streamBroadcastClose( IBroadcastStream stream ) {}

	public void streamPlaylistItemPlay( IPlaylistSubscriberStream stream, IPlayItem item, boolean isLive ) {}

	public void streamPlaylistItemStop( IPlaylistSubscriberStream stream, IPlayItem item ) {}

	public void streamPlaylistVODItemPause( IPlaylistSubscriberStream stream, IPlayItem item, int position ) {}

	public void registerStreamPlaybackSecurity( IStreamPlaybackSecurity handler )
	{
		playbackSecurity.add( handler );
	}

	public void registerStreamPublishSecurity( IStreamPublishSecurity handler )
	{
		publishSecurity.add( handler );
	}

	public List<IStreamPlaybackSecurity> getStreamPlaybackSecurity()
	{
		return playbackSecurity;
	}

	public List<IStreamPublishSecurity> getStreamPublishSecurity()
	{
		return publishSecurity;
	}

	/** A console client has no bandwidth to measure. */
	public void measureBandwidth( IConnection conn ) {}
}
