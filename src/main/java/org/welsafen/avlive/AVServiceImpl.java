/*
 * Remote service that lists the .flv files in the caller's course folder as a map from file name
 * to details. It uses the same streams.dirroot/courseID folder that AVFileName builds stream paths
 * in.
 */
package org.welsafen.avlive;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;

public class AVServiceImpl implements IAVService
{
	/**
	 * Lists the .flv files in the calling connection's course folder, keyed by file name, each
	 * with its name, lastModified and size.
	 */
	public Map getListOfAvailableFLVs()
	{
		IConnection conn = Red5.getConnectionLocal();
		Properties props = (Properties)conn.getAttribute("config");
		File dir = new File(props.get("streams.dirroot") + "/" + conn.getAttribute("courseID"));
		System.out.println("getListOfAvailableFLVs in " + dir);
		Map<String, Map<String, Object>> filesMap = new HashMap<String, Map<String, Object>>();
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, so the loop is skipped
		// and an empty map is returned.
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].getName().endsWith(".flv"))
			{
				Map<String, Object> fileInfo = new HashMap<String, Object>();
				fileInfo.put("name", files[i].getName());
				fileInfo.put("lastModified", new Date(files[i].lastModified()));
				fileInfo.put("size", files[i].length());
				filesMap.put(files[i].getName(), fileInfo);
			}
		}
		return filesMap;
	}
	
	public Map getListOfAvailableFLVs(String someParameter)
	{
		System.out.println("getListOfAvailableFLVs, Got a string: " + someParameter);
		// The argument is only logged, and the result matches the no-argument call.
		return getListOfAvailableFLVs();
	}
}
