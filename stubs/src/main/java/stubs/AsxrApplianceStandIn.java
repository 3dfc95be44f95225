/*
 * Stand-in for a Valtarex appliance's ASXR web services, which is a device and is not rebuilt.
 * It serves HTTPS on 127.0.0.1:3502 (the port the code fixes) with its key and asks for a
 * client certificate it trusts. GET /asxr/ answers the Valtarex-Appliance-Name and
 * Valtarex-Appliance-Id headers from the name and id it was given; POST /asxr/echo answers a
 * SOAP reply carrying the text of the request's operation argument; other services get 404.
 *
 * Start: java -cp target/classes stubs.AsxrApplianceStandIn NAME ID PKCS12_FILE PKCS12_PASSWORD
 * (the key store's certificate is both the server's and the one client it trusts).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AsxrApplianceStandIn
{
	public static final int PORT = 3502;

	private HttpsServer m_server;
	private String m_szName;
	private String m_szId;

	public AsxrApplianceStandIn(String szName, String szId, KeyStore ks, String szPassword, X509Certificate[] ax509TrustedClients) throws Exception
	{
		m_szName = szName;
		m_szId = szId;
		final SSLContext ctx = StandInTls.context( ks, szPassword, ax509TrustedClients );
		m_server = HttpsServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), PORT ), 5 );
		m_server.setHttpsConfigurator( new HttpsConfigurator( ctx ) {
			public void configure(HttpsParameters params)
			{
				SSLParameters sslParams = ctx.getDefaultSSLParameters();
				sslParams.setNeedClientAuth( true );
				params.setSSLParameters( sslParams );
			}
		} );
		m_server.createContext( "/asxr/", this::handle );
		m_server.start();
	}

	public void stop()
	{
		m_server.stop( 0 );
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String szPath = ex.getRequestURI().getPath();
		if ( ex.getRequestMethod().equals( "GET" ) && szPath.equals( "/asxr/" ) )
		{
			ex.getResponseHeaders().set( "Valtarex-Appliance-Name", m_szName );
			ex.getResponseHeaders().set( "Valtarex-Appliance-Id", m_szId );
			ex.sendResponseHeaders( 200, -1 );
		}
		else if ( ex.getRequestMethod().equals( "POST" ) && szPath.equals( "/asxr/echo" ) )
		{
			byte[] abyReply;
			try
			{
				abyReply = echo( ex ).getBytes( StandardCharsets.UTF_8 );
			}
			catch (Exception e)
			{
				ex.sendResponseHeaders( 400, -1 );
				ex.close();
				return;
			}
			ex.getResponseHeaders().set( "Content-Type", "text/xml; charset=utf-8" );
			ex.sendResponseHeaders( 200, abyReply.length );
			try (OutputStream os = ex.getResponseBody())
			{
				os.write( abyReply );
			}
		}
		else
		{
			ex.sendResponseHeaders( 404, -1 );
		}
		ex.close();
	}

	/**
	 * The SOAP reply to an echo request: the operation's response with its argument's text.
	 */
	private static String echo(HttpExchange ex) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware( true );
		Element body = (Element)dbf.newDocumentBuilder().parse( ex.getRequestBody() )
				.getElementsByTagNameNS( "*", "Body" ).item( 0 );
		Element operation = firstElement( body );
		Element argument = firstElement( operation );
		String szText = argument.getTextContent().replace( "&", "&amp;" ).replace( "<", "&lt;" );
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ "<ns1:" + operation.getLocalName() + "Response xmlns:ns1=\"" + operation.getNamespaceURI() + "\">"
				+ "<return xsi:type=\"xsd:string\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + szText + "</return>"
				+ "</ns1:" + operation.getLocalName() + "Response></soapenv:Body></soapenv:Envelope>";
	}

	private static Element firstElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if ( n instanceof Element )
			{
				return (Element)n;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		if ( args.length != 4 )
		{
			System.err.println( "Usage: AsxrApplianceStandIn NAME ID PKCS12_FILE PKCS12_PASSWORD" );
			System.exit( 1 );
		}
		KeyStore ks = StandInTls.load( args[2], args[3] );
		X509Certificate x509 = (X509Certificate)ks.getCertificate( ks.aliases().nextElement() );
		new AsxrApplianceStandIn( args[0], args[1], ks, args[3], new X509Certificate[] { x509 } );
		System.out.println( "ASXR stand-in on 127.0.0.1:" + PORT );
	}
}
