package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 target address that also carries USM user, security level and authentication and privacy
 * settings. It defaults to no authentication, no privacy and MD5.
 */
public class SNMPv3SecureTargetAddress extends SNMPv3TargetAddress {

    /**
     * Holds a SecurityLevel constant. setSecurityLevel maps level names onto it.
     */
    private int secureLevel = SecurityLevel.NOAUTH_NOPRIV;

    /* ******* users info for get/set password **************** */
    private String securityName;

    private String userName;

    private String authPassword;

    private String privPassword;

    /*
     * ******** Authentication info for authentication
     * password and privacy password **************************
     */
    private String authType = "MD5";

    /**
     * Compared against privacy type names in getPrivDESID. Unmatched or null values give DES.
     */
    private String privDES;

    private OID authID;

    private OID privDESID;

    /**
     * SNMP version
     */
    private String snmpVersion = "v3";

    /**
     * The constructor
     * 
     * @param ip
     *            The agent ip.
     * @param oid
     *            The oid information.
     */
    public SNMPv3SecureTargetAddress(final String ip, final ArrayList<String> oid) {
        super(ip, oid);
    }

    /**
     * @param ip
     *            The ip
     * @param oid
     *            The oid information.
     * @param pduType
     *            The pdu type.
     * @param secureLevel
     *            The security level.
     * @param userName
     *            The user name
     * @param securityName
     *            The security name
     * @param authPassword
     *            The authentication password
     * @param privPassword
     *            The privacy password
     * @param authType
     *            The authentication type
     * @param privDES
     *            The privacy type
     */
    public SNMPv3SecureTargetAddress(final String ip, final ArrayList<String> oid, int pduType, final int secureLevel, final String userName,
            final String securityName, final String authPassword, final String privPassword, final String authType,
            final String privDES) {
        // The short constructor leaves the user name, security name and passwords null. This one
        // sets them all, plus the PDU type.
        super(ip, oid);
        this.pduType = pduType;
        this.secureLevel = secureLevel;
        this.userName = userName;
        this.securityName = securityName;
        this.authPassword = authPassword;
        this.privPassword = privPassword;
        this.authType = authType;
        this.privDES = privDES;
    }

    /**
     * Returns this class's own field, which defaults to "v3", so the provider takes the USM path
     * unless this is changed.
     */
    @Override
    public String getSnmpVersion() {
        return snmpVersion;
    }

    @Override
    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    /**
     * @return the authType
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * @return the privDES
     */
    public String getPrivDES() {
        return privDES;
    }

    /**
     * @param privDES
     *            the privDES to set
     */
    public void setPrivDES(String privDES) {
        this.privDES = privDES;
    }

    /**
     * @param authType
     *            the authType to set
     */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the secureLevel
     */
    public int getSecureLevel() {
        return secureLevel;
    }

    /* **** getters and setters ********** */

    /**
     * @param secureLevel
     *            the secureLevel to set
     */
    public void setSecureLevel(int secureLevel) {
        this.secureLevel = secureLevel;
    }

    /**
     * @return the securityName
     */
    public String getSecurityName() {
        return securityName;
    }

    /**
     * @param securityName
     *            the securityName to set
     */
    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    /**
     * @return the authPassword
     */
    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * @param authPassword
     *            the authPassword to set
     */
    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /**
     * @return the privPassword
     */
    public String getPrivPassword() {
        return privPassword;
    }

    /**
     * @param privPassword
     *            the privPassword to set
     */
    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    /**
     * An OID set through setAuthID wins. Otherwise the OID is derived from authType on every call
     * and is not stored.
     */
    public OID getAuthID() {
        if (authID == null) {
            OID oid = null;
            // The match is case-sensitive, so "sha" or any unknown or null authType gives MD5.
            if ("MD5".equals(authType)) {
                oid = AuthMD5.ID;
            } else if ("SHA".equals(authType)) {
                oid = AuthSHA.ID;
            } else {
                oid = AuthMD5.ID; // default value
            }
            return oid;
        }
        else{
            return authID;
        }
    }

    /**
     * An OID set through setPrivDESID wins. Otherwise it is derived from privDES on every call and
     * is not stored.
     */
    public OID getPrivDESID() {
        
        if(privDESID == null)
        {
            OID oid = null;
            if(SnmpPeer.enumSNMPv3PrivType.AES_128.getName().equals(privDES))
            {
                oid = PrivAES128.ID;
            }
            else if(SnmpPeer.enumSNMPv3PrivType.AES_192.getName().equals(privDES))
            {
                oid = PrivAES192.ID;
            }
            else if(SnmpPeer.enumSNMPv3PrivType.AES_256.getName().equals(privDES))
            {
                oid = PrivAES256.ID;
            }
            else if("DES".equals(privDES))
            {
                oid = PrivDES.ID;
            }
            else
            {
                // Unknown or null privacy types fall back to DES, the same as "DES".
                oid = PrivDES.ID;// default value
            }    
            return oid;
        }else
        {
            return privDESID;
        }
    }

    public void setAuthID(OID authID) {
        this.authID = authID;
    }

    public void setPrivDESID(OID privDESID) {
        this.privDESID = privDESID;
    }

    /**
     * The methods sets the security level.
     */
    public void setSecurityLevel(String securityName) {

        // The argument is a level name, matched ignoring case. Any other value throws and leaves
        // the level unchanged.
        if ("NoAuthNoPriv".equalsIgnoreCase(securityName)) {
            this.secureLevel = SecurityLevel.NOAUTH_NOPRIV;
        } else if ("AuthNoPriv".equalsIgnoreCase(securityName)) {
            this.secureLevel = SecurityLevel.AUTH_NOPRIV;
        } else if ("AuthPriv".equalsIgnoreCase(securityName)) {
            this.secureLevel = SecurityLevel.AUTH_PRIV;
        } else
            throw new UnsupportedOperationException("Unknow securityName.securityName=" + securityName);
    }

}
