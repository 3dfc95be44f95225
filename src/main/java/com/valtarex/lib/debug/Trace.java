package com.valtarex.lib.debug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
	Trace logging for the whole library.

	Tracing is off until startLogging() is called; errors always reach standard error
	as well. Never throws and tolerates null messages.
*/
public final class Trace
{
	private static volatile PrintStream m_psLog = null;

	private Trace()
	{
	}

	/**
	 * Start logging.
	 *
	 * @param szFileName String, the log file, or null for standard error
	 */
	public static synchronized void startLogging(String szFileName)
	{
		if ( szFileName == null )
		{
			m_psLog = System.err;
			return;
		}

		try
		{
			m_psLog = new PrintStream( new FileOutputStream( szFileName, true ), true );
		}
		catch (IOException ex)
		{
			System.err.println( "Trace: cannot open " + szFileName + ", logging to standard error" );
			m_psLog = System.err;
		}
	}

	/**
	 * Whether tracing is on.
	 *
	 * @return boolean
	 */
	public static boolean isTraceEnabled()
	{
		return m_psLog != null;
	}

	public static void logInfo(String szContext, String szMessage)
	{
		log( "INFO", szContext, szMessage, null );
	}

	public static void logFine(String szContext, String szMessage)
	{
		log( "FINE", szContext, szMessage, null );
	}

	public static void logError(String szContext, String szMessage)
	{
		log( "ERROR", szContext, szMessage, null );
	}

	public static void logError(String szContext, String szMessage, Throwable t)
	{
		log( "ERROR", szContext, szMessage, t );
	}

	/**
	 * Write one line, and the stack of t, to the log; errors also to standard error.
	 */
	private static synchronized void log(String szLevel, String szContext, String szMessage, Throwable t)
	{
		PrintStream ps = m_psLog;
		boolean bError = szLevel.equals( "ERROR" );
		if ( ps == null && ! bError )
		{
			return;
		}

		try
		{
			String szLine = new SimpleDateFormat( "HH:mm:ss.SSS" ).format( new Date() ) + " " + szLevel
					+ " [" + Thread.currentThread().getName() + "] " + szContext + ": " + szMessage;
			if ( ps != null )
			{
				ps.println( szLine );
				if ( t != null )
				{
					t.printStackTrace( ps );
				}
			}
			if ( bError && ps != System.err )
			{
				System.err.println( szLine );
				if ( t != null )
				{
					t.printStackTrace( System.err );
				}
			}
		}
		catch (RuntimeException ex)
		{
			// Tracing must never break the caller.
		}
	}
}
