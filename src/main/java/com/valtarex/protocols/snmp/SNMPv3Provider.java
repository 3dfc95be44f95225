package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP Version 3 provider
 */
public class SNMPv3Provider {

    /**
     * Replaced by every connect call, so disconnect closes only the session opened most recently.
     */
    private Snmp snmp = null;

    private SNMPv3TargetAddress targetAddress;

    /** SNMP Version "V3" */
    public static final String SNMP_VERSION3 = "V3";

    private static final OID ErrorOID_WrongDigests = new OID(SnmpConstants.usmStatsWrongDigests);

    private static final OID ErrorOID_UnknownUserNames = new OID(SnmpConstants.usmStatsUnknownUserNames);

    private static final OID ErrorOID_UnsupportedSecLevels = new OID(SnmpConstants.usmStatsUnsupportedSecLevels);

    public SNMPv3TargetAddress getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(SNMPv3TargetAddress targetAddress) {
        this.targetAddress = targetAddress;
    }

    /**
     * The method sent message to SNMP agent.
     * 
     * @param targetAddress
     *            The snmp agent information
     * @param vbList
     *            The SNMP variable binding list.
     * @return ResponseEvent The response event fired by SNMP agent.
     * @throws IOException
     */
    public ResponseEvent sentEvent(SNMPv3TargetAddress targetAddress, List<VariableBinding> vbList) throws IOException {
        // Opens a new session and transport on each call before sending.
        String explicitIp = getExplicitIp(targetAddress);
        Target target = connect(explicitIp, targetAddress);
        return sentPDU(targetAddress.getOid(), target, targetAddress.getPduType(), vbList);
    }

    /**
     * The method opens the transport and creates the target for the SNMP agent.
     * 
     * @param explicitIp
     *            The explicit address string
     * @param targetAddress
     *            The snmp agent information
     * @return Target The target for the agent
     * @throws IOException
     *             Exception for IO error.
     */
    private Target connect(String explicitIp, SNMPv3TargetAddress targetAddress) throws IOException {

        // explicitIp has the form "protocol:ip/port", which GenericAddress parses into a transport
        // address.
        Address address = GenericAddress.parse(explicitIp);
        Target target = null;
        TransportMapping transport = null;

        // / Create Transport Mapping
        transport = new DefaultUdpTransportMapping();
        // The transport starts listening only after the target is built, just before connect
        // returns, so responses to the send can be received.
        snmp = new Snmp(transport);

        // Only a version equal to "V3", in any case, takes the USM path. There the address must be
        // a SNMPv3SecureTargetAddress or the cast fails.
        if (targetAddress.getSnmpVersion().equalsIgnoreCase(SNMP_VERSION3)) {
            // create a SNMPv3 protocol
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            // The USM is added to the process-wide SecurityModels instance, so it is shared by
            // every Snmp session in the JVM.
            SecurityModels.getInstance().addSecurityModel(usm);
            // converts target into SNMP v3 format
            SNMPv3SecureTargetAddress securetargetAddress = (SNMPv3SecureTargetAddress) targetAddress;
            // Creates a USM User
            UsmUser usmUser = createUsmUser(securetargetAddress);
            // create usm with user and usm with id
            usm.addUser(new OctetString(securetargetAddress.getUserName()), usmUser);
            // creates UserTarget object
            target = createSecureTarget(address, securetargetAddress);
        } else {
            // Create Target
            target = createCommunityTarget(address, targetAddress.getSnmpVersion(), targetAddress.getComunity());
        }

        // start listening for responses
        transport.listen();
        return target;
    }

    /**
     * The method creates a USM user.
     * 
     * @param targetAddress
     * @return
     */
    private UsmUser createUsmUser(SNMPv3SecureTargetAddress targetAddress) {
        UsmUser usmUser = null;

        // Any level other than NOAUTH_NOPRIV or AUTH_NOPRIV is built with both authentication and
        // privacy settings.
        if (SecurityLevel.NOAUTH_NOPRIV == targetAddress.getSecureLevel()) {
            usmUser = new UsmUser(new OctetString(targetAddress.getSecurityName()), null, null, null, null);
        } else if (SecurityLevel.AUTH_NOPRIV == targetAddress.getSecureLevel()) {
            usmUser = new UsmUser(new OctetString(targetAddress.getSecurityName()), targetAddress.getAuthID(), new OctetString(targetAddress
                    .getAuthPassword()), null, null);
        } else {
            usmUser = new UsmUser(new OctetString(targetAddress.getSecurityName()), targetAddress.getAuthID(), new OctetString(targetAddress
                    .getAuthPassword()), targetAddress.getPrivDESID(), new OctetString(targetAddress.getPrivPassword()));
        }
        return usmUser;
    }

    /**
     * The method disconnect the socket.
     */
    public void disconnect() {
        // Safe to call before any connect. A close failure is only logged.
        if (null != snmp) {
            try {
                snmp.close();
            } catch (IOException e) {
                Trace.logError("SNMPv3Provider.disconnect IOException", e.getMessage());
            }
        }
    }

    /**
     * The method gets explicit IP address.
     * 
     * @param targetAddress
     * @return
     */
    private String getExplicitIp(SNMPv3TargetAddress targetAddress) {
        String protocol = null;
        String port = null;
        // Missing or empty protocol and port default to UDP on 161, giving for example
        // "udp:<ip>/161".
        if (null != targetAddress.getProtocol() && !"".equals(targetAddress.getProtocol())) {
            protocol = targetAddress.getProtocol();
        } else {
            protocol = "udp";
        }

        if (null != targetAddress.getPort() && !"".equals(targetAddress.getPort())) {
            port = targetAddress.getPort();
        } else {
            port = "161";
        }

        return protocol + ":" + targetAddress.getIp() + "/" + port;
    }

    /**
     * The method sents PDU packet.
     * 
     * @param oidList
     * @param target
     * @param pduType
     * @param vbList
     * @return
     * @throws IOException
     */
    private ResponseEvent sentPDU(ArrayList<String> oidList, Target target, int pduType, List<VariableBinding> vbList) throws IOException {
        // Returns null when no target was built, instead of sending.
        if (null == target) {
            return null;
        }
       
        PDU pdu = null;
        // SNMPv3 targets need a ScopedPDU. Older versions use a plain PDU.
        if (SnmpConstants.version3 == target.getVersion()) {
            pdu = new ScopedPDU();
        } else {
            pdu = new PDU();
        }
        pdu.setType(pduType);
        // SET sends the caller's bindings with their values, and oidList is ignored. Every other
        // type sends one value-less binding per OID in oidList, and vbList is ignored.
        if (pduType == PDU.SET) {
        	pdu.addAll(vbList);
        } else {
        for (String oid : oidList) {
            pdu.add(new VariableBinding(new OID(oid)));
        }
        }

        // send a snmp packet
        return snmp.send(pdu, target);
    }

    /**
     * The method creates a ComonityTarget.
     * 
     * @param address
     * @param snmpVersion
     * @param community
     * @return
     */
    private CommunityTarget createCommunityTarget(Address address, String snmpVersion, String community) {
        // Create Target
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setAddress(address);
        // Community targets use a fixed two retries and a 2000 ms timeout. Secure targets take
        // theirs from the address.
        target.setRetries(2);
        target.setTimeout(2000);

        // Version names are matched ignoring case. Every accepted name except "v1" maps to
        // SNMPv2c, and any other name throws.
        int version = 0;
        if (snmpVersion.equalsIgnoreCase("v1")) {
            version = SnmpConstants.version1;
        } else if (snmpVersion.equalsIgnoreCase("v2")) {
            version = SnmpConstants.version2c;
        } else if (snmpVersion.equalsIgnoreCase("v1/v2")) {
            version = SnmpConstants.version2c;
        } else if (snmpVersion.equalsIgnoreCase("v1/v2 for IPv6")) {
            version = SnmpConstants.version2c;
        } else
            throw new UnsupportedOperationException("Unsupported SNMP version:" + snmpVersion);
        target.setVersion(version);
        return target;
    }

    /**
     * The method creates user target.
     * 
     * @param address
     * @param targetAddress
     * @return
     */
    private Target createSecureTarget(Address address, SNMPv3SecureTargetAddress targetAddress) {
        UserTarget userTarget = new UserTarget();
        userTarget.setVersion(SnmpConstants.version3);
        userTarget.setSecurityLevel(targetAddress.getSecureLevel());
        userTarget.setSecurityName(new OctetString(targetAddress.getSecurityName()));

        // Retries and timeout come from the address, unlike the fixed values for community
        // targets.
        userTarget.setRetries(targetAddress.getRetries());
        userTarget.setTimeout(targetAddress.getTimeoutMs());
        userTarget.setAddress(address);
        return userTarget;
    }

}
