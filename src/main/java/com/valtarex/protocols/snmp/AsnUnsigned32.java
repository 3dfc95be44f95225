package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * This class is used as the superclass for unsigned 32-bit ASN.1
 * objects such as AsnTimeTicks.
 */

public class AsnUnsigned32 extends AsnObject {

	/**
	 * Stays within 0..4294967295, because this class only assigns the field through
	 * setUnsignedValue.
	 */
	protected long m_lIntegerValue = 0;

	/**
	 * Constructor for the object.
	 *
	 * @param nType	The type of the object, COUNTER32, GUAGE32, etc.
	 * @param lValue	An unsigned integer value for the object.
	 */
	public AsnUnsigned32(int nType, long lValue) {
		super(nType);
		setUnsignedValue(lValue);
	}

	/**
	 * Constructor of the object.
	 *
	 * @param nType	The type of the object, COUNTER32, GUAGE32, etc.
	 * @param szValue	An unsigned integer value for the object, as a string.
	 */
	public AsnUnsigned32(int nType, String szValue) throws ExceptionAsnBadValue {
		super(nType);
		setStringValue(szValue);
	}

	/**
	 * Get the unsigned integer value stored in the object.
	 *
	 * @return The long value stored in the object.
	 */
	public long getUnsignedValue() {
		return m_lIntegerValue;
	}

	/**
	 * Set the unsigned integer value stored in the object.
	 *
	 * @param lValue the long value to be stored in the object.
	 */
	public void setUnsignedValue(long lValue) {
		m_lIntegerValue = lValue;
		// Keeps only the low 32 bits, so values wrap: -1 becomes 4294967295 and 0x100000005
		// becomes 5.
		m_lIntegerValue &= 0x00000000FFFFFFFFL;
	}

	/**
	 * Get the object's value as a string.
	 *
	 * @return	an unsigned integer value as a string.
	 */
	public String getStringValue() {
		return Long.toString(m_lIntegerValue);
	}

	/**
	 * Set the object's value from a string.
	 *
	 * @param	szValue	an unsigned integer value as a string.
	 *
	 * @exception ExceptionAsnBadValue
	 *							If a bad numberic string is passed.
	 */

	public void setStringValue(String szValue) throws ExceptionAsnBadValue {
		try {
			// "-1" parses and wraps to 4294967295. Null, non-numeric text or a value outside the
			// long range throws NumberFormatException, which is rethrown as ExceptionAsnBadValue.
			long lValue = Long.parseLong(szValue);
			setUnsignedValue(lValue);
		}
		catch (NumberFormatException ex) {
			throw new ExceptionAsnBadValue();
		}
	}


	/**
	 * Convert the objects value into BER encoding, and store it
	 * into the PDU stream.
	 *
	 * @param	dout	the DataOuputStream as the PDU.
	 *
	 * @exception ExceptionSnmpInvalidMessage
	 *							An error occured while trying to BER
	 *							encode and write the object into the PDU.
	 */
	public void encodeValue(DataOutputStream dout) throws ExceptionSnmpInvalidMessage {
		// toByteArray gives minimal signed two's complement, so a value with its top bit set gains
		// a leading zero byte. For example, 0xFFFFFFFF takes 5 bytes (00 FF FF FF FF), 128 takes
		// 00 80, and 0 takes the single byte 00.
		BigInteger bigint = BigInteger.valueOf(m_lIntegerValue);
		byte byValue[] = bigint.toByteArray();

		try {
			dout.write(byValue);
		}
		catch (IOException ex) {
			throw new ExceptionSnmpInvalidMessage();
		}
	}

	/**
	 * Gets the size of the BER encoded stored in the PDU for this object.
	 *
	 * @return	The length of the object in bytes.
	 */
	public int getSizeOfValueField() {
		// Must match encodeValue byte for byte, because the enclosing sequence writes this as the
		// length before the value.
		BigInteger bigint = BigInteger.valueOf(m_lIntegerValue);
		byte byValue[] = bigint.toByteArray();
		return byValue.length;
	}

	/**
	 * Read a BER encoded integer from the PDU and set the object's
	 * value.
	 *
	 * @param	din	the BER encoded bytes that represent the integer.
	 * @param	nLength	the size of the value field in the PDU for this object.
	 *
	 * @exception ExceptionSnmpInvalidMessage
	 *							An error occured while trying to read
	 *							the object from the PDU.
	 */
	public  void decodeValue(DataInputStream din, int nLength) throws ExceptionSnmpInvalidMessage {
		try {
			// an integer has at least one octet
			if (nLength <= 0) {
				throw new ExceptionSnmpInvalidMessage();
			}

			byte byValue[] = new byte[nLength];

			din.readFully(byValue);

			// Bytes are read as signed two's complement: a leading 00 keeps the value positive,
			// while a lone FF gives -1, which setUnsignedValue turns into 4294967295. Input longer
			// than 8 bytes keeps only its low 64 bits, and then only the low 32.
			BigInteger bigint = new BigInteger(byValue);
			setUnsignedValue(bigint.longValue());
		}
		catch (IOException ex) {
			throw new ExceptionSnmpInvalidMessage();
		}
	}
}
