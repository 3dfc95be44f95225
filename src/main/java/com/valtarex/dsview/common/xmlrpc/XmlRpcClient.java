package com.valtarex.dsview.common.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * POSTs an XML request document to one URL and returns the reply document.
 */
public class XmlRpcClient
{
	private URL m_url;

	/**
	 * Insertion order keeps the headers in the order they were added. Adding a name again replaces
	 * its value.
	 */
	private Map m_requestProperties = new LinkedHashMap();

	protected XmlRpcClient(URL url)
	{
		m_url = url;
	}

	/**
	 * @return a client for the URL: an XmlRpcHttpsClient for https
	 */
	public static XmlRpcClient createClient(URL url)
	{
		// The scheme is compared without regard to case, so "HTTPS" also gets the https client.
		if ("https".equalsIgnoreCase(url.getProtocol())) {
			return new XmlRpcHttpsClient(url);
		}
		return new XmlRpcClient(url);
	}

	/**
	 * An HTTP header sent with every request.
	 */
	public void addRequestProperty(String szName, String szValue)
	{
		m_requestProperties.put(szName, szValue);
	}

	public URL getUrl()
	{
		return m_url;
	}

	/**
	 * Sends the request and parses the reply.
	 *
	 * @throws IOException on a connection failure, an HTTP error or a reply that is not XML
	 */
	public Document rpcRequest(Document request) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)m_url.openConnection();
		// Runs before anything is written, because a connection can only be set up before it
		// connects.
		prepare(conn);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		for (Iterator it = m_requestProperties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			// Putting null for a name stops that header from being sent.
			if (entry.getValue() != null) {
				conn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
			}
		}

		try (OutputStream os = conn.getOutputStream()) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(os));
		} catch (TransformerException te) {
			throw new IOException("Unable to write the request", te);
		}

		// Only 200 counts as success; any other code, including other 2xx codes, fails before the
		// body is read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " from " + m_url);
		}
		try (InputStream is = conn.getInputStream()) {
			// a reply is plain XML: no DTD, so no external entities are read
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(is);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException("Unable to read the reply", e);
		}
	}

	/**
	 * Sets up a connection before the request is written.
	 */
	protected void prepare(HttpURLConnection conn) throws IOException
	{
	}
}
