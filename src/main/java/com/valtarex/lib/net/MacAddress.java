package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MacAddress
{
	private byte[] m_abyMacAddress = new byte[6];
	private static final Pattern m_pattern = Pattern.compile("^([0-9A-F][0-9A-F][:-]){5}[0-9A-F][0-9A-F]$", Pattern.CASE_INSENSITIVE);
	private static final String m_szInValidAddress = "00:00:00:00:00:00";

	/**
	 * Constructor
	 *
	 * @param szAddress String
	 * @throws ExceptionInvalidArgument
	 */
	public MacAddress(String szAddress) throws ExceptionInvalidArgument
	{
		m_abyMacAddress = getBytes( szAddress );
	}

	/**
	 * Constructor.
	 *
	 * @param abyAddress byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public MacAddress(byte[] abyAddress) throws ExceptionInvalidArgument
	{
		if ( ! isValid( abyAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		m_abyMacAddress = abyAddress;
	}

	/**
	 * Get the mac address in string form.
	 *
	 * @return String
	 */
	public String getString()
	{
		try
		{
			return getString( m_abyMacAddress );
		}
		catch(ExceptionInvalidArgument ex)
		{
			return "";
		}
	}

	/**
	 * Get the mac address in byte form.
	 *
	 * @return byte[]
	 */
	public byte[] getBytes()
	{
		return m_abyMacAddress;
	}

	/**
	 * Determine if this is a valid mac address.
	 *
	 * @param szAddress String
	 * @return boolean
	 */
	public static boolean isValid(String szAddress)
	{
		try
		{
			if ( szAddress == null || szAddress.length() != 17 )
			{
				return false;
			}
			Matcher matcher = m_pattern.matcher(szAddress);

			if ( matcher.find() == false )
			{
				return false;
			}

			return true;
		}
		catch(PatternSyntaxException e)
		{
			return false;
		}
	}

	/**
	 * Determine if this is a valid mac address.
	 *
	 * @param abyAddress byte[]
	 * @return boolean
	 */
	public static boolean isValid(byte[] abyAddress)
	{
		String szByAddress = null;
        try
        {
        		szByAddress = getString(abyAddress);
        }
        catch(ExceptionInvalidArgument eia)
        {
        		return false;
        }
		if ( abyAddress == null || abyAddress.length != 6 ||
			szByAddress.equals( m_szInValidAddress ) )
		{
			return false;
		}

		return true;
	}

	/**
	 * Get the mac address as a string.
	 *
	 * @param abyAddress byte[]
	 * @return String
	 * @throws ExceptionInvalidArgument
	 */
	public static String getString(byte[] abyAddress) throws ExceptionInvalidArgument
	{
		if ( abyAddress == null || abyAddress.length != 6 )
		{
			throw new ExceptionInvalidArgument();
		}

		int nValue;
	    String szHex;
	    StringBuffer szBuffer = new StringBuffer();

		for ( int i = 0; i < abyAddress.length; i++ )
		{
			nValue = abyAddress[ i ];

			nValue &= 0xFF;

			szHex = Integer.toHexString( nValue );

			if ( szHex.length() == 1 )
			{
				szHex = "0" + szHex;
			}

			szBuffer.append( szHex.toUpperCase() );

			szBuffer.append( ":" );
		}

		szBuffer.setLength( szBuffer.length() - 1 );

		return szBuffer.toString();
	}

	/**
	 * Get the mac address as 6 bytes.
	 *
	 * @param szAddress String
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getBytes(String szAddress) throws ExceptionInvalidArgument
	{
		if ( isValid( szAddress ) == false )
		{
			throw new ExceptionInvalidArgument();
		}

		String szDelim = ":";

		if ( szAddress.charAt( 2 ) == '-' )
		{
			szDelim = "-";
		}

		StringTokenizer addressTokens = new StringTokenizer( szAddress, szDelim );

		byte[] abyAddress = new byte[ 6 ];

		abyAddress[ 0 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		abyAddress[ 1 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		abyAddress[ 2 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		abyAddress[ 3 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		abyAddress[ 4 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		abyAddress[ 5 ] = (byte) Integer.parseInt( addressTokens.nextToken(), 16 );

		return abyAddress;
	}

	/**
	 * Get the string of the mac address.
	 *
	 * @return String
	 */
	public String toString()
	{
		return this.getString();
	}
}
