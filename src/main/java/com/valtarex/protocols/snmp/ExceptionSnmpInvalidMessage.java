package com.valtarex.protocols.snmp;

/**
 * This exception is used when an invalid packet is received.
 */

public class ExceptionSnmpInvalidMessage extends Exception {

	/**
	 * The error message for this exception.
	 */
	private static final String m_szErrMsg = "The SNMP message syntax is not valid";


	/**
	 * Default Constructor.
	 */
	public ExceptionSnmpInvalidMessage() {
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
