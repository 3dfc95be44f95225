/*
 * Applies optional TLS settings to connections: the setters only store a socket factory and a host
 * name verifier, and prepare() copies whichever are non-null onto the HttpsURLConnection it is
 * given, leaving that connection's own defaults for the rest.
 */
package com.valtarex.dsview.common.xmlrpc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An XmlRpcClient over HTTPS, with its own trust and host name rules when they are set.
 */
public class XmlRpcHttpsClient extends XmlRpcClient
{
	/**
	 * Null until set, which keeps the connection's default socket factory.
	 */
	private SSLSocketFactory m_sslsf = null;

	private HostnameVerifier m_hostnameVerifier = null;

	protected XmlRpcHttpsClient(URL url)
	{
		super(url);
	}

	public void setSSLSocketFactory(SSLSocketFactory sslsf)
	{
		m_sslsf = sslsf;
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier)
	{
		m_hostnameVerifier = hostnameVerifier;
	}

	protected void prepare(HttpURLConnection conn) throws IOException
	{
		// The connection must be an HTTPS one, or this cast throws ClassCastException.
		HttpsURLConnection https = (HttpsURLConnection)conn;
		if (m_sslsf != null) {
			https.setSSLSocketFactory(m_sslsf);
		}
		if (m_hostnameVerifier != null) {
			https.setHostnameVerifier(m_hostnameVerifier);
		}
	}
}
