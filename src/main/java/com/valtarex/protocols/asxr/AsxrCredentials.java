/*
 * Bundles a host name, a client private key with its certificate chain, and trusted certificates,
 * all set by the constructor and read back through plain getters. equals and hashCode compare the
 * fields by value, so two separately built instances holding equal values work as the same map
 * key. The socket factory in this package relies on this to find its cached sockets by
 * credentials.
 */
package com.valtarex.protocols.asxr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 *  Container class used to store authorisation credentials.
 *
 */
public class AsxrCredentials
{
    private String m_szHost;
    private PrivateKey m_clientKey;
    private X509Certificate[] m_clientCertChain;
    private X509Certificate[] m_trustedCerts;


    public AsxrCredentials(String szHost, PrivateKey clientKey, X509Certificate[] clientCertChain, X509Certificate[] trustedCerts)
    {
        m_szHost = szHost;
        m_clientKey = clientKey;
        m_clientCertChain = clientCertChain;
        m_trustedCerts = trustedCerts;
    }


    /**
     * Host and key match when both are null, or both are non-null and equal. Both certificate
     * arrays go through Arrays.equals, which needs the same length and equal elements in the same
     * order, and counts two null arrays as equal.
     */
    public boolean equals(Object obj)
    {
        AsxrCredentials ac = (AsxrCredentials)obj;

        return  (
                (ac.m_szHost == null ? m_szHost == null : (m_szHost != null && m_szHost.equals(ac.m_szHost))) &&
                Arrays.equals(m_clientCertChain,ac.m_clientCertChain) &&
                Arrays.equals(m_trustedCerts,ac.m_trustedCerts) &&
                (ac.m_clientKey == null ? m_clientKey == null : (m_clientKey != null && m_clientKey.equals(ac.m_clientKey))));
    }


    public int hashCode()
    {
        // Starts from a fixed seed and XORs in the hash of each non-null field and array element,
        // so null fields add nothing and credentials with every field null hash to the seed
        // itself. XOR ignores element order, which is looser than equals but still gives equal
        // objects equal codes; two equal elements in one array cancel each other out.
        int code = 0x43298073;

        if(m_szHost != null)
        {
            code ^= m_szHost.hashCode();
        }

        if(m_clientKey != null)
        {
            code ^= m_clientKey.hashCode();
        }

        if(m_clientCertChain != null)
        {
            for(int x = 0; x < m_clientCertChain.length; x++)
            {
                if(m_clientCertChain[x] != null)
                {
                    code ^= m_clientCertChain[x].hashCode();
                }
            }
        }

        if(m_trustedCerts != null)
        {
            for(int x = 0; x < m_trustedCerts.length; x++)
            {
                if(m_trustedCerts[x] != null)
                {
                    code ^= m_trustedCerts[x].hashCode();
                }
            }
        }

        return(code);
    }


    public String getHost()
    {
        return(m_szHost);
    }

    public PrivateKey getClientKey()
    {
        return(m_clientKey);
    }

    public X509Certificate[] getClientCertificateChain()
    {
        return(m_clientCertChain);
    }

    public X509Certificate[] getTrustedCertificates()
    {
        return(m_trustedCerts);
    }
}
