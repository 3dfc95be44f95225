/*
 * Holds a name, an id string and a secure flag, which only same-package code can set through the
 * constructor and which are read-only afterwards.
 */
package com.valtarex.protocols.asxr;

public class AsxrId
{
    private String m_szName;
    private String m_szId;
    private boolean m_bSecure;


    AsxrId(String szName, String szId, boolean bSecure)
    {
        m_szName = szName;
        m_szId = szId;
        m_bSecure = bSecure;
    }


    public String getName()
    {
        return(m_szName);
    }


    public String getId()
    {
        return(m_szId);
    }
    
    
    public boolean isSecure()
    {
        return(m_bSecure);
    }
}
