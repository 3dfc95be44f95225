/*
 * Stand-in for a Valtarex appliance's AIDP responder, which is a device and is not rebuilt.
 * It listens on UDP port 3211 (the port the code fixes) of the loopback address it is given,
 * with address reuse, and answers the sender from the appliance data it holds:
 * DISCOVER (IPv4, and IPv6 for an unconfigured appliance or one in the asked prefix),
 * TEST-IP (status 0 when the MAC is its own and the gateway lies in the IPv4 subnet, else 256),
 * SET-IP (the same check, then the new configuration is kept) and SNMP GET/GETNEXT.
 * A request for another MAC gets no answer.
 *
 * Start: java -cp target/classes stubs.AidpApplianceStandIn 127.0.0.1
 * (127.0.0.2 for the forms that bind local port 3211: discoverIPV6 and the IPv6 modes).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AidpApplianceStandIn extends Thread
{
	public static final int PORT = 3211;

	private DatagramSocket m_socket;
	public int m_nModel = 12;
	public byte[] m_abyMac = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 };
	public byte[] m_abyIp = { (byte)192, (byte)168, 0, 10 };
	public byte[] m_abyMask = { (byte)255, (byte)255, (byte)255, 0 };
	public byte[] m_abyGateway = { (byte)192, (byte)168, 0, 1 };
	/** The IPv6 address, or null while unconfigured */
	public byte[] m_abyIpv6 = null;
	public int m_nPrefixLength = 64;
	public int m_nMode = 1;
	public String m_szHostname = "kvm-1";
	public VarBindTable m_table = new VarBindTable();

	public AidpApplianceStandIn(String szAddress) throws IOException
	{
		super( "AIDP stand-in" );
		m_socket = new DatagramSocket( null );
		m_socket.setReuseAddress( true );
		m_socket.bind( new InetSocketAddress( InetAddress.getByName( szAddress ), PORT ) );
		setDaemon( true );
		start();
	}

	public void close()
	{
		m_socket.close();
	}

	public void run()
	{
		byte[] abyBuffer = new byte[8192];
		while ( ! m_socket.isClosed() )
		{
			try
			{
				DatagramPacket packet = new DatagramPacket( abyBuffer, abyBuffer.length );
				m_socket.receive( packet );
				byte[] abyReply = answer( ByteBuffer.wrap( packet.getData(), 0, packet.getLength() ) );
				if ( abyReply != null )
				{
					m_socket.send( new DatagramPacket( abyReply, abyReply.length, packet.getSocketAddress() ) );
				}
			}
			catch (IOException | RuntimeException ex)
			{
				if ( ! m_socket.isClosed() )
				{
					System.err.println( "AIDP stand-in: " + ex );
				}
			}
		}
	}

	/**
	 * The reply to one datagram (SOH "AIDP" seq cmd u32 length, fields, 0xFF, 0x0D), or null.
	 */
	synchronized byte[] answer(ByteBuffer bb) throws IOException
	{
		if ( bb.get() != 1 )
		{
			return null;
		}
		byte[] abySignature = new byte[4];
		bb.get( abySignature );
		if ( ! new String( abySignature, StandardCharsets.US_ASCII ).equalsIgnoreCase( "AIDP" ) )
		{
			return null;
		}
		int nSeq = bb.getShort() & 0xFFFF;
		int nCmd = bb.get() & 0xFF;
		bb.getInt();
		Map<Integer, List<byte[]>> fields = VarBindTable.readFields( bb );

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		switch (nCmd)
		{
			case 0x01:
				if ( ! discover( fields, baos ) )
				{
					return null;
				}
				break;
			case 0x02:
			case 0x03:
				if ( ! fields.containsKey( 1 ) || ! Arrays.equals( fields.get( 1 ).get( 0 ), m_abyMac ) )
				{
					return null;
				}
				int nStatus = valid( fields ) ? 0 : 256;
				if ( nCmd == 0x03 && nStatus == 0 )
				{
					apply( fields );
				}
				VarBindTable.writeField( baos, 1, new byte[] { (byte)( nStatus >> 8 ), (byte)nStatus } );
				break;
			case 0x10:
			case 0x11:
				int[] anStatusIndex = new int[2];
				List<byte[]> answers = m_table.answer( nCmd - 0x10, fields.containsKey( 1 ) ? fields.get( 1 ) : new ArrayList<byte[]>(), anStatusIndex );
				VarBindTable.writeField( baos, 1, new byte[] { 0, (byte)anStatusIndex[0] } );
				VarBindTable.writeField( baos, 2, new byte[] { 0, (byte)anStatusIndex[1] } );
				for (byte[] abyVarBind : answers)
				{
					VarBindTable.writeField( baos, 3, abyVarBind );
				}
				break;
			default:
				return null;
		}
		baos.write( 0xFF );

		ByteBuffer bbOut = ByteBuffer.allocate( 13 + baos.size() );
		bbOut.put( (byte)1 ).put( "AIDP".getBytes( StandardCharsets.US_ASCII ) ).putShort( (short)nSeq ).put( (byte)( nCmd | 0x80 ) );
		bbOut.putInt( baos.size() ).put( baos.toByteArray() ).put( (byte)0x0D );
		return bbOut.array();
	}

	/**
	 * The discover reply's fields; false when this appliance does not answer the request.
	 */
	private boolean discover(Map<Integer, List<byte[]>> fields, ByteArrayOutputStream baos) throws IOException
	{
		byte[] abyIp = m_abyIp;
		// KeyCode 01 08: an IPv6 discover, for unconfigured appliances or those in the prefix
		if ( fields.containsKey( 1 ) && Arrays.equals( fields.get( 1 ).get( 0 ), new byte[] { 1, 8 } ) )
		{
			if ( ! fields.containsKey( 2 ) )
			{
				if ( m_abyIpv6 != null )
				{
					return false;
				}
				abyIp = new byte[16];
			}
			else
			{
				if ( m_abyIpv6 == null || ! inPrefix( m_abyIpv6, fields.get( 2 ).get( 0 ), fields.get( 3 ).get( 0 )[0] & 0xFF ) )
				{
					return false;
				}
				abyIp = m_abyIpv6;
			}
		}
		VarBindTable.writeField( baos, 1, new byte[] { (byte)( m_nModel >> 8 ), (byte)m_nModel } );
		VarBindTable.writeField( baos, 2, m_abyMac );
		VarBindTable.writeField( baos, 3, abyIp );
		VarBindTable.writeField( baos, 4, m_abyMask );
		VarBindTable.writeField( baos, 5, m_abyGateway );
		VarBindTable.writeField( baos, 6, m_szHostname.getBytes( StandardCharsets.US_ASCII ) );
		VarBindTable.writeField( baos, 7, new byte[] { (byte)m_nMode } );
		return true;
	}

	/**
	 * Whether an IPv4 configuration's gateway lies in its subnet (other forms always pass).
	 */
	private boolean valid(Map<Integer, List<byte[]>> fields)
	{
		if ( ! fields.containsKey( 2 ) || ! fields.containsKey( 4 ) || fields.get( 3 ).get( 0 ).length != 4 )
		{
			return true;
		}
		byte[] abyIp = fields.get( 2 ).get( 0 );
		byte[] abyGateway = fields.get( 4 ).get( 0 );
		return abyIp.length == 4 && inPrefix( abyGateway, abyIp, Integer.bitCount( ByteBuffer.wrap( fields.get( 3 ).get( 0 ) ).getInt() ) );
	}

	private void apply(Map<Integer, List<byte[]>> fields)
	{
		if ( fields.containsKey( 5 ) )
		{
			m_nMode = fields.get( 5 ).get( 0 )[0];
		}
		if ( fields.containsKey( 2 ) && fields.get( 2 ).get( 0 ).length == 16 )
		{
			m_abyIpv6 = fields.get( 2 ).get( 0 );
			m_nPrefixLength = fields.get( 3 ).get( 0 )[0] & 0xFF;
		}
		else if ( fields.containsKey( 2 ) )
		{
			m_abyIp = fields.get( 2 ).get( 0 );
			m_abyMask = fields.get( 3 ).get( 0 );
			m_abyGateway = fields.get( 4 ).get( 0 );
		}
	}

	static boolean inPrefix(byte[] abyAddress, byte[] abyPrefix, int nBits)
	{
		for (int i = 0; i < nBits; i++)
		{
			int nMask = 0x80 >> ( i % 8 );
			if ( ( abyAddress[i / 8] & nMask ) != ( abyPrefix[i / 8] & nMask ) )
			{
				return false;
			}
		}
		return true;
	}

	public static void main(String[] args) throws Exception
	{
		AidpApplianceStandIn s = new AidpApplianceStandIn( args.length > 0 ? args[0] : "127.0.0.1" );
		s.m_table.put( "1.3.6.1.2.1.1.5.0", 4, "kvm-1".getBytes( StandardCharsets.US_ASCII ) );
		System.out.println( "AIDP stand-in on " + s.m_socket.getLocalSocketAddress() );
		s.join();
	}
}
