/*
 * Builds client stubs and identity lookups for ASXR services on port 3502 of a host, with host and
 * keys supplied by a static, replaceable credential factory. locateService reflects over a
 * generated Axis stub class and wires it to an AsxrSender built from the credentials. getId opens
 * a client-authenticated SSL socket, sends a bare HTTP GET and reads the appliance name and id
 * from the response headers. setCredentialFactory must be called before either method is used.
 */
package com.valtarex.protocols.asxr;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.rpc.Stub;

import org.apache.axis.client.Service;

/**
 *  Helper class responsible for locating/utilising ASXR services.
 *
 */
public class AsxrHelper implements AsxrConstants
{
    /**
     * Shared by every caller; it is replaced only through setCredentialFactory.
     */
    private static AsxrCredentialFactory m_credFactory = null;


    /** Disabled constructor */
    private AsxrHelper()
    {
    }


    /**
     *  Creates the stub using reflection as it will be generated dynamically.
     */
    public static Stub locateService(Object key, String szSvc, Class stubClass) throws RemoteException
    {
        Stub stub = null;

        try
        {
            AsxrCredentials cred = m_credFactory.getCredentials(key);

            // Build URL for service
            URL url = new URL("https",
                    cred.getHost(),3502,
                     ("/asxr/" + szSvc));

            org.apache.axis.configuration.BasicClientConfig bcc = new org.apache.axis.configuration.BasicClientConfig();
            // The Service below is built from this configuration, so the stub's calls go through
            // an AsxrSender that holds the looked-up credentials, registered under the "http"
            // transport name.
            bcc.deployTransport("http", new org.apache.axis.SimpleTargetedChain(new AsxrSender(cred)));

            Service service = new Service(bcc);

            // The stub class must declare a public (URL, javax.xml.rpc.Service) constructor;
            // otherwise NoSuchMethodException is mapped to IllegalArgumentException below.
            Constructor constructor =
                stubClass.getConstructor(new Class[] { URL.class,
                                                       javax.xml.rpc.Service.class });

            stub = (Stub)constructor.newInstance(new Object[] { url,
                                                                service });
        }
        catch(MalformedURLException mue)
        {
            Trace.logError("AsxrHelper.locateService","Could Not Build Service URL",mue);
            throw new IllegalArgumentException("Invalid host or service name");
        }
        catch(NoSuchMethodException nsme)
        {
            Trace.logError("AsxrHelper.locateService","Could Not Find Required Stub Constructor",nsme);
            throw new IllegalArgumentException("Could Not Find Required Axis Stub Constructor");
        }
        catch(InstantiationException ie)
        {
            Trace.logError("AsxrHelper.locateService","Could Not Execute Required Stub Constructor",ie);
            throw new IllegalArgumentException("Could Not Execute Required Axis Stub Constructor");
        }
        catch(IllegalAccessException iae)
        {
            Trace.logError("AsxrHelper.locateService","Axis Cosntruct is not publically accessible",iae);
            throw new IllegalArgumentException("Axis Constructor is not publically accessible!");
        }
        catch(InvocationTargetException ite)
        {
            Trace.logError("AsxrHelper.locateService","Axis Stub threw an exception",ite);
            // The exception thrown inside the stub constructor is unwrapped and passed on as the
            // RemoteException's cause.
            throw new RemoteException("Error Instantiating Axis Stub", ite.getTargetException());
        }

        return(stub);
    }

    
    /**
     * Getter and setter share the class lock, so a reader sees the factory most recently set.
     */
    public static synchronized AsxrCredentialFactory getCredentialFactory()
    {
        return(m_credFactory);
    }


    public static synchronized void setCredentialFactory(AsxrCredentialFactory credFactory)
    {
        m_credFactory = credFactory;
    }


    public static AsxrId getId(Object key) throws IOException
    {
        String szId = null;
        String szName = null;
        boolean bSecure = false;

        AsxrCredentialFactory acf = getCredentialFactory();
        AsxrCredentials cred = null;

        if(acf != null)
        {
            cred = acf.getCredentials(key);
        }

        if(cred == null)
        {
            cred = m_credFactory.getDefaultCredentials(key.toString());
        }

        String szHost = cred.getHost();
        SSLSocketFactory ssf = SSLHelper.getSSLSocketFactory(cred.getClientKey(),
                cred.getClientCertificateChain());
        Socket sock = null;
        try
        {
            try
            {
                // Turning the host text into address bytes avoids a name lookup; when that fails
                // with ExceptionInvalidArgument, the host name is handed to the socket factory to
                // resolve instead.
                sock = ssf.createSocket(
                        InetAddress.getByAddress(szHost,IpAddress.getBytes(szHost)), 3502);
            }
            catch (ExceptionInvalidArgument eia)
            {
                sock = ssf.createSocket(szHost, 3502);
            }

            // A read that waits longer than ID_TIMEOUT throws an IOException, which leaves this
            // method after the socket is closed.
            sock.setSoTimeout(ID_TIMEOUT);

            Certificate[] cert = ((SSLSocket)sock).getSession().getPeerCertificates();
            bSecure = !Arrays.asList(cred.getTrustedCertificates()).contains(cert[0]);

            OutputStream os = sock.getOutputStream();
            os.write("GET /asxr/ HTTP/1.0\r\n\r\n".getBytes("utf-8"));
            InputStream is = sock.getInputStream();
            InputStreamReader ise = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(ise);

            // Header lines are read until the blank line that ends them or until the stream ends.
            // Splitting at the first colon keeps colons in the value: "Valtarex-Appliance-Id:
            // 12:34" gives "12:34". A repeated header overwrites the earlier value.
            String szData = br.readLine();
            while (szData != null && szData.length() > 0)
            {
                String[] aszHeader = szData.split(":", 2);
                if (aszHeader.length == 2)
                {
                    String szHeader = aszHeader[0].trim();
                    if (szHeader.equalsIgnoreCase("Valtarex-Appliance-Name"))
                    {
                        szName = aszHeader[1].trim();
                    }
                    else if (szHeader.equalsIgnoreCase("Valtarex-Appliance-Id"))
                    {
                        szId = aszHeader[1].trim();
                    }
                }

                szData = br.readLine();
            }
        }
        finally
        {
            try
            {
                // If socket creation threw, sock is still null and the resulting exception is
                // swallowed here along with any close failure.
                sock.close();
            }
            catch(Exception e)
            { /* SWALLOW EXCEPTIONS */ }
        }

        // Null is returned unless both the name and the id headers were seen.
        return((szName != null && szId != null) ? new AsxrId(szName, szId, bSecure) : null);
    }
}
