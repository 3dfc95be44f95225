/*
 * Tests SNMP value handling without a network. OneAtATimeAgent extends AbstractMibAccess with an
 * in-memory OID table and answers tooBig to any request carrying more than one varbind. So the
 * first test can pass only if AbstractMibAccess re-sends gets, walks and sets one varbind at a
 * time. The other tests check conversions between Java and ASN values, decimal text conversion,
 * hex escapes in octet strings, MAC formatting, the rejection of malformed sequences and the
 * varbind table model.
 */
package com.valtarex.protocols.snmp;

import static org.junit.Assert.*;

import com.valtarex.lib.net.IpAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class AsnValuesTest
{
	/**
	 * An agent in memory that answers tooBig to requests of more than one varbind.
	 */
	static class OneAtATimeAgent extends AbstractMibAccess
	{
		/**
		 * Arrays::compare orders keys arc by arc, with a prefix before its extensions:
		 * 1.3.6.1.77.1 < 1.3.6.1.77.1.1 < 1.3.6.1.77.1.2 < 1.3.6.1.77.2.1. This is the order
		 * higherKey needs for GETNEXT, and it also makes lookups go by content, since int[]
		 * equality is by identity.
		 */
		TreeMap<int[], AsnObject> m_values = new TreeMap<int[], AsnObject>( Arrays::compare );
		/**
		 * Each SET is recorded here as "oid=value" text, in arrival order.
		 */
		List<String> m_sets = new ArrayList<String>();

		void put(String szOid, AsnObject value)
		{
			// Splits dotted text such as "1.3.6.1.77.1.1" into int arcs; a non-numeric arc throws
			// NumberFormatException.
			m_values.put( new AsnObjectIdentifier( Arrays.stream( szOid.split( "\\." ) ).mapToInt( Integer::parseInt ).toArray() ).getOidValue(), value );
		}

		/**
		 * Serves GET, GETNEXT and SET alike; the varbind count is checked before anything else is
		 * read.
		 */
		SnmpResponse answer(VarBindList vbl, boolean bNext, boolean bSet)
		{
			if ( vbl.size() > 1 )
			{
				// No varbinds come back, only the tooBig status with index 0, so the caller must
				// retry with smaller requests.
				return new SnmpResponse( null, SnmpErrorStatus.TOOBIG, 0 );
			}
			try
			{
				VarBind vb = vbl.varbindAt( 0 );
				int[] anOid = vb.getOidName().getOidValue();
				if ( bSet )
				{
					// A SET only logs and echoes the request; m_values is not changed, so a later
					// GET does not see the written value.
					m_sets.add( vb.getOidName().getStringValue() + "=" + vb.getStringValue() );
					return new SnmpResponse( vbl, 0, 0 );
				}
				// GETNEXT takes the first key strictly above the asked OID, and GET needs an exact
				// match. Example: getNext of 1.3.6.1.77.1 gives 1.3.6.1.77.1.1, and getNext of
				// 1.3.6.1.78.0, the last key, gives null.
				int[] anKey = bNext ? m_values.higherKey( anOid ) : ( m_values.containsKey( anOid ) ? anOid : null );
				if ( anKey == null )
				{
					// Error index 1 points at the only varbind; this also answers a walk that has
					// run past the last key.
					return new SnmpResponse( vbl, SnmpErrorStatus.NOSUCHNAME, 1 );
				}
				VarBindList reply = new VarBindList();
				reply.addVarBind( new VarBind( new AsnObjectIdentifier( anKey ), m_values.get( anKey ) ) );
				return new SnmpResponse( reply, 0, 0 );
			}
			catch (Exception ex)
			{
				// The overrides declare no checked exceptions, so failures while reading the
				// varbind are rethrown unchecked.
				throw new IllegalStateException( ex );
			}
		}

		protected SnmpResponse get(VarBindList vbl)
		{
			return answer( vbl, false, false );
		}

		protected SnmpResponse getNext(VarBindList vbl)
		{
			return answer( vbl, true, false );
		}

		protected SnmpResponse set(VarBindList vbl)
		{
			return answer( vbl, false, true );
		}
	}

	@Test(timeout = 10000)
	public void tooBigSplitsGetsWalksAndSets() throws Exception
	{
		OneAtATimeAgent agent = new OneAtATimeAgent();
		agent.put( "1.3.6.1.77.1.1", new AsnInteger32( 11 ) );
		agent.put( "1.3.6.1.77.1.2", new AsnInteger32( 12 ) );
		agent.put( "1.3.6.1.77.2.1", new AsnInteger32( 21 ) );
		agent.put( "1.3.6.1.78.0", new AsnInteger32( 0 ) );
		// The walks under 77.1 and 77.2 must stop at their subtree ends: the expected set is
		// exactly 11, 12 and 21, so the 0 stored at 1.3.6.1.78.0 must not be taken.
		MibMap map = agent.get( new HashSet( Arrays.asList( "1.3.6.1.77.1[]", "1.3.6.1.77.2[]" ) ) );
		// Comparing sets ignores both the keys of the MibMap and their order.
		assertEquals( new HashSet( Arrays.asList( 11, 12, 21 ) ), new HashSet( map.values() ) );

		// a nested map under a name that is no MIB node
		Map inner = new HashMap();
		inner.put( "7", Integer.valueOf( 42 ) );
		Map outer = new HashMap();
		outer.put( "1.3.6.1.77.3[]", inner );
		outer.put( "1.3.6.1.77.4", "x" );
		// Two entries go in, and two single-varbind SETs are expected, one of them built from the
		// nested map.
		agent.set( outer );
		assertEquals( 2, agent.m_sets.size() );
		// The nested key "7" is expected to be appended to 1.3.6.1.77.3 and followed by instance
		// 0. The list is printed if this fails.
		assertTrue( agent.m_sets.toString(), agent.m_sets.contains( "1.3.6.1.77.3.7.0=42" ) );
	}

	@Test
	public void javaAndAsnValuesConvert() throws Exception
	{
		// Integer.MAX_VALUE still fits in Integer32, although it arrives as a Long.
		assertTrue( AsnMibConversionHelper.convertFromJavaToAsn( Long.valueOf( Integer.MAX_VALUE ), null ) instanceof AsnInteger32 );
		// 4000000000 is above 2147483647, so the value must become a type that the varbind reads
		// as unsigned, without wrapping to a negative number.
		AsnObject counter = AsnMibConversionHelper.convertFromJavaToAsn( Long.valueOf( 4000000000L ), null );
		VarBind vb = new VarBind( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 77, 0 } ), counter );
		assertEquals( 4000000000L, vb.getUnsignedValue() );
		assertEquals( "4000000000", vb.getStringValue() );

		Object ip = AsnMibConversionHelper.convertFromAsnToJava( new AsnIpAddress( new byte[] { 10, 0, 0, 1 } ), null );
		assertEquals( new IpAddress( "10.0.0.1" ), ip );
	}

	@Test
	public void decimalTextAndNumbersConvert()
	{
		assertEquals( 1.5, TypeConversion.asDouble( "1.5" ), 0.0 );
		// BigDecimal.equals also compares scale, so "2.25" must come back with scale 2.
		assertEquals( new java.math.BigDecimal( "2.25" ), TypeConversion.asBigDecimal( "2.25" ) );
		// The fraction of 1.5 is expected to be dropped, giving 1.
		assertEquals( java.math.BigInteger.ONE, TypeConversion.asBigInteger( Double.valueOf( 1.5 ) ) );
	}

	@Test
	public void octetStringsParseHexEscapes() throws Exception
	{
		// "<0x41>" becomes the single byte 0x41 ('A'); the two lines below keep an unclosed escape
		// as literal text.
		assertArrayEquals( "abAc".getBytes(), new AsnOctetString( "ab<0x41>c" ).getOctetStringValue() );
		assertArrayEquals( "ab<0x41".getBytes(), new AsnOctetString( "ab<0x41" ).getOctetStringValue() );
		assertArrayEquals( "abc<0x".getBytes(), new AsnOctetString( "abc<0x" ).getOctetStringValue() );
		// an interface with no physical address
		assertEquals( "", new AsnOctetString( new byte[0] ).getStringValue( AsnOctetString.MACADDRESS_FORMAT ) );
		assertEquals( "00-1A", new AsnOctetString( new byte[] { 0, 0x1A } ).getStringValue( AsnOctetString.MACADDRESS_FORMAT ) );
	}

	@Test
	public void malformedSequencesAreInvalidMessages() throws Exception
	{
		AsnSequence seq = new AsnSequence();
		try
		{
			// a Counter32 with no octets
			seq.decodeValue( new java.io.DataInputStream( new java.io.ByteArrayInputStream( new byte[] { 0x41, 0 } ) ), 2 );
			fail();
		}
		catch (ExceptionSnmpInvalidMessage ex)
		{
		}
		try
		{
			// An index past the end of an empty sequence is expected to throw
			// NoSuchElementException, not an index-out-of-bounds error.
			new AsnSequence().asnobjectAt( 3, 0 );
			fail();
		}
		catch (java.util.NoSuchElementException ex)
		{
		}
	}

	@Test
	public void tableModelShowsNameTypeAndValue() throws Exception
	{
		AstractTableModelVarBinds model = new AstractTableModelVarBinds();
		VarBind vb = new VarBind( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 77, 5, 0 } ), new AsnOctetString( "unit-1" ) );
		model.addVarBind( vb );
		assertEquals( 1, model.getRowCount() );
		assertEquals( vb.getName(), model.getValueAt( 0, 0 ) );
		// Column 1 shows the syntax as number text; 4 is the ASN.1 tag of OCTET STRING.
		assertEquals( "4", model.getValueAt( 0, 1 ) );
		assertEquals( "unit-1", model.getValueAt( 0, 2 ) );
		assertEquals( "Value", model.getColumnName( 2 ) );
		model.removeVarBindAt( 0 );
		assertEquals( 0, model.getRowCount() );
	}
}
