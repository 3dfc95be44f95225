/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Loads MIB modules from files, finding the modules they import in its directories and
 * resource directories. The base SMI modules (SNMPv2-SMI, SNMPv2-TC, SNMPv2-CONF,
 * RFC1155-SMI, RFC-1212, RFC-1215, RFC1213-MIB) are known without their files.
 */
public class MibLoader
{
	private static final String[] EXTENSIONS = { "", ".txt", ".mib", ".my", ".asn", ".asn1" };

	/** The base SMI names and types, as MIB source */
	static final String BASE_MODULES =
		"SNMPv2-SMI DEFINITIONS ::= BEGIN\n"
		+ "iso OBJECT IDENTIFIER ::= { 1 }\n"
		+ "org OBJECT IDENTIFIER ::= { iso 3 }\n"
		+ "dod OBJECT IDENTIFIER ::= { org 6 }\n"
		+ "internet OBJECT IDENTIFIER ::= { dod 1 }\n"
		+ "directory OBJECT IDENTIFIER ::= { internet 1 }\n"
		+ "mgmt OBJECT IDENTIFIER ::= { internet 2 }\n"
		+ "mib-2 OBJECT IDENTIFIER ::= { mgmt 1 }\n"
		+ "transmission OBJECT IDENTIFIER ::= { mib-2 10 }\n"
		+ "experimental OBJECT IDENTIFIER ::= { internet 3 }\n"
		+ "private OBJECT IDENTIFIER ::= { internet 4 }\n"
		+ "enterprises OBJECT IDENTIFIER ::= { private 1 }\n"
		+ "security OBJECT IDENTIFIER ::= { internet 5 }\n"
		+ "snmpV2 OBJECT IDENTIFIER ::= { internet 6 }\n"
		+ "snmpDomains OBJECT IDENTIFIER ::= { snmpV2 1 }\n"
		+ "snmpProxys OBJECT IDENTIFIER ::= { snmpV2 2 }\n"
		+ "snmpModules OBJECT IDENTIFIER ::= { snmpV2 3 }\n"
		+ "zeroDotZero OBJECT IDENTIFIER ::= { 0 0 }\n"
		+ "Integer32 ::= INTEGER (-2147483648..2147483647)\n"
		+ "IpAddress ::= [APPLICATION 0] IMPLICIT OCTET STRING (SIZE (4))\n"
		+ "Counter32 ::= [APPLICATION 1] IMPLICIT INTEGER (0..4294967295)\n"
		+ "Gauge32 ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
		+ "Unsigned32 ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
		+ "TimeTicks ::= [APPLICATION 3] IMPLICIT INTEGER (0..4294967295)\n"
		+ "Opaque ::= [APPLICATION 4] IMPLICIT OCTET STRING\n"
		+ "Counter64 ::= [APPLICATION 6] IMPLICIT INTEGER (0..18446744073709551615)\n"
		+ "END\n"
		+ "SNMPv2-TC DEFINITIONS ::= BEGIN\n"
		+ "DisplayString ::= OCTET STRING (SIZE (0..255))\n"
		+ "PhysAddress ::= OCTET STRING\n"
		+ "MacAddress ::= OCTET STRING (SIZE (6))\n"
		+ "TruthValue ::= INTEGER { true(1), false(2) }\n"
		+ "TestAndIncr ::= INTEGER (0..2147483647)\n"
		+ "AutonomousType ::= OBJECT IDENTIFIER\n"
		+ "InstancePointer ::= OBJECT IDENTIFIER\n"
		+ "VariablePointer ::= OBJECT IDENTIFIER\n"
		+ "RowPointer ::= OBJECT IDENTIFIER\n"
		+ "RowStatus ::= INTEGER { active(1), notInService(2), notReady(3), createAndGo(4), createAndWait(5), destroy(6) }\n"
		+ "TimeStamp ::= TimeTicks\n"
		+ "TimeInterval ::= INTEGER (0..2147483647)\n"
		+ "DateAndTime ::= OCTET STRING (SIZE (8 | 11))\n"
		+ "StorageType ::= INTEGER { other(1), volatile(2), nonVolatile(3), permanent(4), readOnly(5) }\n"
		+ "TDomain ::= OBJECT IDENTIFIER\n"
		+ "TAddress ::= OCTET STRING (SIZE (1..255))\n"
		+ "END\n"
		+ "SNMPv2-CONF DEFINITIONS ::= BEGIN END\n"
		+ "RFC-1212 DEFINITIONS ::= BEGIN END\n"
		+ "RFC-1215 DEFINITIONS ::= BEGIN END\n"
		+ "RFC1155-SMI DEFINITIONS ::= BEGIN\n"
		+ "NetworkAddress ::= IpAddress\n"
		+ "Counter ::= [APPLICATION 1] IMPLICIT INTEGER (0..4294967295)\n"
		+ "Gauge ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
		+ "ObjectName ::= OBJECT IDENTIFIER\n"
		+ "END\n"
		+ "RFC1213-MIB DEFINITIONS ::= BEGIN\n"
		+ "system OBJECT IDENTIFIER ::= { mib-2 1 }\n"
		+ "interfaces OBJECT IDENTIFIER ::= { mib-2 2 }\n"
		+ "at OBJECT IDENTIFIER ::= { mib-2 3 }\n"
		+ "ip OBJECT IDENTIFIER ::= { mib-2 4 }\n"
		+ "icmp OBJECT IDENTIFIER ::= { mib-2 5 }\n"
		+ "tcp OBJECT IDENTIFIER ::= { mib-2 6 }\n"
		+ "udp OBJECT IDENTIFIER ::= { mib-2 7 }\n"
		+ "snmp OBJECT IDENTIFIER ::= { mib-2 11 }\n"
		+ "END\n";

	private List<File> m_dirs = new ArrayList<File>();
	private List<String> m_resourceDirs = new ArrayList<String>();
	/** Loaded modules by name; the base modules first */
	Map<String, Mib> m_modules = new HashMap<String, Mib>();
	/** The top arcs of the object identifier tree */
	private Map<Integer, ObjectIdentifierValue> m_roots = new HashMap<Integer, ObjectIdentifierValue>();

	public MibLoader()
	{
		MibLoaderLog log = new MibLoaderLog();
		new MibParser( this, "<base SMI>", BASE_MODULES, log ).parseAll();
		if ( log.errorCount() > 0 )
		{
			throw new IllegalStateException( "The base SMI modules do not parse" );
		}
	}

	public void addDir(File dir)
	{
		m_dirs.add( dir );
	}

	public void addResourceDir(String szDir)
	{
		m_resourceDirs.add( szDir );
	}

	/**
	 * Load the module in a file, and the modules it imports.
	 */
	public Mib load(File file) throws IOException, MibLoaderException
	{
		MibLoaderLog log = new MibLoaderLog();
		String szText = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
		List<Mib> mibs = new MibParser( this, file.getName(), szText, log ).parseAll();
		if ( log.errorCount() > 0 || mibs.isEmpty() )
		{
			if ( log.errorCount() == 0 )
			{
				log.addError( file.getName(), 1, "no MIB module found" );
			}
			throw new MibLoaderException( log );
		}
		return mibs.get( 0 );
	}

	/**
	 * The module of that name: already loaded, or read from the directories, or null.
	 */
	Mib module(String szName, MibLoaderLog log) throws IOException
	{
		Mib mib = m_modules.get( szName );
		if ( mib != null )
		{
			return mib;
		}
		String szText = null;
		String szSource = null;
		for (File dir : m_dirs)
		{
			for (String szExt : EXTENSIONS)
			{
				File file = new File( dir, szName + szExt );
				if ( szText == null && file.isFile() )
				{
					szText = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
					szSource = file.getName();
				}
			}
		}
		for (String szDir : m_resourceDirs)
		{
			for (String szExt : EXTENSIONS)
			{
				URL url = MibLoader.class.getResource( ( szDir.startsWith( "/" ) ? "" : "/" ) + szDir + "/" + szName + szExt );
				if ( szText == null && url != null )
				{
					try (InputStream is = url.openStream())
					{
						szText = new String( is.readAllBytes(), StandardCharsets.ISO_8859_1 );
						szSource = szName + szExt;
					}
				}
			}
		}
		if ( szText == null )
		{
			return null;
		}
		new MibParser( this, szSource, szText, log ).parseAll();
		return m_modules.get( szName );
	}

	/**
	 * A symbol of the base modules, or null.
	 */
	MibSymbol baseSymbol(String szName)
	{
		for (String szModule : new String[] { "SNMPv2-SMI", "SNMPv2-TC", "RFC1155-SMI", "RFC1213-MIB" })
		{
			Mib mib = m_modules.get( szModule );
			MibSymbol symbol = ( mib == null ) ? null : mib.getSymbol( szName );
			if ( symbol != null )
			{
				return symbol;
			}
		}
		return null;
	}

	ObjectIdentifierValue root(int nValue)
	{
		return m_roots.computeIfAbsent( nValue, n -> new ObjectIdentifierValue( null, n ) );
	}
}
