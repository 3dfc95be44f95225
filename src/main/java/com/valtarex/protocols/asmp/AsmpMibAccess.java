package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.AbstractMibAccess;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * Implementation of the <code>MibAccess</code> interface
 * using the ASMP protocol.
 *
 */
public class AsmpMibAccess extends AbstractMibAccess
{
    private ThreadAsmpSession m_session;
    
    /**
     * Constructor.
     */
    public AsmpMibAccess(ThreadAsmpSession session)
    {
        m_session = session;
    }

    /**
     * Sends a GET request via the ASMP protocol and builds
     * a response.
     */
    protected SnmpResponse get(VarBindList vbl)
    {
        return AsmpSnmpHelper.get(vbl, m_session);
    }

    /**
     * Sends a GET NEXT request via the ASMP protocol and builds
     * a response.
     */
    protected SnmpResponse getNext(VarBindList vbl)
    {
        return AsmpSnmpHelper.getNext(vbl, m_session);
    }

    /**
     * Sends a SET request via the ASMP protocol and builds
     * a response.
     */
    protected SnmpResponse set(VarBindList vbl)
    {
        return AsmpSnmpHelper.set(vbl, m_session);
    }

    /**
     * Gets the Access session, which drives this object.
     */
    public ThreadAsmpSession getSession()
    {
        return m_session;
    }
}
