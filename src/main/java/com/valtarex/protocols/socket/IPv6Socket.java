package com.valtarex.protocols.socket;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/** 
 * This class is an extension of java.net.Socket which allows for connecting 
 * over the IPv6 protocol. It will also connect using IPv4.
 * 
 * For an IPv6 destination the socket is bound to a chosen local global address
 * before connecting, so the connection is made as soon as the constructor
 * IPv6Socket(InetAddress, int, int) is called.
 */
public class IPv6Socket extends Socket
{
	static final int DEFAULT_PORT      = 49152;
	static final int END_DEFAULT_PORT  = 51152;
	
	public boolean m_bExit = false;
	
	IPv6Socket m_socket                   = null;
	InetAddress m_inetLocalAddress        = null;
	InetAddress m_inetDestinationAddress  = null;
	InetAddress m_iaSource                = null;
	int m_nDestinationPort                = 22;
	boolean m_bIsIPv6Address              = false;
	int m_nTimeout                        = 0;
	
	/** 
	 ** Constructor. Does nothing. It creates a generic, unconnected object.
	 **/
	public IPv6Socket() throws IOException
	{
	}

	/** 
	 ** Constructor.
	 ** @param inetDestinationAddress - Host IP address of destination machine
	 ** @param nDestinationPort       - Port on destination machine
	 ** @param nTimeout               - Connect timeout in ms used for IPv6 connections.
	 ** @throws IOException when the socket cannot be bound or connected
	 **/
	public IPv6Socket(InetAddress inetDestinationAddress, int nDestinationPort,
			int nTimeout) throws IOException
	{
		Trace.logInfo("IPv6Socket.constructor", "Destination Address=" +
					inetDestinationAddress.getHostAddress() + " Destination Port="
					+ nDestinationPort);
		
		m_inetDestinationAddress   = inetDestinationAddress;
		m_nDestinationPort         = nDestinationPort;
		m_nTimeout                 = nTimeout;
		
		// end point generated from the destination host and port
		InetSocketAddress isa = new InetSocketAddress(inetDestinationAddress, nDestinationPort);
		
		// An IPv4 address is connected directly. An IPv6 address goes through
		// connectIPv6(), which chooses the local source address first.
		if (inetDestinationAddress.getHostAddress().indexOf(":") == -1)
		{
			Trace.logInfo("IPv6Socket.constructor", "Address is IPv4 type");
			try {
				super.connect(isa);
			}catch (IOException ioe){
				ioe.printStackTrace();
				throw ioe;
			}
		}
		else
		{
			Trace.logInfo("IPv6Socket.constructor", "Address is IPv6 type");
			m_bIsIPv6Address = true;
			this.connectIPv6(isa);
		}
	}

	
	//------------------------------------------------------------------------
	/**
	 * This function is called by the constructor IPv6Socket() to connect an
	 * IPv6 destination.
	 * 
	 * It iterates through all network interfaces and picks a local global address
	 * (see findAddress()) whose text form shares the longest prefix with the
	 * destination address and whose last two bytes match the last two bytes of the
	 * interface's MAC address. Link-local, loopback and any-local addresses are
	 * never chosen.
	 * 
	 * The socket is then bound to that address with a random port from the
	 * non-privileged range and connected to the destination. An IOException
	 * tells that no address was found or the bind or connect failed.
	 */
	private void connectIPv6(SocketAddress dummyEndPoint) throws IOException
	{
		Trace.logInfo("IPv6Socket.connectIPv6", "IPv6Socket connectIPv6() method called");
		try
		{
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets))
			{
				this.findAddress(netint);
				if(m_bExit)
					break;
			 }
			
			if(m_iaSource != null)
			 { 
			 	try
			 	{
					// Associate this socket with the chosen local address.
				 	// and a randomly chosen non-privileged port.
					int nPort = this.getAvailPort(DEFAULT_PORT, END_DEFAULT_PORT);
					Trace.logInfo("IPv6Socket.connectIPv6", "Binding local address " + 
								m_iaSource.getHostAddress() + " and port to " + nPort);
					InetSocketAddress isa = new InetSocketAddress (m_iaSource, nPort);
					// Binding before connecting makes the connection leave from the chosen source
					// address and port. A port already in use fails here with an IOException.
					super.bind(isa);
				    Trace.logInfo("IPv6Socket.connectIPv6", "bound local address " + 
								m_iaSource.getHostAddress());
					
					// now connect to the destination address and port.
					InetSocketAddress isaDest = new InetSocketAddress (m_inetDestinationAddress, m_nDestinationPort);
					// A timeout of 0 means connect waits without a limit.
					super.connect(isaDest, m_nTimeout);
				    Trace.logInfo("IPv6Socket.connectIPv6", "connect to address " + 
								 m_inetDestinationAddress.getHostAddress());
					
					if(this.isConnected())
					{
					 Trace.logInfo("IPv6Socket.connectIPv6","IPv6 socket connected");
					 m_bExit = true;
					 m_inetLocalAddress = m_iaSource;
					}
			 	} catch(IOException ioe) {
		             Trace.logError("IPv6Socket.connectIPv6", "IOException occurred during IPv6 socket connect" + ioe);
		             throw ioe;
		        }
			 }
			 else
			 {
				// Thrown inside the outer try, so the outer catch logs it once more before
				// rethrowing.
				throw new IOException("No global local address to connect from");
			 }
			
		} catch(IOException e ) {
             Trace.logError("IPv6Socket.connectIPv6", "IOException occurred during findAddress" + e);
             throw e;
     	}
	}

	/*
	 * Returns this socket.
	 */
	public IPv6Socket getIPv6Socket()
	{
		return this;
	}
        
        @Override
        public InetAddress getLocalAddress()
        {
        	 // cover an IPv4 called to getLocalAddress()
            if (!m_bIsIPv6Address)
            {
                Trace.logInfo("IPv6Socket.getLocalAddress", "Local host/IP address is IPv4 type");

                return super.getLocalAddress();
            }

            // Before an IPv6 connect has succeeded, the any-local address is cached and returned.
            if (m_inetLocalAddress == null)
            {
                // Use the AnyLocalAddress which is "0.0.0.0" when running IPv4
                m_inetLocalAddress = new InetSocketAddress("0.0.0.0", 0).getAddress();
                Trace.logInfo("IPv6Socket.getLocalAddress", "Using AnyLocalAddress in IPv4 format");
            }

            Trace.logInfo("IPv6Socket.getLocalAddress", "Returning local address "+ m_inetLocalAddress.getHostAddress());
            return m_inetLocalAddress;
        }

 
		/*
		 * @param NetworkInterface -  network interface retrieve locally resident address.
		 * 
		 * @retval <void> 
		 */
    	private void findAddress(NetworkInterface netInt) throws SocketException 
		{
    		int nGlobalAddresses = 0;
			
			Trace.logInfo("IPv6Socket.findAddress", "IPv6Socket findAddress method called");
			Vector vGlobalAddresses = new Vector();
		        
			Enumeration<InetAddress> inetAddresses = netInt.getInetAddresses();
			for (InetAddress inetAddress : Collections.list(inetAddresses))
			{

	            if (  inetAddress instanceof Inet6Address
	               && !inetAddress.isLoopbackAddress()	// returns true for ::1
	               && !inetAddress.isAnyLocalAddress()	// returns true for ::0
	               && !inetAddress.isLinkLocalAddress() // returns true for FE80::XXXX:XXXX:XXXX:XXXX
	            )
	            {
					
					byte[] abyAddress = inetAddress.getAddress();

					// keep addresses whose first byte is in 0x20..0x40 (global)
					// or is 0xFC / 0xFD (unique local)
					for (int i=0;i<2;i++)
					{
						// Java bytes are signed. 0x20..0x40 is positive and compares directly,
						// while 0xFC and 0xFD need the (byte) cast to compare equal.
						if ( (abyAddress[0] >= 0x20 && abyAddress[0] <= 0x40) ||
							(abyAddress[0] == (byte)0xfc) ||
							(abyAddress[0] == (byte)0xfd) )
						{
							vGlobalAddresses.add(inetAddress);
						}
					}
				}
					 
			 } //for every possible address on the interface we are reviewing   
						 
			 nGlobalAddresses = vGlobalAddresses.size();
			 // m_iaSource is left unchanged when this interface has no candidates.
			 if(nGlobalAddresses > 0)
				m_iaSource = this.getBestMatch(vGlobalAddresses, m_inetDestinationAddress, netInt);	
				
	    }

    	/*
    	 * @param Vector			List  - Vector containing all candidate addresses for the interface
    	 * @param InetAddress		Destination Internet address to chose address closest to
    	 * @param NetworkInterface	A network interface containing a MAC address
    	 * 
    	 * @retval (InetAddress)	The address that best matches the destination address.
    	 */
    	private InetAddress getBestMatch(Vector v, InetAddress iaDestination, NetworkInterface netInt)
    	{
    		if((v == null) || (iaDestination == null) || (netInt == null))
    		{
    			Trace.logInfo("IPv6Socket.getBestMatch", "Error: null value passed in to method");
    			// Falls back to the any-local address rather than null, so callers always get an
    			// address object.
    			return (new InetSocketAddress("0.0.0.0", 0).getAddress());
    		}
    		
    		String szDestination = iaDestination.getHostAddress();
    		int nMaxMatch = 0;
    		int nBestMatch = 0;
    		
    		byte[] abyMac = this.getLastTwoBytesOfMac(netInt);
    				
    		/* The MAC address of the interface is taken as an identifier
    		 * of the host's own addresses.
    		 */
			for(int i = 0; i < v.size(); i ++)
			{
				int nMatch = 0;
				InetAddress iaSource = (InetAddress)v.elementAt(i);
				byte[] abyAddress = iaSource.getAddress();
				int nAddressLength = abyAddress.length;
				
				// only look at addresses which end in match at the last 2 bytes of the MAC address of the interface
				if(abyMac != null && abyMac.length > 1
					&& (abyAddress[nAddressLength - 2] == abyMac[0]) && (abyAddress[nAddressLength - 1] == abyMac[1]))
				{
					String szSource = iaSource.getHostAddress();
					// Counts leading characters shared by the text forms. For example
					// "2001:db8:1::a" and "2001:db8:2::b" share "2001:db8:", so nMatch is 9.
					for(int j = 0; j < szSource.length() && j < szDestination.length(); j++)
					{
						if(szSource.charAt(j) == szDestination.charAt(j))
						{
							nMatch ++;
						}
						else
						{
							break;
						}
					}

					// The strict comparison keeps the earliest candidate on a tie. nBestMatch
					// starts at 0, so when no candidate passes the MAC check, the first element of
					// v is returned.
					if(nMatch > nMaxMatch)
					{
						nMaxMatch = nMatch;
						nBestMatch = i;
						// an address of the interface's own MAC: no need to look at further interfaces
						m_bExit = true;
					}
				}//if
			} //for of all local address in network interface

			return (InetAddress)v.elementAt(nBestMatch);
    	}
    	
    	/*
    	 * @param @NetworkInterface net - a network interface containing a MAC address
    	 * 
    	 * @retval an array of bytes representing the MAC address last 2 bytes of the interface. 
    	 */
    	private byte[] getLastTwoBytesOfMac(NetworkInterface netInt)
    	{
    		byte[] abyMac = null;

    		try
    		{
    			abyMac = netInt.getHardwareAddress();
    		}catch (SocketException se){
    			se.printStackTrace();
    			return null;
    		}
    		
    		if(abyMac == null)
    			return null;
    		
			int nMacLength = abyMac.length;
    		if(nMacLength > 1)
    			return(new byte[]{abyMac[nMacLength - 2], abyMac[nMacLength - 1]});
    			
    		// Reached only for a zero- or one-byte hardware address, which getBestMatch() rejects
    		// by length.
    		return abyMac;
    	}
        

       	/*
    	 * @param int nLowerLimit - lowest port number to use
    	 * @param int nUpperLimit - highest port number to use
    	 * 
    	 * @return a random port number within the given range
    	 */
    	private int getAvailPort(int nLowerLimit, int nUpperLimit)
    	{
    		// TODO: Check to make sure this port is actually available
    		Random generator = new Random( );
    		// 1st find the range to draw the port from
    		long range = (long)nUpperLimit - (long)nLowerLimit + 1;

    		// randomly chose a port from within that range
    		long fraction = (long)( range * generator.nextDouble( ));

    		// create a port number within that range from which to connect the local socket
    		return (int)(fraction + nLowerLimit); 
    	}
        
}
