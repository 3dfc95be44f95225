/*
 * Runs an Adsap2Server and an Adsap2Client over loopback with the shared test keys and checks each
 * request type end to end. It also covers a refused untrusted client, an EC client key, a failed
 * start on a busy port, the connection pool's reuse and drop notification, and message encoding
 * without sockets. startServer builds a server around Handler, which fixes the status codes and
 * values the client reads back. connect sets the server port before establishSession, and every
 * request follows that call.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.junit.Test;

public class Adsap2Test
{
	/**
	 * Trusts the client certificate; authorizes "admin" with password "secret", any public key
	 * and session certificates; reports the certificate's user on preauthorization.
	 */
	static class Handler extends AbstractAdsap2RequestHandler
	{
		/**
		 * Records the system certificate of the last set-certificates request.
		 */
		X509Certificate m_x509SystemSet = null;

		/**
		 * Returns the client chain for every remote address; if loading fails, it returns null.
		 */
		public X509Certificate[] getCertificates(String szRemoteIp)
		{
			try
			{
				return TestKeys.chain( "client" );
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		protected Adsap2StatusReply handleSetCertificatesRequest(String szRemoteIp, Adsap2SetCertificatesRequest request) throws ExceptionRequestFailed
		{
			m_x509SystemSet = request.getSystemCertificate();
			// The private key is decoded but not kept.
			request.getAppliancePrivateKey();
			return Adsap2StatusReply.createSetCertificatesReply( 0 );
		}

		protected Adsap2StatusReply handleClearCertificatesRequest(String szRemoteIp, Adsap2ClearCertificatesRequest request) throws ExceptionRequestFailed
		{
			return Adsap2StatusReply.createClearCertificatesReply( 0 );
		}

		protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String szRemoteIp, Adsap2PreauthorizeRequest request) throws ExceptionRequestFailed
		{
			// Answers 261 together with the session certificate's common name, which the first
			// test expects to be admin.
			return Adsap2PreauthorizeReply.createPreauthorizeReply( 261,
					com.valtarex.lib.security.PKIHelper.getCertificateSubjectCommonName( request.getSessionCertificate() ) );
		}

		protected Adsap2AuthorizeReply handleAuthorizeRequest(String szRemoteIp, Adsap2AuthorizeRequest request) throws ExceptionRequestFailed
		{
			// A user other than admin, or a password other than secret, gets 259; the
			// wrong-password call in the first test expects exactly this.
			if ( !"admin".equals( request.getUsername() ) || !"secret".equals( request.getPassword( "secret" ) ) )
			{
				return Adsap2AuthorizeReply.createAuthorizeReply( 259 );
			}
			// Builds the success reply from fields of the request itself, including the first
			// authentication token parsed as a long. The values the first test expects therefore
			// come from what client.authorize puts into its request.
			return Adsap2AuthorizeReply.createAuthorizeReply( 0, request.getAddressLevels().length, "USER",
					request.getSessionMode(), request.getAddressLevel( 0 ), Long.valueOf( request.getAuthenticationToken( 0 ) ) );
		}
	}

	static Adsap2Server startServer(int nPort) throws Exception
	{
		return startServer( nPort, new Handler() );
	}

	static Adsap2Server startServer(int nPort, Handler handler) throws Exception
	{
		Adsap2Server server = new Adsap2Server( TestKeys.key( "server" ), TestKeys.chain( "server" ), handler );
		server.setPort( nPort );
		server.startService();
		// Fails the test at once if startService returned without making the service active.
		assertTrue( server.isServiceActive() );
		return server;
	}

	static int freePort() throws Exception
	{
		// Lets the system pick a free port and then closes the socket, so the server can bind that
		// port next.
		try (ServerSocket ss = new ServerSocket( 0 ))
		{
			return ss.getLocalPort();
		}
	}

	static Adsap2Client connect(int nPort) throws Exception
	{
		Adsap2Client client = new Adsap2Client( InetAddress.getByName( "127.0.0.1" ), TestKeys.key( "client" ),
				TestKeys.chain( "client" ), TestKeys.chain( "server" ) );
		client.setServerPort( nPort );
		client.establishSession();
		return client;
	}

	@Test(timeout = 30000)
	public void clientAndServerAnswerEveryRequest() throws Exception
	{
		int nPort = freePort();
		Adsap2Server server = startServer( nPort );
		Adsap2Client client = connect( nPort );
		assertTrue( client.isSessionActive() );
		X509Certificate x509Session = TestKeys.cert( "session" );

		Adsap2PreauthorizeReply pre = client.preAuthorize( x509Session );
		assertEquals( 261, pre.getStatus() );
		assertEquals( "admin", pre.getUsername() );

		Adsap2AuthorizeReply auth = client.authorize( x509Session );
		assertEquals( 0, auth.getStatus() );
		assertEquals( 1, auth.getPreemptionLevel() );
		assertEquals( "USER", auth.getApplianceRole() );
		assertEquals( "2", auth.getApplianceRights() );
		assertEquals( "3", auth.getTargetRights() );
		assertEquals( 4711L, auth.getAuthenticationToken() );

		// These calls use the password, wrong-password and public-key forms of authorize; only the
		// wrong password reaches Handler's 259 branch.
		assertEquals( 0, client.authorize( "admin", "secret", "KVM", new String[] { "L0" } ).getStatus() );
		assertEquals( 259, client.authorize( "admin", "wrong", "KVM", new String[] { "L0" } ).getStatus() );
		assertEquals( 0, client.authorize( "admin", TestKeys.cert( "other" ).getPublicKey(), "KVM", new String[] { "L0" } ).getStatus() );

		assertEquals( 0, client.setCertificates( TestKeys.cert( "other" ), TestKeys.cert( "server" ), TestKeys.key( "server" ) ).getStatus() );
		assertEquals( 0, client.clearCertificates().getStatus() );

		client.stopSession();
		assertFalse( client.isSessionActive() );
		server.stopService();
		assertFalse( server.isServiceActive() );
	}

	@Test(timeout = 30000)
	public void serverRefusesAClientItDoesNotTrust() throws Exception
	{
		int nPort = freePort();
		Adsap2Server server = startServer( nPort );
		// The client presents the other key and chain, which Handler's getCertificates does not
		// return.
		Adsap2Client client = new Adsap2Client( InetAddress.getByName( "127.0.0.1" ), TestKeys.key( "other" ),
				TestKeys.chain( "other" ), TestKeys.chain( "server" ) );
		client.setServerPort( nPort );
		try
		{
			client.establishSession();
			// A request follows the handshake because the refusal may only show once the
			// connection is used; either step may throw.
			client.clearCertificates();
			fail();
		}
		catch (Exception ex)
		{
			// refused during or right after the handshake
		}
		server.stopService();
	}

	@Test(timeout = 30000)
	public void aClientWithAnEcKeyIsServed() throws Exception
	{
		int nPort = freePort();
		// This Handler subclass returns only the EC chain, so the session succeeds only if the
		// server accepts an EC client key.
		Adsap2Server server = startServer( nPort, new Handler()
		{
			public X509Certificate[] getCertificates(String szRemoteIp)
			{
				try
				{
					return TestKeys.chain( "ec" );
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		} );
		Adsap2Client client = new Adsap2Client( InetAddress.getByName( "127.0.0.1" ), TestKeys.key( "ec" ),
				TestKeys.chain( "ec" ), TestKeys.chain( "server" ) );
		client.setServerPort( nPort );
		client.establishSession();
		assertEquals( 0, client.clearCertificates().getStatus() );
		client.stopSession();
		server.stopService();
	}

	@Test(timeout = 30000)
	public void aServerThatCannotListenDoesNotStart() throws Exception
	{
		try (ServerSocket taken = new ServerSocket( 0 ))
		{
			// The port is still held by taken, so startService must throw ExceptionRequestFailed
			// and leave the service inactive.
			Adsap2Server server = new Adsap2Server( TestKeys.key( "server" ), TestKeys.chain( "server" ), new Handler() );
			server.setPort( taken.getLocalPort() );
			try
			{
				server.startService();
				fail( "the port is taken" );
			}
			catch (ExceptionRequestFailed ex)
			{
			}
			assertFalse( server.isServiceActive() );
		}
	}

	@Test(timeout = 60000)
	public void poolReusesClientsAndTellsObserversOfDroppedOnes() throws Exception
	{
		// Unlike the other tests, the server runs on the fixed port 3871; the Adsap2Key below
		// names only the address.
		Adsap2Server server = startServer( 3871 );
		final Vector vDropped = new Vector();
		Observer observer = new Observer() { public void update(Observable o, Object arg) { vDropped.add( arg ); } };
		// Observers are registered on the pool class itself, so the test removes its observer at
		// the end.
		Adsap2ConnectionPool.addObserver( observer );
		Adsap2Key key = new Adsap2Key( "127.0.0.1", TestKeys.key( "client" ), TestKeys.cert( "client" ), TestKeys.cert( "server" ) );
		Adsap2ConnectionPool pool = Adsap2ConnectionPool.getInstance();

		Adsap2Client first = (Adsap2Client)pool.borrowObject( key );
		assertEquals( 0, first.clearCertificates().getStatus() );
		pool.returnObject( key, first );
		// Returning a client and borrowing again with the same key yields the same client: the
		// pool keeps an idle session per key.
		assertSame( first, pool.borrowObject( key ) );
		pool.returnObject( key, first );

		// Dropping the pooled client for the address makes the next borrow build a new one.
		Adsap2ConnectionPool.clearByAddress( "127.0.0.1" );
		Adsap2Client second = (Adsap2Client)pool.borrowObject( key );
		assertNotSame( first, second );

		// Returning a client whose session has stopped makes the pool drop it and hand that client
		// to the observers once.
		second.stopSession();
		pool.returnObject( key, second );
		assertEquals( 1, vDropped.size() );
		assertSame( second, vDropped.get( 0 ) );

		Adsap2ConnectionPool.deleteObserver( observer );
		server.stopService();
	}

	@Test
	public void messagesEncodeAndDecodeWithoutSockets() throws Exception
	{
		// Pins the exact encoded bytes of a clear-certificates request.
		byte[] abyClear = Adsap2ClearCertificatesRequest.createClearCertificatesRequest().toByteArray();
		assertArrayEquals( new byte[] { 1, 'A', 'D', 'S', 'A', 'P', '2', 2, 0, 0, 0, 0, 0x0D }, abyClear );

		Adsap2SetCertificatesRequest set = Adsap2SetCertificatesRequest.createSetCertificatesRequest(
				TestKeys.cert( "other" ), TestKeys.cert( "server" ), TestKeys.key( "server" ) );
		// readMessage picks the message class from the encoded bytes, and the set request comes
		// back with its certificate and key intact.
		Adsap2Message read = Adsap2Message.readMessage( new DataInputStream( new ByteArrayInputStream( set.toByteArray() ) ) );
		assertTrue( read instanceof Adsap2SetCertificatesRequest );
		assertTrue( read.isValid() );
		assertEquals( TestKeys.cert( "server" ), ((Adsap2SetCertificatesRequest)read).getApplianceCertificate() );
		assertEquals( TestKeys.key( "server" ), ((Adsap2SetCertificatesRequest)read).getAppliancePrivateKey() );

		Adsap2StatusReply reply = Adsap2StatusReply.createSetCertificatesReply( 256 );
		// isReplyValid accepts a set-certificates reply even with a nonzero status and refuses a
		// reply of another request type.
		assertTrue( set.isReplyValid( reply ) );
		assertFalse( set.isReplyValid( Adsap2StatusReply.createClearCertificatesReply( 0 ) ) );
		// A set request built from an empty Vector is not valid.
		assertFalse( new Adsap2SetCertificatesRequest( new Vector() ).isValid() );

		// an authorize request may carry an authentication token in place of a user
		Adsap2AuthorizeRequest token = Adsap2AuthorizeRequest.createAuthorizeRequest( 4711L, "KVM", false, true, new String[] { "L0" } );
		read = Adsap2Message.readMessage( new DataInputStream( new ByteArrayInputStream( token.toByteArray() ) ) );
		assertTrue( read.isValid() );
		assertEquals( 4711L, ((Adsap2AuthorizeRequest)read).getAuthenticationToken() );

		// Changing only the leading byte makes readMessage reject the message with
		// ExceptionRequestFailed.
		abyClear[0] = 2;
		try
		{
			Adsap2Message.readMessage( new DataInputStream( new ByteArrayInputStream( abyClear ) ) );
			fail();
		}
		catch (ExceptionRequestFailed ex)
		{
		}
	}
}
