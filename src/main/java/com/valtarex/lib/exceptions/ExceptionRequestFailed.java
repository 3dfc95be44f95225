/*
 * A checked exception; the ADSAP2 classes throw it, without a message, on invalid requests,
 * replies or arguments.
 */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{
	public ExceptionRequestFailed()
	{
		super();
	}

	public ExceptionRequestFailed(String szMessage)
	{
		super( szMessage );
	}
}
