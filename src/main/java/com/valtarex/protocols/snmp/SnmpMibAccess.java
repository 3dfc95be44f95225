package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

/**
 * 
 * This class controls Snmp "get", "getnext" and "set" operations.
 * It provides all the logic necessary to transform arbitrary snmp gets, getnexts and sets
 * into operations over the desired MIB variables.
 */
public class SnmpMibAccess extends AbstractMibAccess
{
  private SnmpPeer m_peer;

  public SnmpMibAccess(SnmpPeer peer)
  {
    m_peer = peer;
  } // SnmpMibAccess constructor

  @Override
  protected SnmpResponse get(VarBindList vbl)
  {
    return SnmpHelper.get(vbl, m_peer);
  } // get method

  @Override
  protected SnmpResponse getNext(VarBindList vbl)
  {
    return SnmpHelper.getNext(vbl, m_peer);
  }

  @Override
  protected SnmpResponse set(VarBindList vbl)
  {
    return SnmpHelper.set(vbl, m_peer);
  }

  static
  {
    try
    {
      ThreadSnmpService.startup();
    }
    catch (SocketException se)
    {
      Trace.logError("SnmpMibAccess:<clinit", "Exception Starting Snmp", se);
    }
  } // static initializer
}
