/*
 * Maps integer status codes carried in ASMP replies to readable text. Codes 0 to 6 get messages
 * labelled SNMP. Codes 256 to 271 and the two values at 0x1000 get messages labelled ASMP. The
 * lookup is a single static switch with no shared state.
 */
package com.valtarex.protocols.asmp;

/**
 * Provides error status values for ASMP requests
 */
public class AsmpErrorStatus
{
    /**
     * Codes 0 through 6 form the low block whose messages in the switch below carry the "SNMP"
     * prefix.
     */
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    
    /**
     * The ASMP block starts at 256 and runs without gaps to 271. Any new code added to it needs
     * its own case in the switch, or it falls through to the default message.
     */
    public static final int INVALID_REQUEST = 256;
    public static final int APPLIANCE_ERROR = 257;
    public static final int OUT_OF_MEMORY = 258;
    public static final int UNKNOWN_USER_PASSWORD = 259;
    public static final int MAX_SESSIONS_ACTIVE = 260;
    public static final int NO_USER_LOGGED_IN = 261;
    public static final int FILE_ALREADY_OPEN_FOR_WRITE = 262;
    public static final int FILE_NOT_OPEN_FOR_WRITE = 263;
    public static final int FILE_ALREADY_OPEN_FOR_READ = 264;
    public static final int FILE_NOT_OPEN_FOR_READ = 265;
    public static final int FILE_NOT_OPEN = 266;
    public static final int FILE_NOT_FOUND = 267;
    public static final int LOCKED_USER = 268;
    public static final int USER_ACCESS_DENIED = 269;
    public static final int AUTH_SERVER_ERROR = 270;
    public static final int BAD_CA_CERT = 271;
    /**
     * 0x1000 is 4096 and 0x1001 is 4097, well clear of the block that starts at 256.
     */
    public static final int REQUEST_TIMEOUT = 0x1000;
    public static final int BAD_REPLY = 0x1001;
    
    /**
     * Gets the ASMP error message
     *
     * @param nErrorStatus - the ASMP error message
     * @return String the error message
     */
    public static String getErrorStatusMessage(int nErrorStatus)
    {
        // Each named constant maps to exactly one fixed string, matched by value, so any int is
        // accepted as input.
        switch (nErrorStatus)
        {
            case NOERROR :
                return "Success";
            case TOOBIG :
                return "SNMP packet is too big";
            case NOSUCHNAME :
                return "SNMP No Such Name";
            case BADVALUE :
                return "SNMP bad value";
            case READONLY :
                return "SNMP read only error";
            case GENERR :
                return "SNMP general error";
            case NOACCESS :
                return "SNMP No Access error";
            case INVALID_REQUEST :
                return "ASMP Invalid Request";
            case APPLIANCE_ERROR :
                return "ASMP Appliance Error";
            case OUT_OF_MEMORY :
                return "ASMP Out of Memory Error";
            case UNKNOWN_USER_PASSWORD :
                return "ASMP Unknown User name or password";
            case MAX_SESSIONS_ACTIVE :
                return "ASMP Maximum sessions active";
            case NO_USER_LOGGED_IN :
                return "ASMP No User logged in";
            case FILE_ALREADY_OPEN_FOR_WRITE :
                return "ASMP File already open for write";
            case FILE_NOT_OPEN_FOR_WRITE :
                return "ASMP File not open for write";
            case FILE_ALREADY_OPEN_FOR_READ :
                return "ASMP File already open for read";
            case FILE_NOT_OPEN_FOR_READ :
                return "ASMP file not open for read";
            case FILE_NOT_OPEN :
                return "ASMP file not open";
            case FILE_NOT_FOUND :
                return "ASMP file not found";
            case LOCKED_USER :
                return "ASMP User has been previously locked out";
            case USER_ACCESS_DENIED :
                return "ASMP User authorization failure";
            case AUTH_SERVER_ERROR :
                return "ASMP Auth server error";
            case BAD_CA_CERT :
                return "ASMP CA Certifcate Used for LDAPS is invalid or expirerd";
            case REQUEST_TIMEOUT :
                return "ASMP Request timeout";
            case BAD_REPLY :
                return "ASMP Bad Reply";
            // Any value without a case, such as 7, 300 or a negative number, yields this generic
            // text instead of an exception, so callers never receive null.
            default :
                return "ASMP Unknown error";
        }
    }
}
