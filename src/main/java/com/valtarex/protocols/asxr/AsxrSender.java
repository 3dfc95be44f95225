/*
 * Sends an Axis request as a hand-built HTTP/1.0 POST over a socket that AsxrSocketFactory makes
 * from the held credentials, then reads the reply's status line and headers itself. invoke()
 * writes the header and then the body. It reads only Content-Type and Content-Length from the
 * reply and turns the body into the response message. A 200 reply, or a 500 reply with an XML
 * content type, becomes the response; any other status raises an AxisFault. The socket is closed
 * in finally whatever the outcome.
 */
package com.valtarex.protocols.asxr;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 *  Axis transport handler: POSTs the request message to the endpoint's path over a
 *  mutual-TLS socket from AsxrSocketFactory, and makes the HTTP reply the response message.
 */
public class AsxrSender extends BasicHandler
{
    /**
     * The credentials each request's socket is made from, fixed at construction.
     */
    private AsxrCredentials m_cred;


    public AsxrSender(AsxrCredentials cred)
    {
        m_cred = cred;
    }


    public void invoke(MessageContext msgContext) throws AxisFault
    {
        Socket sock = null;
        try
        {
            URL url = new URL(msgContext.getStrProp(MessageContext.TRANS_URL));
            Message request = msgContext.getRequestMessage();
            // The whole body is buffered first so its byte count is known for Content-Length.
            ByteArrayOutputStream baosBody = new ByteArrayOutputStream();
            request.writeTo(baosBody);
            // Without a SOAPAction, the header is still sent, with an empty quoted value.
            String szAction = msgContext.useSOAPAction() ? msgContext.getSOAPActionURI() : null;

            String szHeader = "POST " + url.getFile() + " HTTP/1.0\r\n"
                    + "Host: " + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + "\r\n"
                    + "Content-Type: " + request.getContentType(msgContext.getSOAPConstants()) + "\r\n"
                    + "SOAPAction: \"" + (szAction == null ? "" : szAction) + "\"\r\n"
                    + "Content-Length: " + baosBody.size() + "\r\n\r\n";

            sock = AsxrSocketFactory.createSocket(m_cred);
            OutputStream os = sock.getOutputStream();
            os.write(szHeader.getBytes("iso-8859-1"));
            baosBody.writeTo(os);
            os.flush();

            InputStream is = sock.getInputStream();
            String szStatus = readLine(is);
            String[] aszStatus = szStatus.split(" ", 3);
            // "HTTP/1.0 200 OK" splits into three parts and gives 200; a line with no space gives
            // 0, which fails the check below. A non-numeric code throws, and the catch below wraps
            // it in an AxisFault.
            int nCode = (aszStatus.length > 1) ? Integer.parseInt(aszStatus[1].trim()) : 0;
            String szContentType = null;
            int nLength = -1;
            // Stops at the blank line after the headers, or at end of stream, since readLine then
            // returns ""; a repeated header keeps its last value.
            for (String szLine = readLine(is); szLine.length() > 0; szLine = readLine(is))
            {
                String[] aszField = szLine.split(":", 2);
                if (aszField.length == 2 && aszField[0].trim().equalsIgnoreCase("Content-Type"))
                {
                    szContentType = aszField[1].trim();
                }
                else if (aszField.length == 2 && aszField[0].trim().equalsIgnoreCase("Content-Length"))
                {
                    nLength = Integer.parseInt(aszField[1].trim());
                }
            }
            // With a length, reads that many bytes, or fewer if the stream ends first; without
            // one, reads until the peer closes.
            byte[] abyBody = (nLength >= 0) ? is.readNBytes(nLength) : is.readAllBytes();

            // A SOAP fault comes back with status 500 and is read as the response
            boolean bSoap = szContentType != null && szContentType.toLowerCase().contains("xml");
            // A 500 reply with "text/xml; charset=utf-8" passes and its fault body is parsed; a
            // 500 reply with text/html throws.
            if (nCode != 200 && !(nCode == 500 && bSoap))
            {
                Trace.logError("AsxrSender.invoke", "HTTP error from " + url + ": " + szStatus);
                throw new AxisFault("HTTP", "(" + nCode + ")" + szStatus, null, null);
            }

            Message response = new Message(new ByteArrayInputStream(abyBody), false, szContentType, null);
            response.setMessageType(Message.RESPONSE);
            msgContext.setResponseMessage(response);
        }
        catch (AxisFault af)
        {
            // Rethrown as it is, so the general catch does not wrap it a second time.
            throw af;
        }
        catch (Exception e)
        {
            Trace.logError("AsxrSender.invoke", "Request failed", e);
            throw AxisFault.makeFault(e);
        }
        finally
        {
            try
            {
                if (sock != null)
                {
                    sock.close();
                }
            }
            catch (IOException e)
            { /* SWALLOW EXCEPTIONS */ }
        }
    }


    /**
     *  One header line, without its line end.
     */
    private static String readLine(InputStream is) throws IOException
    {
        // Each byte becomes one char. CR is dropped wherever it appears, and end of stream returns
        // what was read so far.
        StringBuffer sb = new StringBuffer();
        for (int n = is.read(); n != -1 && n != '\n'; n = is.read())
        {
            if (n != '\r')
            {
                sb.append((char)n);
            }
        }
        return sb.toString();
    }
}
