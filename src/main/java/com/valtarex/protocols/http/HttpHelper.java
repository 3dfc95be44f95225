/*
 * Checks whether a host accepts HTTP connections by building an http URL from the given address,
 * opening a connection and closing it at once. Success returns true; an I/O failure or a
 * connection that is not HTTP returns false, with details logged only when tracing is on. The
 * class holds no state and cannot be instantiated.
 */
package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class <code>HttpHelper</code> does simple tests of the http to see if a host answers
 * HTTP connections.
 */
public class HttpHelper
{
    private HttpHelper()
    {
    }
        
    
    public static boolean httpPing(String szIpAddress)
    {
        String szUrl = "http://" + szIpAddress;
        
        try
        {
            URL url = new URL(szUrl);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
                
                // Success means only that connect() returned; no response is read, so the host's
                // status code plays no part.
                httpConnection.connect();
                httpConnection.disconnect();
                
                return true;
            }
            
            if (Trace.isTraceEnabled())
            {
                Trace.logError(TRACE_CONTEXT, "URL is not a HTTP URL??? " + szUrl);
            }
        }
        catch (IOException ioException)
        {
            if (Trace.isTraceEnabled())
            {
                Trace.logInfo(TRACE_CONTEXT, "HTTP Ping Failed [" + szUrl + "] " + ioException.toString());
            }
        }
        return false;
    }
        
    

    /**
     * Tag passed to every Trace call in this class.
     */
    private static final String TRACE_CONTEXT = "HttpHelper";
}
