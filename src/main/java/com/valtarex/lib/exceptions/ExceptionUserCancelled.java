/*
 * A checked exception with an optional message; it holds no fields of its own.
 */
package com.valtarex.lib.exceptions;

public class ExceptionUserCancelled extends Exception
{
	public ExceptionUserCancelled()
	{
		super();
	}

	public ExceptionUserCancelled(String szMessage)
	{
		super( szMessage );
	}
}
