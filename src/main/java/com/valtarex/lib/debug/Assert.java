package com.valtarex.lib.debug;

import javax.swing.SwingUtilities;

/**
	Run-time assertions that report through Trace.
*/
public final class Assert
{
	private Assert()
	{
	}

	/**
	 * Blocking network code must not run on the Swing event thread:
	 * log an error with the stack when it does.
	 */
	public static void isNotEventDispatchThread()
	{
		if ( SwingUtilities.isEventDispatchThread() )
		{
			Trace.logError( "Assert", "Blocking call made on the event dispatch thread", new Throwable() );
		}
	}
}
