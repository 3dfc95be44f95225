/*
 * Exercises ThreadContinuous through Counter, a subclass that counts task rounds and cleanups and
 * can stop itself after a chosen round, and also tests BlockingQueue's ordered hand-out and timed
 * remove. The tests assert that a stop from inside or outside the thread ends it with exactly one
 * cleanup, that a stop cuts a long sleep between rounds short, and that a negative wait is
 * refused.
 */
package com.valtarex.lib.util;

import static org.junit.Assert.*;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadContinuousTest
{
	/**
	 * The counters are atomic because the test thread reads them while the worker thread
	 * increments them.
	 */
	static class Counter extends ThreadContinuous
	{
		AtomicInteger m_tasks = new AtomicInteger();
		AtomicInteger m_cleanups = new AtomicInteger();
		/**
		 * The round after which the task stops its own thread; -1 never equals a count from
		 * incrementAndGet, so only an outside stop ends the thread.
		 */
		int m_nStopAt;

		Counter(long lSleep, int nStopAt)
		{
			super( lSleep );
			m_nStopAt = nStopAt;
		}

		protected void performTask()
		{
			if ( m_tasks.incrementAndGet() == m_nStopAt )
			{
				stopThread();
			}
		}

		protected void cleanup()
		{
			m_cleanups.incrementAndGet();
		}
	}

	@Test
	public void stopFromInsideTaskEndsWithoutAnotherRound() throws Exception
	{
		// The thread sleeps 60 s between rounds and stops at round 1, so ending within the 2 s
		// join proves that no second round and no full sleep follow the stop.
		Counter t = new Counter( 60000, 1 );
		t.start();
		t.join( 2000 );
		assertFalse( t.isAlive() );
		assertEquals( 1, t.m_tasks.get() );
		assertEquals( 1, t.m_cleanups.get() );
	}

	@Test
	public void stopFromOutsideWakesALongSleep() throws Exception
	{
		Counter t = new Counter( 60000, -1 );
		t.start();
		// Waits until the first round has run, so the stop arrives during the long sleep.
		while ( t.m_tasks.get() == 0 )
		{
			Thread.sleep( 5 );
		}
		long lStart = System.currentTimeMillis();
		t.stopThreadAndWait( 5000 );
		assertFalse( t.isAlive() );
		assertTrue( System.currentTimeMillis() - lStart < 2000 );
		assertEquals( 1, t.m_cleanups.get() );
	}

	@Test(expected = ExceptionInvalidArgument.class)
	public void negativeWaitIsRefused() throws Exception
	{
		new Counter( 0, 1 ).stopThreadAndWait( -1 );
	}

	@Test
	public void queueHandsOutInOrderAndTimesOut() throws Exception
	{
		final BlockingQueue q = new BlockingQueue();
		new Thread() { public void run() { q.add( "a" ); q.add( "b" ); } }.start();
		assertEquals( "a", q.remove( 2000L ) );
		assertEquals( "b", q.remove( 2000L ) );
		long lStart = System.currentTimeMillis();
		try
		{
			q.remove( 100L );
			fail();
		}
		catch (ExceptionNoValue ex)
		{
			// The remove has to wait out close to its 100 ms before failing; 90 ms leaves slack
			// for timer granularity.
			assertTrue( System.currentTimeMillis() - lStart >= 90 );
		}
	}
}
