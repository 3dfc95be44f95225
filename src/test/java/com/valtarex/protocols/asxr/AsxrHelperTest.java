package com.valtarex.protocols.asxr;

import static org.junit.Assert.*;

import com.valtarex.TestKeys;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.AsxrApplianceStandIn;
import stubs.EchoServiceStub;

public class AsxrHelperTest
{
	/**
	 * The caller's factory: appliances by name, unknown ones with the client key and no trust.
	 */
	static class Factory implements AsxrCredentialFactory
	{
		/**
		 * getCredentials returns whatever the test put under a key, or null for any other key.
		 */
		Map m_credentials = new HashMap();

		public AsxrCredentials getCredentials(Object key)
		{
			return (AsxrCredentials)m_credentials.get( key );
		}

		public AsxrCredentials getDefaultCredentials(String szHost)
		{
			try
			{
				// Builds credentials for any host with the client key and chain and an empty trust
				// array.
				return new AsxrCredentials( szHost, TestKeys.key( "client" ), TestKeys.chain( "client" ), new X509Certificate[0] );
			}
			catch (Exception ex)
			{
				// A key-loading failure becomes an unchecked exception, since this method declares
				// no checked exceptions.
				throw new IllegalStateException( ex );
			}
		}
	}

	@Test(timeout = 60000)
	public void identifyAndCallAnApplianceService() throws Exception
	{
		AsxrApplianceStandIn appliance = new AsxrApplianceStandIn( "unit-1", "00:11:22", TestKeys.store( "server" ),
				TestKeys.PASSWORD, TestKeys.chain( "client" ) );
		try
		{
			Factory factory = new Factory();
			factory.m_credentials.put( "unit-1", new AsxrCredentials( "127.0.0.1", TestKeys.key( "client" ),
					TestKeys.chain( "client" ), TestKeys.chain( "server" ) ) );
			AsxrHelper.setCredentialFactory( factory );

			AsxrId id = AsxrHelper.getId( "unit-1" );
			assertEquals( "unit-1", id.getName() );
			assertEquals( "00:11:22", id.getId() );
			// The lookup by name gives an id that is not secure, while the lookup by bare address
			// gives a secure one.
			assertFalse( id.isSecure() );
			assertTrue( AsxrHelper.getId( "127.0.0.1" ).isSecure() );

			EchoServiceStub stub = (EchoServiceStub)AsxrHelper.locateService( "unit-1", "echo", EchoServiceStub.class );
			assertEquals( "hello <appliance>", stub.echo( "hello <appliance>" ) );

			try
			{
				((EchoServiceStub)AsxrHelper.locateService( "unit-1", "missing", EchoServiceStub.class )).echo( "x" );
				fail( "an HTTP error is a fault" );
			}
			catch (java.rmi.RemoteException ex)
			{
			}
		}
		finally
		{
			appliance.stop();
		}
	}
}
