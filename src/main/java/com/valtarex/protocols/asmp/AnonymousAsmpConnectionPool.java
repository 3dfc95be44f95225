/*
 * Keeps one process-wide keyed pool of anonymous ASMP sessions, keyed by target host name and
 * built on the commons-pool GenericKeyedObjectPool. The factory's makeObject only stores the key
 * as a placeholder, and borrowObject turns that placeholder into a live session on first checkout,
 * so connecting happens outside the factory. Validation on borrow, on return and while idle drops
 * sessions that are no longer operational and passes them to registered observers. All limits come
 * from system properties read once at class load.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class AnonymousAsmpConnectionPool extends GenericKeyedObjectPool
{
	private final static String TRACE_CONTEXT = "AnonymousAsmpConnectionPool";
	/**
	 * Each limit is read from a system property named after the class; a non-numeric value makes
	 * the parse fail and the class fails to initialize. MAX_ACTIVE caps sessions checked out per
	 * key.
	 */
	private final static int MAX_ACTIVE =
		Integer.parseInt(System.getProperty("AnonymousAsmpConnectionPool.MAX_ACTIVE",Integer.toString(4)));
	private final static int MAX_IDLE =
		Integer.parseInt(System.getProperty("AnonymousAsmpConnectionPool.MAX_IDLE",Integer.toString(1)));
	private final static int MAX_TOTAL =
		Integer.parseInt(System.getProperty("AnonymousAsmpConnectionPool.MAX_TOTAL",Integer.toString(-1)));
	/**
	 * With WHEN_EXHAUSTED_BLOCK, a borrow on a key that is at its limit waits at most this many
	 * milliseconds.
	 */
	private final static long MAX_WAIT =
		Long.parseLong(System.getProperty("AnonymousAsmpConnectionPool.MAX_WAIT",Long.toString(100)));
	/**
	 * By default the evictor runs every 10,000 ms and removes sessions idle for 600,000 ms, which
	 * is ten minutes.
	 */
	private final static long EVICTION_CHECK_TIME =
		Long.parseLong(System.getProperty("AnonymousAsmpConnectionPool.EVICTION_CHECK_TIME",Long.toString(10000)));
	private final static long EVICTABLE_IDLE_TIME =
		Long.parseLong(System.getProperty("AnonymousAsmpConnectionPool.EVICTABLE_IDLE_TIME",Long.toString(600000)));
	private final static int TCP_CONNECTION_RETRY_COUNT =
		Integer.parseInt(System.getProperty("AnonymousAsmpConnectionPool.TCP_CONNECTION_RETRY_COUNT",Integer.toString(0)));
	private final static int TCP_CONNECTION_RETRY_DELAY =
		Integer.parseInt(System.getProperty("AnonymousAsmpConnectionPool.TCP_CONNECTION_RETRY_DELAY",Integer.toString(500)));
	/**
	 * Must stay declared above m_aacpInstance: static initializers run in textual order, so if
	 * this null assignment came later it would wipe out the factory the constructor just set.
	 */
	private static AnonymousAsmpConnectionFactory m_asmpConnectionFactory = null;
	private static AnonymousAsmpConnectionPool m_aacpInstance = new AnonymousAsmpConnectionPool();

	private AnonymousAsmpConnectionPool() {
		m_asmpConnectionFactory = new AnonymousAsmpConnectionFactory();
		setFactory(m_asmpConnectionFactory);
		setMaxActive(MAX_ACTIVE);
		setMaxIdle (MAX_IDLE);
		setMaxTotal(MAX_TOTAL);
		setMaxWait(MAX_WAIT);
		setTestOnBorrow(true);
		setTestOnReturn(true);
		setTestWhileIdle(true);
		setTimeBetweenEvictionRunsMillis(EVICTION_CHECK_TIME);
		setMinEvictableIdleTimeMillis(EVICTABLE_IDLE_TIME);
		setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
	}

	public static AnonymousAsmpConnectionPool getInstance()
	{
	    return m_aacpInstance;
	}

	/**
	 * A String from the pool is the placeholder from makeObject; it is replaced by a connected
	 * session, and the caller gets that session and later returns it. Objects that are already
	 * sessions pass straight through.
	 */
	@Override
	public Object borrowObject( Object objKey )
			throws UnknownHostException, IOException, Exception
	{
		Object obj = super.borrowObject( objKey );
		if (obj instanceof String )
		{
			try 
			{
				obj = m_asmpConnectionFactory.createSession((String )obj);
			}
			catch (UnknownHostException uhe)
			{
				// On a failed connect, null is handed back so the checked-out slot for this key is
				// freed; with testOnReturn set, validateObject rejects null and destroyObject
				// ignores it.
				returnObject (objKey,null);
				throw uhe;
			}
			catch (IOException ioe)
			{
				returnObject (objKey,null);
				throw ioe;
			}
			catch (RuntimeException re)
			{
				returnObject (objKey,null);
				throw re;
			}
			catch (Error err)
			{
				returnObject (objKey,null);
				throw err;
			}
		}
		
		return obj;
	}

        public static void addObserver(Observer observer)
        {
            m_asmpConnectionFactory.addObserver(observer);
        }
        
        public static void deleteObserver(Observer observer)
        {
            m_asmpConnectionFactory.deleteObserver(observer);
        }
        
	private static class AnonymousAsmpConnectionFactory extends Observable implements
			KeyedPoolableObjectFactory
	{

		/**
		 * The key itself is pooled as a placeholder, so no network work happens inside the pool.
		 */
		public Object makeObject(Object key)
		{
			return key;
		}

		public ThreadAsmpSession createSession( String target )
				throws UnknownHostException, IOException
		{
			ThreadAsmpSession anonymousAsmpConnection = null;
			Trace.logInfo(TRACE_CONTEXT, "Creating ASMP Connection for [" + target + "]");
			// Name lookup happens before the try, so an UnknownHostException leaves no session to
			// clean up.
			InetAddress iaAddress = InetAddress.getByName(target);
			anonymousAsmpConnection = new ThreadAsmpSession(iaAddress, false, ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT, 
                                                                        TCP_CONNECTION_RETRY_COUNT, TCP_CONNECTION_RETRY_DELAY);
			try {
				// A false result from startSession becomes an IOException, so the catch below
				// tears the half-open session down the same way as a network failure.
				if(anonymousAsmpConnection.startSession() == true)
					return anonymousAsmpConnection;
				else
				{
					throw new IOException ("User cancelled connection request.");
				}
			}
			catch (IOException ioe)
			{
				terminateAsmpSession(anonymousAsmpConnection);
				throw ioe;
			}
		}

		public void destroyObject(Object key, Object obj)
		{
			if( obj == null || obj instanceof String )
				return;

			// Keys are expected to be host-name Strings; any other key type fails this cast.
			String target = (String)key;
			ThreadAsmpSession anonymousAsmpConnection = (ThreadAsmpSession)obj;
			Trace.logInfo(TRACE_CONTEXT, "Destroying ASMP Connection [" + target + "]");
			terminateAsmpSession(anonymousAsmpConnection);
		}

		public void activateObject(Object key, Object obj)
		{
		}

		public boolean validateObject(Object key, Object obj)
		{
			// Placeholders pass validation and null fails, so a null returned after a failed
			// connect is discarded.
			if( obj == null || obj instanceof String )
				return (obj != null);

			ThreadAsmpSession anonymousAsmpConnection = (ThreadAsmpSession)obj;

			if(anonymousAsmpConnection == null || key == null)
			{
				Trace.logInfo(TRACE_CONTEXT, "Null data passed to validate, drop from pool");
				return false;
			}

			if(anonymousAsmpConnection.getSessionStatus() != ThreadAsmpSession.SESSION_OPERATIONAL)
			{
				Trace.logInfo(TRACE_CONTEXT, 	"Anonymous ASMP Connection Invalid [" +
					   			                anonymousAsmpConnection.getTargetAddress().getHostAddress() +
		                 			            "]");
				// Observers receive the dead session itself before the pool drops it.
				notifyObservers(anonymousAsmpConnection);
				return false;
			}

			return true;
		}

		public void passivateObject(Object key, Object obj)
		{
			if( obj == null || obj instanceof String )
				return;
			
			ThreadAsmpSession anonymousAsmpConnection = (ThreadAsmpSession)obj;
			// Clears the user name so the next borrower of this session does not carry it over.
			anonymousAsmpConnection.setUsername(null);
		}

		/**
		 * Marks this object as changed and notifies all of its observers
		 * with the given argument.
		 */
		@Override
		public void notifyObservers(Object oArg)
		{
 			// Observable only calls its observers after setChanged, so without this line
 			// notifyObservers would do nothing.
 			setChanged();
			super.notifyObservers(oArg);
		}
		
        private static void terminateAsmpSession( ThreadAsmpSession asmpConnection )
        {
        	if( asmpConnection != null )
        	{
		  		try { 
  		  			asmpConnection.logout(); 
  				} 
				catch (ExceptionRequestFailed erf) 
				{
					Trace.logInfo
					(
							TRACE_CONTEXT, "Failed to logout of Anonymous ASMP Connection"
  					);
				} 
  				finally 
  				{ 
  					// stopThread runs even when logout fails or throws, so the session's thread is
  					// stopped in every case.
  					asmpConnection.stopThread(); 
  				}
        	}
        }
	}
}
