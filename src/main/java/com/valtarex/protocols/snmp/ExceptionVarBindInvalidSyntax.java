package com.valtarex.protocols.snmp;

/**
 * This exception is used when an object has a SYNTAX value that is
 * not supported.
 */

public class ExceptionVarBindInvalidSyntax extends Exception {
	
	/**
	* Message for this exception.
	*/
	private static final String m_szErrMsg = "Syntax is not valid.";

	/**
	 * The BER syntax that is invalid.
	 */
	private int m_nInvalidSyntax;
	

	/**
	 * Default Constructor.
	 *
	 * @param nInvalidSyntax		The invalid BER syntax.
	 */
	public ExceptionVarBindInvalidSyntax(int nInvalidSyntax) {
		super();
		m_nInvalidSyntax = nInvalidSyntax;
	}
	
	/**
	 * Get the exception message string.
	 *
	 * @return	The actual exception message as a text string.
	 */
	public String getMessage() {
		StringBuffer szBuffer = new StringBuffer();
		szBuffer.append(m_szErrMsg);
		szBuffer.append("\nThe invalid syntax value was: ");
		szBuffer.append(m_nInvalidSyntax);
		return szBuffer.toString();
	}
	
}
