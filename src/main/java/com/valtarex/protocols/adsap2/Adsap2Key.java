/*
 * Identifies one pooled ADSAP2 connection by server address, private key, client certificate chain
 * and trusted chain; two keys are equal only when all four match, with the arrays compared element
 * by element.
 */
package com.valtarex.protocols.adsap2;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class Adsap2Key {
  private static final String TRACE_CONTEXT = "Adsap2Key";

  private String m_szServerAddress = null;
  private PrivateKey m_privateKey = null;
  private X509Certificate[] m_x509certChain = null;
  private X509Certificate[] m_x509cTrusted = null;

  public Adsap2Key(String szAddress, PrivateKey privateKey, X509Certificate[] x509certChain, X509Certificate[] x509cTrusted)
  {
     m_szServerAddress = szAddress;
     m_privateKey = privateKey;
     m_x509certChain = x509certChain;
     m_x509cTrusted = x509cTrusted;
  }

  public Adsap2Key(String szAddress, PrivateKey privateKey, X509Certificate x509cert, X509Certificate x509cTrusted )
  {
      // Wraps each single certificate in a one-element array, so the result equals a key built
      // from arrays holding the same certificates.
      this(szAddress, privateKey, new X509Certificate[] { x509cert }, new X509Certificate[] { x509cTrusted });
  }

  public String getAddress()
  {
    return m_szServerAddress;
  }

  public PrivateKey getPrivateKey() {
    return m_privateKey;
  }
       
  public X509Certificate[] getClientCertificateChain() {
    return m_x509certChain;
  }

  public X509Certificate[] getTrustedCertificateChain() {
    return m_x509cTrusted;
  }

  /**
   * Hashes the address alone, which stays consistent with equals because equal keys share an
   * address; keys that differ only in credentials land in the same bucket but stay distinct keys.
   */
  public int hashCode()
  {
    return m_szServerAddress.hashCode();
  }

  public boolean equals(Object o)
  {
    if( !(o instanceof Adsap2Key) ) {
      return false;
    }
    
    Adsap2Key adsapKey = (Adsap2Key)o;
    return checkEquals(m_szServerAddress, adsapKey.m_szServerAddress) &&
           checkEquals(m_privateKey, adsapKey.m_privateKey) &&
           checkEquals(m_x509certChain, adsapKey.m_x509certChain) &&
           checkEquals(m_x509cTrusted, adsapKey.m_x509cTrusted);
  }

  /**
   * Null matches only null, two arrays are compared with Arrays.equals using each element's
   * equals, and anything else uses obj1.equals.
   */
  private boolean checkEquals(Object obj1, Object obj2)
  {
    boolean bEquals = false;
    
    if( (obj1 == null)  )
    {
      bEquals = (obj2 == null);
    }
    else if( (obj2 == null) )
    {
      bEquals = false;
    }
    else if( obj1 instanceof Object[] && obj2 instanceof Object[] ) {
      bEquals = Arrays.equals((Object[])obj1, (Object[])obj2);
    } 
    else {
      bEquals = obj1.equals(obj2);
    }
    
    return bEquals;
  }
}
