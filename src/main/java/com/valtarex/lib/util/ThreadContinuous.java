package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

/**
	A thread that performs its task, then sleeps, over and over until it is stopped;
	then it cleans up once.

	stopThread() never blocks: it may be called from within performTask() and from the
	Swing thread. It wakes the sleep, not the task.
*/
public abstract class ThreadContinuous extends Thread
{
	private final Object m_lock = new Object();
	private volatile boolean m_bStop = false;
	private volatile long m_lSleepTime;

	protected ThreadContinuous(long lSleepTime)
	{
		m_lSleepTime = lSleepTime;
	}

	protected ThreadContinuous(String szName, long lSleepTime)
	{
		super( szName );
		m_lSleepTime = lSleepTime;
	}

	/**
	 * One round of the thread's work.
	 */
	protected abstract void performTask();

	/**
	 * Called once on this thread after the loop has stopped.
	 */
	protected void cleanup()
	{
	}

	public final void run()
	{
		while ( ! m_bStop )
		{
			try
			{
				performTask();
			}
			catch (RuntimeException ex)
			{
				Trace.logError( getName(), "performTask failed", ex );
			}

			synchronized (m_lock)
			{
				if ( ! m_bStop && m_lSleepTime > 0 )
				{
					try
					{
						m_lock.wait( m_lSleepTime );
					}
					catch (InterruptedException ex)
					{
						m_bStop = true;
					}
				}
			}
		}

		cleanup();
	}

	/**
	 * Ask the thread to stop; returns at once.
	 */
	public void stopThread()
	{
		synchronized (m_lock)
		{
			m_bStop = true;
			m_lock.notifyAll();
		}
	}

	/**
	 * Ask the thread to stop and wait for it at most nTimeout ms.
	 *
	 * @param nTimeout int
	 * @throws ExceptionInvalidArgument when nTimeout is negative
	 */
	public void stopThreadAndWait(int nTimeout) throws ExceptionInvalidArgument
	{
		if ( nTimeout < 0 )
		{
			throw new ExceptionInvalidArgument();
		}

		stopThread();
		if ( Thread.currentThread() == this )
		{
			return;
		}

		try
		{
			join( nTimeout );
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @param nSleepTime int, the pause in ms between two tasks, from the next pause on
	 */
	public void setSleepTime(int nSleepTime)
	{
		m_lSleepTime = nSleepTime;
	}
}
