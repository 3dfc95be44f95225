/*
 * A checked exception; it is thrown here for negative timeouts and for text that is not base64.
 */
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception
{
	public ExceptionInvalidArgument()
	{
		super();
	}

	public ExceptionInvalidArgument(String szMessage)
	{
		super( szMessage );
	}
}
