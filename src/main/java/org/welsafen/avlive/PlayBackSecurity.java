package org.welsafen.avlive;

import java.util.Map;
import java.util.Properties;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.stream.IStreamPlaybackSecurity;

/**
 * Allows playback only from known player swf URLs (when security.play is "true") and only for
 * connections whose playauth attribute is "true".
 */
public class PlayBackSecurity implements IStreamPlaybackSecurity {

	
	public boolean isPlaybackAllowed(IScope scope, String name, int start,
			int length, boolean flushPlaylist) {
		
		IConnection conn = Red5.getConnectionLocal();
		
		// Red5 application properties
		Properties props = (Properties)conn.getAttribute("config");	
		
		// connect params, used to check which swf is connecting
		Map map = conn.getConnectParams();
		
		// URLS for swfs allowed to access playback			
		String fplayer =  props.get("avhost.url") + "/mod/autoview/vresource/FlowPlayer.swf";
		// swfUrl must match these strings exactly, so a query string or different scheme or host
		// on the client side fails the check.
		String fplayerrtmp = props.get("avhost.url") + "/mod/autoview/vresource/flowplayer/flowplayer.rtmp.swf";
		// Live receiver swfs come from local.url, while the other players come from avhost.url.
		String livereceive = props.get("local.url") + "/avreceive.swf";
		String livereceivelite = props.get("local.url") + "/avreceive-lite.swf";
		String dandelion = props.get("avhost.url") + "/mod/autoview/vresource/dandelion.swf";

		// security check enabled in the application properties
		if (props.get("security.play").equals("true")) {
			// if this is not one of the allowed players don't let the file be played back
			if (!fplayer.equals(map.get("swfUrl")) && !fplayerrtmp.equals(map.get("swfUrl")) && !livereceive.equals(map.get("swfUrl")) && !livereceivelite.equals(map.get("swfUrl")) && !dandelion.equals(map.get("swfUrl"))) { 
				Application.debugMessage("Playback access denied, this is not the AutoView flowplayer/liveplayer/dandelion " + map.get("swfUrl"));
				return false;
			}
		}
		
		// Read the course access from the connection
		Object access = conn.getAttribute("playauth");
		
		// A connection with no playauth attribute is refused.
		if ("true".equals(access)) 
			return true;
		
		return false;
	}

}
