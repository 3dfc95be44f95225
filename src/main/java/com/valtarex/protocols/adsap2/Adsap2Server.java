package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An implementation of an ADSAP2 Server. Meant to be used by an application using
 * this library, i.e. some part of a kvm device. Settings such as the port and
 * ciphers can only be changed while the service is not active; stop the service,
 * apply the settings and start it again.
 */
public class Adsap2Server implements InterfaceAdsap2, Runnable{
    private static final String TRACE_CONTEXT = "Adsap2Server";
    
    /**
     * Read once here and again for each connection in the connection's run(); the first character
     * selects the enabled protocols.
     */
    private static String SSL = System.getProperty("ENABLESSLV3","0"); // selects which SSL/TLS protocols are enabled, "0" enables only TLSv1.3 and TLSv1.2

    /**
     * Reference to the request handler for this server.
     */
    InterfaceAdsap2RequestHandler m_RequestHandler = null;   
    
    /**
     * Reference to the array of private keys for this interface.
     */
    private ArrayList<PrivateKey> m_alPrivateKeys = null;
    
    /**
     * Reference to the array of certificate chains for this interface.
     */
    private ArrayList<X509Certificate[]> m_alX509certChains = null;
    
    /**
     * Port ADSAP will listen on for connections
     */
    private int m_nPort = 3871;
    
    /**  
     * A list of ciphers to use for the ADSAP2 communication.
     */
    private String[] m_aszCiphers = Adsap2Server.ADSAP2_CIPHERS;
    
    /**
     * The inactivity timeout value in milliseconds to be used, will close the
     * connection if no activity occurs within this time frame.
     */
    private long m_lInactivityTimeout = Long.parseLong(System.getProperty("Adsap2Server.InactivityTimeout","60000"));
    
    /**
     * Thread to be used for accepting connections.
     */
    private Thread m_tAcceptConnections = null;
            
    /**
     * Used to make sure the thread has started/completed execution
     */
    protected final ExecutionMonitor m_AcceptMonitor = new ExecutionMonitor();
    
    /**
     * Socket used to listen for and handle connections.
     */
    private ServerSocket m_ServerSocket = null;    
    
    /**
     * Reference to the connection monitor thread.
     */
    private MonitorConnections m_MonitorConnections = null;
    
    /**
     * Vector of Adsap2Connections, 1 per request handler thread, that are
     * presently servicing connections.
     */
    private Vector m_vConnections = new Vector();
    
    /**
     * Creates a new ADSAP2 Server with the private key and certificate chain to be used.
     * @param alPrivateKeys The lists of the private keys used to identity the server to its clients.
     * @param alX509certChains The certificate chains, one per private key, used to identity the server to its clients.
     * @param requestHandler The request handler to be used for processing requests.
     * @throws ExceptionRequestFailed If the private keys and certificates are not of the same length.
     */
    public Adsap2Server(ArrayList<PrivateKey> alPrivateKeys,
                        ArrayList<X509Certificate[]> alX509certChains,  
                        InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed{
        // Keys and certificate chains are paired by index, so both lists must have the same
        // length. They are copied so later changes to the caller's lists do not affect the server.
        if(alPrivateKeys.size() != alX509certChains.size()){
            Trace.logError(TRACE_CONTEXT, "Private Key array nad Certificate array must be the same size.");
            throw(new ExceptionRequestFailed());
        }
        m_alPrivateKeys = new ArrayList<PrivateKey>();
        m_alPrivateKeys.addAll(alPrivateKeys);
        m_alX509certChains = new ArrayList<X509Certificate[]>();
        m_alX509certChains.addAll(alX509certChains);

        m_RequestHandler = requestHandler;
    }
    
    /**
     * Creates a new ADSAP Server with the private key and certificate chain to be used.
     * @param privateKey The private key used to identity the server to its clients.
     * @param x509certChain The certificate chain used to identity the server to its clients.
     * @param requestHandler The request handler to be used for processing requests.
     */
    public Adsap2Server(PrivateKey privateKey, 
                        X509Certificate[] x509certChain,  
                        InterfaceAdsap2RequestHandler requestHandler){
        m_alPrivateKeys = new ArrayList<PrivateKey>();
        m_alPrivateKeys.add(privateKey);
        m_alX509certChains = new ArrayList<X509Certificate[]>();
        m_alX509certChains.add(x509certChain);

        m_RequestHandler = requestHandler;
    }
    
    /**
     * Set's the port on which ADSAP will listen for connections.
     * @param nPort The port number on which ADSAP will listen.
     * @throws ExceptionRequestFailed If the settings cannot be changed.
     */
    public void setPort(int nPort) throws ExceptionRequestFailed{
        if(isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Unable to set port. Service already in progress");
            throw(new ExceptionRequestFailed());
        }
        m_nPort = nPort;
    }
    
    /**
     * Set the set of ciphers which will be used for defining the level of security
     * being used in the ADSAP protocol. The ciphers must be an array of cipher
     * suite names.
     * 
     * @param aszCiphers A list of cipher suites to be used for security level
     * ranging from strong to weak. 
     * @throws ExceptionRequestFailed If the settings cannot be changed.
     */
    public void setCiphers(String[] aszCiphers) throws ExceptionRequestFailed{
        if(isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Unable to set ciphers. Service already in progress");
            throw(new ExceptionRequestFailed());
        }
        m_aszCiphers = aszCiphers;
    }
    
    /**
     * Set the inactivity timeout for any ADSAP connection. Anytime a request
     * goes un-processed for this amount of time, the connection is terminated.
     * @param lInactivityTimeout The timeout value in milliseconds.
     * @throws ExceptionRequestFailed If the settings cannot be changed.
     */
    public void setInactivityTimeout(long lInactivityTimeout) throws ExceptionRequestFailed{
        if(isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Unable to set inactivity timeout. Service already in progress");
            throw(new ExceptionRequestFailed());
        }
        m_lInactivityTimeout = lInactivityTimeout;
    }
    
    /**
     * Sets the request handler for any ADSAP connection.
     * @param requestHandler Request handler to use for dealing with ADSAP requests
     * @throws ExceptionRequestFailed If the settings cannot be changed.
     */
    public void setRequestHandler(InterfaceAdsap2RequestHandler requestHandler) throws ExceptionRequestFailed{
        if(isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Unable to set request handler. Service already in progress");
            throw(new ExceptionRequestFailed());
        }
        m_RequestHandler = requestHandler;
    }
    
    /** 
     * @return The status of the ADSAP2 threads, either still active or not.
     */
    public synchronized boolean isServiceActive(){
        // Active while either the accept thread or the server socket still exists; both are
        // cleared only at the end of the accept thread.
        if(m_tAcceptConnections == null &&
           m_ServerSocket == null){
            return(false);
        }
        return(true);
    }
    
    /**
     * Stop the ADSAP2 service running.
     */
    public synchronized void stopService(){
        Trace.logInfo(TRACE_CONTEXT, "Stopping the ADSAP2 Server Service.");
        // Now stop any threads which are listening
        Thread tAcceptConnections = m_tAcceptConnections;
        m_tAcceptConnections = null;
        if(tAcceptConnections != null){
            tAcceptConnections.interrupt();
        }
        // Did the thread interrupt work? close this to be certain.
        closeServerSocket();
        // Now for all intents and purposes the thread should die, lets sit
        // here until we are done.
        if(tAcceptConnections != null){
            Trace.logInfo(TRACE_CONTEXT, "Waiting for Service to Stop.");
            try{
                // Waits for the whole finally block in run(), including stopping every connection
                // and calling serverStopped(). That block calls none of this object's synchronized
                // methods, so holding the lock here does not stall it.
                tAcceptConnections.join();
            }catch(InterruptedException iException){
                Trace.logError(TRACE_CONTEXT, "join() interrupted, lets continue", iException);
            }
        }
        // Server should be stopped at this point
        Trace.logInfo(TRACE_CONTEXT, "ADSAP2 Service Stopped.");
    }
    
    /**
     * Start the ADSAP2 service running.
     * @throws ExceptionRequestFailed When the ADSAP service cannot be started
     * for any reason.
     */
    public synchronized void startService() throws ExceptionRequestFailed{
        if(isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Service already in progress, cannot start another.");
            throw(new ExceptionRequestFailed());
        }
        // All properties should be set now, lets start listening for some connections.
        Trace.logInfo(TRACE_CONTEXT, "Starting ADSAP2 Service.");
        // Clears the flags left by an earlier run, otherwise the wait below would return at once.
        m_AcceptMonitor.reset();
        m_tAcceptConnections = new Thread(this, "ADSAP2 Server");
        m_tAcceptConnections.start();       
        // This never blocks forever. run() signals start-up either after the server socket is
        // bound or, if it exits early (no request handler, bind failure), through
        // executionComplete(), which also marks start-up complete.
        m_AcceptMonitor.waitUntilStartupComplete();
        // The accept thread clears both when it could not listen
        if(!isServiceActive()){
            Trace.logError(TRACE_CONTEXT, "Service could not be started.");
            throw(new ExceptionRequestFailed());
        }
    }
    
    /**
     * Closes the server socket being used by this application.
     */
    private void closeServerSocket(){
        // A local copy, because the accept thread's finally block sets the field to null
        // concurrently.
        ServerSocket serverSocket = m_ServerSocket;
        if(serverSocket == null){
            // We're already closed
            Trace.logInfo(TRACE_CONTEXT, "Socket already closed or being closed.");
            return;
        }
        try{
            Trace.logInfo(TRACE_CONTEXT, "Closing Server Socket.");
            serverSocket.close();
        }catch(IOException ioException){
            Trace.logError(TRACE_CONTEXT, "Unable to close server socket", ioException);
        }        
    } 
    
//------------------- BEGIN LISTEN AND DISPATCH REQUESTS   
    
    /**
     * Removes the Adsap2Connection from the Vector of connections being managed
     * by this server.
     * @param connection The Adsap2Connection to be removed.
     */
    public void removeConnection(Adsap2Connection connection){
        m_vConnections.remove(connection);
        Trace.logInfo(TRACE_CONTEXT, "Connection Removed. Current number of connections: "+m_vConnections.size());
        // Need to suspend the thread till it is needed, its just wasting cpu
        // cycles otherwise.
        if(m_vConnections.size() <= 0){
            if(m_MonitorConnections != null){
                m_MonitorConnections.suspendThread();
            }            
        }
    }
    
    /**
     * Adds the Adsap2Connection to the Vector of connections being managed
     * by this server.
     * @param connection The Adsap2Connection to be added.
     */
    public void addConnection(Adsap2Connection connection){
        m_vConnections.add(connection);
        Trace.logInfo(TRACE_CONTEXT, "Connection Added. Current number of connections: "+m_vConnections.size());
        // Lets make sure the thread that is managing connections is active
        // now that at least one connection is active and needs its activity
        // to be managed.
        if(m_MonitorConnections != null){
            m_MonitorConnections.resumeThread();
        }
    }
    
    /**
     * Manages inactive connections, terminates a connection if its inactivity
     * time exceeds the inactivity timeout property set for this server.
     */
    private void processInactiveConnections(){
        Adsap2Connection connection = null;
        long lCurrentTime = System.currentTimeMillis();
        // A copy, since stopping a connection removes it from the list
        Enumeration e = ((Vector)m_vConnections.clone()).elements();
        while(e.hasMoreElements()){
            connection = (Adsap2Connection)e.nextElement();
            // Strictly greater: with a 60000 ms timeout, a connection last active at 1000 is kept
            // at 61000 and dropped at 62000.
            if((lCurrentTime - connection.getLastActivityTime()) > m_lInactivityTimeout){
                // Drop this connection due to inactivity
                Trace.logInfo(TRACE_CONTEXT, "Dropping connection due to inacitivity.");
                connection.stopConnection();
            }
        }        
    }
    
    /**
     * Accepts connections and hands each one to its own Adsap2Connection.
     */
    public void run(){
        try{
            // Nothing can be served without a request handler.
            if(m_RequestHandler == null){
                Trace.logError(TRACE_CONTEXT, "No request handler specified.");
                return;
            }
            // Start the thread that drops inactive connections.
            m_MonitorConnections = new MonitorConnections(m_lInactivityTimeout);
            m_MonitorConnections.start();
            // Go to sleep since its not needed at the moment
            m_MonitorConnections.suspendThread();
        
            // Bound before start-up is signalled, so startService() sees the socket and treats the
            // service as active.
            m_ServerSocket = new ServerSocket(m_nPort);            
            // notify that start up is complete
            m_AcceptMonitor.startupComplete();
            
            Socket tcpClientSocket = null;
            // Ends when stopService() clears the field; an accept failure (including the one
            // caused by closing the socket) ends it through the catch below.
            while(m_tAcceptConnections == Thread.currentThread()){
                Trace.logInfo(TRACE_CONTEXT , "Waiting to accept a connection...");
    
                tcpClientSocket = m_ServerSocket.accept();
                // Lets create this connection and let it (when it starts) and
                // manage itself.
                new Adsap2Connection(tcpClientSocket);
            }            
        }catch(IOException ioException){
            Trace.logError(TRACE_CONTEXT, "Unable to create socket or accept connection, connection closed.", ioException);
        }finally{
            // The thread is done, all i need to do is clean it up, lets make sure
            // the socket is closed just to be sure.
            m_tAcceptConnections = null;
            closeServerSocket();
            m_ServerSocket = null;
            
            // Good idea to not leave this thread lying around, lets try to kill
            // it in its tracks.
            if(m_MonitorConnections != null){
                m_MonitorConnections.stopThread();
            } 
            m_MonitorConnections = null;
            
            // Okay, stop all the connection threads that were servicing requests.
            while(m_vConnections.size() > 0){
                try{
                    // Keep doing this until everyone gets the point that we're
                    // closing up shop.
                    Adsap2Connection connection = (Adsap2Connection)m_vConnections.remove(0);
                    connection.stopConnection();
                }catch(ArrayIndexOutOfBoundsException aioobException){
                    // This is possible, the connection went away on us before
                    // we could get to it.
                    Trace.logInfo(TRACE_CONTEXT, "Looks like connection went away on us...");
                }
            }
            m_vConnections.clear();       

            // Called on every exit of the accept thread once it has started, including a bind
            // failure.
            if(m_RequestHandler != null){
                // Let the request handler know the server has stopped.
                m_RequestHandler.serverStopped();
            }
            
            // Mark thread as complete
            m_AcceptMonitor.executionComplete();
        }        
    }
    
    /**
     * A nifty little handler for managing all the threads running an 
     * Adsap2Connection.
     *
     */
    private class MonitorConnections extends ThreadContinuous{
        private static final String TRACE_CONTEXT = "MonitorConnections";
        private boolean m_bThreadSuspended = false;
        
        /**
         * Creates a new thread for monitoring conditions.
         * @param lDelayTime How frequently this thread should try to do something. 
         */
        MonitorConnections(long lDelayTime){
            super(lDelayTime);            
        }
        
        /**
         * The potential task this thread performs.
         */
        protected void performTask(){
            // Only check for inactive connections while not suspended.
            if(!m_bThreadSuspended){
                processInactiveConnections();
            }
        }       
        
        /**
         * Suspends the activity of this thread, usually done if there is nothing to
         * process at the moment.
         */
        public void suspendThread(){
            Trace.logInfo(TRACE_CONTEXT, "Thread suspended.");
            m_bThreadSuspended = true;
        }      

        /**
         * Resumes the activity of this thread, usually done whenever there is work 
         * to be done.
         */ 
        public void resumeThread(){
            Trace.logInfo(TRACE_CONTEXT, "Thread resumed.");
            m_bThreadSuspended = false;
        }
    }
     
    private class Adsap2Connection implements Runnable{
        private static final String TRACE_CONTEXT = "Adsap2Connection";
        /**
         * Reference to the SSL connections being used by this object
         */
        private SSLSocket m_sslsClient = null;
        /**
         * Reference to the TCP connection from the SSL object being used by this object
         */
        private Socket m_sClientTcp = null;
        
        /**
         * Thread that is handling requests for the connection
         */
        private Thread m_tRequestHandler = null;
        
        /**
         * Last activity on this connection, used as a means of determining if 
         * this connection is inactive. There is a fixed time being used that
         * the user can set which determines when this client should be dropped.
         */
        private long m_lLastActivity = System.currentTimeMillis();
        
        /**
         * Creates a new connection that can use the input and output streams of
         * the socket connection
         * @param sClientTcp The client's connection this object will be talking to.
         */
        public Adsap2Connection(Socket sClientTcp){
            // Registered before its thread starts, so a stop by the server or the monitor can
            // always find and remove it.
            m_sClientTcp = sClientTcp;
            // Add this to the list of connections that we have active so that 
            // if we want to close all connections we can.
            addConnection(this);            
            // Okay, ready to start servicing requests
            startConnection();
        }
        
        /**
         * Returns when activity was last detected on the connection.
         * @return A long representing the time (in milliseconds since midnight
         * Jan 1, 1970) of when the last activity occured.
         */
        public synchronized long getLastActivityTime(){
            return(m_lLastActivity);
        }
        
        /**
         * Update the last activity time, call it when whenever this connection
         * receives a unique request.
         */
        private synchronized void updateLastActivityTime(){
            m_lLastActivity = System.currentTimeMillis();
        }
        
        /**
         * Let's get this connection started (fired up and ready to go).
         */
        private void startConnection(){
            if(m_tRequestHandler != null){
                // Connection has already been started, lets not start it again
                Trace.logError(TRACE_CONTEXT, "Connection already started.");
                return;
            }
            m_tRequestHandler = new Thread(this, "Adsap2Connection ["+m_sClientTcp.getInetAddress().getHostAddress()+":"+m_sClientTcp.getPort()+"]");
            m_tRequestHandler.start();
        }
        
        /**
         * The connection is going down (bad or dead).
         */
        public void stopConnection(){
            if(m_tRequestHandler == null){
                // Connection has already been stopped, lets not stop it again
                Trace.logInfo(TRACE_CONTEXT, "Connection already stopped.");
                return;
            }
            Thread tRequestHandler = m_tRequestHandler;
            // Setting this to null is the best way to tell the handler to exit.
            m_tRequestHandler = null;
            
            if(tRequestHandler != null){
                tRequestHandler.interrupt();
            }
            
            // Close the SSL socket if there is one, otherwise the plain TCP socket.
            if(m_sslsClient != null){
                try{
                    m_sslsClient.close();
                }catch(IOException ioException){
                    Trace.logError(TRACE_CONTEXT, "Problem closing SSL/TCP socket while stopping connection", ioException);
                }
            }else if(m_sClientTcp != null){
                try{
                    m_sClientTcp.close();
                }catch(IOException ioException){
                    Trace.logError(TRACE_CONTEXT, "Problem closing TCP socket while stopping connection", ioException);
                }
            }
            m_sslsClient = null;
            m_sClientTcp = null;
            // May suspend the monitor when this was the last connection.
            removeConnection(this);
        }
   
        /**
         * The actual thread that will handle requests for the connection.
         */
        public void run(){
            // We need to create the SSL object from the TCP socket connection
            Adsap2Session adsap2Session = null;
            // If the connection was stopped before this thread got here, setup is skipped and the
            // request loop below exits at once, so the null session is never used.
            if(m_tRequestHandler == Thread.currentThread()){
                String szRemoteIp = m_sClientTcp.getInetAddress().getHostAddress();
                // Get the certificates trusted for the remote peer.
                X509Certificate[] ax509cTrustedCerts = m_RequestHandler.getCertificates(szRemoteIp);
                SSLSocketFactory sslssFactory = null;
                int i=0;

                
                // The peer's key length is taken from the first trusted certificate; a key that is
                // not RSA keeps the default of 1024.
                PublicKey pkUnit = ax509cTrustedCerts[0].getPublicKey();
                int unitCertsLength = 1024;
                try 
                {
                    // A key of another kind keeps the default length
                    RSAPublicKey rsaPk = (RSAPublicKey) pkUnit;
                	unitCertsLength = rsaPk.getModulus().bitLength();
                }
                catch (Exception e) 
                {
                }
                
                
                // Re-read for every connection, so a change to the property applies to the next
                // connection without restarting the service. Only the first character counts, so
                // "12" selects the same protocols as "1".
                SSL = System.getProperty("ENABLESSLV3","0");
                char ssl = SSL.charAt(0);
                Trace.logInfo(TRACE_CONTEXT, "ADSAP2 setEnabledCipherSuites SSL=" + SSL);
                
                // Tries our key/chain pairs in order and uses the first one whose socket can be
                // created. For example, with a 2048-bit peer key and our keys of 1024 and 2048
                // bits, pair 0 is skipped and pair 1 is used.
                while(i<m_alPrivateKeys.size())
                {
                    try
                    {
                    	
                		int systemCertslength = 1024;
                		try 
                        {
                            RSAPublicKey rsaPk2 = (RSAPublicKey) m_alX509certChains.get(i)[0].getPublicKey();
    	                	systemCertslength = rsaPk2.getModulus().bitLength();
                        }
                        catch (Exception e) 
                        {
                        }
                		// Only a peer key of exactly 2048 bits filters our keys; a peer key of any
                		// other length, such as 4096 bits, accepts any of our pairs.
                		if(unitCertsLength == 2048 && systemCertslength != 2048)
                		{
                            // A 2048 bit peer key needs a 2048 bit key of ours, try the next one
                            i++;
                            continue;
                		}
                		
                        sslssFactory = SSLHelper.getSSLSocketFactory(m_alPrivateKeys.get(i), m_alX509certChains.get(i), ax509cTrustedCerts);
	                    // autoClose true ties the TCP socket's lifetime to the SSL socket, which
	                    // stopConnection() relies on when it closes only the SSL socket.
	                    m_sslsClient = (SSLSocket) sslssFactory.createSocket(m_sClientTcp, szRemoteIp, m_sClientTcp.getPort(), true);
                        
	                    // '0' and any unlisted character allow TLSv1.3 and TLSv1.2; '1' adds
	                    // TLSv1.1; '3' adds TLSv1.1 and TLSv1; '2' also adds SSLv3; '4' to '6'
	                    // leave the socket's defaults.
	                    switch(ssl)
	                    {
	                    case '0':
	                        m_sslsClient.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2"});
	                        break;
	                    case '1':
	                        m_sslsClient.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2","TLSv1.1"});
	                        break;
	                    case '2':
	                        m_sslsClient.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2","TLSv1.1","TLSv1","SSLv3"});
	                        break;
	                    case '3':
	                        m_sslsClient.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2","TLSv1.1","TLSv1"});
	                        break;
	                    case '4': // keep the socket's default protocols
	                    	break;
	                    case '5': // keep the socket's default protocols
	                        break;
	                    case '6': // keep the socket's default protocols
	                        break;
	                    default:
	                        m_sslsClient.setEnabledProtocols(new String[]{"TLSv1.3","TLSv1.2"});
	                        break;
	                    }
                        
	                    // Leaves the key loop, not just the switch.
	                    break; // key used successfully, no need to go through the rest of the keys
                    }
                    catch (IOException ioException) 
                    {
                        Trace.logError(TRACE_CONTEXT, "Unable to create SSL Client Socket for key " + i, ioException);
                        i++;
                    }
                }
                // Reached when every pair was skipped for key length or failed to create a socket.
                if(m_sslsClient == null)
                {
                    Trace.logError(TRACE_CONTEXT, "Unable to create SSL Client Socket for key, tried all key combos");
                    stopConnection();
                    return;
                }

                // Used to create the object, no longer needed.
                m_sClientTcp = null;
                               
                /*
                *Set some socket properties
                */
                m_sslsClient.setEnabledCipherSuites(m_aszCiphers);
                m_sslsClient.setEnableSessionCreation(true);
                m_sslsClient.setNeedClientAuth(true);
                m_sslsClient.setUseClientMode(false);
        
                try{
                    Trace.logInfo(TRACE_CONTEXT, "Creating Session to use for handling requests");
                    adsap2Session = new Adsap2Session(m_sslsClient);
                    adsap2Session.startSession();
                }catch(Exception exception){
                    Trace.logError(TRACE_CONTEXT, "Unable to create a session.", exception);
                    // Without a session there is nothing to serve, stop this connection.
                    stopConnection();
                    return;
                }
            }
            // Ok, lets start processing requests and sending up responses
            // every other thread is meant to take care of itself
            updateLastActivityTime();
            // Exits once stopConnection() on another thread (the monitor or the server shutting
            // down) clears m_tRequestHandler.
            while(m_tRequestHandler == Thread.currentThread()){
                Trace.logInfo(TRACE_CONTEXT, "Waiting for Next Request to Process...");
                try{
                    adsap2Session.processRequest(m_RequestHandler);
                    // The time is updated only after a request completes, so one request that
                    // blocks longer than the inactivity timeout gets the connection dropped.
                    updateLastActivityTime();
                }catch(ExceptionRequestFailed erfException){
                    Trace.logError(TRACE_CONTEXT, "Failure encountered while processing a request", erfException);
                    stopConnection();
                    return;
                }catch(ExceptionNotSupported ensException){
                    // Unsupported requests really do need to be bailed on.
                    Trace.logError(TRACE_CONTEXT, "Unsupported Request received.", ensException);
                    stopConnection();
                    return;
                }catch(IOException ioException){
                    Trace.logError(TRACE_CONTEXT, "Unable to process the request.", ioException);
                    stopConnection();
                    return;
                }
            }
        }        
    }    
    
    /**
     * Allows for knowing the execution state of the accept thread, used for
     * startup and shutdown sequences.
     */
    private class ExecutionMonitor {
        /**
         * Let's us know if the accept thread has completed startup procedures or not.
         */
        private boolean m_bStartupComplete = false;
        
        /**
         * Let's us know if the accept thread has completed execution and is terminating.
         */
        private boolean m_bExecutionComplete = false;
        
        public ExecutionMonitor(){            
        }
        
        /**
         * Forgets an earlier start-up and execution, before the accept thread
         * is started again.
         */
        public synchronized void reset(){
            m_bStartupComplete = false;
            m_bExecutionComplete = false;
        }
        
        /**
         * Will block the current thread until the thread we are monitoring 
         * execution information for has actually completed its startup 
         * procedure.
         */
        public synchronized void waitUntilStartupComplete(){
            // Keep doing this till we know that the startup is complete
            Trace.logInfo(TRACE_CONTEXT, "Checking if Start-up Completed.");
            // Looping on the flag guards against spurious wake-ups. Interrupts are logged and the
            // wait continues, so only startupComplete() or executionComplete() releases the
            // caller.
            while(!m_bStartupComplete){
                try{
                    Trace.logInfo(TRACE_CONTEXT, "Waiting for Start-up to complete.");
                    // Okay, lets block this thread.
                    wait();
                }catch(InterruptedException iException){
                    // We were interrupted, well lets go back and let them 
                    // interrupt us again if they want to.
                    Trace.logInfo(TRACE_CONTEXT, "Wait on Start-up Interrupted...");
                }
            }
            Trace.logInfo(TRACE_CONTEXT, "Done waiting for Start-up to complete.");
        }
        
        /**
         * Will block the current thread until the thread we are monitoring 
         * execution information for has actually completed all of its 
         * activities.
         */
        public synchronized void waitUntilExcecutionComplete(){
            // Keep doing this till we know that the execution is complete
            Trace.logInfo(TRACE_CONTEXT, "Checking if Execution Completed.");
            while(!m_bExecutionComplete){
                try{
                   Trace.logInfo(TRACE_CONTEXT, "Waiting for execution to complete.");
                    // Okay, lets block this thread.
                    wait();
                }catch(InterruptedException iException){
                    // We were interrupted, well lets go back and let them 
                    // interrupt us again if they want to.
                    Trace.logInfo(TRACE_CONTEXT, "Wait on execution Interrupted...");
                }
            }
            Trace.logInfo(TRACE_CONTEXT, "Done waiting for execution to complete.");
        }
     
        /**
         * Marks that the accept thread has completed its startup operations.
         * This function will unblock any threads that are waiting on
         * waitUntilStartupComplete().
         */
        public synchronized void startupComplete(){
            Trace.logInfo(TRACE_CONTEXT, "Marking Start-up completed");
            m_bStartupComplete = true;
            // Lets get everyone who is waiting on us to finish our startup
            // procedures that it's okay to proceed.
            notifyAll();
        }
    
        /**
         * Marks that the accept thread has completed its execution operations.
         * This function will unblock any threads that are waiting on
         * waitUntilExcecutionComplete().
         */
        public synchronized void executionComplete(){
            Trace.logInfo(TRACE_CONTEXT, "Marking Execution Complete");
            // If someone didn't mark that the startup was complete, lets 
            // take care of it now.
            if(!m_bStartupComplete){
                Trace.logError(TRACE_CONTEXT, "Execution marked complete prior to start-up");
                m_bStartupComplete = true;
            }
            // Okay, marking execution complete now.
            m_bExecutionComplete = true;
            // Now let the other waiting threads know that they are free to go.
            notifyAll();
        }
    }
}
