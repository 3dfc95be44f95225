/*
 * A checked exception; BlockingQueue throws it when a timed wait runs out or is interrupted.
 */
package com.valtarex.lib.exceptions;

public class ExceptionNoValue extends Exception
{
	public ExceptionNoValue()
	{
		super();
	}

	public ExceptionNoValue(String szMessage)
	{
		super( szMessage );
	}
}
