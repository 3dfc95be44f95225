/*
 * Checks PKIHelper against the shared test certificates: it reads a UTF-8 extension value by OID,
 * returns null for an OID the certificate lacks, and reads the subject common name. It also checks
 * that RSAEncodedPublicKeySpec turns a key's X.509 encoding back into an equal key.
 */
package com.valtarex.lib.security;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class PKIHelperTest
{
	@Test
	public void readsExtensionsAndCommonName() throws Exception
	{
		X509Certificate x509 = TestKeys.cert( "session" );
		assertEquals( "secret", PKIHelper.getCertificateExtensionUTFValue( x509, "1.3.6.1.4.1.10418.6.1.1" ) );
		assertNull( PKIHelper.getCertificateExtensionUTFValue( x509, "1.3.6.1.4.1.10418.6.1.2" ) );
		assertEquals( "admin", PKIHelper.getCertificateSubjectCommonName( x509 ) );
	}

	@Test
	public void publicKeySpecReadsTheX509Encoding() throws Exception
	{
		X509Certificate x509 = TestKeys.cert( "client" );
		RSAEncodedPublicKeySpec spec = new RSAEncodedPublicKeySpec( x509.getPublicKey().getEncoded() );
		// Equality with the certificate's own key shows that the spec round-trips the encoding
		// without loss.
		assertEquals( x509.getPublicKey(), java.security.KeyFactory.getInstance( "RSA" ).generatePublic( spec.getKeySpec() ) );
	}
}
