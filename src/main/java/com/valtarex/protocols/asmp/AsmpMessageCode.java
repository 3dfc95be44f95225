package com.valtarex.protocols.asmp;

/**
 * Provides message code values for out of band events from the appliance.
 */
public class AsmpMessageCode
{
    /**  
     * Signals that SNMP manager is not allowed to connect. 
     */
    public static final int CONNECTION_REJECT           = 0x01;

    /**  
     * Signals that the appliance connection is terminated and it is rebooting. 
     */
    public static final int CONNECTION_REBOOT           = 0x02;
    
    /**  
     * Public constructor.
     */
    public AsmpMessageCode()
    {
    }
    
    /**
     * Gets the ASMP message code string corresponding to the given code.
     *
     * @param msgCode the ASMP message code
     * @return String the error message
     */
    public static String getErrorStatusMessage(int msgCode)
    {
        String messages[] = {
            "Connection Rejected, not an authorized SNMP Manager", // CONNECTION_REJECT
            "Connection terminated, reboot requested", // CONNECTION_REBOOT
        };

        String retVal = "ASMP Unknown Message Code";
        
        for (int i=0; i<messages.length; i++)
        {
            if (msgCode == (i+1))
            {
                retVal = messages[i];
                break;
            }
        }

        return retVal;
    }
}
