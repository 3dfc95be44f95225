/*
 * Base of the ASN.1 BER objects used for SNMP. It holds the tag byte, writes and reads the
 * one-byte tag field and the definite-length field, and leaves the value field to subclasses
 * through three abstract methods. Tag constants cover the universal types, the SNMP PDU tags and
 * the application types, with Gauge32 and Unsigned32 sharing one tag.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public abstract class AsnObject
{
  protected int m_nSyntax = 0;

  public static final int ASN_INTEGER32 = 0x02;
  public static final int ASN_BITS = 0x03;
  public static final int ASN_OCTETSTRING = 0x04;
  public static final int ASN_NULL = 0x05;
  public static final int ASN_OBJECTIDENTIFIER = 0x06;
  public static final int ASN_SEQUENCE = 0x30;

  public static final int SNMP_PDU_GET = 0xa0;
  public static final int SNMP_PDU_GETNEXT = 0xa1;
  public static final int SNMP_PDU_RESPONSE = 0xa2;
  public static final int SNMP_PDU_SET = 0xa3;
  public static final int SNMP_PDU_V1TRAP = 0xa4;

  public static final int ASN_IPADDRESS = 0x40;
  public static final int ASN_COUNTER32 = 0x41;
  public static final int ASN_GAUGE32 = 0x42;
  public static final int ASN_UNSIGNED32 = 0x42;
  public static final int ASN_TIMETICKS = 0x43;
  public static final int ASN_OPAQUE = 0x44;

  AsnObject (int nSyntax)
  {
    m_nSyntax = nSyntax;
  }

  public int getSyntax ()
  {
    return m_nSyntax;
  }

  public void encodeTag (DataOutputStream dout)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      dout.writeByte((byte)m_nSyntax);
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  public int getSizeOfTagField()
  {
    return 1;
  }

  /**
   * Returns the tag as 0-255, or -1 when the stream is already at its end, so callers can tell end
   * of input apart from a malformed message.
   */
  public static int decodeTag (DataInputStream din)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      return din.readUnsignedByte();
    }
    catch (EOFException ex)
    {
      return -1;
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  /**
   * Lengths below 128 use the one-byte short form. Larger lengths use the long form: 0x80 plus the
   * count of length octets, then the length big-endian, so 300 gives 0x82 0x01 0x2C.
   */
  public static void encodeLength (DataOutputStream dout, long lLength)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      // Clearing the sign bit keeps the length non-negative, so the shift loop ends.
      lLength &= 0x7FFFFFFFFFFFFFFFL;

      if (lLength < 128L)
      {
        dout.writeByte((byte)lLength);
        return;
      }
      else
      {
        int nNumOctets = getSizeOfLengthField(lLength) - 1;
        dout.writeByte((byte)(0x80 | (byte)nNumOctets));
        byte[] byNum = new byte[nNumOctets];

        while (nNumOctets-- > 0)
        {
          byNum[nNumOctets] = (byte)(lLength & 0xFF);
          lLength >>= 8;
        }

        dout.write(byNum);
        return;
      }
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  /**
   * Counts the bytes encodeLength writes, including the leading count byte in long form, so 300
   * gives 3.
   */
  public static int getSizeOfLengthField (long lLength)
  {
    lLength &= 0x7FFFFFFFFFFFFFFFL;

    if (lLength < 128L)
      return 1;

    int nNumOctets = 0;

    do
    {
      nNumOctets++;
      lLength >>= 8;
    }
    while (lLength > 0L);

    return (nNumOctets + 1);
  }

  public static int decodeLength (DataInputStream din)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      byte byLenOctet = din.readByte();

      // A set high bit means long form, with the low 7 bits as the octet count; decoded lengths
      // below 0 or above 8192 are rejected.
      if ((byLenOctet & 0x80) != 0)
      {
        int nNumOctets = byLenOctet & 0x7F;
        int nLength = 0;

        for (int n = 0; n < nNumOctets; n++)
        {
          nLength <<= 8;
          nLength |= din.readUnsignedByte();
        }

        if ((nLength < 0) || (nLength > 8192))
        {
          Trace.logError("SNMP:AsnObject", "BAD SNMP LENGTH = " + Integer.toString(nLength));
          throw new ExceptionSnmpInvalidMessage();
        }

        return nLength;
      }
      // In short form the byte itself is the length, 0-127.
      return (byLenOctet & 0x7F);
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  abstract public int getSizeOfValueField();
  abstract public void encodeValue(DataOutputStream dout) throws ExceptionSnmpInvalidMessage;
  abstract public void decodeValue(DataInputStream din, int nLength)
    throws ExceptionSnmpInvalidMessage;
}
