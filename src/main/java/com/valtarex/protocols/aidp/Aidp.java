/*
 * Gathers the device protocol's fixed values as constants: the multicast port and groups, packet
 * framing bytes, size limits, fixed field lengths, and command and field identifiers. The class
 * has no state or methods. Commands come in request/reply pairs, and each command numbers its
 * fields from 0x01, so a field ID only has meaning together with its command ID.
 */
package com.valtarex.protocols.aidp;

/**
 * Constants of the Valtarex IP Device Protocol (AIDP)
 */
public class Aidp
{
    // Multicast socket port
    public static final int AIDP_PORT = 3211;

    // Multicast group addresses as literals
    public static final String AIDP_MULTICAST_GROUP_LL = "ff02::ffff:3211";
    /**
     * In these IPv6 groups, the fourth hex digit is the multicast scope: 2 for link-local in the
     * group above, 8 here, and E for the global group on the next line. The suffixes LL, OL and GL
     * follow the same order.
     */
    public static final String AIDP_MULTICAST_GROUP_OL = "ff08::ffff:3211";
    public static final String AIDP_MULTICAST_GROUP_GL = "ff0E::ffff:3211";

    // Read timeout in milliseconds
    public final static int READ_TIMEOUT = 10000;

    
    // Start of header, used to identify start of packet
    public static final int SOH = 0x01;
    // Terminator, used to identify end of packet
    public static final int TERMINATOR = 0x0D;
    // Field termination marker
    public static final int FIELD_TERM = 0xFF;

    // Maximum packet size in bytes and maximum sequence number
    public static final int MAX_SIZE = 8 * 1024;
    /**
     * 0xFFFF (65535) is the largest value that fits in the two-byte sequence field defined below.
     */
    public static final int MAX_SEQUENCE = 0xFFFF;

    // Field lengths
    public static final int SOH_FIELD_LENGTH = 1;
    /**
     * Together the fixed-length fields (SOH, signature, sequence, command ID, data length and
     * terminator) add up to 1+4+2+1+4+1 = 13 bytes.
     */
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;
    
//
//  Discover Appliance
//
    public static final int DISCOVER_REQUEST = 0x01;
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 0x01;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 0x02;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 0x03;

    /**
     * Each reply ID is its request ID with the high bit 0x80 set: 0x01 becomes 0x81, 0x02 becomes
     * 0x82, 0x03 becomes 0x83, 0x10 becomes 0x90 and 0x11 becomes 0x91.
     */
    public static final int DISCOVER_REPLY = 0x81;
    public static final int DISCOVER_REPLY_FIELD_MODEL = 0x01;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 0x02;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 0x03;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 0x04;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 0x05;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 0x06;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 0x07;

//
//  Test IP Address
// 
    public static final int TEST_IP_REQUEST = 0x02;
    public static final int TEST_IP_REPLY = 0x82;

    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 0x04;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;

    /**
     * Reply field IDs restart at 0x01, so 0x01 means status here but MAC address in the test
     * request.
     */
    public static final int TEST_IP_REPLY_FIELD_STATUS = 0x01;


//
//  Set IP Address
//
    public static final int SET_IP_REQUEST = 0x03;
    public static final int SET_IP_REPLY = 0x83;

    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 0x01;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 0x02;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 0x03;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 0x04;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 0x05;
    
    /**
     * Field 0x01 carries the status in both the test and set replies. The set reply also returns
     * an address and a host name.
     */
    public static final int SET_IP_REPLY_FIELD_STATUS = 0x01;
    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 0x02;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 0x03;

//
// SNMP Processing
//
    public static final int SNMP_GET_REQUEST = 0x10;
    public static final int SNMP_GET_REPLY = 0x90;

    public static final int SNMP_GETNEXT_REQUEST = 0x11;
    public static final int SNMP_GETNEXT_REPLY = 0x91;

    /**
     * Request and reply field numbering differ: the varbind is field 0x01 in a request and 0x03 in
     * a reply, where 0x01 and 0x02 carry the error status and error index.
     */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 0x01;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 0x01;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 0x02;
    public static final int SNMP_REPLY_FIELD_VARBIND = 0x03;
    
}
