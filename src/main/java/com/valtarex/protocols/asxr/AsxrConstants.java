package com.valtarex.protocols.asxr;

/**
 *  Constants of the ASXR services.
 */
public interface AsxrConstants
{
    /** Read time-out, in ms, of the identification request */
    public static final int ID_TIMEOUT = Integer.getInteger("AsxrHelper.ID_TIMEOUT", 10000).intValue();
}
