/*
 * Holds one request's payload, command ID and sequence number while it waits. setResponse
 * overwrites all three with the reply's values and moves the state from STATE_WAITING to
 * STATE_DONE, so from then on the getters report the reply, not the original request.
 */
package com.valtarex.protocols.asmp;

/**
 * This message is used to represent an asmp request.
 */
public class AsmpRequest
{
    public static final int STATE_WAITING = 1;
    public static final int STATE_DONE    = 2;

    /**
     * Starts as waiting, and only setResponse changes it.
     */
    private int m_nState = STATE_WAITING;
    private int m_nSequence = 0;
    private int m_nCommandID = 0;
    private byte[] m_byData = null;
     
    public AsmpRequest(byte[] byData, int nCommandID, int nSequence)
    {
        m_byData = byData;
        m_nCommandID = nCommandID;
        m_nSequence = nSequence;
    }
    
    public int getState()
    {
        return m_nState;
    }
    
    public void setResponse(AsmpRequest rqstRx)
    {
        m_byData = rqstRx.getData();
        m_nCommandID = rqstRx.getCommandID();
        m_nSequence = rqstRx.getSequence();
        m_nState = STATE_DONE;
    }
    
    public byte[] getData()
    {
        return m_byData;
    }
     
    public int getSequence()
    {
        return m_nSequence;
    }
    
    public int getCommandID()
    {
        return m_nCommandID;
    }
}
