/*
 * Stand-in for MindTerm's com.mindbright.ssh2.SSH2Signature, which no registry the project
 * reaches serves: it holds the server's host key presented in the key exchange.
 */
package com.mindbright.ssh2;

import java.security.PublicKey;

public class SSH2Signature
{
	private PublicKey m_publicKey;

	public SSH2Signature(PublicKey publicKey)
	{
		m_publicKey = publicKey;
	}

	public final PublicKey getPublicKey()
	{
		return m_publicKey;
	}
}
