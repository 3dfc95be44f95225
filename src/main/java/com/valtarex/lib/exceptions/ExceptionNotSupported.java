/*
 * A checked exception with an optional message and no state of its own.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNotSupported extends Exception
{
	public ExceptionNotSupported()
	{
		super();
	}

	public ExceptionNotSupported(String szMessage)
	{
		super( szMessage );
	}
}
