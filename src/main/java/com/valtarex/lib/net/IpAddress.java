package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress
{
	private InetAddress m_ia;

	/**
	 * Constructor.
	 *
	 * @param szAddress String
	 */
	public IpAddress(String szAddress) throws ExceptionInvalidArgument
	{
		try
		{
			// getByName accepts literals and host names. A name is resolved through the system
			// resolver, which can block, and a failed lookup becomes ExceptionInvalidArgument.
			m_ia = InetAddress.getByName(szAddress);
		}
		catch(UnknownHostException uhe)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * Constructor.
	 *
	 * @param abyAddress byte[]
	 */
	public IpAddress(byte[] abyAddress) throws ExceptionInvalidArgument
	{
		try
		{
			// getByAddress accepts 4 bytes for IPv4 or 16 bytes for IPv6. Any other length ends as
			// ExceptionInvalidArgument.
			m_ia = InetAddress.getByAddress(abyAddress);
		}
		catch(UnknownHostException uhe)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * Constructor.  Assumes ipv4.
	 *
	 * @param lAddress long
	 */
	public IpAddress(long lAddress) throws ExceptionInvalidArgument
	{
		byte[] abyAddress = new byte[4];

		abyAddress[0] = (byte) ( ( lAddress >> 24 ) & 0x000000FFL );

		abyAddress[1] = (byte) ( ( lAddress >> 16 ) & 0x000000FFL );

		abyAddress[2] = (byte) ( ( lAddress >> 8 ) & 0x000000FFL );

		abyAddress[3] = (byte) ( ( lAddress >> 0 ) & 0x000000FFL );

		try
		{
			m_ia = InetAddress.getByAddress(abyAddress);
		}
		catch(UnknownHostException uhe)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * Get the InetAddress.
	 *
	 * @return InetAddress
	 */
	public InetAddress getInetAddress()
	{
		return m_ia;
	}

	/**
	 * Convert this object into a string.
	 *
	 * @return String
	 */
	public String toString()
	{
		// This returns the numeric literal, not a host name, even when the instance was built from
		// a name.
		return m_ia.getHostAddress();
	}

	/**
	 * Tests if this object equals another object.
	 *
	 * @param obj Object
	 * @return boolean
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof IpAddress)
		{
			// InetAddress.equals compares the address bytes, so instances built from different
			// host names that resolve to the same address are equal. hashCode delegates the same
			// way to keep the two consistent.
			return m_ia.equals( ( (IpAddress) obj ).getInetAddress());
		}

		return false;
	}

	/**
	 * Returns the hash code for this object.
	 *
	 * @return int
	 */
	public int hashCode()
	{
		return m_ia.hashCode();
	}

	/**
	 * Get the ip address.
	 *
	 * @return String
	 */
	public String getString()
	{
		return toString();
	}

	/**
	 * Get the ip address.
	 *
	 * @return byte[]
	 */
	public byte[] getBytes()
	{
		return m_ia.getAddress();
	}

	/**
	 * Get the ip address
	 *
	 * @return long
	 */
	public long getLong()
	{
		if ( m_ia instanceof Inet4Address )
		{
			byte[] abyAddress = m_ia.getAddress();
			long lAddress = 0L;

			lAddress += ( ( abyAddress[ 0 ] << 24 ) & 0xFF000000L );

			lAddress += ( ( abyAddress[ 1 ] << 16 ) & 0x00FF0000L );

			lAddress += ( ( abyAddress[ 2 ] << 8 ) & 0x0000FF00L );

			lAddress += ( ( abyAddress[ 3 ] << 0 ) & 0x000000FFL );

			return lAddress;
		}

		return 0L;
	}

	/**
	 * Is this a loopback ip address?
	 *
	 * @return boolean True - if it is a loopback ip address
	 */
	public boolean isLoopbackAddress()
	{
		return m_ia.isLoopbackAddress();
	}

	/**
	 * Is this a zero ip address?
	 *
	 * @return boolean True - if it is a zero ip address
	 */
	public boolean isZeroAddress()
	{
		byte[] abyAddress = m_ia.getAddress();

		for ( int i = 0; i < abyAddress.length; i++ )
		{
			if ( abyAddress[ i ] != 0 )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this a broadcast ip address?
	 * NOTE: This is not per subnet but specifically 255.255.255.255.
	 *
	 * @return boolean True - if it is a broadcast ip address
	 */
	public boolean isAll255Address()
	{
		byte[] abyAddress = m_ia.getAddress();

		// Every byte is checked, so for IPv6 all 16 bytes must be 0xFF.
		for ( int i = 0; i < abyAddress.length; i++ )
		{
			if ( abyAddress[ i ] != (byte) 255 )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Is this an IPV4 address
	 *
	 * @return boolean
	 */
	public boolean isIPV4()
	{
		return m_ia instanceof Inet4Address;
	}

	/**
	 * This method builds the network ip address
	 *
	 * @param iaMask IpAddress 255.255.255.0
	 */
	public IpAddress getNetworkAddress(IpAddress iaMask) throws ExceptionInvalidArgument
	{
		// Both this address and the mask go through getLong, so if either is IPv6 it counts as 0
		// and the result is 0.0.0.0.
		return new IpAddress( getNetworkAddress( getLong(), iaMask.getLong() ) );
	}

	/**
	 * This method builds the broadcast ip address
	 *
	 * @param iaMask IpAddress 255.255.255.0
	 * @throws ExceptionInvalidArgument
	 */
	public IpAddress getBroadcastAddress(IpAddress iaMask) throws ExceptionInvalidArgument
	{
		// Both values go through getLong, so an IPv6 address counts as 0 and an IPv6 mask counts
		// as 0, which makes the result 255.255.255.255.
		return new IpAddress( getBroadcastAddress( getLong(), iaMask.getLong() ) );
	}

	/**
	 * This method returns true if the ip address is valid
	 *
	 * @param szAddress String
	 * @return boolean
	 */
	public static boolean isValid(String szAddress)
	{
		// only address literals: a host name would be looked up
		if ( !szAddress.matches( "[0-9.]+|.*:.*" ) )
		{
			return false;
		}

		try
		{
			IpAddress ia = new IpAddress( szAddress );

			if ( ia.getInetAddress() instanceof Inet4Address )
			{
				int i;

				// Requires at least three dots, so a shorthand form such as "10.1" is refused even
				// if the parser would accept it as IPv4.
				i = szAddress.indexOf( "." );

				if ( i == -1 )
				{
					return false;
				}

				i = szAddress.indexOf( ".", i + 1 );

				if ( i == -1 )
				{
					return false;
				}

				i = szAddress.indexOf( ".", i + 1 );

				if ( i == -1 )
				{
					return false;
				}
			}

			return true;
		}
		catch(ExceptionInvalidArgument ex)
		{
			return false;
		}
	}

	/**
	 * This method returns true if the ip address is valid
	 *
	 * @param abyAddress byte[]
	 * @return boolean
	 */
	public static boolean isValid(byte[] abyAddress)
	{
		try
		{
			new IpAddress(abyAddress);

			return true;
		}
		catch(ExceptionInvalidArgument ex)
		{
			return false;
		}
	}

	/**
	 * This method returns true if the ip address is valid
	 *
	 * @param lAddress long
	 * @return boolean
	 */
	public static boolean isValid(long lAddress)
	{
		// Valid means the value fits in an unsigned 32-bit range, 0 through 4294967295.
		if ( lAddress >= 0L && lAddress <= 0xFFFFFFFFL )
		{
			return true;
		}

		return false;
	}

	/**
	 * This method returns the IP address string.
	 *
	 * @param lAddress long
	 * @return String
	 * @throws ExceptionInvalidArgument
	 */
	public static String getString(long lAddress) throws ExceptionInvalidArgument
	{
		// Any exception, unchecked ones included, is reported as ExceptionInvalidArgument.
		try
		{
			IpAddress ia = new IpAddress( lAddress );

			return ia.toString();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}


	/*
	 * This method returns the IP address string.
    */
	public static String getString(byte[] abyAddress) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress ia = new IpAddress( abyAddress );

			return ia.toString();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}



	/**
	 * This method returns the IP address in bytes.
	 *
	 * @param lAddress long
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getBytes(long lAddress) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress ia = new IpAddress( lAddress );

			return ia.getInetAddress().getAddress();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * This method returns the IP address in bytes.
	 *
	 * @param szAddress String
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getBytes(String szAddress) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress ia = new IpAddress( szAddress );

			return ia.getInetAddress().getAddress();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * This method return the long representation of the ipv4 address
	 *
	 * @param szAddress String
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getLong(String szAddress) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress ia = new IpAddress( szAddress );

			return ia.getLong();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * This method return the long representation of the ipv4 address
	 *
	 * @param abyAddress byte[]
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getLong(byte[] abyAddress) throws ExceptionInvalidArgument
	{
		try
		{
			IpAddress ia = new IpAddress( abyAddress );

			return ia.getLong();
		}
		catch(Exception ex)
		{
			throw new ExceptionInvalidArgument();
		}
	}

	/**
	 * This method builds the network ip address
	 *
	 * @param szAddress String 1.1.1.10
	 * @param szMask String 255.255.255.0
	 */
	public static String getNetworkAddress(String szAddress, String szMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;

		// getLong(String) returns 0 for an IPv6 address, so an IPv6 address or mask raises no
		// error here.
		lAddress = getLong( szAddress );
		lMask = getLong( szMask );

		lNetworkAddress = ( ( lAddress ) & ( lMask ) );

		return getString( lNetworkAddress );
	}

	/**
	 * This method builds the host ip address
	 *
	 * @param szAddress String 1.1.1.10
	 * @param szMask String 255.255.255.0
	 */
	public static String getHostAddress(String szAddress, String szMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lHostAddress;

		lAddress = getLong( szAddress );
		lMask = getLong( szMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lHostAddress = ( lAddress & lMask );

		return getString( lHostAddress );
	}

	/**
	 * This method builds the address of the first host on the network.
	 *
	 * @param szAddress String 1.1.1.10
	 * @param szMask String 255.255.255.0
	 * @return String
	 * @throws ExceptionInvalidArgument
	 */
	public static String getFirstAddressOnNetwork(String szAddress,
		String szMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lFirstAddress;

		lAddress = getLong( szAddress );
		lMask = getLong( szMask );

		lFirstAddress = ( ( ( lAddress ) & ( lMask ) ) + 1 );

		return getString( lFirstAddress );
	}

	/**
	 * This method builds the address of the last host on the network.
	 *
	 * @param szAddress String 1.1.1.10
	 * @param szMask String 255.255.255.0
	 * @return String
	 * @throws ExceptionInvalidArgument
	 */
	public static String getLastAddressOnNetwork(String szAddress,
		String szMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;
		long lLastAddress;

		lAddress = getLong( szAddress );
		lMask = getLong( szMask );

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lLastAddress = ( ( lNetworkAddress | lMask ) - 1 );

		return getString( lLastAddress );
	}

	/**
	 * This method builds the broadcast ip address
	 *
	 * @param szAddress String 1.1.1.10
	 * @param szMask String 255.255.255.0
	 * @return String
	 * @throws ExceptionInvalidArgument
	 */
	public static String getBroadcastAddress(String szAddress,
		String szMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;
		long lBroadcastAddress;

		lAddress = getLong( szAddress );
		lMask = getLong( szMask );

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lBroadcastAddress = ( lNetworkAddress | lMask );

		return getString( lBroadcastAddress );
	}

	/**
	 * This method builds the network ip address
	 *
	 * @param lAddress long 16847617
	 * @param lMask long 0xFFFFFF00
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getNetworkAddress(long lAddress, long lMask) throws
		ExceptionInvalidArgument
	{
		// Only the range is checked. The mask need not be contiguous, so any bit pattern from 0 to
		// 0xFFFFFFFF is accepted.
		if ( ! isValid( lAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		if ( ! isValid( lMask ) )
		{
			throw new ExceptionInvalidArgument();
		}

		return ( lAddress & lMask );
	}

	/**
	 * This method builds the host ip address
	 *
	 * @param lAddress long 16847617
	 * @param lMask long 0xFFFFFF00
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getHostAddress(long lAddress, long lMask) throws
		ExceptionInvalidArgument
	{
		if ( ! isValid( lAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		if ( ! isValid( lMask ) )
		{
			throw new ExceptionInvalidArgument();
		}

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		return ( lAddress & lMask );
	}

	/**
	 * This method builds the address of the first host on the network.
	 *
	 * @param lAddress long 16847617
	 * @param lMask long 0xFFFFFF00
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getFirstAddressOnNetwork(long lAddress, long lMask) throws
		ExceptionInvalidArgument
	{
		if ( ! isValid( lAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		if ( ! isValid( lMask ) )
		{
			throw new ExceptionInvalidArgument();
		}

		return ( ( lAddress & lMask ) + 1 );
	}

	/**
	 * This method builds the address of the last host on the network.
	 *
	 * @param lAddress long 16847617
	 * @param lMask long 0xFFFFFF00
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getLastAddressOnNetwork(long lAddress, long lMask) throws
		ExceptionInvalidArgument
	{
		long lNetworkAddress;

		if ( ! isValid( lAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		if ( ! isValid( lMask ) )
		{
			throw new ExceptionInvalidArgument();
		}

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		// With mask 0xFFFFFFFF and address 0 this returns -1, outside isValid(long).
		return ( ( lNetworkAddress | lMask ) - 1 );
	}

	/**
	 * This method builds the broadcast ip address
	 *
	 * @param lAddress long 16847617
	 * @param lMask long 0xFFFFFF00
	 * @return long
	 * @throws ExceptionInvalidArgument
	 */
	public static long getBroadcastAddress(long lAddress, long lMask) throws
		ExceptionInvalidArgument
	{
		long lNetworkAddress;

		if ( ! isValid( lAddress ) )
		{
			throw new ExceptionInvalidArgument();
		}

		if ( ! isValid( lMask ) )
		{
			throw new ExceptionInvalidArgument();
		}

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		return ( lNetworkAddress | lMask );
	}

	/**
	 * This method builds the network ip address
	 *
	 * @param abyAddress byte[] 1.1.1.10
	 * @param abyMask byte[] 255.255.255.0
	 */
	public static byte[] getNetworkAddress(byte[] abyAddress, byte[] abyMask) throws
		ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;

		lAddress = getLong( abyAddress );
		lMask = getLong( abyMask );

		lNetworkAddress = ( ( lAddress ) & ( lMask ) );

		return getBytes( lNetworkAddress );
	}

	/**
	 * This method builds the host ip address
	 *
	 * @param abyAddress byte[] 1.1.1.10
	 * @param abyMask byte[] 255.255.255.0
	 */
	public static byte[] getHostAddress(byte[] abyAddress, byte[] abyMask) throws
		ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lHostAddress;

		lAddress = getLong( abyAddress );
		lMask = getLong( abyMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lHostAddress = ( lAddress & lMask );

		return getBytes( lHostAddress );
	}

	/**
	 * This method builds the address of the first host on the network.
	 *
	 * @param abyAddress byte[] 1.1.1.10
	 * @param abyMask byte[] 255.255.255.0
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getFirstAddressOnNetwork(byte[] abyAddress,
		byte[] abyMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lFirstAddress;

		lAddress = getLong( abyAddress );
		lMask = getLong( abyMask );

		lFirstAddress = ( ( ( lAddress ) & ( lMask ) ) + 1 );

		return getBytes( lFirstAddress );
	}

	/**
	 * This method builds the address of the last host on the network.
	 *
	 * @param abyAddress byte[] 1.1.1.10
	 * @param abyMask byte[] 255.255.255.0
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getLastAddressOnNetwork(byte[] abyAddress,
		byte[] abyMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;
		long lLastAddress;

		lAddress = getLong( abyAddress );
		lMask = getLong( abyMask );

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lLastAddress = ( ( lNetworkAddress | lMask ) - 1 );

		return getBytes( lLastAddress );
	}

	/**
	 * This method builds the broadcast ip address
	 *
	 * @param abyAddress byte[] 1.1.1.10
	 * @param abyMask byte[] 255.255.255.0
	 * @return byte[]
	 * @throws ExceptionInvalidArgument
	 */
	public static byte[] getBroadcastAddress(byte[] abyAddress,
		byte[] abyMask) throws ExceptionInvalidArgument
	{
		long lAddress;
		long lMask;
		long lNetworkAddress;
		long lBroadcastAddress;

		lAddress = getLong( abyAddress );
		lMask = getLong( abyMask );

		lNetworkAddress = ( lAddress & lMask );

		lMask = lMask ^ 0xFFFFFFFFFFFFFFFFL;

		lMask = lMask & 0x00000000FFFFFFFFL;

		lBroadcastAddress = ( lNetworkAddress | lMask );

		return getBytes( lBroadcastAddress );
	}

	public static void main(String[] args)
	{
		try
		{
			IpAddress ia;
			String sValue;
			byte[] aByte;
			long lValue;

			ia = new IpAddress("34.24.111.1");

			sValue = ia.toString();

			aByte = ia.getBytes();

			lValue = ia.getLong();

			int i = 2;

		}
		catch (Exception ex)
		{
			int i = 1;
		}
	}
}
