package com.valtarex.protocols.snmp;

/**
	This exception is used when a user passed a MIB object into
	the translator (MIB Name to OID) that has an unknown value.
 */

public class ExceptionUnknownMibName extends Exception {

	/**
	 * The error message associated with the exception.
	 */
	private static final String m_szErrMsg = "Unknown MIB Object";

	/**
	 * The name of the MIB object.
	 */
	String m_szMibObject;


	/**
	 * The Default Constructor.
	 *
	 * @param	szMibObject		The name of the  MIB object that was requested.
	 */
	public ExceptionUnknownMibName(String szMibObject) {
		super();
		m_szMibObject = szMibObject;
	}

	/**
	 * Get the error message for this exception.
	 *
	 * @return	The actual exception message as a text string.
	 */
	public String getMessage() {
		StringBuffer szBuffer = new StringBuffer();
		szBuffer.append(m_szErrMsg);
		szBuffer.append("\nThe object was: ");
		szBuffer.append(m_szMibObject);
		return szBuffer.toString();
	}
}
