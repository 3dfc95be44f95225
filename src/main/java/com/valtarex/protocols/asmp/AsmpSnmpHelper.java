package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * Sends SNMP requests over an ASMP session
 */
public class AsmpSnmpHelper
{
    /**
     * Only static methods are used, so no instances are created.
     */
    private AsmpSnmpHelper()
    {
    }

    /**
     * Makes a SNMP request of the asmp connection 
     * @param vbList the varbindlist
     * @return AsmpSnmpResponse
     */
    public static AsmpSnmpResponse get(VarBindList vbList, ThreadAsmpSession session)
    {
        return sendRequest(vbList, session, AsnObject.SNMP_PDU_GET);
    }
    
    /**
     * Makes a SNMP request of the asmp connection
     * @param vb the varbind
     * @return AsmpSnmpResponse  
     */
    public static AsmpSnmpResponse get(VarBind vb, ThreadAsmpSession session)
    {
        VarBindList vbList = new VarBindList();
        vbList.addVarBind(vb);
        return get(vbList, session);
    }
    
    /**
     * Sends a GETNEXT SNMP request of the asmp connection 
     * @param vbList
     * @return AsmpSnmpResponse
     */
    public static AsmpSnmpResponse getNext(VarBindList vbList, ThreadAsmpSession session)
    {
        return sendRequest(vbList, session, AsnObject.SNMP_PDU_GETNEXT);
    }
    
    /** 
     * Sends a GETNEXT SNMP request of the asmp connection
     * @param vb
     * @return AsmpSnmpResponse
     */
    public static AsmpSnmpResponse getNext(VarBind vb, ThreadAsmpSession session)
    {
        VarBindList vbList = new VarBindList();
        vbList.addVarBind(vb);
        return getNext(vbList, session);
    }
    
    /**
     * Sends a SET SNMP request of the asmp connection
     * @param vbList The list of VarBinds for this asmp connection
     * @return AsmpSnmpResponse
     */
    public static AsmpSnmpResponse set(VarBindList vbList, ThreadAsmpSession session)
    {
        return sendRequest(vbList, session, AsnObject.SNMP_PDU_SET);
    }

    /** 
     * Sends a SET SNMP request of the asmp connection
     * @param vb
     * @return AsmpSnmpResponse
     */
    public static AsmpSnmpResponse set(VarBind vb, ThreadAsmpSession session)
    {
        VarBindList vbList = new VarBindList();
        vbList.addVarBind(vb);
        // Same effect as set(vbList, session) with a single-element list.
        return sendRequest(vbList, session, AsnObject.SNMP_PDU_SET);
    }
    
    /**
     * Sends a request to the asmp connection
     * @param vbList
     * @param nRequestType
     * @return AsmpSnmpResponse
     */
    private static AsmpSnmpResponse sendRequest(VarBindList vbList, ThreadAsmpSession session, int nRequestType)
    {
        AsmpSnmpResponse response = null;

        SnmpRequest request = null;

        try
        {
            request = new SnmpRequest(vbList, null, null, nRequestType, 0, 0);
            int nAsmpErrorStatus = session.snmpRequest(request);
      
            // On error no response may be available, so handle that as a normal response
            VarBindList vbListReturned = null;
            // After an error no response may have arrived. The returned list is then null, but a
            // response object is still built.
            if (request.isResponseAvailable() == true)
            {
                vbListReturned = request.getVarBindList();
            }

            // The ASMP status returned by snmpRequest is passed through unchanged, together with
            // the error index of the request.
            response = new AsmpSnmpResponse(vbListReturned, nAsmpErrorStatus, request.getErrorIndex());
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logError("AsmpSnmpHelper.sendRequest", "Failure occurred on the session", erf);
            // A failure on the session is reported as a REQUEST_TIMEOUT status instead of being
            // thrown. Callers therefore see failures only through the status in the response.
            response = new AsmpSnmpResponse(null, AsmpErrorStatus.REQUEST_TIMEOUT, request.getErrorIndex());
        }

        return response;
    }

}
