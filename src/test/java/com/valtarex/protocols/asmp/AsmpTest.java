package com.valtarex.protocols.asmp;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;
import com.valtarex.lib.util.ObserverHint;
import com.valtarex.protocols.snmp.VarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AsmpApplianceStandIn;

public class AsmpTest
{
	/**
	 * Shared by all tests; the tests that close it start a new one themselves.
	 */
	static AsmpApplianceStandIn s_standIn;
	static InetAddress s_ia;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		s_standIn = new AsmpApplianceStandIn( "admin", "secret", TestKeys.key( "server" ), TestKeys.chain( "server" ) );
		s_standIn.put( "1.3.6.1.2.1.1.5.0", 4, "sw1".getBytes() );
		// A four-byte value with its top bit set, read back below as an unsigned number.
		s_standIn.put( "1.3.6.1.2.1.1.3.0", 67, new byte[] { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xF0 } );
		s_ia = InetAddress.getByName( "127.0.0.1" );
	}

	@AfterClass
	public static void stopStandIn() throws Exception
	{
		s_standIn.close();
	}

	static ThreadAsmpSession open(boolean bTls) throws Exception
	{
		ThreadAsmpSession session = new ThreadAsmpSession( s_ia, bTls, 10000 );
		// Fails the test at once if startSession does not return true.
		assertTrue( session.startSession() );
		return session;
	}

	static void close(ThreadAsmpSession session) throws Exception
	{
		session.stopThread();
		// stopThread is followed by a join of up to 10 s, so that status reads afterwards see the
		// ended thread.
		session.join( 10000 );
	}

	@Test(timeout = 60000)
	public void sessionsOverTcpAndTls() throws Exception
	{
		for (boolean bTls : new boolean[] { false, true })
		{
			ThreadAsmpSession session = open( bTls );
			assertEquals( 2, session.getSessionStatus() );
			assertEquals( "3.0", session.getVersion() );
			close( session );
			assertEquals( 6, session.getSessionStatus() );
		}
	}

	@Test(timeout = 60000)
	public void loginAndLogout() throws Exception
	{
		ThreadAsmpSession session = open( true );
		// A wrong password yields UNKNOWN_USER_PASSWORD, and the same session still accepts the
		// correct login afterwards.
		assertEquals( AsmpErrorStatus.UNKNOWN_USER_PASSWORD, session.login( "admin", "wrong" ) );
		assertEquals( 0, session.login( "admin", "secret" ) );
		assertEquals( 0, session.logout() );
		close( session );
	}

	@Test(timeout = 60000)
	public void snmpGetGetNextSetAndMissingOid() throws Exception
	{
		ThreadAsmpSession session = open( false );
		AsmpSnmpResponse resp = AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.5.0" ), session );
		assertFalse( resp.hasError() );
		assertEquals( "sw1", resp.getVarBindList().varbindAt( 0 ).getStringValue() );

		resp = AsmpSnmpHelper.getNext( new VarBind( "1.3.6.1.2.1.1.3" ), session );
		// Get-next from the parent OID returns its .0 instance; since the stored value has its top
		// bit set, getUnsignedValue must give 4294967280 rather than a negative number.
		assertEquals( 4294967280L, resp.getVarBindList().varbindAt( 0 ).getUnsignedValue() );

		VarBind vbSet = new VarBind( "1.3.6.1.2.1.1.3.0" );
		// Writes 1234 with the same type tag, and the following get reads it back.
		vbSet.setUnsignedValue( 1234L, 67 );
		assertFalse( AsmpSnmpHelper.set( vbSet, session ).hasError() );
		resp = AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.3.0" ), session );
		assertEquals( 1234L, resp.getVarBindList().varbindAt( 0 ).getUnsignedValue() );

		resp = AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.9.0" ), session );
		assertEquals( AsmpErrorStatus.NOSUCHNAME, resp.getErrorStatus() );
		assertEquals( 1, resp.getErrorIndex() );
		close( session );
	}

	@Test(timeout = 60000)
	public void readAndWriteByName() throws Exception
	{
		ThreadAsmpSession session = open( false );
		AsmpMibAccess access = new AsmpMibAccess( session );
		access.set( "1.3.6.1.2.1.1.5", "sw2" );
		assertEquals( "sw2", new String( (byte[])access.get( "1.3.6.1.2.1.1.5" ) ) );
		access.set( "1.3.6.1.2.1.1.5", "sw1" );
		close( session );
	}

	@Test(timeout = 60000)
	public void fileTransferInSeveralBlocks() throws Exception
	{
		ThreadAsmpSession session = open( true );
		// 2500 bytes in blocks of 1000 give three writes, blocks 1, 2 and 3, and the last one
		// holds 500 bytes.
		byte[] abyFile = new byte[2500];
		for (int i = 0; i < abyFile.length; i++)
		{
			abyFile[i] = (byte)( i * 7 );
		}
		assertEquals( 0, session.openWrite( new AsmpFileInfo( "config.bin", 2, abyFile.length ) ) );
		for (int nBlock = 0; nBlock * 1000 < abyFile.length; nBlock++)
		{
			byte[] abyBlock = java.util.Arrays.copyOfRange( abyFile, nBlock * 1000, Math.min( abyFile.length, nBlock * 1000 + 1000 ) );
			assertEquals( 0, session.write( new AsmpFileData( nBlock + 1, abyBlock ) ) );
		}
		assertEquals( 0, session.closeWrite() );
		assertArrayEquals( abyFile, s_standIn.getFile( "config.bin" ) );

		AsmpFileInfo afi = new AsmpFileInfo( "config.bin" );
		// openRead fills in the file size on afi, and that size bounds the read loop below.
		assertEquals( 0, session.openRead( afi ) );
		assertEquals( abyFile.length, afi.getFileSize() );
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		for (int nBlock = 1; baos.size() < afi.getFileSize(); nBlock++)
		{
			AsmpFileData afd = new AsmpFileData( nBlock );
			assertEquals( 0, session.read( afd ) );
			baos.write( afd.getData() );
		}
		assertEquals( 0, session.closeRead() );
		assertArrayEquals( abyFile, baos.toByteArray() );
		assertEquals( AsmpErrorStatus.FILE_NOT_FOUND, session.openRead( new AsmpFileInfo( "missing" ) ) );
		close( session );
	}

	@Test(timeout = 90000)
	public void pooledSessions() throws Exception
	{
		AsmpConnectionPool pool = AsmpConnectionPool.getInstance();
		AsmpKey key = new AsmpKey( "127.0.0.1", "admin", "secret" );
		ThreadAsmpSession first = (ThreadAsmpSession)pool.borrowObject( key );
		assertFalse( AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.5.0" ), first ).hasError() );
		pool.returnObject( key, first );
		// Borrowing again with an equal key returns the idle session just returned.
		assertSame( first, pool.borrowObject( key ) );
		pool.returnObject( key, first );
		AsmpConnectionPool.clearByAddress( "127.0.0.1" );
		ThreadAsmpSession second = (ThreadAsmpSession)pool.borrowObject( key );
		assertNotSame( first, second );
		pool.returnObject( key, second );

		try
		{
			// Wrong credentials make borrowObject throw an IOException whose message begins with
			// Unable to authenticate.
			pool.borrowObject( new AsmpKey( "127.0.0.1", "admin", "wrong" ) );
			fail();
		}
		catch (IOException ex)
		{
			assertTrue( ex.getMessage().startsWith( "Unable to authenticate" ) );
		}

		AsmpKey certKey = new AsmpKey( "127.0.0.1", TestKeys.key( "client" ), TestKeys.cert( "client" ), TestKeys.cert( "server" ) );
		// A key built from a client key and certificates yields a TLS session.
		ThreadAsmpSession certSession = (ThreadAsmpSession)pool.borrowObject( certKey );
		assertTrue( certSession.isSslConnection() );
		assertFalse( AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.5.0" ), certSession ).hasError() );
		pool.returnObject( certKey, certSession );

		AnonymousAsmpConnectionPool anonymous = AnonymousAsmpConnectionPool.getInstance();
		// The anonymous pool is keyed by the address alone and hands out a plain TCP session.
		ThreadAsmpSession tcp = (ThreadAsmpSession)anonymous.borrowObject( "127.0.0.1" );
		assertFalse( tcp.isSslConnection() );
		assertFalse( AsmpSnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.5.0" ), tcp ).hasError() );
		anonymous.returnObject( "127.0.0.1", tcp );
	}

	@Test(timeout = 60000)
	public void observersHearBroadcastsAndConnectionLoss() throws Exception
	{
		ThreadAsmpSession session = open( false );
		final Vector vHints = new Vector();
		// The hints go into a Vector, so the adds from the session thread are visible to the
		// polling loop.
		session.addObserver( new Observer() { public void update(Observable o, Object arg) { vHints.add( arg ); } } );
		s_standIn.broadcast( 2 );
		while ( vHints.isEmpty() )
		{
			Thread.sleep( 20 );
		}
		ObserverHint hint = (ObserverHint)vHints.get( 0 );
		// Broadcast argument 2 reaches the observer as a hint of type 1 that carries 2.
		assertEquals( 1, hint.getType() );
		assertEquals( Integer.valueOf( 2 ), hint.getHint() );

		// a broadcast stands for the loss that follows it: another session hears of the loss
		ThreadAsmpSession other = open( false );
		other.addObserver( new Observer() { public void update(Observable o, Object arg) { vHints.add( arg ); } } );
		s_standIn.close();
		while ( vHints.size() < 2 )
		{
			Thread.sleep( 20 );
		}
		hint = (ObserverHint)vHints.get( 1 );
		// The loss notice is a hint of type 2 carrying the localized connection-lost text.
		assertEquals( 2, hint.getType() );
		assertEquals( java.util.ResourceBundle.getBundle( "com.valtarex.protocols.asmp.Res" ).getString( "IDS_Connection_Lost" ), hint.getHint() );
		try
		{
			new ThreadAsmpSession( s_ia ).startSession();
			fail( "no appliance listens now" );
		}
		catch (IOException ex)
		{
		}
		startStandIn();
	}

	@Test(timeout = 60000)
	public void aRefusedSetupLeavesNoSessionRunning() throws Exception
	{
		s_standIn.close();
		AsmpApplianceStandIn noTls = new AsmpApplianceStandIn( "admin", "secret", null, null );
		ThreadAsmpSession session = new ThreadAsmpSession( s_ia, true, 10000 );
		try
		{
			session.startSession();
			fail( "the appliance refuses TLS" );
		}
		catch (IOException ex)
		{
		}
		session.join( 10000 );
		// The failed setup must also end the session thread.
		assertFalse( session.isAlive() );
		noTls.close();
		startStandIn();
	}

	@Test
	public void statusTexts()
	{
		// Different codes must map to different message texts.
		assertNotEquals( AsmpErrorStatus.getErrorStatusMessage( 259 ), AsmpErrorStatus.getErrorStatusMessage( 267 ) );
		assertNotEquals( AsmpMessageCode.getErrorStatusMessage( 1 ), AsmpMessageCode.getErrorStatusMessage( 2 ) );
	}
}
