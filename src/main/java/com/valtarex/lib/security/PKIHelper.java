package com.valtarex.lib.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
	Reads the parts of X.509 certificates that the protocols carry values in.
*/
public final class PKIHelper
{
	private PKIHelper()
	{
	}

	/**
	 * @param x509Cert X509Certificate
	 * @return String, the subject's common name, or null when it has none
	 */
	public static String getCertificateSubjectCommonName(X509Certificate x509Cert)
	{
		try
		{
			LdapName ln = new LdapName( x509Cert.getSubjectX500Principal().getName() );
			for (Rdn rdn : ln.getRdns())
			{
				if ( rdn.getType().equalsIgnoreCase( "CN" ) )
				{
					return rdn.getValue().toString();
				}
			}
		}
		catch (InvalidNameException ex)
		{
		}

		return null;
	}

	/**
	 * The string an extension holds.
	 *
	 * @param x509Cert X509Certificate
	 * @param szOid String, the extension's OID
	 * @return String, or null when the certificate has no such extension
	 * @throws IOException when the extension is not a DER string
	 */
	public static String getCertificateExtensionUTFValue(X509Certificate x509Cert, String szOid) throws IOException
	{
		byte[] abyExtension = x509Cert.getExtensionValue( szOid );
		if ( abyExtension == null )
		{
			return null;
		}

		// An OCTET STRING that wraps the DER string
		byte[] abyString = derContents( derContents( abyExtension, 0x04 ), -1 );
		return new String( abyString, StandardCharsets.UTF_8 );
	}

	/**
	 * The contents of the DER element that starts abyDer.
	 *
	 * @param nTag int, the tag it must have, or -1 for any
	 */
	static byte[] derContents(byte[] abyDer, int nTag) throws IOException
	{
		if ( abyDer.length < 2 || ( nTag >= 0 && ( abyDer[0] & 0xFF ) != nTag ) )
		{
			throw new IOException( "Unexpected DER element" );
		}

		int nLength = abyDer[1] & 0xFF;
		int nStart = 2;
		if ( nLength > 0x80 )
		{
			int nBytes = nLength & 0x7F;
			nLength = 0;
			for (int i = 0; i < nBytes && nStart < abyDer.length; i++)
			{
				nLength = ( nLength << 8 ) | ( abyDer[nStart++] & 0xFF );
			}
		}
		if ( nLength < 0 || nStart + nLength > abyDer.length )
		{
			throw new IOException( "Truncated DER element" );
		}

		return Arrays.copyOfRange( abyDer, nStart, nStart + nLength );
	}
}
