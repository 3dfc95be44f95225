package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Helper for sending SNMP get, get next and set requests to a peer.
 * <p>
 * It will perform the operation determined by the request type with the
 * given parameters.
 * </p>
 */
public class SnmpHelper
{

  // hiding the constructor
  private SnmpHelper()
  {
  }

  /**
   * Make a Snmp GET.
   * 
   * @param vbList
   *          the list of objects to get.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse get(VarBindList vbList, SnmpPeer peer)
  {
    return sendRequest(vbList, peer, AsnObject.SNMP_PDU_GET);
  }

  /**
   * Make a Snmp GET.
   * 
   * @param vb
   *          the single object to get.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse get(VarBind vb, SnmpPeer peer)
  {
    // Wraps the single varbind in a one-element list so the list overload does the work.
    VarBindList vbList = new VarBindList();
    vbList.addVarBind(vb);

    return get(vbList, peer);
  }

  /**
   * Make a Snmp GET NEXT.
   * 
   * @param vbList
   *          the list of objects to get next.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse getNext(VarBindList vbList, SnmpPeer peer)
  {
    return sendRequest(vbList, peer, AsnObject.SNMP_PDU_GETNEXT);
  }

  /**
   * Make a Snmp GET NEXT.
   * 
   * @param vb
   *          the object to get next.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse getNext(VarBind vb, SnmpPeer peer)
  {
    // Wraps the single varbind in a one-element list so the list overload does the work.
    VarBindList vbList = new VarBindList();
    vbList.addVarBind(vb);

    return getNext(vbList, peer);
  }

  /**
   * Make a Snmp SET.
   * 
   * @param vbList
   *          the list of objects to set.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse set(VarBindList vbList, SnmpPeer peer)
  {
    return sendRequest(vbList, peer, AsnObject.SNMP_PDU_SET);
  }

  /**
   * Make a Snmp SET.
   * 
   * @param vb
   *          the single object to set.
   * @param peer
   *          the peer to query.
   * 
   * @return a SnmpResponse object.
   */
  public static SnmpResponse set(VarBind vb, SnmpPeer peer)
  {
    // Wraps the single varbind in a one-element list so the list overload does the work.
    VarBindList vbList = new VarBindList();
    vbList.addVarBind(vb);

    return set(vbList, peer);
  }

  /**
   * Send a SNMP request to the given peer.
   * 
   * @param vbList
   *          the list of objects.
   * @param peer
   *          the peer to query.
   * @param nRequestType
   *          the snmp operation.
   * 
   * @return a SnmpResponse object.
   */
  private static SnmpResponse sendRequest(
    VarBindList vbList,
    SnmpPeer peer,
    int nRequestType)
  {
	  VarBindList vbListReturned;
    
	   // SNMPv3 uses the peer's user and security settings instead of a community string.
	   if (SnmpPeer.enumSNMPversion.v3 == peer.getSnmpVersion())
	    {
		   Trace.logInfo("SnmpHelper:sendRequest","Executing SNMPv3 request.");
		   
	       return makeSNMPv3Request(vbList, peer, nRequestType);
	    }
	  
      String szCommunity = peer.getCommunity();
      // SET needs the write community; GET and GETNEXT use the read community.
      if (nRequestType == AsnObject.SNMP_PDU_SET)
      {
        szCommunity = peer.getWriteCommunity();
      }

      SnmpRequest request =
        new SnmpRequest(vbList, peer.getAddress(), szCommunity, nRequestType,
          peer.getTimeout(), peer.getRetryCount());

      boolean bResult = ThreadSnmpService.getInstance().request(request);
      // When the request fails the list stays null, but the error status and index are still taken
      // from the request.
      vbListReturned = null;
      if (bResult)
        vbListReturned = request.getVarBindList();

      return new SnmpResponse(vbListReturned, request.getErrorStatus(), request
          .getErrorIndex());
  }

/**
 * Send the request to the peer via SNMPv3.
 * 
 * @param vbList the list of objects.
 * @param peer the peer to query.
 * @param nRequestType the snmp operation.
 * @return a SnmpResponse object.
 */
private static SnmpResponse makeSNMPv3Request(VarBindList vbList, SnmpPeer peer, int nRequestType)
{
	  // Initial value only; every switch path either assigns it or returns.
	  int pduType = PDU.GET;
	  switch (nRequestType)
	  {
	      case AsnObject.SNMP_PDU_GET:
	    	  pduType = PDU.GET;
	    	  break;
	      case AsnObject.SNMP_PDU_GETNEXT:
	    	  pduType = PDU.GETNEXT;
	    	  break;
	      case AsnObject.SNMP_PDU_SET:
	    	  pduType = PDU.SET;
	    	  break;
	      // Rejected before any target is built or anything is sent.
	      default:
	    	  // problem - unsupported request type
	    	  Trace.logError("SnmpHelper:makeSNMPv3Request","Unsupported request type.");
	    	  return new SnmpResponse(null, SnmpErrorStatus.GENERR, 0);
	  }
	  
	  SNMPv3Provider provider = new SNMPv3Provider();
	  
	  SNMPv3SecureTargetAddress secureTargetAddress = new SNMPv3SecureTargetAddress("",new ArrayList<String>() );
	  secureTargetAddress.setIp(peer.getAddress().getHostAddress());
	  secureTargetAddress.setPduType(pduType);
	  secureTargetAddress.setSecureLevel(peer.getV3SecurityLevel().getLevel());
	  secureTargetAddress.setUserName(peer.getV3UserName());
	  secureTargetAddress.setSecurityName(peer.getV3SecurityName());
	  secureTargetAddress.setAuthPassword(peer.getV3AuthPassword());
	  secureTargetAddress.setPrivPassword(peer.getV3PrivPassword());
	  secureTargetAddress.setAuthType(peer.getV3AuthType().toString());
	  secureTargetAddress.setPrivDES(peer.getV3PrivType().toString());
	  secureTargetAddress.setTimeoutMs(peer.getTimeout());
	  secureTargetAddress.setRetries(peer.getRetryCount());
	  
	  VarBindList vblToReturn = new VarBindList();
	  // Raw enumeration; every element is expected to be a VarBind, and the cast below fails on
	  // anything else.
	  Enumeration eVarbinds = vbList.varbinds();
	  
	  int snmpErrorStatusRet = SnmpErrorStatus.NOERROR;
	  int errorIndexRet = 0;
	  
	  ArrayList<VariableBinding> vbListSNMP4J = new ArrayList<VariableBinding>();
	  while (eVarbinds.hasMoreElements())
	  {
	      try
	      {
	        VarBind varbind = (VarBind) eVarbinds.nextElement();
	        
	        // Every OID is handed to the target for all three request types, but only SET also
	        // fills vbListSNMP4J, so for GET and GETNEXT an empty binding list is sent and the
	        // OIDs travel only through the target.
	        secureTargetAddress.addOid(varbind.getOidName().getStringValue());
	        
	        Object o = null;
	        VariableBinding varBind = null;
	        
	        if(pduType == PDU.SET)
	        {
	        	 // build the snmp4j value from the varbind's syntax
	        	 switch (varbind.getSyntax()) 
	             { 
	                 case AsnObject.ASN_INTEGER32: 
			    	  {
			    		  
					        try {
								o = new Integer32(varbind.getIntegerValue());
								
							} catch (ExceptionVarBindIncompatibleSyntax e) {
								
								Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
							}
			    		  break;
			    	  }
	
	                 case AsnObject.ASN_NULL: 
	                 {
	                	 try {
								o = new Integer32(varbind.getIntegerValue());
								
							} catch (ExceptionVarBindIncompatibleSyntax e) {
								
								Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
							}
	                	 break;
	                 }
	                
	                 case AsnObject.ASN_COUNTER32: 
	                 {
	                	 try {
	                		 o = new Counter32(varbind.getUnsignedValue());
							
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						}
	                 	break;
	                 }
	    
	                 case AsnObject.ASN_IPADDRESS: 
	                 {
	                	 try {
	                		 InetAddress a = varbind.getIpAddressValue().getInetAddress();
							o = new IpAddress(a);
							
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						}
	                 	break;
	                 }
	                 
	                 case AsnObject.ASN_OCTETSTRING: 
	                 {
	                	try {
	                		 o = new OctetString(varbind.getOctetStringValue());
							
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						}
	                 	break;
	                 }
	                 
	                 case AsnObject.ASN_OBJECTIDENTIFIER: 
	                 {
	                	 try {
	                		 o = new OID(varbind.getOidValue());
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						}
	                	 break;
	                 }
	                 
	                 case AsnObject.ASN_TIMETICKS: 
	                 {
	                	 try {
	                		 o = new TimeTicks(varbind.getUnsignedValue());
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						}
	                	break;
	                 }
	                 case AsnObject.ASN_GAUGE32: 
	                 {
	            	 	try {
	            	 		o = new UnsignedInteger32(varbind.getUnsignedValue());
						} catch (ExceptionVarBindIncompatibleSyntax e) {
							
							Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
						
						}
	                	break;
	                 }
	        	 
	             } 
	        	 // A failed conversion is only logged inside the switch and leaves o null, so it
	        	 // ends here; one bad value stops the whole SET before anything is sent, reported
	        	 // with index 0 rather than the position of the varbind.
	        	 if (o == null)
	        	 {
	        		 // a value of no known syntax, or one that could not be read
	        		 return new SnmpResponse(null, SnmpErrorStatus.BADVALUE, 0);
	        	 }
	        	 OID oid = new OID(varbind.getOidName().getStringValue());
		         varBind = new VariableBinding(oid,(Variable)o);
	        	 vbListSNMP4J.add(varBind);
	        }
	      } catch (ExceptionNoValue e) {
			
	    	  Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
	      } catch (ExceptionInvalidArgument e) {
	    	  
	    	  Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
		}
	  }
	  
	  try
	  {
		  // send the get/getNext/set request via snmp v3
		  ResponseEvent responseEvent = provider.sentEvent(secureTargetAddress,vbListSNMP4J);
		  // The connection is closed before the response is read; the event already holds the
		  // response PDU.
		  provider.disconnect();
		  
	      // create our standard response object
	      PDU responsePDU = responseEvent.getResponse();
	      
	      // A null response PDU means no answer arrived, so no error index is available.
	      if (null == responsePDU)
	      {
	          // no response means the request timed out
	          return new SnmpResponse(null, SnmpErrorStatus.TIMEOUT, 0);
	      }
	      
	      int errorStatus = responsePDU.getErrorStatus();
	      int errorIndex = responsePDU.getErrorIndex();
	      switch (errorStatus)
	      {
	        case PDU.tooBig: 
	        {
					
	        	snmpErrorStatusRet = SnmpErrorStatus.TOOBIG;
				errorIndexRet = errorIndex;
	        	break;				 
	        }
	
	        case PDU.genErr: 
	        {
	        	snmpErrorStatusRet = SnmpErrorStatus.GENERR;
				errorIndexRet = errorIndex;
	        	break;	
	        }
	
	        case PDU.noSuchName: 
	        {
	        	snmpErrorStatusRet = SnmpErrorStatus.NOSUCHNAME;
				errorIndexRet = errorIndex;
	        	break;	
	        }
	
	        case PDU.badValue: 
	        { 
	        	snmpErrorStatusRet = SnmpErrorStatus.BADVALUE;
				errorIndexRet = errorIndex;
	        	break;
			}
	
	        case PDU.readOnly: 
			{
				snmpErrorStatusRet = SnmpErrorStatus.READONLY;
				errorIndexRet = errorIndex;
				break;
			}
	
	        case PDU.resourceUnavailable:
			{
				snmpErrorStatusRet = SnmpErrorStatus.NORESOURCE;
				errorIndexRet = errorIndex;
				break;
			}
	
	        case PDU.noAccess:
	        {
				snmpErrorStatusRet = SnmpErrorStatus.NOACCESS;
				errorIndexRet = errorIndex;
				break;
			}
	
	        // Mapped to TIMEOUT like a missing response, but this path keeps the returned error
	        // index.
	        case -1: 
					{
						// snmp4j reports a timeout as -1
						snmpErrorStatusRet = SnmpErrorStatus.TIMEOUT;
						errorIndexRet = errorIndex;
						break; 	
					}

	        // A status of 0 (noError) also lands here, so the raw snmp4j code is passed through
	        // unchanged.
	        default:
	        {
	        	// the other v2 errors (wrongType, notWritable, ...) as they came
	        	snmpErrorStatusRet = errorStatus;
	        	errorIndexRet = errorIndex;
	        	break;
	        }
	      }
	      
	      Vector<? extends VariableBinding> varBindings = responsePDU.getVariableBindings();
	      Enumeration<? extends VariableBinding> vbenum = varBindings.elements();
	      while(vbenum.hasMoreElements())
	      {
	    	  VariableBinding element = vbenum.nextElement();
	    	  Variable variable = element.getVariable();
	    	  VarBind vbReturned = new VarBind();
	    	  // Names are returned in dotted form, taken from the response rather than from the
	    	  // request.
	    	  vbReturned.setName(element.getOid().toDottedString());
	    	  
	    	  int type = variable.getSyntax();
	    	  
	    	  // This switch only works while AsnObject's ASN_ constants equal the syntax codes
	    	  // snmp4j's getSyntax returns; each case casts the snmp4j value on that assumption.
	    	  switch (type) {
	    	    case AsnObject.ASN_INTEGER32: 
	    	    {
	    	    	Integer32 i32 = (Integer32) variable; 
	    	    	int int32 = i32.toInt();
	    	    	vbReturned.setIntegerValue(int32);
	    	    	break;
	    	    }
	           
	            case AsnObject.ASN_COUNTER32: 
	            {
	            	Counter32 counter32 = (Counter32) variable; 
	    	    	
	    	    	try {
							// toLong gives the full unsigned range, so 4294967295 stays positive
							// instead of becoming -1.
							long count = counter32.toLong();
							vbReturned.setUnsignedValue(count, AsnObject.ASN_COUNTER32);
						
					} catch (ExceptionVarBindInvalidSyntax e) {
						Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
					}
	            	break;
	            }
	
	            case AsnObject.ASN_IPADDRESS: 
	            {
	            	IpAddress ipa = (IpAddress) variable; 
	            	String hostAddress = ipa.getInetAddress().getHostAddress();
	            	
	            	com.valtarex.lib.net.IpAddress aipa = new com.valtarex.lib.net.IpAddress(hostAddress);
	            	
	            	vbReturned.setIpAddressValue(aipa);
	            	break;
	            }
	            
	            case AsnObject.ASN_OCTETSTRING: 
	            {
	               OctetString os = (OctetString) variable; 
	               byte oSB[] = os.getValue();
	               vbReturned.setOctetStringValue(oSB);
	               break;
	            }
	
	            case AsnObject.ASN_NULL: 
	            {
	               vbReturned.setNullValue();
	               break;
	            }
	            
	            case AsnObject.ASN_OBJECTIDENTIFIER: 
	            {
	               OID oid = (OID) variable; 
	               int[] aint = oid.toIntArray();
	               vbReturned.setOidValue(aint);
	               break;
	            }
	            
	            case AsnObject.ASN_TIMETICKS: 
	            {
	            	TimeTicks timeTicks = (TimeTicks) variable; 
	    	    	
	    	    	try {
							long count = timeTicks.toLong();
							vbReturned.setUnsignedValue(count, AsnObject.ASN_TIMETICKS);
						
					} catch (ExceptionVarBindInvalidSyntax e) {
						
						Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
					}
	            	break;
	            }
	            case AsnObject.ASN_GAUGE32: 
	            {
	        	 	// Works for Gauge32 too, since snmp4j's Gauge32 extends UnsignedInteger32.
	        	 	UnsignedInteger32 uint32 = (UnsignedInteger32) variable; 
	        	 	
	        	 	try {
						long count = uint32.toLong();
						vbReturned.setUnsignedValue(count, AsnObject.ASN_GAUGE32);
					} catch (ExceptionVarBindInvalidSyntax ex) {
						
						Trace.logError("SnmpHelper:makeSNMPv3Request",ex.getMessage());
					}
	               break;
	            }
	            
	           
	           // Any syntax without a case here, such as a 64-bit counter, comes back as a null
	           // value instead of failing the response.
	           default: 
	           {
	            	// we didn't recognise the syntax for the variable so set it to null
	               vbReturned.setNullValue();
	           }
	          
	    		}
	    	  vblToReturn.addVarBind(vbReturned);
	      }
	      
	  } catch (IOException e) {
			
			// The list returned then holds only the varbinds converted before the throw.
			Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
			snmpErrorStatusRet = SnmpErrorStatus.GENERR;
			
	  } catch (ExceptionInvalidArgument e) {
		  
			// This and the next handler leave the status as set so far, so a response can carry a
			// mapped status with only part of the varbinds.
			Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
	  }catch (ExceptionUnknownMibName e){
		  
		  Trace.logError("SnmpHelper:makeSNMPv3Request",e.getMessage());
	  }
	  
      // Unlike the v1/v2c path, the list is never null here, even after an IOException.
      return new SnmpResponse(vblToReturn, snmpErrorStatusRet, errorIndexRet);
}
	
}
