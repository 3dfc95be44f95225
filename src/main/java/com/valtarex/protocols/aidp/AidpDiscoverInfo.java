package com.valtarex.protocols.aidp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

/**
 * This class contains the data returned by an appliance in response to a AIDP
 * discover request message.
 */
public class AidpDiscoverInfo
{
    private int m_nModel;
    MacAddress m_maAppliance;
    IpAddress m_ipaAppliance;
    IpAddress m_ipaSubnetMask;
    IpAddress m_ipaGateway;
    String m_szHostName = "";
    int m_nSupportedModes = MODE_STATIC_IPV4;
    int m_prefixLength = 64;
    
    public final static int MODE_STATIC_IPV4 = 1;
    public final static int MODE_DYNAMIC_IPV4 = 2;
    public final static int MODE_STATIC_IPV6 = 4;
    public final static int MODE_DYNAMIC_IPV6 = 8;

    /**
     * Create a AIDPDiscoverInfo objects.
     * 
     * @param nModel
     *            The AIDP model number.
     * @param maAppliance
     *            The appliance MAC-Address.
     * @param ipaAppliance
     *            The appliance IP-Address.
     * @param ipaSubnetMask
     *            The appliance Subnet Mask.
     * @param ipaGateway
     *            The appliance Default Gateway
     */
    
    public AidpDiscoverInfo(int nModel, MacAddress maAppliance,
            IpAddress ipaAppliance, IpAddress ipaSubnetMask, IpAddress ipaGateway)
    {
        m_nModel = nModel;
        m_maAppliance = maAppliance;
        m_ipaAppliance = ipaAppliance;
        m_ipaSubnetMask = ipaSubnetMask;
        m_ipaGateway = ipaGateway;
    }

    public AidpDiscoverInfo(int nModel, MacAddress maAppliance,
            IpAddress ipaAppliance, IpAddress ipaSubnetMask, IpAddress ipaGateway, String hostname, int prefixLength, int modes)
    {
        m_nModel = nModel;
        m_maAppliance = maAppliance;
        m_ipaAppliance = ipaAppliance;
        m_ipaSubnetMask = ipaSubnetMask;
        m_ipaGateway = ipaGateway;
        m_szHostName = hostname;
        m_nSupportedModes = modes;
        m_prefixLength = prefixLength;
    }

    /**
     * Get the AIDP model number.
     * 
     * @return appliance model
     */
    public int getModel()
    {
        return m_nModel;
    }

    /**
     * Get the appliance MAC-Address.
     * 
     * @return the MacAddress
     */
    public MacAddress getMacAddress()
    {
        return m_maAppliance;
    }

    /**
     * Get the appliance IP-Address.
     * 
     * @return the IpAddress
     */
    public IpAddress getIpAddress()
    {
        return m_ipaAppliance;
    }

    /**
     * Get the appliance Subnet Mask.
     * 
     * @return the subnet mask
     */
    public IpAddress getSubnetMask()
    {
        return m_ipaSubnetMask;
    }

    /**
     * Get the appliance Default Gateway.
     * 
     * @return the gateway
     */
    public IpAddress getGateway()
    {
        return m_ipaGateway;
    }
    
    /**
     * Get the appliance Host Name.
     * 
     * @return the hostname
     */
    public String getHostname()
    {
        return m_szHostName;
    }
    
    /**
     * Get the supported assign modes of the appliance.
     * 
     * @return nSupportedModes
     */
    public int getSupportedModes()
    {
        return m_nSupportedModes;
    }

    /**
     * Check whether the appliance supports static IPv4 assignment.
     * 
     * @return true if the mode is supported
     */
    public boolean isStaticIpv4Supported()
    {
        return ((m_nSupportedModes & MODE_STATIC_IPV4) == MODE_STATIC_IPV4);
    }

    public boolean isDyanmicIpv4Supported()
    {
        return ((m_nSupportedModes & MODE_DYNAMIC_IPV4) == MODE_DYNAMIC_IPV4);
    }

    public boolean isStaticIpv6Supported()
    {
        return ((m_nSupportedModes & MODE_STATIC_IPV6) == MODE_STATIC_IPV6);
    }

    public boolean isDyanmicIpv6Supported()
    {
        return ((m_nSupportedModes & MODE_DYNAMIC_IPV6) == MODE_DYNAMIC_IPV6);
    }    

    public void setNetworkPrefixLength(int prefixLength)
    {
    	m_prefixLength = prefixLength;
    }

    /**
     * Get the network prefix length of the appliance.
     * 
     * @return the prefix length
     */
    public int getNetworkPrefixLength()
    {
    	return m_prefixLength;
    }                    
}
