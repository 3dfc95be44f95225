/*
 * Holds the settings used to talk to one SNMP agent: its address, request timeout, retry count,
 * read and write communities, protocol version and SNMPv3 security parameters. Defaults come from
 * system properties, which are read once when the class is initialized and copied into each new
 * instance. The write community falls back to the read community until it is set. The SNMPv3
 * fields start as null and the version starts as v1. No setter validates its argument.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/**
 * A class which represents a Snmp Peer (agent). It holds address information
 * and the Snmp timeouts, retry logic and community strings.
 */
public class SnmpPeer 
{
  // default timeout for a request in milliseconds
  private static final int DEFAULT_TIMEOUT = Integer.parseInt(
      System.getProperty("SnmpPeer.DEFAULT_TIMEOUT", Integer.toString(8 * 1000))
  );
  
  // default retry attempt value
  public static final int DEFAULT_RETRIES = Integer.parseInt(
      System.getProperty("SnmpPeer.DEFAULT_RETRIES", Integer.toString(2))
  );
  
  /**
   * A non-numeric timeout or retry property makes parseInt throw during class initialization.
   * Changing any of these properties later has no effect on new peers.
   */
  public static final String DEFAULT_COMMUNITY = System.getProperty(
      "SnmpPeer.DEFAULT_COMMUNITY", "public"
  );

  /**
   * Each new peer starts from the defaults, which is 8000 ms unless the property overrides it. The
   * setters change only this instance.
   */
  private int m_nTimeout = DEFAULT_TIMEOUT;

  private int m_nRetryCount = DEFAULT_RETRIES;

  private String m_szCommunity = DEFAULT_COMMUNITY;
  
  // Use null to make it easy to tell when it was set
  private String m_szWriteCommunity = null;

  private InetAddress m_address;
  
  public enum enumSNMPversion {v1,v3};
  /**
   * The SNMPv3 fields below stay null until their setters run, even after the version is set to
   * v3.
   */
  private enumSNMPversion snmpVersion = enumSNMPversion.v1;
  
  public enum enumSNMPv3SecurityLevel
  {
	  // Communication without authentication and privacy.
	  noAuthNoPriv (1),
	  
	  // Authentication and without privacy.
	  authNoPriv (2),
	  
	  // Authentication and privacy.
	  authPriv (3);
	  /**
	   * The levels rank 1 to 3, rising as authentication and then privacy are added. getLevel is
	   * package-private.
	   */
	  private final int level;
	  
	  enumSNMPv3SecurityLevel(int level){
	  this.level  = level;
	  }
	  int getLevel(){
	  return level;
	  }
	  
  };
  private enumSNMPv3SecurityLevel v3SecurityLevel;
  public enum enumSNMPv3AuthType
  {
	  MD5,
	  SHA
  };
  
  public enum enumSNMPv3PrivType
  {
	  AES_128 ("AES_128"), 
	  AES_192 ("AES_192"), 
	  AES_256 ("AES_256"), 
	  DES ("DES");
	  
	  /**
	   * Each string equals its constant's identifier, so for every constant getName returns the
	   * same text as name().
	   */
	  private final String name;       

	  enumSNMPv3PrivType(String s) {
		  name = s;
	  }
	  String getName(){
		  return name;
	  }
  }
  
  private String v3UserName;
  private String v3SecurityName;
  private String v3AuthPassword;
  private String v3PrivPassword;
  private enumSNMPv3AuthType v3AuthType;
  private enumSNMPv3PrivType v3PrivType;

  public SnmpPeer(InetAddress address)
  {
    // The address is stored as given, including null.
    m_address = address;
  }

  public int getTimeout()
  {
    return m_nTimeout;
  }

  /**
   * No range check is made, so zero or negative values are stored unchanged.
   */
  public void setTimeout(int nTimeout)
  {
    m_nTimeout = nTimeout;
  }

  public int getRetryCount()
  {
    return m_nRetryCount;
  }

  public void setRetryCount(int nRetryCount)
  {
    m_nRetryCount = nRetryCount;
  }

  public String getCommunity()
  {
    return m_szCommunity;
  }

  public void setCommunity(String szCommunity)
  {
    m_szCommunity = szCommunity;
  }

  public String getWriteCommunity()
  {
	  // With no write community set, the read community is returned, for example "public". Setting
	  // the write community back to null restores this fallback.
	  if (m_szWriteCommunity !=null)
	  {
		  return m_szWriteCommunity;
	  }
	  
	  return m_szCommunity;
  }

  public void setWriteCommunity(String szCommunity)
  {
    m_szWriteCommunity = szCommunity;
  }

  public InetAddress getAddress()
  {
    return m_address;
  }

  public void setAddress(InetAddress address)
  {
    m_address = address;
  }
  
  public enumSNMPv3SecurityLevel getV3SecurityLevel() {
	return v3SecurityLevel;
  }

  public void setV3SecurityLevel(enumSNMPv3SecurityLevel v3SecurityLevel) {
		this.v3SecurityLevel = v3SecurityLevel;
  }

  public String getV3UserName() {
		return v3UserName;
  }

  public void setV3UserName(String v3UserName) {
		this.v3UserName = v3UserName;
  }

  public String getV3SecurityName() {
		return v3SecurityName;
  }

  public void setV3SecurityName(String v3SecurityName) {
		this.v3SecurityName = v3SecurityName;
  }

  public String getV3AuthPassword() {
		return v3AuthPassword;
  }

  public void setV3AuthPassword(String v3AuthPassword) {
		this.v3AuthPassword = v3AuthPassword;
  }

  public String getV3PrivPassword() {
		return v3PrivPassword;
  }

  public void setV3PrivPassword(String v3PrivPassword) {
		this.v3PrivPassword = v3PrivPassword;
  }

  public enumSNMPv3AuthType getV3AuthType() {
		return v3AuthType;
  }

  public void setV3AuthType(enumSNMPv3AuthType v3AuthType) {
		this.v3AuthType = v3AuthType;
  }

  public enumSNMPversion getSnmpVersion() {
	return snmpVersion;
  }

  public void setSnmpVersion(enumSNMPversion snmpVersion) {
		this.snmpVersion = snmpVersion;
  }

  public enumSNMPv3PrivType getV3PrivType() {
		return v3PrivType;
  }

  public void setV3PrivType(enumSNMPv3PrivType v3PrivType) {
		this.v3PrivType = v3PrivType;
  }
  
}
