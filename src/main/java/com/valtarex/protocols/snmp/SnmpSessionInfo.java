/*
 * Carries the settings for one session: a type code, an SSL flag, the target address, a username
 * and community password, client and CA certificate file paths with a passphrase, a timeout and a
 * retry count. Every constructor and setSessionInfoNone go through setSessionInfo, which
 * overwrites all ten fields in one call. Because of that, a reset never leaves old values mixed
 * with new ones. The no-argument constructor and setSessionInfoNone produce the same state: type
 * NONE, no SSL, a null address, empty strings, a timeout of 30 and 3 retries.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpSessionInfo 
{    
    // Session info
    public static final int SESSION_TYPE_NONE = 0;
    public static final int SESSION_TYPE_SNMP = 1;
    public static final int SESSION_TYPE_ASMP = 2;
    public static final int SESSION_TYPE_AIDP = 3;
    
    /**
     * These fields are package-private, so classes in this package can read or change them without
     * going through setSessionInfo.
     */
    int m_nSessionType = SESSION_TYPE_NONE;
    InetAddress m_iaAddress = null;
    String m_szUsername = "";
    String m_szCommunityPassword = "";
    int m_nTimeout = 30;
    int m_nRetries = 3;
    boolean m_bSSL = false;
    /**
     * The three certificate fields are public, so outside code can assign them directly and bypass
     * setSessionInfo.
     */
    public String m_szClientCertFile = "";
    public String m_szClientFilePassphrase = "";
    public String m_szCertAuthCertFile = "";
    
    public SnmpSessionInfo()
    {        
        setSessionInfo(SESSION_TYPE_NONE, false, null, "", "", "", "", "", 30, 3);
    }
    
    public SnmpSessionInfo(int nSessionType, boolean bSSL, InetAddress iaAddress, 
            String szUsername, String szCommunityPassword, int nTimeout, int nRetries)
    {
        // This constructor takes no certificate arguments, so the two certificate paths and the
        // passphrase are set to empty strings.
        setSessionInfo(nSessionType, bSSL, iaAddress, szUsername, szCommunityPassword, "", "", "", nTimeout, nRetries);
    }
    
    public SnmpSessionInfo(int nSessionType, boolean bSSL, InetAddress iaAddress, 
            String szUsername, String szCommunityPassword, 
            String szClientCertFile, String szClientFilePassphrase, String szCertAuthCertFile, int nTimeout, int nRetries)
    {
        setSessionInfo(nSessionType, bSSL, iaAddress, szUsername, szCommunityPassword, szClientCertFile, szClientFilePassphrase, szCertAuthCertFile, nTimeout, nRetries);
    }
    
    /**
     * Stores each argument exactly as given, with no null or range check. A null address, a
     * negative retry count or a zero timeout passes through unchanged.
     */
    public void setSessionInfo(int nSessionType, boolean bSSL, InetAddress iaAddress, 
            String szUsername, String szCommunityPassword, 
            String szClientCertFile, String szClientFilePassphrase, String szCertAuthCertFile, int nTimeout, int nRetries)
    {
        m_nSessionType           = nSessionType;
        m_bSSL                   = bSSL;
        m_iaAddress              = iaAddress;
        m_szUsername             = szUsername;
        m_szCommunityPassword    = szCommunityPassword;
        m_szClientCertFile       = szClientCertFile;
        m_szClientFilePassphrase = szClientFilePassphrase;
        m_szCertAuthCertFile     = szCertAuthCertFile;
        m_nTimeout               = nTimeout;
        m_nRetries               = nRetries;
    }
    
    public void setSessionInfoNone()
    {
        // Uses the same values as the no-argument constructor, so a reset session matches a
        // freshly built one.
        setSessionInfo(SESSION_TYPE_NONE, false, null, "", "", "", "", "", 30, 3);
    }
    
    public int getSessionType()
    {
        return m_nSessionType;
    }
    
    public boolean isSSL()
    {
        return m_bSSL;
    }
    
    public InetAddress getAddress()
    {
        return m_iaAddress;
    }
    
    public String getUsername()
    {
        return m_szUsername;
    }
    
    public String getCommunityPassword()
    {
        return m_szCommunityPassword;
    }
    
    public int getTimeout()
    {
        return m_nTimeout;
    }
    
    public int getRetries()
    {
        return m_nRetries;
    }
    
    public String getClientCertFile()
    {
        return m_szClientCertFile;
    }
    
    public String getCertAuthCertFile()
    {
        return m_szCertAuthCertFile;
    }
    
    public String getClientCertFilePassphrase()
    {
        return m_szClientFilePassphrase;
    }
}
