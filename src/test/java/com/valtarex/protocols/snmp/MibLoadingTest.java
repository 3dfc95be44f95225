/*
 * Tests loading MIB definitions into the shared MibNode tree from mibxml files, from MIB source
 * through MibbleLoader, and through the AsnToMibXml tool run in a child JVM. It also tests
 * exporting back to XML and translating between names and OIDs. Every load adds to the tree
 * reached from MibNode.getRoot(), and nothing is removed. So nodes such as sysDescr and
 * testPortState may already be present from other tests, and the assertions are written to hold in
 * any test order.
 */
package com.valtarex.protocols.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MibLoadingTest
{
	/**
	 * Turns a classpath resource into a File through its URI. This needs resources on disk; a
	 * resource inside a jar fails in Paths.get, and a missing one gives a NullPointerException.
	 */
	static File resource(String szName) throws Exception
	{
		return Paths.get( MibLoadingTest.class.getResource( szName ).toURI() ).toFile();
	}

	/**
	 * Writes the XML of one MIB to memory; szMib null exports the whole tree. The text is decoded
	 * with the platform charset.
	 */
	static String export(String szMib, boolean bDescriptions) throws IOException
	{
		MibXmlExporter exporter = new MibXmlExporter();
		exporter.setExportDescriptions( bDescriptions );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		exporter.export( szMib, baos );
		return baos.toString();
	}

	@Test
	public void mibXmlLoadsAndNamesTranslate() throws Exception
	{
		MibXmlLoader.loadMib( resource( "/snmp" ) );
		AsnObjectIdentifier oid = Mib.NameToOid( "mib-2.system.sysName" );
		// The name resolves to the column OID, with no instance arc; the reverse translation below
		// keeps the trailing instance 0 as a number.
		assertEquals( "1.3.6.1.2.1.1.5", oid.getStringValue() );
		assertEquals( "iso.org.dod.internet.mgmt.mib-2.system.sysName.0",
				Mib.OidToName( new AsnObjectIdentifier( new int[] { 1, 3, 6, 1, 2, 1, 1, 5, 0 } ) ) );
		MibNode sysName = MibNode.getRoot().findDescendent( "sysName" );
		// Lookup by OID must return the same node object that lookup by name finds.
		assertSame( sysName, MibNode.getNode( oid ) );
		assertTrue( sysName.isWriteable() );
		// skipping levels, a leaf met on the way is not taken for the one looked for
		MibNode ifDescr = MibNode.getRoot().findDescendent( "ifDescr" );
		// Both the bracketed index and the dotted trailing index are expected to be dropped,
		// leaving the ifDescr column node itself.
		assertSame( ifDescr, MibNode.getRoot().findDescendent( "mib-2" ).findNodeIgnoreIndices( "ifDescr[2]", true ) );
		assertSame( ifDescr, MibNode.getRoot().findDescendent( "interfaces" ).findNodeIgnoreIndices( "ifTable.ifEntry.ifDescr.2", false ) );
		MibNode status = MibNode.getRoot().findDescendent( "ifAdminStatus" );
		// Enumeration labels map to their numbers, held as text.
		assertEquals( "2", status.getSymbols().get( "down" ) );
		assertSame( MibNode.getRoot().findDescendent( "ifIndex" ), MibNode.getRoot().findDescendent( "ifEntry" ).getIndicies().get( 0 ) );
		try
		{
			// An unknown last name part must throw rather than return null.
			Mib.NameToOid( "mib-2.system.nothing" );
			fail();
		}
		catch (ExceptionUnknownMibName ex)
		{
		}
	}

	@Test
	public void exportLoadsBackWithAndWithoutDescriptions() throws Exception
	{
		MibXmlLoader.loadMib( MibLoadingTest.class.getResourceAsStream( "/snmp/mib2-subset.mibxml" ) );
		String szFull = export( "TEST-MIB-2", true );
		assertTrue( szFull.contains( "version=\"1\"" ) );
		assertTrue( szFull.contains( "A textual description of the entity." ) );
		// With descriptions off, no <description> element may be written at all.
		assertFalse( export( "TEST-MIB-2", false ).contains( "<description>" ) );

		// the whole tree, rooted at the top, loads back too
		String szGlobal = export( null, true ).replace( "name=\"GLOBAL\"", "name=\"GLOBAL-COPY\"" );
		MibXmlLoader.loadMib( new ByteArrayInputStream( szGlobal.getBytes() ) );
		assertTrue( MibNode.getRoot().findDescendent( "sysDescr" ).getMibs().containsKey( "GLOBAL-COPY" ) );
		// The text is compared trimmed, so whitespace around it is not checked.
		assertEquals( "A textual description of the entity.", MibNode.getRoot().findDescendent( "sysDescr" ).getDescription().trim() );

		// a MIB with no node of its own above three subtrees is rooted above their parent
		MibXmlLoader.loadMib( new ByteArrayInputStream( ( "<mib name=\"THREE-MIB\" rootOid=\"1.3.6.1.4.1.10418.77\" version=\"1\">"
				+ "<node id=\"1\" name=\"threeA\" type=\"int\" accessibility=\"ro\" status=\"current\"/>"
				+ "<node id=\"2\" name=\"threeB\" type=\"int\" accessibility=\"ro\" status=\"current\"/>"
				+ "<node id=\"3\" name=\"threeC\" type=\"int\" accessibility=\"ro\" status=\"current\"/></mib>" ).getBytes() ) );
		// The three nodes sit at ...10418.77.1 to .3. The expected rootOid drops the .77 arc,
		// leaving 1.3.6.1.4.1.10418.
		assertTrue( export( "THREE-MIB", false ).startsWith( "<mib name=\"THREE-MIB\" rootOid=\"1.3.6.1.4.1.10418\"" ) );
	}

	@Test
	public void asnSourceLoadsIntoTheTree() throws Exception
	{
		MibbleLoader.loadMib( resource( "/mibs/VALTAREX-TEST-MIB" ) );
		MibNode name = MibNode.getRoot().findDescendent( "testName" );
		assertEquals( "1.3.6.1.4.1.10418.99.1.1", name.getOid().getStringValue() );
		assertEquals( MibNode.TYPE_ASCII_STRING, name.getType() );
		assertTrue( name.isReadable() && name.isWriteable() );
		assertEquals( MibNode.STATUS_CURRENT, name.getStatus() );
		assertEquals( "The unit's name.", name.getDescription() );
		// Set equality needs StringLengthMibConstraint to compare by its bounds, here SIZE
		// (0..32).
		assertEquals( new HashSet( Arrays.asList( new StringLengthMibConstraint( 0, 32 ) ) ), name.getConstraints() );

		MibNode address = MibNode.getRoot().findDescendent( "testAddress" );
		assertEquals( MibNode.TYPE_IP_ADDRESS, address.getType() );
		assertFalse( address.isWriteable() );
		// The IP address constraint must accept a 4-byte value.
		assertTrue( ( (MibConstraint)address.getConstraints().iterator().next() ).isValid( new byte[4] ) );

		MibNode state = MibNode.getRoot().findDescendent( "testPortState" );
		assertEquals( MibNode.TYPE_INTEGER, state.getType() );
		// read-create access is expected to count as writeable.
		assertTrue( "read-create", state.isWriteable() );
		assertEquals( "PortState", state.getTypeSymbol() );
		assertEquals( "3", state.getSymbols().get( "testing" ) );
		assertEquals( MibNode.STATUS_DEPRECATED, MibNode.getRoot().findDescendent( "testPortMac" ).getStatus() );
		assertEquals( new HashSet( Arrays.asList( new IntRangeMibConstraint( 1, 48 ) ) ), MibNode.getRoot().findDescendent( "testPortIndex" ).getConstraints() );
		MibNode entry = MibNode.getRoot().findDescendent( "testPortEntry" );
		assertSame( MibNode.getRoot().findDescendent( "testPortIndex" ), entry.getIndicies().get( 0 ) );
		assertEquals( MibNode.TYPE_SEQUENCE_OF_TYPE, MibNode.getRoot().findDescendent( "testPortTable" ).getType() );
		assertTrue( Mib.getAllMibs().containsKey( "VALTAREX-TEST-MIB" ) );
	}

	@Test
	public void asnSyntaxErrorsAndMissingImportsNameFileAndLine() throws Exception
	{
		Path dir = Files.createTempDirectory( "mibs" );
		File bad = dir.resolve( "BAD-MIB" ).toFile();
		// "MAX-ACCES" is misspelt, so parsing must fail.
		Files.writeString( bad.toPath(), "BAD-MIB DEFINITIONS ::= BEGIN\nIMPORTS enterprises FROM SNMPv2-SMI;\n"
				+ "bad OBJECT-TYPE\n  SYNTAX INTEGER\n  MAX-ACCES read-only\n  STATUS current\n  ::= { enterprises 1 }\nEND\n" );
		try
		{
			MibbleLoader.loadMib( bad );
			fail();
		}
		catch (IOException ex)
		{
			// The parser's exception is expected to arrive wrapped in an IOException whose message
			// names it.
			assertTrue( ex.getMessage().contains( "MibLoaderException" ) );
		}

		File other = dir.resolve( "OTHER-MIB.asn" ).toFile();
		Files.writeString( other.toPath(), "OTHER-MIB DEFINITIONS ::= BEGIN\nIMPORTS thing FROM NOWHERE-MIB;\nEND\n" );
		java.io.PrintStream err = System.err;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Errors for the directory load are expected on System.err, so the stream is captured. The
		// finally block restores it even when fail() throws an AssertionError.
		System.setErr( new java.io.PrintStream( baos, true ) );
		try
		{
			MibbleLoader.loadMib( dir.toFile(), true );
			fail();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			System.setErr( err );
		}
		assertTrue( baos.toString(), baos.toString().contains( "OTHER-MIB.asn: line 2" ) );
		assertTrue( baos.toString().contains( "NOWHERE-MIB" ) );
	}

	@Test(timeout = 120000)
	public void asnToMibXmlWritesTheXmlAndALoaderClass() throws Exception
	{
		Path dir = Files.createTempDirectory( "asn2xml" );
		// Runs the tool in a new JVM with the test classpath. The working directory is the
		// temporary one, so the XML lands there.
		Process p = new ProcessBuilder( "java", "-cp", System.getProperty( "java.class.path" ),
				"com.valtarex.protocols.snmp.tools.AsnToMibXml", "-full", resource( "/mibs/VALTAREX-TEST-MIB" ).getPath(),
				"-class", "gen.ValtarexTestMib" ).directory( dir.toFile() ).redirectErrorStream( true ).start();
		// All output is read before waitFor, so a full pipe cannot block the child. Stderr is
		// merged into it and shown if the exit code is not 0.
		String szOut = new String( p.getInputStream().readAllBytes() );
		assertEquals( szOut, 0, p.waitFor() );
		String szXml = Files.readString( dir.resolve( "VALTAREX-TEST-MIB.xml" ) );
		assertTrue( szXml.contains( "name=\"testPortState\"" ) );
		assertFalse( szXml.contains( "version=\"null\"" ) );

		// the generated class, compiled beside the test classes, loads the XML on registration
		Path classes = Paths.get( MibLoadingTest.class.getResource( "/" ).toURI() );
		// The XML goes to the root of the test classes, where the generated class can find it on
		// the classpath. Renaming testPortState tells this load apart from the earlier
		// MibbleLoader load of the same MIB.
		Files.writeString( classes.resolve( "VALTAREX-TEST-MIB.xml" ), szXml.replace( "testPortState", "testPortStateRegistered" ) );
		// The system compiler is null on a runtime without one. Compiling into the classes
		// directory puts gen.ValtarexTestMib where the running class loader can load it by name.
		assertEquals( 0, javax.tools.ToolProvider.getSystemJavaCompiler().run( null, null, null, "-cp",
				System.getProperty( "java.class.path" ), "-d", classes.toString(), dir.resolve( "gen/ValtarexTestMib.java" ).toString() ) );
		Mib.register( "gen.ValtarexTestMib" );
		assertNotNull( MibNode.getRoot().findDescendent( "testPortStateRegistered" ) );

		Process usage = new ProcessBuilder( "java", "-cp", System.getProperty( "java.class.path" ),
				"com.valtarex.protocols.snmp.tools.AsnToMibXml" ).directory( dir.toFile() ).redirectErrorStream( true ).start();
		String szUsage = new String( usage.getInputStream().readAllBytes() );
		// With no arguments the tool must exit with status 1 and print both the error and the
		// usage.
		assertEquals( 1, usage.waitFor() );
		assertTrue( szUsage.contains( "ERROR: No Mib Name Given!" ) );
		assertTrue( szUsage.contains( "Usage: java com.valtarex.protocols.snmp.tools.AsnToMibXml" ) );
	}
}
