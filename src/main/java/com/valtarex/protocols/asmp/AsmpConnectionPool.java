package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Provides a keyed pool of connections for the ASMP protocol
 */
public class AsmpConnectionPool extends GenericKeyedObjectPool
{
    /** Trace context */
    private static final String TRACE_CONTEXT = "AsmpConnectionPool";
    
    /** The maximum number of active connections to keep in the pool */
    private static final int MAX_ACTIVE = Integer.parseInt(System.getProperty("AsmpConnectionPool.MAX_ACTIVE", Integer.toString(4)));

    /** The maximum number of idle connections to keep in the pool */
    private static final int MAX_IDLE = Integer.parseInt(System.getProperty("AsmpConnectionPool.MAX_IDLE", Integer.toString(1)));
    
    /** The maximum number of connections held by the pool regardless of active or idle */
    private static final int MAX_TOTAL = Integer.parseInt(System.getProperty("AsmpConnectionPool.MAX_TOTAL", Integer.toString(50)));

    /** The maximum number of milliseconds to wait for a resource */
    private static final long MAX_WAIT = Long.parseLong(System.getProperty("AsmpConnectionPool.MAX_WAIT", Long.toString(5000))); // 5 seconds

    /** The number of milliseconds between executions of the eviction thread */
    private static final long EVICTION_CHECK_TIME = Long.parseLong(System.getProperty("AsmpConnectionPool.EVICTION_CHECK_TIME", Long.toString(5000))); // 5 seconds

    /** The number of milliseconds that must elapse since last use for eviction to occur */
    private static final long EVICTABLE_IDLE_TIME = Long.parseLong(System.getProperty("AsmpConnectionPool.EVICTABLE_IDLE_TIME", Long.toString(60000))); // 60 seconds

    /** The number of retries to connect to server */
    private static final int TCP_CONNECTION_RETRY_COUNT = Integer.parseInt(System.getProperty("AsmpConnectionPool.TCP_CONNECTION_RETRY_COUNT", Integer.toString(0)));

    /** The delay in milli-seconds before retying to connect to server */
    private static final int TCP_CONNECTION_RETRY_DELAY = Integer.parseInt(System.getProperty("AsmpConnectionPool.TCP_CONNECTION_RETRY_DELAY", Integer.toString(500))); // 0.5 seconds

    /** This is the object that really creates the underlying Connection */
    private static AsmpConnectionFactory m_asmpConnectionFactory = null;

    /**  Maps each active connection to the key it was created for */
    private static HashMap m_hmConnections = new HashMap();
    
    /**  A list of connections that are marked for deletion as the next valid is called */
    private static HashMap m_hmPendingConnectionsToDelete = new HashMap();

    /** The instance for this object */
    private static AsmpConnectionPool m_asmpPoolInstance = new AsmpConnectionPool();

    /**
     * The constructor, registers valid and invalid checkers and connection factory as well as
     * the timeout for waiting for an object from the pool
     */
    private AsmpConnectionPool()
    {
        // Set factory
        m_asmpConnectionFactory = new AsmpConnectionFactory();
        // The constructor runs from the static initializer of m_asmpPoolInstance, so that field
        // must stay declared after m_asmpConnectionFactory. Otherwise the later "= null"
        // initializer would overwrite the factory set here, and the maps would not exist yet.
        setFactory( m_asmpConnectionFactory );
        // Per-key limit (4 by default), while MAX_TOTAL caps all keys together (50). These values
        // are parsed from system properties at class load, so a non-numeric value makes class
        // initialization fail.
        setMaxActive(MAX_ACTIVE);
        // Only one idle object per key is kept, and further returns for that key are destroyed.
        setMaxIdle(MAX_IDLE);
        setMaxTotal(MAX_TOTAL);
        setMaxWait(MAX_WAIT);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Max Active:" + MAX_ACTIVE);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Max Idle:" + MAX_IDLE);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Max Total:" + MAX_TOTAL);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Max Wait:" + MAX_WAIT);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Eviction Check Time:" + EVICTION_CHECK_TIME);
        Trace.logInfo(TRACE_CONTEXT, "AsmpConnectionPool Eviction IDLE Time:" + EVICTABLE_IDLE_TIME);
        
        // all conditions should be checked - a bit more expensive but ensures we always get valid objects
        setTestOnBorrow(true);
        setTestOnReturn(true);
        setTestWhileIdle(true);
        // Each eviction run validates idle objects. This is also how connections marked by
        // clearByAddress get dropped when nobody borrows them.
        setTimeBetweenEvictionRunsMillis(EVICTION_CHECK_TIME);
        setMinEvictableIdleTimeMillis(EVICTABLE_IDLE_TIME);
        // When a key is at its limit, borrowObject blocks for up to MAX_WAIT (5000 ms by default)
        // and then fails instead of creating more.
        setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
    }

    /**
     * Returns the singleton instance
     * @return AsmpConnectionPool - a singleton
     */
    public static AsmpConnectionPool getInstance()
    {
        return m_asmpPoolInstance;
    }

    /* (non-Javadoc)
     * @see org.apache.commons.pool.impl.GenericKeyedObjectPool#borrowObject(java.lang.Object)
     */
    public Object borrowObject(Object oKey) throws UnknownHostException, IOException, Exception
    {
        // makeObject returns the key itself, so a new pool slot yields an AsmpKey placeholder
        // rather than a session.
        Object objActual = super.borrowObject(oKey);
        if (objActual instanceof AsmpKey)
        {
            // The pool only handed back the key, so create the real session now
            try
            {
                // The session replaces the placeholder, and it is what the caller later returns to
                // the pool. From then on, borrows of this slot get the session directly.
                objActual = m_asmpConnectionFactory.createSession((AsmpKey) objActual);
            }
            catch (UnknownHostException uhe)
            {
                // Returning null frees the slot taken by super.borrowObject. validateObject
                // rejects null and destroyObject ignores it, so the active count drops without
                // anything staying pooled.
                returnObject(oKey, null);
                // UnknownHostException is a subclass of IOException, so its catch must stay before
                // the IOException one.
                throw uhe;
            }
            catch (IOException ioe)
            {
                returnObject(oKey, null);
                throw ioe;
            }
            catch (RuntimeException re)
            {
                returnObject(oKey, null);
                throw re;
            }
            catch (Error err)
            {
                returnObject(oKey, null);
                throw err;
            }
        }
        
        return objActual;
    }
    
    /**
     * Add an Observer to be notified before an invalid object is dropped from the pool
     * @param observer
     */
    public static void addObserver(Observer observer)
    {
        // Observers receive the ThreadAsmpSession that failed validation, just before the pool
        // destroys it.
        m_asmpConnectionFactory.addObserver(observer);
    }

    /**
     * Delete an Observer from the observable list
     * @param observer
     */
    public static void deleteObserver(Observer observer)
    {
        m_asmpConnectionFactory.deleteObserver(observer);
    }
    
    /**
     * Marks all connections to the given address for deletion on their next validation
     * @param szAddress the server address whose connections should be dropped
     */
    public static void clearByAddress(String szAddress)
    {
        // Connections are not closed here, only marked. Each one is dropped the next time it is
        // validated on borrow, return or eviction, and then removed from both maps by
        // destroyObject.
        synchronized(m_hmConnections)
        {
            Iterator iter = m_hmConnections.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry connectionEntry = (Map.Entry)iter.next();
                ThreadAsmpSession asmpConnection = (ThreadAsmpSession)connectionEntry.getKey();
                AsmpKey asmpKey = (AsmpKey)connectionEntry.getValue();
                if (asmpKey.getAddress().equals(szAddress))
                {
                    m_hmPendingConnectionsToDelete.put(asmpConnection, asmpKey);
                }
            }
        }
    }

    /**
     * Implements the means of creating a new ASMP Session and validating the object
     */
    private static class AsmpConnectionFactory extends Observable implements KeyedPoolableObjectFactory
    {
        /* (non-Javadoc)
         * @see org.apache.commons.pool.KeyedPoolableObjectFactory#makeObject(java.lang.Object)
         */
        public Object makeObject(Object objKey)
        {
            // Sessions are not opened here; borrowObject opens them through createSession, outside
            // the pool's own creation path.
            return objKey;
        }

        /**
         * Creates, starts and (if needed) logs in a new ASMP session for the given key
         * @param asmpKey the key describing the server and credentials
         * @return the established session
         */
        public ThreadAsmpSession createSession(AsmpKey asmpKey) throws UnknownHostException, IOException
        {
            ThreadAsmpSession asmpConnection = null;

            if (asmpKey == null)
            {
                throw new IOException("No Key Passed");
            }
            
            Trace.logInfo(TRACE_CONTEXT, "Creating ASMP Connection for [" + asmpKey.getAddress() + "]");
            
            // Create a Session for this device
            InetAddress iaAddress = InetAddress.getByName(asmpKey.getAddress());
            
            if (asmpKey.isCertificateBased())
            {
                asmpConnection = new ThreadAsmpSession(
                        iaAddress,
                        true, 
                        true, 
                        ThreadAsmpSession.DEFAULT_TCP_CONNECTION_TIMEOUT,
                        ThreadAsmpSession.DEFAULT_SESSION_SETUP_TIMEOUT,
                        ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT,
                        asmpKey.getPrivateKey(),
                        asmpKey.getClientCertificate(),
                        asmpKey.getTrustedCertificate(),
                        TCP_CONNECTION_RETRY_COUNT, 
                        TCP_CONNECTION_RETRY_DELAY,
                        false);
            }
            else
            {
                asmpConnection = new ThreadAsmpSession(
                        iaAddress,
                        true,
                        ThreadAsmpSession.DEFAULT_SSL_CONNECTION_TIMEOUT,
                        TCP_CONNECTION_RETRY_COUNT, 
                        TCP_CONNECTION_RETRY_DELAY);
            }
            
            // Start the Session, be sure to logout
            try
            {
                // A false result is turned into an IOException, so the catch below terminates the
                // half-started session.
                if (asmpConnection.startSession() == false)
                {
                    throw new IOException("User cancelled connection request.");
                }
                    
                if (asmpKey.isCertificateBased() == false)
                {
                    int nStatus = 0;
                    try
                    {
                        nStatus = asmpConnection.login(asmpKey.getUsername(), asmpKey.getPassword());
                    }
                    catch(ExceptionRequestFailed erfException)
                    {
                        Trace.logInfo(TRACE_CONTEXT, "Unable to login.");
                        // Converted to IOException so that the outer catch still logs out and
                        // stops the session thread.
                        throw new IOException("Unable to login");
                    }
            
                    Trace.logInfo(TRACE_CONTEXT, "Login status=" + nStatus);
                    if (nStatus != AsmpErrorStatus.NOERROR)
                    {
                        throw new IOException("Unable to authenticate [" + nStatus + "]");
                    }
                }
            }
            catch (IOException ioe)
            {
                terminateAsmpSession(asmpConnection);
                throw ioe;
            }

            Trace.logInfo(TRACE_CONTEXT, "ASMP Connection Established Successfully");

            // Contains the actual connection, we need to to be able to map to the key so that we can drop
            // any occurrences of a keyed object when we need it to go away
            synchronized(m_hmConnections)
            {
                // Registered only after a successful start and login, so failed sessions never
                // appear in the map.
                m_hmConnections.put(asmpConnection, asmpKey);
            }
            
            return asmpConnection;
        }
        
        /* (non-Javadoc)
         * @see org.apache.commons.pool.KeyedPoolableObjectFactory#destroyObject(java.lang.Object, java.lang.Object)
         */
        public void destroyObject(Object objKey, Object objThreadAsmpSession)
        {
            // Just to test the connection wasn't returned to the pool
            if ( (objThreadAsmpSession == null) || (objThreadAsmpSession instanceof AsmpKey))
            {
                // Placeholders and nulls own no session, so there is nothing to terminate.
                return;
            }
            
            ThreadAsmpSession asmpConnection = (ThreadAsmpSession)objThreadAsmpSession;
            AsmpKey asmpKey = (AsmpKey)objKey;

            // Remove the connection from the Cache
            Trace.logInfo(TRACE_CONTEXT, "Destroying ASMP Connection [" + asmpKey.getAddress() + "]");

            // Both maps are guarded by the m_hmConnections lock, including the pending map.
            synchronized(m_hmConnections)
            {
                m_hmConnections.remove(asmpConnection);
                m_hmPendingConnectionsToDelete.remove(asmpConnection);
            }
            
            terminateAsmpSession(asmpConnection);
        }
        
        /* (non-Javadoc)
         * @see org.apache.commons.pool.KeyedPoolableObjectFactory#validateObject(java.lang.Object, java.lang.Object)
         */
        public boolean validateObject(Object objKey, Object objThreadAsmpSession)
        {
            // Just to test the connection wasn't returned to the pool
            if ( (objThreadAsmpSession == null) || (objThreadAsmpSession instanceof AsmpKey))
            {
                // An unused AsmpKey placeholder counts as valid so it can stay in the pool, while
                // null is rejected.
                return (objThreadAsmpSession != null);
            }

            ThreadAsmpSession asmpConnection = (ThreadAsmpSession) objThreadAsmpSession;
            if ( (asmpConnection == null) || ((objKey == null)) )
            {
                Trace.logInfo(TRACE_CONTEXT, "Null data passed to validate, drop from pool");
                return false;
            }
            
            if (asmpConnection.getSessionStatus() != ThreadAsmpSession.SESSION_OPERATIONAL)
            {
                Trace.logInfo(TRACE_CONTEXT, "ASMP Connection Invalid [" + asmpConnection.getTargetAddress().getHostAddress() + "]");

                // Let observers know before the connection is dropped
                notifyObservers(asmpConnection);
                return false;
            }
            else
            {
                synchronized(m_hmConnections)
                {
                    // Marked by clearByAddress. Returning false makes the pool destroy the session
                    // even though it is still operational.
                    if (m_hmPendingConnectionsToDelete.get(asmpConnection) != null)
                    {
                        Trace.logInfo(TRACE_CONTEXT, "ASMP Connection marked for deletion [" + asmpConnection.getTargetAddress().getHostAddress() + "]");
                        return false;
                    }
                }
            }
            
            return true;
        }
        
        /* (non-Javadoc)
         * @see org.apache.commons.pool.KeyedPoolableObjectFactory#activateObject(java.lang.Object, java.lang.Object)
         */
        public void activateObject(Object key, Object obj)
        {
        }
        
        /* (non-Javadoc)
         * @see org.apache.commons.pool.KeyedPoolableObjectFactory#passivateObject(java.lang.Object, java.lang.Object)
         */
        public void passivateObject(Object objKey, Object objThreadAsmpSession)
        {
            // Just to test the connection wasn't returned to the pool
            if ( (objThreadAsmpSession == null) || (objThreadAsmpSession instanceof AsmpKey))
            {
                return;
            }

            ThreadAsmpSession asmpConnection = (ThreadAsmpSession)objThreadAsmpSession;
            // The username is cleared each time the session goes back to the pool.
            asmpConnection.setUsername(null);
        }

        /**
         * Notify all observers with the given object
         */
        public void notifyObservers(Object arg)
        {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag again after notifying.
            setChanged();
            super.notifyObservers(arg);
        }
        
        /**
         * Properly terminate a session
         * @param asmpConnection The session to terminate
         */
        private static void terminateAsmpSession(ThreadAsmpSession asmpConnection)
        {
            if (asmpConnection == null)
            {
                return;
            }
            
            try
            {
                asmpConnection.logout();
            }
            catch (ExceptionRequestFailed erf)
            {
                Trace.logInfo(TRACE_CONTEXT, "Failed to logout of ASMP Connection");
            }
            finally
            {
                // In finally, so the session thread is stopped even when logout fails.
                asmpConnection.stopThread();
            }
        }
    }
}
