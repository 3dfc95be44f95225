/*
 * Tests the network helpers: IPv4 address and netmask arithmetic, MAC parsing, interfaces from the
 * native library, and a hand-built flash file header. It also tests HTTP ping against a local
 * listener, and IPv6Socket on connect failure and in its choice of source address. The global-IPv6
 * test is skipped through Assume on hosts without such an address.
 */
package com.valtarex.lib.net;

import static org.junit.Assert.*;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.util.FlashFileHeader;
import com.valtarex.protocols.http.HttpHelper;
import com.valtarex.protocols.socket.IPv6Socket;

import java.io.ByteArrayInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class NetUtilitiesTest
{
	@Test
	public void ipAddressesAndSubnets() throws Exception
	{
		assertEquals( "192.168.1.255", IpAddress.getBroadcastAddress( "192.168.1.10", "255.255.255.0" ) );
		assertEquals( "192.168.1.1", IpAddress.getFirstAddressOnNetwork( "192.168.1.10", "255.255.255.0" ) );
		assertEquals( "192.168.1.254", IpAddress.getLastAddressOnNetwork( "192.168.1.10", "255.255.255.0" ) );
		assertEquals( "0.0.0.10", IpAddress.getHostAddress( "192.168.1.10", "255.255.255.0" ) );
		// The bytes C0 A8 01 01 read in order give 192.168.1.1.
		assertEquals( "192.168.1.1", IpAddress.getString( 0xC0A80101L ) );
		assertFalse( IpAddress.isValid( "1.2.3" ) );
		// An IPv6 address gives 0 from getLong.
		assertEquals( 0, new IpAddress( "fd00::1" ).getLong() );
		try
		{
			// A three-byte address is refused.
			new IpAddress( new byte[3] );
			fail();
		}
		catch (ExceptionInvalidArgument ex)
		{
		}
	}

	@Test
	public void macAddresses() throws Exception
	{
		// Dashes become colons and hex digits become upper case.
		assertEquals( "00:11:22:33:44:AA", new MacAddress( "00-11-22-33-44-aa" ).getString() );
		assertFalse( MacAddress.isValid( "00:11:22:33:44" ) );
		try
		{
			new MacAddress( new byte[6] );
			fail( "the all-zero MAC is refused" );
		}
		catch (ExceptionInvalidArgument ex)
		{
		}
	}

	@Test
	public void interfacesFromTheNativeLibrary() throws Exception
	{
		// Depends on the native library being present on the test host.
		assertTrue( NetworkingNativeLibrary.isLoaded() );
		InterfaceInfo[] aii = InterfaceInfo.getAll();
		assertTrue( aii.length > 0 );
		InterfaceInfo loopback = InterfaceInfo.get( new byte[] { 127, 0, 0, 1 } );
		assertTrue( loopback.isLoopbackRunning() );
		assertTrue( loopback.isUp() );
		assertArrayEquals( new byte[] { (byte)255, 0, 0, 0 }, loopback.getNetmask() );
		assertTrue( loopback.isInNetwork( new byte[] { 127, 1, 2, 3 } ) );
		assertFalse( loopback.isInNetwork( new byte[] { 10, 0, 0, 1 } ) );
		assertNull( InterfaceInfo.get( new byte[] { 1, 2, 3, 4 } ) );
	}

	@Test
	public void flashFileHeader() throws Exception
	{
		// The 1040-byte buffer is written big-endian, the ByteBuffer default. Text fields go at
		// fixed offsets: the date at 0x06, the time at 0x10, the type byte at 0x38, country and
		// language at 0x3B read back as 2 and 3 characters, and the version at 0x78. Six shorts
		// follow at offset 1024.
		ByteBuffer bb = ByteBuffer.allocate( 1040 );
		bb.position( 0x06 );
		bb.put( "12/10/26".getBytes() );
		bb.position( 0x10 );
		bb.put( "16:30:05".getBytes() );
		bb.put( 0x38, (byte)'A' );
		bb.position( 0x3B );
		bb.put( "USENG".getBytes() );
		bb.position( 0x78 );
		bb.put( "04.02.01".getBytes() );
		// The int at 0x98 equals the offset of the shorts written below, and the int at 0x9C
		// equals their 12-byte length.
		bb.putInt( 0x98, 1024 ).putInt( 0x9C, 12 );
		bb.position( 1024 );
		// Two groups of three shorts; the asserts read 5, 7 and 2 back from them.
		bb.putShort( (short)1 ).putShort( (short)2 ).putShort( (short)5 );
		bb.putShort( (short)2 ).putShort( (short)2 ).putShort( (short)7 );

		FlashFileHeader ffh = new FlashFileHeader( new ByteArrayInputStream( bb.array() ) );
		assertEquals( "04.02.01", ffh.getVersion() );
		assertEquals( "US", ffh.getCountry() );
		assertEquals( "ENG", ffh.getLanguage() );
		// The expected date is parsed with the same pattern in the default time zone.
		assertEquals( new java.text.SimpleDateFormat( "MM/dd/yy HH:mm:ss" ).parse( "12/10/26 16:30:05" ), ffh.getCreateDateTime() );
		assertEquals( 5, ffh.getProductOEMCode() );
		assertEquals( 7, ffh.getProductFamilyCode() );
		assertEquals( 2, ffh.getFlashFileType() );

		// a stream that tells nothing of its length and hands out 100 bytes a read
		java.io.InputStream trickle = new java.io.FilterInputStream( new ByteArrayInputStream( bb.array() ) )
		{
			// Reporting no available bytes and returning at most 100 bytes a read makes the header
			// parser loop until it has all its bytes.
			public int available()
			{
				return 0;
			}

			public int read(byte[] aby, int nOff, int nLen) throws java.io.IOException
			{
				return super.read( aby, nOff, Math.min( nLen, 100 ) );
			}
		};
		assertEquals( 7, new FlashFileHeader( trickle ).getProductFamilyCode() );

		// Changing the type byte from 'A' to 'X' makes the parser throw StreamCorruptedException.
		bb.put( 0x38, (byte)'X' );
		try
		{
			new FlashFileHeader( new ByteArrayInputStream( bb.array() ) );
			fail( "an unknown file type is refused" );
		}
		catch (java.io.StreamCorruptedException ex)
		{
		}
	}

	@Test
	public void httpPing() throws Exception
	{
		int nPort;
		// The ping succeeds while the loopback listener is open and fails once it is closed and
		// nothing answers on that port.
		try (ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ))
		{
			nPort = ss.getLocalPort();
			assertTrue( HttpHelper.httpPing( "127.0.0.1:" + nPort ) );
		}
		assertFalse( HttpHelper.httpPing( "127.0.0.1:" + nPort ) );
	}

	@Test
	public void ipv6SocketThatCannotConnectThrows() throws Exception
	{
		int nPort;
		// The port is taken and then released, so nothing listens on it. Both the IPv4 and the ::1
		// connect must throw within the 5000 timeout.
		try (ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ))
		{
			nPort = ss.getLocalPort();
		}
		for (String szAddress : new String[] { "127.0.0.1", "::1" })
		{
			try
			{
				new IPv6Socket( InetAddress.getByName( szAddress ), nPort, 5000 ).close();
				fail( "nothing listens on " + szAddress );
			}
			catch (java.io.IOException ex)
			{
			}
		}
	}

	@Test
	public void ipv6SocketFromAGlobalSourceAddress() throws Exception
	{
		boolean bHasGlobal = false;
		for (NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ))
		{
			for (InetAddress ia : Collections.list( ni.getInetAddresses() ))
			{
				// Counts as global any IPv6 address that is neither loopback nor link-local.
				bHasGlobal |= ia instanceof Inet6Address && !ia.isLoopbackAddress() && !ia.isLinkLocalAddress();
			}
		}
		Assume.assumeTrue( "needs a global or ULA IPv6 address", bHasGlobal );

		try (ServerSocket ss = new ServerSocket( 0, 1, InetAddress.getByName( "::1" ) ))
		{
			IPv6Socket socket = new IPv6Socket( InetAddress.getByName( "::1" ), ss.getLocalPort(), 5000 );
			assertTrue( socket.isConnected() );
			// Even when connecting to ::1, the socket's local address must not be loopback; it
			// comes from a global address.
			assertFalse( socket.getLocalAddress().isLoopbackAddress() );
			socket.close();
		}
	}
}
