/*
 * Starts the external agent at most once per JVM and returns only once it answers a GET of
 * sysDescr.0, so each test class can call start() from its @BeforeClass.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
	Debian's snmpd on 127.0.0.1:161 with src/test/resources/snmp/snmpd.conf, started once for
	the tests of this JVM (as root: port 161 is fixed in ThreadSnmpService).
*/
public final class SnmpAgent
{
	private static Process s_process = null;

	public static synchronized void start() throws Exception
	{
		if ( s_process != null )
		{
			return;
		}
		Path dir = Files.createTempDirectory( "snmpd" );
		ProcessBuilder pb = new ProcessBuilder( "/usr/sbin/snmpd", "-f", "-C", "-c",
				Paths.get( SnmpAgent.class.getResource( "/snmp/snmpd.conf" ).toURI() ).toString(),
				"-Lf", dir.resolve( "snmpd.log" ).toString(), "-p", dir.resolve( "snmpd.pid" ).toString() );
		// snmpd keeps its persistent state in the temporary directory rather than a system
		// directory.
		pb.environment().put( "SNMP_PERSISTENT_DIR", dir.toString() );
		pb.redirectErrorStream( true ).redirectOutput( new File( dir.toFile(), "snmpd.out" ) );
		s_process = pb.start();
		// The agent is killed when the JVM exits, not when a test class ends.
		Runtime.getRuntime().addShutdownHook( new Thread() { public void run() { s_process.destroy(); } } );

		ThreadSnmpService.startup();
		SnmpPeer peer = new SnmpPeer( InetAddress.getByName( "127.0.0.1" ) );
		peer.setTimeout( 500 );
		peer.setRetryCount( 0 );
		// Up to 40 GETs, each waiting 500 ms with no retry: about 20 s before giving up if snmpd
		// stays silent.
		for (int i = 0; i < 40; i++)
		{
			if ( ! SnmpHelper.get( new VarBind( "1.3.6.1.2.1.1.1.0" ), peer ).hasError() )
			{
				return;
			}
		}
		// s_process stays set, so later start() calls return at once without checking the agent
		// again.
		throw new IllegalStateException( "snmpd did not answer; see " + dir );
	}
}
