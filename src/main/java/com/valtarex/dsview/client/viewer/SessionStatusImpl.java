/*
 * Builds a read-only view of a session from an XML element: status, connection flags,
 * certificates, private key, user name, address and per-channel port, encryption and proxy
 * details. The constructor does all parsing, and the getters only return the fields it filled.
 * Integer children go through getInt with defaults. Certificate and key text is Base64-decoded; a
 * decode failure is logged and leaves that field null. The address comes from szServerAddr when a
 * non-video channel carries a proxy id, and otherwise from the element's address child; a host
 * that cannot be resolved is rethrown as a RuntimeException.
 */
package com.valtarex.dsview.client.viewer;

import com.valtarex.dsview.common.xmlrpc.XmlHelper;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.interfaces.SessionStatus;
import com.valtarex.lib.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;

import org.w3c.dom.Element;

public class SessionStatusImpl implements SessionStatus, ViewerConstants
{
    /**
     * 5 when the status child is missing or not a number.
     */
    private int m_nSessionStatusCode;

    /**
     * The cast keeps only the low 8 bits, so a value of 300 is stored as 44.
     */
    private byte m_byConnectPossibilities;

    private byte m_bySpecialRights;

    private X509Certificate m_adsapCert;

    private PrivateKey m_adsapKey;

    private X509Certificate m_maCert;

    private String m_connectedUserName;

    private InetAddress m_ipAddress;

    /**
     * m_bProxied becomes true only through a non-video channel that has a proxy-id.
     */
    private boolean m_bProxied, m_bEncrypted;

    private int m_nPort;

    private long m_lProxySessionId;
    
    /**
     * Stays 0 when no video channel appears, and becomes -1 when one appears without a numeric
     * port.
     */
    private int m_nPortVideo;
    
    private boolean m_bVideoEncrypted;
    
    private long m_lProxySessionIdVideo;
    
    /**
     * True only when has-apcp parses to exactly 1; any other number, or a missing child, gives
     * false.
     */
    private boolean m_bHasApcp;

    public SessionStatusImpl( String szServerAddr, Element element )
    {
        m_nSessionStatusCode = getInt( element, "status", 5 );

        m_bHasApcp = (getInt( element, "has-apcp", 0 ) == 1); 
        
        m_byConnectPossibilities = (byte)getInt( element, "connect-possibilities", 0 );
        m_bySpecialRights = (byte)getInt( element, "special-rights", 0 );

        String szTmp = XmlHelper.getChildValue( element, "session-cert" );
        if (szTmp != null) m_adsapCert = getCert( szTmp.trim() );

        szTmp = XmlHelper.getChildValue( element, "session-private-key" );
        // The key is parsed only after the certificate decodes, because its algorithm is read from
        // the certificate's public key.
        if ((szTmp != null) && (m_adsapCert != null)) m_adsapKey = getKey( m_adsapCert, szTmp.trim() );

        szTmp = XmlHelper.getChildValue( element, "ma-cert" );
        if (szTmp != null) m_maCert = getCert( szTmp.trim() );

        szTmp = XmlHelper.getChildValue( element, "username" );
        if (szTmp != null) m_connectedUserName = szTmp.trim();

        m_bProxied = false;
        // A channel whose type is "video" fills the video fields, and any other type fills the
        // main fields; with several channels of one kind, the last one wins.
        for (Iterator iter = XmlHelper.getChildElements( element, "channel" ).iterator(); iter.hasNext();)
        {
            Element channel = (Element)iter.next();
            if (channel.getAttribute("type").equals("video"))
            {
                m_nPortVideo = getInt(channel, "port", -1);
                // Concatenating with "" turns a null child into the text "null", so a missing
                // encrypted child reads as false instead of throwing.
                String szEncrypted = "" + XmlHelper.getChildValue( channel, "encrypted" );
                m_bVideoEncrypted = szEncrypted.trim().equalsIgnoreCase( "true" );
                szTmp = XmlHelper.getChildValue( channel, "proxy-id" );
                if (szTmp != null)
                {
                    // A non-numeric proxy-id throws NumberFormatException, which is not caught
                    // here and leaves the constructor.
                    m_lProxySessionIdVideo = Long.parseLong( szTmp.trim() );
                }
            }
            else
            {
                m_nPort = getInt( channel, "port", -1);
                String szEncrypted = "" + XmlHelper.getChildValue( channel, "encrypted" );
                m_bEncrypted = szEncrypted.trim().equalsIgnoreCase( "true" );
                szTmp = XmlHelper.getChildValue( channel, "proxy-id" );
                if (szTmp != null)
                {
                    m_lProxySessionId = Long.parseLong( szTmp.trim() );
                    m_bProxied = true;
                }
            }
        }

        try
        {
            // Proxied sessions connect through the server address supplied by the caller;
            // unproxied ones with no address child leave m_ipAddress null.
            if ( m_bProxied )
            {
                m_ipAddress = InetAddress.getByName( szServerAddr );
            }
            else
            {
                String szAddr = XmlHelper.getChildValue( element, "address" );
                if (szAddr != null) m_ipAddress = InetAddress.getByName( szAddr.trim() );
            }
        }
        catch (UnknownHostException uhe)
        {
            // Wrapped as unchecked because the constructor declares no checked exceptions.
            throw new RuntimeException(uhe);
        }
    }

    public int getSessionStatusCode()
    {
        return m_nSessionStatusCode;
    }

    public byte getConnectPossibilities()
    {
        return m_byConnectPossibilities;
    }

    public InetAddress getIpAddress()
    {
        return m_ipAddress;
    }

    public int getPort()
    {
        return m_nPort;
    }

    public int getPortVideo()
    {
        return m_nPortVideo;
    }

    public boolean isEncrypted()
    {
        return m_bEncrypted;
    }

    public boolean isVideoEncrypted()
    {
        return m_bVideoEncrypted;
    }
    
    public boolean isProxied()
    {
        return m_bProxied;
    }
    
    public boolean hasApcp()
    {
        return m_bHasApcp;
    }

    public long getProxySessionId()
    {
        return m_lProxySessionId;
    }
    
    public long getProxySessionIdVideo()
    {
        return m_lProxySessionIdVideo;
    }

    public byte getSpecialRights()
    {
        return m_bySpecialRights;
    }

    public X509Certificate getAdsapCert()
    {
        return m_adsapCert;
    }

    public PrivateKey getAdsapKey()
    {
        return m_adsapKey;
    }

    public X509Certificate getMACert()
    {
        return m_maCert;
    }

    public String getConnectedUserName()
    {
        return m_connectedUserName;
    }

    private X509Certificate getCert( String szCert )
    {
        try
        {
            // Invalid Base64 is reported as ExceptionInvalidArgument and handled below; all
            // failures return null, which the constructor tolerates.
            byte[] abyCert = StringUtilities.decodeBase64( szCert );
            ByteArrayInputStream bais = new ByteArrayInputStream( abyCert );

            CertificateFactory cf = CertificateFactory.getInstance( "X509" );
            return (X509Certificate)cf.generateCertificate( bais );
        }
        catch (CertificateException ce)
        {
            Trace.logError( "SessionStatusImpl:getCert", "Could Not Decode Cert", ce );
        }
        catch (ExceptionInvalidArgument eia)
        {
            Trace.logError( "SessionStatusImpl:getCert", "Invalid Base64", eia );
        }
        return null;
    }

    private PrivateKey getKey( X509Certificate cert, String szKey )
    {
        try
        {
            // The KeyFactory matches the certificate's key type, so an RSA certificate yields an
            // RSA factory; the decoded bytes must be a PKCS#8 encoding.
            String szAlg = cert.getPublicKey().getAlgorithm();
            KeyFactory kf = KeyFactory.getInstance( szAlg );
            byte[] abyKey = StringUtilities.decodeBase64( szKey );
            return kf.generatePrivate( new PKCS8EncodedKeySpec( abyKey ) );
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Trace.logError( "SessionStatusImpl:getCert", "No Such Algorithm", nsae );
        }
        catch (InvalidKeySpecException ikse)
        {
            Trace.logError( "SessionStatusImpl:getCert", "Invalid Key Spec", ikse );
        }
        catch (ExceptionInvalidArgument eia)
        {
            Trace.logError( "SessionStatusImpl:getCert", "Invalid Base64", eia );
        }
        return null;
    }

    private int getInt( Element element, String szKey, int nDefault )
    {
        try
        {
            // A missing child makes trim throw NullPointerException, which returns nDefault
            // without logging. Text such as " 7 " gives 7, while "abc" is logged and also gives
            // nDefault.
            return Integer.parseInt( XmlHelper.getChildValue( element, szKey ).trim() );
        }
        catch (NullPointerException npe)
        {
            // Do Nothing
        }
        catch (NumberFormatException nfe)
        {
            Trace.logError( "SessionStatusImpl:geInt", "Bad Element Value. Was not an Int: "
                    + XmlHelper.getChildValue( element, szKey ), nfe );
        }
        return nDefault;
    }
}
