/*
 * Implements the viewer interface by turning each call into a fresh XML request document, sending
 * it through an XML-RPC client and reading the "<cmd>-reply" element from the answer. init must
 * run first: it builds the client from the "url" property, attaches the session cookie, can pin an
 * HTTPS certificate, records the viewer and sub-tool types, and starts a background poller. The
 * poller fetches a fixed path on the same host every 150 seconds, using the same cookie and socket
 * factory. Calls that return a status give the server's integer or 1 on failure, lookups give
 * null, and destroy stops the poller.
 */
package com.valtarex.dsview.client.viewer;

import com.valtarex.dsview.common.xmlrpc.XmlHelper;
import com.valtarex.dsview.common.xmlrpc.XmlRpcClient;
import com.valtarex.dsview.common.xmlrpc.XmlRpcHttpsClient;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.interfaces.InterfaceViewer3;
import com.valtarex.lib.interfaces.SessionStatus;
import com.valtarex.lib.util.StringUtilities;
import com.valtarex.protocols.socket.SSLHelper;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InterfaceViewer3Impl
	implements InterfaceViewer3, ViewerConstants
{
	// 150 sec period
	private static final long POLL_PERIOD = 150000;
	/**
	 * Replaces the whole path of the configured URL; only its protocol, host and port are kept for
	 * polling.
	 */
	private static final String POLL_URL = "/dsview/common/poll.do";
	/**
	 * Set only by a successful init; every request method dereferences it.
	 */
	private XmlRpcClient m_xmlRpcClient;
	/**
	 * Written as the "type" attribute of every request element built by createRequest.
	 */
	private String m_szType;
	/**
	 * Optional; only start-session requests carry it, and only when it is non-null.
	 */
	private String m_szSubToolType;

	/**
	 * Read and written under the viewer's lock; null before init, after a failed init and after
	 * destroy.
	 */
	private PeriodicPoller m_poller;

	/**
	 * Returns 0 on success and 1 when the URL is absent or malformed, the certificate cannot be
	 * decoded, or client setup throws IOException; on every failure path no poller is started.
	 */
	@Override
	public int init(Properties configProperties)
	{
		if (Trace.isTraceEnabled()) {
			Trace.logInfo("InterfaceViewer3Impl:init", "properties: " + configProperties.toString());
		}

		// create xml rpc client
		try {
			URL url = new URL(configProperties.getProperty("url"));
			m_xmlRpcClient = XmlRpcClient.createClient(url);
		} catch (MalformedURLException mue) {
			Trace.logError("InterfaceViewer3Impl:init", "Bad XmlRpc URL", mue);
			return 1;
		}

		// the poller trusts what the xml rpc client trusts
		SSLSocketFactory sslsfPoller = null;
		try {
			String szCookie = configProperties.getProperty("sessioncookie");
			// The cookie becomes a request property of the client, so every later RPC carries the
			// same session.
			m_xmlRpcClient.addRequestProperty("cookie", szCookie);

			// Only an HTTPS client gets a pinned certificate; otherwise sslsfPoller stays null and
			// the poller keeps default connection settings.
			if (m_xmlRpcClient instanceof XmlRpcHttpsClient) {

				String szCert = configProperties.getProperty("httpsCertificate");
				if (szCert != null) {

					System.out.println("InterfaceViewer3Impl:init httpsCert: " + szCert);


					// A null here means Base64 decoding or certificate parsing failed; init then
					// returns 1 with the cookie already attached.
					X509Certificate httpsCert = getCert(szCert);
					if (httpsCert == null) {
						return 1;
					}

					SSLSocketFactory sslsf = SSLHelper.getSSLSocketFactory(httpsCert);
					sslsfPoller = sslsf;
					((XmlRpcHttpsClient)m_xmlRpcClient).setSSLSocketFactory(sslsf);
					((XmlRpcHttpsClient)m_xmlRpcClient).setHostnameVerifier(
						new HostnameVerifier()
						{
							// Accepts every host name, so the server name is not compared with the
							// certificate on RPC connections.
							@Override
							public boolean verify(String szHost, SSLSession session)
							{
								return true;
							}
						}
					);
				}
			}
		} catch(IOException ioe) {
			Trace.logError("InterfaceViewer3Impl:init", "Bad XmlRpc URL", ioe);
			return 1;
		}

		// Missing properties leave these null; a null sub-tool type only drops the "sub-tooltype"
		// child from start-session.
		m_szType = configProperties.getProperty("viewerType");
		m_szSubToolType = configProperties.getProperty("subToolType");

		// The poller is assigned under the same lock that destroy takes to swap the reference out.
		synchronized(this) {
			m_poller =
				new PeriodicPoller(
					configProperties.getProperty("url"),
					configProperties.getProperty("sessioncookie"),
					sslsfPoller);
		}

		// The poller's first fetch happens only after one full POLL_PERIOD of sleep.
		m_poller.start();
		return 0;
	}

	@Override
	public void destroy()
	{
		// The reference is swapped to null under the lock, so a second destroy finds null and does
		// nothing.
		PeriodicPoller poller;
		synchronized(this) {
			poller = m_poller;
			m_poller = null;
		}

		if (poller != null) {
			// stop can wait up to 5 seconds; calling it outside the viewer lock keeps init and
			// destroy from blocking on that wait.
			poller.stop();
		}
	}

	/**
	 * Sends the target id, the connection mode as a decimal string and the optional sub-tool type,
	 * then builds a SessionStatusImpl from the RPC host and the reply element; it returns null
	 * when no reply element comes back or parsing throws a RuntimeException.
	 */
	@Override
	public SessionStatus startSession(
		String szTargetId, int nAdsapConnectionMode)
	{
		// build request
		String szCmd = "start-session";
		Element elem = createRequest(szCmd);

System.out.println("InterfaceViewer3Impl:startSession request: " + elem.toString());
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:startSession", "request: " + elem.toString());
}		

		// For example, target "t1" with mode 2 gives children td-id "t1" and connect-mode "2".
		XmlHelper.createChildValue(elem, "td-id", szTargetId);
		XmlHelper.createChildValue(
			elem, "connect-mode", "" + nAdsapConnectionMode);
		if (m_szSubToolType != null) {
			XmlHelper.createChildValue(elem, "sub-tooltype", m_szSubToolType);
		}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:startSession", "subToolType: " + ((m_szSubToolType == null) ? "none" : m_szSubToolType));
}
System.out.println("InterfaceViewer3Impl:startSession subToolType: " + ((m_szSubToolType == null) ? "none" : m_szSubToolType));

		//send request
		Element resp = sendRequestAndReturnElement(elem, szCmd);
		// sendRequestAndReturnElement returns null after an IOException, so a failed RPC ends
		// here.
		if (resp == null) {
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:startSession", "response is null");
}			
			return null;
		}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:startSession", "response is: " + resp.toString());
}

		// return SessionStatus
		try {

			SessionStatus ss = new SessionStatusImpl(m_xmlRpcClient.getUrl().getHost(), resp);

			if (Trace.isTraceEnabled()) {
				// A rights byte of 5 prints "101"; a byte with its top bit set widens to a
				// negative int and prints 32 digits.
				byte byRights = ss.getSpecialRights();
				Trace.logInfo("InterfaceViewer3Impl:startSession", "specialrights: " + Integer.toBinaryString(byRights));
			}

// trace every public no-argument getter of the session status
if (Trace.isTraceEnabled()) {
	// getMethods lists only public methods, inherited ones included, so getters such as getClass
	// and hashCode are logged too.
	java.lang.reflect.Method[] meths = ss.getClass().getMethods();
	for (int x = 0; x < meths.length; x++) {
		// Methods that return void or take parameters are skipped because invoke is called with no
		// arguments.
		if (	meths[x].getReturnType().equals(void.class) ||
				((meths[x].getParameterTypes() != null) && (
					meths[x].getParameterTypes().length != 0)) ||
				!java.lang.reflect.Modifier.isPublic(meths[x].getModifiers())) {
			continue;
		}

		try{
			// A getter that throws is logged with its exception and the loop moves on to the next
			// method.
			Trace.logInfo("InterfaceViewer3Impl:startSession", meths[x].getName() + ": \"" + meths[x].invoke(ss, null) + "\"");
		} catch (Exception e) {
			Trace.logInfo("InterfaceViewer3Impl:startSession", meths[x].getName() + ": \"Exception Thrown " + e);
		}
	}
}

			return ss;
		} catch (RuntimeException re) {
			Trace.logError("InterfaceViewer3Impl:startSession", "Error Parsing Response", re);
			return null;
		}
	}

	/**
	 * Returns the parsed "power-state" value, e.g. " 3 " gives 3 after trim; 0 is returned both
	 * for a real zero and for a missing or non-numeric value.
	 */
	@Override
	public int getPowerState(String szTargetId)
	{
		// create request
		Element elem = createRequest("get-power-state");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);

		//send request
		Element resp = sendRequestAndReturnElement(elem, "get-power-state");

		try {
			return Integer.parseInt(
				XmlHelper.getChildValue(resp, "power-state").trim());
		} catch (NumberFormatException nfe) {
			Trace.logError("InterfaceViewer3Impl:getPowerState", "Bad Statuc In Reply", nfe);
		} catch (NullPointerException npe) {
			// A null value makes trim throw NullPointerException, which lands here.
			Trace.logError("InterfaceViewer3Impl:getPowerState", "No Status In Reply", npe);
		}

		return 0;
	}

	/**
	 * Each "property" child becomes one entry: entries with no key are skipped, missing values
	 * become "", and a repeated key keeps its last value; null comes back only when there is no
	 * reply element.
	 */
	@Override
	public Properties getGlobalPreferences()
	{
		// create request
		Element elem = createRequest("get-global-prefs");

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-global-prefs");
		if (resp != null) {
			Properties props = new Properties();
			// Raw Iterator, so each element is cast back to Element below.
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				String szKey = XmlHelper.getChildValue(e, "key");
				String szValue = XmlHelper.getChildValue(e, "value");
				if (szKey == null ) {
					continue;
				}
				if (szValue == null) {
					szValue = "";
				}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getGlobalPreferences", "key: '" + szKey + "' value: '" + szValue + "'");
}

				props.setProperty(szKey, szValue);
			}

if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getGlobalPreferences", "properties: " + props.toString());
}

    		return props;
		} else {
	Trace.logError("InterfaceViewer3Impl:getGlobalPreferences", "no properties");
}

    	return null;
	}

	/**
	 * The key is sent in the request, but the reply is still scanned and the value of the first
	 * property whose key equals szKey is returned; null if none matches or no reply arrives.
	 */
	@Override
	public String getGlobalPreference(String szKey)
	{
		// create request
		Element elem = createRequest("get-global-prefs");
		XmlHelper.createChildValue(elem, "key", szKey);

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-global-prefs");
		if (resp != null) {
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				if (XmlHelper.getChildValue(e, "key").equals(szKey)) {
					return XmlHelper.getChildValue(e, "value");
				}
			}
		}
		return null;
	}

	/**
	 * Same parsing as getGlobalPreferences, applied to the user-preferences reply.
	 */
	@Override
	public Properties getUserPreferences()
	{
Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "InterfaceViewer3Impl::getUserPreferences()");
		// create request
		Element elem = createRequest("get-user-prefs");

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-user-prefs");
		// Properties come back with no-key entries dropped and missing values turned into "".
		if (resp != null) {
			Properties props = new Properties();
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				String szKey = XmlHelper.getChildValue(e, "key");
				String szValue = XmlHelper.getChildValue(e, "value");
				if (szKey == null ) {
					continue;
				}
				if (szValue == null) {
					szValue = "";
				}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getUserPreferences", "key: '" + szKey + "' value: '" + szValue + "'");
}

				props.setProperty(szKey, szValue);
			}

if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getUserPreferences", "properties: " + props.toString());
}

    		return props;
		} else {
	Trace.logError("InterfaceViewer3Impl:getUserPreferences", "no properties");
}

    	return null;
	}

	/**
	 * Returns the value of the first returned property whose key equals szKey, else null.
	 */
	@Override
	public String getUserPreference(String szKey)
	{
Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "InterfaceViewer3Impl::getUserPreferences() szKey=" + szKey);
		// create request
		Element elem = createRequest("get-user-prefs");
		XmlHelper.createChildValue(elem, "key", szKey);

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-user-prefs");
		if (resp != null) {
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				if (XmlHelper.getChildValue(e, "key").equals(szKey)) {
					return XmlHelper.getChildValue(e, "value");
				}
			}
		}
		return null;
	}

	/**
	 * Same parsing as the other preference getters, scoped to one target by its td-id.
	 */
	@Override
	public Properties getUserDevicePreferences(String szTargetId)
	{
Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "InterfaceViewer3Impl::getUserPreferences() szTargetId=" + szTargetId);
		// create request
		Element elem = createRequest("get-device-prefs");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-device-prefs");
		if (resp != null) {
			Properties props = new Properties();
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				String szKey = XmlHelper.getChildValue(e, "key");
				String szValue = XmlHelper.getChildValue(e, "value");
				if (szKey == null ) {
					continue;
				}
				if (szValue == null) {
					szValue = "";
				}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "key: '" + szKey + "' value: '" + szValue + "'");
}

				props.setProperty(szKey, szValue);
			}

if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "properties: " + props.toString());
}

    		return props;
		} else {
	Trace.logError("InterfaceViewer3Impl:getUserDevicePreferences", "no properties");
}

    	return null;
	}

	/**
	 * Sends both the target id and the key; the first matching property in the reply wins.
	 */
	@Override
	public String getUserDevicePreference(
		String szTargetId, String szKey)
	{
Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "InterfaceViewer3Impl::getUserPreferences() szTargetId=" + szTargetId + " szKey=" + szKey);
		// create request
		Element elem = createRequest("get-device-prefs");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);
		XmlHelper.createChildValue(elem, "key", szKey);

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-device-prefs");
		if (resp != null) {
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				if (XmlHelper.getChildValue(e, "key").equals(szKey)) {
					return XmlHelper.getChildValue(e, "value");
				}
			}
		}
		return null;
	}

        /**
         * Uses the same key/value reply shape as the preference lookups, under its own
         * "get-kvm-sequence" command.
         */
        @Override
        public String getDeviceKVMSequence(
		String szTargetId, String szKey)
	{
Trace.logInfo("InterfaceViewer3Impl:getUserDevicePreferences", "InterfaceViewer3Impl::getDeviceKVMSequence() szTargetId=" + szTargetId + " szKey=" + szKey);
		Element elem = createRequest("get-kvm-sequence");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);
		XmlHelper.createChildValue(elem, "key", szKey);

		// send request
		Element resp = sendRequestAndReturnElement(elem, "get-kvm-sequence");
		if (resp != null) {
			Iterator iter = XmlHelper.getChildElements(resp, "property").iterator();
			while (iter.hasNext()) {
				Element e = (Element)iter.next();
				if (XmlHelper.getChildValue(e, "key").equals(szKey)) {
					return XmlHelper.getChildValue(e, "value");
				}
			}
		}
		return null;

    }



	/**
	 * The server's integer status is returned as is; 1 also stands for any local failure, see
	 * sendRequestAndReturnStatus.
	 */
	@Override
	public int powerOn(String szTargetId)
	{
		// create request
		Element elem = createRequest("power-on");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);

		return sendRequestAndReturnStatus(elem, "power-on");
	}

	@Override
	public int powerOff(String szTargetId)
	{
		// create request
		Element elem = createRequest("power-off");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);

		return sendRequestAndReturnStatus(elem, "power-off");
	}

	@Override
	public int powerCycle(String szTargetId)
	{
		// create request
		Element elem = createRequest("power-cycle");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);

		return sendRequestAndReturnStatus(elem, "power-cycle");
	}

	/**
	 * Event id 7 with params {"a","b"} sends event-id "7" followed by two "value" children "a" and
	 * "b" in array order; a null array sends only the id.
	 */
	@Override
	public int logEvent(int nEventId, String[] aszParams)
	{
		// create request
		Element elem = createRequest("log-event");
		XmlHelper.createChildValue(elem, "event-id", "" + nEventId);

if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:logEvent", "request: " + elem.toString());
}

		if (aszParams != null) {
			for (int x = 0; x < aszParams.length; x++) {
				XmlHelper.createChildValue(elem, "value", aszParams[x]);
			}
		}
if (Trace.isTraceEnabled()) {
	Trace.logInfo("InterfaceViewer3Impl:logEvent", "request: " + elem.toString());
}

		return sendRequestAndReturnStatus(elem, "log-event");
	}

	/**
	 * Every entry of preferences is sent as one property element in one request.
	 */
	@Override
	public int setGlobalPreferences(Properties preferences)
	{
		// create request
		Element elem = createRequest("set-global-prefs");
		addProperties(elem, preferences);

		// send request
		return sendRequestAndReturnStatus(elem, "set-global-prefs");
	}

	@Override
	public int setGlobalPreference(String szKey, String szValue)
	{
		// create request
		Element elem = createRequest("set-global-prefs");
		addProperty(elem, szKey, szValue);

		// send request
		return sendRequestAndReturnStatus(elem, "set-global-prefs");
	}

	@Override
	public int setUserPreferences(Properties preferences)
	{
		// create request
		Element elem = createRequest("set-user-prefs");
		addProperties(elem, preferences);

		// send request
		return sendRequestAndReturnStatus(elem, "set-user-prefs");
	}

	@Override
	public int setUserPreference(String szKey, String szValue)
	{
		// create request
		Element elem = createRequest("set-user-prefs");
		addProperty(elem, szKey, szValue);

		// send request
		return sendRequestAndReturnStatus(elem, "set-user-prefs");
	}

	/**
	 * The td-id child comes before the property elements in the request.
	 */
	@Override
	public int setUserDevicePreferences(
		String szTargetId, Properties preferences)
	{
		// create request
		Element elem = createRequest("set-device-prefs");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);
		addProperties(elem, preferences);

		// send request
		return sendRequestAndReturnStatus(elem, "set-device-prefs");
	}

	@Override
	public int setUserDevicePreference(
		String szTargetId, String szKey, String szValue)
	{
		// create request
		Element elem = createRequest("set-device-prefs");
		XmlHelper.createChildValue(elem, "td-id", szTargetId);
		addProperty(elem, szKey, szValue);

		// send request
		return sendRequestAndReturnStatus(elem, "set-device-prefs");
	}

	/**
	 * Properties.entrySet covers only the table's own entries, not its defaults; keys and values
	 * are cast to String, so a non-String entry throws ClassCastException.
	 */
	private void addProperties(Element elem, Properties props)
	{
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry)iter.next();
			addProperty(elem, (String)me.getKey(), (String)me.getValue());
		}
	}

	/**
	 * Does nothing; windows are not tracked.
	 */
	@Override
	public void registerWindow(Window window, String szTitle, int nType)
	{
	}

	/**
	 * A null value leaves out the "value" element; the preference getters read that back as "".
	 */
	private void addProperty(Element elem, String szKey, String szValue)
	{
		Element e = XmlHelper.createChildElement(elem, "property");
		XmlHelper.createChildValue(e, "key", szKey);
		if (szValue != null) {
			XmlHelper.createChildValue(e, "value", szValue);
		}
	}

	/**
	 * Each call makes a new document whose root "viewer-interface" has one child named cmd +
	 * "-request", e.g. "power-on-request"; the child is returned and its owner document is what
	 * gets sent.
	 */
	private Element createRequest(String szCmd)
	{
		Element rootRequestElement =
			XmlHelper.createDocument("viewer-interface").getDocumentElement();
		Element elem = XmlHelper.createChildElement(
			rootRequestElement, szCmd + "-request");
		elem.setAttribute("type", m_szType);
		return elem;
	}

	/**
	 * Expects root child "<cmd>-reply" holding "status", e.g. "power-on-reply" with status " 0 "
	 * returns 0; IOException, a non-numeric status and a null along the way all return 1.
	 */
	private int sendRequestAndReturnStatus(Element elem, String szCmd)
	{
		try {
			Document response = m_xmlRpcClient.rpcRequest(elem.getOwnerDocument());
			elem = XmlHelper.getChildElement(response.getDocumentElement(), szCmd + "-reply");
			return Integer.parseInt(
				XmlHelper.getChildValue(elem, "status").trim());
		} catch (IOException ioe) {
			Trace.logError("InterfaceViewer3Impl:sendRequestAndReturnStatus", "RPC Failure", ioe);
		} catch (NumberFormatException nfe) {
			Trace.logError("InterfaceViewer3Impl:sendRequestAndReturnStatus", "Bad Statuc In Reply", nfe);
		} catch (NullPointerException npe) {
			Trace.logError("InterfaceViewer3Impl:sendRequestAndReturnStatus", "No Status In Reply", npe);
		}

		return 1;
	}

	/**
	 * Serializes the whole document with an identity transform; returns null after a
	 * TransformerException.
	 */
	public String getStringFromDocument(Document doc)
	{
	    try
	    {
	        DOMSource domSource = new DOMSource(doc);
	        StringWriter writer = new StringWriter();
	        StreamResult result = new StreamResult(writer);
	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer transformer = tf.newTransformer();
	        transformer.transform(domSource, result);
	        return writer.toString();
	    }
	    catch(TransformerException ex)
	    {
	       ex.printStackTrace();
	       return null;
	    }
	}

	/**
	 * Prints the request and response documents to standard output around the RPC and returns the
	 * "<cmd>-reply" child; IOException gives null, other exceptions propagate.
	 */
	private Element sendRequestAndReturnElement(Element elem, String szCmd)
	{
		try {
System.out.println("InterfaceViewer3Impl:sendRequestAndReturnElement 1 request");
System.out.println(getStringFromDocument(elem.getOwnerDocument()));

			Document response = m_xmlRpcClient.rpcRequest(elem.getOwnerDocument());
			
System.out.println("InterfaceViewer3Impl:sendRequestAndReturnElement 1 response");
System.out.println(getStringFromDocument(response));
 
			return XmlHelper.getChildElement(response.getDocumentElement(), szCmd + "-reply");
		} catch (IOException ioe) {
			System.out.println("InterfaceViewer3Impl:sendRequestAndReturnElement RPC Failure: "+ioe);
			return null;
		}
	}

	private X509Certificate getCert(String szCert)
	{
		try {
			// The Base64 text is decoded to DER bytes before parsing; an ExceptionInvalidArgument
			// from decoding returns null.
			byte[] abyCert = StringUtilities.decodeBase64(szCert);

			ByteArrayInputStream bais = new ByteArrayInputStream(abyCert);
			// Reads exactly one certificate from the stream; any parse error returns null.
			CertificateFactory cf = CertificateFactory.getInstance("X509");

			return (X509Certificate)cf.generateCertificate(bais);

		} catch (CertificateException ce) {
			Trace.logError("InterfaceViewer3Impl:getCert", "Could Not Decode Cert", ce);
		} catch (ExceptionInvalidArgument eia) {
			Trace.logError("InterfaceViewer3Impl:getCert", "Invalid Base64", eia);
		}

		return null;
	}

	/**
	 * Fetches the poll URL with the session cookie once per POLL_PERIOD and discards the body. The
	 * value of m_thread is the stop signal: run exits as soon as it no longer refers to the
	 * running thread.
	 */
	private static class PeriodicPoller
		implements Runnable
	{
		private URL m_url;
		private String m_szCookie;
		private SSLSocketFactory m_sslsf;
		/**
		 * Guarded by this; non-null only between start and stop.
		 */
		private Thread m_thread;

		public synchronized void start()
		{
			Trace.logInfo("PeriodicPoller", "Starting Poller");
			// A second start while running does nothing; the thread is a daemon, so it does not
			// keep the JVM alive.
			if (m_thread == null) {
				m_thread = new Thread(this, "PeriodicPoller");
				m_thread.setDaemon(true);
				m_thread.start();
				Trace.logInfo("PeriodicPoller", "Started Poller");
			}
		}

		public synchronized void stop()
		{
			Trace.logInfo("PeriodicPoller", "Stopping Poller");
			if (m_thread != null) {
				// m_thread is cleared before the interrupt, so the woken thread sees it has been
				// stopped at its next check.
				Thread thr = m_thread;
				m_thread = null;
				thr.interrupt();
				try {
					// stop holds the lock from clearing m_thread until wait releases it, so run's
					// notifyAll always comes after the wait begins; after 5 seconds stop returns
					// anyway, e.g. if a fetch is still in progress.
					this.wait(5000);
				} catch (Exception e) {
					Trace.logError("PeriodicPoller", "Stop Failed", e);
				}
				Trace.logInfo("PeriodicPoller", "Stopped Poller");
			}
		}

		public PeriodicPoller(String szUrl, String szCookie, SSLSocketFactory sslsf)
		{
			m_szCookie = szCookie;
			m_sslsf = sslsf;
			try {
				URL baseUrl = new URL(szUrl);
				m_url = new URL(
					baseUrl.getProtocol(), baseUrl.getHost(),
					baseUrl.getPort(), POLL_URL);

			} catch (MalformedURLException mue) {
				Trace.logError("PeriodicPoller:<init>", "Bad URL", mue);
			}
		}

		@Override
		public void run()
		{
			// Each cycle checks the stop signal, sleeps, checks again, then fetches.
			while (true) {
				synchronized(this) {
					if (m_thread != Thread.currentThread()) {
						Trace.logInfo("PeriodicPoller", "Poller STOPPED!");
						this.notifyAll();
						return;
					}
				}

				// An interrupt from stop ends the sleep early and falls through to the second
				// check, which then exits.
				try {
					Thread.sleep(POLL_PERIOD);
				} catch (InterruptedException ie) {
					// do nothing
				}

				synchronized(this) {
					if (m_thread != Thread.currentThread()) {
						Trace.logInfo("PeriodicPoller", "Poller STOPPED!");
						this.notifyAll();
						return;
					}
				}

				try {
					// A new connection is opened every cycle and carries the same cookie as the
					// RPC client.
					URLConnection urlc = m_url.openConnection();
					urlc.addRequestProperty("cookie", m_szCookie);

					// only a pinned certificate stands in for the host name check
					if (urlc instanceof HttpsURLConnection && m_sslsf != null) {
						((HttpsURLConnection)urlc).setSSLSocketFactory(m_sslsf);
						((HttpsURLConnection)urlc).setHostnameVerifier(
							new HostnameVerifier()
							{
								@Override
								public boolean verify(String szHost, SSLSession session)
								{
									return true;
								}
							}
						);
					}

					// Disables caches so each poll reaches the server instead of reusing a stored
					// response.
					urlc.setUseCaches(false);
					urlc.connect();
					// Getting the input stream sends the request; the body is closed unread.
					urlc.getInputStream().close();
				} catch (IOException ioe) {
					// A failed fetch is only logged; the loop goes on to the next period.
					Trace.logError("PeriodicPoller:run", "Bad Access?", ioe);
				}
			}
		}
	}
}
