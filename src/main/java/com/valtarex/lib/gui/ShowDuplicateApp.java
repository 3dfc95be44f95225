package com.valtarex.lib.gui;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionUserCancelled;
import com.valtarex.lib.gui.dialogs.Message;
import com.valtarex.lib.util.ResourceManager;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JFrame;

/** 
 * This class looks for copies of the intended application, and if one is
 * found, hand-shakes with the copy and asks it to show itself.
 */
public class ShowDuplicateApp extends UnicastRemoteObject implements InterfaceShowDuplicateApp
{
  public static final String CNAME = "ShowDuplicateApp";

  static ResourceManager res = 
    ResourceManager.getManager("com.valtarex.lib.util.Res");
  
// these are the instance data

  // this is my RMI registry helper
  private Registry m_rmiRegistry;

  // this is an RMI "pointer" to the existing app
  private InterfaceShowDuplicateApp m_existingAppRef = null;
  private JFrame m_jFrameApp;
  private String m_appName;

  /**
   * Constructor. 
   */
  public ShowDuplicateApp (String szAppName, JFrame jFrameApp) 
    throws RemoteException
  {
    m_jFrameApp = jFrameApp;

    // get a handle to the RMI registry

    initializeRegistry();

    // add the user's name to the application name
  
    szAppName += ":" + System.getProperty("user.name");

    // look in the registry to see if there's an app with this name
    // already registered

    if (checkForApp(szAppName))
    {
      // is the existing application running on the same DISPLAY?

      if (isSameDisplay(szAppName))
      {
        Trace.logInfo(CNAME, "Another instance of the " + szAppName +
          " application is already running on the same DISPLAY.  " +
          "Will attempt to bring it to the front, then exit.");

        showExisting(szAppName);
      }
      else
      {
        Trace.logInfo(CNAME, "Another instance of the " + szAppName + 
          " application is already running on a different DISPLAY.  " +
          "This is not allowed. Will show error popup, then exit.");

        String szErrorMsg = res.getString("ShowDuplicateApp_App_Already_Running");
        Message.show(jFrameApp, szErrorMsg);
      }
      // Both duplicate branches end the JVM with status 1 before this instance registers.
      System.exit(1);

    }
    else
    {
      // no other application found
      Trace.logInfo(CNAME, "This is the only (" + szAppName + 
                    ") running--registering it with RMI.");

      // register with RMI, using the application name
 
      registerWithRmi(szAppName);
    }
  }
  
  /**
   * Constructor. 
   */
  public ShowDuplicateApp (String szAppName, boolean exitVM) 
  throws RemoteException, ExceptionUserCancelled
  {
    // get a handle to the RMI registry
  
    initializeRegistry();
    
    // add the user's name to the application name

    szAppName += ":" + System.getProperty("user.name");
  
    // look in the registry to see if there's an app with this name
    // already registered
  
    if (checkForApp(szAppName))
    {
      // is the existing application running on the same DISPLAY?
  
      if (isSameDisplay(szAppName))
      {
        Trace.logInfo(CNAME, "Another instance of the " + szAppName +
            " application is already running on the same DISPLAY.  " +
        "Will attempt to bring it to the front, then exit.");
  
        showExisting(szAppName);
      }
      else
      {
        Trace.logInfo(CNAME, "Another instance of the " + szAppName + 
            " application is already running on a different DISPLAY.  " +
          "This is not allowed. Will show error popup, then exit.");
  
        String szErrorMsg = res.getString("ShowDuplicateApp_App_Already_Running");
        // This constructor has no frame, so the popup has no parent.
        Message.show(null, szErrorMsg);
      }
      
      // When exitVM is false, the caller gets ExceptionUserCancelled and must stop startup itself.
      if (exitVM)
      {
        System.exit(1);
      }
      else
      {    
        throw new ExceptionUserCancelled();
      }
    }
    else
    {
      // no other application found, register with RMI using the application name
      registerWithRmi(szAppName);
    }
  }
  
  /**
   * Indicate that I am alive.
   */
  public boolean isAlive()
    throws RemoteException
  {
    Trace.logInfo(CNAME + ":isAlive", "Process is alive.");
    return true; // I am alive
  }

  /**
   * Show the main window.
   * This signals that a new instance of the application
   * is trying to start up, so need to bring this one
   * to the front.
   */
  public void show()
    throws RemoteException
  {
    Trace.logInfo(CNAME + ":show", "show() was invoked on existing application frame.");

    // The frame may be null, because the second constructor never sets it.
    if ( m_jFrameApp != null ) {
	    // A frame that is not visible is left hidden. Only a visible frame is restored or brought
	    // forward.
	    if (m_jFrameApp.isVisible())
	    {
	      // if it's a minimized frame, then set it to normal state (restore it), otherwise,
	      // show it on top
	      if ( m_jFrameApp.getState() == Frame.ICONIFIED ) {
	          m_jFrameApp.setState(Frame.NORMAL);
	      } else {
	    	  m_jFrameApp.show();
	      }
	      m_jFrameApp.requestFocus();
	    }
    }
  }

  /**
   * Get a system property string.
   */
  public String getProperty(String szKey)
    throws RemoteException
  {
    // The other instance calls this to read this instance's DISPLAY value for comparison.
    return System.getProperty(szKey);
  }

  /**
   * Remove this application's entry from the RMI registry.
   */
	public void Unregister() {
		Trace.logInfo(CNAME + ":show", "Unregister the app: " + m_appName);
		try {
			if ( m_appName != null && m_rmiRegistry != null ) {
				// The name must be built exactly as in registerWithRmi, because the registry
				// matches the full URL string.
				String szRmiName = buildUrl("localhost", Registry.REGISTRY_PORT, m_appName);
				m_rmiRegistry.unbind(szRmiName);
				Trace.logInfo(CNAME + ":registerWithRmi",
						"Application (" + m_appName + ") has been unregistered with RMI registry.");
			}
        } catch( Exception e ) {
			Trace.logError(CNAME + ":registerWithRmi", "Exception: " + e.getMessage() +
				" trying to unregister application (" + m_appName + ") with RMI registry.", e);
		}
	}
  
  /**
   * Create the RMI registry, or get a handle to it if it already exists.
   */
  private void initializeRegistry()
    throws RemoteException
  {
    // Both registry sockets get a 5 second read timeout (5 * 1000 ms), so a hung peer cannot block
    // startup indefinitely.
    TimeoutFactory tf = new TimeoutFactory(5);
    try
    {
      // The first instance on the host owns the registry inside its own JVM. Creation fails when
      // the port is already taken, which is taken to mean another instance created it.
      m_rmiRegistry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT, tf, tf);
    }
    catch (RemoteException e1)
    {
      // the registry already existed, so ignore this and get a registry 
      // handle to it

      Trace.logInfo(CNAME + ":initializeRegistry", "RemoteException: " +
        e1.getMessage() + ".  Failed to create registry on this host and port=" +
        Registry.REGISTRY_PORT + "; assuming it already exists."
      );
      try
      {
        // Getting the registry only builds a stub, so an unreachable registry usually shows up
        // later in lookup or rebind rather than here.
        m_rmiRegistry = LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT, tf);
      }
      catch (RemoteException e2)
      {
        Trace.logError(CNAME + ":initializeRegistry", "RemoteException: " + 
          e2.getMessage() + "; failed to get registry on this host and port=" +
          Registry.REGISTRY_PORT + ".", e2
        );
        throw e2;
      }
    }
  }

  /**
   * Look in the registry - see if there's already an application
   * registered with that name.
   */
  private boolean checkForApp(String szAppName)
  {
    boolean bIsDuplicate = false;

    // do an RMI lookup to see if the app is running

    m_existingAppRef = (InterfaceShowDuplicateApp) lookup(szAppName);

    // The reference is null for any lookup failure, including a name that is not bound.
    if (m_existingAppRef == null)
    {
      Trace.logInfo(CNAME + ":checkForApp", "Unable to find application (" + szAppName + 
          ") using RMI registry on this host and port=" +
          Registry.REGISTRY_PORT + ".");
    }
    else
    {
      // other instance found
        
      Trace.logInfo(CNAME + ":checkForApp", "Found application (" + szAppName + 
        ") using RMI registry.  Checking if it's running...");

      try
      {    
        // A stale binding left by a dead instance can still be looked up, but the call fails. It
        // then counts as not running, and rebind later replaces the binding.
        bIsDuplicate = m_existingAppRef.isAlive();
      }
      catch (RemoteException e)
      {
        Trace.logInfo(CNAME + ":checkForApp", "RemoteException:  [" + e.getMessage() +
          "].  Unable to talk to application (" + szAppName + 
          ").  Assuming it's not running.");
      }
    }

    return(bIsDuplicate);
  }

  /**
   * Signal the existing application to pop up.
   */
  private void showExisting(String szAppName)
  {  
    // The reference is non-null here, because checkForApp only returns true after isAlive
    // succeeded on it.
    try
    {
      // tell the other app to "show"
      m_existingAppRef.show();
    }
    catch (RemoteException e)
    {
      Trace.logError(CNAME + ":showExisting", "RemoteException: " + e.getMessage() + 
      " calling remote show method of existing application (" + szAppName + ").", e
      );
    }
  }

  /**
   * Get the values of the DISPLAY environment variables for this
   * application and for the application that we located using RMI.
   * Then see if they are the same.  Return false on an exception.
   */
  private boolean isSameDisplay(String szAppName)
  {  
    boolean bSameDisplay = false;
  
    try
    {
      String szCurrentDisplay = System.getProperty("lax.nl.env.DISPLAY");
      String szExistingDisplay = m_existingAppRef.getProperty("lax.nl.env.DISPLAY");

      // Only two non-null values that differ count as different displays. If either value is
      // missing, the displays count as the same.
      if ((szCurrentDisplay != null) && (szExistingDisplay != null) && 
          (!szCurrentDisplay.equals(szExistingDisplay)))
      {
        bSameDisplay = false;
      }
      else
      {
        bSameDisplay = true;
      }

      Trace.logInfo(CNAME + ":isSameDisplay", "isSameDisplay returning (" + 
        bSameDisplay + "). Current DISPLAY=" + szCurrentDisplay + 
        ", Existing DISPLAY=" + szExistingDisplay
      );
    }
    catch (RemoteException e)
    {
      Trace.logError(CNAME + ":isSameDisplay", "RemoteException: " + e.getMessage() + 
      " calling remote getProperty method for property=lax.nl.env.DISPLAY of existing application (" + szAppName + ").", e
      );
    }

    // False is also returned after a RemoteException, which leads the caller to the error popup
    // rather than to showExisting.
    return(bSameDisplay);
  }

  /**
   * Register this application instance with the RMI registry under the
   * specified name.
   */
  private boolean registerWithRmi(String szAppName)
  {
    boolean bRegistered = true;

    try
    { 
      String szRmiName = buildUrl("localhost", Registry.REGISTRY_PORT, szAppName);
      // rebind replaces any existing binding under this name instead of failing.
      m_rmiRegistry.rebind(szRmiName, this);
      Trace.logInfo(CNAME + ":registerWithRmi", "Application (" + szAppName + 
          ") has been registered with RMI registry.");
      // The name is recorded only after a successful rebind, so Unregister does nothing if
      // registration failed.
      m_appName = szAppName;
    }
    catch (Exception e)
    {
      bRegistered = false;
      Trace.logError(CNAME + ":registerWithRmi", "Exception: " + e.getMessage() + 
          " trying to register application (" + szAppName + 
          ") with RMI registry.  WARNING: This application instance will be allowed " +
          "to start, but duplicate application checking will not work properly with " +
          "it (i.e., if a another instance of the application is started, it will also " +
          "be allowed to start.", e
      );
    }

    return (bRegistered);
  }

  /**
   * Look up an RMI object in the RMI registry.
   */
  private Remote lookup(String szAppName)
  {
    Remote remoteObject = null;
    String szRmiName = buildUrl("localhost", Registry.REGISTRY_PORT, szAppName);

    // lookup the RMI "name" in the registry
    try
    {
      remoteObject = m_rmiRegistry.lookup(szRmiName);
    }
    catch (Exception e)
    {
      remoteObject = null;
      Trace.logInfo(CNAME + ":lookup", "Exception: " + e.getMessage() + 
          " from m_rmiRegistry.lookup for name (" + szRmiName + ").");
    }
    return remoteObject;
  }

  /**
   * Build an RMI URL.  Defaults for the hostname and port will be used
   * if the passed values are invalid.
   */
  private String buildUrl(String szHost, int nPort, String szName)
  {
    if ((szHost == null) || (szHost.trim().length() == 0))
    {
      szHost = "localhost";
    }

    // A port of zero or below falls back to the default registry port, 1099.
    if (nPort <= 0)
    {
      nPort = Registry.REGISTRY_PORT;
    }

    return("rmi://" + szHost + ":" + nPort + "/" + szName);
  }

  /** 
   * Private class for handling timeouts.
   */
  private static class TimeoutFactory extends RMISocketFactory
  {
    private int timeout;
    
    public TimeoutFactory(int timeout) { this.timeout = timeout; }
    public Socket createSocket(String host, int port)
      throws IOException
    {
      Socket ret = getDefaultSocketFactory().createSocket(host, port);
      // setSoTimeout takes milliseconds. A read that waits too long fails, and the caller sees it
      // as a RemoteException.
      ret.setSoTimeout(timeout*1000);
      return ret;
    }
  
    public ServerSocket createServerSocket(int port)
      throws IOException
    {
      // The registry created here listens only on the loopback address, so only processes on this
      // host can reach it. A backlog of 0 means the ServerSocket default is used.
      return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }
  }
}
