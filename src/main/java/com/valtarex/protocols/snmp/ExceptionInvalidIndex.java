package com.valtarex.protocols.snmp;

/**
 * This exception is used when an invalid index is given.
 */

public class ExceptionInvalidIndex extends Exception {
	
	/**
	 * Creates exception with a user-specified reason.
	 * @param szReason the reason for failure
	 */
	public ExceptionInvalidIndex(String szReason)
	{
		super(szReason);
	}
	
	/**
	 * Default Constructor.
	 */
	public ExceptionInvalidIndex()
	{
		super("ExceptionInvalidIndex: An invalid index was given");
	}
	
}
