/*
 * Models the ASN.1 NULL value as an AsnObject with an empty value field, so encoding writes no
 * bytes and decoding accepts only a zero length.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AsnNull extends AsnObject
{
  public AsnNull()
  {
    super(ASN_NULL);
  }

  public String getStringValue ()
  {
    return "null";
  }

  public int getSizeOfValueField ()
  {
    return 0;
  }

  public void encodeValue (DataOutputStream dout)
    throws ExceptionSnmpInvalidMessage
  {
  }

  public void decodeValue (DataInputStream din, int nLength)
    throws ExceptionSnmpInvalidMessage
  {
    // NULL has no content bytes, so any nonzero length marks the message as malformed.
    if (nLength != 0)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }
}
