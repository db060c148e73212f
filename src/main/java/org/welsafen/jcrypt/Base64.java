package org.welsafen.jcrypt;

/**
 * Standard Base64, for the licence server exchange and the auth connection parameter.
 */
public class Base64
{
	public static String encodeBytes( byte[] source )
	{
		return java.util.Base64.getEncoder().encodeToString( source );
	}

	/** Returns null where the bytes are not Base64. */
	public static byte[] decode( byte[] source, int offset, int length )
	{
		try
		{
			return java.util.Base64.getDecoder().decode( java.util.Arrays.copyOfRange( source, offset, offset + length ) );
		}
		catch( IllegalArgumentException iaex )
		{
			return null;
		}
	}

	/** Returns the decoded text. */
	public static String decode( String source )
	{
		// Uses the platform charset, and throws IllegalArgumentException on bad Base64, unlike the
		// byte overload, which returns null.
		return new String( java.util.Base64.getDecoder().decode( source ) );
	}
}
