package com.valtarex.lib.net;

import com.valtarex.lib.debug.Trace;

import java.util.Arrays;

/**
 * This class holds the address and flag information of a network interface as
 * reported by the native networking library. Each <code>InterfaceInfo</code> object
 * can be queried for its ip, broadcast ip, or subnet mask.
 */
public class InterfaceInfo
{
	private static final boolean m_bLibLoaded = NetworkingNativeLibrary.isLoaded();
	private byte []m_abyIp;
	private byte []m_abyBroadcastIp;
	private byte []m_abyNetmask;
	private boolean m_bUp;
	private boolean m_bBroadcast;
	private boolean m_bLoopback;
	private boolean m_bPointToPoint;
	private boolean m_bMulticast;

	/**
	 * @param abyIp byte[] of ip address.
	 * @param abyBroadcastIp byte[] of the broadcast ip, can be null if not specified.
	 * @param abyNetmask byte[] of the netmaks, can be null if not specified.
	 * @param bUp whether the interface is up
	 * @param bBroadcast whether the interface supports broadcast
	 * @param bLoopback whether this is a loopback interface
	 * @param bPointToPoint whether this interface is a point-to-point connection
	 * @param bMulticast whether this interface is a multicast interface
	 */
	private InterfaceInfo(byte []abyIp, byte []abyBroadcastIp, byte []abyNetmask, boolean bUp, boolean bBroadcast, 
			boolean bLoopback, boolean bPointToPoint, boolean bMulticast)
	{
		m_abyIp = abyIp;
		m_abyBroadcastIp = abyBroadcastIp;
		m_abyNetmask = abyNetmask;
		m_bUp = bUp;
		m_bBroadcast = bBroadcast;
		m_bLoopback = bLoopback;
		m_bPointToPoint = bPointToPoint;
		m_bMulticast = bMulticast;
	}

	/**
	 * Get the IP address of this adapter.
	 *
	 * @return byte[], can be null if none was specified
	 */
	public byte[] getIp()
	{
		return m_abyIp;
	}

	/**
	 * Get the broadcast IP address of this adapter.
	 *
	 * @return byte[], can be null if none was specified
	 */
	public byte[] getBroadcastIp()
	{
		return m_abyBroadcastIp;
	}

	/**
	 * Get the network mask of this adapter.
	 *
	 * @return byte[], can be null if none was specified
	 */
	public byte[] getNetmask()
	{
		return m_abyNetmask;
	}

	/**
	 * Checks if a target ip address is part of the same subnet as the contained interface info
	 * @param abyTargetIp the target byte[] ip address
	 * @return true is the ip and target ip are on the same subnet
	 */
	public boolean isInNetwork(byte [] abyTargetIp)
	{
		// make sure we have both the ip's and the subnet
		if(m_abyIp == null || m_abyNetmask == null || abyTargetIp == null)
			return false;
		
		// if they aren't all the same length
		if(m_abyIp.length != m_abyNetmask.length || m_abyIp.length != abyTargetIp.length)
			return false;
		
		for(int x=0; x < abyTargetIp.length; x++)
		{
			if((abyTargetIp[x] & m_abyNetmask[x]) != (m_abyIp[x] & m_abyNetmask[x]))
				return false;
		}
		return true;
	}
	
	/**
	 * Is this interface currently up
	 *
	 * @return boolean yes if up
	 */
	public boolean isUp()
	{
		return m_bUp;
	}

	/**
	 * Is the loopback interface up
	 *
	 * @return boolean yes if up
	 */
	public boolean isLoopbackRunning()
	{
		return m_bLoopback;
	}

	/**
	 * Is this a point to point interface
	 *
	 * @return boolean yes if point to point interface
	 */
	public boolean isPointToPoint()
	{
		return m_bPointToPoint;
	}

	/**
	 * Is this interface a multicast one
	 *
	 * @return boolean yes if multicast
	 */
	public boolean isMulticastSupported()
	{
		return m_bMulticast;
	}

	/**
	 * Does this interface support broadcasting
	 *
	 * @return boolean yes if broadcast supports
	 */
	public boolean isBroadcastSupported()
	{
		return m_bBroadcast;
	}

	private static native InterfaceInfo []nativeGetAll();

	public static InterfaceInfo []getAll()
	{
		if(m_bLibLoaded)
		{
			try
			{
				return nativeGetAll();
			}
			catch(Throwable e)
			{
				Trace.logError("InterfaceInfo:getAll", "Could Not Access Native Code", e );
				return null;
			}
		}
		else
		{
			Trace.logError("InterfaceInfo:getAll", "No Library Loaded");
			return null;
		}
	}

	/**
	 * Find the interface info that matches a given ip
	 *
	 * @param abyIp byte [] to match the @see InetAddress
	 * @return an InterfaceInfo object with matching ip, else null
	 */
	public static InterfaceInfo get(byte []abyIp)
	{
		InterfaceInfo []interfaces = getAll();
		if(interfaces == null)
			return null;
		for(int x = 0; x < interfaces.length; x++)
		{
			InterfaceInfo info = interfaces[x];
			byte []abyInfoIp = info.getIp();

			if(abyInfoIp != null &&
				abyIp != null &&
				Arrays.equals(abyIp, abyInfoIp))
			{
				return info;
			}
		}
		return null;
	}
}
