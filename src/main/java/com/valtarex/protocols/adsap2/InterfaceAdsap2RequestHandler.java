package com.valtarex.protocols.adsap2;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

/**
 * Answers the requests an Adsap2Server receives.
 */
public interface InterfaceAdsap2RequestHandler
{
    /**
     * @param szRemoteIp The address of the connecting peer.
     * @return The certificates the peer's certificate must hold or be signed by.
     */
    public X509Certificate[] getCertificates(String szRemoteIp);

    /**
     * Called once the server has stopped.
     */
    public void serverStopped();

    /**
     * @return The reply to the request.
     */
    public Adsap2Message handleRequest(String szRemoteIp, Adsap2Message request) throws ExceptionRequestFailed, ExceptionNotSupported;
}
