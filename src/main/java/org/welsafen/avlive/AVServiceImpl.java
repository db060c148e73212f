package org.welsafen.avlive;

import java.util.HashMap;
import java.util.Map;

public class AVServiceImpl implements IAVService
{
	/**
	 * Always returns an empty map; callers get no FLV entries.
	 */
	public Map getListOfAvailableFLVs()
	{
		System.out.println("getListOfAvailableFLVs empty");
		return new HashMap(1);
	}
	
	public Map getListOfAvailableFLVs(String someParameter)
	{
		System.out.println("getListOfAvailableFLVs, Got a string: " + someParameter);
		// The parameter is only logged and does not change the result.
		return getListOfAvailableFLVs();
	}
}
