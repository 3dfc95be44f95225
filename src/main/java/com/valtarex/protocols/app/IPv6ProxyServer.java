/*
 * Accepts a single local connection on a loopback port and hands it to an IPv6ProxyClient that
 * relays it to the given host and port. The constructor starts a worker thread at once, and that
 * thread picks the port and binds. Callers then use getPort, which blocks until the listener
 * exists or setup fails with -1. They use stop to close the listener and the client and to clear
 * the thread.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IPv6ProxyServer implements Runnable
{
    String m_szIPv6Host  = "";
    int m_nActualServerPort = 0;
    int m_nLocalPort        = 0;
    int m_nTimeout          = 0;
    ServerSocket m_serverSocket  = null;
    IPv6ProxyClient m_ipv6   = null;
    private Thread m_thread = null;

    public IPv6ProxyServer(String szHost, int nProxiedPort, int nTimeout)
    {
        Trace.logInfo("IPv6ProxyServer:contructor", "szHost=" + szHost +
                " nProxiedPort=" + nProxiedPort + " nTimeout=" + nTimeout);

        m_szIPv6Host = szHost;
        m_nActualServerPort = nProxiedPort;
        m_nTimeout = nTimeout;

        // Because the thread starts here, run races with the caller, so the chosen port is only
        // known through getPort.
        m_thread = new Thread(this, "IPv6Proxy" + nProxiedPort);
        m_thread.start();
    }

    public void run()
    {
        try
        {
            m_nLocalPort = getAvailPort(m_nActualServerPort);
            Trace.logInfo("IPv6ProxyServer:run", "Building IPv6 Proxy Socket Port " + m_nLocalPort);
            m_serverSocket = new ServerSocket(m_nLocalPort, 0, InetAddress.getLoopbackAddress());
            // A zero timeout makes accept wait indefinitely; on expiry accept throws
            // SocketTimeoutException, caught below as a failure that sets the port to -1.
            m_serverSocket.setSoTimeout(m_nTimeout);
            Socket connection = null;
            // Wakes getPort waiters now that m_serverSocket is set, so they return the bound port
            // instead of polling until the next 100 ms tick.
            synchronized(IPv6ProxyServer.this)
            {
                notifyAll();
            }
            try
            {
                connection = m_serverSocket.accept();
                Trace.logInfo("IPv6ProxyServer:run", "Proxy server socket accept - starting proxy client to "
                        + connection.getInetAddress().getHostAddress()
                        + " Port " + m_nActualServerPort );
                m_ipv6 = new IPv6ProxyClient(m_szIPv6Host, connection, m_nActualServerPort );
                m_ipv6.start();
            }
            catch(IOException ex)
            {
                Trace.logError("IPv6ProxyServer:run", "IOException while building IPv6ProxyClient", ex);
                m_nLocalPort = -1;
                if (connection != null)
                {
                    connection.close();
                }
            }
        }
        catch(IOException ex)
        {
            Trace.logError("IPv6ProxyServer:run", "IOException while building server socket", ex);
            m_nLocalPort = -1;
            ex.printStackTrace();
        }
    }

    public boolean isRunning()
    {
        return m_thread != null;
    }

    public int getPort()
    {
        synchronized(this)
        {
            try
            {
                // The loop ends when the listener exists, setup failed (-1) or stop cleared
                // m_thread; wait releases the lock so run can enter its synchronized block and
                // notify.
                while (m_serverSocket == null && m_nLocalPort != -1 && m_thread != null)
                    wait(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        Trace.logInfo("IPv6ProxyServer:getPort", " getPort returning " + m_nLocalPort);
        return m_nLocalPort;
    }

    public void stop()
    {
        try
        {
            // Closing the listener makes a pending accept throw, which run handles as a failure.
            if(m_serverSocket != null)
                m_serverSocket.close();
        }
        catch(IOException ex)
        {
            Trace.logError("IPv6ProxyServer:stop", "IOException in stopping IPv6 Proxy Server", ex);
            ex.printStackTrace();
        }
        if(m_ipv6 != null)
        {
            m_ipv6.stopClient();
        }
        Thread thread = m_thread;
        m_thread = null;
        if(thread != null)
        {
            thread.interrupt();
        }
    }

    /**
     * Gets the first available port, starting with nActualServerPort.
     */
    private int getAvailPort(int nActualServerPort)
    {
        // Probes by binding on all interfaces and closing at once; for example, if 1078 is taken,
        // 1079 is tried next, with no upper bound.
        int nIndex = nActualServerPort;
        while ( true )
        {
            try
            {
                ServerSocket socket = new ServerSocket ( nIndex );
                socket.close ();
                return nIndex;
            }
            catch ( IOException ex ) {nIndex++;}
        }
    }
}
