/*
 * Tests TLS handshakes with certificates from TestKeys. A one-shot loopback server demands a
 * client certificate, and the client trusts only the server certificate it is given. A good
 * handshake echoes one byte; a server with another key makes the client fail with IOException.
 */
package com.valtarex.protocols.socket;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class SSLHelperTest
{
	/**
	 * A TLS server on loopback for one connection that echoes one byte; returns its port.
	 */
	static int serveOnce(final SSLSocketFactory sslsf) throws IOException
	{
		// Port 0 takes a free port, with a backlog of 1, bound to loopback only.
		final ServerSocket ss = new ServerSocket( 0, 1, java.net.InetAddress.getByName( "127.0.0.1" ) );
		new Thread() {
			public void run()
			{
				// The server socket and the accepted socket both close after the one connection.
				try (ServerSocket s = ss; Socket tcp = s.accept())
				{
					// The accepted TCP socket is wrapped in server-mode TLS, and closing the TLS
					// socket also closes the TCP one.
					SSLSocket ssl = (SSLSocket)sslsf.createSocket( tcp, null, tcp.getPort(), true );
					ssl.setUseClientMode( false );
					ssl.setNeedClientAuth( true );
					// The handshake runs on this first read; the single byte is echoed back.
					ssl.getOutputStream().write( ssl.getInputStream().read() );
					ssl.close();
				}
				catch (IOException ex)
				{
				}
			}
		}.start();
		// The port is returned before the thread accepts; a client connecting early waits in the
		// backlog.
		return ss.getLocalPort();
	}

	@Test
	public void handshakeWithPinnedCertificates() throws Exception
	{
		int nPort = serveOnce( SSLHelper.getSSLSocketFactory( TestKeys.key( "server" ), TestKeys.chain( "server" ),
				TestKeys.chain( "client" ) ) );
		Socket tcp = new Socket( "127.0.0.1", nPort );
		SSLSocket ssl = SSLHelper.createSSLSocket( tcp, "127.0.0.1", nPort, 5000, TestKeys.key( "client" ),
				TestKeys.cert( "client" ), TestKeys.cert( "server" ), true );
		ssl.getOutputStream().write( 42 );
		assertEquals( 42, ssl.getInputStream().read() );
		ssl.close();
	}

	@Test(expected = IOException.class)
	public void anotherServerCertificateIsRefused() throws Exception
	{
		// This server presents the "other" key, and the client below trusts only the "server"
		// certificate.
		int nPort = serveOnce( SSLHelper.getSSLSocketFactory( TestKeys.key( "other" ), TestKeys.chain( "other" ), null ) );
		SSLHelper.createSSLSocket( new Socket( "127.0.0.1", nPort ), "127.0.0.1", nPort, 5000,
				TestKeys.key( "client" ), TestKeys.cert( "client" ), TestKeys.cert( "server" ), false );
	}
}
