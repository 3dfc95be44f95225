package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

/**
 * SNMPv3 Target Address Class
 * 
 */
public class SNMPv3TargetAddress
{
	
	/** protocol used - udp */
	String protocol = "udp";
	/** ip address of the agent */
	String ip;
	/** port on the agent where the requests are directed */
	String port = "161";
	/** SNMP version of the target address - v1 or v2c */
	String snmpVersion = "v1";
	/** list of varbinds/oids the reponse must contain */
	ArrayList<String> oid = new ArrayList<String>();
	/** SNMP comunity string */
	String comunity = "public";
	/** number of request retries */
	private int retries = 2;
	/** timeout on request */
	private long timeoutMs = 4000;
	/** PDU type of the request, GET by default */
	protected int pduType = PDU.GET;
	
	
	/**
	 * Constructor for the TargetAddress class
	 * 
	 * @param ip Ip address of the SNMP agent to be queried
	 */
	public SNMPv3TargetAddress(String ip,ArrayList<String> oid)
	{
		super();
		this.ip = ip;
		this.oid = oid;
	}
	
	/**
	 * Constructor for the TargetAddress class
	 * 
	 * @param protocol protocol used
	 * @param ip Ip address of the SNMP agent to be queried
	 */
	public SNMPv3TargetAddress(String protocol,String ip, ArrayList<String> oid)
	{
		super();
		this.protocol = protocol;
		this.ip = ip;
		this.oid = oid;
	}
	
	/**
	 * Constructor for the TargetAddress class
	 * 
	 * @param protocol protocol used
	 * @param ip Ip address of the SNMP agent to be queried
	 * @param version SNMP version of the target address - v1 or v2c
	 */
	public SNMPv3TargetAddress(String protocol,String ip,String version,ArrayList<String> oid)
	{
		super();
		this.protocol = protocol;
		this.ip = ip;
		this.snmpVersion = version;
		this.oid = oid;
	}
	
	/**
	 * Constructor for the TargetAddress class
	 * 
	 * @param protocol protocol used
	 * @param ip Ip address of the SNMP agent to be queried
	 * @param port port on the agent where the requests are directed
	 * @param version SNMP version of the target address - v1 or v2c
	 */
	public SNMPv3TargetAddress(String protocol,String ip,String port,String version,ArrayList<String> oid)
	{
		super();
		this.protocol = protocol;
		this.ip = ip;
		this.port = port;
		this.snmpVersion = version;
		this.oid = oid;
	}
	
	/**
	 * Constructor for the TargetAddress class
	 * 
	 * @param protocol protocol used
	 * @param ip Ip address of the SNMP agent to be queried
	 * @param port port on the agent where the requests are directed
	 * @param version SNMP version of the target address - v1 or v2c
	 * @param oid ArrayList of Oid's used for the request
	 * @param comunity SNMP community string
	 */
	public SNMPv3TargetAddress(String protocol,String ip,String port,String version,ArrayList<String> oid,String comunity)
	{
		super();
		this.protocol = protocol;
		this.ip = ip;
		this.port = port;
		this.snmpVersion = version;
		this.oid = oid;
		this.comunity = comunity;
	}

	/**
	 * 
	 * @return the Oid
	 */
	public ArrayList<String> getOid()
	{
		return oid;
	}

	/**
	 * 
	 * @param oid the Oid to set
	 */
	public void setOid(ArrayList<String> oid)
	{
		this.oid = oid;
	}
	
	public void addOid(String oid)
	{
		this.oid.add(oid);
	}

	/**
	 * @return the ip
	 */
	public String getIp()
	{
		return ip;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public String getPort()
	{
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(String port)
	{
		this.port = port;
	}

	/**
	 * @return the protocol
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * @return the version
	 */
	public String getSnmpVersion()
	{
		return snmpVersion;
	}

	/**
	 * @param version the version to set
	 */
	public void setSnmpVersion(String version)
	{
		this.snmpVersion = version;
	}

	/**
	 * @return the comunity
	 */
	public String getComunity()
	{
		return comunity;
	}

	/**
	 * @param comunity the comunity to set
	 */
	public void setComunity(String comunity)
	{
		this.comunity = comunity;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("protocol="+protocol);
		sb.append(",ip"+ip);
		sb.append(",port"+port);
		return sb.toString();
	}

	/**
	 * @return the pduType
	 */
	public int getPduType()
	{
		return pduType;
	}

	/**
	 * @param pduType the pduType to set
	 */
	public void setPduType(int pduType)
	{
		this.pduType = pduType;
	}

	/**
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * @param retries the retries to set
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @return the timeoutMs
	 */
	public long getTimeoutMs() {
		return timeoutMs;
	}

	/**
	 * @param timeoutMs the timeoutMs to set
	 */
	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

}
