package com.valtarex.protocols.socket;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
	Builds TLS socket factories and sockets from keys and certificates.

	Trust: a peer passes when its chain holds one of the trusted certificates, or is
	signed by one; no trusted certificates (null) accept any peer. A given key and chain
	are presented in client and in server mode. Security-API failures become IOExceptions.
*/
public final class SSLHelper
{
	/**
	 * The key manager holds a single key, so the alias only has to match itself.
	 */
	private static final String KEY_ALIAS = "key";

	private SSLHelper()
	{
	}

	/**
	 * A factory that trusts only the given certificate.
	 */
	public static SSLSocketFactory getSSLSocketFactory(X509Certificate x509Trusted) throws IOException
	{
		// A null certificate becomes a null array, which accepts any peer.
		return getSSLSocketFactory( null, null, x509Trusted == null ? null : new X509Certificate[] { x509Trusted } );
	}

	/**
	 * A factory that trusts the given certificates, or any peer when null.
	 */
	public static SSLSocketFactory getSSLSocketFactory(X509Certificate[] ax509Trusted) throws IOException
	{
		return getSSLSocketFactory( null, null, ax509Trusted );
	}

	/**
	 * A factory that presents the key and chain, and accepts any peer.
	 */
	public static SSLSocketFactory getSSLSocketFactory(PrivateKey pk, X509Certificate[] ax509Chain) throws IOException
	{
		return getSSLSocketFactory( pk, ax509Chain, null );
	}

	/**
	 * A factory that presents the key and chain, and accepts the peers the trusted certificates pass.
	 */
	public static SSLSocketFactory getSSLSocketFactory(PrivateKey pk, X509Certificate[] ax509Chain,
			X509Certificate[] ax509Trusted) throws IOException
	{
		try
		{
			KeyManager[] akm = null;
			// A key is presented only when both the key and the chain are given.
			if ( pk != null && ax509Chain != null )
			{
				akm = new KeyManager[] { new FixedKeyManager( pk, ax509Chain ) };
			}
			SSLContext ctx = SSLContext.getInstance( "TLS" );
			// The pinning trust manager is installed even when there are no trusted certificates.
			// A null random lets the provider choose its own.
			ctx.init( akm, new TrustManager[] { new PinningTrustManager( ax509Trusted ) }, null );
			return ctx.getSocketFactory();
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException( "Unable to create the SSL context", ex );
		}
	}

	/**
	 * Connect (with a null socket) or layer TLS over a socket, and finish the handshake.
	 *
	 * @param socket Socket, a connected socket, or null to connect to szHost:nPort
	 * @param aszCiphers String[], the suites to enable, or null for the default ones
	 * @throws ExceptionRequestFailed when the suites are not supported
	 */
	public static SSLSocket createSSLSocket(Socket socket, String szHost, int nPort, int nTimeout,
			String[] aszCiphers, SSLSocketFactory sslsf) throws IOException, ExceptionRequestFailed
	{
		SSLSocket sslSocket;
		if ( socket == null )
		{
			// Creating the socket unconnected and then connecting lets the connect honour
			// nTimeout.
			sslSocket = (SSLSocket)sslsf.createSocket();
			sslSocket.connect( new InetSocketAddress( szHost, nPort ), nTimeout );
		}
		else
		{
			// autoClose is true: closing the TLS socket also closes the given socket.
			sslSocket = (SSLSocket)sslsf.createSocket( socket, szHost, nPort, true );
		}

		try
		{
			if ( aszCiphers != null )
			{
				// The suites are set before the handshake so that they apply to it. An unsupported
				// name closes the socket and becomes ExceptionRequestFailed.
				sslSocket.setEnabledCipherSuites( aszCiphers );
			}
		}
		catch (IllegalArgumentException ex)
		{
			sslSocket.close();
			throw new ExceptionRequestFailed( ex.getMessage() );
		}

		handshake( sslSocket, nTimeout );
		return sslSocket;
	}

	/**
	 * ASMP: TLS over a connected socket, with the client's key and certificate from a
	 * PKCS#12 file and the appliance's CA certificate from an X.509 file (each may be null).
	 */
	public static SSLSocket createSSLSocket(Socket socket, String szHost, int nPort, int nTimeout,
			String szClientCertFile, String szPassphrase, String szCaCertFile, boolean bVerifyServerIp) throws IOException
	{
		// A null file name means no client key; a null CA file means any server is accepted.
		KeyStore ks = null;
		if ( szClientCertFile != null )
		{
			try (InputStream is = new FileInputStream( szClientCertFile ))
			{
				ks = loadPkcs12( is, szPassphrase );
			}
		}
		X509Certificate x509Ca = null;
		if ( szCaCertFile != null )
		{
			try (InputStream is = new FileInputStream( szCaCertFile ))
			{
				x509Ca = readCertificate( is );
			}
		}

		return createAsmpSocket( socket, szHost, nPort, nTimeout, ks, szPassphrase, x509Ca, bVerifyServerIp );
	}

	/**
	 * ASMP: TLS over a connected socket, with a raw key and certificates (each may be null).
	 */
	public static SSLSocket createSSLSocket(Socket socket, String szHost, int nPort, int nTimeout,
			PrivateKey pkClient, X509Certificate x509Client, X509Certificate x509Server, boolean bVerifyServerIp) throws IOException
	{
		SSLSocketFactory sslsf = getSSLSocketFactory( pkClient,
				x509Client == null ? null : new X509Certificate[] { x509Client },
				x509Server == null ? null : new X509Certificate[] { x509Server } );
		return layer( socket, szHost, nPort, nTimeout, sslsf, bVerifyServerIp );
	}

	/**
	 * ASMP: TLS over a connected socket, with the client's key and certificate as PKCS#12 bytes.
	 */
	public static SSLSocket createSSLSocket(Socket socket, String szHost, int nPort, int nTimeout,
			String szPassphrase, byte[] abyClientCertificate, X509Certificate x509Server, boolean bVerifyServerIp) throws IOException
	{
		KeyStore ks = abyClientCertificate == null ? null
				: loadPkcs12( new ByteArrayInputStream( abyClientCertificate ), szPassphrase );
		return createAsmpSocket( socket, szHost, nPort, nTimeout, ks, szPassphrase, x509Server, bVerifyServerIp );
	}

	private static SSLSocket createAsmpSocket(Socket socket, String szHost, int nPort, int nTimeout,
			KeyStore ks, String szPassphrase, X509Certificate x509Trusted, boolean bVerifyServerIp) throws IOException
	{
		PrivateKey pk = null;
		X509Certificate[] ax509Chain = null;
		try
		{
			if ( ks != null )
			{
				// A null passphrase becomes an empty one. The same passphrase unlocks both the
				// store and the key.
				char[] acPass = szPassphrase == null ? new char[0] : szPassphrase.toCharArray();
				// The first key entry wins. A store with no key entry leaves pk null, and then no
				// client key is presented.
				for (Enumeration e = ks.aliases(); e.hasMoreElements() && pk == null; )
				{
					String szAlias = (String)e.nextElement();
					if ( ks.isKeyEntry( szAlias ) )
					{
						pk = (PrivateKey)ks.getKey( szAlias, acPass );
						java.security.cert.Certificate[] ac = ks.getCertificateChain( szAlias );
						// Copied because getCertificateChain returns Certificate[], while the key
						// manager needs X509Certificate[].
						ax509Chain = new X509Certificate[ac.length];
						System.arraycopy( ac, 0, ax509Chain, 0, ac.length );
					}
				}
			}
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException( "Unable to read the client key", ex );
		}

		SSLSocketFactory sslsf = getSSLSocketFactory( pk, ax509Chain,
				x509Trusted == null ? null : new X509Certificate[] { x509Trusted } );
		return layer( socket, szHost, nPort, nTimeout, sslsf, bVerifyServerIp );
	}

	private static SSLSocket layer(Socket socket, String szHost, int nPort, int nTimeout,
			SSLSocketFactory sslsf, boolean bVerifyServerIp) throws IOException
	{
		// ASMP sockets are always in client mode. Closing the TLS socket also closes the connected
		// one.
		SSLSocket sslSocket = (SSLSocket)sslsf.createSocket( socket, szHost, nPort, true );
		sslSocket.setUseClientMode( true );
		handshake( sslSocket, nTimeout );

		// The trust manager does not look at names, so the host is checked here after the
		// handshake. The first peer certificate is the server's own. On a mismatch the socket is
		// closed.
		if ( bVerifyServerIp && ! namesHost( (X509Certificate)sslSocket.getSession().getPeerCertificates()[0], szHost ) )
		{
			sslSocket.close();
			throw new IOException( "The server certificate does not name " + szHost );
		}
		return sslSocket;
	}

	private static void handshake(SSLSocket sslSocket, int nTimeout) throws IOException
	{
		// nTimeout applies to the handshake only. The previous timeout is restored after success.
		// On failure the socket is closed and the exception is rethrown.
		int nOldTimeout = sslSocket.getSoTimeout();
		try
		{
			sslSocket.setSoTimeout( nTimeout );
			sslSocket.startHandshake();
			sslSocket.setSoTimeout( nOldTimeout );
		}
		catch (IOException ex)
		{
			sslSocket.close();
			throw ex;
		}
	}

	/**
	 * Whether the certificate names the host, by an IP address or DNS name, or by its CN.
	 */
	private static boolean namesHost(X509Certificate x509, String szHost) throws IOException
	{
		Collection<List<?>> names;
		try
		{
			names = x509.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException ex)
		{
			throw new IOException( ex );
		}
		if ( names != null )
		{
			for (List<?> name : names)
			{
				if ( szHost.equalsIgnoreCase( String.valueOf( name.get( 1 ) ) ) )
				{
					return true;
				}
			}
		}
		// The CN is tried whenever no alternative name matches, even when the certificate has
		// some.
		return szHost.equalsIgnoreCase( com.valtarex.lib.security.PKIHelper.getCertificateSubjectCommonName( x509 ) );
	}

	private static KeyStore loadPkcs12(InputStream is, String szPassphrase) throws IOException
	{
		try
		{
			KeyStore ks = KeyStore.getInstance( "PKCS12" );
			ks.load( is, szPassphrase == null ? new char[0] : szPassphrase.toCharArray() );
			return ks;
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException( "Unable to read the PKCS#12 data", ex );
		}
	}

	private static X509Certificate readCertificate(InputStream is) throws IOException
	{
		try
		{
			return (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( is );
		}
		catch (CertificateException ex)
		{
			throw new IOException( "Unable to read the certificate", ex );
		}
	}

	/**
	 * Presents one key and chain, whichever side asks.
	 */
	private static class FixedKeyManager extends X509ExtendedKeyManager
	{
		private PrivateKey m_pk;
		private X509Certificate[] m_ax509Chain;

		FixedKeyManager(PrivateKey pk, X509Certificate[] ax509Chain)
		{
			m_pk = pk;
			m_ax509Chain = ax509Chain;
		}

		private String alias(String szKeyType)
		{
			// Answers only when the key's algorithm equals the requested type. For example, an
			// "RSA" key answers type "RSA" but not "EC".
			return m_pk.getAlgorithm().equals( szKeyType ) ? KEY_ALIAS : null;
		}

		public String chooseClientAlias(String[] aszKeyTypes, Principal[] issuers, Socket socket)
		{
			// The issuers are ignored. The first matching type selects the single key.
			for (int i = 0; aszKeyTypes != null && i < aszKeyTypes.length; i++)
			{
				if ( alias( aszKeyTypes[i] ) != null )
				{
					return KEY_ALIAS;
				}
			}
			return null;
		}

		public String chooseServerAlias(String szKeyType, Principal[] issuers, Socket socket)
		{
			return alias( szKeyType );
		}

		public String[] getClientAliases(String szKeyType, Principal[] issuers)
		{
			return alias( szKeyType ) == null ? null : new String[] { KEY_ALIAS };
		}

		public String[] getServerAliases(String szKeyType, Principal[] issuers)
		{
			return getClientAliases( szKeyType, issuers );
		}

		/**
		 * The alias is ignored; there is only one chain.
		 */
		public X509Certificate[] getCertificateChain(String szAlias)
		{
			return m_ax509Chain;
		}

		public PrivateKey getPrivateKey(String szAlias)
		{
			return m_pk;
		}
	}

	/**
	 * Accepts a peer whose certificate is, or is signed by, a trusted certificate, or
	 * whose chain links it, each certificate signed by the next, to one that is; any peer
	 * when there are none.
	 */
	private static class PinningTrustManager implements X509TrustManager
	{
		private X509Certificate[] m_ax509Trusted;

		PinningTrustManager(X509Certificate[] ax509Trusted)
		{
			m_ax509Trusted = ax509Trusted;
		}

		public void checkClientTrusted(X509Certificate[] ax509Chain, String szAuthType) throws CertificateException
		{
			check( ax509Chain );
		}

		public void checkServerTrusted(X509Certificate[] ax509Chain, String szAuthType) throws CertificateException
		{
			check( ax509Chain );
		}

		private void check(X509Certificate[] ax509Chain) throws CertificateException
		{
			if ( m_ax509Trusted == null )
			{
				return;
			}

			// Example: with chain [leaf, intermediate] and a trusted root, the leaf fails against
			// the root but verifies with the intermediate's key. The intermediate then verifies
			// with the root, so the peer passes. A null or empty chain always ends in the
			// exception.
			for (int i = 0; ax509Chain != null && i < ax509Chain.length; i++)
			{
				for (int j = 0; j < m_ax509Trusted.length; j++)
				{
					if ( ax509Chain[i].equals( m_ax509Trusted[j] ) )
					{
						return;
					}
					try
					{
						ax509Chain[i].verify( m_ax509Trusted[j].getPublicKey() );
						return;
					}
					catch (GeneralSecurityException ex)
					{
						// Not signed by this one
					}
				}
				// the next certificate counts only when it signed this one
				try
				{
					// After the last certificate the loop ends and falls through to the exception.
					if ( i + 1 < ax509Chain.length )
					{
						ax509Chain[i].verify( ax509Chain[i + 1].getPublicKey() );
					}
				}
				catch (GeneralSecurityException ex)
				{
					break;
				}
			}
			throw new CertificateException( "The peer is not trusted" );
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			// An empty array, never null, when nothing is trusted.
			return m_ax509Trusted == null ? new X509Certificate[0] : m_ax509Trusted;
		}
	}
}
