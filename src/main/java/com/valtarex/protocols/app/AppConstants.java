/*
 * Holds the byte layout of a framed message: a 10-byte header (start byte, signature, command ID,
 * record length), then payload fields each ended by a terminator byte, and a one-byte trailer,
 * along with the listening port, size limit, message IDs and payload field sizes.
 */
package com.valtarex.protocols.app;

public class AppConstants {

    // Application Port
    public final static int APP_PORT = 1078;
    public final static int SOH = 0x01;

    // Frame sizes
    public final static int HEADER_LEN = 10;

    // Field Offsets
    public final static int SOH_OFFSET = 0;
    public final static String SIGNATURE = "AvPP";
    public final static int SIGNATURE_OFFSET = 1;
    public final static int CMD_OFFSET = 5;
    /**
     * Each offset is the previous offset plus that field's length: 0+1=1, 1+4=5, 5+1=6, and 6+4=10
     * gives HEADER_LEN.
     */
    public final static int RECORD_LEN_OFFSET = 6;

    // Message Framing
    public final static int TRAILER = 0x0D;
    public final static int TRAILER_LEN = 1;

    // Field Framing
    public final static int FIELD_TERM = 0xFF;
    public final static int FIELD_TERM_LEN = 1;

    // Maximum constants
    public final static int MAX_SIZE = 65535;

    // Field Lengths
    public final static int SOH_FIELD_LENGTH = 1;
    public final static int SIGNATURE_FIELD_LENGTH = 4;
    public final static int COMMAND_ID_FIELD_LENGTH = 1;
    public final static int RECORD_LENGTH_FIELD_LENGTH = 4;
    public final static int TERMINATOR_FIELD_LENGTH = 1;

    // Message IDs
    public final static int OPEN_TUNNEL_REQUEST = 0x01;
    /**
     * The reply ID is the request ID with the high bit set (0x01 | 0x80).
     */
    public final static int OPEN_TUNNEL_REPLY = 0x81;

    // Application Payload Field Sizes
    public final static int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 1;
    public final static int OPEN_TUNNEL_REPLY_FIELD_STATUS = 1;

}
