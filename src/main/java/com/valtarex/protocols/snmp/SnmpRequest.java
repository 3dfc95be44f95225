/*
 * SnmpRequest holds one SNMP request's target address, community, timeout, retry count, request
 * type and variable bindings, and later carries the reply to that request. Each instance takes a
 * fresh id from a counter shared by all instances. setResponse copies the error status, error
 * index and bindings from a GetResponse and marks a reply as available. setNewVarBindList clears
 * that state and takes a new id, so the same object can be sent again.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpRequest
{
	/**
	 * Shared by every instance; ids start at 0 and rise by one, wrapping to negative values past
	 * Integer.MAX_VALUE as Java int arithmetic does.
	 */
	private static int m_nNextRequestId = 0;
	protected InetAddress m_addr;
	protected String	m_szCommunity;
	protected int m_nTimeout;
	protected int m_nRetries;
	protected VarBindList	m_vblist;
	protected int m_nRequestType;
	protected int m_nRequestId;
	protected int m_nErrorStatus;
	protected int m_nErrorIndex;
	protected boolean m_bResponse;
	/**
	 * Stays null unless setUsername is called; the constructor never sets it.
	 */
	protected String m_szUsername = null; 
        
	public SnmpRequest(VarBindList vblist, InetAddress addr, String szCommunity, int nRequestType, int nTimeout, int nRetries)
	{
		m_addr = addr;
		m_vblist = vblist;
		m_szCommunity = szCommunity;
		m_nTimeout = nTimeout;
		m_nRetries = nRetries;
		m_nRequestType = nRequestType;
		
		// Ids follow construction order: the first request built gets 0, the next gets 1.
		m_nRequestId = getNextRequestId();
		m_nErrorStatus = 0;
		m_nErrorIndex = 0;
		m_bResponse = false;
	}
	
	public int getErrorStatus() {
		return(m_nErrorStatus);
	}
	
    public String getErrorStatusMessage()
    {
        String szErrorStatusMessage;
        
        // For NOSUCHNAME, BADVALUE, READONLY, GENERR and any unlisted code, the error index is
        // appended; for example, GENERR with index 2 yields the general-error text followed by 2.
        switch (m_nErrorStatus)
        {
        case SnmpErrorStatus.NOERROR:
            szErrorStatusMessage = "Success";
            break;
        case SnmpErrorStatus.TOOBIG:
            szErrorStatusMessage = "SNMP packet is too big";
            break;
            
        case SnmpErrorStatus.NOSUCHNAME:
            szErrorStatusMessage = "SNMP No Such Name (Index=" + m_nErrorIndex;
            break;
            
        case SnmpErrorStatus.BADVALUE:
            szErrorStatusMessage = "SNMP bad value (Index=" + m_nErrorIndex;
            break;
            
        case SnmpErrorStatus.READONLY:
            szErrorStatusMessage = "SNMP read only error (Index=" + m_nErrorIndex;
            break;

        case SnmpErrorStatus.GENERR:
            szErrorStatusMessage = "SNMP general error (Index=" + m_nErrorIndex;
            break;
            
        case SnmpErrorStatus.TIMEOUT:
            szErrorStatusMessage = "SNMP request timed out";
            break;
            
        case SnmpErrorStatus.NORESOURCE:
            szErrorStatusMessage = "Insufficient resources to complete request";
            break;

        default:
            szErrorStatusMessage = "SNMP Unknown Error (Index=" + m_nErrorIndex;
        }
        
        return szErrorStatusMessage;
    }
    
    public void setErrorStatus(int nErrorStatus) {
        m_nErrorStatus = nErrorStatus;
    }
    
    public int getErrorIndex() {
        return(m_nErrorIndex);
    }
    
    public void setErrorIndex(int nErrorIndex) {
        m_nErrorIndex = nErrorIndex;
    }
    
    public VarBindList getVarBindList() {
        return(m_vblist);
    }
    
    public String getCommunity() {
        return(m_szCommunity);
    }
    
    public InetAddress getAddress() {
        return(m_addr);
    }
    
    public int getRequestId() {
        return(m_nRequestId);
    }
    
    public int getRequestType() {
        return(m_nRequestType);
    }
    
    public void setRequestType(int nRequestType) {
        m_nRequestType = nRequestType;
    }
    
    public int getTimeout() {
        return(m_nTimeout);
    }
    
    public int getRetries() {
        return(m_nRetries);
    }
    
    public void setNewVarBindList(VarBindList vblist) {
        // A new id keeps a late reply, which is matched by id, from being taken as the answer to
        // the new list.
        m_nRequestId = getNextRequestId();
        m_nErrorStatus = 0;
        m_nErrorIndex = 0;
        m_bResponse = false;
        m_vblist = vblist;
    }
    
    public void setResponse(GetResponse resp) {
        m_nErrorStatus = resp.getErrorStatus();
        m_nErrorIndex = resp.getErrorIndex();
        // Replaces the request's bindings with the reply's, so getVarBindList returns the response
        // values afterwards.
        m_vblist = resp.getVarBindList();
        m_bResponse = true;
    }
    
    public boolean isResponseAvailable() {
        return(m_bResponse);
    }
    
    public String getUsername()
    {
        return m_szUsername;
    }
    
    public void setUsername(String szUsername)
    {        
        m_szUsername = szUsername;
    }
    
    /**
     * Class-level synchronization stops requests built at the same time on different threads from
     * receiving the same id.
     */
    private static synchronized int getNextRequestId() {
    	return(m_nNextRequestId++);
    }
}
