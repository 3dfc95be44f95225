package com.valtarex.protocols.snmp;

/**
 * This exception is used when user tries to set an
 * enumeration value that is not currently defined.
 */

public class ExceptionBadEnumValue extends Exception {

	/**
	* Error message for this exception.
	*/
	private static final String m_szErrMsg = "Invalid Enumeration value";
	
	/**
	 * The offending enumeration value.
	 */
	String m_szEnumValue;
	

	/**
	 * Default Constructor.
	 *
	 * @param	szEnumValue	The enumeration value that is not defined.
	 */
	public ExceptionBadEnumValue(String szEnumValue) {
		super();
		m_szEnumValue = szEnumValue;
	}
	
	/**
	 * Get the exception message string.
	 *
	 * @return The actual exception message as a text string.
	 */
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_szErrMsg);
		sb.append("\nThe enum value was: ");
		sb.append(m_szEnumValue);
		return sb.toString();
	}
}
