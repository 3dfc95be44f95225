/*
 * Opens a TLS socket to a configured server address and port, wraps it in an Adsap2Session and
 * sends typed request messages through it, getting back typed replies. Connection settings are
 * held in fields that can only be changed while no session is active, and a synchronized flag
 * guards this. Callers set up the client, call establishSession, issue requests and finish with
 * stopSession. A request that fails with an IOException tears the session down and rebuilds it a
 * limited number of times before giving up.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * All mutable state lives in the fields below, and isSessionActive, setSessionState, stopSession
 * and the setters synchronize on this instance to read or change it.
 */
public class Adsap2Client implements InterfaceAdsap2 {

  private static final String TRACE_CONTEXT = "Adsap2Client";

  /**
   * Number of times reestablish a session and reattempt a request after a request fails.
   */
  private static final int MAX_SESSION_RETRIES =
      Integer.getInteger("Adsap2Client.MAX_SESSION_RETRIES", 1);

  private InetAddress m_iaServer = null;
  private int m_nPort = 3871;
  private String[] m_aszCiphers = ADSAP2_CIPHERS;
  private PrivateKey m_PrivateKey = null;
  private X509Certificate[] m_x509certChain = null;
  private X509Certificate[] m_x509cTrusted = null;
  /**
   * The value is read once per instance from a system property and is used both for the connect
   * call and as the socket read timeout; a non-numeric property makes Integer.parseInt throw
   * during construction.
   */
  private int m_nTimeout =
      Integer.parseInt(System.getProperty("Adsap2Client.Timeout", "30000"));

  /**
   * Set to true before any connection work starts, so a second caller is turned away while the
   * first is still connecting.
   */
  private boolean m_bSessionActive = false;

  /**
   * Both stay null until establishSession succeeds, and stopSession sets them back to null.
   */
  private SSLSocket m_sslsAppliance = null;
  private Adsap2Session m_adsap2Session = null;



  /**
   * The key and chain are stored directly, while the address and trusted certificates go through
   * the setters; on a new object no session is active, so those setters do not throw and the catch
   * only logs.
   */
  public Adsap2Client(InetAddress iaServer, PrivateKey privateKey,
      X509Certificate[] x509certChain, X509Certificate[] x509cTrusted) {
    m_PrivateKey = privateKey;
    m_x509certChain = x509certChain;

    try {
      setServerAddress(iaServer);
      setTrustedCertificates(x509cTrusted);
    } catch (ExceptionRequestFailed erfException) {
      Trace.logError(TRACE_CONTEXT, "Unable to create Adsap2Client", erfException);
    }
  }



  public synchronized boolean isSessionActive() {
    return m_bSessionActive;
  }



  /**
   * Works as a test-and-set under the instance lock: activating fails only if the flag is already
   * true, and deactivating always succeeds, even when already inactive.
   */
  private synchronized boolean setSessionState(boolean bSessionActive) {
    if (bSessionActive) {
      if (isSessionActive()) {
        Trace.logError(TRACE_CONTEXT,
            "Unable to set session state. Session already in progress");
        return false;
      } else
        m_bSessionActive = true;
    } else
      m_bSessionActive = false;

    return true;
  }



  /**
   * Each setter follows the same rule: it throws ExceptionRequestFailed while a session is active
   * and otherwise replaces the stored value.
   */
  public synchronized void setServerAddress(InetAddress iaServer)
      throws ExceptionRequestFailed {
    if (isSessionActive()) {
      Trace.logError(TRACE_CONTEXT, "Unable to set server address. Session already in progress");
      throw new ExceptionRequestFailed();
    } else
      m_iaServer = iaServer;
  }



  public synchronized void setTrustedCertificates(X509Certificate[] x509cTrusted)
      throws ExceptionRequestFailed {
    if (isSessionActive()) {
      Trace.logError(TRACE_CONTEXT, "Unable to set trusted certificates. Session already in progress");
      throw new ExceptionRequestFailed();
    } else
      m_x509cTrusted = x509cTrusted;
  }



  public synchronized void setServerPort(int nPort) throws ExceptionRequestFailed {
    if (isSessionActive()) {
      Trace.logError(TRACE_CONTEXT, "Unable to set server port. Session already in progress");
      throw new ExceptionRequestFailed();
    } else
      m_nPort = nPort;
  }



  public synchronized void setTimeout(int nTimeout) throws ExceptionRequestFailed {
    if (isSessionActive()) {
      Trace.logError(TRACE_CONTEXT, "Unable to set timeout. Session already in progress");
      throw new ExceptionRequestFailed();
    } else
      m_nTimeout = nTimeout;
  }



  public synchronized void setCiphers(String[] aszCiphers) throws ExceptionRequestFailed {
    if (isSessionActive()) {
      Trace.logError(TRACE_CONTEXT, "Unable to set ciphers. Session already in progress");
      throw new ExceptionRequestFailed();
    } else
      m_aszCiphers = aszCiphers;
  }



  /**
   * The session flag is claimed first, then the settings are checked, and every failure path below
   * clears the flag again so a later attempt can proceed; the trusted certificates are not checked
   * and are passed on as they are.
   */
  public void establishSession() throws ExceptionRequestFailed, IOException {
    if (!setSessionState(true)) {
      Trace.logError(TRACE_CONTEXT, "Unable to establish new session. Session already in progress");
      throw new ExceptionRequestFailed();
    }

    if (m_iaServer == null || m_PrivateKey == null || m_x509certChain == null) {
      Trace.logError(TRACE_CONTEXT, "Unable to establish new session. Invalid settings.");
      setSessionState(false);
      throw new ExceptionRequestFailed();
    }

    // Both exception types are rethrown unchanged after the flag is cleared, so callers see the
    // original cause.
    try {
      Trace.logInfo(TRACE_CONTEXT, "Opening SSL socket connection to appliance");
      SSLSocketFactory sslsfSocketFactory =
          SSLHelper.getSSLSocketFactory(m_PrivateKey, m_x509certChain, m_x509cTrusted);

      m_sslsAppliance =
          SSLHelper.createSSLSocket(null, m_iaServer.getHostAddress(), m_nPort, m_nTimeout,
              m_aszCiphers, sslsfSocketFactory);
    } catch (IOException ioException) {
      Trace.logError(TRACE_CONTEXT, "SSL socket connection failed", ioException);
      setSessionState(false);
      throw ioException;
    } catch (ExceptionRequestFailed erfException) {
      Trace.logError(TRACE_CONTEXT, "SSL socket connection failed", erfException);
      setSessionState(false);
      throw erfException;
    }

    Trace.logInfo(TRACE_CONTEXT, "SSL Connection established with the appliance");

    // Once the socket exists, a failure to start the protocol session goes through stopSession,
    // which closes the socket as well as clearing the flag and fields.
    try {
      m_sslsAppliance.setSoTimeout(m_nTimeout);

      m_adsap2Session = new Adsap2Session(m_sslsAppliance);
      m_adsap2Session.startSession();
    } catch (IOException ioException) {
      Trace.logError(TRACE_CONTEXT, "Session start failed", ioException);
      stopSession();
      throw ioException;
    }
  }



  /**
   * The flag is cleared before closing, so settings can be changed again even if close throws.
   */
  public synchronized void stopSession() throws ExceptionRequestFailed, IOException {
    Trace.logInfo(TRACE_CONTEXT, "Stopping session.");

    setSessionState(false);

    if (m_sslsAppliance != null)
      m_sslsAppliance.close();

    m_sslsAppliance = null;
    m_adsap2Session = null;
  }



  /**
   * Each request method builds its message through a static factory and casts the generic reply; a
   * reply of another type would cause a ClassCastException.
   */
  public Adsap2StatusReply setCertificates(X509Certificate x509certDsSystem,
      X509Certificate x509certAppliance, PrivateKey privateKeyAppliance)
      throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing setCertificates() Request");
    Adsap2SetCertificatesRequest request =
        Adsap2SetCertificatesRequest.createSetCertificatesRequest(x509certDsSystem,
            x509certAppliance, privateKeyAppliance);

    Trace.logInfo(TRACE_CONTEXT, "setCertificates() Request Created. Now sending.");
    return (Adsap2StatusReply) performRequest(request);
  }



  public Adsap2StatusReply clearCertificates() throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing clearCertificates() Request");
    Adsap2ClearCertificatesRequest request =
        Adsap2ClearCertificatesRequest.createClearCertificatesRequest();

    Trace.logInfo(TRACE_CONTEXT, "clearCertificates() Request Created. Now sending.");
    return (Adsap2StatusReply) performRequest(request);
  }



  public Adsap2PreauthorizeReply preAuthorize(X509Certificate x509certSession)
      throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing preAuthorize() Request");
    Adsap2PreauthorizeRequest request =
        Adsap2PreauthorizeRequest.createPreauthorizeRequest(x509certSession);

    Trace.logInfo(TRACE_CONTEXT, "preAuthorize() Request Created. Now sending.");
    return (Adsap2PreauthorizeReply) performRequest(request);
  }



  public Adsap2AuthorizeReply authorize(X509Certificate x509certSession)
      throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing authorize() Request");
    Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(x509certSession);

    Trace.logInfo(TRACE_CONTEXT, "authorize() Request Created. Now sending.");
    return (Adsap2AuthorizeReply) performRequest(request);
  }



  public Adsap2AuthorizeReply authorize(String szUsername, PublicKey publicKeyUser,
      String szSessionMode, String[] aszAddressLevel) throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing authorize() Request");
    Adsap2AuthorizeRequest request =
        Adsap2AuthorizeRequest.createAuthorizeRequest(szUsername, publicKeyUser, szSessionMode,
            aszAddressLevel);

    Trace.logInfo(TRACE_CONTEXT, "authorize() Request Created. Now sending.");
    return (Adsap2AuthorizeReply) performRequest(request);
  }



  public Adsap2AuthorizeReply authorize(String szUsername, String szPassword,
      String szSessionMode, String[] aszAddressLevel) throws ExceptionRequestFailed {

    Trace.logInfo(TRACE_CONTEXT, "Performing authorize() Request");
    Adsap2AuthorizeRequest request =
        Adsap2AuthorizeRequest.createAuthorizeRequest(szUsername, szPassword, szSessionMode,
            aszAddressLevel);

    Trace.logInfo(TRACE_CONTEXT, "authorize() Request Created. Now sending.");
    return (Adsap2AuthorizeReply) performRequest(request);
  }



  /**
   * Requests need an established session. With MAX_SESSION_RETRIES at its default of 1, the first
   * IOException stops the session and reconnects (nAttempt becomes 1), and a second IOException
   * stops it again and throws, so there are two sends in total. A setting of 0 means a single send
   * with no reconnect.
   */
  private Adsap2Message performRequest(Adsap2Message request) throws ExceptionRequestFailed {
    Trace.logInfo(TRACE_CONTEXT, "Performing performRequest()");
    if (m_adsap2Session == null) {
      Trace.logError(TRACE_CONTEXT, "Client not ready to handle requests, session not ready.");
      throw new ExceptionRequestFailed();
    }

    int nAttempt = 0;
    
    while (true) {
      try {
        // Because establishSession replaces m_adsap2Session, each pass of the loop sends on the
        // newest session; exceptions other than IOException pass through without stopping the
        // session.
        return m_adsap2Session.performRequest(request);
      } catch (IOException ioException) {
        Trace.logError(TRACE_CONTEXT, "Unable to perform request.", ioException);

        // Errors while stopping are only logged, so the retry decision below still happens and
        // establishSession starts from a cleared flag.
        try{
        stopSession();
        } catch (Exception e) {
          Trace.logError(TRACE_CONTEXT, "Problems stopping session", e);
        }

        if (nAttempt < MAX_SESSION_RETRIES) {
          try {
            establishSession();
            // The counter only advances after a successful reconnect; a failed reconnect throws at
            // once without sending again.
            nAttempt++;
          } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT, "Problems reestablishing session", e);
            throw new ExceptionRequestFailed();
          }
        }
        else
          throw new ExceptionRequestFailed();
      }
    }
  }
}
