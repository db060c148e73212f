/*
 * Declares the two .flv listing calls, one without and one with a string argument.
 */
package org.welsafen.avlive;

import java.util.Map;

public interface IAVService
{
	Map getListOfAvailableFLVs();
	Map getListOfAvailableFLVs(String someParameter);
}
