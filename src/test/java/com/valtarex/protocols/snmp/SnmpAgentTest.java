/*
 * Runs against the snmpd started by SnmpAgent. getNextSetAndMissing runs the same GET, GETNEXT,
 * SET and missing-OID sequence over v1 and over two v3 users, and the missing OID is expected to
 * come back differently for v1 and v3. The mibxml loaded in startAgent must be in place before
 * names are checked or SnmpMibAccess is used. Every test writes sysContact on the one shared agent
 * and reads back only what it has just written.
 */
package com.valtarex.protocols.snmp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
	SNMP v1 and v3 requests and MIB-aware access against snmpd on 127.0.0.1:161.
*/
public class SnmpAgentTest
{
	static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";

	@BeforeClass
	public static void startAgent() throws Exception
	{
		SnmpAgent.start();
		MibXmlLoader.loadMib( SnmpAgentTest.class.getResourceAsStream( "/snmp/mib2-subset.mibxml" ) );
	}

	static SnmpPeer peer() throws Exception
	{
		SnmpPeer peer = new SnmpPeer( InetAddress.getByName( "127.0.0.1" ) );
		peer.setTimeout( 2000 );
		// A 2 s timeout with one retry.
		peer.setRetryCount( 1 );
		return peer;
	}

	static SnmpPeer v3(String szUser, SnmpPeer.enumSNMPv3AuthType auth, SnmpPeer.enumSNMPv3PrivType priv) throws Exception
	{
		SnmpPeer peer = peer();
		peer.setSnmpVersion( SnmpPeer.enumSNMPversion.v3 );
		// authPriv needs both passwords; they and the user names must match the users that
		// snmpd.conf defines.
		peer.setV3SecurityLevel( SnmpPeer.enumSNMPv3SecurityLevel.authPriv );
		peer.setV3UserName( szUser );
		peer.setV3SecurityName( szUser );
		peer.setV3AuthPassword( "authpass123" );
		peer.setV3PrivPassword( "privpass123" );
		peer.setV3AuthType( auth );
		peer.setV3PrivType( priv );
		return peer;
	}

	/**
	 * GET, GETNEXT, SET (read back) and a missing OID through one peer.
	 */
	static void getNextSetAndMissing(SnmpPeer peer, String szContact) throws Exception
	{
		SnmpResponse resp = SnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.3.0" ), peer );
		assertFalse( resp.hasError() );
		// sysUpTime.0 is expected to come back as TimeTicks.
		assertEquals( AsnObject.ASN_TIMETICKS, resp.getVarBindList().varbindAt( 0 ).getSyntax() );

		// GETNEXT from the sysContact column, which has no instance arc, must land on
		// sysContact.0. Its name is translated through the loaded MIB.
		resp = SnmpHelper.getNext( new VarBind( "1.3.6.1.2.1.1.4" ), peer );
		assertEquals( "iso.org.dod.internet.mgmt.mib-2.system.sysContact.0", resp.getVarBindList().varbindAt( 0 ).getName() );

		VarBind vbSet = new VarBind( SYS_CONTACT );
		vbSet.setStringValue( szContact );
		assertFalse( SnmpHelper.set( vbSet, peer ).hasError() );
		assertEquals( szContact, SnmpHelper.get( new VarBind( SYS_CONTACT ), peer ).getVarBindList().varbindAt( 0 ).getStringValue() );

		resp = SnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.99.0" ), peer );
		if ( peer.getSnmpVersion() == SnmpPeer.enumSNMPversion.v1 )
		{
			assertEquals( SnmpErrorStatus.NOSUCHNAME, resp.getErrorStatus() );
			assertEquals( 1, resp.getErrorIndex() );
		}
		else
		{
			// For v3 the missing object is expected as a varbind of syntax ASN_NULL, not as an
			// error status.
			assertEquals( AsnObject.ASN_NULL, resp.getVarBindList().varbindAt( 0 ).getSyntax() );
		}
	}

	@Test(timeout = 60000)
	public void v1ThroughTheSnmpService() throws Exception
	{
		SnmpPeer peer = peer();
		// Reads use the peer's default community, and SETs use "private".
		peer.setWriteCommunity( "private" );
		getNextSetAndMissing( peer, "v1@example.com" );

		// the read community may not write, and an unknown community gets no answer
		VarBind vbSet = new VarBind( SYS_CONTACT );
		vbSet.setStringValue( "nobody" );
		SnmpPeer readOnly = peer();
		// This peer has no write community set, so the SET is expected to fail.
		assertTrue( SnmpHelper.set( vbSet, readOnly ).hasError() );
		readOnly.setCommunity( "wrong" );
		assertEquals( 100, SnmpHelper.get( new VarBind( SYS_CONTACT ), readOnly ).getErrorStatus() );
	}

	@Test(timeout = 60000)
	public void v3WithMd5DesAndShaAes() throws Exception
	{
		getNextSetAndMissing( v3( "authUser", SnmpPeer.enumSNMPv3AuthType.MD5, SnmpPeer.enumSNMPv3PrivType.DES ), "md5@example.com" );
		getNextSetAndMissing( v3( "shaUser", SnmpPeer.enumSNMPv3AuthType.SHA, SnmpPeer.enumSNMPv3PrivType.AES_128 ), "sha@example.com" );

		// the agent's v2 error for a read-only object comes back as an error
		VarBind vbDescr = new VarBind( "1.3.6.1.2.1.1.1.0" );
		vbDescr.setStringValue( "renamed" );
		// sysDescr.0 is read-only on the agent.
		assertTrue( SnmpHelper.set( vbDescr, v3( "shaUser", SnmpPeer.enumSNMPv3AuthType.SHA, SnmpPeer.enumSNMPv3PrivType.AES_128 ) ).hasError() );
	}

	@Test(timeout = 60000)
	public void v3ThroughTheProviderDirectly() throws Exception
	{
		ArrayList<String> oids = new ArrayList<String>( Arrays.asList( "1.3.6.1.2.1.1.5.0" ) );
		SNMPv3SecureTargetAddress target = new SNMPv3SecureTargetAddress( "127.0.0.1", oids, PDU.GET, 3, "shaUser", "shaUser",
				"authpass123", "privpass123", "SHA", "AES_128" );
		target.setTimeoutMs( 2000 );
		target.setRetries( 1 );
		SNMPv3Provider provider = new SNMPv3Provider();
		// An SNMP4J ResponseEvent has a null response on timeout, so assertNotNull checks that an
		// answer arrived.
		ResponseEvent event = provider.sentEvent( target, new ArrayList<VariableBinding>() );
		// The provider is disconnected before any assertion can throw.
		provider.disconnect();
		assertNotNull( event.getResponse() );
		assertEquals( PDU.RESPONSE, event.getResponse().getType() );
		assertEquals( new OID( "1.3.6.1.2.1.1.5.0" ), event.getResponse().get( 0 ).getOid() );
	}

	@Test(timeout = 60000)
	public void mibAccessByName() throws Exception
	{
		SnmpPeer peer = peer();
		peer.setWriteCommunity( "private" );
		SnmpMibAccess access = new SnmpMibAccess( peer );

		// The names have no instance; the result map keys them with indices, as in
		// "sysContact[0]".
		access.set( "sysContact", "named@example.com" );
		assertEquals( "named@example.com", access.get( "sysContact" ) );
		Map values = new HashMap();
		values.put( "sysContact", "map@example.com" );
		access.set( values );

		MibMap map = access.get( new HashSet( Arrays.asList( "sysContact", "ifDescr[]", "ifAdminStatus[]" ) ) );
		assertEquals( "map@example.com", map.get( "sysContact[0]" ) );
		assertEquals( "lo", map.get( "ifDescr[1]" ) );
		// The enumerated ifAdminStatus is expected as its label "up", not its number.
		assertEquals( "up", map.get( "ifAdminStatus[1]" ) );
	}
}
