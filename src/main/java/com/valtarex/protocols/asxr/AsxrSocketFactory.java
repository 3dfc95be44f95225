/*
 * Opens client sockets for a set of credentials: an SSL socket to port 3502 of the credential
 * host, or a plain socket to port 80 when the AsxrSocketFactory.DEBUG system property is true. A
 * single instance is built when the class loads and starts a low-priority background thread. That
 * thread takes credentials off a blocking queue and keeps an open, handshaken socket for each in a
 * bounded cache keyed by those credentials. createSocket does not use that cache and opens a new
 * connection on every call.
 */
package com.valtarex.protocols.asxr;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

class AsxrSocketFactory implements Runnable
{
    /**
     * Upper bound on cached sockets, read once from the AsxrSocketFactory.MAX_PRECONNECTIONS
     * system property, with a default of 10.
     */
    private static final int MAX_PRECONNECTIONS = Integer.getInteger("AsxrSocketFactory.MAX_PRECONNECTIONS", 10).intValue();
    private static final boolean DEBUG = Boolean.getBoolean("AsxrSocketFactory.DEBUG");

    /**
     * Keeps insertion order, so the eldest entry is the one put least recently. After any put that
     * takes the size over the bound, that entry is dropped; with the default bound, for example,
     * the eleventh put removes the oldest of the ten.
     */
    private LinkedHashMap m_socketCache = new LinkedHashMap()
    {
        public boolean removeEldestEntry(Map.Entry me)
        {
            return(size() > MAX_PRECONNECTIONS);
        }
    };

    private static AsxrSocketFactory m_instance = new AsxrSocketFactory();

    private BlockingQueue m_queue = new BlockingQueue();


    /**
     * Private, so m_instance is the only instance, and creating it starts the preconnection thread
     * running run().
     */
    private AsxrSocketFactory()
    {
        Thread thr = new Thread(this,"AsxrSocketFactory:Preconnection");
        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();
    }


    public void run()
    {
        AsxrCredentials cred;
        Socket sock;

        while(true)
        {
            try
            {
                // Blocks until a credential arrives; a null element is skipped.
                cred = (AsxrCredentials)m_queue.remove();
                if(cred != null)
                {
                    synchronized(m_socketCache)
                    {
                        // Removing and then putting back moves a still-usable socket to the young
                        // end of the insertion order, so it is evicted last. The lock covers only
                        // the cache lookup and store, not the connection work.
                        sock = (Socket)m_socketCache.remove(cred);

                        // If we found the socket in the list and its
                        // open we don't need to create it.	
                        if(sock != null &&
                            (sock.isBound() && !sock.isClosed() && sock.isConnected()))
                        {
                            // We need to place the socket back into the
                            // cache so put it back into the list.
                            m_socketCache.put(cred,sock);
                            continue;
                        }
                    }

                    // The handshake is done here so that a cached SSL socket is ready for use; the
                    // DEBUG branch makes a plain socket with no handshake.
                    if(DEBUG)
                    {
                        sock = new Socket(cred.getHost(), 80);
                    }
                    else
                    {
                        // First treats the host as a literal address, so no name lookup is made;
                        // if this throws ExceptionInvalidArgument, the socket is built from the
                        // host name instead.
                        try
                        {
                            sock = SSLHelper.getSSLSocketFactory(cred.getClientKey(),
                                    cred.getClientCertificateChain(),cred.getTrustedCertificates()).
                                createSocket(InetAddress.getByAddress(cred.getHost(),
                                    IpAddress.getBytes(cred.getHost())), 3502);
                        }
                        catch(ExceptionInvalidArgument eia)
                        {
                            sock = SSLHelper.getSSLSocketFactory(cred.getClientKey(),
                                    cred.getClientCertificateChain(),cred.getTrustedCertificates()).
                                createSocket(cred.getHost(), 3502);
                        }

                        ((SSLSocket)sock).startHandshake();
                    }

                    // The socket was either never created or is closed, so store the new one.
                    synchronized(m_socketCache)
                    {
                        // Replaces any closed socket stored for the same credentials, and the put
                        // may evict the eldest entry.
                        m_socketCache.put(cred,sock);
                    }
                }
            }
            catch(InterruptedException ie)
            {
                // Errors are printed and the loop goes on, so a failed connection for one
                // credential does not stop the thread.
                ie.printStackTrace();
            }
            catch(IOException ie)
            {
                ie.printStackTrace();
            }
        }
    }


    /**
     * Uses the same connection steps as run(), but it does not touch the cache or call
     * startHandshake, so the SSL handshake is left to the socket's first read or write.
     */
    static Socket createSocket(AsxrCredentials cred) throws IOException
    {
        Socket sock = null;

        if(DEBUG)
        {
            sock = new Socket(cred.getHost(), 80);
        }
        else
        {	
            try
            {
                sock = SSLHelper.getSSLSocketFactory(cred.getClientKey(),
                        cred.getClientCertificateChain(),cred.getTrustedCertificates()).
                    createSocket(InetAddress.getByAddress(cred.getHost(),
                        IpAddress.getBytes(cred.getHost())), 3502);
            }
            catch(ExceptionInvalidArgument eia)
            {
                sock = SSLHelper.getSSLSocketFactory(cred.getClientKey(),
                        cred.getClientCertificateChain(),cred.getTrustedCertificates()).
                    createSocket(cred.getHost(), 3502);
            }
        }

        return(sock);
    }

    
    static void precreateSocket(AsxrCredentials cred)
    {
    }
    
}
