package com.valtarex.protocols.asxr;

import java.io.IOException;

/**
 *  Supplies the host and the mutual-TLS credentials of an appliance; the caller implements it
 *  and hands it in through AsxrHelper.setCredentialFactory().
 */
public interface AsxrCredentialFactory
{
    /**
     *  @param key the caller's key for an appliance
     *  @return its credentials, or null when the factory does not know the key
     */
    public AsxrCredentials getCredentials(Object key);


    /**
     *  @param szHost the appliance's host name or address
     *  @return the credentials to use with an appliance the factory does not know
     */
    public AsxrCredentials getDefaultCredentials(String szHost) throws IOException;
}
