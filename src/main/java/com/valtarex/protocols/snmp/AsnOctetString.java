/*
 * Holds an OCTET STRING as a byte array and moves it between bytes, readable text and BER content.
 * Text uses a <0x##> escape form: setDisplayStringValue turns each well-formed escape into one
 * byte. getStringValue writes every byte as such an escape once any byte is non-printable, so its
 * output parses back to the same bytes. The int-tag constructor lets the same storage carry
 * another tag, but getStringValue(int) accepts only the plain octet-string tag.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AsnOctetString extends AsnObject
{
  // These are the possible string format options for the getStringValue() method.
  public static final int MACADDRESS_FORMAT = 1;      // String is in macaddress format
  public static final int GENERAL_DISPLAY_FORMAT = 2; // String is in general display format; non-displayables shown as <0x##>
  public static final int RAW_DISPLAY_FORMAT = 3;     // String is in raw format (No <0x##> substitutions); Invalid chars shown as ?

  protected byte[] m_byOctetStringValue = null;

  public AsnOctetString ()
  {
    super(AsnObject.ASN_OCTETSTRING);
  }

  public AsnOctetString (int nType)
  {
    super(nType);
  }

  public AsnOctetString (byte[] byValue)
  {
    super(AsnObject.ASN_OCTETSTRING);
    setOctetStringValue(byValue);
  }

  public AsnOctetString (String szValue)
  {
    super(AsnObject.ASN_OCTETSTRING);
    setDisplayStringValue(szValue);
  }

  public void setOctetStringValue (byte[] byValue)
  {
    if (byValue == null)
      m_byOctetStringValue = null;
    else
      m_byOctetStringValue = byValue;
  }

  public byte[] getOctetStringValue()
  {
    return m_byOctetStringValue;
  }

  public void setDisplayStringValue (String szValue)
  {
    // Null and empty strings both leave no bytes, so the encoded value field is then zero length.
    if (szValue == null)
    {
      m_byOctetStringValue = null;
      return;
    }

    if (szValue.length() == 0)
    {
      m_byOctetStringValue = null;
      return;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dOut = new DataOutputStream(out);

    // Consumes the string piece by piece: text before each "<0x" is written as it is, then a
    // six-character token is examined.
    while (szValue.length() > 0)
    {
      int nIndex = szValue.indexOf("<0x");

      if (nIndex != -1)
      {
        try          
        {
          // writeBytes keeps only the low byte of each char, so chars above 255 lose their high
          // bits.
          dOut.writeBytes(szValue.substring(0, nIndex));
        }
        catch (IOException e)
        {
        }

        // A token is decoded only if six characters remain and the sixth is '>', so Integer.decode
        // reads "0x41" as 65, giving the byte 'A'. Tokens that fail either check are written back
        // literally.
        if (szValue.length() >= (nIndex + 6))
        {
          String szQuote = szValue.substring(nIndex, nIndex + 6);
          szValue = szValue.substring(nIndex + 6);

          if (szQuote.charAt(5) == '>')
          {
            String szHex = szQuote.substring(1, 5);

            try
            {
              Integer nHexValue = Integer.decode(szHex);

              try
              {
                dOut.writeByte(nHexValue.byteValue());
              }
              catch (IOException e)
              {
              }
            }
            catch (NumberFormatException e)
            {
              try
              {
                dOut.writeBytes(szQuote);
              }
              catch (IOException e2)
              {
              }
            }
          }
          else
          {
            try
            {
              dOut.writeBytes(szQuote);
            }
            catch (IOException e)
            {
            }
          }
          continue;
        }
        // Too few characters remain for a full token, so the rest, escape start included, is
        // written literally below.
        szValue = szValue.substring(nIndex);
      }

      try
      {
        dOut.writeBytes(szValue);
      }
      catch (IOException e)
      {
      }

      szValue = "";
    }

    m_byOctetStringValue = out.toByteArray();
  }

  /**
   * Any byte outside 32-126 switches the whole result to escapes, not just that byte: {0x41, 0x0A}
   * gives "<0x41><0x0A>", while {0x41, 0x42} gives "AB".
   */
  public String getStringValue ()
  {
    if (m_byOctetStringValue == null)
      return "";

    StringBuffer szBuffer = new StringBuffer();
    boolean bNonDisplayable = false;

    for (int i = 0; i < m_byOctetStringValue.length; i++)
    {
      int nValue = m_byOctetStringValue[i];

      nValue &= 0xFF;

      if ((nValue < 32) || (nValue >= 127))
        bNonDisplayable = true;
    }

    if (bNonDisplayable)
    {
      for (int i = 0; i < m_byOctetStringValue.length; i++)
      {
        int nValue = m_byOctetStringValue[i];

        nValue &= 0xFF;

        String szHex = Integer.toHexString(nValue);

        if (szHex.length() == 1)
          szHex = "0" + szHex;

        szBuffer.append("<0x");
        szBuffer.append(szHex.toUpperCase());
        szBuffer.append(">");
      }

      return szBuffer.toString();
    }
    else
    {
      // Decodes with the platform default charset.
      return new String(m_byOctetStringValue);
    }
  }
  
  // Returns the string value in its raw form. No <0x##> substitutions; non-displayable chars
  // will appear as "?"
  public String getRawStringValue ()
  {
    if (m_byOctetStringValue == null)
      return "";
    
    // Also uses the platform default charset.
    return new String(m_byOctetStringValue);
  }

  public String getStringValue (int nFormat) throws ExceptionVarBindIncompatibleSyntax, ExceptionVarBindInvalidFormat
  {
    // Only the plain octet-string tag is formatted; objects built with another tag throw
    // ExceptionVarBindIncompatibleSyntax before the format is checked.
    if (getSyntax() != ASN_OCTETSTRING)
      throw new ExceptionVarBindIncompatibleSyntax(m_nSyntax);
    else if (nFormat == MACADDRESS_FORMAT)
      return macAddressToString(); 
    else if (nFormat == GENERAL_DISPLAY_FORMAT)
      return getStringValue();
    else if (nFormat == RAW_DISPLAY_FORMAT)
      return getRawStringValue();
    else
      throw new ExceptionVarBindInvalidFormat(nFormat);
  }
  
  /**
   * Joins hex pairs with hyphens, so {0x00, 0x1A} gives "00-1A"; an empty array gives "" and no
   * bytes give null.
   */
  private String macAddressToString()
  {
    if (m_byOctetStringValue != null)
    {
      StringBuffer szBuffer = new StringBuffer();

      for (int i = 0; i < m_byOctetStringValue.length; i++)
      {
        int nValue = m_byOctetStringValue[i];

        nValue &= 0xFF;

        String szHex = Integer.toHexString(nValue);

        if (szHex.length() == 1)
          szHex = "0" + szHex;

        szBuffer.append(szHex.toUpperCase());
        szBuffer.append("-");
      }

      if (szBuffer.length() > 0)
        szBuffer.setLength(szBuffer.length() - 1);
      return szBuffer.toString();
    }
    return null;
  }

  public void encodeValue (DataOutputStream dout)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      // No bytes means nothing is written, matching the zero size reported by getSizeOfValueField.
      if (m_byOctetStringValue == null)
        return;

      dout.write(m_byOctetStringValue);
    }
    catch (IOException ex)
    {
      throw new ExceptionSnmpInvalidMessage();
    }
  }

  public int getSizeOfValueField ()
  {
    if (m_byOctetStringValue == null)
      return 0;

    return m_byOctetStringValue.length;
  }

  public void decodeValue (DataInputStream din, int nLength)
    throws ExceptionSnmpInvalidMessage
  {
    try
    {
      // Reads exactly nLength bytes; a short stream ends in an exception, and the value is reset
      // to null.
      m_byOctetStringValue = new byte[nLength];
      din.readFully(m_byOctetStringValue);
    }
    catch (IOException ex)
    {
      m_byOctetStringValue = null;
      throw new ExceptionSnmpInvalidMessage();
    }
  }
}
