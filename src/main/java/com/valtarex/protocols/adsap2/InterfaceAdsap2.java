package com.valtarex.protocols.adsap2;

/**
 * Constants of the ADSAP2 protocol.
 */
public interface InterfaceAdsap2
{
    /** The cipher suites an ADSAP2 session may use: TLS 1.3 and ECDHE-RSA with AES-GCM. */
    public static final String[] ADSAP2_CIPHERS = {
        "TLS_AES_256_GCM_SHA384",
        "TLS_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };
}
