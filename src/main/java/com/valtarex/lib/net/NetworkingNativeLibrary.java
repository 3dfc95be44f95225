package com.valtarex.lib.net;

import com.valtarex.lib.debug.Trace;

/**
 * This class loads the networking shared library into the JVM. As such, this class can be used
 * to verify whether reliance on this library is valid.
 *
 */
public class NetworkingNativeLibrary
{
    public static final String NAME = "avctNet";
    public static final String TRACE_CTXT = "Networking Native Library";

    protected static boolean m_isLibraryLoaded = false;

    static {
        try
        {
            System.loadLibrary( NAME );
            m_isLibraryLoaded = true;
            Trace.logInfo( TRACE_CTXT, " Networking shared library has been loaded." );
        }
        catch (UnsatisfiedLinkError e)
        {
            Trace.logError( TRACE_CTXT, " Linux shared library has failed to load." ,e );
            m_isLibraryLoaded = false;
        }
    }

    /**
     * Retrieve whether the networking shared library was loaded.
     *
     * @return A <code>boolean</code> true when loaded, else false.
     */
    public static boolean isLoaded()
    {
        return m_isLibraryLoaded;
    }
}
