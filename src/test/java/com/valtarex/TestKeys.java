/*
 * Loads the named PKCS#12 test stores from the classpath and takes a key or a certificate out of
 * them. Every entry is looked up under the same name as its file, and one password opens both the
 * store and the key. Each call of key or cert opens the store again.
 */
package com.valtarex;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
	The test keys under src/test/resources/keys: server (CN=server, SAN 127.0.0.1),
	client, other, session (with the 1.3.6.1.4.1.10418.6.1.x extensions) and ec (an EC key).
*/
public final class TestKeys
{
	public static final String PASSWORD = "changeit";

	/**
	 * The name maps to the resource "/keys/<name>.p12". A store is opened on every call and never
	 * cached.
	 */
	public static KeyStore store(String szName) throws Exception
	{
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try (InputStream is = TestKeys.class.getResourceAsStream( "/keys/" + szName + ".p12" ))
		{
			ks.load( is, PASSWORD.toCharArray() );
		}
		return ks;
	}

	public static PrivateKey key(String szName) throws Exception
	{
		// The alias is the store's own name, so a store without an entry of that name gives null
		// here.
		return (PrivateKey)store( szName ).getKey( szName, PASSWORD.toCharArray() );
	}

	public static X509Certificate cert(String szName) throws Exception
	{
		return (X509Certificate)store( szName ).getCertificate( szName );
	}

	public static X509Certificate[] chain(String szName) throws Exception
	{
		// The chain holds only the leaf certificate and no issuers.
		return new X509Certificate[] { cert( szName ) };
	}
}
