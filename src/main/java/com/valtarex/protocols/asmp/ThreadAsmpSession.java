/*
 * Manages one session with an appliance on the ASMP port. startSession opens a TCP socket and
 * starts a transmit thread, a receive thread and this thread, then sends a session setup request.
 * After that it either logs in over plain TCP, or stops those threads and rebuilds them over an
 * SSL socket layered on the same TCP socket; a keep-alive thread is started last. Every request is
 * a chain of fields (one ID byte, a two-byte length, the value) closed by a terminator byte,
 * wrapped in an AsmpRequest with a fresh sequence number, parked in the shared outstanding queue
 * and handed to the transmit thread while the caller waits on the request's monitor. performTask,
 * running on this thread, takes each reply from the receive thread, matches it to the queued
 * request by sequence number and wakes the caller, while appliance broadcasts and lost connections
 * are reported to registered observers.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ObserverHint;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.GetResponse;
import com.valtarex.protocols.snmp.SnmpErrorStatus;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.protocols.socket.IPv6Socket;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Name: ThreadAsmpSession
 * Description: This class represents the actual ASMP functionality (i.e. login, SNMP, file
 * transfer etc...). When a physical connection is created to an appliance then a
 * ThreadAsmpSession object should be used to encapsulate the ASMP API functionality.
 * 
 * The ASMP API consists of a set of methods such as: startSession() login() snmpRequest()
 * versionRequest()
 * 
 */
public class ThreadAsmpSession extends ThreadContinuous
{
    // Default network timeout value in milliseconds
    public static final int DEFAULT_TCP_CONNECTION_TIMEOUT = 5000;
    /**
     * Default wait in milliseconds for the session setup reply; constructors without an
     * nSessionSetupTimeout argument pass it on, and startSession gives the stored value to
     * sendSessionSetup.
     */
    public static final int DEFAULT_SESSION_SETUP_TIMEOUT = 5000;
    /**
     * Default handshake timeout in milliseconds that the shorter constructors store in
     * m_nSslConnectionTimeout, which startSession passes to SSLHelper.createSSLSocket.
     */
    public static final int DEFAULT_SSL_CONNECTION_TIMEOUT = 30000;

    // Default number of retries an ASMP session will attempt to establish
    // a TCP connection when it fails to establish a connection.
    public static final int DEFAULT_TCP_CONNECTION_RETRIES = 0;

    // Default time in milliseconds between connection retries
    public static final int DEFAULT_TCP_CONNECTION_RETRY_DELAY = 500;

    // ASMP Timeout property strings
    public static final String LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
    /**
     * These keys, like LOGIN_TIMEOUT above, name entries in m_properties that each request method
     * reads through getIntProperty as its reply wait in milliseconds. When no entry is set the
     * method's own default string applies, for example 30000 for login and the file transfer
     * calls, 5000 for logout and 8000 for SNMP and version requests.
     */
    public static final String LOGOUT_TIMEOUT = "LOGOUT_TIMEOUT";
    public static final String SNMP_TIMEOUT = "SNMP_TIMEOUT";
    public static final String VERSION_TIMEOUT = "VERSION_TIMEOUT";
    public static final String OPEN_WRITE_TIMEOUT = "OPEN_WRITE_TIMEOUT";
    public static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";
    public static final String CLOSE_WRITE_TIMEOUT = "CLOSE_WRITE_TIMEOUT";
    public static final String OPEN_READ_TIMEOUT = "OPEN_READ_TIMEOUT";
    public static final String READ_TIMEOUT = "READ_TIMEOUT";
    public static final String CLOSE_READ_TIMEOUT = "CLOSE_READ_TIMEOUT";
    /**
     * Read by ThreadKeepAlive as the wait for each keep-alive reply, 30000 ms when unset; it does
     * not change the 60-second period between polls.
     */
    public static final String KEEP_ALIVE = "KEEP_ALIVE";

    // IP address of remote appliance
    InetAddress m_iaAppliance;

    // temp socket used when switching from the TCP connection to the SSL connection
    // This is also used to create a SSL connection
    private Socket m_socketApplianceTcp = null;

    // private socket connection to appliance, using SSL or TCP
    /*
     * TCP Session Socket connection to use for this ASMP Session
     */
    private Socket m_socketAppliance = null;
    /*
     * Connection timeout to use when creating the socket connection.
     */
    private int m_nTcpConnectionTimeout;
    /*
     * Number of attempts to establish connection if it fails.
     */
    private int m_nTcpConnectionRetries;
    /*
     * Time in milliseconds to wait before trying to establish a connection if it fails.
     */
    private int m_nTcpConnectionRetryDelay;
    /*
     * Connection timeout to use for session setup and login requests.
     */
    private int m_nSessionSetupTimeout;
    /*
     * The address string of the appliance. Used for setting the thread names of the spawned ASMP
     * threads
     */
    private String m_szAddress;
    /*
     * Connection timeout to use when creating the SSL connection.
     */
    private int m_nSslConnectionTimeout;
    /*
     * Optional user certificate file if using certificate authentication.
     */
    private String m_szClientCertificateFile;
    /*
     * Optional user file passphrase if using certificate authentication.
     */
    private String m_szClientFilePassphrase;
    /*
     * Optional CA certificate file if using certificate authentication.
     */
    private String m_szCertAuthCertificateFile;
    /**
     * Client key material for SSL, filled only by the constructor that takes a PrivateKey and
     * certificates. startSession uses these objects when at least one of them is non-null and
     * neither the byte-array passphrase nor the byte-array certificate was given.
     */
    private PrivateKey m_pkClientPrivateKey = null;
    private X509Certificate m_x509ClientCertificate = null;
    private X509Certificate m_x509ServerCertificate = null;
    /**
     * If this array or m_szClientPassphrase is non-null, startSession picks the byte-array
     * overload of SSLHelper.createSSLSocket ahead of both the file names and the key objects; a
     * non-null array also triggers the SSL login.
     */
    private byte[] m_abyClientCertificate = null;
    private String m_szClientPassphrase = null;

    // Thread objects (transmit and receive) for TCP/SSL
    private ThreadAsmpTx m_threadTx;
    /**
     * Receive thread whose queue performTask drains; startSession replaces both thread references
     * when switching to SSL, so request and performTask use the new threads from then on.
     */
    private ThreadAsmpRx m_threadRx;
    /**
     * Started by startSession only after setup, any SSL hand-over and login have succeeded, and
     * stopped first in cleanup because it issues requests of its own.
     */
    private ThreadKeepAlive m_threadKeepAlive;
    /**
     * Longest wait in milliseconds given to each stopThreadAndWait call, both when startSession
     * stops the TCP threads before SSL and in cleanup.
     */
    private static final int SHUTDOWN_WAIT_TIMEOUT = 8000; // 8 Seconds

    // queue of requests that have been sent for processing, waiting for response
    private BlockingQueue m_queueRequests = new BlockingQueue();

    /**
     * Last sequence number handed out; getNextSequence increments it under the object lock so
     * replies can be matched to concurrent requests from different threads.
     */
    private int m_nSequence = 0; // Use key based counter (Max 65535)

    private boolean m_bAnonymousConnection = false;

    /**
     * Set once observers have been told the connection ended, either by a connection-terminated
     * broadcast or by notifyObserverConnectionLost, so a later loss report does not notify them a
     * second time.
     */
    private boolean m_bNotifiedConnectionLost = false;

    /**
     * Set by logout before its request is sent and read by notifyObserverConnectionLost, which
     * then treats a dropped connection as a normal close: status SESSION_CLOSED and no observer
     * notification.
     */
    private boolean m_bLogoutInProgress = false;

    /**
     * Becomes true as soon as sendSessionSetup returns, whatever status it returned; while it is
     * still false, a connection loss on a backward compatible SSL session takes the reconnect path
     * in notifyObserverConnectionLost.
     */
    private boolean m_bSessionSetupComplete = false;

    /**
     * When true, an SSL session carries on after the session setup reply reports an error, and a
     * connection dropped before setup completes leads to a new TCP socket instead of a
     * lost-connection report.
     */
    private boolean m_bBackwardCompatible = false;

    /**
     * Chooses between the two paths in startSession: true sends the SSL connection type in session
     * setup and layers SSL over the TCP socket, false keeps the TCP socket and logs in on it
     * directly.
     */
    private boolean m_bSslConnection = false;

    /*
     * Observer notification.
     */
    private AsmpSessionObservable m_observable = new AsmpSessionObservable();
    
    /**
     * Message bundle shared by all sessions; ThreadKeepAlive takes the IDS_Connection_Lost text
     * from it for the connection-lost notification.
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.valtarex.protocols.asmp.Res");
    
    /**
     * Written by cancelSessionSetup and read through hasSetupBeenCanceled, both under this
     * object's monitor; the connect loops stop retrying once it is set and startSession then ends
     * with SESSION_CANCELED and returns false.
     */
    private boolean m_bSessionSetupCanceled = false;
    
    /**
     * Passed unchanged to every SSLHelper.createSSLSocket overload; it has no effect on plain TCP
     * sessions.
     */
    private boolean m_bVerifyServerIpAddress = false;

    /*
     * User name set by the caller. It is sent with SNMPv3 SET requests that carry no user name
     * of their own.
     */
    private String m_szUsername = null;

    /**
     * Version text reported by the appliance, or "2.0" when the version request returns an error
     * status; null until determineApplianceAsmpVersion has run.
     */
    private String m_szAsmpVersion = null;

    /**
     * Major and minor numbers parsed from m_szAsmpVersion; both stay -1 until parsing succeeds,
     * and snmpRequest adds the user name field to SET requests only when the major number is 3 or
     * more.
     */
    private int m_nAsmpMajorVersion = -1;

    private int m_nAsmpMinorVersion = -1;

    /**
     * Set from the os.name system property; when true, connections are opened with IPv6Socket
     * through connectV6 and in the reconnect path, otherwise with a plain Socket.
     */
    boolean m_bIsWindowsOs = false;
    
    /**
     * Property for session status - Not established
     */
    public static final int SESSION_NOT_ESTABLISHED = 0x00;

    /**
     * Property for session status - creation in progress
     */
    public static final int SESSION_CREATION_INPROGRESS = 0x01;

    /**
     * Property for session status - operational
     */
    public static final int SESSION_OPERATIONAL = 0x02;

    /**
     * Property for session status - failed
     */
    public static final int SESSION_FAILED = 0x03;

    /**
     * Property for session status - canceled
     */
    public static final int SESSION_CANCELED = 0x04;

    /**
     * Property for session status - connection lost
     */
    public static final int SESSION_CONNECTION_LOST = 0x05;

    /**
     * Property for session status - closed
     */
    public static final int SESSION_CLOSED = 0x06;

    /**
     * Only changed through setSessionStatus and read through getSessionStatus, both synchronized
     * on this object, because the session thread, the keep-alive thread and outside callers all
     * touch it.
     */
    private int m_nSessionStatus = SESSION_NOT_ESTABLISHED;

    /**
     * Generic property interface is provided: This properties can set timeout 
     * values for ASMP session threads. Ex. Log in time out
     */
    private Properties m_properties = new Properties();

    /**
     * Not read or written anywhere in this class; getSessionMap returns this same instance to
     * every caller.
     */
    private Map m_SessionMap = new HashMap();
    
    /**
     * Constructor: Create an ASMP session object which uses the TCP protocol.
     */
    public ThreadAsmpSession(InetAddress iaAppliance)
    {
        // Create a non SSL connection
        this(iaAppliance, false, DEFAULT_SSL_CONNECTION_TIMEOUT);
    }

    /**
     * Constructor: Create an ASMP session object which uses TCP or SSL protocols.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket, int nSslConnectionTimeout)
    {
        // Delegates with backward compatibility on, default TCP and setup timeouts, no certificate
        // files, no connection retries and no server address check; bSslSocket alone picks TCP or
        // SSL.
        this(iaAppliance, bSslSocket, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
            DEFAULT_SESSION_SETUP_TIMEOUT, nSslConnectionTimeout, (String)null, (String)null,
            (String)null, DEFAULT_TCP_CONNECTION_RETRIES, DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * Constructor: Create an ASMP session object that will connect using either TCP or SSL. Allows
     * setting the number of retries when failing to establish an TCP or SSL connection.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket, int nSslConnectionTimeout,
        int nTcpConnectionRetries, int nTcpConnectionRetryDelay)
    {
        // Same defaults as above except that the retry count and delay come from the caller; with
        // nTcpConnectionRetries set to 2 the connection is tried up to three times.
        this(iaAppliance, bSslSocket, true, DEFAULT_TCP_CONNECTION_TIMEOUT,
            DEFAULT_SESSION_SETUP_TIMEOUT, nSslConnectionTimeout, (String)null, (String)null,
            (String)null, nTcpConnectionRetries, nTcpConnectionRetryDelay, false);
    }

    /**
     * Lets the caller choose backward compatibility and the TCP, setup and SSL timeouts, keeping
     * default retries, no certificate files and no server address check.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout)
    {
        this(iaAppliance, bSslSocket, bBackwardCompatible, nTcpConnectionTimeout,
            nSessionSetupTimeout, nSslConnectionTimeout, (String)null, (String)null, (String)null,
            DEFAULT_TCP_CONNECTION_RETRIES, DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * Adds certificate file names and a passphrase to the previous form; blank strings are turned
     * into null by the full constructor, which makes startSession treat them as absent.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout, String szClientCertificateFile, String szClientFilePassphrase,
        String szCertAuthCertificateFile)
    {
        this(iaAppliance, bSslSocket, bBackwardCompatible, nTcpConnectionTimeout,
            nSessionSetupTimeout, nSslConnectionTimeout, szClientCertificateFile,
            szClientFilePassphrase, szCertAuthCertificateFile, DEFAULT_TCP_CONNECTION_RETRIES,
            DEFAULT_TCP_CONNECTION_RETRY_DELAY, false);
    }

    /**
     * As above with a caller-chosen retry count and delay; only the server address check keeps its
     * default of false.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout, String szClientCertificateFile, String szClientFilePassphrase,
        String szCertAuthCertificateFile, int nTcpConnectionRetries, int nTcpConnectionRetryDelay)
    {
        this(iaAppliance, bSslSocket, bBackwardCompatible, nTcpConnectionTimeout,
            nSessionSetupTimeout, nSslConnectionTimeout, szClientCertificateFile,
            szClientFilePassphrase, szCertAuthCertificateFile, nTcpConnectionRetries,
            nTcpConnectionRetryDelay, false);
    }

    /**
     * Constructor: Create an ASMP session object that will connect using either TCP or SSL. Allows
     * setting a user certificate file, CA certificate file, and associated user file passphrase.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout, String szClientCertificateFile, String szClientFilePassphrase,
        String szCertAuthCertificateFile, int nTcpConnectionRetries, int nTcpConnectionRetryDelay,
        boolean bVerifyServerIpAddress)
    {
        super(5); // Check for disconnection every 5ms

        // Logs every argument except the passphrase, which appears as a masked marker when set and
        // as null otherwise.
        Trace.logFine("ThreadAsmpSession:Main", "Arguments given: iaAppliance=" + iaAppliance
            + ", bSslSocket=" + bSslSocket + ", bBackwardCompatible=" + bBackwardCompatible
            + ", nTcpConnectionTimeout=" + nTcpConnectionTimeout + ", nSessionSetupTimeout="
            + nSessionSetupTimeout + ", nSslConnectionTimeout=" + nSslConnectionTimeout
            + ", szClientCertificateFile=" + szClientCertificateFile + ", szClientFilePassphrase="
            + (szClientFilePassphrase == null ? null : "********") + ", szCertAuthCertificateFile="
            + szCertAuthCertificateFile
            + ", nTcpConnectionRetries=" + nTcpConnectionRetries + ", nTcpConnectionRetryDelay="
            + nTcpConnectionRetryDelay + " and bVerifyServerIpAddress=" + bVerifyServerIpAddress);
        
        // If any of the file strings are passed to this constructor as an empty string then set the
        // value to null as this is how we determine we are using a user name/password file.
        if (szClientCertificateFile != null && szClientCertificateFile.trim().length() == 0)
            szClientCertificateFile = null;
        if (szClientFilePassphrase != null && szClientFilePassphrase.trim().length() == 0)
            szClientFilePassphrase = null;
        if (szCertAuthCertificateFile != null && szCertAuthCertificateFile.trim().length() == 0)
            szCertAuthCertificateFile = null;

        // A name containing "win" in any letter case selects the IPv6Socket path; toLowerCase is
        // called directly on the property value, so os.name must be present.
        m_bIsWindowsOs = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        m_iaAppliance = iaAppliance;
        m_bSessionSetupComplete = false;
        m_bSslConnection = bSslSocket;
        m_bBackwardCompatible = bBackwardCompatible;
        m_nTcpConnectionTimeout = nTcpConnectionTimeout;
        m_nTcpConnectionRetries = nTcpConnectionRetries;
        m_nTcpConnectionRetryDelay = nTcpConnectionRetryDelay;
        m_nSessionSetupTimeout = nSessionSetupTimeout;
        // iaAppliance must not be null here; its text form names the session threads and is the
        // host name given to SSLHelper during the SSL hand-over.
        m_szAddress = iaAppliance.getHostAddress();
        m_nSslConnectionTimeout = nSslConnectionTimeout;
        m_szClientCertificateFile = szClientCertificateFile;
        m_szClientFilePassphrase = szClientFilePassphrase;
        m_szCertAuthCertificateFile = szCertAuthCertificateFile;
        m_bVerifyServerIpAddress = bVerifyServerIpAddress;

        // The thread gets its name before startSession starts it, so trace output from the session
        // thread carries the appliance address.
        setName("ASMP Main Thread [" + m_szAddress + "]");
    }

    /**
     * Same as above but giving a private key and certificates instead of names to local files.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout, PrivateKey pkClientPrivateKey,
        X509Certificate x509ClientCertificate, X509Certificate x509ServerCertificate,
        int nTcpConnectionRetries, int nTcpConnectionRetryDelay, boolean bVerifyServerIpAddress)
    {
        super(5); // Check for disconnection every 5ms

        // Unlike the file-name constructor, this one does no blank-string clean-up and leaves the
        // certificate file fields null, so after the SSL hand-over a login is sent only when
        // x509ClientCertificate is non-null.
        Trace.logFine("ThreadAsmpSession:Main", "Arguments given: iaAppliance=" + iaAppliance
            + ", bSslSocket=" + bSslSocket + ", bBackwardCompatible=" + bBackwardCompatible
            + ", nTcpConnectionTimeout=" + nTcpConnectionTimeout + ", nSessionSetupTimeout="
            + nSessionSetupTimeout + ", nSslConnectionTimeout=" + nSslConnectionTimeout
            + ", pkClientPrivateKey=" + (pkClientPrivateKey == null ? null : "********")
            + ", x509ClientCertificate="
            + x509ClientCertificate + ", x509ServerCertificate=" + x509ServerCertificate
            + ", nTcpConnectionRetries=" + nTcpConnectionRetries
            + ", nTcpConnectionRetryDelay=" + nTcpConnectionRetryDelay
            + " and bVerifyServerIpAddress=" + bVerifyServerIpAddress);

        // The three key objects are stored as given; if all three are null and no byte-array data
        // is set, startSession falls back to the file-name overload with null file names.
        m_iaAppliance = iaAppliance;
        m_bSessionSetupComplete = false;
        m_bSslConnection = bSslSocket;
        m_bBackwardCompatible = bBackwardCompatible;
        m_nTcpConnectionTimeout = nTcpConnectionTimeout;
        m_nTcpConnectionRetries = nTcpConnectionRetries;
        m_nTcpConnectionRetryDelay = nTcpConnectionRetryDelay;
        m_nSessionSetupTimeout = nSessionSetupTimeout;
        m_szAddress = iaAppliance.getHostAddress();
        m_nSslConnectionTimeout = nSslConnectionTimeout;
        m_pkClientPrivateKey = pkClientPrivateKey;
        m_x509ClientCertificate = x509ClientCertificate;
        m_x509ServerCertificate = x509ServerCertificate;
        m_bVerifyServerIpAddress = bVerifyServerIpAddress;

        m_bIsWindowsOs = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        setName("ASMP Main Thread [" + m_szAddress + "]");
    }

    /**
     * Same as above but giving the private key and client certificate as a byte array.
     */
    public ThreadAsmpSession(InetAddress iaAppliance, boolean bSslSocket,
        boolean bBackwardCompatible, int nTcpConnectionTimeout, int nSessionSetupTimeout,
        int nSslConnectionTimeout, String szClientPassphrase, byte[] abyClientCertificate,
        X509Certificate x509ServerCertificate, int nTcpConnectionRetries,
        int nTcpConnectionRetryDelay, boolean bVerifyServerIpAddress)
    {
        super(5); // Check for disconnection every 5ms

        // The passphrase is masked in the trace, and the certificate byte array is logged only as
        // its array reference, not its content.
        Trace.logFine("ThreadAsmpSession:Main", "Arguments given: iaAppliance=" + iaAppliance
            + ", bSslSocket=" + bSslSocket + ", bBackwardCompatible=" + bBackwardCompatible
            + ", nTcpConnectionTimeout=" + nTcpConnectionTimeout + ", nSessionSetupTimeout="
            + nSessionSetupTimeout + ", nSslConnectionTimeout=" + nSslConnectionTimeout
            + ", szClientPassphrase=" + (szClientPassphrase == null ? null : "********")
            + ", abyClientCertificate="
            + abyClientCertificate + ", x509ServerCertificate=" + x509ServerCertificate
            + ", nTcpConnectionRetries=" + nTcpConnectionRetries
            + ", nTcpConnectionRetryDelay=" + nTcpConnectionRetryDelay
            + " and bVerifyServerIpAddress=" + bVerifyServerIpAddress);

        m_iaAppliance = iaAppliance;
        m_bSessionSetupComplete = false;
        m_bSslConnection = bSslSocket;
        m_bBackwardCompatible = bBackwardCompatible;
        m_nTcpConnectionTimeout = nTcpConnectionTimeout;
        m_nTcpConnectionRetries = nTcpConnectionRetries;
        m_nTcpConnectionRetryDelay = nTcpConnectionRetryDelay;
        m_nSessionSetupTimeout = nSessionSetupTimeout;
        m_szAddress = iaAppliance.getHostAddress();
        m_nSslConnectionTimeout = nSslConnectionTimeout;
        m_szClientPassphrase = szClientPassphrase;
        // A non-null byte array also makes startSession send a login after the SSL hand-over,
        // since it is one of the three client certificate forms checked there.
        m_abyClientCertificate = abyClientCertificate;
        m_x509ServerCertificate = x509ServerCertificate;
        m_bVerifyServerIpAddress = bVerifyServerIpAddress;

        m_bIsWindowsOs = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        setName("ASMP Main Thread [" + m_szAddress + "]");
    }

    /**
     * Create a socket connection to using the specified TCP protocol and starts the tx and rx
     * threads. This creates either a pure TCP connection or a SSL connection depending on the
     * parameters given in the constructor.
     * 
     * @throws IOException Thrown when a TCP or SSL connection cannot be established
     */
    public boolean startSession() throws IOException
    {
        // Streams of the ASMP connection
        OutputStream osAppliance;
        InputStream isAppliance;
        DataInputStream disAppliance;

        // Status goes to in progress first; each failure path below sets SESSION_FAILED, or
        // SESSION_CANCELED on cancel, and calls stopThread on this session thread before returning
        // or throwing.
        setSessionStatus(SESSION_CREATION_INPROGRESS);
        
        try
        {
            /*
             * All appliances must establish a TCP connection to the appliance to support session
             * setup commands. After session setup is complete a different socket (ex. SSL) may be
             * used for the connection over the base TCP connection.
             */

            Trace.logFine("ThreadAsmpSession:startSession", "Opening TCP socket connection to "
                + "appliance at " + "Address=" + m_szAddress + " " + "Port=" + Asmp.ASMP_PORT
                + "connect timeout=" + m_nTcpConnectionTimeout);
            // On Windows the TCP connection is made with IPv6Socket through connectV6, elsewhere
            // with a plain Socket through connect; both retry m_nTcpConnectionRetries times and
            // throw IOException if every attempt fails or setup is canceled.
            if (!m_bIsWindowsOs)
            {
                m_socketApplianceTcp = connect(new InetSocketAddress(m_iaAppliance,
                    Asmp.ASMP_PORT), m_nTcpConnectionTimeout, m_nTcpConnectionRetries,
                    m_nTcpConnectionRetryDelay);
            }
            else
            {
                m_socketApplianceTcp = connectV6(new InetSocketAddress(m_iaAppliance,
                    Asmp.ASMP_PORT), m_nTcpConnectionTimeout, m_nTcpConnectionRetries,
                    m_nTcpConnectionRetryDelay);
            }
            Trace.logFine("ThreadAsmpSession:startSession", "TCP Connection Established.");

            // The streams come from the TCP socket; for SSL they are replaced later by the streams
            // of the SSL socket built on this same TCP socket.
            osAppliance = m_socketApplianceTcp.getOutputStream();
            isAppliance = m_socketApplianceTcp.getInputStream();
            disAppliance = new DataInputStream(isAppliance);

            Trace.logFine("ThreadAsmpSession:startSession", "Creating and starting ASMP-TCP Tx "
                + "Thread");
            // The transmit thread must exist before any request is made, because request throws
            // ExceptionRequestFailed while m_threadTx is still null.
            m_threadTx = new ThreadAsmpTx(m_szAddress, osAppliance);

            m_threadTx.start();

            Trace.logFine("ThreadAsmpSession:startSession", "Creating and starting ASMP-TCP Rx "
                + "Thread");
            // The receive thread gets this session and the input stream; performTask takes its
            // replies through m_threadRx.remove.
            m_threadRx = new ThreadAsmpRx(this, disAppliance);
            m_threadRx.start();
            // A 200 ms sleep time is used while setup is pending; after a plain TCP setup it drops
            // to 5, while for SSL this thread is stopped before the hand-over instead.
            m_threadRx.setSleepTime(200);

            // This thread must be running before the setup request goes out, since its performTask
            // matches the reply and wakes the waiting caller; the start override makes a second
            // call harmless.
            this.start();

            // Session setup tells the appliance which connection type follows
            int nConnectionType;
            if (m_bSslConnection)
                nConnectionType = Asmp.SESSION_SETUP_SSL_CONNECTION;
            else
                nConnectionType = Asmp.SESSION_SETUP_TCP_CONNECTION;

            // The request waits up to m_nSessionSetupTimeout ms; an error status comes back as the
            // return value, while a broken stream or an interrupt arrives as
            // ExceptionRequestFailed and ends in the handler below.
            int nSetupStatus = sendSessionSetup(m_socketApplianceTcp, nConnectionType,
                m_nSessionSetupTimeout);

            // We're through session setup.
            m_bSessionSetupComplete = true;

            /*
             * If we're using SSL, the TCP Tx and Rx threads are stopped because the SSL connection
             * is going to take over. No login is sent over the plain TCP connection.
             */
            if (m_bSslConnection)
            {
                // For SSL the TCP threads are stopped before the SSL socket is created, so they no
                // longer read or write the TCP streams during the hand-over; a failure to stop
                // them is only logged.
                try
                {
                    Trace.logFine("ThreadAsmpSession:startSession", "Stopping ASMP Receive Thread");
                    m_threadRx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);

                    Trace.logFine("ThreadAsmpSession:startSession", "Stopping ASMP Transmit Thread");
                    m_threadTx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);
                }
                catch (ExceptionInvalidArgument eia)
                {
                    Trace.logError("ThreadAsmpSession:startSession",
                        "Exception attempting to stop Tx & Rx" + " Threads.");
                }
            }
            else
            {
                m_threadRx.setSleepTime(5);
            }

            // Login the TCP session if the following conditions are met:
            // 1) Session setup completed successfully and we're not using SSL.
            // or 2) Session setup failed but the user has chosen to continue on
            // to accommodate using older appliances that don't support session setup.
            if (nSetupStatus != AsmpErrorStatus.NOERROR)
            {
                Trace.logError("ThreadAsmpSession:startSession",
                    "Session Setup Request failed with error= " + nSetupStatus);
                // Setup failure is fatal unless both SSL and backward compatibility are on: a TCP
                // session fails, an SSL session without the flag fails, and an SSL session with
                // the flag goes on to the hand-over. The IOException thrown here is caught by the
                // IOException handler below, which throws a new one.
                if (!m_bSslConnection || !m_bBackwardCompatible)
                {
                    setSessionStatus(SESSION_FAILED);
                    throw new IOException();
                }
                else
                {
                    Trace.logFine("ThreadAsmpSession:startSession", "Session Setup Request failed," + 
                    		" but Backward Compatibility flag is set, so continuing on.");
                }
            }

            if (!m_bSslConnection)
            {
                // If using SSL, we connect later
                determineApplianceAsmpVersion();

                // The TCP login sends an empty user name and password; the version request just
                // before it makes m_nAsmpMajorVersion known before any SNMP request is made.
                int nLoginStatus = login("", "");
                if (nLoginStatus != AsmpErrorStatus.NOERROR)
                {
                    Trace.logFine("ThreadAsmpSession:startSession",
                        "TCP Session Login Request failed with error= " + nLoginStatus);
                    setSessionStatus(SESSION_FAILED);
                    throw new IOException();
                }
            }
        }
        catch (SocketTimeoutException steException)
        {
            // A connect timeout is reported as SESSION_FAILED and this thread is stopped; the
            // caller gets a plain IOException without the original cause.
            Trace.logError("ThreadAsmpSession:startSession",
                "TCP Connection Establishment Timed-out... ", steException);
            setSessionStatus(SESSION_FAILED);
            stopThread();
            throw new IOException();
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logError("ThreadAsmpSession:startSession", "Session Setup failed...");
            setSessionStatus(SESSION_FAILED);
            stopThread();
            throw new IOException();
        }
        catch (IOException ioe)
        {
            // A cancel during setup also ends up here; report it as canceled rather than failed.
            if (m_bSessionSetupCanceled)
            {
                setSessionStatus(SESSION_CANCELED);
                stopThread();
                return false;
            }
            else
            {
                // Any other IOException, including the ones thrown above for a failed setup or
                // login, leaves the session failed and reaches the caller as a new IOException
                // without the original cause.
                setSessionStatus(SESSION_FAILED);
                stopThread();
                throw new IOException();
            }
        }

        // A cancel that arrives after the connection was made is only seen here, after setup and
        // any TCP login have already run.
        if (m_bSessionSetupCanceled)
        {
            setSessionStatus(SESSION_CANCELED);
            stopThread();
            return false;
        }

        if (m_bSslConnection)
        {

            try
            {
                Trace.logFine("ThreadAsmpSession:startSession", "Opening SSL socket connection to "
                    + "appliance");

                // Create an SSL connection to the appliance
                if (m_szClientPassphrase == null && m_abyClientCertificate == null)
                {
                    // Credential priority: a byte-array passphrase or certificate wins; otherwise,
                    // if all three key objects are null, the file names are used (possibly all
                    // null), and if any key object is set the object overload is used.
                    if (m_pkClientPrivateKey == null && m_x509ServerCertificate == null
                        && m_x509ClientCertificate == null)
                    {
                        // we're passing the certificate file names
                        m_socketAppliance = SSLHelper.createSSLSocket(m_socketApplianceTcp,
                            m_szAddress, Asmp.ASMP_PORT, m_nSslConnectionTimeout,
                            m_szClientCertificateFile, m_szClientFilePassphrase,
                            m_szCertAuthCertificateFile, m_bVerifyServerIpAddress);
                    }
                    else
                    {
                        // we're giving the raw bits
                        m_socketAppliance = SSLHelper.createSSLSocket(m_socketApplianceTcp,
                            m_szAddress, Asmp.ASMP_PORT, m_nSslConnectionTimeout,
                            m_pkClientPrivateKey, m_x509ClientCertificate, m_x509ServerCertificate,
                            m_bVerifyServerIpAddress);
                    }
                }
                else
                {
                    // we're giving the passphrase and the client certificate in byte form
                    m_socketAppliance = SSLHelper.createSSLSocket(m_socketApplianceTcp,
                        m_szAddress, Asmp.ASMP_PORT, m_nSslConnectionTimeout,
                        m_szClientPassphrase, m_abyClientCertificate, m_x509ServerCertificate,
                        m_bVerifyServerIpAddress);
                }

                // From here the session streams come from the SSL socket, which is now
                // m_socketAppliance and is the socket cleanup closes.
                osAppliance = m_socketAppliance.getOutputStream();
                isAppliance = m_socketAppliance.getInputStream();
                disAppliance = new DataInputStream(isAppliance);

                // Recreate the Tx and Rx threads, making them use SSL
                Trace.logFine("ThreadAsmpSession:startSession", "Creating and starting ASMP-SSL Tx "
                    + "Thread");
                // New transmit and receive threads replace the stopped TCP ones; request and
                // performTask pick them up through the same fields.
                m_threadTx = new ThreadAsmpTx(m_szAddress, osAppliance);
                m_threadTx.start();

                Trace.logFine("ThreadAsmpSession:startSession", "Creating and starting ASMP-SSL Rx "
                    + "Thread");
                m_threadRx = new ThreadAsmpRx(this, disAppliance);
                m_threadRx.start();
                
                // The version is queried over SSL once the new threads run; an error reply is not
                // fatal and leaves the version at "2.0".
                determineApplianceAsmpVersion();

                /*
                 * A login is only sent when a client certificate was given.
                 */
                if (m_szClientCertificateFile != null || m_x509ClientCertificate != null
                    || m_abyClientCertificate != null)
                {

                    // Same empty user name and password as the TCP login; the three certificate
                    // forms checked above are the file name, the X509 object and the byte array.
                    int nLoginStatus = login("", "");
                    if (nLoginStatus != AsmpErrorStatus.NOERROR)
                    {
                        Trace.logFine("ThreadAsmpSession:startSession",
                            "TCP Session Login Request failed with error= " + nLoginStatus);
                        setSessionStatus(SESSION_FAILED);
                        throw new IOException();
                    }
                }
            }
            catch (IOException ex)
            {
                // Any failure in the SSL phase, including the failed-login IOException thrown just
                // above, ends as SESSION_FAILED, a stopped session thread and a new IOException
                // for the caller.
                Trace.logError("ThreadAsmpSession:startSession", "SSL socket "
                    + "connection failed", ex);

                setSessionStatus(SESSION_FAILED);
                stopThread();
                throw new IOException();
            }
            catch (ExceptionRequestFailed ex2)
            {
                Trace.logError("ThreadAsmpSession:startSession", "SSL socket "
                    + "connection failed", ex2);

                setSessionStatus(SESSION_FAILED);
                stopThread();
                throw new IOException();
            }

            Trace.logFine("ThreadAsmpSession:startSession", "Connected SSL to appliance");

        }
        else
        {
            // For plain TCP the connected socket itself becomes the session socket used by cleanup
            // and getLocalIpAddress.
            if (!m_bIsWindowsOs)
            {
                m_socketAppliance = m_socketApplianceTcp;
            }
            else
            {
                m_socketAppliance = m_socketApplianceTcp;
            }
        }

        Trace.logFine("ThreadAsmpSession:startSession", "Creating and starting ASMP Keep Alive "
            + "Thread");
        // The keep-alive thread starts only on a session that passed setup and login, so its polls
        // share the outstanding queue only with requests made after setup.
        m_threadKeepAlive = new ThreadKeepAlive();
        m_threadKeepAlive.setName("ASMP Keep Alive Thread [" + m_szAddress + "]");
        m_threadKeepAlive.start();

        // setSessionStatus lets any non-ended status through, so this assignment is not filtered
        // by the ended-status rule.
        setSessionStatus(SESSION_OPERATIONAL);

        // Every path that reaches this line has passed setup, so true is returned here; false
        // comes only from the cancel paths above.
        return m_bSessionSetupComplete;
    }

    /**
     * Method: determineApplianceAsmpVersion Parameters: none Description: This method queries the
     * appliance to determine which version of ASMP it supports. If it is not supported, we default
     * to ASMP 2.0. If the version is not formatted correctly, both version numbers are set to -1.
     * The version info is stored as m_nAsmpMajorVersion and m_nAsmpMinorVersion.
     * 
     * @throws ExceptionRequestFailed
     */
    private void determineApplianceAsmpVersion() throws ExceptionRequestFailed
    {
        // Try to send the Version Command
        StringBuffer sbVersion = new StringBuffer();
        // A failed or timed-out version request returns a status and leads to the "2.0" fallback;
        // only a broken connection escapes as ExceptionRequestFailed.
        int nRequestError = versionRequest(sbVersion);

        if (nRequestError == AsmpErrorStatus.NOERROR)
        {
            Trace.logFine("ThreadAsmpSession:determineApplianceAsmpVersion",
                "ASMP Version Returned");
            m_szAsmpVersion = sbVersion.toString();
        }
        else
        {
            Trace.logFine("ThreadAsmpSession:determineApplianceAsmpVersion",
                "ASMP Version Failed, defaulting to 2.0 [" + nRequestError + "]");
            m_szAsmpVersion = "2.0";
        }

        Trace.logFine("ThreadAsmpSession:determineApplianceAsmpVersion", "ASMP Version="
            + m_szAsmpVersion);
        // Splitting on dots: "3.1" gives 3 and 1, "4" gives 4 and 0, an empty string gives -1 and
        // -1, and "3.x" first sets 3, then fails on "x" and resets both numbers to -1.
        StringTokenizer st = new StringTokenizer(m_szAsmpVersion, ".");
        try
        {
            if (st.hasMoreElements())
            {
                m_nAsmpMajorVersion = Integer.parseInt(st.nextToken());
                // minor value defaults to zero in case it's missing
                m_nAsmpMinorVersion = 0;
            }
            else
            {
                m_nAsmpMajorVersion = -1;
                m_nAsmpMinorVersion = -1;
            }
            if (st.hasMoreElements())
            {
                m_nAsmpMinorVersion = Integer.parseInt(st.nextToken());
            }
        }
        catch (NumberFormatException nfException)
        {
            Trace.logError("ThreadAsmpSession:determineApplianceAsmpVersion",
                "Unable to parse version", nfException);
            m_nAsmpMajorVersion = -1;
            m_nAsmpMinorVersion = -1;
        }
    }

    /**
     * Can be called from any thread while startSession runs; it closes no socket itself, but stops
     * further connect attempts and makes startSession end with SESSION_CANCELED.
     */
    public void cancelSessionSetup()
    {
        synchronized (this)
        {
            m_bSessionSetupCanceled = true;
        }
    }

    /**
     * Synchronized read of the cancel flag, used by the connect loops before each attempt and
     * before each retry.
     */
    protected boolean hasSetupBeenCanceled()
    {
        synchronized (this)
        {
            return m_bSessionSetupCanceled;
        }
    }
    
    /**
     * This sets the session status. Once the session has ended (failed, canceled, connection
     * lost or closed), it cannot be moved to another ended status.
     * 
     * @param nSessionStatus
     */
    protected void setSessionStatus(int nSessionStatus)
    {
        synchronized (this)
        {
            // getSessionStatus takes this same monitor again, which Java allows for the thread
            // already holding it.
            int nCurrentStatus = getSessionStatus();

            // The ended statuses are FAILED, CANCELED, CONNECTION_LOST and CLOSED; for example,
            // after FAILED a later CLOSED from cleanup is dropped, so the first cause of the end
            // is kept. Any other status is stored without a check.
            if ((nSessionStatus == SESSION_FAILED || nSessionStatus == SESSION_CANCELED
                || nSessionStatus == SESSION_CONNECTION_LOST || nSessionStatus == SESSION_CLOSED)
                && (nCurrentStatus == SESSION_FAILED || nCurrentStatus == SESSION_CANCELED
                    || nCurrentStatus == SESSION_CONNECTION_LOST || nCurrentStatus == SESSION_CLOSED))
            {
                return;
            }
            else
            {
                m_nSessionStatus = nSessionStatus;
            }
        }
    }

    /**
     * Get the session status
     * 
     * @return Returns the saved session status property
     */
    public int getSessionStatus()
    {
        // Synchronized so that a status written on the session or keep-alive thread is seen by
        // callers on other threads.
        synchronized (this)
        {
            return m_nSessionStatus;
        }
    }
    
    
    /**
     * Makes up to nRetries + 1 attempts, each creating and connecting an IPv6Socket with nTimeout,
     * and treats any Exception as a failed attempt. With nRetries 2 and nRetryDelay 500, a failed
     * first or second attempt is followed by two 500 ms sleeps before the next try, and the third
     * failure by one sleep before the IOException.
     */
    protected IPv6Socket connectV6(SocketAddress saEndpoint, int nTimeout, int nRetries,
            int nRetryDelay) throws IOException
        {
            int nConnectionAttempts = 0;
            IPv6Socket socket = null;

            Trace.logFine("ThreadAsmpSession:connect", "Establishing a IPv6 socket connection");

            // The cancel flag is checked before each attempt; if setup is already canceled no
            // attempt is made and the final throw is reached.
            while (nConnectionAttempts <= nRetries && !hasSetupBeenCanceled())
            {
                nConnectionAttempts++;

                try
                {
                	socket = new IPv6Socket(((InetSocketAddress) saEndpoint).getAddress(),
                			((InetSocketAddress) saEndpoint).getPort(), nTimeout);
                    Trace.logFine("ThreadAsmpSession:connect", "IPv6Socket Created and Connection Established.");
    
                    return socket;
                }
                catch (Exception ioException)
                {
                    try
                    {
                        // An interrupt during either wait ends the retries with an IOException,
                        // which startSession reports as failed or canceled depending on the cancel
                        // flag.
                        Thread.sleep(nRetryDelay);
                    }
                    catch (InterruptedException iException)
                    {
                        Trace.logError("ThreadAsmpSession:connect", "Interrupt received",
                            iException);
                        throw new IOException();
                    }

                    Trace.logError("ThreadAsmpSession:connect",
                        "Unable to establish connection, try again?", ioException);

                    if (nConnectionAttempts <= nRetries && !hasSetupBeenCanceled())
                    {
                        try
                        {
                            Thread.sleep(nRetryDelay);
                        }
                        catch (InterruptedException iException)
                        {
                            Trace.logError("ThreadAsmpSession:connect", "Interrupt received",
                                iException);
                            throw new IOException();
                        }
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
            }

            // Reached when the cancel flag is set before an attempt, including during a retry
            // wait, or when nRetries is negative.
            throw new IOException();
        }

    /**
     * Same retry rules as connectV6, but with a plain Socket per attempt and only IOException
     * treated as a failed attempt; nRetries 0 means exactly one attempt.
     */
    protected Socket connect(SocketAddress saEndpoint, int nTimeout, int nRetries, int nRetryDelay)
        throws IOException
    {
        int nConnectionAttempts = 0;
        Socket socket = null;

        Trace.logFine("ThreadAsmpSession:connect", "Establishing a socket connection");

        while (nConnectionAttempts <= nRetries && !hasSetupBeenCanceled())
        {
            nConnectionAttempts++;

            // A fresh Socket is created for every attempt, since a Socket whose connect failed
            // cannot be connected again.
            socket = new Socket();
            Trace.logFine("ThreadAsmpSession:connect", "Socket created.");

            try
            {
                socket.connect(saEndpoint, nTimeout);
                Trace.logFine("ThreadAsmpSession:connect", "Socket Created and Connection "
                    + "Established.");

                return socket;
            }
            catch (IOException ioException)
            {
                try
                {
                    Thread.sleep(nRetryDelay);
                }
                catch (InterruptedException iException)
                {
                    Trace.logError("ThreadAsmpSession:connect", "Interrupt received",
                        iException);
                    throw new IOException();
                }

                Trace.logError("ThreadAsmpSession:connect",
                    "Unable to establish connection, try again?", ioException);

                if (nConnectionAttempts <= nRetries && !hasSetupBeenCanceled())
                {
                    try
                    {
                        Thread.sleep(nRetryDelay);
                    }
                    catch (InterruptedException iException)
                    {
                        Trace.logError("ThreadAsmpSession:connect", "Interrupt received",
                            iException);
                        throw new IOException();
                    }
                }
                else
                {
                    throw new IOException();
                }
            }
        }

        throw new IOException();
    }

    /**
     * Sends an ASMP session setup request to the appliance.
     * 
     * @nConnectionType: Type of ASMP connection to create. Currently you can specify SSL or TCP.
     * 
     * @return: The error status returned from the appliance
     */
    protected int sendSessionSetup(Socket socketTcp, int nConnectionType, int nTimeout)
        throws ExceptionRequestFailed
    {
        try
        {
            Trace.logFine("ThreadAsmpSession:sendSessionSetup", "ASMP Session Setup Connection "
                + "Type=" + nConnectionType);

            // The request body is six bytes: the connection type field ID, a length of 2, the
            // two-byte connection type and the terminator.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Connection type field
            dos.writeByte(Asmp.SESSION_SETUP_REQUEST_FIELD_CONN_TYPE);
            dos.writeShort(2);
            dos.writeShort(nConnectionType);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.SESSION_SETUP_REQUEST,
                getNextSequence());

            Trace.logFine("ThreadAsmpSession:sendSessionSetup", "ASMP SESSION SETUP request sent");
            
            // Waits up to nTimeout ms; REQUEST_TIMEOUT or INVALID_REQUEST is returned unchanged,
            // so the caller can tell a missing reply from an error status sent by the appliance.
            int nStatus = request(ar, nTimeout);

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logFine("ThreadAsmpSession:sendSessionSetup", "ASMP Reply message was"
                    + " empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            // Stays BAD_REPLY if the reply carries no status field before its terminator.
            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            // Reads one field ID at a time until the terminator; unknown fields are skipped by
            // their length, and a reply that ends without a terminator makes the next read throw
            // EOFException, reported as ExceptionRequestFailed.
            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:sendSessionSetup", "ASMP SESSION SETUP "
                        + "request completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.SESSION_SETUP_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields received not recognized
                {
                    int nLength = dis.readUnsignedShort();

                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            throw new ExceptionRequestFailed();
        }
    }

    @Override
    public void start()
    {
        // startSession calls start on every run, and Thread.start throws
        // IllegalThreadStateException when called on a live thread, so the call is passed on only
        // while this thread is not alive.
        if (!isAlive())
        { // Start only once
            super.start();
        }
    }

    @Override
    protected void performTask()
    {
        // Process messages received
        try
        {
            // Remove next msg from queue. (blocking)

            Assert.isNotEventDispatchThread();

            // Takes the next reply from the receive thread; when none is available
            // ExceptionNoValue ends this pass quietly. Broadcasts answer no request and go
            // straight to the observers.
            AsmpRequest arRx = m_threadRx.remove();
            Trace.logFine("ThreadAsmpSession:performTask", "Received Reply");
            if (arRx.getCommandID() == Asmp.BROADCAST)
            {
                // Broadcast message from the appliance
                notifyObserversBroadcast(arRx);
            }
            else
            {
                // Search Queue for match
                synchronized (m_queueRequests)
                {
                    Trace.logFine("ThreadAsmpSession:performTask", "Searching Queue " + "for match");

                    // The queue lock is held during the search so request's finally block cannot
                    // remove an entry between size and elementAt; a reply whose request already
                    // timed out and left the queue finds no match and is dropped.
                    int nTotalRequests = m_queueRequests.size();
                    Trace.logFine("ThreadAsmpSession:performTask", "Outstanding Request are "
                        + nTotalRequests);

                    for (int i = 0; i < nTotalRequests; i++)
                    {
                        AsmpRequest arOutstandingMsg = (AsmpRequest) m_queueRequests.elementAt(i);
                        Trace.logFine("ThreadAsmpSession:performTask", "Does this Sequence ("
                            + arOutstandingMsg.getSequence() + ")Match Rx (" + arRx.getSequence()
                            + ")");

                        if (arOutstandingMsg.getSequence() == arRx.getSequence())
                        {
                            Trace.logFine("ThreadAsmpSession:performTask", "Reply matches");
                            // notify needs the request's monitor, which the waiting caller
                            // released inside wait; the caller resumes after this block exits and
                            // then checks the request state.
                            synchronized (arOutstandingMsg)
                            {
                                Trace.logFine("ThreadAsmpSession:performTask", "Updating data");
                                // Take response received and writes to sender
                                arOutstandingMsg.setResponse(arRx);
                                Trace.logFine("ThreadAsmpSession:performTask", "Notify requestor");
                                arOutstandingMsg.notify(); // Notify requestor (can be the main
                                // thread)
                            }
                            // Only the first queued request with this sequence number receives the
                            // reply.
                            return;
                        }
                    }
                }
            }
        }
        catch (ExceptionNoValue enf)
        { // No more items left
        }
    }

    @Override
    protected void cleanup()
    {
        // Marks the session CLOSED unless an ended status is already recorded, so an earlier
        // failure or lost connection stays visible after shutdown.
        setSessionStatus(SESSION_CLOSED);
        
        // Close connections associated with this thread
        try
        {
            Trace.logFine("ThreadAsmpSession:cleanup", "ASMP Thread Cleanup");

            // Stop the Keep Alive Thread
            Trace.logFine("ThreadAsmpSession:cleanup", "Stopping Keep Alive Thread");
            // The keep-alive thread is stopped first so it issues no more requests, then the
            // transmit thread; the socket is closed next and the receive thread is stopped last.
            if (m_threadKeepAlive != null)
                m_threadKeepAlive.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);

            // Stop the Transmit thread
            Trace.logFine("ThreadAsmpSession:cleanup", "Stopping ASMP Transmit Thread");
            if (m_threadTx != null)
                m_threadTx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);

            // Disconnect
            if (m_socketAppliance != null)
            {
                Trace.logFine("ThreadAsmpSession:cleanup", "Closing ASMP TCP connection");
                m_socketAppliance.close();
                Trace.logFine("ThreadAsmpSession:cleanup", "ASMP TCP connection closed");
            }
            else
            {
                // No session socket means startSession ended before the hand-over, so the bare TCP
                // socket, if one was opened, is closed here instead.
                Trace.logFine("ThreadAsmpSession:cleanup", "No ASMP TCP connection to close");
                // session setup stopped before the connection was handed over
                if (m_socketApplianceTcp != null)
                    m_socketApplianceTcp.close();
            }
            // Clearing the field makes getLocalIpAddress return null after cleanup.
            m_socketAppliance = null;

            // Stop the Receive thread
            Trace.logFine("ThreadAsmpSession:cleanup", "Stopping ASMP Receive Thread");
            if (m_threadRx != null)
                m_threadRx.stopThreadAndWait(SHUTDOWN_WAIT_TIMEOUT);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Method: getNextSequence Parameters: none Description: Returns the next sequence number,
     * wrapping back to 1 after 65535.
     */
    private synchronized int getNextSequence()
    {
        // Yields 1 up to Asmp.MAX_SEQUENCE and never 0: at MAX_SEQUENCE the counter resets to 0
        // and the pre-increment returns 1. The method is synchronized, so the keep-alive thread
        // and callers cannot draw the same number in one pass of the counter.
        if (m_nSequence == Asmp.MAX_SEQUENCE)
            m_nSequence = 0;

        return ++m_nSequence;
    }

    /*
     * Send a request and wait for reply. A request is an AsmpRequest containing a sequence ID, a
     * command ID, and subfields. Parameters: ar - ASMP request message nTimeout - timeout value
     * (ms) Description: Places the request in the outstanding queue, hands it to ThreadAsmpTx for
     * transmission and waits for the matching reply. Returns NOERROR when the reply arrived,
     * REQUEST_TIMEOUT on timeout and INVALID_REQUEST for invalid arguments.
     */
    private int request(AsmpRequest ar, int nTimeout) throws ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread(); // Do not use comm from a Listener

        // Both argument checks return INVALID_REQUEST before anything is queued or sent;
        // m_threadTx is only ever set by startSession, so a request made before startSession fails
        // at once with ExceptionRequestFailed.
        if (ar == null) // Invalid parameter
            return AsmpErrorStatus.INVALID_REQUEST;

        if (nTimeout <= 0) // Invalid parameter
            return AsmpErrorStatus.INVALID_REQUEST;

        // Check if connection is still open
        if (m_threadTx == null)
            throw new ExceptionRequestFailed();

        /*
         * Ensure that the response for a given request is not missed due to a race condition. The
         * thread that send the request waits for the response to be received. This is achieved by
         * acquiring the object's monitor before the request is sent, then waiting for the monitor
         * to be released after the request has been sent. When the response is received, the
         * thread's run() method notifies the ThreadAsmpSession so the response can be processed.
         * The response to a request is matched with the request information stored in the queue.
         */

        // synchronize on the object that will be waited on before sending request
        try
        {
            synchronized (ar)
            {
                // place request in queue, prior to sending request
                m_queueRequests.add(ar);

                Trace.logFine("ThreadAsmpSession:request", "Adding Request to Outstanding Queue "
                    + "Size=" + m_queueRequests.size());

                // send the request
                m_threadTx.request(ar);
                
                // wait until request has been completed or timeout occurs
                ar.wait(nTimeout);
                // wait also returns after a timeout, a notify from abortRequests or a spurious
                // wakeup; only a request in STATE_DONE counts as answered, and every other outcome
                // is reported as REQUEST_TIMEOUT.
                if (ar.getState() == AsmpRequest.STATE_DONE)
                    return AsmpErrorStatus.NOERROR;
                else
                    return AsmpErrorStatus.REQUEST_TIMEOUT;
            }
        }
        catch (InterruptedException ex)
        {
            // When the threads are interrupted it is an indication that the appliance
            // connection has been broken (unexpectedly)
            setSessionStatus(SESSION_FAILED);
            // An interrupt while waiting marks the session failed before the exception reaches the
            // caller, and the finally block still removes the request from the queue.
            throw new ExceptionRequestFailed();
        }
        catch (IOException ex)
        {
            // Sending failed; the appliance connection has been broken (unexpectedly)
            setSessionStatus(SESSION_FAILED);
            // An IOException from handing the request to the transmit thread is treated the same
            // way as an interrupt: session failed, ExceptionRequestFailed to the caller.
            throw new ExceptionRequestFailed();
        }
        finally
        {
            // The finally block runs on every exit, so the queue holds only requests whose callers
            // are still waiting and late replies find nothing to match.
            Trace.logFine("ThreadAsmpSession:request", "Finally");
            // remove request from queue
            synchronized (m_queueRequests)
            {
                m_queueRequests.removeElement(ar);
            }
        }
    }

    /*
     * Login the user using m_socketAppliance.
     * 
     * Parameters: szUserName - Username on appliance wanting to login szPassword - User's password
     * Login to the appliance.
     */
    public int login(String szUsername, String szPassword) throws ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread();

        try
        {
            Trace.logFine("ThreadAsmpSession:login", "ASMP login Username = " + szUsername);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Field lengths are UTF-8 byte counts, not character counts; "admin" gives a length of
            // 5, written as a two-byte value.
            byte[] abyUsername = szUsername.getBytes("UTF-8");

            // Username field
            dos.writeByte(Asmp.LOGIN_REQUEST_FIELD_USERNAME);
            dos.writeShort(abyUsername.length);
            dos.write(abyUsername);

            byte[] abyPassword = szPassword.getBytes("UTF-8");

            // Password field
            dos.writeByte(Asmp.LOGIN_REQUEST_FIELD_PASSWORD);
            dos.writeShort(abyPassword.length);
            dos.write(abyPassword);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.LOGIN_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:login", "ASMP login request sent");
            // Waits up to the LOGIN_TIMEOUT property, 30000 ms when unset; a timeout or invalid
            // request is returned as a status rather than thrown.
            int nStatus = request(ar, getIntProperty(LOGIN_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:login", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            // The status stays BAD_REPLY unless the reply carries a status field; the other
            // request methods read their replies the same way.
            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:login", "ASMP login request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.LOGIN_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            throw new ExceptionRequestFailed();
        }
    }

    /*
     * Logs out the user from the appliance. A connection loss reported while the logout is in
     * progress closes the session without notifying observers.
     */
    public int logout() throws ExceptionRequestFailed
    {
        Assert.isNotEventDispatchThread();

        // Set before the request goes out, so that if the appliance drops the connection in answer
        // to the logout, notifyObserverConnectionLost closes the session quietly instead of
        // reporting a lost connection.
        m_bLogoutInProgress = true;

        try
        {
            Trace.logFine("ThreadAsmpSession:logout", "ASMP Logout");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            // The logout body is just the terminator, one byte long.
            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.LOGOUT_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:logout", "ASMP LOGOUT request sent");
            // Waits up to the LOGOUT_TIMEOUT property, 5000 ms when unset; a missing reply comes
            // back as a status.
            int nStatus = request(ar, getIntProperty(LOGOUT_TIMEOUT, "5000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
            {
                Trace.logFine("ThreadAsmpSession:logout", "ASMP LOGOUT didn't get "
                    + "a reply");
                return nStatus;
            }

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:logout", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:logout", "ASMP LOGOUT request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.LOGOUT_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            Trace.logError("ThreadAsmpSession:logout", "An IOException occurred in logout",
                ex);

            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Sends an SNMP GET, GETNEXT or SET request over ASMP and stores the parsed varbinds of the
     * reply as the response of the given SNMP request.
     */
    public int snmpRequest(SnmpRequest snmprqst) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            VarBindList vblistTx = snmprqst.getVarBindList();

            // The request is traced only when tracing is on; a varbind that cannot be shown is
            // logged and does not stop the request.
            if (Trace.isTraceEnabled())
            {
                Trace.logFine("ThreadAsmpSession:snmpRequest",
                    "snmpRequest() Request RequestType[" + snmprqst.getRequestType() + "] ");
                for (int n = 0; n < vblistTx.size(); n++)
                    try
                    {
                        VarBind vb = vblistTx.varbindAt(n);
                        Trace.logFine("ThreadAsmpSession:snmpRequest", "varbind[" + n + "] ["
                            + vb.getName() + "]=[" + vb.getStringValue() + "]");
                    }
                    catch (Exception e)
                    {
                        Trace.logError("ThreadAsmpSession:snmpRequest", "Unable to view varbind["
                            + n + "]", e);
                    }
            }

            // Each varbind becomes one field whose length is the size of its encoded name and
            // value; an index or encoding error here is handled by the handlers at the end of this
            // method.
            for (int n = 0; n < vblistTx.size(); n++)
            {
                VarBind vb = vblistTx.varbindAt(n);
                byte[] bySubFieldData = encodeAsmpAidpVarBindField(vb);

                dos.writeByte(Asmp.SNMP_REQUEST_FIELD_VARBIND);
                dos.writeShort(bySubFieldData.length);
                dos.write(bySubFieldData);
            }
            
            // SET request on ASMP 3 or later
            if (snmprqst.getRequestType() == AsnObject.SNMP_PDU_SET && getMajorVersion() >= 3) 
            {
                
                // Get the username to be passed for the SNMPv3 Set request
                String szUsername = snmprqst.getUsername();
                // The user name comes from the SNMP request, else from setUsername on this
                // session, else is empty, so these SET requests always carry the field.
                if(szUsername == null || szUsername.length() <= 0) 
                {
                    szUsername = getUsername();	
                }
                if(szUsername == null) 
                {
                	szUsername = "";
                }
                
                // Encoded with the platform default charset; the field length is the resulting
                // byte count.
                byte[] byUserName = szUsername.getBytes();
                
                dos.writeByte(Asmp.SNMP_REQUEST_FIELD_USERNAME);
                dos.writeShort(byUserName.length);
                dos.write(byUserName);
            }

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar;
            // The PDU type picks the ASMP command ID; any other type returns INVALID_REQUEST
            // before a sequence number is drawn or anything is sent.
            if (snmprqst.getRequestType() == AsnObject.SNMP_PDU_GET)
            {
                Trace.logFine("ThreadAsmpSession:snmpRequest", "ASMP SNMP GET Request");
                ar = new AsmpRequest(byFieldDataIn, Asmp.SNMP_GET_REQUEST, getNextSequence());
            }
            else if (snmprqst.getRequestType() == AsnObject.SNMP_PDU_GETNEXT)
            {
                Trace.logFine("ThreadAsmpSession:snmpRequest", "ASMP SNMP GETNEXT Request");
                ar = new AsmpRequest(byFieldDataIn, Asmp.SNMP_GETNEXT_REQUEST, getNextSequence());
            }
            else if (snmprqst.getRequestType() == AsnObject.SNMP_PDU_SET)
            {
                Trace.logFine("ThreadAsmpSession:snmpRequest", "ASMP SNMP SET Request");
                ar = new AsmpRequest(byFieldDataIn, Asmp.SNMP_SET_REQUEST, getNextSequence());
            }
            else
            {
                Trace.logError("ThreadAsmpSession:snmpRequest", "Invalid SNMP Request Type");
                snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
                return AsmpErrorStatus.INVALID_REQUEST;
            }

            Trace.logFine("ThreadAsmpSession:snmpRequest", "ASMP SNMP request sent");
            // Waits up to the SNMP_TIMEOUT property, 8000 ms when unset.
            int nStatus = request(ar, getIntProperty(SNMP_TIMEOUT, "8000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:snmpRequest", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            // The error index stays 0 and the status BAD_REPLY when the reply lacks those fields.
            int nSnmpErrorIndex = 0;
            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            VarBindList vblistRx = new VarBindList();

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    if (Trace.isTraceEnabled())
                    {
                        Trace.logFine("ThreadAsmpSession:snmpRequest",
                            "snmpRequest() Response ErrorStatus[" + nErrorStatus + "] " + "ErrorIndex["
                                + nSnmpErrorIndex + "]");
                        for (int n = 0; n < vblistRx.size(); n++)
                            try
                            {
                                VarBind vb = vblistRx.varbindAt(n);
                                Trace.logFine("ThreadAsmpSession:snmpRequest", "varbind[" + n + "] ["
                                    + vb.getName() + "]=[" + vb.getStringValue() + "]");
                            }
                            catch (Exception e)
                            {
                                Trace.logFine("ThreadAsmpSession:snmpRequest", "Unable to view "
                                    + "varbind[" + n + "]");
                            }
                    }

                    // A response is attached to the SNMP request at every terminator, even for an
                    // error status, holding the varbinds decoded so far and the request id of the
                    // original request.
                    GetResponse response = new GetResponse(vblistRx, snmprqst.getRequestId(),
                        nErrorStatus, nSnmpErrorIndex);
                    snmprqst.setResponse(response);

                    Trace.logFine("ThreadAsmpSession:snmpRequest", "ASMP SNMP request "
                        + "completed. Status=" + nErrorStatus);

                    /*
                     * Status codes outside the SNMP range are reported to the SNMP request as a
                     * general error
                     */
                    if (nErrorStatus == AsmpErrorStatus.NOERROR)
                    {
                        return nErrorStatus;
                    }
                    else if (nErrorStatus < 0x100)
                    {
                        // For example status 0x05 is copied to the SNMP request here as is, while
                        // 0x102 takes the branch below and is stored as GENERR; either way the raw
                        // ASMP status is returned.
                        snmprqst.setErrorStatus(nErrorStatus);
                        return nErrorStatus;
                    }
                    else
                    {
                        snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
                        return nErrorStatus;
                    }
                }

                switch (nFieldID)
                {
                case Asmp.SNMP_REPLY_FIELD_ERROR_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort();
                    break;
                }

                case Asmp.SNMP_REPLY_FIELD_ERROR_INDEX:
                {
                    dis.readUnsignedShort(); // length
                    nSnmpErrorIndex = dis.readUnsignedShort();
                    break;
                }

                case Asmp.SNMP_REPLY_FIELD_VARBIND:
                {
                    // The varbind field length is read from the reply and exactly that many bytes
                    // are handed to the decoder, so a bad varbind cannot consume the fields after
                    // it.
                    int nFieldLength = dis.readUnsignedShort();

                    byte byVarBindFieldData[] = new byte[nFieldLength];
                    dis.readFully(byVarBindFieldData);
                    try
                    {
                        VarBind vb = decodeAsmpAidpVarBindField(byVarBindFieldData);
                        vblistRx.addVarBind(vb);
                    }
                    catch (Exception ex)
                    {
                        // A varbind that fails to decode stops parsing: the SNMP request is marked
                        // GENERR, gets no response object, and the method returns GENERR.
                        snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
                        return AsmpErrorStatus.GENERR;
                    }
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            // A truncated reply or a failed send becomes ExceptionRequestFailed for the caller.
            throw new ExceptionRequestFailed();
        }
        catch (ExceptionInvalidIndex ex)
        {
            // These two handlers cover errors while reading or encoding the outgoing varbinds,
            // which happen before anything is sent; the SNMP request is marked GENERR.
            Trace.logError("ThreadAsmpSession:snmpRequest", "Invalid SNMP Request Type", ex);
            snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
            return AsmpErrorStatus.REQUEST_TIMEOUT;
        }
        catch (ExceptionNoValue ex)
        {
            Trace.logError("ThreadAsmpSession:snmpRequest", "Invalid SNMP Request Type", ex);
            snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
            return AsmpErrorStatus.REQUEST_TIMEOUT;
        }
    }

    /*
     * This request is used to determine the ASMP version
     */
    public int versionRequest(StringBuffer sbVersion) throws ExceptionRequestFailed
    {
        // The buffer is checked first; a null buffer fails before any request is sent.
        if (sbVersion == null)
        {
            Trace.logError("ThreadAsmpSession:versionRequest", "Null version passed");
            throw new ExceptionRequestFailed();
        }
        try
        {
            // Prepare message (encode)
            Assert.isNotEventDispatchThread();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Sends this client's ASMP_VERSION as a length-prefixed field, encoded with the
            // platform default charset.
            byte[] byVersion = Asmp.ASMP_VERSION.getBytes();

            dos.writeByte(Asmp.VERSION_REQUEST_FIELD_CLIENT_VERSION);
            dos.writeShort(byVersion.length);
            dos.write(byVersion);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            Trace.logFine("ThreadAsmpSession:versionRequest", "ASMP Version Request");

            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.VERSION_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:versionRequest", "ASMP version request sent");
            // Waits up to the VERSION_TIMEOUT property, 8000 ms when unset.
            int nStatus = request(ar, getIntProperty(VERSION_TIMEOUT, "8000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:versionRequest", "ASMP Reply message " + "was empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;
            String szVersion = null;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    // A NOERROR reply without a version field becomes BAD_REPLY; the buffer is
                    // overwritten only when both a NOERROR status and a version arrive, so on any
                    // failure it keeps its earlier contents.
                    if (nErrorStatus == AsmpErrorStatus.NOERROR)
                    {
                        if (szVersion == null)
                        {
                            Trace.logError("ThreadAsmpSession:versionRequest", "ASMP Reply "
                                + "message missing version info.");
                            nErrorStatus = AsmpErrorStatus.BAD_REPLY;
                        }
                        else
                        {
                            Trace.logFine("ThreadAsmpSession:versionRequest", "ASMP version "
                                + "returned [" + szVersion + "]");
                            sbVersion.replace(0, sbVersion.length(), szVersion);
                        }
                    }

                    Trace.logFine("ThreadAsmpSession:versionRequest", "ASMP version "
                        + "request completed. Status=" + nErrorStatus);
                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.VERSION_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                case Asmp.VERSION_REPLY_FIELD_MA_VERSION:
                {
                    int nLength = dis.readUnsignedShort(); // length
                    byte[] abyVersion = new byte[nLength];
                    dis.readFully(abyVersion);

                    // The version text is decoded with the platform default charset; a later
                    // version field replaces an earlier one.
                    szVersion = new String(abyVersion);
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }

                }
            }
        }
        catch (IOException ex)
        {
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Field layout: a type byte that must be the OID type, a two-byte byte length, then length/4
     * four-byte sub-identifiers; for length 12 holding 1, 3 and 6 the name becomes "1.3.6". A
     * value type byte, a two-byte length and the value follow.
     */
    public static VarBind decodeAsmpAidpVarBindField(byte[] byVarBindFieldData)
        throws ExceptionRequestFailed
    {
        try
        {
            VarBind vb = new VarBind();

            ByteArrayInputStream bais = new ByteArrayInputStream(byVarBindFieldData);
            DataInputStream dis = new DataInputStream(bais);

            // Name (must be an object identifier)
            int nNameType = dis.readUnsignedByte();

            if (nNameType != AsnObject.ASN_OBJECTIDENTIFIER)
            {
                Trace.logError("ThreadAsmpSession:decodeAsmpAidpVarBindField", "Exception "
                    + "decoding VarBind : OID Type is incorrect");
                throw new ExceptionRequestFailed();
            }

            // The name length counts bytes, four per sub-identifier, so it is divided by 4 to get
            // the number of ints.
            int nNameLen = dis.readUnsignedShort();
            int nNumInts = nNameLen / 4;
            String szName = "";
            for (int n = 0; n < nNumInts; n++)
            {
                int nDigit = dis.readInt();
                if (szName.length() > 0)
                    szName += ".";
                szName += nDigit;
            }
            vb.setName(szName);

            // Value
            int nValType = dis.readUnsignedByte();
            int nValueLen = dis.readUnsignedShort();
            switch (nValType)
            {
            case AsnObject.ASN_INTEGER32:
            {
                // INTEGER32 reads four bytes whatever the length field says.
                int nInteger32 = dis.readInt();
                vb.setIntegerValue(nInteger32);
                break;
            }

            case AsnObject.ASN_OCTETSTRING:
            {
                // An octet string reads exactly nValueLen bytes; a length of 0 gives an empty
                // array.
                byte[] byValue = new byte[nValueLen];
                dis.readFully(byValue);

                vb.setOctetStringValue(byValue);
                break;
            }

            case AsnObject.ASN_IPADDRESS:
            {
                // Note: Should always be the same size for an Ip Addr
                if (nValueLen != 4)
                {
                    Trace.logError("ThreadAsmpSession:decodeAsmpAidpVarBindField", "Exception "
                        + "decoding VarBind : Invalid IP Address binding");
                    throw new ExceptionRequestFailed();
                }

                byte[] byAddr = new byte[nValueLen];
                dis.readFully(byAddr);

                IpAddress iaAddr = new IpAddress(byAddr);

                vb.setIpAddressValue(iaAddr);
                break;
            }

            case AsnObject.ASN_COUNTER32:
            {
                long lCounter32 = dis.readInt();
                vb.setUnsignedValue(lCounter32, AsnObject.ASN_COUNTER32);
                break;
            }

            case AsnObject.ASN_GAUGE32:
            {
                long lGauge32 = dis.readInt();
                vb.setUnsignedValue(lGauge32, AsnObject.ASN_GAUGE32);
                break;
            }

            case AsnObject.ASN_TIMETICKS:
            {
                long lTimeTicks = dis.readInt();
                vb.setUnsignedValue(lTimeTicks, AsnObject.ASN_TIMETICKS);
                break;
            }

            // OID values are read as length/4 ints, the same way as the name.
            case AsnObject.ASN_OBJECTIDENTIFIER:
            {
                int nNumOidValues = nValueLen / 4;
                int anOidValue[] = new int[nNumOidValues];
                for (int n = 0; n < nNumOidValues; n++)
                    anOidValue[n] = dis.readInt();

                vb.setOidValue(anOidValue);
                break;
            }

            // Unknown value types become a null value and their value bytes are not read; the
            // buffer holds only this one varbind, so nothing after it is affected.
            default:
            {
                vb.setNullValue();
                break;
            }
            }

            return vb;
        }
        catch (Exception ex)
        {
            // Any failure, including a field cut short, is logged and rethrown as
            // ExceptionRequestFailed, which snmpRequest turns into GENERR.
            Trace.logError("ThreadAsmpSession:decodeAsmpAidpVarBindField", "Exception decoding "
                + "VarBind : " + ex, ex);
            throw new ExceptionRequestFailed();
        }
    }

    /**
     * Mirror of decodeAsmpAidpVarBindField. For example name 1.3.6 with INTEGER32 42 gives 1 + 2 +
     * 12 bytes for the name and 1 + 2 + 4 for the value, 22 bytes in all.
     */
    public static byte[] encodeAsmpAidpVarBindField(VarBind vb) throws ExceptionNoValue
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            AsnObjectIdentifier aoiName = vb.getOidName();
            int oidName[] = aoiName.getOidValue();

            // Name as an object identifier
            dos.writeByte(AsnObject.ASN_OBJECTIDENTIFIER);
            // The length is written in bytes, four per sub-identifier, matching the division by 4
            // in the decoder.
            dos.writeShort(oidName.length * 4);
            for (int n = 0; n < oidName.length; n++)
                dos.writeInt(oidName[n]);

            switch (vb.getSyntax())
            {
            case AsnObject.ASN_INTEGER32:
            {
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(4);
                dos.writeInt(vb.getIntegerValue());
                break;
            }

            case AsnObject.ASN_OCTETSTRING:
            {
                byte byValue[] = vb.getOctetStringValue();

                // A null octet string is sent as a zero-length value rather than failing.
                if (byValue == null)
                {
                    dos.writeByte((byte) vb.getSyntax());
                    dos.writeShort(0);
                }
                else
                {
                    dos.writeByte((byte) vb.getSyntax());
                    dos.writeShort(byValue.length);
                    dos.write(byValue);
                }
                break;
            }

            case AsnObject.ASN_OBJECTIDENTIFIER:
            {
                int nOidValue[] = vb.getOidValue();

                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(4 * nOidValue.length);
                for (int n = 0; n < nOidValue.length; n++)
                    dos.writeInt(nOidValue[n]);
                break;
            }

            case AsnObject.ASN_IPADDRESS:
            {
                IpAddress ia = vb.getIpAddressValue();

                byte byValue[] = ia.getBytes();

                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(byValue.length);
                dos.write(byValue);
                break;
            }

            // The three 32-bit unsigned types share one encoding: the long value is cast to int,
            // keeping its low 32 bits, so 4294967295 is written as the bytes FF FF FF FF.
            case AsnObject.ASN_COUNTER32:
            case AsnObject.ASN_GAUGE32:
            case AsnObject.ASN_TIMETICKS:
            {
                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(4);
                dos.writeInt((int) vb.getUnsignedValue());
                break;
            }

            // Any other syntax is written with its type byte and a zero length, carrying no value
            // bytes.
            default:
            {

                dos.writeByte((byte) vb.getSyntax());
                dos.writeShort(0);
                break;
            }
            }

            return baos.toByteArray();
        }
        catch (Exception ex)
        {
            // Any exception while encoding is logged and turned into ExceptionNoValue, which
            // snmpRequest reports as GENERR on the SNMP request.
            Trace.logError("ThreadAsmpSession:encodeAsmpAidpVarBindField", "Exception encoding "
                + "VarBind : " + ex);
            throw new ExceptionNoValue();
        }
    }

    public int openWrite(AsmpFileInfo afi) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            // afi must not be null; its name, size and type become the three request fields.
            String szFilename = afi.getFilename();
            long lFileSize = afi.getFileSize();
            int nFileType = afi.getFileType();

            Trace.logFine("ThreadAsmpSession:openWrite", "ASMP Open Write " + "Filename="
                + szFilename);
            Trace.logFine("ThreadAsmpSession:openWrite", "ASMP Open Write " + "Size=" + lFileSize);
            Trace.logFine("ThreadAsmpSession:openWrite", "ASMP Open Write " + "Type=" + nFileType);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Filename
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILENAME);
            // writeBytes writes the low byte of each char, so String.length equals the number of
            // bytes written; the size follows as a four-byte int and the type as a two-byte value.
            dos.writeShort(szFilename.length());
            dos.writeBytes(szFilename);

            // Filesize
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILE_SIZE);
            dos.writeShort(4);
            dos.writeInt((int) lFileSize);

            // Filetype
            dos.writeByte(Asmp.OPEN_WRITE_REQUEST_FIELD_FILE_TYPE);
            dos.writeShort(2);
            dos.writeShort(nFileType);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.OPEN_WRITE_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:openWrite", "ASMP OPEN WRITE request sent");
            // Waits up to the OPEN_WRITE_TIMEOUT property, 30000 ms when unset.
            int nStatus = request(ar, getIntProperty(OPEN_WRITE_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logFine("ThreadAsmpSession:openWrite", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:openWrite", "ASMP OPEN WRITE request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.OPEN_WRITE_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            throw new ExceptionRequestFailed();
        }
    }

    public int write(AsmpFileData afd) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            Trace.logFine("ThreadAsmpSession:write", "ASMP Write " + "Block=" + afd.getBlockNumber());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Block Number
            dos.writeByte(Asmp.WRITE_REQUEST_FIELD_BLOCK_NUMBER);
            dos.writeShort(2);
            // The block number goes on the wire as two bytes.
            dos.writeShort(afd.getBlockNumber());

            // Block Data
            byte[] byBlockData = afd.getData();

            // The data field length is the block's byte count, so afd.getData must not be null.
            dos.writeByte(Asmp.WRITE_REQUEST_FIELD_BLOCK_DATA);
            dos.writeShort(byBlockData.length);
            dos.write(byBlockData);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar;
            ar = new AsmpRequest(byFieldDataIn, Asmp.WRITE_REQUEST, getNextSequence());
            Trace.logFine("ThreadAsmpSession:write", "ASMP WRITE FILE request sent");
            // Waits up to the WRITE_TIMEOUT property, 30000 ms when unset; the reply is read only
            // for its status.
            int nStatus = request(ar, getIntProperty(WRITE_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logFine("ThreadAsmpSession:write", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:write", "ASMP WRITE FILE request completed."
                        + " Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.WRITE_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            throw new ExceptionRequestFailed();
        }
    }

    public int closeWrite() throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            Trace.logFine("ThreadAsmpSession:closeWrite", "ASMP Close Write");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            // The body is just the terminator; the reply is read only for its status, with
            // CLOSE_WRITE_TIMEOUT or 30000 ms as the wait.
            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.CLOSE_WRITE_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:closeWrite", "ASMP CLOSE FILE WRITE request sent");
            int nStatus = request(ar, getIntProperty(CLOSE_WRITE_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logFine("ThreadAsmpSession:closeWrite", "ASMP Reply message " + "was empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:closeWrite", "ASMP CLOSE FILE WRITE request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.CLOSE_WRITE_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            Trace.logError("ThreadAsmpSession:Main", "IOException", ex);
            throw new ExceptionRequestFailed();
        }
    }

    // PUBLIC METHOD: openRead
    public int openRead(AsmpFileInfo afi) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            // afi must not be null; the file name is encoded as in openWrite, one byte per char,
            // and afi also receives the file size from the reply.
            String szFilename = afi.getFilename();

            Trace.logFine("ThreadAsmpSession:openRead", "ASMP Open Read " + "Filename=" + szFilename);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Filename
            dos.writeByte(Asmp.OPEN_READ_REQUEST_FIELD_FILENAME);
            dos.writeShort(szFilename.length());
            dos.writeBytes(szFilename);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.OPEN_READ_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:openRead", "ASMP OPEN FILE READ request sent");
            // Waits up to the OPEN_READ_TIMEOUT property, 30000 ms when unset.
            int nStatus = request(ar, getIntProperty(OPEN_READ_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:openRead", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:openRead", "ASMP OPEN FILE READ request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.OPEN_READ_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                case Asmp.OPEN_READ_REPLY_FIELD_FILE_SIZE:
                {
                    // The reported file size is read as a signed four-byte int and stored in afi;
                    // a reply without this field leaves afi's size unchanged.
                    dis.readUnsignedShort(); // length
                    long lFileSize = dis.readInt();
                    afi.setFileSize(lFileSize);
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException ex)
        {
            Trace.logError("ThreadAsmpSession:openRead", "IOException during openRead", ex);
            throw new ExceptionRequestFailed();
        }
    }

    public int read(AsmpFileData afd) throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            Trace.logFine("ThreadAsmpSession:read", "ASMP Read " + "Block Number="
                + afd.getBlockNumber());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Block Number
            dos.writeByte(Asmp.READ_REQUEST_FIELD_BLOCK_NUMBER);
            dos.writeShort(2);
            // Asks for the block number held in afd, written as two bytes; afd doubles as the
            // container for the reply.
            dos.writeShort(afd.getBlockNumber());

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.READ_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:read", "ASMP READ FILE request sent");
            int nStatus = request(ar, getIntProperty(READ_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:read", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:read", "ASMP READ FILE request completed. "
                        + "Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.READ_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                case Asmp.READ_REPLY_FIELD_BLOCK_NUMBER:
                {
                    dis.readUnsignedShort(); // length
                    int nBlockNumber = dis.readUnsignedShort();

                    // The reply's block number overwrites afd's, so afd tells the caller which
                    // block actually arrived.
                    afd.setBlockNumber(nBlockNumber);
                    break;
                }

                case Asmp.READ_REPLY_FIELD_BLOCK_DATA:
                {
                    int nFieldLength = dis.readUnsignedShort();

                    byte byBlockData[] = new byte[nFieldLength];
                    dis.readFully(byBlockData);

                    // The block data replaces afd's data; a reply without a data field leaves
                    // afd's data as it was.
                    afd.setData(byBlockData);
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed();
        }
    }

    public int closeRead() throws ExceptionRequestFailed
    {
        try
        {
            Assert.isNotEventDispatchThread();

            Trace.logFine("ThreadAsmpSession:closeRead", "ASMP Close Read");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Writing end-of-message field
            dos.writeByte(Asmp.FIELD_TERM);

            // The body is just the terminator; the reply is read only for its status, with
            // CLOSE_READ_TIMEOUT or 30000 ms as the wait.
            byte[] byFieldDataIn = baos.toByteArray();
            AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.CLOSE_READ_REQUEST,
                getNextSequence());
            Trace.logFine("ThreadAsmpSession:closeRead", "ASMP CLOSE FILE READ request sent");
            int nStatus = request(ar, getIntProperty(CLOSE_READ_TIMEOUT, "30000"));

            if (nStatus != AsmpErrorStatus.NOERROR)
                return nStatus;

            byte[] byFieldDataOut = ar.getData();
            if (byFieldDataOut == null)
            {
                Trace.logError("ThreadAsmpSession:closeRead", "ASMP Reply message was " + "empty.");
                return AsmpErrorStatus.BAD_REPLY;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
            DataInputStream dis = new DataInputStream(bais);

            int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
            int nFieldID;

            while (true)
            {
                nFieldID = dis.readUnsignedByte();

                if (nFieldID == Asmp.FIELD_TERM)
                {
                    Trace.logFine("ThreadAsmpSession:closeRead", "ASMP CLOSE FILE READ request "
                        + "completed. Status=" + nErrorStatus);

                    return nErrorStatus;
                }

                switch (nFieldID)
                {
                case Asmp.CLOSE_READ_REPLY_FIELD_STATUS:
                {
                    dis.readUnsignedShort(); // length
                    nErrorStatus = dis.readUnsignedShort(); // status
                    break;
                }

                default: // Ignore all other fields
                {
                    int nLength = dis.readUnsignedShort();
                    byte[] abyUnknownData = new byte[nLength];
                    dis.readFully(abyUnknownData);
                    break;
                }
                }
            }
        }
        catch (IOException e)
        {
            throw new ExceptionRequestFailed();
        }
    }

    /*
     * Add a client to session broadcast notification.
     */
    public void addObserver(Observer observer)
    {
        // Observers receive ObserverHint objects from notifyObserversBroadcast and
        // notifyObserverConnectionLost; Observable synchronizes its own observer list.
        Trace.logFine("ThreadAsmpSession:BCAST", "addObserver");
        m_observable.addObserver(observer);
        Trace.logFine("ThreadAsmpSession:BCAST", "New Observer added. Total Count = "
            + m_observable.countObservers());
    }

    /*
     * Remove a client from session broadcast notification.
     */
    public void removeObserver(Observer observer)
    {
        Trace.logFine("ThreadAsmpSession:BCAST", "removeObserver");
        m_observable.deleteObserver(observer);
        Trace.logFine("ThreadAsmpSession:BCAST", "Observer removed. Total Count = "
            + m_observable.countObservers());
    }

    /*
     * Notify this client that an ASMP broadcast has occurred.
     */
    private void notifyObserversBroadcast(AsmpRequest arRx)
    {
        // Runs on the session thread from performTask and holds the m_observable lock, the same
        // lock notifyObserverConnectionLost takes, so the two never notify at the same time.
        synchronized (m_observable)
        {
            try
            {
                Assert.isNotEventDispatchThread();

                Trace.logFine("ThreadAsmpSession:BCAST", "notifyObserversBroadcast");

                byte[] byFieldDataOut = arRx.getData();
                if (byFieldDataOut == null)
                {
                    Trace.logError("ThreadAsmpSession:BCAST", "ASMP broadcast message"
                        + " was empty.");
                    return;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
                DataInputStream dis = new DataInputStream(bais);

                Trace.logFine("ThreadAsmpSession:BCAST", "Parsing Broadcast Record Data");

                // The defaults mean nothing was received: type 0, empty message and code 0, and a
                // code of 0 counts as absent.
                int nFieldType = 0; // No type received yet
                String szMessage = "";
                int nMessageCode = 0;
                int nFieldID;

                while (true)
                {
                    nFieldID = dis.readUnsignedByte();

                    if (nFieldID == Asmp.FIELD_TERM)
                    {
                        // Only connection-terminated broadcasts reach observers. A positive code
                        // wins over a message: code 7 with a text is passed on as Integer 7,
                        // without a code the text is passed on, and with neither nothing is sent.
                        if (nFieldType == Asmp.BROADCAST_TYPE_CONN_TERMINATED && nMessageCode > 0)
                        {
                            // Valid Message Code received
                            Trace.logFine("ThreadAsmpSession:BCAST", "Valid Broadcast Message. "
                                + "Notify Observers Msg Code");

                            // Passing an observer hint to the app
                            ObserverHint oh = new ObserverHint(1,
                                new Integer(nMessageCode));

                            m_observable.notifyObservers(oh);
                            Trace.logFine("ThreadAsmpSession:BCAST", m_observable.countObservers()
                                + " Observer(s) " + "notified");

                            // Marks the loss as reported, so a later notifyObserverConnectionLost
                            // call does not notify observers again.
                            m_bNotifiedConnectionLost = true;
                            return;
                        }
                        else if (nFieldType == Asmp.BROADCAST_TYPE_CONN_TERMINATED && szMessage.length() > 0)
                        {
                            // Valid Message String received
                            Trace.logFine("ThreadAsmpSession:BCAST", "Valid Broadcast Message. "
                                + "Notify Observers Msg String");

                            // Passing an observer hint to the app
                            ObserverHint oh = new ObserverHint(1, szMessage);

                            m_observable.notifyObservers(oh);
                            Trace.logFine("ThreadAsmpSession:BCAST", m_observable.countObservers()
                                + " Observer(s) " + "notified");

                            m_bNotifiedConnectionLost = true;
                            return;
                        }
                        else
                        {
                            Trace.logError("ThreadAsmpSession:BCAST",
                                "Invalid BCast Message (No message)");
                            return;
                        }
                    }

                    switch (nFieldID)
                    {
                    case Asmp.BROADCAST_FIELD_TYPE:
                    {
                        Trace.logFine("ThreadAsmpSession:BCAST", "Field=TYPE");
                        int nLength = dis.readUnsignedShort();
                        nFieldType = dis.readUnsignedShort();

                        Trace.logFine("ThreadAsmpSession:BCAST", "Length=" + nLength);
                        Trace.logFine("ThreadAsmpSession:BCAST", "Type=" + nFieldType);
                        break;
                    }

                    case Asmp.BROADCAST_FIELD_MESSAGE:
                    {
                        Trace.logFine("ThreadAsmpSession:BCAST", "Field=MESSAGE");
                        int nLength = dis.readUnsignedShort();
                        byte[] abyMessage = new byte[nLength];
                        dis.readFully(abyMessage);

                        // The message bytes are decoded as UTF-8; a later message field replaces
                        // an earlier one.
                        szMessage = new String(abyMessage, "UTF-8");

                        Trace.logFine("ThreadAsmpSession:BCAST", "Length=" + nLength);
                        Trace.logFine("ThreadAsmpSession:BCAST", "Message=" + szMessage);
                        break;
                    }

                    case Asmp.BROADCAST_FIELD_MESSAGE_CODE:
                    {
                        Trace.logFine("ThreadAsmpSession:BCAST", "Field=MSGCODE");
                        int nLength = dis.readUnsignedShort();

                        nMessageCode = dis.readUnsignedShort();

                        Trace.logFine("ThreadAsmpSession:BCAST", "Length=" + nLength);
                        Trace.logFine("ThreadAsmpSession:BCAST", "Code=" + nMessageCode);
                        break;
                    }

                    default: // Ignore all other fields
                    {
                        Trace.logFine("ThreadAsmpSession:BCAST", "Unknown Field. ID=" + nFieldID);

                        int nLength = dis.readUnsignedShort();
                        byte[] abyUnknownData = new byte[nLength];
                        dis.readFully(abyUnknownData);
                        break;
                    }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any parsing error, such as a field cut short, is logged and the broadcast is
                // dropped without notifying anyone.
                Trace.logError("ThreadAsmpSession:BCAST", "Improperly formatted Broadcast "
                    + "message", ex);
            }
        }
    }

    /**
     * Called when the connection to the appliance is lost. When using SSL in backward compatible
     * mode before session setup has completed, an older appliance closes the TCP connection; the
     * outstanding requests are released and a new TCP socket is opened. Otherwise the outstanding
     * requests are released, observers are notified once and this thread is stopped.
     */
    public void notifyObserverConnectionLost(String szMessage)
    {
        synchronized (m_observable)
        {
            // Only an SSL session in backward compatible mode whose setup has not completed takes
            // this reconnect path; every other loss goes to the branch below.
            if (m_bSslConnection && m_bBackwardCompatible && !m_bSessionSetupComplete)
            {
                Trace.logFine("ThreadAsmpSession:DISC", "Connection lost and backward "
                    + "compatibility mode is ON.  Notifying all outstanding requests, so"
                    + " they don't continue to wait...");

                try
                {
                    // Waiting requests are woken first, so the setup request returns instead of
                    // sitting out its full timeout.
                    abortRequests();

                    Trace.logFine("ThreadAsmpSession:DISC", "Opening new socket for SSL connection...");
                    if (!m_bIsWindowsOs)
                    {
                        m_socketApplianceTcp = new Socket();
                    }
                    else
                    {
                        m_socketApplianceTcp = new IPv6Socket();
                    }
                    // Opens a new TCP socket to the same address with the TCP timeout and no
                    // retries; the old receive and transmit threads are then stopped without
                    // waiting.
                    m_socketApplianceTcp.connect(new InetSocketAddress(m_iaAppliance,
                        Asmp.ASMP_PORT), m_nTcpConnectionTimeout);
                    Trace.logFine("ThreadAsmpSession:DISC", "TCP Socket created again.");

                    m_threadRx.stopThread();
                    m_threadTx.stopThread();
                }
                catch (IOException ex)
                {
                    Trace.logError("ThreadAsmpSession:DISC", "TCP Connection Establishment failed. ",
                        ex);

                    // If the new socket cannot be made the session ends as CONNECTION_LOST and
                    // stops, without an observer notification.
                    setSessionStatus(SESSION_CONNECTION_LOST);
                    stopThread();
                }
            }
            else
            {
                // Appliance connection has died
                abortRequests();

                // Notify Observers
                if (m_bLogoutInProgress)
                {
                    // This loss is a result of us logging out. It can be
                    // ignored.
                    Trace.logFine("ThreadAsmpSession:DISC", "Connection Lost. Logout in " + "progress.");

                    // A loss during logout ends the session as CLOSED, with no observer
                    // notification.
                    setSessionStatus(SESSION_CLOSED);
                    stopThread();
                }
                else
                {
                    Trace.logFine("ThreadAsmpSession:DISC", "Connection Lost. Notify Observers");

                    // Observers are told at most once, whether the earlier report came from a
                    // broadcast or from an earlier call to this method.
                    if (m_bNotifiedConnectionLost)
                    {
                        Trace.logFine("ThreadAsmpSession:DISC", "Already Notified.");
                    }
                    else
                    {
                        m_bNotifiedConnectionLost = true;

                        // Notify Observers
                        ObserverHint oh = new ObserverHint(2, szMessage);

                        m_observable.notifyObservers(oh);
                        Trace.logFine("ThreadAsmpSession:DISC", m_observable.countObservers()
                            + " Observer(s) notified");
                    }

                    // The status becomes CONNECTION_LOST and the session thread stops even when
                    // observers were already notified earlier.
                    setSessionStatus(SESSION_CONNECTION_LOST);
                    stopThread();
                }
            }
        }
    }

    /*
     * This function is called if the connection to the appliance dies. it will release all threads
     * waiting for responses that will never arrive.
     */
    protected void abortRequests()
    {
        // Wakes every caller waiting in request without giving it a reply; entries stay in the
        // queue and each caller's finally block removes its own.
        synchronized (m_queueRequests)
        {
            int nTotalRequests = m_queueRequests.size();
            Trace.logFine("ThreadAsmpSession:abortRequests", "Number of outstanding requests="
                + nTotalRequests);
            for (int i = 0; i < nTotalRequests; i++)
            {
                AsmpRequest arOutstandingMsg = (AsmpRequest) m_queueRequests.elementAt(i);
                synchronized (arOutstandingMsg)
                {
                    Trace.logFine("ThreadAsmpSession:abortRequests",
                        "Notify requestor for command ID=" + arOutstandingMsg.getCommandID()
                            + " (note: requestor may report TIMEOUT as a result).");

                    // Notifying requires each request's monitor, which the waiting caller released
                    // inside wait.
                    arOutstandingMsg.notify(); // Notify requestor (can be the
                    // main thread)
                }
            }
        }
    }

    public InetAddress getLocalIpAddress()
    {
        InetAddress iaLocalIpAddress = null;

        // Returns null until startSession sets the session socket, and again after cleanup clears
        // it.
        if (m_socketAppliance != null)
        {
            iaLocalIpAddress = m_socketAppliance.getLocalAddress();
            Trace.logFine("ThreadAsmpSession:getLocalIpAddress", "Local host/IP address is "
                + iaLocalIpAddress.getHostName() + "/" + iaLocalIpAddress.getHostAddress());
        }
        return iaLocalIpAddress;
    }

    public InetAddress getTargetAddress()
    {
        return m_iaAppliance;
    }

    public String getUsername()
    {
        return m_szUsername;
    }

    public void setUsername(String szUsername)
    {
        m_szUsername = szUsername;
    }

    public String getVersion()
    {
        return m_szAsmpVersion;
    }

    public int getMajorVersion()
    {
        // -1 until determineApplianceAsmpVersion has parsed a version, and again after a version
        // that cannot be parsed.
        return m_nAsmpMajorVersion;
    }

    public int getMinorVersion()
    {
        return m_nAsmpMinorVersion;
    }

    public boolean isSessionSetupComplete()
    {
        // True once sendSessionSetup has returned, even if the appliance reported an error and
        // backward compatibility let the session continue.
        return m_bSessionSetupComplete;
    }

    public boolean isBackwardCompatible()
    {
        return m_bBackwardCompatible;
    }

    public boolean isSslConnection()
    {
        return m_bSslConnection;
    }

    /**
     * Set a property of commands
     * 
     * @param szKey
     * @param szValue
     */
    public void setProperty(String szKey, String szValue)
    {
        // Values are stored as text; under the timeout keys they must hold an integer in
        // milliseconds, or the next matching request throws NumberFormatException from
        // getIntProperty.
        m_properties.setProperty(szKey, szValue);
    }

    /**
     * Get the int value of the property
     * 
     * @param szKey
     * @param szDefault
     * @return return int value of the property
     */
    public int getIntProperty(String szKey, String szDefault)
    {
        // Surrounding spaces are trimmed, so setProperty(SNMP_TIMEOUT, " 12000 ") gives 12000; a
        // missing key parses szDefault instead.
        return Integer.parseInt(m_properties.getProperty(szKey, szDefault).trim());
    }

    /**
     * Observable delivers only when its changed flag is set; both overrides set the flag first, so
     * every call reaches the observers.
     */
    class AsmpSessionObservable extends Observable
    {
        @Override
        public void notifyObservers()
        {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object obj)
        {
            setChanged();
            super.notifyObservers(obj);
        }
    }

    /**
     * Polls the appliance through the outer session's request and getNextSequence, so its requests
     * share the outstanding queue and sequence counter with callers; every failed poll is reported
     * through notifyObserverConnectionLost.
     */
    class ThreadKeepAlive extends ThreadContinuous
    {
        private static final int KEEP_ALIVE_INTERVAL = 0x3C; // 60 seconds
        private static final int KEEP_ALIVE_TIMEOUT = 0x78; // 120 seconds

        ThreadKeepAlive()
        {
            // 0x3C seconds times 1000 gives a 60000 ms period between polls.
            super(KEEP_ALIVE_INTERVAL * 1000);
        }

        @Override
        protected void performTask()
        {
            // Send a keep alive request to appliance
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // Keep alive interval field
                dos.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_INTERVAL);
                // The interval and timeout go on the wire in seconds, 60 and 120, each as a
                // two-byte field.
                dos.writeShort(2);
                dos.writeShort(KEEP_ALIVE_INTERVAL);

                // Keep alive timeout field
                dos.writeByte(Asmp.KEEP_ALIVE_REQUEST_FIELD_TIMEOUT);
                dos.writeShort(2);
                dos.writeShort(KEEP_ALIVE_TIMEOUT);

                // Writing end-of-message field
                dos.writeByte(Asmp.FIELD_TERM);

                byte[] byFieldDataIn = baos.toByteArray();
                AsmpRequest ar = new AsmpRequest(byFieldDataIn, Asmp.KEEP_ALIVE_REQUEST,
                    getNextSequence());
                Trace.logFine("ThreadAsmpSession:KeepAlive", "ASMP KeepAlive request sent");
                // Each poll waits up to the KEEP_ALIVE property, 30000 ms when unset; a timeout
                // counts as a failed poll.
                int nStatus = request(ar, getIntProperty(KEEP_ALIVE, "30000"));

                if (nStatus != AsmpErrorStatus.NOERROR)
                {
                    Trace.logError("ThreadAsmpSession:KeepAlive", "Keep Alive Poll Failed");
                    notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));
                    return;
                }

                byte[] byFieldDataOut = ar.getData();
                if (byFieldDataOut == null)
                {
                    Trace.logError("ThreadAsmpSession:KeepAlive", "Keep Alive Poll Failed. " +
                    		"NULL Data");
                    notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));
                    return;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(byFieldDataOut);
                DataInputStream dis = new DataInputStream(bais);

                int nErrorStatus = AsmpErrorStatus.BAD_REPLY;
                int nFieldID;

                while (true)
                {
                    nFieldID = dis.readUnsignedByte();

                    if (nFieldID == Asmp.FIELD_TERM)
                    {
                        Trace.logFine("ThreadAsmpSession:KeepAlive", "ASMP Keep ALive completed."
                            + " Status=" + nErrorStatus);

                        // In non NULL data status should be no error or wrong
                        // request type
                        if (nErrorStatus == AsmpErrorStatus.NOERROR)
                        {
                            Trace.logFine("ThreadAsmpSession:KeepAlive", "Keep Alive successful");
                            return;
                        }
                        else if (nErrorStatus == AsmpErrorStatus.INVALID_REQUEST)
                        {
                            // Ignore this error, probably an old appliance.
                            Trace.logFine("ThreadAsmpSession:KeepAlive", "NOTE: OLD APPLIANCE, " +
                            		"DOES NOT SUPPORT KEEP ALIVE");
                            return;
                        }
                        // Any other status, including BAD_REPLY when the reply has no status
                        // field, is treated as a lost connection.
                        Trace.logError("ThreadAsmpSession:KeepAlive", "Keep Alive Poll Failed");
                        notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));
                        return;
                    }

                    switch (nFieldID)
                    {
                    case Asmp.KEEP_ALIVE_REPLY_FIELD_STATUS:
                    {
                        dis.readUnsignedShort(); // length
                        nErrorStatus = dis.readUnsignedShort(); // status
                        break;
                    }

                    default: // Ignore all other fields
                    {
                        int nLength = dis.readUnsignedShort();
                        byte[] abyUnknownData = new byte[nLength];
                        dis.readFully(abyUnknownData);
                        break;
                    }
                    }
                }

            }
            catch (IOException ex)
            {
                // A truncated reply shows up here as an IOException from the field reads and is
                // treated as a lost connection.
                Trace.logError("ThreadAsmpSession:KeepAlive", "Keep Alive request failed. " +
                		"IOException");
                notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));
            }
            catch (ExceptionRequestFailed ex)
            {
                // ExceptionRequestFailed comes from request, for example on an interrupt or a
                // failed hand-off to the transmit thread, and is also treated as a lost
                // connection.
                Trace.logError("ThreadAsmpSession:KeepAlive", "Keep Alive request failed. " + ex.getMessage());
                notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));
            }
        }
    }
    
    /**
     * Returns the sessions map. The map contains key-object
     * associations that store additional information about the ASMP session. It can be
     * used to share information across several threads/objects as long as
     * they have access to the ASMP session object.
     * 
     */
    public Map getSessionMap()
    {
    	// Returns the same mutable map on every call; this class puts nothing into it.
    	return m_SessionMap;
    }
}
