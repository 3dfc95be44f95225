package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.util.Vector;

/**
 * A reply whose field 1 is its status: the reply to SET CERTIFICATES (129) and CLEAR CERTIFICATES (130),
 * and the base of the other replies.
 */
public class Adsap2StatusReply extends Adsap2Message
{
    private static final String TRACE_CONTEXT = "Adsap2StatusReply";

    protected Adsap2StatusReply(int nCommandId, Vector vFields)
    {
        super(nCommandId, vFields);
    }

    /**
     * @return The status of the reply.
     * @throws ExceptionRequestFailed Thrown when the status field is missing or invalid.
     */
    public int getStatus() throws ExceptionRequestFailed
    {
        return getFieldDataShort(1);
    }

    /**
     * Valid when the status field is available.
     */
    @Override
    public boolean isValid()
    {
        if ( !isFieldAvailable(1) )
        {
            Trace.logError(TRACE_CONTEXT, "Missing Status");
            return false;
        }

        return true;
    }

    public static Adsap2StatusReply createSetCertificatesReply(int nStatus) throws ExceptionRequestFailed
    {
        return createStatusReply(129, nStatus);
    }

    public static Adsap2StatusReply createClearCertificatesReply(int nStatus) throws ExceptionRequestFailed
    {
        return createStatusReply(130, nStatus);
    }

    private static Adsap2StatusReply createStatusReply(int nCommandId, int nStatus) throws ExceptionRequestFailed
    {
        if ( (nStatus != 0) && (nStatus != 256) )
        {
            Trace.logError(TRACE_CONTEXT, "Incorrect usage of status for StatusReply[" + nStatus + "]");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldShort(1, nStatus));
        return new Adsap2StatusReply(nCommandId, vFields);
    }
}
