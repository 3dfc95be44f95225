/*
 * Decodes the encoded key once in the constructor and keeps only its modulus and public exponent,
 * as an RSAPublicKeySpec that getKeySpec() returns.
 */
package com.valtarex.lib.security;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
	An RSA public key in its X.509 SubjectPublicKeyInfo encoding.
*/
public class RSAEncodedPublicKeySpec
{
	private RSAPublicKeySpec m_keySpec;

	public RSAEncodedPublicKeySpec(byte[] abyEncoded) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// Bytes that are not a valid encoded key make generatePublic throw
		// InvalidKeySpecException, so no object is built.
		RSAPublicKey key = (RSAPublicKey)KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( abyEncoded ) );
		m_keySpec = new RSAPublicKeySpec( key.getModulus(), key.getPublicExponent() );
	}

	public RSAPublicKeySpec getKeySpec()
	{
		return m_keySpec;
	}
}
