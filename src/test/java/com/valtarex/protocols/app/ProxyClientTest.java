/*
 * Tests ProxyClient tunnels through AvppProxyStandIn, and the IPv6ProxyServer and IPv6ProxyClient
 * relays, against small echo servers on loopback. It also checks that
 * HelperSSH2TransportEventAdapter keeps only RSA host keys. echoOnce starts a one-shot echo server
 * and returns its port. roundTrip writes a text and reads back as many bytes as the text has
 * characters.
 */
package com.valtarex.protocols.app;

import static org.junit.Assert.*;

import com.valtarex.protocols.socket.HelperSSH2TransportEventAdapter;
import com.mindbright.ssh2.SSH2Signature;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;

import org.junit.Test;

import stubs.AvppProxyStandIn;

public class ProxyClientTest
{
	/**
	 * An echo server for one connection on the given loopback address; returns its port.
	 */
	static int echoOnce(String szAddress) throws IOException
	{
		return echoOnce( szAddress, Integer.MAX_VALUE );
	}

	/**
	 * The same, closing the connection after nBytes bytes.
	 */
	static int echoOnce(String szAddress, final int nBytes) throws IOException
	{
		// With backlog 1 the server serves one connection, and try-with-resources in the thread
		// closes both sockets afterwards.
		final ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( szAddress ) );
		new Thread() {
			public void run()
			{
				try (ServerSocket s = ss; Socket c = s.accept())
				{
					// Echoes byte by byte until nBytes have been copied or the peer closes; a
					// small nBytes makes the server close early.
					for (int i = 0, n; i < nBytes && ( n = c.getInputStream().read() ) >= 0; i++)
					{
						c.getOutputStream().write( n );
					}
				}
				catch (IOException ex)
				{
				}
			}
		}.start();
		return ss.getLocalPort();
	}

	static String roundTrip(Socket s, String szText) throws IOException
	{
		s.getOutputStream().write( szText.getBytes() );
		// readNBytes blocks until the full length has arrived; the character count matches the
		// byte count only for single-byte text.
		return new String( s.getInputStream().readNBytes( szText.length() ) );
	}

	@Test(timeout = 20000)
	public void tunnelOnALocalPortCarriesBytesBothWays() throws Exception
	{
		AvppProxyStandIn standIn = new AvppProxyStandIn( 0, 42L, "127.0.0.1", echoOnce( "127.0.0.1" ) );
		ProxyClient pc = new ProxyClient( "127.0.0.1", standIn.getPort(), 5000 );
		int nPort = pc.openServerSocket( 42L );
		assertEquals( 0, pc.getLastStatusCode() );
		try (Socket s = new Socket( "127.0.0.1", nPort ))
		{
			StringBuilder sb = new StringBuilder();
			// 5000 numbered chunks make 53,890 bytes, enough to span many socket reads in each
			// direction.
			for (int i = 0; i < 5000; i++)
			{
				sb.append( "tunnel " ).append( i );
			}
			assertEquals( sb.toString(), roundTrip( s, sb.toString() ) );
		}
		pc.stop();
		standIn.close();
	}

	@Test(timeout = 20000)
	public void refusedSessionGivesMinusOneAndItsStatus() throws Exception
	{
		AvppProxyStandIn standIn = new AvppProxyStandIn( 0, 42L, "127.0.0.1", 1 );
		ProxyClient pc = new ProxyClient( "127.0.0.1", standIn.getPort(), 5000 );
		assertEquals( -1, pc.openServerSocket( 7L ) );
		assertEquals( 5, pc.getLastStatusCode() );
		pc.stop();
		standIn.close();
	}

	@Test(timeout = 20000)
	public void aTunnelRefusedOnceOpensOnTheNextRequest() throws Exception
	{
		AvppProxyStandIn standIn = new AvppProxyStandIn( 0, 42L, "127.0.0.1", echoOnce( "127.0.0.1" ) );
		ProxyClient pc = new ProxyClient( "127.0.0.1", standIn.getPort(), 5000 );
		assertEquals( -1, pc.openServerSocket( 7L ) );
		assertEquals( 5, pc.getLastStatusCode() );
		// A refusal leaves the ProxyClient usable: the next request on the same client gets a port
		// and status 0.
		assertTrue( pc.openServerSocket( 42L ) > 0 );
		assertEquals( 0, pc.getLastStatusCode() );
		pc.stop();
		standIn.close();
	}

	@Test(timeout = 20000)
	public void tunnelIsHandedOnAsANetworkConnection() throws Exception
	{
		AvppProxyStandIn standIn = new AvppProxyStandIn( 0, 42L, "127.0.0.1", echoOnce( "127.0.0.1" ) );
		ProxyClient pc = new ProxyClient( "127.0.0.1", standIn.getPort(), 5000 );
		// openSocket hands the tunnel back as a connection object instead of a local listening
		// port.
		assertNotNull( pc.openSocket( 42L ) );
		standIn.close();
	}

	@Test(timeout = 20000)
	public void relayToIPv6HostEndsWhenTheFarSideCloses() throws Exception
	{
		// The echo server closes after 4 bytes, so after ping the client reads end of stream: the
		// relay closes the local side when the far side closes.
		IPv6ProxyServer server = new IPv6ProxyServer( "::1", echoOnce( "::1", 4 ), 5000 );
		try (Socket s = new Socket( InetAddress.getLoopbackAddress(), server.getPort() ))
		{
			assertEquals( "ping", roundTrip( s, "ping" ) );
			assertEquals( -1, s.getInputStream().read() );
		}
		server.stop();
	}

	@Test(timeout = 20000)
	public void relayToAnUnreachableHostClosesTheLocalConnection() throws Exception
	{
		int nClosedPort;
		// Binds and then frees a port, so nothing listens there when the relay connects.
		try (ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( "::1" ) ))
		{
			nClosedPort = ss.getLocalPort();
		}
		IPv6ProxyServer server = new IPv6ProxyServer( "::1", nClosedPort, 5000 );
		try (Socket s = new Socket( InetAddress.getLoopbackAddress(), server.getPort() ))
		{
			s.setSoTimeout( 10000 );
			assertEquals( -1, s.getInputStream().read() );
		}
		server.stop();
	}

	@Test(timeout = 20000)
	public void relayStoppedBeforeItConnectedDropsTheFarSide() throws Exception
	{
		try (ServerSocket local = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
				ServerSocket far = new ServerSocket( 0, 1, InetAddress.getByName( "::1" ) );
				Socket s = new Socket( InetAddress.getLoopbackAddress(), local.getLocalPort() ))
		{
			// stopClient is called before start, yet the far side still accepts a connection and
			// then reads end of stream, so the stopped client closes it at once.
			IPv6ProxyClient client = new IPv6ProxyClient( "::1", local.accept(), far.getLocalPort() );
			client.stopClient();
			client.start();
			try (Socket farSide = far.accept())
			{
				farSide.setSoTimeout( 10000 );
				assertEquals( -1, farSide.getInputStream().read() );
			}
		}
	}

	@Test(timeout = 20000)
	public void hostKeyCaptureAcceptsOnlyRsa() throws Exception
	{
		HelperSSH2TransportEventAdapter adapter = new HelperSSH2TransportEventAdapter();
		java.security.PublicKey rsa = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair().getPublic();
		// Passing null as the first argument, kexAuthenticateHost returns true and stores an RSA
		// key, and returns false for an EC key.
		assertTrue( adapter.kexAuthenticateHost( null, new SSH2Signature( rsa ) ) );
		assertEquals( rsa, adapter.getPublicKey() );
		assertFalse( adapter.kexAuthenticateHost( null,
				new SSH2Signature( KeyPairGenerator.getInstance( "EC" ).generateKeyPair().getPublic() ) ) );
	}
}
