package com.valtarex.protocols.snmp;

/**
 * This exception is used when an OCTET STRING format code
 * is not valid.
 */

public class ExceptionVarBindInvalidFormat extends Exception {

	/**
	* Error message for this exception.
	*/
	private static final String m_szErrMsg = "Invalid OCTET STRING format code.";

	/**
	 * OCTET STRING VarBind contains an invalid format.
	 */
	private int m_nFormat;


	/**
	 * Default Constructor.
	 *
	 * @param	nFormat	a format value that is not valid.
	 */
	public ExceptionVarBindInvalidFormat(int nFormat) {
		super();
		m_nFormat = nFormat;
	}

	/**
	 * Get the error message for this exception.
	 *
	 * @return	The actual exception message as a text string.
	 */
	public String getMessage() {
		StringBuffer szBuffer = new StringBuffer();
		szBuffer.append(m_szErrMsg);
		szBuffer.append("\nThe invalid format code was: ");
		szBuffer.append(m_nFormat);
		return szBuffer.toString();
	}

}
