/*
 * Maps Red5 stream names to absolute file paths inside a per-course folder, read from the calling
 * connection's config and courseID attributes. generateFilename resolves the path through
 * getFilename. When a live-capture client records over an existing file, it tries numbered names
 * until one is free, then tells that client the chosen name. getFilename creates the course folder
 * if needed and refuses any name whose canonical path falls outside that folder.
 */
package org.welsafen.avlive;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IStreamFilenameGenerator;

public class AVFileName implements IStreamFilenameGenerator {
	
	public AVFileName() {}

	public String generateFilename(IScope scope, String name, GenerationType type) {
		// A null extension makes getFilename append nothing to the name.
		return generateFilename(scope, name, null, type);
	}
	
	
	public String generateFilename(IScope scope, String name, String extension, GenerationType type) {
		
		Application.debugMessage("Generating file name from : " + name + " " + type.toString());

		IConnection conn = Red5.getConnectionLocal();

		String root = getFilename(conn, name, extension);

		// Live capture recordings must not overwrite an existing file
		
		File f = new File(root);

		if (f.exists() && type.toString().equals("RECORD")) {
			// Suffixes start at 1: if talk.flv exists, talk_1.flv, then talk_2.flv and so on are
			// tried until one is missing.
			if (conn.getAttribute("type").equals("avlivecapture")) {  // find a free name by appending a counter
				int fileCount = 0;
				while (f.exists()) {
					fileCount++;
					root = getFilename(conn, name + "_" + fileCount, extension);
					f = new File(root);
				}
				Application.debugMessage("File name already exists, changed to " + root);
				/** Tell the client the modified file name **/
			    IServiceCapableConnection serv = (IServiceCapableConnection) conn;
				// Takes the extension's length off the chosen name; for example, talk_1.flv minus
				// .flv is 10 - 4 = 6 characters, so the client receives talk_1.
				int ext  = f.getName().length() - (extension == null ? 0 : extension.length());
				serv.invoke("fileNameChange", new Object[]{f.getName().substring(0,ext)});
			}
		}
		
		Application.debugMessage("stream file name : " + root);

		return root;

	}
	
	public static String getFilename(IConnection conn, String name, String extension) {
			
		// Where to store/get streams
		Properties props = (Properties)conn.getAttribute("config");
		
		String coursePath = props.get("streams.dirroot") + "/" + conn.getAttribute("courseID");
		
		// create the course dir if it is missing
		File dir = new File(coursePath);
		if (!dir.exists( )) {
			dir.mkdir(); 	
		}		
		
		String filename = dir.getAbsolutePath() + "/" + name;	
		
		if (extension != null) {
			filename = filename + extension;
		}
		
		if (!isWithinDirectory(dir, filename)) {
			throw new IllegalArgumentException("Stream name resolves outside the course directory: " + name);
		}
		
		return filename;
		
	}
	
	private static boolean isWithinDirectory(File dir, String path) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling folder such as course12 from matching course1
			// by prefix.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public boolean resolvesToAbsolutePath() {
		return true;
	}
}
