/*
 * Stand-in for MindTerm's com.mindbright.nio.NetworkConnection, which no registry the
 * project reaches serves: it only holds the connected channel that ProxyClient hands on.
 */
package com.mindbright.nio;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class NetworkConnection
{
	private SocketChannel m_channel;

	public NetworkConnection(SocketChannel channel) throws IOException
	{
		if ( ! channel.isConnected() )
		{
			throw new IOException( "Channel is not connected" );
		}
		m_channel = channel;
	}
}
