/*
 * Opens a control connection to a proxy server and asks it, over that connection, to open a tunnel
 * for a session. The tunnel is then either handed to the caller or relayed to one local client.
 * The constructor connects and starts a thread that runs a selector loop. A public opener writes
 * an OPEN_TUNNEL_REQUEST and waits on this object's monitor until the loop reads a reply and
 * publishes it in m_ppLast. On a zero status, socket mode detaches the channel and stops the loop,
 * while server-socket mode listens on loopback, accepts one client and relays through ProxyHelper.
 * A stop or an I/O error in the loop closes what it holds and wakes any waiting opener.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;
import com.mindbright.nio.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Runnable whose run method is the selector loop that the constructor starts.
 */
public class ProxyClient implements Runnable
{
    /**
     * Capacity of each of the two direct buffers made for the server attachment; both are flipped
     * at once so they start with nothing to read.
     */
    public static final int INITIAL_BUFFER_SIZE = 2048;

    public static final int MAX_BUFFER_SIZE = 262144;

    /**
     * Milliseconds the loop blocks in select before it rechecks whether it should keep running.
     */
    public static final long SELECT_TIMEOUT = 60000;

    /**
     * Packet being assembled from server bytes; it can take several select rounds to complete and
     * only the loop thread touches it.
     */
    private ProxyPacket m_ppCurrent = new ProxyPacket();

    /**
     * Last complete, valid packet from the server, swapped in under this object's monitor;
     * openTunnel compares it by identity to spot a newly arrived reply.
     */
    private ProxyPacket m_ppLast = null;

    private SocketAttachment m_saToServer;

    /**
     * Local client side; stays null until a client connects to the loopback listener in
     * server-socket mode.
     */
    private SocketAttachment m_saToClient;

    /**
     * Doubles as the run flag: the loop continues only while this refers to the loop thread, so
     * stop clears it and the loop clears it on exit.
     */
    private volatile Thread m_thread;

    /**
     * Loopback listener created when a server-socket tunnel opens; closed after its first accepted
     * client.
     */
    private ServerSocketChannel m_ssc;

    /**
     * Server channel handed to the caller once a plain socket tunnel opens.
     */
    private SocketChannel m_sc;

    /**
     * Status from the most recent OPEN_TUNNEL_REPLY, or 0 before any reply.
     */
    private int m_nLastStatus = 0;

    /**
     * Set by the public opener before the request goes out and read by the loop when the reply
     * arrives, to choose between listening locally and detaching the channel.
     */
    private boolean m_bSvrSocket = false;

    /**
     * Set by the loop on a zero-status reply and never cleared; from then on readiness is relayed
     * through ProxyHelper instead of parsed as packets, and openTunnel refuses further requests.
     */
    private boolean m_bTunnelOpen = false;

    /**
     * Can be replaced by run when it rebuilds a selector that keeps waking with nothing ready.
     */
    private Selector m_selector = null;

    /**
     * Serialises callers of openTunnel so one request and its reply wait are in progress at a
     * time.
     */
    private Object m_oAPPWriteLock = new Object();

    /**
     * Passed to every SocketAttachment; run briefly takes it before each select.
     */
    private Object m_selectionLock = new Object();

    /**
     * Also used as SO_TIMEOUT when nonzero and as the wait interval in openTunnel.
     */
    private int m_nTimeout;

    public ProxyClient(String szHost, int nPort, int nTimeout) throws IOException
    {
        super();
        m_nTimeout = nTimeout;

            // Connects in blocking mode, so connect returns only once connected or failed; on
            // failure the channel is closed before rethrowing, and the selector and thread are
            // created only after success.
            SocketChannel sc = SocketChannel.open();
            sc.socket().setTcpNoDelay(true);
            sc.socket().setKeepAlive(true);
            sc.configureBlocking(true);
            
            // A zero timeout leaves SO_TIMEOUT unset.
            if (nTimeout != 0)
                sc.socket().setSoTimeout(nTimeout);
            
            try {
                sc.connect(new InetSocketAddress(szHost, nPort));
                if (!sc.finishConnect())
                    throw new IOException("Could Not Connect to Proxy Server");
            } catch (IOException ioe) {
                sc.close();
                throw ioe;
            }

            m_selector = Selector.open();           
            m_saToServer = new SocketAttachment(sc, m_selector, m_selectionLock, ByteBuffer.allocateDirect(
                    INITIAL_BUFFER_SIZE).flip(), ByteBuffer.allocateDirect(INITIAL_BUFFER_SIZE).flip());
            // The thread starts right away, so the loop is running before any opener sends its
            // request.
            m_thread = new Thread(this, "Valtarex Proxy Client [" + szHost + ":" + nPort + "]");
            m_thread.start();
    }

    public int getLastStatusCode()
    {
        return m_nLastStatus;
    }

    /**
     * Returns the loopback port a local client should connect to, or -1 when the reply status was
     * nonzero and no listener was made; the status is in getLastStatusCode.
     */
    public int openServerSocket(long lSessionId) throws IOException
    {
        m_bSvrSocket = true;
        openTunnel(lSessionId);
        if (m_ssc == null)
            return -1;
        return m_ssc.socket().getLocalPort();
    }

    /**
     * Returns a connection over the detached server channel, or null when the reply status was
     * nonzero.
     */
    public NetworkConnection openSocket(long lSessionId) throws IOException
    {
        m_bSvrSocket = false;
        openTunnel(lSessionId);
        if (m_sc == null)
            return null;
        return new NetworkConnection(m_sc);
    }

    private final void openTunnel(long lSessionId) throws IOException
    {
        synchronized (m_oAPPWriteLock)
        {
            if (m_bTunnelOpen)
            {
                Trace.logError("ProxyClient:openTunnel", "Tunnel Already Opened");
                throw new IOException("Tunnel Already Opened");
            }

            ProxyPacket pp = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);
            // The session id goes out as eight big-endian bytes; for example 0x0102030405060708
            // becomes 01 02 03 04 05 06 07 08.
            pp.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID, new byte[] { (byte)(lSessionId >> 56), (byte)(lSessionId >> 48), (byte)(lSessionId >> 40),
                    (byte)(lSessionId >> 32), (byte)(lSessionId >> 24), (byte)(lSessionId >> 16),
                    (byte)(lSessionId >> 8), (byte)lSessionId });

            // The monitor is held from before the write until wait releases it, so the loop cannot
            // publish the reply before ppInit is captured.
            synchronized (this)
            {
                ProxyPacket ppInit = m_ppLast;
                m_saToServer.write(pp.toByteArray());
                // Waits until a packet other than ppInit arrives and is an OPEN_TUNNEL_REPLY, or
                // the loop has stopped; a timed-out wait only leads to another check, so a timeout
                // alone does not end the wait.
                while (m_thread != null
                             && (m_ppLast == ppInit || m_ppLast.getCmd() != AppConstants.OPEN_TUNNEL_REPLY))
                {
                    try
                    {
                        // A negative timeout maps to wait(0), which waits until notified; a zero
                        // timeout does the same.
                        this.wait((m_nTimeout >= 0) ? m_nTimeout : 0);
                    }
                    catch (InterruptedException ignore)
                    {
                        /* Ignore */
                    }
                }

                // Reached without a reply only when the loop stopped; in socket mode the loop
                // stops itself after a successful reply, which this check lets through.
                if (m_ppLast == ppInit || m_ppLast.getCmd() != AppConstants.OPEN_TUNNEL_REPLY)
                {
                    Trace.logError("ProxyClient:openTunnel", "Thread " + m_thread + " stopped");
                    throw new IOException("ProxyClient Stopped");
                }

                byte[] b = m_ppLast.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS);
                // Status is a big-endian unsigned 16-bit value; bytes 0x01 0xF4 give 500.
                m_nLastStatus = ((b[0] & 0xFF) << 8) + (b[1] & 0xFF);
            }
        }
    }

    /**
     * Clears the run flag before notifying so a waiting opener sees it, then interrupts the thread
     * and wakes the selector so a select in progress returns and the loop condition is rechecked.
     * readPacket also calls this while holding this monitor, which is reentrant.
     */
    public void stop()
    {
        Trace.logInfo("ProxyClient:stop", "Stop called");
        Thread thread = m_thread;
        m_thread = null;
        synchronized (this)
        {
            this.notifyAll();
        }
        if (thread != null)
            thread.interrupt();

        if (m_selector != null)
            m_selector.wakeup();
    }

    public void run()
    {
        try
        {
            // Starts at 1 so a single empty first select cannot trigger the selector rebuild.
            int nPrevKeyCnt = 1;

            while (m_thread == Thread.currentThread())
            {
                // Taking and releasing the lock makes the loop wait for any attachment currently
                // holding it before blocking in select.
                synchronized (m_selectionLock)
                {
                    //no-op
                }
                
                long lStartSelect = System.currentTimeMillis();
                int nKeyCnt = m_selector.select(SELECT_TIMEOUT);
                long lEndSelect = System.currentTimeMillis();

                // The selector does not remove selected keys itself, so each is removed here to
                // avoid handling it again next round.
                Iterator iter = m_selector.selectedKeys().iterator();
                while (iter.hasNext())
                {
                    SelectionKey sk = (SelectionKey)iter.next();
                    iter.remove();

                    Object oAttach = sk.attachment();
                    SelectableChannel sc = sk.channel();
                    if (sc instanceof ServerSocketChannel)
                    {
                        SocketChannel sc2 = ((ServerSocketChannel)sc).accept();
                        if (sc2 != null)
                        {
                            sc2.socket().setTcpNoDelay(true);
                            sc2.socket().setKeepAlive(true);
                            // The client attachment receives the server attachment's out buffer
                            // and in buffer, in that order, so both sides share the same two
                            // buffers.
                            m_saToClient = new SocketAttachment(sc2, m_selector, m_selectionLock, m_saToServer
                                    .getOutBuffer(), m_saToServer.getInBuffer());
                            // Only one local client is accepted: the accept key is cancelled and
                            // the listener closed.
                            sk.cancel();
                            m_ssc.close();
                        }
                    }
                    else
                    {
                        // Before the tunnel opens, any readiness on a non-listener key is treated
                        // as more of a server packet.
                        if (!m_bTunnelOpen)
                        {
                            readPacket();
                        }
                        else if (oAttach == m_saToServer)
                        {
                            // Relays from the side that became ready to the other side.
                            ProxyHelper.handle(m_saToServer, m_saToClient);
                        }
                        else if (oAttach == m_saToClient)
                        {
                            ProxyHelper.handle(m_saToClient, m_saToServer);
                        }
                    }
                }
                // Two empty selects in a row that each returned within 10 ms of starting (e.g.
                // start 1000, end 1003, and 1010 > 1003) mean the selector wakes without waiting,
                // so its keys move to a fresh one.
                if (nKeyCnt == 0 && nPrevKeyCnt == 0 && lStartSelect + 10 > lEndSelect)
                {
                    Trace.logInfo("ProxyClient:run", "Selector Failed! Must Create New Selector!");

                    Selector selector2 = Selector.open();

                    for (Iterator it = m_selector.keys().iterator(); it.hasNext();)
                    {
                        SelectionKey sk = (SelectionKey)it.next();
                        Object o = sk.attachment();
                        // Attachments re-register themselves through setSelector; the listener key
                        // has a null attachment and is re-registered here with the same interest
                        // set.
                        if (o instanceof SocketAttachment)
                            ((SocketAttachment)o).setSelector(selector2);
                        else
                            sk.channel().register(selector2, sk.interestOps(), sk.attachment());
                    }

                    m_selector.close();
                    m_selector = selector2;
                    //One more turn
                    nKeyCnt = 1;
                }
                nPrevKeyCnt = nKeyCnt;
            }
        }
        catch (IOException ioe)
        {
            Trace.logError("ProxyClient:run", "IOException", ioe);
        }
        finally
        {
            Trace.logInfo("ProxyClient:run", "Closing client");
            // Each close is guarded on its own so a failure, or a side never created, does not
            // stop the remaining cleanup.
            try
            {
                m_saToServer.close();
            }
            catch (Exception ignore)
            {
                /* Ignore */
            }
            try
            {
                m_saToClient.close();
            }
            catch (Exception ignore)
            {
                /* Ignore */
            }
            try
            {
                m_selector.close();
            }
            catch (Exception ignore)
            {
                /* Ignore */
            }
            try
            {
                // still listening when no local client came
                if (m_ssc != null)
                    m_ssc.close();
            }
            catch (Exception ignore)
            {
                /* Ignore */
            }
            // Cleared and notified so an opener still waiting in openTunnel wakes and reports the
            // stop.
            m_thread = null;
            synchronized (this)
            {
                this.notifyAll();
            }
        }
    }

    /**
     * Handles readiness before the tunnel opens. The server attachment first gets its write step,
     * because this path replaces the ProxyHelper handling that otherwise drives it. Then whatever
     * bytes are available are added to the packet under assembly.
     */
    private void readPacket() throws IOException
    {
        m_saToServer.handleWrites();
        m_ppCurrent.read(m_saToServer.m_sc);
        // Nothing else happens until a whole packet has arrived.
        if (m_ppCurrent.isComplete())
        {
            if (m_ppCurrent.isValid())
            {
                synchronized (this)
                {
                    m_ppLast = m_ppCurrent;
                    // A fresh packet object keeps the published reply from being overwritten by
                    // later reads.
                    m_ppCurrent = new ProxyPacket();
                    // The woken waiter cannot continue until this block ends, so m_ssc or m_sc
                    // below is already set when openTunnel returns.
                    this.notifyAll();
                    if (m_ppLast.getCmd() == AppConstants.OPEN_TUNNEL_REPLY)
                    {
                        // A nonzero status leaves the tunnel closed; openTunnel records the status
                        // and the opener returns -1 or null.
                        if (m_ppLast.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS)[0] != 0 || m_ppLast.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS)[1] != 0)
                            ;// At least for now
                        else
                        {
                            m_bTunnelOpen = true;
                            if (m_bSvrSocket)
                            {
                                m_ssc = ServerSocketChannel.open();
                                m_ssc.configureBlocking(false);
                                // Port 0 lets the system pick a free loopback port, which
                                // openServerSocket returns.
                                m_ssc.socket().bind(new InetSocketAddress("127.0.0.1", 0));
                                m_ssc.register(m_selector, SelectionKey.OP_ACCEPT, null);
                            }
                            else
                            {
                                // Take the control of the m_sc channel
                                m_sc = m_saToServer.m_sc;                           
                                // Clearing the attachment's channel before closing it means
                                // neither that close nor the loop's final cleanup refers to the
                                // channel the caller now owns.
                                m_saToServer.m_sc = null;
                                m_saToServer.close();
                                //from now on, no busines of mindblast is done here
                                m_sc.socket().setTcpNoDelay(false);
                                // Back in blocking mode for the caller; stop then ends the loop,
                                // since the server attachment no longer takes part.
                                m_sc.configureBlocking(true);
                                stop();
                            }
                        }
                    }
                }
            }
            else
            {
                Trace.logError("ProxyClient:readPacket", "Invalid Response, Stop");
                // An invalid packet stops the loop, which wakes any waiting opener with an error.
                stop();
            }
        }
    }
   
    /**
     * Wraps a SocketChannel in the traditional Socket interface.
     */ 
    private static class NioSocketWrapper extends Socket
    {
        /**
         * Socket adaptor of the wrapped channel, to which the overridden Socket methods forward.
         */
        private Socket m_socket;
        
        /**
         * Forwarding view of the channel that the streams are built on.
         */
        private ByteChannel m_channel;
        
        private NioSocketWrapper(final SocketChannel socketChannel)
        {
            super();
            m_socket = socketChannel.socket();
            m_channel = wrapChannel(socketChannel);
        }
        
        /**
         * Each call builds a new stream over the same channel.
         */
        public InputStream getInputStream() throws IOException
        {
            return Channels.newInputStream(m_channel);
        }
        
        public OutputStream getOutputStream() throws IOException
        {
            return Channels.newOutputStream(m_channel);
        }
        
        /**
         * The view forwards every call but is not itself a SelectableChannel, so streams from
         * Channels skip the blocking-mode check and lock they apply to selectable channels.
         */
        private static ByteChannel wrapChannel(final ByteChannel channel)
        {
            return new ByteChannel()
            {
                public int write(ByteBuffer src) throws IOException
                {
                    return channel.write(src);
                }
                
                public int read(ByteBuffer dst) throws IOException
                {
                    return channel.read(dst);
                }
                
                public boolean isOpen()
                {
                    return channel.isOpen();
                }
                
                public void close() throws IOException
                {
                    channel.close();
                }
            };
        }

        /**
         * This and the following overrides forward straight to the channel's socket adaptor.
         */
        @Override
        public int getLocalPort()
        {
            return m_socket.getLocalPort();
        }

        @Override
        public int getPort()
        {
            return m_socket.getPort();
        }

        @Override
        public int getReceiveBufferSize() throws SocketException
        {
            return m_socket.getReceiveBufferSize();
        }

        @Override
        public int getSendBufferSize() throws SocketException
        {
            return m_socket.getSendBufferSize();
        }

        @Override
        public int getSoLinger() throws SocketException
        {
            return m_socket.getSoLinger();
        }

        @Override
        public int getSoTimeout() throws SocketException
        {
            return m_socket.getSoTimeout();
        }

        @Override
        public int getTrafficClass() throws SocketException
        {
            return m_socket.getTrafficClass();
        }

        /**
         * Closing the socket adaptor also closes the underlying channel.
         */
        @Override
        public void close() throws IOException
        {
            m_socket.close();
        }

        @Override
        public void shutdownInput() throws IOException
        {
            m_socket.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException
        {
            m_socket.shutdownOutput();
        }

        @Override
        public boolean getKeepAlive() throws SocketException
        {
            return m_socket.getKeepAlive();
        }

        @Override
        public boolean getOOBInline() throws SocketException
        {
            return m_socket.getOOBInline();
        }

        @Override
        public boolean getReuseAddress() throws SocketException
        {
            return m_socket.getReuseAddress();
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException
        {
            return m_socket.getTcpNoDelay();
        }

        @Override
        public boolean isBound()
        {
            return m_socket.isBound();
        }

        @Override
        public boolean isClosed()
        {
            return m_socket.isClosed();
        }

        @Override
        public boolean isConnected()
        {
            return m_socket.isConnected();
        }

        @Override
        public boolean isInputShutdown()
        {
            return m_socket.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown()
        {
            return m_socket.isOutputShutdown();
        }

        @Override
        public void sendUrgentData(int n) throws IOException
        {
            m_socket.sendUrgentData(n);
        }

        @Override
        public void setReceiveBufferSize(int n) throws SocketException
        {
            m_socket.setReceiveBufferSize(n);
        }

        @Override
        public void setSendBufferSize(int n) throws SocketException
        {
            m_socket.setSendBufferSize(n);
        }

        @Override
        public void setSoTimeout(int n) throws SocketException
        {
            m_socket.setSoTimeout(n);
        }

        @Override
        public void setTrafficClass(int n) throws SocketException
        {
            m_socket.setTrafficClass(n);
        }

        @Override
        public void setKeepAlive(boolean b) throws SocketException
        {
            m_socket.setKeepAlive(b);
        }

        @Override
        public void setOOBInline(boolean b) throws SocketException
        {
            m_socket.setOOBInline(b);
        }

        @Override
        public void setReuseAddress(boolean b) throws SocketException
        {
            m_socket.setReuseAddress(b);
        }

        @Override
        public void setTcpNoDelay(boolean b) throws SocketException
        {
            m_socket.setTcpNoDelay(b);
        }

        @Override
        public void setSoLinger(boolean b, int n) throws SocketException
        {
            m_socket.setSoLinger(b, n);
        }

        @Override
        public String toString()
        {
            return m_socket.toString();
        }

        @Override
        public InetAddress getInetAddress()
        {
            return m_socket.getInetAddress();
        }

        @Override
        public InetAddress getLocalAddress()
        {
            return m_socket.getLocalAddress();
        }

        @Override
        public SocketAddress getLocalSocketAddress()
        {
            return m_socket.getLocalSocketAddress();
        }

        @Override
        public SocketAddress getRemoteSocketAddress()
        {
            return m_socket.getRemoteSocketAddress();
        }

        @Override
        public void bind(SocketAddress sa) throws IOException
        {
            m_socket.bind(sa);
        }

        @Override
        public void connect(SocketAddress sa) throws IOException
        {
            m_socket.connect(sa);
        }

        @Override
        public void connect(SocketAddress sa, int n) throws IOException
        {
            m_socket.connect(sa, n);
        }

        /**
         * Returns the original SocketChannel, not the forwarding view.
         */
        @Override
        public SocketChannel getChannel()
        {
            return m_socket.getChannel();
        }      
        
    }
}
