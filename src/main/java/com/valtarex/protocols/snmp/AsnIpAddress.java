package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

/**
 * Class <code>AsnIpAddress</code> is used in ASN.1 BER decoding of Snmp
 * packets.
 * <p>
 * The class <code>AsnIpAddress</code> is an <code>AsnOctetString</code>
 * object that represents an Ip address.
 */
public class AsnIpAddress extends AsnOctetString {
	/**
	 * Constructor for non valued <code>AsnIpAddress</code>.
	 */
	public AsnIpAddress() {
		super(ASN_IPADDRESS);
	}

	/**
	 * Constructor for <code>AsnIpAddress</code> given an OctetString value.
	 * 
	 * @param byValue
	 *            of length 4
	 */
	public AsnIpAddress(byte[] byValue) {
		super(ASN_IPADDRESS);
		setIpAddressValue(byValue);
	}

	/**
	 * Constructor for <code>AsnIpAddress</code> given an <code>String</code>
	 * value.
	 * 
	 * @param szValue
	 * @exception ExceptionAsnBadValue
	 *                when szValue is not a valid IP address
	 */
	public AsnIpAddress(String szValue) throws ExceptionAsnBadValue {
		super(ASN_IPADDRESS);
		setStringValue(szValue);
	}

	/**
	 * Sets the value of this <code>AsnIpAddress</code> to an OctetString as
	 * a byte array; there needs to be four octets.
	 * 
	 * @param byValue
	 */
	public void setIpAddressValue(byte[] byValue) {
		// The length is not checked here; a value of other than four bytes reads back as an empty
		// string from getStringValue.
		super.setOctetStringValue(byValue);
	}

	/**
	 * Returns the value of this <code>AsnIpAddress</code> as a byte array of
	 * four octets.
	 * 
	 * @return byte[]
	 */
	public byte[] getIpAddressValue() {
		return super.getOctetStringValue();
	}

	/**
	 * Returns the IP address as a <code>String</code>. This string is in the
	 * representation ww.xx.yy.zz.
	 * 
	 * @return String in form ww.xx.yy.zz, or an empty string if the value is
	 *         not four octets.
	 * @see AsnOctetString#getStringValue()
	 */
	public String getStringValue() {
		byte[] byIpAddr = super.getOctetStringValue();
		// A null value or a wrong length gives an empty string rather than an exception.
		if (byIpAddr == null)
			return "";
		if (byIpAddr.length != 4)
			return "";
		String szAddress = "";
		// Masking with 0xFF prints each byte as 0-255; without it, 192 would print as -64.
		szAddress += byIpAddr[0] & 0xFF;
		szAddress += ".";
		szAddress += byIpAddr[1] & 0xFF;
		szAddress += ".";
		szAddress += byIpAddr[2] & 0xFF;
		szAddress += ".";
		szAddress += byIpAddr[3] & 0xFF;
		return szAddress;
	}

	/**
	 * Sets the value of this AsnIpAddress from a <code>String</code> which
	 * represents an IP address as a dotted decimal string, highest byte first:
	 * 255.255.255.0 gives 255 at byte[0], 255 at byte[1], 255 at byte[2] and
	 * 0 at byte[3].
	 * 
	 * @param szValue
	 *            <code>String</code>(dotted decimal)
	 * @exception ExceptionAsnBadValue
	 *                when szValue is not a valid IP address
	 * @see AsnOctetString#setStringValue(java.lang.String)
	 */
	public void setStringValue(String szValue) throws ExceptionAsnBadValue {
		try {
			// Parsing is left to IpAddress, and its ExceptionInvalidArgument is reported as
			// ExceptionAsnBadValue.
			byte[] byAddress = IpAddress.getBytes(szValue);
			// now put the valid decimal dotted string into the byte array
			setIpAddressValue(byAddress);
		} catch (ExceptionInvalidArgument ex) {
			throw new ExceptionAsnBadValue();
		}
	}

}
