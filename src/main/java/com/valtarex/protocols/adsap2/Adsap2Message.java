package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class Adsap2Message implements InterfaceAdsap2
{
    private static final String TRACE_CONTEXT = "Adsap2Message";

    /** The message's Command Id */
    private int m_nCommandId = 0;

    /** The list of fields that makes up this message */
    private Vector m_vFields = null;

    /**
     * This is an internal command intended to be used only by the subclasses to actually create a protocol specific message.
     * 
     * @param nCommandId
     *        The Command Id for this protocol message
     * @param vFields
     *        The fields for this protocol message or null if none.
     * 
     */
    protected Adsap2Message(int nCommandId, Vector vFields)
    {
        m_nCommandId = nCommandId;

        m_vFields = vFields;

        if (m_vFields == null)
        {
            m_vFields = new Vector();
        }
    }

    public int getCommandId()
    {
        return m_nCommandId;
    }

    public int getRecordLength()
    {
        int nRecordLength = 0;

        Enumeration e = m_vFields.elements();
        while (e.hasMoreElements())
        {
            MessageField field = (MessageField) e.nextElement();

            nRecordLength = nRecordLength +
            // Field data plus Field ID and lengths
                    field.getFieldData().length + 1 + 2;

        }

        if (nRecordLength != 0)
        {
            ++nRecordLength;// padding
        }

        return nRecordLength;
    }

    public boolean isFieldAvailable(int nFieldId)
    {
        Enumeration e = m_vFields.elements();
        while (e.hasMoreElements())
        {
            MessageField field = (MessageField) e.nextElement();

            if (field.getFieldId() == nFieldId)
                return true;
        }

        return false;
    }

    /**
     * Returns the number of fields for the messge.
     */
    public int getNumberOfFields()
    {
        return m_vFields.size();
    }

    /**
     * Returns a field object from the requested field Id.
     */
    private MessageField getField(int nFieldId)
    {
        Enumeration enm = m_vFields.elements();
        while (enm.hasMoreElements())
        {
            MessageField field = (MessageField) enm.nextElement();

            if (field.getFieldId() == nFieldId)
            {
                return field;
            }
        }
        return null;
    }

    public int getFieldDataShort(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        Short sData = mfField.getShort();

        if (sData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (Short)");
            throw new ExceptionRequestFailed();
        }
        return sData.intValue();
    }

    public long getFieldDataLong(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        Long lData = mfField.getLong();

        if (lData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (Long)");
            throw new ExceptionRequestFailed();
        }
        return lData.longValue();
    }

    public int getFieldDataByte(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        Byte bData = mfField.getByte();

        if (bData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (Byte)");
            throw new ExceptionRequestFailed();
        }
        return bData.intValue();
    }

    public String getFieldDataUTF(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        String szData = mfField.getUTF();

        if (szData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (UTF)");
            throw new ExceptionRequestFailed();
        }
        return szData;
    }

    public X509Certificate getFieldDataX509Cert(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        // Get the X509 from the field data
        X509Certificate x509certData = mfField.getX509Cert();

        if (x509certData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (X.509)");
            throw new ExceptionRequestFailed();
        }

        return x509certData;

    }

    public PublicKey getFieldDataPublicKey(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        // Get the public key from the field data
        PublicKey publicKey = mfField.getRSAPublicKey();

        if (publicKey == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (X.509 Key)");
            throw new ExceptionRequestFailed();
        }

        return publicKey;
    }

    public PrivateKey getFieldDataPrivateKey(int nFieldId) throws ExceptionRequestFailed
    {
        MessageField mfField = getField(nFieldId);

        if (mfField == null)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to get field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }

        // Get the private key from the field data
        PrivateKey privateKey = mfField.getPrivateKey();

        if (privateKey == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid value for field (PKCS8 PrivateKey)");
            throw new ExceptionRequestFailed();
        }

        return privateKey;
    }

    /**
     * By default this message cannot have any replies of any kind! This method should be overriden in any subclass that can have an
     * expected reply.
     */
    public boolean isReplyValid(Adsap2Message reply)
    {
        Trace.logInfo(TRACE_CONTEXT, "isReplyValid()");

        return false;
    }

    /**
     * Checks if the current request or reply is in a valid state.
     */
    public boolean isValid()
    {
        Trace.logInfo(TRACE_CONTEXT, "isValid()");

        return true;
    }

    /**
     * Converts a message to a byte array.
     */
    public byte[] toByteArray()
    {

        ByteArrayOutputStream baos;
        DataOutputStream dos;

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(1);    // SOH
            dos.writeBytes("ADSAP2");
            dos.writeByte(getCommandId());

            dos.writeInt(getRecordLength());

            Enumeration enm = m_vFields.elements();
            while (enm.hasMoreElements())
            {
                MessageField field = (MessageField) enm.nextElement();

                dos.writeByte(field.getFieldId());
                dos.writeShort(field.getFieldData().length);
                dos.write(field.getFieldData());
            }

            if (m_vFields.size() > 0) {
                dos.writeByte(0xFF);    // padding
            }

            dos.writeByte(13);    // message terminator
        }
        catch (IOException ioException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to convert message to byte array", ioException);
            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Creates the appropriate AdsapMessage based on the nCommandId and the data passed in the vFields. This method is called internally
     * by readMessage. It should not be called by anybody else.
     * 
     * @throws ExceptionNotSupported
     *         Thrown when the protocol message is not supported.
     */
    private static Adsap2Message createMessage(int nCommandId, Vector vFields)
            throws ExceptionNotSupported
    {
        Adsap2Message message = null;

        switch (nCommandId)
        {
        // Request Messages
            case 1:
                message = new Adsap2SetCertificatesRequest(vFields);
                break;
            case 2:
                message = new Adsap2ClearCertificatesRequest(vFields);
                break;
            case 3:
                message = new Adsap2PreauthorizeRequest(vFields);
                break;
            case 4:
                message = new Adsap2AuthorizeRequest(vFields);
                break;
            // Reply messages
            case 129:
            case 130:
                message = new Adsap2StatusReply(nCommandId, vFields);
                break;
            case 131:
                message = new Adsap2PreauthorizeReply(vFields);
                break;
            case 132:
                message = new Adsap2AuthorizeReply(vFields);
                break;

            default:
                Trace.logError(TRACE_CONTEXT, "Unsupported Command Id [" + nCommandId + "]");
                throw new ExceptionNotSupported();

        }

        return message;
    }

    /**
     * Reads an ADSAPMessage from a data input stream and returns the appropriate sub-class implementation. To be used when an ADSAP
     * message is expected.
     * 
     * <p>
     * Once a message is received, an object is returned representing the specific type of message that arrived. If the message that
     * arrived is invalid or not known, or an error occurs while trying to read it, this method will throw the appropriate exception.
     * 
     * @throws ExceptionRequestFailed
     *         Thrown when the message is invalid or not supported.
     * @throws IOException
     *         Thrown when a input/output error occurs while trying to read the message.
     */
    public static Adsap2Message readMessage(DataInputStream dis)
            throws ExceptionRequestFailed, IOException
    {

        int nCommandId = 0;

        byte bySoh;
        byte[] abySignature;
        String szSignature;
        int nRecLen;
        byte abyRxData[];
        byte byTerminator;
        DataInputStream disFields;
        Vector vFields = new Vector();
        Adsap2Message adsap2Message = null;

        Trace.logInfo(TRACE_CONTEXT, "Waiting to read a message...");

        try
        {

            Trace.logInfo(TRACE_CONTEXT, "Waiting for SOH");

            bySoh = dis.readByte();
            if (bySoh != 1)
            {
                Trace.logError(TRACE_CONTEXT, "No SOH, received [" + bySoh + "]");
                throw new ExceptionRequestFailed();
            }

            Trace.logInfo(TRACE_CONTEXT, "Waiting for Signature");

            abySignature = new byte[6];
            dis.readFully(abySignature, 0, 6);
            szSignature = new String(abySignature);

            Trace.logInfo(TRACE_CONTEXT, "Received Signature=" + szSignature);

            if (!szSignature.equalsIgnoreCase("ADSAP2"))
            {
                Trace.logError(TRACE_CONTEXT, "Signature Invalid");
                throw new ExceptionRequestFailed();
            }

            Trace.logInfo(TRACE_CONTEXT, "Waiting for Command ID");

            nCommandId = dis.readUnsignedByte();

            Trace.logInfo(TRACE_CONTEXT, "Request ID=" + nCommandId);

            Trace.logInfo(TRACE_CONTEXT, "Waiting for Record Length");

            nRecLen = dis.readInt();

            Trace.logInfo(TRACE_CONTEXT, "Record Length=" + nRecLen);

            if (nRecLen < 0 || nRecLen > 8192) {
                Trace.logError(TRACE_CONTEXT, "Record Data too big");
                throw new ExceptionRequestFailed();
            }

            Trace.logInfo(TRACE_CONTEXT, "Waiting for Record Data");

            abyRxData = new byte[nRecLen];
            dis.readFully(abyRxData, 0, nRecLen);

            Trace.logInfo(TRACE_CONTEXT, "Received Record Data");
            Trace.logInfo(TRACE_CONTEXT, "Waiting for Terminator");

            byTerminator = dis.readByte();
            if (byTerminator != 13)
            {
                Trace.logError(TRACE_CONTEXT, "Invalid Message Terminator=" + byTerminator);
                throw new ExceptionRequestFailed();
            }

            Trace.logInfo(TRACE_CONTEXT, "Received Message Terminator");

            if (nRecLen > 0)
            {
                Trace.logInfo(TRACE_CONTEXT, "Breaking up the Record Data into Fields");

                disFields = new DataInputStream(new ByteArrayInputStream(abyRxData));
                while (disFields.available() > 1)
                {
                    int nFieldId = disFields.readUnsignedByte();
                    int nFieldLength = disFields.readUnsignedShort();

                    Trace.logInfo(TRACE_CONTEXT, "Field ID: " + nFieldId + ", Length: "
                            + nFieldLength);

                    byte[] abyFieldData = new byte[nFieldLength];
                    disFields.readFully(abyFieldData, 0, nFieldLength);

                    vFields.add(new MessageField(nFieldId, abyFieldData));
                }
            }
            else
            {
                Trace.logInfo(TRACE_CONTEXT,
                        "No fields in Record Data, valid for some messages");
            }

            adsap2Message = createMessage(nCommandId, vFields);
        }
        catch (ExceptionNotSupported ensException)
        {
            Trace.logError(TRACE_CONTEXT, "Unsupported Message Received", ensException);
            throw new ExceptionRequestFailed();
        }

        return adsap2Message;
    }
}
