/*
 * Holds an OBJECT IDENTIFIER as an int array and converts it to dotted text and to and from BER
 * content bytes. The first two arcs share one encoded number, 40 times the first plus the second.
 * Every number is written in base 128, with the high bit set on all but its last byte.
 * getSizeOfValueField repeats the encoder's byte counting without writing, and decodeValue
 * reverses both steps.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AsnObjectIdentifier extends AsnObject
{
  /**
   * The array is stored and returned by reference, not copied.
   */
  private int[] m_anOidValue = null;

  public AsnObjectIdentifier ()
  {
    super(AsnObject.ASN_OBJECTIDENTIFIER);
  }

  public AsnObjectIdentifier (int[] anOid)
  {
    super(AsnObject.ASN_OBJECTIDENTIFIER);
    setOidValue(anOid);
  }

  public void setOidValue (int[] anOid)
  {
    m_anOidValue = anOid;
  }

  public int[] getOidValue()
  {
    return m_anOidValue;
  }

  public String getStringValue()
  {
    if (m_anOidValue == null)
      return "";

    StringBuffer szBuffer = new StringBuffer();

    for (int i = 0; i < m_anOidValue.length; i++)
    {
      szBuffer.append(m_anOidValue[i]);
      szBuffer.append(".");
    }

    szBuffer.setLength(szBuffer.length() - 1);
    return szBuffer.toString();
  }

  public void encodeValue (DataOutputStream dout)
    throws ExceptionSnmpInvalidMessage
  {
    if (m_anOidValue == null)
      throw new ExceptionSnmpInvalidMessage();

    // Fewer than two arcs cannot form the packed first number, so encoding refuses them.
    if (m_anOidValue.length < 2)
      throw new ExceptionSnmpInvalidMessage();

    try
    {
      for (int nOidIdx = 0; nOidIdx < m_anOidValue.length; nOidIdx++)
      {
        int nOidNum = 0;

        // The first two sub-identifiers are packed into a single value
        if (nOidIdx == 0)
        {
          // The index also moves past the second arc, since both are in this first number; 1.3
          // gives 43.
          nOidNum = m_anOidValue[0] * 40 + m_anOidValue[1];
          nOidIdx++;
        }
        else
          nOidNum = m_anOidValue[nOidIdx];

        // Counts 7-bit groups, so 300 needs two bytes.
        int nOidNumTmp = nOidNum;
        int nNumBytes = 1;

        while ((nOidNumTmp >>= 7) != 0)
          nNumBytes++;

        byte[] byOidVal = new byte[nNumBytes];
        byOidVal[nNumBytes - 1] = (byte)(nOidNum & 0x7F);

        // Fills from the end backwards: the last byte holds the low 7 bits with the high bit
        // clear, and earlier bytes carry the continuation bit, so 300 gives 0x82 0x2C.
        while (((nOidNum >>= 7) != 0) && (nNumBytes-- > 0))
        {
          byOidVal[nNumBytes - 1] = (byte)(nOidNum & 0x7F);
          byOidVal[nNumBytes - 1] |= 0x80;
        }
        dout.write(byOidVal);
      }
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  public int getSizeOfValueField()
  {
    int nLen = 0;

    if (m_anOidValue == null)
      return 0;

    if (m_anOidValue.length < 2)
      return 0;

    for (int nOidIdx = 0; nOidIdx < m_anOidValue.length; nOidIdx++)
    {
      int nOidNumTmp = 0;

      if (nOidIdx == 0)
      {
        nOidNumTmp = m_anOidValue[0] * 40 + m_anOidValue[1];
        nOidIdx++;
      }
      else
        nOidNumTmp = m_anOidValue[nOidIdx];

      nLen++;

      while ((nOidNumTmp >>= 7) != 0)
        nLen++;
    }

    return nLen;
  }

  public void decodeValue (DataInputStream din, int nLength)
    throws ExceptionSnmpInvalidMessage
  {
    if (nLength < 1)
      throw new ExceptionSnmpInvalidMessage();

    try
    {
      byte[] byOid = new byte[nLength];
      din.readFully(byOid);

      // The first byte splits into the two leading arcs by division by 40, so 43 gives 1 and 3.
      int[] anOids = new int[2];

      anOids[1] = (byOid[0] % 40);
      anOids[0] = ((byOid[0] - anOids[1]) / 40);

      int nOidNum = 0;

      for (int n = 1; n < byOid.length; n++)
      {
        // A byte with the high bit set adds 7 bits and decoding continues; the next byte without
        // it ends the arc, which is appended by growing the array by one.
        if ((byOid[n] & 0x80) != 0)
        {
          nOidNum <<= 7;
          nOidNum |= (byOid[n] & 0x7F);
          continue;
        }

        nOidNum <<= 7;
        nOidNum |= (byOid[n] & 0x7F);

        int[] anTmp = new int[anOids.length + 1];
        System.arraycopy(anOids, 0, anTmp, 0, anOids.length);
        anTmp[anOids.length] = nOidNum;
        anOids = anTmp;
        nOidNum = 0;
      }

      setOidValue(anOids);
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }
}
