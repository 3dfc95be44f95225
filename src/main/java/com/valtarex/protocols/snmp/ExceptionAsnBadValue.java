package com.valtarex.protocols.snmp;

/**
 * This exception is used when a user tries to create an
 * ASN.1 object with an unsupport value type (as a string).
 */

public class ExceptionAsnBadValue  extends Exception {

	/**
	* Message for this exception.
	*/
	private static final String m_szErrMsg = "Invalid ASN.1 Value.";
	

	/**
	 * Default Constructor.
	 */
	public ExceptionAsnBadValue() {
		super();
	}

	/**
	 * Get the exception message string.
	 *
	 * @return	The actual exception message as a text string.
	 */
	public String getMessage() {
		return m_szErrMsg;
	}

}
