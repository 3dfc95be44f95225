/*
 * Part of the HTTPS stand-ins (DSView server and ASXR appliance): the TLS context of a server
 * stand-in, from its key store and the client certificates it trusts.
 */
package stubs;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInTls
{
	/**
	 * @param ks KeyStore, the server's key and certificate
	 * @param ax509Trusted X509Certificate[], the client certificates it trusts, or null
	 */
	public static SSLContext context(KeyStore ks, String szPassword, X509Certificate[] ax509Trusted) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, szPassword.toCharArray() );
		TrustManagerFactory tmf = null;
		if ( ax509Trusted != null )
		{
			KeyStore ksTrusted = KeyStore.getInstance( "PKCS12" );
			ksTrusted.load( null, null );
			for (int i = 0; i < ax509Trusted.length; i++)
			{
				ksTrusted.setCertificateEntry( "trusted" + i, ax509Trusted[i] );
			}
			tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tmf.init( ksTrusted );
		}
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		ctx.init( kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null );
		return ctx;
	}

	/**
	 * Load a PKCS#12 key store file.
	 */
	public static KeyStore load(String szFile, String szPassword) throws Exception
	{
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try (java.io.FileInputStream fis = new java.io.FileInputStream( szFile ))
		{
			ks.load( fis, szPassword.toCharArray() );
		}
		return ks;
	}
}
