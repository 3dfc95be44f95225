package com.valtarex.protocols.asmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This class contains information sufficient to uniquely key an ASMP session.
 * This not only includes the connection address but also the authenticating user.
 * 
 */
public class AsmpKey
{
    private static final String TRACE_CONTEXT = "AsmpKey";
    
    /**
     * The ASMP server address, e.g. the IP address
     */
    private String m_szServerAddress = null;
    
    /**
     * A value which specifies if created with certificate credentials
     */
    private boolean m_bCertificateBased = false;

    /**
     * The private key to use for authentication
     */
    private PrivateKey m_privateKey = null;
    
    /**
     * The X509 data composing the client certificate
     */
    private X509Certificate m_x509cClient = null;
    
    /**
     * The X509 data composing the trusted certificate 
     */
    private X509Certificate m_x509cTrusted = null;
    
    /**
     * The username to use for authentication 
     */
    private String m_szUsername = null;
    
    /**
     * The user password to use for authentication
     */
    private String m_szPassword = null;
    
    /**
     * Constructor for certificate based credentials
     * 
     * @param szAddress the address of the ASMP Server (e.g. IP address)
     * @param privateKey the private key to use for authentication
     * @param x509cClient the x509 client certificate
     * @param x509cTrusted the x509 trusted certificate
     */
    public AsmpKey(String szAddress, PrivateKey privateKey, X509Certificate x509cClient, X509Certificate x509cTrusted)
    {
        m_szServerAddress = szAddress;
        
        m_privateKey = privateKey;
        
        m_x509cClient = x509cClient;
        m_x509cTrusted = x509cTrusted;
        m_bCertificateBased = true;
    }
    
    /**
     * Constructor for username / password credentials
     * 
     * @param szAddress the address of the ASMP Server (e.g. IP address)
     * @param szUsername the username
     * @param szPassword the password
     */
    public AsmpKey(String szAddress, String szUsername, String szPassword)
    {
        m_szServerAddress = szAddress;

        m_szUsername = szUsername;
        m_szPassword = szPassword;
        m_bCertificateBased = false;
    }

    /**
     * Get address of ASMP server
     * 
     * @return String the ASMP server address
     */
    public String getAddress()
    {
        return m_szServerAddress;
    }

    /**
     * Returns true if this key identifies a "certificates" based
     * login on an authenticated transport (SSL).
     * 
     * @return boolean Returns true if certificates will be exchanged for login.
     */
    public boolean isCertificateBased()
    {
        return m_bCertificateBased;
    }
    
    /**
     * Returns the private key for the client certificate
     * 
     * @return PrivateKey the private key
     */
    public PrivateKey getPrivateKey()
    {
        return m_privateKey;
    }
    
    /**
     * Returns the ASMPClient X509 certificate
     * 
     * @return X509Certificate the client X509 certificate
     */
    public X509Certificate getClientCertificate()
    {
        return m_x509cClient;
    }
    
    /**
     * Returns the trusted X509 certificate
     * 
     * @return X509Certificate the trused X509 certificate
     */
    public X509Certificate getTrustedCertificate()
    {
        return m_x509cTrusted;
    }
    
    /**
     * Gets the username to be used for this key
     * 
     * @return String the username
     */
    public String getUsername()
    {
        return m_szUsername;
    }
    
    /**
     * Gets the password for the user
     * 
     * @return String the password
     */
    public String getPassword()
    {
        return m_szPassword;
    }
    
    /**
     * Compute the hashcode for a AsmpKey
     */
    public int hashCode()
    {
        return m_szServerAddress.hashCode();
    }
    
    /**
     * Compare two keys
     */
    public boolean equals(Object objCompare)
    {
        if (objCompare instanceof AsmpKey == false)
        {
            return false;
        }
        
        AsmpKey asmpKey = (AsmpKey)objCompare;
     
        return (checkEquals(m_szServerAddress, asmpKey.m_szServerAddress) &&
                m_bCertificateBased == asmpKey.m_bCertificateBased &&
                checkEquals(m_privateKey, asmpKey.m_privateKey) &&
                checkEquals(m_x509cClient, asmpKey.m_x509cClient) &&
                checkEquals(m_x509cTrusted, asmpKey.m_x509cTrusted) &&
                checkEquals(m_szUsername, asmpKey.m_szUsername) &&
                checkEquals(m_szPassword, asmpKey.m_szPassword));
    }

    /**
     * Checks if two objects are equal, taking into account null pointers.
     * @return true if both objects are the same.
     */
    private boolean checkEquals(Object obj1, Object obj2)
    {
        if (obj1 == null)
        {
            return (obj2 == null);
        }
        else
        {
            if (obj2 == null)
            {
                return false;
            }
            else
            {
                return obj1.equals(obj2);
            }
        }
    }
}
