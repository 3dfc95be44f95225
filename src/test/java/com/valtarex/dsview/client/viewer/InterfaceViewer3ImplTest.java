package com.valtarex.dsview.client.viewer;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;
import com.valtarex.lib.interfaces.InterfaceViewer3;
import com.valtarex.lib.interfaces.SessionStatus;

import java.util.Base64;
import java.util.Properties;

import org.junit.Test;

import stubs.DsviewServerStandIn;

public class InterfaceViewer3ImplTest
{
	/**
	 * Both the server and the viewer get this cookie. The wrong-cookie test shows that a mismatch
	 * makes later calls fail.
	 */
	static final String COOKIE = "JSESSIONID=4711";

	static String base64(byte[] aby)
	{
		// The MIME encoder breaks its output into lines, so certificates and keys reach the XML
		// elements and the httpsCertificate property in that wrapped form.
		return Base64.getMimeEncoder().encodeToString( aby );
	}

	static DsviewServerStandIn server(boolean bHttps) throws Exception
	{
		DsviewServerStandIn server = new DsviewServerStandIn( 0, COOKIE, bHttps ? TestKeys.store( "server" ) : null, TestKeys.PASSWORD );
		server.setSession( "kvm-1", "<status>0</status><special-rights>5</special-rights><username>admin</username>"
				+ "<address>127.0.0.2</address><session-cert>" + base64( TestKeys.cert( "session" ).getEncoded() ) + "</session-cert>"
				+ "<session-private-key>" + base64( TestKeys.key( "session" ).getEncoded() ) + "</session-private-key>"
				+ "<ma-cert>" + base64( TestKeys.cert( "server" ).getEncoded() ) + "</ma-cert>"
				+ "<channel type=\"kvm\"><port>2068</port><encrypted>true</encrypted></channel>"
				+ "<channel type=\"video\"><port>2069</port><encrypted>false</encrypted></channel>" );
		server.setSession( "kvm-2", "<status>0</status><channel type=\"kvm\"><port>2068</port><proxy-id>99</proxy-id></channel>" );
		server.setKvmSequence( "kvm-1", "hotkey", "Ctrl+Alt+Del" );
		return server;
	}

	/**
	 * The host viewer's part: build the plug-in by name and initialise it.
	 */
	static InterfaceViewer3 plugIn(DsviewServerStandIn server, boolean bHttps) throws Exception
	{
		// The plug-in is loaded by class name through its no-argument constructor, as a host
		// viewer would load it.
		InterfaceViewer3 viewer = (InterfaceViewer3)Class.forName( "com.valtarex.dsview.client.viewer.InterfaceViewer3Impl" )
				.getDeclaredConstructor().newInstance();
		Properties props = new Properties();
		props.setProperty( "url", ( bHttps ? "https" : "http" ) + "://127.0.0.1:" + server.getPort() + "/dsview/protected/viewer.do" );
		props.setProperty( "sessioncookie", COOKIE );
		props.setProperty( "viewerType", "kvm" );
		if ( bHttps )
		{
			props.setProperty( "httpsCertificate", base64( TestKeys.cert( "server" ).getEncoded() ) );
		}
		// init returns 0 on success.
		assertEquals( 0, viewer.init( props ) );
		return viewer;
	}

	@Test(timeout = 60000)
	public void everyCommandOverHttpAndPinnedHttps() throws Exception
	{
		for (boolean bHttps : new boolean[] { false, true })
		{
			DsviewServerStandIn server = server( bHttps );
			InterfaceViewer3 viewer = plugIn( server, bHttps );

			SessionStatus ss = viewer.startSession( "kvm-1", 2 );
			assertEquals( 0, ss.getSessionStatusCode() );
			assertEquals( "127.0.0.2", ss.getIpAddress().getHostAddress() );
			assertEquals( 2068, ss.getPort() );
			assertEquals( 2069, ss.getPortVideo() );
			assertTrue( ss.isEncrypted() );
			assertFalse( ss.isVideoEncrypted() );
			assertFalse( ss.isProxied() );
			assertEquals( 5, ss.getSpecialRights() );
			assertEquals( "admin", ss.getConnectedUserName() );
			assertEquals( TestKeys.cert( "session" ), ss.getAdsapCert() );
			assertEquals( TestKeys.key( "session" ), ss.getAdsapKey() );
			assertEquals( TestKeys.cert( "server" ), ss.getMACert() );
			SessionStatus proxied = viewer.startSession( "kvm-2", 2 );
			assertTrue( proxied.isProxied() );
			assertEquals( 99, proxied.getProxySessionId() );
			assertEquals( "127.0.0.1", proxied.getIpAddress().getHostAddress() );
			// An unknown session id still gives a status object, with code 5, rather than null.
			assertEquals( 5, viewer.startSession( "unknown", 2 ).getSessionStatusCode() );

			assertEquals( 0, viewer.powerOn( "kvm-1" ) );
			// The power state is 1 after powerOn and 0 after powerOff, and powerCycle leaves it at
			// 1.
			assertEquals( 1, viewer.getPowerState( "kvm-1" ) );
			assertEquals( 0, viewer.powerOff( "kvm-1" ) );
			assertEquals( 0, viewer.getPowerState( "kvm-1" ) );
			assertEquals( 0, viewer.powerCycle( "kvm-1" ) );
			assertEquals( 1, viewer.getPowerState( "kvm-1" ) );

			Properties prefs = new Properties();
			prefs.setProperty( "scaling", "auto" );
			prefs.setProperty( "colors", "16" );
			assertEquals( 0, viewer.setGlobalPreferences( prefs ) );
			// Setting one key replaces only that entry: colors goes from 16 to 24 while scaling
			// stays auto.
			assertEquals( 0, viewer.setGlobalPreference( "colors", "24" ) );
			assertEquals( "auto", viewer.getGlobalPreferences().getProperty( "scaling" ) );
			assertEquals( "24", viewer.getGlobalPreference( "colors" ) );
			assertEquals( 0, viewer.setUserPreferences( prefs ) );
			assertEquals( 0, viewer.setUserPreference( "scaling", "off" ) );
			assertEquals( "off", viewer.getUserPreference( "scaling" ) );
			assertEquals( "16", viewer.getUserPreferences().getProperty( "colors" ) );
			assertEquals( 0, viewer.setUserDevicePreferences( "kvm-1", prefs ) );
			assertEquals( 0, viewer.setUserDevicePreference( "kvm-1", "colors", "8" ) );
			assertEquals( "8", viewer.getUserDevicePreference( "kvm-1", "colors" ) );
			// Device preferences are kept per device, so kvm-2 has none even after kvm-1 was set.
			assertNull( viewer.getUserDevicePreference( "kvm-2", "colors" ) );
			assertEquals( "auto", viewer.getUserDevicePreferences( "kvm-1" ).getProperty( "scaling" ) );

			assertEquals( "Ctrl+Alt+Del", viewer.getDeviceKVMSequence( "kvm-1", "hotkey" ) );
			assertEquals( 0, viewer.logEvent( 12, new String[] { "kvm-1", "admin" } ) );
			// The server records an event as its id followed by its arguments, joined by spaces.
			assertEquals( "12 kvm-1 admin", server.getEvents().get( 0 ) );

			viewer.destroy();
			server.stop();
		}
	}

	@Test(timeout = 60000)
	public void wrongCookieOrPinFails() throws Exception
	{
		DsviewServerStandIn server = server( true );
		// Built directly here, not by name.
		InterfaceViewer3 viewer = (InterfaceViewer3)new InterfaceViewer3Impl();
		Properties props = new Properties();
		props.setProperty( "url", "https://127.0.0.1:" + server.getPort() + "/dsview/protected/viewer.do" );
		props.setProperty( "sessioncookie", "JSESSIONID=other" );
		props.setProperty( "httpsCertificate", base64( TestKeys.cert( "server" ).getEncoded() ) );
		assertEquals( 0, viewer.init( props ) );
		// With a wrong cookie init still returns 0, but startSession gives null and powerOn gives
		// 1.
		assertNull( viewer.startSession( "kvm-1", 2 ) );
		assertEquals( 1, viewer.powerOn( "kvm-1" ) );
		viewer.destroy();

		props.setProperty( "sessioncookie", COOKIE );
		// The same viewer is initialised again after destroy, with the right cookie but pinned to
		// another certificate. The TLS connection then fails, so getGlobalPreferences gives null.
		props.setProperty( "httpsCertificate", base64( TestKeys.cert( "other" ).getEncoded() ) );
		assertEquals( 0, viewer.init( props ) );
		assertNull( viewer.getGlobalPreferences() );
		viewer.destroy();
		server.stop();
	}

	@Test
	public void serverSideGlobalPreferencesPerDomain()
	{
		// Global preferences are kept per domain id. Domain 7 does not see what domain 8 sets, and
		// two separate instances for domain 8 share the same values.
		PropertyAccessViewer domain7 = new PropertyAccessViewer( 7L );
		assertNull( domain7.getGlobalPreference( "colors" ) );
		assertEquals( 0, domain7.setGlobalPreference( "colors", "24" ) );
		Properties prefs = new Properties();
		prefs.setProperty( "scaling", "auto" );
		assertEquals( 0, new PropertyAccessViewer( 8L ).setGlobalPreferences( prefs ) );
		assertEquals( "24", domain7.getGlobalPreference( "colors" ) );
		assertNull( domain7.getGlobalPreference( "scaling" ) );
		assertEquals( "auto", new PropertyAccessViewer( 8L ).getGlobalPreferences().getProperty( "scaling" ) );
	}

	@Test(timeout = 200000)
	public void pollerKeepsTheWebSessionAliveUntilDestroyed() throws Exception
	{
		// a server with another certificate than the pinned one hears no poll
		DsviewServerStandIn impostor = new DsviewServerStandIn( 0, COOKIE, TestKeys.store( "other" ), TestKeys.PASSWORD );
		// This viewer pins the server certificate while the impostor presents the other one, so
		// its polls never arrive and the impostor's count must stay 0.
		InterfaceViewer3 viewerOfImpostor = plugIn( impostor, true );
		DsviewServerStandIn server = server( true );
		InterfaceViewer3 viewer = plugIn( server, true );
		// Waits for the first poll with no fixed interval; the 200-second timeout bounds the wait.
		while ( server.getPollCount() == 0 )
		{
			Thread.sleep( 1000 );
		}
		viewer.destroy();
		viewerOfImpostor.destroy();
		// The count taken right after destroy must be 1, and must still be the same a second
		// later, which shows polling stopped.
		int nPolls = server.getPollCount();
		Thread.sleep( 1000 );
		assertEquals( 1, nPolls );
		assertEquals( nPolls, server.getPollCount() );
		assertEquals( 0, impostor.getPollCount() );
		server.stop();
		impostor.stop();
	}
}
