package com.valtarex.lib.util;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.Vector;

/**
	A first-in first-out Vector whose remove() waits for an element.
*/
public class BlockingQueue extends Vector
{
	public BlockingQueue()
	{
		super();
	}

	public synchronized boolean add(Object o)
	{
		boolean bAdded = super.add( o );
		notifyAll();
		return bAdded;
	}

	/**
	 * Take the head, waiting at most lTimeout ms for one.
	 *
	 * @param lTimeout long
	 * @return Object
	 * @throws ExceptionInvalidArgument when lTimeout is negative
	 * @throws ExceptionNoValue when no element came in time
	 */
	public synchronized Object remove(long lTimeout) throws ExceptionInvalidArgument, ExceptionNoValue
	{
		if ( lTimeout < 0 )
		{
			throw new ExceptionInvalidArgument();
		}

		long lEnd = System.currentTimeMillis() + lTimeout;
		while ( isEmpty() )
		{
			long lLeft = lEnd - System.currentTimeMillis();
			if ( lLeft <= 0 )
			{
				throw new ExceptionNoValue();
			}
			try
			{
				wait( lLeft );
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				throw new ExceptionNoValue();
			}
		}

		return super.remove( 0 );
	}

	/**
	 * Take the head, waiting as long as it takes.
	 *
	 * @return Object
	 * @throws InterruptedException
	 */
	public synchronized Object remove() throws InterruptedException
	{
		while ( isEmpty() )
		{
			wait();
		}

		return super.remove( 0 );
	}
}
