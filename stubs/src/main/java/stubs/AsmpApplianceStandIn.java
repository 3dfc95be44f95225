/*
 * Stand-in for a Valtarex appliance's ASMP service, which is a device and is not rebuilt.
 * It listens on 127.0.0.1:3211 (the port the code fixes) and answers each frame with the
 * request's sequence and command | 0x80: session setup (then a TLS server on the same socket
 * for type 1), version "3.0", login against the user and password it was given (empty ones
 * for anonymous and certificate sessions), logout, keep-alive, SNMP GET/GETNEXT/SET from an
 * OID table it holds (VarBindTable), and files kept in memory (read in 1024-byte blocks numbered from 1).
 * broadcast() sends a connection-terminated broadcast to every client; main calls it for
 * each line "broadcast N" it reads from standard input.
 *
 * Start: java -cp target/classes stubs.AsmpApplianceStandIn USER PASSWORD [PKCS12_FILE PKCS12_PASSWORD]
 * (without a key store, TLS setup is refused).
 */
package stubs;

import com.valtarex.protocols.socket.SSLHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AsmpApplianceStandIn extends Thread
{
	public static final int PORT = 3211;
	public static final int BLOCK_SIZE = 1024;

	private ServerSocket m_ss;
	private String m_szUser;
	private String m_szPassword;
	private SSLSocketFactory m_sslsf = null;
	private VarBindTable m_table = new VarBindTable();
	private Map<String, byte[]> m_files = new HashMap<String, byte[]>();
	private List<Connection> m_connections = new ArrayList<Connection>();

	/**
	 * @param pk PrivateKey, the appliance's TLS key, or null to refuse TLS
	 * @param ax509Chain X509Certificate[], its certificate chain
	 */
	public AsmpApplianceStandIn(String szUser, String szPassword, PrivateKey pk, X509Certificate[] ax509Chain) throws IOException
	{
		super( "ASMP stand-in" );
		m_szUser = szUser;
		m_szPassword = szPassword;
		if ( pk != null )
		{
			m_sslsf = SSLHelper.getSSLSocketFactory( pk, ax509Chain, null );
		}
		m_ss = new ServerSocket();
		m_ss.setReuseAddress( true );
		m_ss.bind( new java.net.InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), PORT ) );
		setDaemon( true );
		start();
	}

	/**
	 * Set a value of the SNMP table.
	 *
	 * @param szOid String, dotted
	 * @param nType int, the ASN.1 type (2 INTEGER, 4 OCTET STRING, 64 IpAddress, 65-67 ...)
	 */
	public void put(String szOid, int nType, byte[] abyValue)
	{
		m_table.put( szOid, nType, abyValue );
	}

	public synchronized byte[] getFile(String szName)
	{
		return m_files.get( szName );
	}

	/**
	 * Send every client a connection-terminated broadcast with a message code (1 reject, 2 reboot).
	 */
	public void broadcast(int nCode) throws IOException
	{
		List<Connection> list;
		synchronized (this)
		{
			list = new ArrayList<Connection>( m_connections );
		}
		for (Connection c : list)
		{
			c.send( 0, 0xFF, new int[] { 1, 3 }, new byte[][] { u16( 1 ), u16( nCode ) } );
		}
	}

	/**
	 * Stop listening and drop every client. The port is free again on return: the listening
	 * socket goes only when the accept that blocks on it has ended.
	 */
	public void close() throws IOException
	{
		m_ss.close();
		try
		{
			join();
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		synchronized (this)
		{
			for (Connection c : m_connections)
			{
				c.m_socket.close();
			}
		}
	}

	public void run()
	{
		while ( ! m_ss.isClosed() )
		{
			try
			{
				Connection c = new Connection( m_ss.accept() );
				synchronized (this)
				{
					m_connections.add( c );
				}
				c.start();
			}
			catch (IOException ex)
			{
				return;
			}
		}
	}

	static byte[] u16(int n)
	{
		return new byte[] { (byte)( n >> 8 ), (byte)n };
	}

	static int u16(byte[] aby)
	{
		return ( ( aby[0] & 0xFF ) << 8 ) | ( aby[1] & 0xFF );
	}

	/**
	 * One client's connection.
	 */
	class Connection extends Thread
	{
		Socket m_socket;
		DataInputStream m_dis;
		OutputStream m_os;
		String m_szWriteName = null;
		TreeMap<Integer, byte[]> m_tmBlocks = null;
		byte[] m_abyRead = null;

		Connection(Socket socket) throws IOException
		{
			super( "ASMP stand-in connection" );
			setDaemon( true );
			m_socket = socket;
			m_dis = new DataInputStream( socket.getInputStream() );
			m_os = socket.getOutputStream();
		}

		public void run()
		{
			try
			{
				while ( true )
				{
					if ( m_dis.readByte() != 1 )
					{
						continue;
					}
					byte[] abySignature = new byte[4];
					m_dis.readFully( abySignature );
					int nSeq = m_dis.readUnsignedShort();
					int nCmd = m_dis.readUnsignedByte();
					byte[] abyData = new byte[m_dis.readInt()];
					m_dis.readFully( abyData );
					if ( m_dis.readByte() != 0x0D || ! new String( abySignature, StandardCharsets.US_ASCII ).equalsIgnoreCase( "ASMP" ) )
					{
						continue;
					}
					if ( ! answer( nSeq, nCmd, VarBindTable.readFields( ByteBuffer.wrap( abyData ) ) ) )
					{
						break;
					}
				}
			}
			catch (IOException ex)
			{
				// the client went away
			}
			try
			{
				m_socket.close();
			}
			catch (IOException ex)
			{
			}
			synchronized (AsmpApplianceStandIn.this)
			{
				m_connections.remove( this );
			}
		}

		/**
		 * Answer one request; false to close the connection.
		 */
		boolean answer(int nSeq, int nCmd, Map<Integer, List<byte[]>> fields) throws IOException
		{
			byte[] abyEmpty = new byte[0];
			byte[] aby1 = fields.containsKey( 1 ) ? fields.get( 1 ).get( 0 ) : abyEmpty;
			int nStatus = 0;
			switch (nCmd)
			{
				case 0x30: // session setup
					boolean bTls = u16( aby1 ) == 1;
					nStatus = bTls && m_sslsf == null ? 256 : 0;
					reply( nSeq, nCmd, nStatus );
					if ( bTls && nStatus == 0 )
					{
						SSLSocket ssl = (SSLSocket)m_sslsf.createSocket( m_socket, null, m_socket.getPort(), true );
						ssl.setUseClientMode( false );
						ssl.setWantClientAuth( true );
						m_socket = ssl;
						m_dis = new DataInputStream( ssl.getInputStream() );
						m_os = ssl.getOutputStream();
					}
					return true;
				case 0x31: // version
					send( nSeq, nCmd | 0x80, new int[] { 1, 2 }, new byte[][] { u16( 0 ), "3.0".getBytes( StandardCharsets.US_ASCII ) } );
					return true;
				case 0x01: // login
					String szUser = new String( aby1, StandardCharsets.UTF_8 );
					String szPassword = fields.containsKey( 2 ) ? new String( fields.get( 2 ).get( 0 ), StandardCharsets.UTF_8 ) : "";
					boolean bAnonymous = szUser.isEmpty() && szPassword.isEmpty();
					reply( nSeq, nCmd, bAnonymous || ( szUser.equals( m_szUser ) && szPassword.equals( m_szPassword ) ) ? 0 : 259 );
					return true;
				case 0x02: // logout
					reply( nSeq, nCmd, 0 );
					return false;
				case 0x10: // SNMP GET, GETNEXT, SET
				case 0x11:
				case 0x12:
					snmp( nSeq, nCmd, fields.containsKey( 1 ) ? fields.get( 1 ) : new ArrayList<byte[]>() );
					return true;
				case 0x20: // open write
					m_szWriteName = new String( aby1, StandardCharsets.ISO_8859_1 );
					m_tmBlocks = new TreeMap<Integer, byte[]>();
					break;
				case 0x21: // write
					if ( m_tmBlocks == null )
					{
						nStatus = 263;
						break;
					}
					m_tmBlocks.put( u16( aby1 ), fields.get( 2 ).get( 0 ) );
					send( nSeq, nCmd | 0x80, new int[] { 1, 2 }, new byte[][] { u16( 0 ), aby1 } );
					return true;
				case 0x22: // close write
					if ( m_tmBlocks == null )
					{
						nStatus = 263;
						break;
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					for (byte[] abyBlock : m_tmBlocks.values())
					{
						baos.write( abyBlock );
					}
					synchronized (AsmpApplianceStandIn.this)
					{
						m_files.put( m_szWriteName, baos.toByteArray() );
					}
					m_tmBlocks = null;
					break;
				case 0x23: // open read
					m_abyRead = getFile( new String( aby1, StandardCharsets.ISO_8859_1 ) );
					if ( m_abyRead == null )
					{
						nStatus = 267;
						break;
					}
					send( nSeq, nCmd | 0x80, new int[] { 1, 2 }, new byte[][] { u16( 0 ), ByteBuffer.allocate( 4 ).putInt( m_abyRead.length ).array() } );
					return true;
				case 0x24: // read
					if ( m_abyRead == null )
					{
						nStatus = 265;
						break;
					}
					int nStart = Math.min( ( u16( aby1 ) - 1 ) * BLOCK_SIZE, m_abyRead.length );
					byte[] abyBlock = Arrays.copyOfRange( m_abyRead, Math.max( nStart, 0 ), Math.min( Math.max( nStart, 0 ) + BLOCK_SIZE, m_abyRead.length ) );
					send( nSeq, nCmd | 0x80, new int[] { 1, 2, 3 }, new byte[][] { u16( 0 ), aby1, abyBlock } );
					return true;
				case 0x25: // close read
					nStatus = m_abyRead == null ? 265 : 0;
					m_abyRead = null;
					break;
				case 0x26: // keep-alive
					break;
				default:
					nStatus = 256;
			}
			reply( nSeq, nCmd, nStatus );
			return true;
		}

		/**
		 * Answer SNMP varbinds (name: 0x06 len n*int32; value: type len bytes) from the table.
		 */
		void snmp(int nSeq, int nCmd, List<byte[]> varbinds) throws IOException
		{
			int[] anStatusIndex = new int[2];
			List<byte[]> answers = m_table.answer( nCmd - 0x10, varbinds, anStatusIndex );
			int nStatus = anStatusIndex[0];
			int nIndex = anStatusIndex[1];

			int[] anIds = new int[2 + answers.size()];
			byte[][] aabyValues = new byte[anIds.length][];
			anIds[0] = 1;
			aabyValues[0] = u16( nStatus );
			anIds[1] = 2;
			aabyValues[1] = u16( nIndex );
			for (int i = 0; i < answers.size(); i++)
			{
				anIds[2 + i] = 3;
				aabyValues[2 + i] = answers.get( i );
			}
			send( nSeq, nCmd | 0x80, anIds, aabyValues );
		}

		void reply(int nSeq, int nCmd, int nStatus) throws IOException
		{
			send( nSeq, nCmd | 0x80, new int[] { 1 }, new byte[][] { u16( nStatus ) } );
		}

		/**
		 * Write one frame: SOH "ASMP" sequence command length fields 0xFF CR.
		 */
		synchronized void send(int nSeq, int nCmd, int[] anIds, byte[][] aabyValues) throws IOException
		{
			ByteArrayOutputStream baosData = new ByteArrayOutputStream();
			for (int i = 0; i < anIds.length; i++)
			{
				VarBindTable.writeField( baosData, anIds[i], aabyValues[i] );
			}
			baosData.write( 0xFF );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeByte( 1 );
			dos.writeBytes( "ASMP" );
			dos.writeShort( nSeq );
			dos.writeByte( nCmd );
			dos.writeInt( baosData.size() );
			baosData.writeTo( dos );
			dos.writeByte( 0x0D );
			m_os.write( baos.toByteArray() );
			m_os.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		if ( args.length != 2 && args.length != 4 )
		{
			System.err.println( "Usage: AsmpApplianceStandIn USER PASSWORD [PKCS12_FILE PKCS12_PASSWORD]" );
			System.exit( 1 );
		}
		PrivateKey pk = null;
		X509Certificate[] ax509Chain = null;
		if ( args.length == 4 )
		{
			KeyStore ks = StandInTls.load( args[2], args[3] );
			String szAlias = ks.aliases().nextElement();
			pk = (PrivateKey)ks.getKey( szAlias, args[3].toCharArray() );
			ax509Chain = new X509Certificate[] { (X509Certificate)ks.getCertificate( szAlias ) };
		}
		AsmpApplianceStandIn s = new AsmpApplianceStandIn( args[0], args[1], pk, ax509Chain );
		s.put( "1.3.6.1.2.1.1.1.0", 4, "Valtarex appliance stand-in".getBytes( StandardCharsets.US_ASCII ) );
		s.put( "1.3.6.1.2.1.1.5.0", 4, "sw1".getBytes( StandardCharsets.US_ASCII ) );
		System.out.println( "ASMP stand-in on 127.0.0.1:" + PORT );
		BufferedReader br = new BufferedReader( new InputStreamReader( System.in ) );
		for (String szLine; ( szLine = br.readLine() ) != null;)
		{
			if ( szLine.startsWith( "broadcast " ) )
			{
				s.broadcast( Integer.parseInt( szLine.substring( 10 ).trim() ) );
			}
		}
		s.join();
	}
}
