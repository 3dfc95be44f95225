/*
 * Holds the outcome of an SNMP request: a variable-binding list, an error status and an error
 * index. All three are fixed at construction and then read back through getters.
 */
package com.valtarex.protocols.snmp;

public class SnmpResponse
{
    private VarBindList m_vbList = null;
    private int         m_nErrorStatus;
    private int			m_nErrorIndex;
    
    public SnmpResponse(VarBindList vbList, int nErrorStatus, int nErrorIndex)
    {
        m_vbList = vbList;
        m_nErrorStatus = nErrorStatus;
        m_nErrorIndex = nErrorIndex;
    }
        
    public VarBindList getVarBindList()
    {
        return m_vbList;
    }
    
    public int getErrorStatus()
    {
        return m_nErrorStatus;
    }
    
    public int getErrorIndex()
    {
        return m_nErrorIndex;
    }
    
    public boolean hasError()
    {
        // Any nonzero status counts as an error; the error index plays no part in this test.
        return m_nErrorStatus != 0;
    }
}
