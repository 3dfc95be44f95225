/*
 * Wraps one protocol field, a numeric ID plus its raw bytes, and converts those bytes to and from
 * Java values. Each static factory encodes a value into a new field: numbers are big-endian
 * through DataOutputStream, strings are UTF-8, and certificates and keys are stored in their
 * standard encodings. Each getter decodes the bytes in the matching way. Getters log and return
 * null when decoding fails, while factories log and throw ExceptionRequestFailed. A field gives no
 * sign of its type, so the caller must read it with the getter that matches the factory that built
 * it.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.security.RSAEncodedPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class MessageField
{
    private static final String TRACE_CONTEXT = "MessageField";

    /**
     * The field's identifier. The same number can mean different things depending on the message
     * that holds the field.
     */
    private int m_nFieldId;
    /**
     * Holds the encoded value. Its length depends on the factory used: 2 bytes for a short, 8 for
     * a long, 1 for a byte, and variable for strings, certificates and keys.
     */
    private byte[] m_abyFieldData;

    /**
     * Keeps the array reference it is given rather than a copy, so later writes to that array by
     * the caller change this field's value.
     */
    public MessageField(int nFieldId, byte[] abyFieldData)
    {
        m_nFieldId = nFieldId;
        m_abyFieldData = abyFieldData;
    }
    
    public int getFieldId()
    {
        return m_nFieldId;
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller also change this field.
     */
    public byte[] getFieldData()
    {
        return m_abyFieldData;
    }

    /**
     * Reads the first two bytes as a signed big-endian short and ignores any extra bytes. For
     * example, {0x01, 0x02} gives 258 and {0xFF, 0xFF} gives -1. With fewer than two bytes,
     * readShort hits end of stream, and the IOException path returns null.
     */
    public Short getShort()
    {
        Short sValue = null;
        DataInputStream disFields = new DataInputStream(new ByteArrayInputStream(m_abyFieldData));
        
        try
        {
            sValue = new Short(disFields.readShort());
        }
        catch (IOException ioException)
        {
            Trace.logInfo(TRACE_CONTEXT, "Short not available, data length=[" + m_abyFieldData.length + "]");
            return null;
        }
        
        return sValue;
    }
    
    /**
     * Reads the first eight bytes as a signed big-endian long and ignores the rest. Data shorter
     * than eight bytes ends the stream early and returns null.
     */
    public Long getLong()
    {
        Long lValue = null;
        DataInputStream disFields = new DataInputStream(new ByteArrayInputStream(m_abyFieldData));
        
        try
        {
            lValue = new Long(disFields.readLong());
        }
        catch (IOException ioException)
        {
            Trace.logInfo(TRACE_CONTEXT, "Long not available, data length=[" + m_abyFieldData.length + "]");
            return null;
        }
        
        return lValue;
    }
   
    /**
     * Returns the first byte as a signed value, so a field built from 200 (0xC8) reads back as
     * -56. An empty array returns null because the length check runs before indexing.
     */
    public Byte getByte()
    {
        if (m_abyFieldData.length < 1)
        {
            Trace.logInfo(TRACE_CONTEXT, "Byte not available, data length=[" + m_abyFieldData.length + "]");
            return null;
        }
        return new Byte(m_abyFieldData[0]);
    }
    
    /**
     * Decodes the whole array as UTF-8. Malformed sequences become replacement characters rather
     * than a null result, and an empty array gives an empty string.
     */
    public String getUTF()
    {
        String szValue = null;
        
        try
        {
            szValue = new String(m_abyFieldData, "UTF-8");
        }
        catch (UnsupportedEncodingException ueException)
        {
            Trace.logInfo(TRACE_CONTEXT, "Unsupported encoding");
            return null;
        }
        
        return szValue;
    }

    /**
     * Parses the bytes with the platform X.509 CertificateFactory. This reads back what
     * createMessageFieldX509Cert stores. Bytes that do not parse as a certificate are logged as an
     * error and give null.
     */
    public X509Certificate getX509Cert()
    {
        X509Certificate x509certValue = null;
        
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509certValue = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(m_abyFieldData));
        }
        catch (CertificateException certificateException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create X.509 certificate", certificateException);
            return null;
        }
        
        return x509certValue;
    }
    
    /**
     * Treats the bytes as an X.509 SubjectPublicKeyInfo structure and builds the key with an RSA
     * KeyFactory. This is the inverse of createMessageFieldPublicKey for RSA keys. A well-formed
     * key of another algorithm is rejected as an invalid spec and returns null.
     */
    public PublicKey getX509PublicKey()
    {
        PublicKey publicKey = null;

        try
        {            
            X509EncodedKeySpec x509eKeySpec = new X509EncodedKeySpec(m_abyFieldData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
 
            publicKey = keyFactory.generatePublic(x509eKeySpec);
        }
        catch (NoSuchAlgorithmException nsaException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create public key", nsaException);
            return null;
        }
        catch (InvalidKeySpecException iksException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create public key", iksException);
            return null;
        }
        
        return publicKey;
    }

    /**
     * Hands the bytes to RSAEncodedPublicKeySpec and gives the key spec it produces to the RSA
     * KeyFactory. Failures are handled the same way as in getX509PublicKey.
     */
    public PublicKey getRSAPublicKey()
    {
        PublicKey publicKey = null;

        try
        {            
            RSAEncodedPublicKeySpec rsaeKeySpec = new RSAEncodedPublicKeySpec(m_abyFieldData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
 
            publicKey = keyFactory.generatePublic(rsaeKeySpec.getKeySpec());
        }
        catch (NoSuchAlgorithmException nsaException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create public key", nsaException);
            return null;
        }
        catch (InvalidKeySpecException iksException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create public key", iksException);
            return null;
        }

        return publicKey;
    }

    /**
     * Treats the bytes as a PKCS#8 structure for an RSA key, which matches the bytes that
     * createMessageFieldPrivateKey stores.
     */
    public PrivateKey getPrivateKey()
    {
        PrivateKey privateKey = null;

        try
        {            
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(m_abyFieldData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
 
            privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        }
        catch (NoSuchAlgorithmException nsaException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create private key", nsaException);
            return null;
        }
        catch (InvalidKeySpecException iksException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create private key", iksException);
            return null;
        }
        
        return privateKey;
    }
    
    /**
     * A null string is rejected with an exception instead of producing an empty field. An empty
     * string is allowed and gives a zero-length field.
     */
    public static MessageField createMessageFieldUTF(int nFieldId, String szData) throws ExceptionRequestFailed
    {
        byte[] abyData = null;
        
        if (szData == null)
        {
            Trace.logError(TRACE_CONTEXT, "Invalid data passed (null) for field [" + nFieldId + "]");
            throw new ExceptionRequestFailed();
        }
        
        try
        {
            abyData = szData.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ueException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create field [" + nFieldId + "]", ueException);
            throw new ExceptionRequestFailed();
        }
        
        return new MessageField(nFieldId, abyData);
    }

    /**
     * writeShort keeps only the low 16 bits of nData. For example, 70000 (0x11170) is stored as
     * {0x11, 0x70} and reads back through getShort as 4464.
     */
    public static MessageField createMessageFieldShort(int nFieldId, int nData) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeShort(nData);
        }
        catch (IOException ioException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create field [" + nFieldId + "]", ioException);
            throw new ExceptionRequestFailed();
        }

        return new MessageField(nFieldId, baos.toByteArray());
    }
    
    /**
     * Always produces exactly eight big-endian bytes, which is the layout getLong expects.
     */
    public static MessageField createMessageFieldLong(int nFieldId, long nData) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeLong(nData);
        }
        catch (IOException ioException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create field [" + nFieldId + "]", ioException);
            throw new ExceptionRequestFailed();
        }

        return new MessageField(nFieldId, baos.toByteArray());
    }
   
    /**
     * writeByte keeps only the low 8 bits. For example, 300 (0x12C) is stored as 0x2C and reads
     * back as 44.
     */
    public static MessageField createMessageFieldByte(int nFieldId, int nData) throws ExceptionRequestFailed
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(nData);
        }
        catch (IOException ioException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create field [" + nFieldId + "]", ioException);
            throw new ExceptionRequestFailed();
        }

        return new MessageField(nFieldId, baos.toByteArray());
    }
    
    /**
     * Stores the certificate's getEncoded form, which getX509Cert can parse back.
     */
    public static MessageField createMessageFieldX509Cert(int nFieldId, X509Certificate x509certData) throws ExceptionRequestFailed
    {
        MessageField mfField = null;
        try
        {
            mfField = new MessageField(nFieldId, x509certData.getEncoded());
        }
        catch (CertificateEncodingException ceException)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to create field [" + nFieldId + "]", ceException);
            throw new ExceptionRequestFailed();
        }
        
        return mfField;
    }
    
    /**
     * The format check makes sure getEncoded returns PKCS#8 bytes, which getPrivateKey can read. A
     * key whose getFormat returns null also fails the check.
     */
    public static MessageField createMessageFieldPrivateKey(int nFieldId, PrivateKey privateKey) throws ExceptionRequestFailed
    {
        if (!isStringPKCS8(privateKey.getFormat()))
        {
            Trace.logError(TRACE_CONTEXT, "Private Key does not support PKCS#8 encoding.");
            throw new ExceptionRequestFailed();
        }

        return new MessageField(nFieldId, privateKey.getEncoded());
    }
 
    /**
     * Only the encoding format is checked, not the algorithm. An X.509-formatted key of any
     * algorithm is stored, but getX509PublicKey decodes only RSA keys.
     */
    public static MessageField createMessageFieldPublicKey(int nFieldId, PublicKey publicKey) throws ExceptionRequestFailed
    {
        if (!isStringX509(publicKey.getFormat()))
        {
            Trace.logError(TRACE_CONTEXT, "Public Key does not support X.509 format.");
            throw new ExceptionRequestFailed();
        }

        return new MessageField(nFieldId, publicKey.getEncoded());
    }

    /**
     * Accepts either spelling, "X.509" or "X509", in any letter case. A null format is false.
     */
    private static boolean isStringX509(String szFormat)
    {
        if (szFormat != null)
        {
            if (szFormat.equalsIgnoreCase("X.509") || szFormat.equalsIgnoreCase("X509"))
                return true;
        }
        
        return false;
    }
    
    /**
     * Accepts "PKCS#8" or "PKCS8" in any letter case. A null format is false.
     */
    private static boolean isStringPKCS8(String szFormat)
    {
        if (szFormat != null)
        {
            if (szFormat.equalsIgnoreCase("PKCS#8") || szFormat.equalsIgnoreCase("PKCS8"))
                return true;
        }
        
        return false;
    }

}
