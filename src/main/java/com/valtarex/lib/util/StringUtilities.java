package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.util.Arrays;
import java.util.Base64;

public final class StringUtilities
{
	private StringUtilities()
	{
	}

	/**
	 * Decode base64 text; line breaks are allowed.
	 *
	 * @param szText String
	 * @return byte[]
	 * @throws ExceptionInvalidArgument when the text is not base64
	 */
	public static byte[] decodeBase64(String szText) throws ExceptionInvalidArgument
	{
		if ( szText == null )
		{
			throw new ExceptionInvalidArgument();
		}

		try
		{
			return Base64.getMimeDecoder().decode( szText );
		}
		catch (IllegalArgumentException ex)
		{
			throw new ExceptionInvalidArgument( ex.getMessage() );
		}
	}

	/**
	 * @param aszValues String[], may be null
	 * @return String
	 */
	public static String arrayToString(String[] aszValues)
	{
		return Arrays.toString( aszValues );
	}
}
