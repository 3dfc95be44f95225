/*
 * Stand-in for a caller's Axis stub of the appliance's echo service, as WSDL2Java would
 * generate it: AsxrHelper.locateService() builds it by its (URL, Service) constructor.
 */
package stubs;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;

public class EchoServiceStub extends org.apache.axis.client.Stub
{
	public static final String NAMESPACE = "urn:valtarex:asxr:echo";

	public EchoServiceStub(URL endpointURL, javax.xml.rpc.Service service)
	{
		super.service = service;
		super.cachedEndpoint = endpointURL;
	}

	public String echo(String szText) throws RemoteException
	{
		Call call;
		try
		{
			call = (Call)service.createCall();
		}
		catch (javax.xml.rpc.ServiceException ex)
		{
			throw new org.apache.axis.AxisFault( "Failure trying to get the Call object", ex );
		}
		call.setTargetEndpointAddress( cachedEndpoint );
		call.setOperationName( new QName( NAMESPACE, "echo" ) );
		call.addParameter( "text", XMLType.XSD_STRING, ParameterMode.IN );
		call.setReturnType( XMLType.XSD_STRING );
		return (String)call.invoke( new Object[] { szText } );
	}
}
