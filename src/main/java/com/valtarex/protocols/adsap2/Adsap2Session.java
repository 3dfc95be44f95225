package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * One request and one reply after another over an ADSAP2 TLS connection, for either end.
 */
public class Adsap2Session
{
    private static final String TRACE_CONTEXT = "Adsap2Session";

    private SSLSocket m_sslSocket;

    private DataInputStream m_dis = null;

    private OutputStream m_os = null;

    public Adsap2Session(SSLSocket sslSocket)
    {
        m_sslSocket = sslSocket;
    }

    /**
     * Finishes the TLS handshake and opens the streams.
     */
    public void startSession() throws IOException
    {
        m_sslSocket.startHandshake();
        m_dis = new DataInputStream(new BufferedInputStream(m_sslSocket.getInputStream()));
        m_os = m_sslSocket.getOutputStream();
    }

    /**
     * Sends a request and reads its reply.
     *
     * @throws ExceptionRequestFailed Thrown when the request or its reply is invalid.
     */
    public Adsap2Message performRequest(Adsap2Message request) throws IOException, ExceptionRequestFailed
    {
        if ( !request.isValid() )
        {
            Trace.logError(TRACE_CONTEXT, "Invalid request [" + request.getCommandId() + "]");
            throw new ExceptionRequestFailed();
        }

        write(request);
        Adsap2Message reply = Adsap2Message.readMessage(m_dis);
        if ( !request.isReplyValid(reply) )
        {
            Trace.logError(TRACE_CONTEXT, "Invalid reply to request [" + request.getCommandId() + "]");
            throw new ExceptionRequestFailed();
        }

        return reply;
    }

    /**
     * Reads a request, has the handler answer it and sends the reply.
     */
    public void processRequest(InterfaceAdsap2RequestHandler handler) throws ExceptionRequestFailed, ExceptionNotSupported, IOException
    {
        Adsap2Message request = Adsap2Message.readMessage(m_dis);
        Adsap2Message reply = handler.handleRequest(m_sslSocket.getInetAddress().getHostAddress(), request);
        if ( reply == null )
        {
            Trace.logError(TRACE_CONTEXT, "No reply to request [" + request.getCommandId() + "]");
            throw new ExceptionRequestFailed();
        }

        write(reply);
    }

    private void write(Adsap2Message message) throws IOException
    {
        byte[] abyMessage = message.toByteArray();
        if ( abyMessage == null )
        {
            throw new IOException("Unable to encode message");
        }

        m_os.write(abyMessage);
        m_os.flush();
    }
}
