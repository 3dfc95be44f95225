/*
 * Stand-in for the DSView management server, which commands other machines and is not rebuilt.
 * On 127.0.0.1 (HTTP, or HTTPS with the key it is given) it answers
 * POST /dsview/protected/viewer.do for every viewer command from the state it keeps: global
 * preferences through the project's PropertyAccessViewer (kept in the Settings stand-in),
 * user and user-and-device preferences, power state and KVM key sequences per target, logged
 * events, and start-session from the session description it was given per target. It serves
 * GET /dsview/common/poll.do and counts the polls. Requests without its cookie get 403.
 *
 * Start: java -cp target/classes stubs.DsviewServerStandIn PORT COOKIE [PKCS12_FILE PKCS12_PASSWORD]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valtarex.dsview.client.viewer.PropertyAccessViewer;
import com.valtarex.dsview.common.xmlrpc.XmlHelper;
import com.valtarex.dsview.server.model.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DsviewServerStandIn
{
	public static final long DOMAIN_ID = 1L;

	private HttpServer m_server;
	private String m_szCookie;
	private int m_nPolls = 0;
	/** target id to the start-session reply's children (XML text) */
	private Map<String, String> m_sessions = new HashMap<String, String>();
	private Map<String, Integer> m_powerStates = new HashMap<String, Integer>();
	private Properties m_userPrefs = new Properties();
	private Map<String, Properties> m_devicePrefs = new HashMap<String, Properties>();
	private Map<String, Properties> m_kvmSequences = new HashMap<String, Properties>();
	private List<String> m_events = new ArrayList<String>();

	/**
	 * @param ks KeyStore, the HTTPS key and certificate, or null for HTTP
	 */
	public DsviewServerStandIn(int nPort, String szCookie, KeyStore ks, String szKeyPassword) throws Exception
	{
		m_szCookie = szCookie;
		InetSocketAddress isa = new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), nPort );
		if ( ks == null )
		{
			m_server = HttpServer.create( isa, 5 );
		}
		else
		{
			HttpsServer https = HttpsServer.create( isa, 5 );
			https.setHttpsConfigurator( new HttpsConfigurator( StandInTls.context( ks, szKeyPassword, null ) ) );
			m_server = https;
		}
		m_server.createContext( "/dsview/protected/viewer.do", this::viewer );
		m_server.createContext( "/dsview/common/poll.do", this::poll );
		m_server.start();
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop( 0 );
	}

	public synchronized int getPollCount()
	{
		return m_nPolls;
	}

	public synchronized List<String> getEvents()
	{
		return new ArrayList<String>( m_events );
	}

	/**
	 * @param szReply String, the children of the start-session reply for that target
	 */
	public synchronized void setSession(String szTargetId, String szReply)
	{
		m_sessions.put( szTargetId, szReply );
	}

	public synchronized void setKvmSequence(String szTargetId, String szKey, String szSequence)
	{
		m_kvmSequences.computeIfAbsent( szTargetId, k -> new Properties() ).setProperty( szKey, szSequence );
	}

	private boolean authorized(HttpExchange ex) throws IOException
	{
		if ( m_szCookie.equals( ex.getRequestHeaders().getFirst( "cookie" ) ) )
		{
			return true;
		}
		ex.getRequestBody().readAllBytes();
		ex.sendResponseHeaders( 403, -1 );
		ex.close();
		return false;
	}

	private void poll(HttpExchange ex) throws IOException
	{
		if ( authorized( ex ) )
		{
			synchronized (this)
			{
				m_nPolls++;
			}
			ex.sendResponseHeaders( 200, -1 );
			ex.close();
		}
	}

	private void viewer(HttpExchange ex) throws IOException
	{
		if ( ! authorized( ex ) )
		{
			return;
		}
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( ex.getRequestBody() );
			Element request = null;
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null && request == null; n = n.getNextSibling())
			{
				request = n instanceof Element ? (Element)n : null;
			}
			String szCmd = request.getTagName().replaceAll( "-request$", "" );
			Document reply = XmlHelper.createDocument( "viewer-interface" );
			Element elemReply = XmlHelper.createChildElement( reply.getDocumentElement(), szCmd + "-reply" );
			User.setThreadUser( new User( DOMAIN_ID ) );
			synchronized (this)
			{
				answer( szCmd, request, elemReply );
			}

			ex.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
			ex.sendResponseHeaders( 200, 0 );
			try (OutputStream os = ex.getResponseBody())
			{
				TransformerFactory.newInstance().newTransformer().transform( new DOMSource( reply ), new StreamResult( os ) );
			}
		}
		catch (Exception e)
		{
			System.err.println( "DSView stand-in: " + e );
			ex.sendResponseHeaders( 400, -1 );
			ex.close();
		}
	}

	/**
	 * Fill the reply to one command.
	 */
	private void answer(String szCmd, Element request, Element reply) throws Exception
	{
		String szTarget = XmlHelper.getChildValue( request, "td-id" );
		String szKey = XmlHelper.getChildValue( request, "key" );
		PropertyAccessViewer global = new PropertyAccessViewer();
		int nStatus = 0;
		switch (szCmd)
		{
			case "start-session":
				String szSession = m_sessions.get( szTarget );
				if ( szSession == null )
				{
					XmlHelper.createChildValue( reply, "status", "5" );
					return;
				}
				Document part = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
						new java.io.ByteArrayInputStream( ( "<r>" + szSession + "</r>" ).getBytes( "UTF-8" ) ) );
				for (Node n = part.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				{
					reply.appendChild( reply.getOwnerDocument().importNode( n, true ) );
				}
				return;
			case "get-power-state":
				XmlHelper.createChildValue( reply, "power-state", "" + m_powerStates.getOrDefault( szTarget, 0 ) );
				return;
			case "power-on":
			case "power-cycle":
				m_powerStates.put( szTarget, 1 );
				break;
			case "power-off":
				m_powerStates.put( szTarget, 0 );
				break;
			case "get-global-prefs":
				properties( reply, global.getGlobalPreferences(), szKey );
				return;
			case "get-user-prefs":
				properties( reply, m_userPrefs, szKey );
				return;
			case "get-device-prefs":
				properties( reply, m_devicePrefs.getOrDefault( szTarget, new Properties() ), szKey );
				return;
			case "get-kvm-sequence":
				properties( reply, m_kvmSequences.getOrDefault( szTarget, new Properties() ), szKey );
				return;
			case "set-global-prefs":
				Properties globalPrefs = (Properties)global.getGlobalPreferences().clone();
				setProperties( request, globalPrefs );
				nStatus = global.setGlobalPreferences( globalPrefs );
				break;
			case "set-user-prefs":
				setProperties( request, m_userPrefs );
				break;
			case "set-device-prefs":
				setProperties( request, m_devicePrefs.computeIfAbsent( szTarget, k -> new Properties() ) );
				break;
			case "log-event":
				StringBuilder sb = new StringBuilder( XmlHelper.getChildValue( request, "event-id" ) );
				for (Iterator it = XmlHelper.getChildElements( request, "value" ).iterator(); it.hasNext();)
				{
					sb.append( ' ' ).append( ( (Element)it.next() ).getTextContent() );
				}
				m_events.add( sb.toString() );
				break;
			default:
				nStatus = 1;
		}
		XmlHelper.createChildValue( reply, "status", "" + nStatus );
	}

	/**
	 * Write &lt;property&gt;&lt;key/&gt;&lt;value/&gt;&lt;/property&gt; for each property, or only for szKey.
	 */
	private static void properties(Element reply, Properties props, String szKey)
	{
		for (String szName : props.stringPropertyNames())
		{
			if ( szKey == null || szKey.equals( szName ) )
			{
				Element property = XmlHelper.createChildElement( reply, "property" );
				XmlHelper.createChildValue( property, "key", szName );
				XmlHelper.createChildValue( property, "value", props.getProperty( szName ) );
			}
		}
	}

	/**
	 * Set each requested property; one without a value is removed.
	 */
	private static void setProperties(Element request, Properties props)
	{
		for (Iterator it = XmlHelper.getChildElements( request, "property" ).iterator(); it.hasNext();)
		{
			Element property = (Element)it.next();
			String szValue = XmlHelper.getChildValue( property, "value" );
			if ( szValue == null )
			{
				props.remove( XmlHelper.getChildValue( property, "key" ) );
			}
			else
			{
				props.setProperty( XmlHelper.getChildValue( property, "key" ), szValue );
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		if ( args.length != 2 && args.length != 4 )
		{
			System.err.println( "Usage: DsviewServerStandIn PORT COOKIE [PKCS12_FILE PKCS12_PASSWORD]" );
			System.exit( 1 );
		}
		KeyStore ks = args.length == 4 ? StandInTls.load( args[2], args[3] ) : null;
		DsviewServerStandIn s = new DsviewServerStandIn( Integer.parseInt( args[0] ), args[1], ks, args.length == 4 ? args[3] : null );
		s.setSession( "kvm-1", "<status>0</status><address>127.0.0.1</address><username>admin</username>"
				+ "<channel type=\"kvm\"><port>2068</port><encrypted>true</encrypted></channel>" );
		s.setKvmSequence( "kvm-1", "hotkey", "Ctrl+Alt+Del" );
		System.out.println( "DSView stand-in on 127.0.0.1:" + s.getPort() );
	}
}
