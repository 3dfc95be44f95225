package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class Adsap2SetCertificatesRequest extends Adsap2Message
{
    private static final String TRACE_CONTEXT = "Adsap2SetCertificatesRequest";

    /**
     * Constructs a new Adsap2SetCertificatesRequest object, of the form:<br>
     * tlvChx509, DS System Certificate, 1<br>
     * tlvChx509, Appliance Certificate, 2<br>
     * tlvPrivateKey, Appliance Private Key, 3<br>
     *
     * @param vFields The list of fields that makes up this request.
     */
    protected Adsap2SetCertificatesRequest(Vector vFields)
    {
        super(1, vFields);
    }

    public X509Certificate getSystemCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(1);
    }

    public X509Certificate getApplianceCertificate() throws ExceptionRequestFailed
    {
        return getFieldDataX509Cert(2);
    }

    public PrivateKey getAppliancePrivateKey() throws ExceptionRequestFailed
    {
        return getFieldDataPrivateKey(3);
    }

    /**
     * Valid when the three fields are available.
     */
    @Override
    public boolean isValid()
    {
        if ( !isFieldAvailable(1) || !isFieldAvailable(2) || !isFieldAvailable(3) )
        {
            Trace.logError(TRACE_CONTEXT, "Missing Certificate or Private Key");
            return false;
        }

        return true;
    }

    /**
     * The reply must be a SET CERTIFICATES reply (129) and valid.
     */
    @Override
    public boolean isReplyValid(Adsap2Message reply)
    {
        if ( reply == null || reply.getCommandId() != 129 )
        {
            Trace.logError(TRACE_CONTEXT, "Invalid Reply");
            return false;
        }

        return reply.isValid();
    }

    public static Adsap2SetCertificatesRequest createSetCertificatesRequest(X509Certificate x509certDsSystem,
            X509Certificate x509certAppliance, PrivateKey privateKeyAppliance) throws ExceptionRequestFailed
    {
        if ( x509certDsSystem == null || x509certAppliance == null || privateKeyAppliance == null )
        {
            Trace.logError(TRACE_CONTEXT, "Required field passed as null.");
            throw new ExceptionRequestFailed();
        }

        Vector vFields = new Vector();
        vFields.add(MessageField.createMessageFieldX509Cert(1, x509certDsSystem));
        vFields.add(MessageField.createMessageFieldX509Cert(2, x509certAppliance));
        vFields.add(MessageField.createMessageFieldPrivateKey(3, privateKeyAppliance));
        return new Adsap2SetCertificatesRequest(vFields);
    }
}
