/*
 * Holds the constants of the ASMP wire protocol: its version string and port, the framing byte
 * values, fixed field lengths and size limits, and for each message its command ID plus the
 * numbers of its fields. Each reply ID is its request ID with the high bit set; for example
 * LOGIN_REQUEST 0x01 pairs with LOGIN_REPLY 0x81 and VERSION_REQUEST 0x31 with VERSION_REPLY 0xB1.
 */
package com.valtarex.protocols.asmp;

public class Asmp {

    /***************************************************************************
     * Version
     **************************************************************************/
    public static final String ASMP_VERSION = "3.0";

    /***************************************************************************
     * Port
     **************************************************************************/
    public static final int ASMP_PORT = 3211;

    /***************************************************************************
     * Packet Delimiters, Terminator
     **************************************************************************/
    public static final int SOH = 1;
    /**
     * 0x0D is the ASCII carriage-return value.
     */
    public static final int TERMINATOR = 0x0D;
    /**
     * FIELD_TERM shares the value 0xFF with BROADCAST.
     */
    public static final int FIELD_TERM = 0xFF;

    /***************************************************************************
     * Max field sizes
     **************************************************************************/
    public static final int MAX_SIZE = 1024 * 256;
    /**
     * 65535 is the largest unsigned value a 2-byte field holds, matching SEQUENCE_FIELD_LENGTH;
     * MAX_SIZE above works out to 1024 * 256 = 262,144.
     */
    public static final int MAX_SEQUENCE = 65535;

    /***************************************************************************
     * Field Lengths
     **************************************************************************/
    public static final int SOH_FIELD_LENGTH = 1;
    /**
     * Together with SOH_FIELD_LENGTH above and the terminator length below, the fixed fields take
     * 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes.
     */
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    /**
     * A 4-byte length can express values far beyond MAX_SIZE.
     */
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    /***************************************************************************
     * Message IDs
     **************************************************************************/
    public static final int LOGIN_REQUEST = 0x01;
    public static final int LOGIN_REPLY = 0x81;
    /**
     * Field numbers count from 1 within each message, so one number means different things in
     * different messages: field 1 is the user name in a login request but the status in a login
     * reply.
     */
    public static final int LOGIN_REQUEST_FIELD_USERNAME = 1;
    public static final int LOGIN_REQUEST_FIELD_PASSWORD = 2;
    public static final int LOGIN_REPLY_FIELD_STATUS = 1;

    public static final int LOGOUT_REQUEST = 0x02;
    public static final int LOGOUT_REPLY = 0x82;
    public static final int LOGOUT_REPLY_FIELD_STATUS = 1;

    /**
     * The three SNMP requests share the varbind and user name field numbers, and the three replies
     * share error status, error index and varbind.
     */
    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GET_REPLY = 0x90;
    public static final int SNMP_GETNEXT_REQUEST = 0x11;
    public static final int SNMP_GETNEXT_REPLY = 0x91;
    public static final int SNMP_SET_REQUEST = 0x12;
    public static final int SNMP_SET_REPLY = 0x92;
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
    public static final int SNMP_REQUEST_FIELD_USERNAME = 2;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;

    /**
     * Write-side IDs occupy 0x20 to 0x22 and read-side IDs 0x23 to 0x25; both block requests carry
     * a block number, and the write and read replies echo a block number field.
     */
    public static final int OPEN_WRITE_REQUEST = 0x20;
    public static final int OPEN_WRITE_REPLY = 0xA0;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 1;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;
    public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;

    public static final int WRITE_REQUEST = 0x21;
    public static final int WRITE_REPLY = 0xA1;
    public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;
    public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 2;
    public static final int WRITE_REPLY_FIELD_STATUS = 1;
    public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;

    public static final int CLOSE_WRITE_REQUEST = 0x22;
    public static final int CLOSE_WRITE_REPLY = 0xA2;
    public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;
    public static final int OPEN_READ_REQUEST = 0x23;
    public static final int OPEN_READ_REPLY = 0xA3;
    public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;
    public static final int OPEN_READ_REPLY_FIELD_STATUS = 1;
    public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 2;

    public static final int READ_REQUEST = 0x24;
    public static final int READ_REPLY = 0xA4;
    public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;
    public static final int READ_REPLY_FIELD_STATUS = 1;
    public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;
    public static final int READ_REPLY_FIELD_BLOCK_DATA = 3;
    public static final int CLOSE_READ_REQUEST = 0x25;
    public static final int CLOSE_READ_REPLY = 0xA5;
    public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;
    /**
     * Keep-alive shares the 0x2x range with the file messages; its request defines an interval
     * field and a timeout field.
     */
    public static final int KEEP_ALIVE_REQUEST = 0x26;
    public static final int KEEP_ALIVE_REPLY = 0xA6;
    public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 2;
    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;

    /**
     * The 0x3x range holds the session setup and version messages.
     */
    public static final int SESSION_SETUP_REQUEST = 0x30;
    public static final int SESSION_SETUP_REPLY = 0xB0;
    public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;
    public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;
    /**
     * SSL and TCP session types, numbered 1 and 2.
     */
    public static final int SESSION_SETUP_SSL_CONNECTION = 1;
    public static final int SESSION_SETUP_TCP_CONNECTION = 2;

    public static final int VERSION_REQUEST = 0x31;
    public static final int VERSION_REPLY = 0xB1;
    public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;
    public static final int VERSION_REPLY_FIELD_STATUS = 1;
    public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;

    /**
     * BROADCAST has no matching request ID, since 0xFF with the high bit cleared would be 0x7F,
     * which is not defined here; BROADCAST_TYPE_CONN_TERMINATED below is its only type value.
     */
    public static final int BROADCAST = 0xFF;
    public static final int BROADCAST_FIELD_TYPE = 1;
    public static final int BROADCAST_FIELD_MESSAGE = 2;
    public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;

    /***************************************************************************
     * Broadcast Types
     **************************************************************************/
    public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;
}
