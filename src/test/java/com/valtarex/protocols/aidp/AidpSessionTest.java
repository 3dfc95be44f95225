package com.valtarex.protocols.aidp;

import static org.junit.Assert.*;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.snmp.MibXmlLoader;
import com.valtarex.protocols.snmp.VarBind;

import java.net.InetAddress;

import org.junit.Test;

import stubs.AidpApplianceStandIn;

public class AidpSessionTest
{
	/**
	 * Builds a session aimed at one appliance address with a 4 s read timeout, well inside each
	 * test's time limit.
	 */
	static AidpSession session(String szAddress) throws Exception
	{
		AidpSession session = new AidpSession( InetAddress.getByName( szAddress ) );
		session.setReadTimeout( 4000 );
		return session;
	}

	@Test(timeout = 120000)
	public void ipv4DiscoveryConfigurationAndSnmp() throws Exception
	{
		// the varbinds' names are read back through the MIB tree
		MibXmlLoader.loadMib( new java.io.ByteArrayInputStream( ( "<mib name=\"SYSTEM\" rootOid=\"1.3.6.1.2\" version=\"1\">"
				+ "<node id=\"1\" name=\"mib-2\" type=\"node\" accessibility=\"na\" status=\"current\">"
				+ "<node id=\"1\" name=\"system\" type=\"node\" accessibility=\"na\" status=\"current\">"
				+ "<node id=\"5\" name=\"sysName\" type=\"ascii\" accessibility=\"rw\" status=\"current\"/></node></node></mib>" ).getBytes() ) );
		AidpApplianceStandIn appliance = new AidpApplianceStandIn( "127.0.0.1" );
		// Stores a value under the sysName instance OID with type tag 4; the get below reads it
		// back as text.
		appliance.m_table.put( "1.3.6.1.2.1.1.5.0", 4, "kvm-1".getBytes() );
		try
		{
			AidpSession subnet = new AidpSession( IpAddress.getLong( "127.0.0.1" ), IpAddress.getLong( "255.255.255.255" ) );
			subnet.setReadTimeout( 4000 );
			AidpDiscoverInfo[] aadi = subnet.discover();
			assertEquals( 1, aadi.length );
			AidpDiscoverInfo adi = aadi[0];
			assertEquals( 12, adi.getModel() );
			assertEquals( "00:11:22:33:44:55", adi.getMacAddress().getString() );
			assertEquals( "192.168.0.10", adi.getIpAddress().getString() );
			assertEquals( "255.255.255.0", adi.getSubnetMask().getString() );
			assertEquals( "192.168.0.1", adi.getGateway().getString() );

			AidpSession session = session( "127.0.0.1" );
			AidpDiscoverInfo wanted = new AidpDiscoverInfo( 12, adi.getMacAddress(), new IpAddress( "10.0.0.5" ),
					new IpAddress( "255.0.0.0" ), new IpAddress( "10.0.0.1" ) );
			assertEquals( 0, session.testIpConfiguration( wanted ) );
			assertEquals( 256, session.testIpConfiguration( 1, new AidpDiscoverInfo( 12, adi.getMacAddress(),
					new IpAddress( "10.0.0.5" ), new IpAddress( "255.0.0.0" ), new IpAddress( "11.0.0.1" ) ) ) );
			assertEquals( 0, session.setIpConfiguration( 1, wanted ) );
			assertEquals( "10.0.0.5", session.discover()[0].getIpAddress().getString() );

			VarBind vb = new VarBind( "1.3.6.1.2.1.1.5.0" );
			assertTrue( session.snmpGet( vb ) );
			assertEquals( "kvm-1", vb.getStringValue() );
			VarBind vbNext = new VarBind( "1.3.6.1.2.1.1" );
			assertTrue( session.snmpGetNext( vbNext ) );
			// Get-next from the system node yields sysName.0, and the name comes out in dotted
			// symbolic form through the loaded MIB.
			assertEquals( "iso.org.dod.internet.mgmt.mib-2.system.sysName.0", vbNext.getName() );

			// an appliance with another MAC never answers
			AidpDiscoverInfo other = new AidpDiscoverInfo( 12, new MacAddress( "00:11:22:33:44:66" ), new IpAddress( "10.0.0.5" ),
					new IpAddress( "255.0.0.0" ), new IpAddress( "10.0.0.1" ) );
			// The call returns 4096 here rather than throwing.
			assertEquals( 4096, session.setIpConfiguration( other ) );
		}
		finally
		{
			appliance.close();
		}
	}

	@Test(timeout = 60000)
	public void ipv6DiscoveryOfUnconfiguredAndPrefixedAppliances() throws Exception
	{
		AidpApplianceStandIn appliance = new AidpApplianceStandIn( "127.0.0.2" );
		try
		{
			AidpSession session = session( "127.0.0.2" );
			AidpDiscoverInfo[] aadi = session.discoverIPV6();
			assertEquals( 1, aadi.length );
			// An unconfigured appliance reports the zero address and its hostname.
			assertTrue( aadi[0].getIpAddress().isZeroAddress() );
			assertEquals( "kvm-1", aadi[0].getHostname() );

			AidpDiscoverInfo wanted = new AidpDiscoverInfo( 12, aadi[0].getMacAddress(), new IpAddress( "fd00:1::5" ),
					aadi[0].getSubnetMask(), aadi[0].getGateway(), "kvm-1", 64, 4 );
			assertEquals( 0, session.setIpConfiguration( 4, wanted ) );

			// Once the appliance has a prefixed address, a plain discoverIPV6 finds nothing; a
			// search within fd00:1::/64 finds it, and a search within fd00:2::/64 does not.
			assertEquals( 0, session.discoverIPV6().length );
			aadi = session.discoverIPV6( InetAddress.getByName( "fd00:1::" ), 64 );
			assertEquals( 1, aadi.length );
			assertEquals( new IpAddress( "fd00:1::5" ), aadi[0].getIpAddress() );
			assertEquals( 0, session.discoverIPV6( InetAddress.getByName( "fd00:2::" ), 64 ).length );
		}
		finally
		{
			appliance.close();
		}
	}
}
