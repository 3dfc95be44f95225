package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * SNMP response whose error status holds an ASMP error status
 */
public class AsmpSnmpResponse extends SnmpResponse
{

    /**
     * Constructor
     * @param vbList the returned varbinds
     * @param nErrorStatus the ASMP error status
     * @param nErrorIndex the error index
     */
    public AsmpSnmpResponse(VarBindList vbList, int nErrorStatus, int nErrorIndex)
    {
        super(vbList, nErrorStatus, nErrorIndex);
    }

    public boolean hasError()
    {
        if (getErrorStatus() != AsmpErrorStatus.NOERROR)
        {
            return true;
        }

        return false;
    }

}
