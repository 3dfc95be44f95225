package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * PREAUTHORIZE request with command id 3, carrying one field: the session certificate under id 1.
 * The matching reply type uses command id 131.
 */
public class Adsap2PreauthorizeRequest extends Adsap2Message
{
    private static final String TRACE_CONTEXT = "Adsap2PreauthorizeRequest";

    /**
     * Constructs a new Adsap2PreauthorizeRequest object. A Adsap2PreauthorizeRequest object will be of the form:<br>
     * tlvChx509, Session Certificate, 1<br>
     *
     * @param vFields The list of fields that makes up this request.
     */
    protected Adsap2PreauthorizeRequest(Vector vFields)
    {
        // Command id 3 identifies this request type and is distinct from the reply's 131.
        super(3, vFields);
    }

    /**
     * Retrieves the session certificate from the Adsap2PreauthorizeRequest message.
     *
     * <p><table border="1" cellpadding="0" cellspacing="0" width="100%"><tr><td> <b>Throws:</b>
     * <table border="0"><tr><td valign=top nowrap>ExceptionRequestFailed</td><td>- Thrown when field cannot be found in this message or the field data is invalid.</td></tr>
     * </table>&nbsp;</td></tr></table><p>
     *
     * @return The session certificate from the request of PREAUTHORIZE command. X509Certificate object.
     */
    public X509Certificate getSessionCertificate () throws ExceptionRequestFailed
    {
        // This throws if field 1 is absent or cannot be read as a certificate.
        return getFieldDataX509Cert(1);
    }

    /**
     * Checks if the current Adsap2PreauthorizeRequest object is in a valid state.
     * <br> Valid when the following conditions are met:
     *      <br> 1 - A session certificate field is available.
     *
     * @return True if this ADSAPPreauthorizeRequest object is valid or false otherwise.
     */
    @Override
    public boolean isValid()
    {
        // This checks presence only. A field that fails to parse as a certificate still passes
        // here and only fails later in getSessionCertificate.
        if ( !isFieldAvailable(1) )
        {
            Trace.logError(TRACE_CONTEXT,"Missing Session Certificate");
            return false;
        }

        return true;
    }

    /**
     * Checks if the reply to this request is valid. Reply must be of type ADSAP2PreauthorizeReply and this message must be in a valid state.
     *
     * @param reply The reply to be validated.
     * @return True if the reply is valid or false otherwise.
     */
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        Trace.logInfo(TRACE_CONTEXT,"isReplyValid()");

        // A null reply is reported as invalid rather than thrown, so callers get a plain false.
        if ( reply == null )
        {
            Trace.logError(TRACE_CONTEXT,"Invalid parameter for isReplyValid()");
            return false;
        }

        // 131 is the id Adsap2PreauthorizeReply passes to its superclass. Any other command id is
        // rejected before its fields are examined.
        if ( reply.getCommandId() != 131 )
        {
            Trace.logError(TRACE_CONTEXT,"Invalid Reply["+reply.getCommandId()+"]");
            return false;
        }

        // The field rules for each status are delegated to the reply's own isValid override.
        return reply.isValid();
    }

    /**
     * Creates an ADSAP2Request. This method is useful for the client to send a request to the server.
     *
     * <p><table border="1" cellpadding="0" cellspacing="0" width="100%"><tr><td> <b>Throws:</b>
     * <table border="0"><tr><td valign=top nowrap>ExceptionRequestFailed</td><td>- Thrown when x0509certSession is null.</td></tr>
     * </table>&nbsp;</td></tr></table><p>
     *
     * @param x509certSession The value to be assigned to the session certificate field of this request message.
     *
     * @return A new instance of the protocol message.
     */
    public static Adsap2PreauthorizeRequest createPreauthorizeRequest(X509Certificate x509certSession) throws ExceptionRequestFailed
    {
        // Rejecting null here means a request is never built without field 1, the only field
        // isValid requires.
        if ( x509certSession == null )
        {
            Trace.logError(TRACE_CONTEXT,"Required field passed as null.");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add( MessageField.createMessageFieldX509Cert(1,x509certSession ));
        return new Adsap2PreauthorizeRequest(vFields);
    }
    
}
