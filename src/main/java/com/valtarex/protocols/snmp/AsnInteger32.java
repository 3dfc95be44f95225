package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Class <code>AsnInteger32</code> is used in Asn.1 BER decoding of Snmp
 * packets. The class <code>AsnInteger32</code> uses standard 32 bit signed
 * (two's complement) notation. In BER this type is encoded as primitive having
 * a tag value of 2.
 * 
 * The class also has methods to allow the object to be returned and set using
 * standard Java representation.
 */
public class AsnInteger32 extends AsnObject {
	/**
	 * Held as a long but only ever set from an int, so it stays within the int range and the cast
	 * in getIntegerValue loses nothing.
	 */
	private long m_lIntegerValue = 0;

	/**
	 * Default constructor for <code>AsnInteger32</code>. The Integer32 object
	 * is made with value zero.
	 */
	public AsnInteger32() {
		super(ASN_INTEGER32);
		setIntegerValue(0);
	}

	/**
	 * Constructor for <code>AsnInteger32</code> with <code>Integer</code>
	 * value stored in this object.
	 * 
	 * @param nValue
	 *            is set to this object field
	 */
	public AsnInteger32(int nValue) {
		super(ASN_INTEGER32);
		setIntegerValue(nValue);
	}

	/**
	 * Constructor for <code>AsnInteger32</code> with <code>String</code>
	 * representation of <code>Integer</code> value stored in this object.
	 * 
	 * @param szValue
	 *            is set to this object field
	 * @exception ExceptionAsnBadValue
	 *                if szValue is not <code>String</code> representation of
	 *                an <code>Integer</code>
	 */
	public AsnInteger32(String szValue) throws ExceptionAsnBadValue {
		super(ASN_INTEGER32);
		setStringValue(szValue);
	}

	/**
	 * Returns <code>Integer</code> representation of this object.
	 * 
	 * @return The integer value of this object.
	 */
	public int getIntegerValue() {
		return (int) m_lIntegerValue;
	}

	/**
	 * Sets value of this object to the <code>Integer</code> value passed.
	 * 
	 * @param nValue
	 *            is set to this object field
	 */
	public void setIntegerValue(int nValue) {
		m_lIntegerValue = nValue; // automatically promoted to a long
	}

	/**
	 * Returns <code>String</code> representation of this
	 * <code>AsnInteger</code> object.
	 * 
	 * @return The string value of this object.
	 */
	public String getStringValue() {
		return Long.toString(m_lIntegerValue);
	}

	/**
	 * Sets value of this object to the <code>Integer</code> value passed.
	 * 
	 * @param szValue
	 *            is set to this object field
	 * @exception ExceptionAsnBadValue
	 *                if szValue not in right format to be Asn.1 encoded
	 */
	public void setStringValue(String szValue) throws ExceptionAsnBadValue {
		try {
			// Accepts only values in the int range. Anything else, including null, becomes
			// ExceptionAsnBadValue.
			int nInteger32 = Integer.parseInt(szValue);
			setIntegerValue(nInteger32);
		} catch (NumberFormatException ex)
		{
			throw new ExceptionAsnBadValue();
		}
	}

	/**
	 * Writes the <code>AsnInteger32</code> to the network in its Ber encoded
	 * value. The tag and length have already been encoded. This object
	 * implements Ber encoding as described in documents (X.690).
	 * <p>
	 * The value is written as the minimal two's complement byte
	 * representation of the integer value.
	 * 
	 * @exception ExceptionSnmpInvalidMessage
	 */
	public void encodeValue(DataOutputStream dout)
			throws ExceptionSnmpInvalidMessage {
		// toByteArray gives the minimal big-endian two's complement form, sign byte included: 0 is
		// 00, 127 is 7F, 128 is 00 80 and -1 is FF.
		BigInteger bigint = BigInteger.valueOf(m_lIntegerValue);
		byte[] byValue = bigint.toByteArray();

		try {
			dout.write(byValue);

		} catch (IOException ex) {
			throw new ExceptionSnmpInvalidMessage();
		}
	}

	/**
	 * Returns the number of bytes of the encoded value field of this
	 * <code>AsnInteger32</code> object, i.e. the length of its minimal two's
	 * complement representation.
	 */
	public int getSizeOfValueField() {
		// Must give the same byte count that encodeValue writes.
		BigInteger bigint = BigInteger.valueOf(m_lIntegerValue);
		byte[] byValue = bigint.toByteArray();

		return byValue.length;
	}

	/**
	 * Reads the <code>AsnInteger32</code> from the network in its Ber encoded
	 * value. The tag and length have already been decoded. This object
	 * implements Ber decoding as described in documents (X.690).
	 * <p>
	 * The value bytes are read as the two's complement representation of the
	 * integer value.
	 * 
	 * @exception ExceptionSnmpInvalidMessage
	 */
	public void decodeValue(DataInputStream din, int nLength)
			throws ExceptionSnmpInvalidMessage {
		// A zero-length integer is invalid in BER.
		if (nLength <= 0) {
			throw new ExceptionSnmpInvalidMessage();
		}
		try {
			// readByte is signed, so the first byte carries the sign, while later bytes are masked
			// to 0-255. FF 7F decodes to -129.
			int nValue = din.readByte();
			for (int nIdx = 1; nIdx < nLength; nIdx++) {
				nValue = (nValue << 8) | (din.readByte() & 0xFF);
			}
			setIntegerValue(nValue);

		} catch (IOException ex) {
			// Also reached when the stream ends before nLength bytes, since readByte then throws
			// EOFException.
			throw new ExceptionSnmpInvalidMessage();
		}
	}

}
