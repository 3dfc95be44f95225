/*
 * Keeps one shared, keyed pool of ADSAP2 client sessions, with one key per server address and
 * credential set. The factory's makeObject hands back the key itself, so borrowObject swaps any
 * key it receives for a freshly established Adsap2Client, and the pool then holds and reuses that
 * client. createSession records each client with its key in a shared map, and clearByAddress
 * copies matching clients into a second map. validateObject rejects those clients, and any whose
 * session has ended, on the next borrow, return or idle check, and the pool then calls
 * destroyObject to close the session and drop both entries. Observers registered through the
 * static methods are told of each session found inactive.
 */
package com.valtarex.protocols.adsap2;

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
 * Connection pool used to manage ADSAP2 Connections
 */
@SuppressWarnings("unchecked")
public class Adsap2ConnectionPool extends GenericKeyedObjectPool {
  private static final String TRACE_CONTEXT = "Adsap2ConnectionPool";

  /**
   * Pool settings, each overridable through a system property.
   */
  private static final int MAX_ACTIVE =
      Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_ACTIVE", Integer.toString(4)));
  private static final int MAX_IDLE =
      Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_IDLE", Integer.toString(1)));
  /**
   * A negative total, the default, leaves the pool's overall size unlimited, while MAX_ACTIVE
   * still caps each key at 4 borrowed connections.
   */
  private static final int MAX_TOTAL =
      Integer.parseInt(System.getProperty("Adsap2ConnectionPool.MAX_TOTAL", Integer.toString(-1)));
  /**
   * When a key is exhausted, borrowers block up to this many milliseconds (100 by default) before
   * the pool gives up.
   */
  private static final long MAX_WAIT =
      Long.parseLong(System.getProperty("Adsap2ConnectionPool.MAX_WAIT", Long.toString(100)));
  /**
   * Times are milliseconds: by default the evictor runs every 10 seconds, and a connection idle
   * for 10 minutes becomes evictable.
   */
  private static final long EVICTION_CHECK_TIME =
      Long.parseLong(System.getProperty("Adsap2ConnectionPool.EVICTION_CHECK_TIME", Long.toString(1000 * 10)));
  private static final long EVICTABLE_IDLE_TIME =
      Long.parseLong(System.getProperty("Adsap2ConnectionPool.EVICTABLE_IDLE_TIME", Long.toString(1000 * 60 * 10)));

  private static final int TCP_CONNECTION_RETRY_COUNT =
      Integer.parseInt(System.getProperty("Adsap2ConnectionPool.TCP_CONNECTION_RETRY_COUNT", Integer.toString(0)));
  private static final int TCP_CONNECTION_RETRY_DELAY =
      Integer.parseInt(System.getProperty("Adsap2ConnectionPool.TCP_CONNECTION_RETRY_DELAY", Integer.toString(500)));

  private static Adsap2ConnectionFactory m_adsap2ConnectionFactory = null;
  /**
   * Maps each live client to the key it was made for; its lock also guards the pending-delete map.
   */
  private static HashMap m_hmConnections = new HashMap();
  /**
   * Holds clients whose address was passed to clearByAddress until their next validation fails and
   * they are destroyed.
   */
  private static HashMap m_hmPendingConnectionsToDelete = new HashMap();
  /**
   * Declared after the factory field because static initializers run in text order: placed
   * earlier, the factory field's null initializer would run afterwards and wipe out the factory
   * this constructor sets.
   */
  private static Adsap2ConnectionPool m_acpInstance = new Adsap2ConnectionPool();
  
  private Adsap2ConnectionPool() {
    m_adsap2ConnectionFactory = new Adsap2ConnectionFactory();
    //setup the connection factory
    setFactory(m_adsap2ConnectionFactory);
    //setup the pool limits and eviction tests
    setMaxActive(MAX_ACTIVE);
    setMaxIdle(MAX_IDLE);
    setMaxTotal(MAX_TOTAL);
    setMaxWait(MAX_WAIT);
    // Testing on borrow, return and while idle routes every connection through validateObject,
    // which is how clearByAddress marks and ended sessions take effect.
    setTestOnBorrow(true);
    setTestOnReturn(true);
    setTestWhileIdle(true);
    setTimeBetweenEvictionRunsMillis(EVICTION_CHECK_TIME);
    setMinEvictableIdleTimeMillis(EVICTABLE_IDLE_TIME);
    setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
  }
  
  public static Adsap2ConnectionPool getInstance()
  {
    return m_acpInstance;
  }

  private static class Adsap2ConnectionFactory extends Observable implements KeyedPoolableObjectFactory {
  
    /**
     * Returns the key as a placeholder, so the real connection is made later in borrowObject and
     * its exceptions reach the borrower.
     */
    public Object makeObject(Object key) {
      return key;
    }

    /**
     * Resolves the address, then builds and establishes the session, and only then records the
     * client in the connection map, so a failure at any earlier step leaves no map entry; a null
     * key raises IOException.
     */
    public Adsap2Client createSession(Adsap2Key adsap2Key) throws UnknownHostException, IOException, ExceptionRequestFailed {
      Adsap2Client adsap2Client = null;
      
      if (adsap2Key == null) {
        throw new IOException("No Key Passed");
      }

      Trace.logInfo(TRACE_CONTEXT, "Creating ADSAP2 Connection for [" + adsap2Key.getAddress() + "]");

      InetAddress iaAddress = InetAddress.getByName(adsap2Key.getAddress());

      
      adsap2Client= new Adsap2Client(iaAddress, adsap2Key.getPrivateKey(), adsap2Key.getClientCertificateChain(), adsap2Key.getTrustedCertificateChain());
      adsap2Client.establishSession();

      Trace.logInfo(TRACE_CONTEXT, "ASMP Connection Established Successfully");
      synchronized(m_hmConnections) {
        m_hmConnections.put(adsap2Client, adsap2Key);
      }

      return adsap2Client;
    }

    public void activateObject(Object key, Object obj) {}

    public void destroyObject(Object key, Object obj) {
      // Placeholder keys, and the null handed back after a failed createSession, have no session
      // to close.
      if((obj == null) || (obj instanceof Adsap2Key)) {
        return; }

      Adsap2Client adsap2Client = (Adsap2Client)(obj);
      Adsap2Key adsap2Key = (Adsap2Key)key;

      Trace.logInfo(TRACE_CONTEXT, "Destroying ADSAP2 Connection [" + adsap2Key.getAddress() + "]");

      synchronized(m_hmConnections) {
        // Removing the client from both maps under one lock keeps a destroyed client from
        // lingering as pending deletion.
        m_hmConnections.remove(adsap2Client);
        m_hmPendingConnectionsToDelete.remove(adsap2Client);
      }

      if (adsap2Client != null) {
        try {
          adsap2Client.stopSession();
        } catch (ExceptionRequestFailed erfException) {
          Trace.logError(TRACE_CONTEXT, "Problem closing ADSAP2 Connection", erfException);
        } catch (IOException ioException) {
          Trace.logError(TRACE_CONTEXT, "Problem closing ADSAP2 Connection", ioException);
        }
      }
    }

    public boolean validateObject(Object key, Object obj) {
      // A placeholder key passes so it can still be handed out and replaced, while null fails.
      if((obj == null) || (obj instanceof Adsap2Key)) {
        return obj != null; }

      Adsap2Client adsap2Client = (Adsap2Client)(obj);
      Adsap2Key adsap2Key = (Adsap2Key)key;
      if (adsap2Client != null &&  adsap2Key != null) {
        if (adsap2Client.isSessionActive() == false)
        {
          Trace.logInfo(TRACE_CONTEXT, "ADSAP2 Connection Invalid [" + adsap2Key.getAddress() + "]");
          // Let observers know before the connection is dropped
          notifyObservers(adsap2Client);
          return false;
        }

        synchronized(m_hmConnections) {
          // Set by clearByAddress; failing here makes the pool destroy the connection instead of
          // reusing it.
          if( m_hmPendingConnectionsToDelete.get(adsap2Client) != null ) {
            Trace.logInfo(TRACE_CONTEXT, "ADSAP2 Connection marked for deletion [" + adsap2Key.getAddress() + "]");
            return false;
          }
        }
        return true;
      }
      Trace.logInfo(TRACE_CONTEXT, "Null data passed to validate, drop from pool");
      return false;
    }

    public void passivateObject(Object key, Object obj) {}

    // Want to override this to allow protected call outside of Adsap2ConnectionFactory class
    public void notifyObservers( Object oArg ) {
      // Observable delivers nothing unless its changed flag is set, so the flag is set before each
      // notification.
      setChanged();
      super.notifyObservers(oArg);
    }

  }

  /**
   * Returns either a pooled client or, when the pool hands back its placeholder key, a newly
   * connected one.
   */
  public Object borrowObject(Object key) throws UnknownHostException, IOException, ExceptionRequestFailed, Exception {
    Object obj = super.borrowObject(key);
    
    // if this the first borrow for this object, then the "obj" value will be the key object
    // and not the Adsap2Client object.  If so, then create the object and return it
    if(obj instanceof Adsap2Key) {
      try {
        obj = m_adsap2ConnectionFactory.createSession((Adsap2Key)obj);    	  
      } catch(Exception exc) {
        // Hands null back so the pool releases this borrow for the key; validateObject rejects
        // null and destroyObject ignores it, and then the original failure is rethrown.
        returnObject( key, null );
        throw exc;
      } catch(Error err) { 
        returnObject( key, null );
        throw err;
      }
    }
    
    return obj;
  }

  //expose the factory methods to attach observer
  public static void addObserver(Observer observer) {
    m_adsap2ConnectionFactory.addObserver(observer);
  }

  public static void deleteObserver(Observer observer) {
    m_adsap2ConnectionFactory.deleteObserver(observer);
  }

  /**
   * Only marks clients whose key address matches the string exactly; they stay in use until a
   * later borrow, return or eviction run fails their validation.
   */
  public static void clearByAddress(String szAddress) {
    synchronized(m_hmConnections) {

      Iterator iter = m_hmConnections.entrySet().iterator();
      while (iter.hasNext() )  {
        Map.Entry connectionEntry = (Map.Entry) iter.next();
        Adsap2Client adsap2Client = (Adsap2Client)connectionEntry.getKey();
        Adsap2Key adsap2Key = (Adsap2Key)connectionEntry.getValue();

        if (adsap2Key.getAddress().equals(szAddress)) {
          m_hmPendingConnectionsToDelete.put(adsap2Client, adsap2Key);
        }
      }
    }
  }
}
