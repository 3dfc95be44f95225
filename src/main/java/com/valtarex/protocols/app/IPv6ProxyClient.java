/*
 * Relays bytes in both directions between a socket accepted by the caller and a new outbound
 * connection to the given host and port. run opens the outbound connection, wraps its streams and
 * starts two ThreadContinuous workers that share the sockets, streams and stop flag of the
 * enclosing object. ThreadTx reads the outbound server one byte per task and writes it to the
 * accepted socket. ThreadRx reads what is available on the accepted socket and writes it to the
 * outbound server. stopClient may be called from another thread at any time to close both sides.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class IPv6ProxyClient extends Thread
{
    /**
     * Accepted socket handed in by the caller; run and the workers use it without a null check.
     */
    Socket m_socketProxyServer    = null;
    /**
     * Outbound connection, null until run connects, which is why closeSockets checks it.
     */
    Socket m_socketServer         = null;
    DataInputStream m_isServer    = null;
    DataOutputStream m_osServer   = null;
    int     m_nServerPort         = 4122;
    /**
     * Volatile so the flag set by stopClient is seen by the run thread and both workers.
     */
    volatile boolean m_bStopThreads = false;
    String  m_szIPv6Host          = "";

    public IPv6ProxyClient(String szIPv6Host, Socket theServerSocket, int nServerPort)
    {
        Trace.logInfo("IPv6ProxyClient:constructor", " szIpv6Host=" + szIPv6Host + " theServerSocket=" +
                theServerSocket + " nServerPort=" + nServerPort);
        m_szIPv6Host = szIPv6Host;
        m_socketProxyServer = theServerSocket;
        m_nServerPort = nServerPort;
    }

    /**
     * Closes the accepted socket, and the outbound socket only once it exists; an IOException is
     * printed, not rethrown.
     */
    private void closeSockets()
    {
        try
        {
            m_socketProxyServer.close();
            if (m_socketServer != null)
                m_socketServer.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Closing first makes any blocked read on these sockets fail, so the workers reach their error
     * handling and stop.
     */
    public void stopClient()
    {
        closeSockets();
        m_bStopThreads = true;
    }

    public void run()
    {
        try
        {
            Trace.logInfo("IPv6ProxyClient:run", "IPv6ProxyClient is creating socket to "
                    + m_szIPv6Host + " port " + m_nServerPort);
            // Blocks until connected or failed, so stopClient can run meanwhile while
            // m_socketServer is still null.
            m_socketServer  = new Socket(m_szIPv6Host, m_nServerPort);
            // A stop during the connect closed only the accepted socket, so closing again here
            // releases the connection just opened.
            if (m_bStopThreads)
            {
                // stopped while connecting
                closeSockets();
                return;
            }
            // Streams are set before either worker starts, so both tasks see non-null fields.
            m_isServer = new DataInputStream(m_socketServer.getInputStream());
            m_osServer = new DataOutputStream(m_socketServer.getOutputStream());
            ThreadTx tx = new ThreadTx( );
            tx.start( );
            ThreadRx rx = new ThreadRx( );
            rx.start( );
        }
        catch(UnknownHostException ex)
        {
            System.err.println(ex);
            closeSockets();
        }
        catch(IOException ex)
        {
            System.err.println(ex);
            closeSockets();
        }
    }
    class ThreadTx extends ThreadContinuous
    {
        ThreadTx()
        {
            super(0L);
        }
        public void performTask()
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                // Reads a single byte and blocks until one arrives; -1 means the outbound server
                // ended the stream, so both sides are closed.
                int nByte = m_isServer.read();
                if (nByte == -1)
                {
                    closeSockets();
                    stopThread();
                    return;
                }
                baos.write(nByte);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                closeSockets();
                stopThread();
            }
            // Checked after the read returns, so a stop takes effect only once the blocked read
            // finishes or fails.
            if (m_bStopThreads)
            {
                stopThread();
            }
            if (baos.size() != 0)
            {
                try
                {
                    // Locks the enclosing instance while getting the accepted socket's stream and
                    // writing to it.
                    synchronized (IPv6ProxyClient.this)
                    {
                        OutputStream osDevice = m_socketProxyServer.getOutputStream();
                        if (m_socketProxyServer.isConnected())
                        {
                            if (osDevice != null &&  baos != null)
                            {
                                osDevice.write(baos.toByteArray());
                            }
                        }
                        else
                        {
                            closeSockets();
                            stopThread();
                        }
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    stopThread();
                    closeSockets();
                }
            }
        }
    }

    class ThreadRx extends ThreadContinuous
    {
        ThreadRx()
        {
            super(0L);
        }
        public void performTask()
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (m_bStopThreads)
            {
                stopThread();
            }
            try
            {
                InputStream isDevice = m_socketProxyServer.getInputStream();
                // available() may be 0; the buffer then has length 1 so read blocks for at least
                // one byte, e.g. 0 gives a 1-byte buffer, 5 gives a 5-byte buffer.
                int nAvailable = isDevice.available();
                if (nAvailable == 0)
                {
                    nAvailable = 1;
                }
                byte[] byRxBuffer = new byte[nAvailable];
                int nRead = isDevice.read(byRxBuffer);
                if (nRead == -1)
                {
                    stopThread();
                    return;
                }
                else if (nRead <= 0)
                {
                    return;
                }

                for(int n=0; n < nRead; n++)
                {
                    baos.write(byRxBuffer[n]);
                }

                byte[] byDisplayData = baos.toByteArray();
                // Forwards only while the accepted socket reports connected; otherwise both
                // sockets are closed.
                if (m_socketProxyServer.isConnected())
                {
                    m_osServer.write(byDisplayData);
                    baos.reset();
                }
                else
                {
                    closeSockets();
                }
            }
            catch (SocketException ex)
            {
                ex.printStackTrace();
                stopThread();
                closeSockets();
            }
            catch(InterruptedIOException e)
            {
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                stopThread();
                closeSockets();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                stopThread();
                closeSockets();
            }
        }
    }

}
