package com.valtarex.protocols.snmp;

/**
 * This exception is used when a VarBind value and its
 * syntax do not match.
 */

public class ExceptionVarBindIncompatibleSyntax extends Exception {

	/**
	* Error message for this exception.
	*/
	private static final String m_szErrMsg = "Value and syntax mismatch.";

	/**
	 * Syntax of associated VarBind.
	 */
	private int m_nSyntax;


	/**
	 * Default Constructor.
	 *
	 * @param nSyntax		The syntax of the associated VarBind.
	 */
	public ExceptionVarBindIncompatibleSyntax(int nSyntax) {
		super();
		m_nSyntax = nSyntax;
	}

	/**
	 * Get the error message for this exception.
	 *
	 * @return		The actual exception message as a text string.
	 */
	public String getMessage() {
		StringBuffer szBuffer = new StringBuffer();
		szBuffer.append(m_szErrMsg);
		szBuffer.append("\nThe syntax of the variable binding is: ");
		szBuffer.append(m_nSyntax);
		return szBuffer.toString();
	}

}
