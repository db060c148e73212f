package org.welsafen.avlive;

import java.util.Map;
import java.util.Properties;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.stream.IStreamPublishSecurity;

/**
 * Allows publishing only from the capture or broadcast swf when security.record is "true", and
 * only when the connection's recauth attribute is "true".
 */
public class RecordSecurity implements IStreamPublishSecurity {

	
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		
		IConnection conn = Red5.getConnectionLocal();
		Map map = conn.getConnectParams();
		// Red5 application properties
		Properties props = (Properties)conn.getAttribute("config");	
				
	
		// URLS for swfs allowed to record			
		String capture =  props.get("local.url") + "/livecapture.swf";
		// Matching is exact string equality against the client's swfUrl connect parameter.
		String broadcast =  props.get("local.url") + "/avbroadcast.swf";
		
		// security check
		if (props.get("security.record").equals("true")) {
			// if this is not the live capture or broadcast swf don't let the file be recorded
			if (!capture.equals(map.get("swfUrl")) &&  !broadcast.equals(map.get("swfUrl"))) {
				Application.debugMessage("Recording access denied, this is not the AutoView live capture or broadcast");
				return false;
			}
		}
		
		// Read the course access from the connection
		String access = (String)conn.getAttribute("recauth");

		// A missing recauth denies recording rather than failing.
		if (access != null) {

			if (access.equals("true")) 
				return true; 		
		
		} else {
			Application.debugMessage("recauth is null");
		}
		
		
		return false;
	}
	
}
