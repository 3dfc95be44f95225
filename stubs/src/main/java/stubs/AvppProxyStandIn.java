/*
 * Stand-in for an AvPP proxy server (an appliance's or the DSView server's), which is not
 * rebuilt. On 127.0.0.1 it reads each connection's OPEN_TUNNEL requests, answers status 0 for
 * the session id it was given and 5 for any other, and once one is answered 0 relays the raw
 * bytes both ways to the host and port it was given.
 *
 * Start: java -cp target/classes stubs.AvppProxyStandIn PORT SESSION_ID TARGET_HOST TARGET_PORT
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class AvppProxyStandIn extends Thread
{
	private ServerSocket m_ss;
	private long m_lSessionId;
	private String m_szTargetHost;
	private int m_nTargetPort;

	/**
	 * @param nPort int, the port on 127.0.0.1, 0 for any
	 */
	public AvppProxyStandIn(int nPort, long lSessionId, String szTargetHost, int nTargetPort) throws IOException
	{
		super( "AvPP stand-in" );
		m_ss = new ServerSocket( nPort, 5, InetAddress.getByName( "127.0.0.1" ) );
		m_lSessionId = lSessionId;
		m_szTargetHost = szTargetHost;
		m_nTargetPort = nTargetPort;
		setDaemon( true );
		start();
	}

	public int getPort()
	{
		return m_ss.getLocalPort();
	}

	public void close() throws IOException
	{
		m_ss.close();
	}

	public void run()
	{
		while ( ! m_ss.isClosed() )
		{
			try
			{
				final Socket client = m_ss.accept();
				new Thread() { public void run() { serve( client ); } }.start();
			}
			catch (IOException ex)
			{
				return;
			}
		}
	}

	private void serve(Socket client)
	{
		try
		{
			InputStream is = client.getInputStream();
			OutputStream os = client.getOutputStream();
			boolean bKnown = false;
			// a refused request may be followed by another on the same connection
			while ( ! bKnown )
			{
				byte[] abyHeader = is.readNBytes( 10 );
				if ( abyHeader.length < 10 )
				{
					client.close();
					return;
				}
				int nRecordLen = ByteBuffer.wrap( abyHeader, 6, 4 ).getInt();
				byte[] abyRecord = is.readNBytes( nRecordLen + 1 );
				// field 1: tag, 2-byte length 8, the session id
				bKnown = abyHeader[5] == 1 && abyRecord.length >= 11 && abyRecord[0] == 1
						&& ByteBuffer.wrap( abyRecord, 3, 8 ).getLong() == m_lSessionId;
				int nStatus = bKnown ? 0 : 5;
				os.write( new byte[] { 1, 'A', 'v', 'P', 'P', (byte)0x81, 0, 0, 0, 6, 1, 0, 2, 0, (byte)nStatus, (byte)0xFF, 0x0D } );
				os.flush();
			}

			Socket target = new Socket( m_szTargetHost, m_nTargetPort );
			relay( target, client );
			relay( client, target );
		}
		catch (IOException ex)
		{
			System.err.println( "AvPP stand-in: " + ex );
		}
	}

	/**
	 * Copy from one socket to the other on a thread of its own, closing both at the end.
	 */
	static void relay(final Socket from, final Socket to)
	{
		new Thread() {
			public void run()
			{
				try
				{
					from.getInputStream().transferTo( to.getOutputStream() );
				}
				catch (IOException ex)
				{
				}
				try
				{
					from.close();
					to.close();
				}
				catch (IOException ex)
				{
				}
			}
		}.start();
	}

	public static void main(String[] args) throws Exception
	{
		if ( args.length != 4 )
		{
			System.err.println( "Usage: AvppProxyStandIn PORT SESSION_ID TARGET_HOST TARGET_PORT" );
			System.exit( 1 );
		}
		AvppProxyStandIn s = new AvppProxyStandIn( Integer.parseInt( args[0] ), Long.parseLong( args[1] ), args[2],
				Integer.parseInt( args[3] ) );
		System.out.println( "AvPP stand-in on 127.0.0.1:" + s.getPort() );
		s.join();
	}
}
