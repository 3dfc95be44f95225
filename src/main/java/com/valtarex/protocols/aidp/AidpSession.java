package com.valtarex.protocols.aidp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.SnmpErrorStatus;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

//----------------------------------------------------------------------------------------------
//  AidpSession
//----------------------------------------------------------------------------------------------

/**
 * An AIDP Session
 */

public class AidpSession
{
    //==========================================================================================
    // Member Functions
    //==========================================================================================

    //------------------------------------------------------------------------------------------
    //
    //  AidpSesion
    //
    //------------------------------------------------------------------------------------------

    /**
     * An AIDP Session that sends to the broadcast address of the given subnet.
     * @param lSubnet An address within the subnet
     * @param lSubnetMask The subnet mask
     * @throws ExceptionInvalidArgument if the broadcast address is invalid
     */


    public AidpSession(long lSubnet, long lSubnetMask) throws ExceptionInvalidArgument
    {
        // Get the network address from the subnet address
        long lNetworkAddr = lSubnet & lSubnetMask;

        // Get the broadcast addresses
        long lBCastAddr             = (lNetworkAddr | ((~lSubnetMask) & 0xFFFFFFFFL));
        String szBCastAddr          = IpAddress.getString(lBCastAddr);

        // Convert the broadcast address
        try
        {
            m_iaAppliance = InetAddress.getByName(szBCastAddr);
        }
        catch(UnknownHostException e)
        {
            // The constructor throws instead of leaving the session without a target address.
            throw new ExceptionInvalidArgument("The address given is not valid");
        }

    }

    /**
     * Every send from this session goes to this address on Aidp.AIDP_PORT. That includes both
     * discovery and requests. It may be an appliance's unicast address, a broadcast address or a
     * multicast group.
     */
    public AidpSession(InetAddress iaAppliance)
    {
        super();

        // Store the address


        m_iaAppliance = iaAppliance;
    }

    //------------------------------------------------------------------------------------------
    //
    //  discover
    //
    //------------------------------------------------------------------------------------------

    /**
     * Discover all available appliances that respond to an AIDP Discover.
     *
     * @return List of AidpDiscoverInfo for each applicance that responded. Empty if no
     *          appliances responded
     * @throws IOException on error
     */

    public AidpDiscoverInfo[] discover()
        throws IOException
    {
        // Create socket that we will send message to the appliance

        Trace.logInfo("AIDP", "Creating the UDP socket for AIDP messages");

        // Uses an ephemeral local port. The read timeout applies to each receive, not to the
        // discovery as a whole.
        DatagramSocket socketMessage = new DatagramSocket();
        socketMessage.setSoTimeout(m_nAidpReadTimeout);

        Trace.logInfo("AIDP", "UDP socket successfully created");

        // Holds one entry per accepted reply. An appliance that answers twice appears twice.
        Vector vDiscoveredAppliances = new Vector();

        // Create the AIDP PDU header

        Trace.logInfo("AIDP:Discover:Tx", "Creating DISCOVER packet");

        ByteArrayOutputStream  baosMessage  = new ByteArrayOutputStream();
        DataOutputStream dosMessage  = new DataOutputStream(baosMessage);

        // Write the header

        int nSequenceTx = getNextSequence();
        // The record is only the FIELD_TERM byte, hence length 1. The packet is byte for byte what
        // createDiscoverPacket builds with bUseIpv6 false.
        dosMessage.writeByte(Aidp.SOH);             // SOH
        dosMessage.writeBytes("AIDP");             // Signature
        dosMessage.writeShort(nSequenceTx);         // Sequence
        dosMessage.writeByte(Aidp.DISCOVER_REQUEST); // Command ID

        // Write the DiscoverInfo Record
        // This record contains only end of file marker

        dosMessage.writeInt(1);                     // Length
        dosMessage.writeByte(Aidp.FIELD_TERM);      // End of File
        dosMessage.writeByte(Aidp.TERMINATOR);      // End of PDU

        // Create the UDP packet
        byte abyTxPktData[]     = baosMessage.toByteArray();
        DatagramPacket pktTx    = new DatagramPacket(abyTxPktData, abyTxPktData.length, m_iaAppliance, Aidp.AIDP_PORT);

        // Send the discover message

        Trace.logInfo("AIDP:Discover:Tx", "Sending AIDP DISCOVER message");

        // On a send failure the socket is closed before the exception is rethrown.
        try
        {
            // Send the UDP messag
            socketMessage.send(pktTx);

        }
        catch(IOException ioe)
        {
            // Log the error
            Trace.logError("AIDP:Discover:Tx","IOException on send: " + ioe.getMessage(), ioe);

            // Close the socket
            socketMessage.close();

            throw ioe;
        }

        Trace.logInfo("AIDP:Discover:Tx", "Sent AIDP DISCOVER message");

        // Receive message from the appliance

        while(true)
        {
            // Wait for the UDP response

            byte abyRxPktData[] = new byte[Aidp.MAX_SIZE];

            // The loop ends only when one receive waits the full timeout with nothing arriving.
            // Every datagram restarts the wait, whether it is AIDP or not. The result is whatever
            // was collected, possibly an empty array.
            DatagramPacket pktRx;

            try
            {
                Trace.logInfo("AIDP:Discover:Rx", "Receive Datagram (wait " + m_nAidpReadTimeout + " sec)");

                // Create the UDP packet
                pktRx   = new DatagramPacket(abyRxPktData, Aidp.MAX_SIZE, m_iaAppliance, Aidp.AIDP_PORT);

                // Receive the UDP packet

                socketMessage.receive(pktRx);

            }
            catch(InterruptedIOException ex)
            {
                Trace.logInfo("AIDP:Discover:Rx", "No data received within timeout");

                // Create the response list to return
                AidpDiscoverInfo aadi[] = new AidpDiscoverInfo[vDiscoveredAppliances.size()];

                // The copy keeps the order in which replies were received.
                for ( int n = 0; n < vDiscoveredAppliances.size(); n++ )
                {
                    AidpDiscoverInfo adi  = (AidpDiscoverInfo) vDiscoveredAppliances.elementAt(n);
                    aadi[n]             = adi;
                }

                // Close the socket
                socketMessage.close();

                // Return the list

                return aadi;

            }
            catch(IOException ex)
            {
                // Log the error
                Trace.logError("AIDP:Discover:Rx", "IOException=" + ex.getMessage());

                // Close the socket
                socketMessage.close();

                // Rethrow the exception
                throw ex;
            }

            Trace.logInfo("AIDP:Discover:Rx", "Received a datagram packet");


            // Get the data packet

            try
            {
                byte abyRxData[] = pktRx.getData();

                ByteArrayInputStream in = new ByteArrayInputStream(abyRxData);
                DataInputStream disPdu  = new DataInputStream(in);

                // Get the SOH

                byte bySoh = disPdu.readByte();

                if ( bySoh != Aidp.SOH )
                {
                    Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (No SOH)");

                    // Datagrams that do not match are skipped without ending discovery.
                    continue;
                }

                // Get the signature

                byte abySignature[] = new byte[Aidp.SIGNATURE_FIELD_LENGTH];

                disPdu.readFully(abySignature, 0, Aidp.SIGNATURE_FIELD_LENGTH);

                String szSignature = new String(abySignature);

                // The comparison ignores case, so lower-case "aidp" also passes.
                if ( !szSignature.equalsIgnoreCase("AIDP") )
                {
                    Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Signature)");

                    continue;
                }

                // Get the sequence

                int nSequenceRx = disPdu.readUnsignedShort();

                // Only replies echoing this discover's sequence number are kept, which drops
                // answers to any earlier discover.
                if ( nSequenceRx != nSequenceTx )
                {
                    Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Sequence)");

                    continue;
                }

                // Get the command

                int nCommandID = disPdu.readUnsignedByte();

                if ( nCommandID != Aidp.DISCOVER_REPLY )
                {
                    Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Command ID)");

                    continue;
                }

                // Get the length

                int nLength = disPdu.readInt();

                // Parse out the fields

                int nModel              = 0;
                // Fields missing from a reply stay 0 or null in the resulting AidpDiscoverInfo.
                MacAddress maAppliance  = null;
                IpAddress ipaAppliance  = null;

                IpAddress ipaSubnetMask = null;
                IpAddress ipaGateway    = null;

                while(true)
                {
                    // Get the tag

                    int nFieldID = disPdu.readUnsignedByte();

                    // End of record, break out of loop

                    if ( nFieldID == Aidp.FIELD_TERM )
                        break;

                    // Model
                    else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_MODEL )
                    {
                        // The model is always read as two bytes, whatever length is declared.
                        nLength = disPdu.readUnsignedShort();

                        nModel = disPdu.readUnsignedShort();
                    }
                    // Client MAC Address
                    else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_MAC_ADDRESS )
                    {
                        nLength = disPdu.readUnsignedShort();

                        // A wrong length throws. The catch at the end of the loop logs it and
                        // drops the whole reply, and discovery goes on waiting.
                        if ( nLength != 6 )
                            throw new ExceptionRequestFailed("Bad MAC Address Length");

                        byte abyMac[] = new byte[6];

                        disPdu.readFully(abyMac);

                        maAppliance = new MacAddress(abyMac);
                    }
                    // Client IP Address
                    else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_IP_ADDRESS )
                    {
                        nLength = disPdu.readUnsignedShort();

                        // Only a 4-byte IPv4 address is accepted on this path.
                        if ( nLength != 4 )
                            throw new ExceptionRequestFailed("Bad IP Address Length");

                        byte abyAddr[] = new byte[4];

                        disPdu.readFully(abyAddr);

                        ipaAppliance = new IpAddress(abyAddr);
                    }
                    // Client Subnet Mask
                    else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_SUBNET_MASK )
                    {
                        nLength = disPdu.readUnsignedShort();

                        if ( nLength != 4 )
                            throw new ExceptionRequestFailed("Bad Subnet Address Length");

                        byte abyAddr[] = new byte[4];

                        disPdu.readFully(abyAddr);

                        ipaSubnetMask = new IpAddress(abyAddr);
                    }
                    // Geteway
                    else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_GATEWAY )
                    {
                        nLength = disPdu.readUnsignedShort();

                        if ( nLength != 4 )
                            throw new ExceptionRequestFailed("Bad Gateway Length");

                        byte abyAddr[] = new byte[4];

                        disPdu.readFully(abyAddr);

                        ipaGateway = new IpAddress(abyAddr);
                    }
                    else
                    {
                        // Skip unknown field

                        Trace.logInfo("AIDP:Discover:Rx", "Received Unknown Field " + nFieldID);

                        nLength = disPdu.readUnsignedShort();

                        // Unknown tags are skipped by their declared length, so added reply fields
                        // do not stop parsing.
                        disPdu.skipBytes(nLength);
                    }
                }

                // Create the applaince stats item

                AidpDiscoverInfo adi =
                    new AidpDiscoverInfo(
                            nModel,
                            maAppliance,
                            ipaAppliance,
                            ipaSubnetMask,
                            ipaGateway);

                // Add the appliance to the vector

                vDiscoveredAppliances.addElement(adi);

            }
            catch(Exception ex)
            {
                // Log the error

                Trace.logInfo("AIDP:Discover:Rx", "Error processing receive packet :" + ex.getMessage());
            }
        }
    }

    

    //--------------------------------------------------------------------------------------------
    //
    //  discoverIPv6
    //
    //--------------------------------------------------------------------------------------------

    /**
     * Discover unconfigured IPv6 appliances that respond to an AIDP Discover.
     * Only appliances reporting a zero IP address are returned.
     * 
     * @return List of AidpDiscoverInfo for each applicance that responded. Empty if no
     *          appliances responded
     * @throws IOException on error
     */
    public AidpDiscoverInfo[] discoverIPV6() throws IOException
    {
        Trace.logInfo("AIDP", "discoverIPV6: trying to find Unconfigured addresses");
        // A null prefix sends only the protocol field. It keeps only replies whose IP address is
        // the zero address, meaning unconfigured appliances.
        return discoverIPV6(null, 0);
    } // discoverIPV6
    
    
    //--------------------------------------------------------------------------------------------
    //
    //  discoverIPV6
    //
    //--------------------------------------------------------------------------------------------

    /**
     * Discover IPv6 appliances that respond to an AIDP Discover.
     *
     * @return List of AidpDiscoverInfo for each applicance that responded. Empty if no
     *          appliances responded
     * @throws IOException on error
     */
    public AidpDiscoverInfo[] discoverIPV6(InetAddress netPrefix, int netPrefixLen) throws IOException
    {
        Trace.logInfo("AIDP", "discoverIPV6: Creating the multicast UDP socket for AIDP messages");

        // The socket is bound to AIDP_PORT, so any datagram reaching that port is read here.
        // decodeDiscoverPacket keeps only a DISCOVER_REPLY carrying this sequence number.
        MulticastSocket mSocket = new MulticastSocket(Aidp.AIDP_PORT);

        //Set the Time to Live (hops) the packet can travel before being discarded
        mSocket.setTimeToLive(m_nTTL);
        // Each receive waits up to m_nMulticastTimeout milliseconds. As in discover(), every
        // arriving datagram restarts the wait.
        mSocket.setSoTimeout(m_nMulticastTimeout);
        
        Trace.logInfo("AIDP", "discoverIPV6: multicast UDP socket successfully created");

        List<AidpDiscoverInfo> vDiscoveredAppliances = new LinkedList<AidpDiscoverInfo>();

        // Create the AIDP PDU header

        int nSequenceTx = getNextSequence();
        DatagramPacket pktTx = createDiscoverPacket(nSequenceTx, true, netPrefix, netPrefixLen);       

        // Send the discover message

        Trace.logInfo("AIDP:Discover:Tx", "discoverIPV6: Sending AIDP DISCOVER message");

        // The finally block closes the multicast socket on every exit: the timeout return, a
        // receive error or a send error.
        try
        {
            // Send the UDP messag
            mSocket.send(pktTx);
            Trace.logInfo("AIDP:Discover:Tx", "discoverIPV6: Sent AIDP DISCOVER message");

            // Receive message from the appliance
            while ( true )
            {
                // Wait for the UDP response
                byte abyRxPktData[] = new byte[Aidp.MAX_SIZE];

                DatagramPacket pktRx;
                
                try
                {
                    // Create the UDP packet
                    pktRx = new DatagramPacket(abyRxPktData, Aidp.MAX_SIZE);
                    
                    // Receive the UDP packet  
                    mSocket.receive(pktRx);
                    Trace.logInfo("AIDP:DiscoverV6:Rx", "Received Datagram (wait " + m_nAidpReadTimeout + " sec)");
                }
                catch( SocketTimeoutException ex )
                {
                    Trace.logInfo("AIDP:DiscoverV6:Rx", "No data received within timeout");

                    // Create the response list to return
                    return vDiscoveredAppliances.toArray(new AidpDiscoverInfo[0]);
                }
                catch(IOException ex)
                {
                    // Log the error
                    Trace.logError("AIDP:DiscoverV6:Rx", "IOException=" + ex.getMessage());

                    // Rethrow the exception
                    throw ex;
                }

                // Decode the packet
                AidpDiscoverInfo adi = decodeDiscoverPacket(pktRx, nSequenceTx);
                // A null result means a foreign or malformed datagram, which is skipped.
                if ( null != adi )
                {
                    // Without a prefix, only zero-address replies are kept. With a prefix, only
                    // replies whose address is not the zero address are kept. Replies from the
                    // other group are dropped without a log entry.
                    if ((netPrefix == null) && adi.getIpAddress().isZeroAddress())
                    {
                        vDiscoveredAppliances.add(adi);
                    }
                    else if ((netPrefix != null) && !adi.getIpAddress().isZeroAddress())
                    {
                        vDiscoveredAppliances.add(adi);
                    }
                }
            } // while
        }
        catch(IOException ioe)
        {
            // Log the error
            Trace.logError("AIDP:Discover:Tx","IOException on send: " + ioe.getMessage(), ioe);
            throw ioe;
        }
        finally
        {
            // Close the socket
            mSocket.close();
        }
    } // discoverIPV6
    
    
    /**
     * Builds a DISCOVER request addressed to m_iaAppliance on AIDP_PORT. With bUseIpv6 false, the
     * record is just FIELD_TERM and netPrefix is ignored. With it true, the record holds the
     * protocol field, plus the prefix and its length when netPrefix is not null.
     */
    public DatagramPacket createDiscoverPacket( int seqNo, boolean bUseIpv6, InetAddress netPrefix, int netPrefixLen ) throws IOException
    {
        // Create the AIDP PDU header

        Trace.logInfo("AIDP:Discover:Tx", "createDiscoverPacket: Creating DISCOVER packet");

        ByteArrayOutputStream  baosMessage  = new ByteArrayOutputStream();
        DataOutputStream dosMessage  = new DataOutputStream(baosMessage);

        // Write the header
        dosMessage.writeByte(Aidp.SOH);             // SOH
        dosMessage.writeBytes("AIDP");             // Signature
        dosMessage.writeShort(seqNo);         // Sequence
        dosMessage.writeByte(Aidp.DISCOVER_REQUEST); // Command ID

        if (bUseIpv6)
        {
            if ( null != netPrefix )
            {
                // The record length counts the tag, 2-byte length and value of each field plus the
                // FIELD_TERM byte. That is protocol 1+2+2, prefix 1+2+16, prefix length 1+2+1 and
                // terminator 1, for 29 in total. Without a prefix it is 5+1 = 6. The PDU
                // TERMINATOR is not counted.
                dosMessage.writeInt((1 + 2 + 2) + (1 + 2 + 16) + (1 + 2 + 1) + 1); // Length   
            }
            else
            {
                dosMessage.writeInt((1 + 2 + 2) + 1); // Length   
            }
            
            // tag = 1 : KeyCode field
            dosMessage.writeByte(Aidp.DISCOVER_REQUEST_FIELD_PROTOCOL);
            dosMessage.writeShort(2); // tag length
            dosMessage.writeByte(1);
            dosMessage.writeByte(8);   // IPv6 Discover
            
            if ( null != netPrefix )
            {
                // tag = 2 : DeviceIp field
                dosMessage.writeByte(Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX);
                dosMessage.writeShort(16); // tag length
                // The declared length of 16 and the record length above both assume an IPv6
                // netPrefix. A 4-byte IPv4 address would leave the record shorter than its stated
                // lengths.
                dosMessage.write(netPrefix.getAddress());
                
                // tag = 3 : NetworkPrefixLength field
                dosMessage.writeByte(Aidp.DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH);               
                dosMessage.writeShort(1); // tag length
                // Only the low 8 bits of netPrefixLen are sent, which fits the range 0 to 128.
                dosMessage.writeByte((byte)netPrefixLen);               
            }
            
            dosMessage.writeByte(Aidp.FIELD_TERM); // end of file
        }
        else
        {
            // Write the DiscoverInfo Record
            // This record contains only end of file marker
            dosMessage.writeInt(1);                     // Length
            dosMessage.writeByte(Aidp.FIELD_TERM);      // End of File
        }

        dosMessage.writeByte(Aidp.TERMINATOR);      // End of PDU

        // Create the UDP packet
        byte abyTxPktData[]     = baosMessage.toByteArray();
        return new DatagramPacket(abyTxPktData, abyTxPktData.length, m_iaAppliance, Aidp.AIDP_PORT);
    } // createDiscoverPacket
    
    
    /**
     * Parses one datagram as a DISCOVER_REPLY for sequence seqNo. It returns null when the SOH,
     * signature, sequence or command does not match, and when any field is malformed. The
     * exception is logged, not thrown.
     */
    public AidpDiscoverInfo decodeDiscoverPacket( DatagramPacket pktRx, int seqNo )
    {
        Trace.logInfo("AIDP:decodeDiscoverPacket", "Received a datagram packet");


        // Get the data packet
        AidpDiscoverInfo adi = null;

        try
        {
            byte abyRxData[] = pktRx.getData();

            ByteArrayInputStream in = new ByteArrayInputStream(abyRxData);
            DataInputStream disPdu  = new DataInputStream(in);

            // Get the SOH
            byte bySoh = disPdu.readByte();

            if ( bySoh != Aidp.SOH )
            {
                Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (No SOH)");
                return adi;
            }

            // Get the signature
            byte abySignature[] = new byte[Aidp.SIGNATURE_FIELD_LENGTH];
            disPdu.readFully(abySignature, 0, Aidp.SIGNATURE_FIELD_LENGTH);

            String szSignature = new String(abySignature);
            if ( !szSignature.equalsIgnoreCase("AIDP") )
            {
                Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Signature)");
                return adi;
            }

            // Get the sequence
            int nSequenceRx = disPdu.readUnsignedShort();
            if ( nSequenceRx != seqNo )
            {
                Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Sequence)");
                return adi;
            }

            // Get the command
            int nCommandID  = disPdu.readUnsignedByte();
            if ( nCommandID != Aidp.DISCOVER_REPLY )
            {
                Trace.logInfo("AIDP:Discover:Rx", "Packet is not AIDP (Bad Command ID)");
                return adi;
            }

            // Get the length
            int nLength = disPdu.readInt();

            // Parse out the fields
            int nModel              = 0;
            MacAddress maAppliance  = null;
            IpAddress ipaAppliance  = null;

            IpAddress ipaSubnetMask = null;
            IpAddress ipaGateway    = null;

            String hostName = null;
            // A reply without a supported-modes field is treated as static IPv4 only.
            int nSupportedModes = AidpDiscoverInfo.MODE_STATIC_IPV4;

            while(true)
            {
                // Get the tag
                int nFieldID = disPdu.readUnsignedByte();

                // End of record
                if ( nFieldID == Aidp.FIELD_TERM )
                {
                    // A host name selects the extended constructor. Without one, the extended form
                    // is still used, with an empty name, when the modes differ from static IPv4.
                    // Otherwise the IPv4-only form is used.
                    if ( null != hostName )
                    {
                        adi = new AidpDiscoverInfo(nModel, maAppliance, ipaAppliance, ipaSubnetMask, ipaGateway, hostName, 64, nSupportedModes);
                    }
                    else if ( nSupportedModes != AidpDiscoverInfo.MODE_STATIC_IPV4 )
                    {
                        adi = new AidpDiscoverInfo(nModel, maAppliance, ipaAppliance, ipaSubnetMask, ipaGateway, "", 64, nSupportedModes);                        
                    }
                    else
                    {
                        adi = new AidpDiscoverInfo(nModel, maAppliance, ipaAppliance, ipaSubnetMask, ipaGateway);                        
                    }
                    break;
                }

                // Model
                if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_MODEL )
                {
                    nLength = disPdu.readUnsignedShort();
                    nModel = disPdu.readUnsignedShort();
                }
                // Client MAC Address
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_MAC_ADDRESS )
                {
                    nLength = disPdu.readUnsignedShort();
                    if ( nLength != 6 )
                    {
                        throw new ExceptionRequestFailed("Bad MAC Address Length");
                    }

                    byte abyMac[] = new byte[6];
                    disPdu.readFully(abyMac);
                    maAppliance = new MacAddress(abyMac);
                }
                // Client IP Address
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_IP_ADDRESS )
                {
                    nLength = disPdu.readUnsignedShort();
                    // Unlike discover(), this accepts both 4-byte and 16-byte addresses. The
                    // subnet mask and gateway must still be 4 bytes.
                    if ( nLength != 4 && nLength != 16 )
                    {
                        throw new ExceptionRequestFailed("Bad IP Address Length");
                    }

                    byte abyAddr[] = new byte[nLength];
                    disPdu.readFully(abyAddr);
                    ipaAppliance = new IpAddress(abyAddr);
                }
                // Client Subnet Mask
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_SUBNET_MASK )
                {
                    nLength = disPdu.readUnsignedShort();
                    if ( nLength != 4 )
                    {
                        throw new ExceptionRequestFailed("Bad Subnet Address Length");
                    }

                    byte abyAddr[] = new byte[4];
                    disPdu.readFully(abyAddr);
                    ipaSubnetMask = new IpAddress(abyAddr);
                }
                // Geteway
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_GATEWAY )
                {
                    nLength = disPdu.readUnsignedShort();
                    if ( nLength != 4 )
                    {
                        throw new ExceptionRequestFailed("Bad Gateway Length");
                    }

                    byte abyAddr[] = new byte[4];
                    disPdu.readFully(abyAddr);
                    ipaGateway = new IpAddress(abyAddr);
                }
                // Host Name
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_HOSTNAME )
                {
                    nLength = disPdu.readUnsignedShort();
                    // The name may be 0 to 65535 bytes long and is decoded with the platform
                    // default charset.
                    byte[] abyHostName = new byte[nLength];
                    disPdu.readFully(abyHostName);
                    hostName = new String(abyHostName);
                }
                // Supported Modes
                else if ( nFieldID == Aidp.DISCOVER_REPLY_FIELD_SUPPORTED_MODES )
                {
                    nLength = disPdu.readUnsignedShort();
                    // Exactly one byte is consumed, whatever length is declared.
                    nSupportedModes = disPdu.readByte();
                }
                else
                {
                    // Skip unknown field
                    Trace.logInfo("AIDP:Discover:Rx", "Received Unknown Field " + nFieldID);

                    nLength = disPdu.readUnsignedShort();
                    disPdu.skipBytes(nLength);
                }
            }
        }
        catch(Exception ex)
        {
            // Log the error
            Trace.logInfo("AIDP:decodeDiscoverPacket:Rx", "Error processing receive packet :" + ex.getMessage());
            return null;
        }

        return adi;
    } // decodeDiscoverPacket


    //------------------------------------------------------------------------------------------
    //
    //  testIpConfiguration
    //
    //------------------------------------------------------------------------------------------

    /**
     * Test IP configuration on the appliance
     *
     * @param adi The discovery info for the appliance to test
     * @return AIDP_STATUS_ code
     */

    public int testIpConfiguration(AidpDiscoverInfo adi)
    {
        // A null MAC, IP, subnet mask or gateway throws a NullPointerException. That exception is
        // not caught here and reaches the caller. Field lengths come from the returned byte
        // arrays.
        try
        {
            // Create the TEST-IP record request data

            Trace.logInfo("AIDP:Test-IP", "Creating TEST-IP record data");

            ByteArrayOutputStream  baosRecordData   = new ByteArrayOutputStream();
            DataOutputStream       dosRecordData    = new DataOutputStream(baosRecordData);

            // Write the MAC address field
            dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_MAC_ADDRESS); // Tag
            byte abyMacAddress[] = adi.getMacAddress().getBytes();  // MAC ADDRESS Value
            dosRecordData.writeShort(abyMacAddress.length);         // MAC Address Length
            dosRecordData.write(abyMacAddress);                     // MAC Address field

            // Write the IP address field
            dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_IP_ADDRESS); // Tag
            byte abyIpAddress[] = adi.getIpAddress().getBytes();    // IP ADDRESS Value
            dosRecordData.writeShort(abyIpAddress.length);          // IP Address Length
            dosRecordData.write(abyIpAddress);                      // IP Address field

            // Write the subnet mask
            dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
            byte abySubnetMask[] = adi.getSubnetMask().getBytes();  // Subnet Mask Value
            dosRecordData.writeShort(abySubnetMask.length);         // Subnet Mask Length
            dosRecordData.write(abySubnetMask);                     // Subnet Mask field

            // Write the gateway address
            dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_GATEWAY); // Tag
            byte abyGateway[] = adi.getGateway().getBytes();        // Gateway Value
            dosRecordData.writeShort(abyGateway.length);            // Gateway Length
            dosRecordData.write(abyGateway);                        // Gateway field

            // Write the end of file marker
            dosRecordData.writeByte(Aidp.FIELD_TERM);     // End of Record


            // Get the byte array of the record data
            byte[] abyTxRecordData = baosRecordData.toByteArray();

            // Send the request to the appliance
            Trace.logInfo("AIDP:Test-IP", "Sending AIDP TEST-IP request");
            // The request goes over unicast. After three failed attempts it surfaces as
            // ExceptionNoValue.
            byte[] abyRxRecordData = request(Aidp.TEST_IP_REQUEST, abyTxRecordData, false);
            Trace.logInfo("AIDP:Test-IP", "Received Reply");


            // Parse the response

            ByteArrayInputStream in      = new ByteArrayInputStream(abyRxRecordData);
            DataInputStream disRecordData    = new DataInputStream(in);

            int nErrorStatus;

            // Default the status (bad reply)
            nErrorStatus = 4097;

            // Parsing stops at the first status field or at FIELD_TERM. If FIELD_TERM comes first,
            // 4097 is returned. A record with neither ends in an EOFException, which returns 4098.
            while(true)
            {
                // Get the field tag
                int nFieldID = disRecordData.readUnsignedByte();

                // End of record
                if ( nFieldID == Aidp.FIELD_TERM )
                    break;

                // Status Field

                if ( nFieldID == Aidp.TEST_IP_REPLY_FIELD_STATUS )
                {
                    // The status is always read as two bytes. The declared length is not checked.
                    int nLength     = disRecordData.readUnsignedShort();
                    nErrorStatus    = disRecordData.readUnsignedShort();
                    break;
                }

                // Skip unknown fields
                else
                {
                    // Skip unknown field
                    Trace.logInfo("AIDP:Test-IP", "Received Unknown Field " + nFieldID);

                    int nLength = disRecordData.readUnsignedShort();

                    disRecordData.skipBytes(nLength);
                }
            }

            // Return the status

            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + nErrorStatus);

            return nErrorStatus;
        }
        catch(ExceptionNoValue e)
        {
            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + "REQUEST_TIMEOUT");

            // 4096, 4097 and 4098 are the codes this class logs as REQUEST_TIMEOUT, bad reply and
            // IO_ERROR.
            return 4096;
        }
        catch(IOException e)
        {
            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + "IO_ERROR");

            return 4098;
        }
    }
    
    /**
     * Test IP configuration on the appliance
     *
     * @param mode Bit mask of the addressing modes to test
     * @param adi The discovery info for the appliance to test
     * @return AIDP_STATUS_ code
     */

    public int testIpConfiguration(int mode, AidpDiscoverInfo adi)
    {
        // Which fields are sent depends on the mode bits. The IP address and gateway go out for
        // static IPv4 or static IPv6. The assign-modes field goes out for any mode except static
        // IPv4 alone. With only MODE_STATIC_IPV4 set, the record equals that of the
        // single-argument overload. With no known bit set, only the MAC field is sent.
        try
        {
            // Create the TEST-IP record request data

            Trace.logInfo("AIDP:Test-IP", "Creating TEST-IP record data");

            ByteArrayOutputStream  baosRecordData   = new ByteArrayOutputStream();
            DataOutputStream       dosRecordData    = new DataOutputStream(baosRecordData);

            // Write the MAC address field
            dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_MAC_ADDRESS); // Tag
            byte abyMacAddress[] = adi.getMacAddress().getBytes();  // MAC ADDRESS Value
            dosRecordData.writeShort(abyMacAddress.length);         // MAC Address Length
            dosRecordData.write(abyMacAddress);                     // MAC Address field

            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                // Write the IP address field
                dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_IP_ADDRESS); // Tag
                byte abyIpAddress[] = adi.getIpAddress().getBytes();    // IP ADDRESS Value
                dosRecordData.writeShort(abyIpAddress.length);          // IP Address Length
                dosRecordData.write(abyIpAddress);                      // IP Address field
            }

            // Static IPv4 wins. If it is set together with an IPv6 bit, the 4-byte mask goes out
            // and the prefix length does not.
            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 )
            {
                // Write the subnet mask
                dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
                byte abySubnetMask[] = adi.getSubnetMask().getBytes();  // Subnet Mask Value
                dosRecordData.writeShort(abySubnetMask.length);         // Subnet Mask Length
                dosRecordData.write(abySubnetMask);                     // Subnet Mask field
            }
            else if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 || (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6 )
            {
                dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
                dosRecordData.writeShort(1);          // Field Length
                // For IPv6 modes the subnet-mask tag carries a 1-byte prefix length, and only its
                // low 8 bits are sent.
                dosRecordData.writeByte((byte)adi.getNetworkPrefixLength());               // Network Prefix Length
            }

            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                // Write the gateway address
                dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_GATEWAY); // Tag
                byte abyGateway[] = adi.getGateway().getBytes();        // Gateway Value
                dosRecordData.writeShort(abyGateway.length);            // Gateway Length
                dosRecordData.write(abyGateway);                        // Gateway field
            }

            if ( (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV4) == AidpDiscoverInfo.MODE_DYNAMIC_IPV4 || (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                dosRecordData.writeByte(Aidp.TEST_IP_REQUEST_FIELD_ASSIGN_MODES); // Tag
                dosRecordData.writeShort(1);         // Field Length    
                // Only the low 8 bits of mode reach the appliance.
                dosRecordData.writeByte((byte)mode);                 // Mode
            }
            
            // Write the end of file marker
            dosRecordData.writeByte(Aidp.FIELD_TERM);     // End of Record

            // Get the byte array of the record data
            byte[] abyTxRecordData = baosRecordData.toByteArray();

            // Send the request to the appliance
            Trace.logInfo("AIDP:Test-IP", "Sending AIDP TEST-IP request");
            byte[] abyRxRecordData = null;
            // Any IPv6 bit sends through a multicast socket bound to AIDP_PORT. IPv4-only modes
            // use an ephemeral unicast socket.
            if ( ((mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6) || ((mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6) )
            {
                abyRxRecordData = request(Aidp.TEST_IP_REQUEST, abyTxRecordData, true);
            }
            else
            {
                abyRxRecordData = request(Aidp.TEST_IP_REQUEST, abyTxRecordData, false);                
            }
            Trace.logInfo("AIDP:Test-IP", "Received Reply");


            // Parse the response

            ByteArrayInputStream in      = new ByteArrayInputStream(abyRxRecordData);
            DataInputStream disRecordData    = new DataInputStream(in);

            int nErrorStatus;

            // Default the status (bad reply)
            nErrorStatus = 4097;

            // The reply rules match the single-argument overload: first status or FIELD_TERM ends
            // the loop, and the default is 4097.
            while(true)
            {
                // Get the field tag
                int nFieldID = disRecordData.readUnsignedByte();

                // End of record
                if ( nFieldID == Aidp.FIELD_TERM )
                {
                    break;
                }
                // Status Field
                else if ( nFieldID == Aidp.TEST_IP_REPLY_FIELD_STATUS )
                {
                    int nLength     = disRecordData.readUnsignedShort();
                    nErrorStatus    = disRecordData.readUnsignedShort();
                    break;
                }
                // Skip unknown fields
                else
                {
                    // Skip unknown field
                    Trace.logInfo("AIDP:Test-IP", "Received Unknown Field " + nFieldID);

                    int nLength = disRecordData.readUnsignedShort();

                    disRecordData.skipBytes(nLength);
                }
            }

            // Return the status
            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + nErrorStatus);

            return nErrorStatus;
        }
        catch(ExceptionNoValue e)
        {
            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + "REQUEST_TIMEOUT");

            return 4096;
        }
        catch(IOException e)
        {
            Trace.logInfo("AIDP:Test-IP", "Returned Status=" + "IO_ERROR");

            return 4098;
        }
    }
    

    //------------------------------------------------------------------------------------------
    //
    //  setIpConfiguration
    //
    //------------------------------------------------------------------------------------------

    /**
     * Set IP configuration on the appliance.
     * <p><b>WARNING</b> The appliance will reboot.
     *
     * @param adi The discovery info for the appliance to configure
     * @return AIDP_STATUS_ code
     */

    public int setIpConfiguration(AidpDiscoverInfo adi)
    {
        // The record layout is that of testIpConfiguration(AidpDiscoverInfo), with SET_IP tags. A
        // null field likewise throws NullPointerException to the caller.
        try
        {
            // Create the SET-IP record request data

            Trace.logInfo("AIDP:Set-IP", "Creating SET-IP record data");

            ByteArrayOutputStream  baosRecordData   = new ByteArrayOutputStream();
            DataOutputStream       dosRecordData    = new DataOutputStream(baosRecordData);

            // Write the MAC address field
            dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_MAC_ADDRESS); // Tag
            byte abyMacAddress[] = adi.getMacAddress().getBytes();  // MAC ADDRESS Value
            dosRecordData.writeShort(abyMacAddress.length);         // MAC Address Length
            dosRecordData.write(abyMacAddress);                     // MAC Address field

            // Write the IP address field
            dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_IP_ADDRESS); // Tag
            byte abyIpAddress[] = adi.getIpAddress().getBytes();    // IP ADDRESS Value
            dosRecordData.writeShort(abyIpAddress.length);          // IP Address Length
            dosRecordData.write(abyIpAddress);                      // IP Address field

            // Write the subnet mask
            dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
            byte abySubnetMask[] = adi.getSubnetMask().getBytes();  // Subnet Mask Value
            dosRecordData.writeShort(abySubnetMask.length);         // Subnet Mask Length
            dosRecordData.write(abySubnetMask);                     // Subnet Mask field

            // Write the gateway address
            dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_GATEWAY); // Tag
            byte abyGateway[] = adi.getGateway().getBytes();        // Gateway Value
            dosRecordData.writeShort(abyGateway.length);            // Gateway Length
            dosRecordData.write(abyGateway);                        // Gateway field

            // Write the end of file marker
            dosRecordData.writeByte(Aidp.FIELD_TERM);               // End of Record


            // Get the byte array of the record data
            byte[] abyTxRecordData = baosRecordData.toByteArray();

            // Send the request to the appliance
            Trace.logInfo("AIDP:Set-IP", "Sending AIDP SET-IP request");
            // A timeout returns 4096, which by itself does not show whether the appliance applied
            // the settings.
            byte[] abyRxRecordData = request(Aidp.SET_IP_REQUEST, abyTxRecordData, false);
            Trace.logInfo("AIDP:Set-IP", "Received Reply");


            // Parse the response

            ByteArrayInputStream in      = new ByteArrayInputStream(abyRxRecordData);
            DataInputStream disRecordData    = new DataInputStream(in);

            int nErrorStatus;

            // Default the status (bad reply)
            nErrorStatus = 4097;

            while(true)
            {
                // Get the field tag
                int nFieldID = disRecordData.readUnsignedByte();

                // End of record
                if ( nFieldID == Aidp.FIELD_TERM )
                    break;

                // Status Field

                if ( nFieldID == Aidp.SET_IP_REPLY_FIELD_STATUS )
                {
                    int nLength     = disRecordData.readUnsignedShort();
                    nErrorStatus    = disRecordData.readUnsignedShort();
                    break;
                }

                // Skip unknown fields
                else
                {
                    // Skip unknown field
                    Trace.logInfo("AIDP:Set-IP", "Received Unknown Field " + nFieldID);

                    int nLength = disRecordData.readUnsignedShort();

                    disRecordData.skipBytes(nLength);
                }
            }

            // Return the status

            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + nErrorStatus);

            return nErrorStatus;
        }
        catch(ExceptionNoValue e)
        {
            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + "REQUEST_TIMEOUT");

            return 4096;
        }
        catch(IOException e)
        {
            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + "IO_ERROR");

            return 4098;
        }
    }

    
    /**
     * Set IP configuration on the appliance.
     * <p><b>WARNING</b> The appliance will reboot.
     *
     * @param mode Bit mask of the addressing modes to set
     * @param adi The discovery info for the appliance to configure
     * @return AIDP_STATUS_ code
     */

    public int setIpConfiguration(int mode, AidpDiscoverInfo adi)
    {
        // Fields are chosen from the mode bits exactly as in testIpConfiguration(int,
        // AidpDiscoverInfo), with SET_IP tags.
        try
        {
            // Create the SET-IP record request data

            Trace.logInfo("AIDP:Set-IP", "Creating SET-IP record data");

            ByteArrayOutputStream  baosRecordData   = new ByteArrayOutputStream();
            DataOutputStream       dosRecordData    = new DataOutputStream(baosRecordData);

            // Write the MAC address field
            dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_MAC_ADDRESS); // Tag
            byte abyMacAddress[] = adi.getMacAddress().getBytes();  // MAC ADDRESS Value
            dosRecordData.writeShort(abyMacAddress.length);         // MAC Address Length
            dosRecordData.write(abyMacAddress);                     // MAC Address field

            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                // Write the IP address field
                dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_IP_ADDRESS); // Tag
                byte abyIpAddress[] = adi.getIpAddress().getBytes();    // IP ADDRESS Value
                dosRecordData.writeShort(abyIpAddress.length);          // IP Address Length
                dosRecordData.write(abyIpAddress);                      // IP Address field
            }

            // Static IPv4 takes precedence over an IPv6 prefix length, as in the test request.
            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 )
            {
                // Write the subnet mask
                dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
                byte abySubnetMask[] = adi.getSubnetMask().getBytes();  // Subnet Mask Value
                dosRecordData.writeShort(abySubnetMask.length);         // Subnet Mask Length
                dosRecordData.write(abySubnetMask);                     // Subnet Mask field
            }
            else if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 || (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6 )
            {
                dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_SUBNET_MASK); // Tag
                dosRecordData.writeShort(1);          // Field Length
                dosRecordData.writeByte((byte)adi.getNetworkPrefixLength());               // Network Prefix Length
            }

            if ( (mode & AidpDiscoverInfo.MODE_STATIC_IPV4) == AidpDiscoverInfo.MODE_STATIC_IPV4 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                // Write the gateway address
                dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_GATEWAY); // Tag
                byte abyGateway[] = adi.getGateway().getBytes();        // Gateway Value
                dosRecordData.writeShort(abyGateway.length);            // Gateway Length
                dosRecordData.write(abyGateway);                        // Gateway field
            }

            if ( (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV4) == AidpDiscoverInfo.MODE_DYNAMIC_IPV4 || (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                dosRecordData.writeByte(Aidp.SET_IP_REQUEST_FIELD_ASSIGN_MODES); // Tag
                dosRecordData.writeShort(1);         // Field Length    
                dosRecordData.writeByte((byte)mode);                 // Mode
            }
            
            // Write the end of file marker
            dosRecordData.writeByte(Aidp.FIELD_TERM);               // End of Record


            // Get the byte array of the record data
            byte[] abyTxRecordData = baosRecordData.toByteArray();

            // Send the request to the appliance
            Trace.logInfo("AIDP:Set-IP", "Sending AIDP SET-IP request");
            byte[] abyRxRecordData = null;
            // Any IPv6 bit uses the multicast socket, the same rule as the test request.
            if ( (mode & AidpDiscoverInfo.MODE_DYNAMIC_IPV6) == AidpDiscoverInfo.MODE_DYNAMIC_IPV6 || (mode & AidpDiscoverInfo.MODE_STATIC_IPV6) == AidpDiscoverInfo.MODE_STATIC_IPV6 )
            {
                abyRxRecordData = request(Aidp.SET_IP_REQUEST, abyTxRecordData, true);
            }
            else
            {
                abyRxRecordData = request(Aidp.SET_IP_REQUEST, abyTxRecordData, false);                
            }
            Trace.logInfo("AIDP:Set-IP", "Received Reply");


            // Parse the response

            ByteArrayInputStream in      = new ByteArrayInputStream(abyRxRecordData);
            DataInputStream disRecordData    = new DataInputStream(in);

            int nErrorStatus;

            // Default the status (bad reply)
            nErrorStatus = 4097;

            while(true)
            {
                // Get the field tag
                int nFieldID = disRecordData.readUnsignedByte();

                // End of record
                if ( nFieldID == Aidp.FIELD_TERM )
                {
                    break;
                }
                // Status Field
                else if ( nFieldID == Aidp.SET_IP_REPLY_FIELD_STATUS )
                {
                    int nLength     = disRecordData.readUnsignedShort();
                    nErrorStatus    = disRecordData.readUnsignedShort();
                    break;
                }
                // Skip unknown fields
                else
                {
                    // Skip unknown field
                    Trace.logInfo("AIDP:Set-IP", "Received Unknown Field " + nFieldID);

                    int nLength = disRecordData.readUnsignedShort();

                    disRecordData.skipBytes(nLength);
                }
            }

            // Return the status

            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + nErrorStatus);

            return nErrorStatus;
        }
        catch(ExceptionNoValue e)
        {
            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + "REQUEST_TIMEOUT");

            return 4096;
        }
        catch(IOException e)
        {
            Trace.logInfo("AIDP:Set-IP", "Returned Status=" + "IO_ERROR");

            return 4098;
        }
    }
    
    
    //------------------------------------------------------------------------------------------
    //
    //  snmpGet
    //
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP Get using AIDP. The VarBind in the request is modified upon reply.
     *
     * @param vb VarBind
     * @return true if response was good (but not necessarily no SNMP error status)
     */

    public boolean snmpGet(VarBind vb)
    {
        return snmpRequest(vb, AsnObject.SNMP_PDU_GET);
    }

    //------------------------------------------------------------------------------------------
    // snmpGetNext
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP GetNet using AIDP. The VarBind in the request is modified upon reply.
     *
     * @param vb VarBind
     * @return true if response was good (but not necessarily no SNMP error status)
     */

    public boolean snmpGetNext(VarBind vb)
    {
        return snmpRequest(vb, AsnObject.SNMP_PDU_GETNEXT);
    }

    //------------------------------------------------------------------------------------------
    //  snmpGet
    //------------------------------------------------------------------------------------------
    /**
     * Do an SNMP many Gets using AIDP with one request. The VarBinds in the request array
     * are modified upon reply.
     *
     * @param avb Array of VarBind
     * @return true if response was good (but not necessarily no SNMP error status)
     */

    public boolean snmpGet(VarBind avb[])
    {
        return(snmpRequest(avb, AsnObject.SNMP_PDU_GET));
    }

    //------------------------------------------------------------------------------------------
    // snmpGetNext
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP many Get Nexts with one request using AIDP. The VarBinds in the request
     * array are modified upon reply.
     *
     * @param avb Array of VarBind
     * @return true if response was good (but not necessarily no SNMP error status)
     */

    public boolean snmpGetNext(VarBind avb[])
    {
        return(snmpRequest(avb, AsnObject.SNMP_PDU_GETNEXT));
    }

    //------------------------------------------------------------------------------------------
    // snmpRequest
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP Get or Get Next using AIDP. The VarBind in the request is modified upon reply.
     *
     * @param vb VarBind
     * @param nType Type of SNMP request (160 = Get, 161 = Get Next)
     * @return true if response was good (but not necessarily no SNMP error status)
     */

    private boolean snmpRequest(VarBind vb, int nType)
    {
        // Returns false for a nonzero AIDP status, an SNMP error status other than NOERROR, a
        // reply without exactly one binding, or any exception. vb is written only on success.
        try
        {
            // Make a simple list of the one bind
            VarBindList vblistGet = new VarBindList();

            vblistGet.addVarBind(vb);

            // Create the request
            SnmpRequest rqstGet = new SnmpRequest(vblistGet, null, "", nType, 0, 0);

            // Do the request
            int nRet = snmpRequest(rqstGet);

            // Check for good return
            if ( nRet != 0 || rqstGet.getErrorStatus() != SnmpErrorStatus.NOERROR)
            {
                Trace.logError("AIDP:snmpGet",
                    "AIDP Status=" + (nRet) +
                    "SNMP Status=" + rqstGet.getErrorStatusMessage());

                return false;
            }

            // Get the reply value list
            VarBindList vblist = rqstGet.getVarBindList();

            // Check the sizes - they must be one
            if ( vblist.size() != 1 )
            {
                Trace.logError("AIDP:snmpGet", "INVALID NUMBER OF BINDINGS");

                return false;
            }

            // Take the reply value and put it into the original VarBind
            VarBind vbReply = vblist.varbindAt(0);

            // The result is returned through the caller's own VarBind object.
            vb.copyFrom(vbReply);

            return true;
        }
        catch(Exception ex)
        {
            Trace.logError("AIDP:snmpGet", "Error getting Value", ex);

            return false;
        }
    }

    //------------------------------------------------------------------------------------------
    //  snmpRequest
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP many Gets or Get Nexts using AIDP with one request. The VarBinds in the
     * request array are modifed upon reply.
     *
     * @param avb Array of VarBind
     * @return true if response was good (but not necessarily no SNMP error status)
     **/

    private boolean snmpRequest(VarBind avb[], int nType)
    {
        // Reply bindings are copied back by position, so the n-th reply value lands in avb[n]. A
        // count mismatch returns false before any element is changed.
        try
        {
            // Make a list of the binds
            VarBindList vblistGet = new VarBindList();

            // An empty array sends a record holding only FIELD_TERM.
            for ( int n = 0; n < avb.length; n++ )
            {
                vblistGet.addVarBind(avb[n]);
            }

            // Create the request
            SnmpRequest rqstGet = new SnmpRequest(vblistGet, null, "", nType, 0, 0);

            // Do the request
            int nRet = snmpRequest(rqstGet);

            // Check for good return
            if ( nRet != 0 || rqstGet.getErrorStatus() != SnmpErrorStatus.NOERROR)
            {
                Trace.logError("AIDP:snmpGet",
                    "AIDP Status=" + (nRet) +
                    "SNMP Status=" + rqstGet.getErrorStatusMessage());

                return false;
            }

            // Get the reply value list
            VarBindList vblistReply = rqstGet.getVarBindList();

            // Check the sizes - they must be the same
            if ( vblistGet.size() != vblistReply.size() )
            {
                Trace.logError("AIDP:snmpGet", "INVALID NUMBER OF BINDINGS");

                return false;
            }

            // Take the reply values and put them into the original VarBinds
            for ( int n = 0; n < vblistGet.size(); n++ )
            {
                VarBind vbReply =vblistReply.varbindAt(n);

                avb[n].copyFrom(vbReply);
            }

            return true;
        }
        catch(Exception ex)
        {
            Trace.logError("AIDP:snmpGet", "Error getting Value", ex);

            return false;
        }
    }

    //------------------------------------------------------------------------------------------
    //
    //  snmpRequest
    //
    //------------------------------------------------------------------------------------------

    /**
     * Do an SNMP request with AIDP.
     *
     * @param snmprqst SNMP request
     * @return AIDP_STATUS_ code, but SNMP reply information going forward to the SNMP request
     */
    public int snmpRequest(SnmpRequest snmprqst)
    {
        // Returns 0 on success, or 4096, 4097 or 4098 for a timeout, bad reply or I/O error. It
        // returns 5 for an unsupported request type or an undecodable binding, and otherwise the
        // status from the reply. snmprqst receives the SNMP error status, the error index and the
        // decoded bindings.
        try
        {
            // Create the SNMP record request data

            Trace.logInfo("AIDP:SNMP", "Creating SET-IP record data");

            ByteArrayOutputStream  baosRecordData   = new ByteArrayOutputStream();
            DataOutputStream       dosRecordData    = new DataOutputStream(baosRecordData);

            // Create the command from the SNMP request

            // Get the bindings out of the request
            VarBindList vblistTx    = snmprqst.getVarBindList();

            // Create the SNMP field from the Varbindings
            for ( int n = 0; n < vblistTx.size(); n++ )
            {
                // We add a non-field for the VarBind at this point
                VarBind vb = vblistTx.varbindAt(n);

                // Encode the field data
                byte abySubFieldData[] = ThreadAsmpSession.encodeAsmpAidpVarBindField(vb);

                // Write the tag
                dosRecordData.writeByte(Aidp.SNMP_REQUEST_FIELD_VARBIND);
                // The field length is 16 bits, so each encoded binding must stay under 65536
                // bytes.
                dosRecordData.writeShort(abySubFieldData.length);
                dosRecordData.write(abySubFieldData);
            }

            // Write the end of file marker
            dosRecordData.writeByte(Aidp.FIELD_TERM);     // End of Record


            // Get the byte array of the record data
            byte[] abyTxRecordData = baosRecordData.toByteArray();

            // Send the request to the appliance
            int nRequestType;

            // Make sure the form of the SNMP request is valid
            if ( snmprqst.getRequestType() == AsnObject.SNMP_PDU_GET )
                nRequestType = Aidp.SNMP_GET_REQUEST;
            else if ( snmprqst.getRequestType() == AsnObject.SNMP_PDU_GETNEXT )
                nRequestType = Aidp.SNMP_GETNEXT_REQUEST;
            else
            {
                // Only GET and GETNEXT get this far. Any other type is rejected after encoding but
                // before anything is sent.
                Trace.logError("AIDP:SNMP", "Invalid SNMP Request Type=" + (snmprqst.getRequestType()));

                snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);

                return 5;
            }

            // Send the request

            Trace.logInfo("AIDP:SNMP", "Sending AIDP SNMP request");
            byte[] abyRxRecordData = request(nRequestType, abyTxRecordData, false);
            Trace.logInfo("AIDP:SNMP", "Received Reply");

            // Parse the response

            ByteArrayInputStream in     = new ByteArrayInputStream(abyRxRecordData);
            DataInputStream disRecordData    = new DataInputStream(in);

            // Stays 4097 if the reply carries no error-status field.
            int nErrorStatus        = 4097;

            // Create a list for reply bindings

            VarBindList vblistRx = new VarBindList();

            // Unlike the IP replies, the loop keeps going past the status field, so an error index
            // and bindings that follow it are still read. A record without FIELD_TERM ends in an
            // EOFException, which returns 4098.
            while(true)
            {
                // Get the field tag

                int nFieldID = disRecordData.readUnsignedByte();

                // End of record

                if ( nFieldID == Aidp.FIELD_TERM )
                    break;

                // Status Field

                if ( nFieldID == Aidp.SNMP_REPLY_FIELD_ERROR_STATUS )
                {
                    int nLength          = disRecordData.readUnsignedShort();
                    nErrorStatus         = disRecordData.readUnsignedShort();

                    // The raw reply status is stored first. The check after the loop may replace
                    // it.
                    snmprqst.setErrorStatus(nErrorStatus);
                }

                // SNMP Error Index Field

                else if ( nFieldID == Aidp.SNMP_REPLY_FIELD_ERROR_INDEX )
                {
                    int nFieldLength     = disRecordData.readUnsignedShort();
                    int nErrorIndex      = disRecordData.readUnsignedShort();

                    snmprqst.setErrorIndex(nErrorIndex);
                }

                // SNMP VarBind Field

                else if ( nFieldID == Aidp.SNMP_REPLY_FIELD_VARBIND )
                {
                    // Get the length
                    int nFieldLength = disRecordData.readUnsignedShort();

                    // Create a buffer for the field to decode
                    byte byVarBindFieldData[] = new byte[nFieldLength];

                    // Read the field from stream
                    disRecordData.readFully(byVarBindFieldData);

                    // Decode the field
                    try
                    {
                        // The list is set after each binding. If a later binding fails to decode,
                        // the request keeps the bindings decoded so far along with GENERR.
                        VarBind vb = ThreadAsmpSession.decodeAsmpAidpVarBindField(byVarBindFieldData);

                        // Add the reply binding to the reply list
                        vblistRx.addVarBind(vb);

                        // Set the new return list in the request
                        snmprqst.setNewVarBindList(vblistRx);
                    }
                    catch(Exception ex)
                    {
                        snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);

                        return 5;
                    }
                }

                // Skip unknown fields

                else
                {
                    // Skip unknown field

                    Trace.logInfo("AIDP:SNMP", "Received Unknown Field " + nFieldID);

                    int nLength = disRecordData.readUnsignedShort();

                    disRecordData.skipBytes(nLength);
                }
            }

            // Statuses up to GENERR are passed on as SNMP statuses. Anything larger becomes
            // GENERR, such as 4097 when no status field arrived, while the raw value is still
            // returned.
            Trace.logInfo("AIDP:SNMP", "AIDP SNMP request completed. Status=" + nErrorStatus);

            // Return the status

            if ( nErrorStatus != 0 )
            {
                // Check for AIDP SNMP response error
                if ( nErrorStatus <= SnmpErrorStatus.GENERR )
                    snmprqst.setErrorStatus(nErrorStatus);
                else
                    snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);
            }

            return nErrorStatus;
        }
        catch(IOException e)
        {
            Trace.logInfo("AIDP:SNMP", "Returned Status=" + "IO_ERROR");

            snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);

            return 4098;
        }
        catch(ExceptionInvalidIndex e)
        {
            Trace.logError("AIDP:SNMP", "Returned Status=" + "BAD_REPLY");

            snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);

            return 4097;
        }
        catch(ExceptionNoValue e)
        {
            Trace.logError("AIDP:SNMP", "Returned Status=" + "REQUEST_TIMEOUT");

            snmprqst.setErrorStatus(SnmpErrorStatus.GENERR);

            return 4096;
        }
    }

    //------------------------------------------------------------------------------------------
    //
    //  getNextSequence
    //
    //------------------------------------------------------------------------------------------

    /**
     * Get next sequence number. The next sequence is unique from one to 65535.
     * @return the next sequence
     */

    private static synchronized int getNextSequence()
    {
        // Values run from 1 up to Aidp.MAX_SEQUENCE. After MAX_SEQUENCE the counter resets, so the
        // next value is 1, never 0. The counter is static and the method is synchronized, so every
        // session in the process draws a distinct value until the wrap.
        if ( m_nSequence == Aidp.MAX_SEQUENCE )
            m_nSequence = 0;

        return ++m_nSequence;
    }

    //------------------------------------------------------------------------------------------
    //
    //  request
    //
    //------------------------------------------------------------------------------------------

    /**
     * Do an AIDP request.
     *
     * @param nTxCommandID The command to send in the AIDP PDU
     * @param abyTxRecordData The request record data to send in the AIDP PDU
     * @param bUseMulticast true to send from a multicast socket
     * @return the reply record data received in the AIDP PDU
     * @throws IOException if transport error
     * @throws ExceptionNoValue if request timed out
     */

    private byte[] request(int nTxCommandID, byte[] abyTxRecordData, boolean bUseMulticast)
        throws IOException, ExceptionNoValue
    {
        // Create socket that we will send message to the appliance
        Trace.logInfo("AIDP", "Creating the UDP socket for AIDP messages");

        DatagramSocket socketMessage;
        
        // The multicast socket binds to AIDP_PORT and gets the TTL limit. The plain socket takes
        // an ephemeral local port. Both wait m_nAidpReadTimeout milliseconds on each receive.
        if ( bUseMulticast )
        {
            socketMessage = new MulticastSocket(Aidp.AIDP_PORT);

            //Set the Time to Live (hops) the packet can travel before being discarded
            ((MulticastSocket)socketMessage).setTimeToLive(m_nTTL);
            
            socketMessage.setSoTimeout(m_nAidpReadTimeout);            
        } // if ( bUseMulticast )
        else
        {
            socketMessage = new DatagramSocket();
            socketMessage.setSoTimeout(m_nAidpReadTimeout);
        }

        Trace.logInfo("AIDP", "UDP socket successfully created");

        // Create the AIDP PDU header
        Trace.logInfo("AIDP", "Creating AIDP packet for command " + nTxCommandID);

        ByteArrayOutputStream  baosMessage  = new ByteArrayOutputStream();

        DataOutputStream dosMessage  = new DataOutputStream(baosMessage);

        // Write the header
        int nSequenceTx = getNextSequence();

        // PDU layout is a 1-byte SOH, 4-byte signature, 2-byte sequence, 1-byte command and 4-byte
        // record length (12 header bytes), then the record, then a 1-byte TERMINATOR. A 10-byte
        // record gives a 23-byte datagram.
        dosMessage.writeByte(Aidp.SOH);                 // SOH
        dosMessage.writeBytes("AIDP");                  // Signature
        dosMessage.writeShort(nSequenceTx);             // Sequence
        dosMessage.writeByte(nTxCommandID);                  // Command ID
        dosMessage.writeInt(abyTxRecordData.length);    // Length
        dosMessage.write(abyTxRecordData);              // Record Data
        dosMessage.writeByte(Aidp.TERMINATOR);          // End of PDU

        // Create the UDP packet

        byte abyTxPktData[] = baosMessage.toByteArray();
        // Converted only so the record can be traced as a string.
        AsnOctetString aosTxRecordData = new AsnOctetString(abyTxRecordData);
        Trace.logInfo("AIDP:Tx", "RecordData=" + aosTxRecordData.getStringValue());

        DatagramPacket pktTx = new DatagramPacket(abyTxPktData,
                                                  abyTxPktData.length,
                                                  m_iaAppliance, Aidp.AIDP_PORT);

        // One receive buffer serves all attempts, and each datagram overwrites it from the start.
        byte abyRxPktData[] = new byte[Aidp.MAX_SIZE];

        // Loop up to three times waiting for the response
        int nRetries = 0;

        // Up to three attempts are made, and each one resends the same packet with the same
        // sequence number, so a late reply to an earlier send still matches. Every pass that ends
        // in continue uses up one attempt and causes a resend. That covers a timeout, a send or
        // receive IOException, and any datagram rejected below for a wrong SOH, signature,
        // sequence, command or length.
        while(nRetries < 3)
        {
            DatagramPacket pktRx;

            try
            {
                // Notify
                if ( nRetries > 0 )
                    Trace.logInfo("AIDP", "Retry " + nRetries + " Receive UDP reply");
                else
                    Trace.logInfo("AIDP", "Receive the UDP reply");

                // Bump the retries
                nRetries++;

                // Send the UDP message

                Trace.logInfo("AIDP", "Sending AIDP message for command " + nTxCommandID);

                socketMessage.send(pktTx);

                Trace.logInfo("AIDP", "Sent AIDP message for command " + nTxCommandID);

                // RECIEVE RESPONSE

                Trace.logInfo("AIDP", "Wait " + m_nAidpReadTimeout + " seconds");

                // Create the UDP packet
                pktRx   = new DatagramPacket(abyRxPktData, Aidp.MAX_SIZE, m_iaAppliance, Aidp.AIDP_PORT);

                // Receive the UDP packet

                socketMessage.receive(pktRx);

                Trace.logInfo("AIDP", "Received a datagram packet");
            }
            catch(InterruptedIOException ex)
            {
                Trace.logInfo("AIDP", "No data received within timeout");

                continue;
            }
            catch(IOException ex)
            {
                Trace.logError("AIDP", "IOException=" + ex.getMessage());

                continue;
            }

            // Get the data packet

            byte abyRxData[] = pktRx.getData();

            ByteArrayInputStream in = new ByteArrayInputStream(abyRxData);
            DataInputStream disRxData  = new DataInputStream(in);

            // Get the SOH

            byte bySoh = disRxData.readByte();

            if ( bySoh != Aidp.SOH )
            {
                Trace.logError("AIDP", "Packet is not AIDP (No SOH)");

                continue;
            }

            // Get the signature

            byte abySignature[] = new byte[Aidp.SIGNATURE_FIELD_LENGTH];

            disRxData.readFully(abySignature, 0, Aidp.SIGNATURE_FIELD_LENGTH);

            String szSignature = new String(abySignature);

            if ( !szSignature.equalsIgnoreCase("AIDP") )
            {
                Trace.logError("AIDP", "Packet is not AIDP (Bad Signature)");

                continue;
            }

            // Get the sequence

            int nSequenceRx = disRxData.readUnsignedShort();

            // A different sequence number, such as a late answer to an earlier request, is
            // discarded here and costs one attempt.
            if ( nSequenceRx != nSequenceTx )
            {
                Trace.logInfo("AIDP", "Packet is not AIDP (Bad Sequence)");

                continue;
            }

            // Get the command

            int nRxCommandID = disRxData.readUnsignedByte();
            // A reply carries the request command ID with the top bit set. For example, a request
            // ID of 0x12 expects 0x92. Any other ID is not taken as an answer to this request.
            int nExpectedCommandID = nTxCommandID | 0x80;

            if ( nRxCommandID != nExpectedCommandID )
            {
                Trace.logError("AIDP", "AIDP RX Command ID is invalid ID=" + nRxCommandID);

                continue;
            }

            // Get the length

            int nRecordLength = disRxData.readInt();

            // Make sure the length isn't too big, nor negative or past the packet

            if ( nRecordLength > Aidp.MAX_SIZE || nRecordLength < 0 || nRecordLength > in.available() )
            {
                Trace.logError("AIDP", "AIDP packet is TOO BIG");

                continue;
            }

            // Get the record data

            byte abyRxRecordData[] = new byte[nRecordLength];

            // nRecordLength is already limited to 0..MAX_SIZE and to what remains in the receive
            // buffer after the 12-byte header. So this allocation and readFully stay inside the
            // buffer.
            disRxData.readFully(abyRxRecordData);

            AsnOctetString aosRxRecordData = new AsnOctetString(abyRxRecordData);
            Trace.logInfo("AIDP:Rx", "RecordData=" + aosRxRecordData.getStringValue());

            // Close the socket

            socketMessage.close();

            // The returned array holds exactly nRecordLength bytes. A caller parsing a record that
            // lacks FIELD_TERM therefore gets an EOFException.
            return abyRxRecordData;
        }

        // Close the socket

        socketMessage.close();

        Trace.logInfo("AIDP", "AIDP packet is TOO BIG");

        // All three attempts failed. Callers turn ExceptionNoValue into 4096, the status they log
        // as REQUEST_TIMEOUT.
        throw new ExceptionNoValue();
    }

    //------------------------------------------------------------------------------------------
    // setReadTimeout
    //------------------------------------------------------------------------------------------

    /**
     * Sets the UDP AIDP read timeout in milliseconds. This is the time to wait for a
     * reply to an AIDP request. This must be between 4 seconds to 40 seconds. If
     * these limits are exceeded then 10 seconds is used.
     * @param nTimeout The AIDP read timeout in milliseconds, 4 seconds to 40 seconds.
     */

    public void setReadTimeout(int nTimeout)
    {
        // Bounds are inclusive and in milliseconds: 4000 and 40000 are kept, while 3999 or 40001
        // fall back to Aidp.READ_TIMEOUT. The value applies to sockets created after the call.
        if ( nTimeout >= 4000 && nTimeout <= 40000 )
            m_nAidpReadTimeout = nTimeout;
        else
            m_nAidpReadTimeout = Aidp.READ_TIMEOUT;
    }


    public static void main( String[] args )
    {
        try
        {
            // Exercises both IPv6 discovery forms against the AIDP multicast group, first with the
            // fd00:: prefix of length 64 and then for unconfigured appliances. Results and
            // exceptions are discarded.
            AidpSession sess = new AidpSession(InetAddress.getByName(Aidp.AIDP_MULTICAST_GROUP_GL));
            InetAddress ia = InetAddress.getByName("fd00:0:0:0::0");
            ia.getHostAddress();
            AidpDiscoverInfo[] adi = sess.discoverIPV6( ia, 64 );
            adi = sess.discoverIPV6();
            int i = 1;
        }
        catch (Exception ex)
        {
            int i = 1;
        }
    }

    //==========================================================================================
    // Data Items
    //==========================================================================================

    /** The IP address of the appliance */

    InetAddress m_iaAppliance;

    /** The static AIDP sequence number used across all requests on all instances */

    private static int m_nSequence = 0;

    /**
     * In milliseconds, used by discover() and request(). setReadTimeout keeps it between 4000 and
     * 40000 or at the default.
     */
    private int m_nAidpReadTimeout = Aidp.READ_TIMEOUT;
    
    /**
     * Milliseconds per receive, used only by discoverIPV6.
     */
    private int m_nMulticastTimeout = 5000;
    
    /**
     * Hop limit applied to every multicast socket this class creates.
     */
    private int m_nTTL = 64;
}
