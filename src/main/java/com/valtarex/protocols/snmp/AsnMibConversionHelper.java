/*
 * Converts values between plain Java objects and SNMP ASN objects, steered by an optional MIB node
 * that supplies a syntax type, a type symbol and a symbol map. convertFromJavaToAsn first swaps a
 * symbolic string for its mapped value. It then picks a converter by syntax type, falling back to
 * convertToUnknown, which guesses the ASN type from the Java class, when no syntax is given or a
 * converter returns null. convertFromAsnToJava works the other way: it unwraps the ASN value into
 * a raw Java value, reshapes it for the syntax type, and finally maps it back to a symbol name, or
 * to a brace list of names for byte-array syntax. All members are static and the class holds no
 * state.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

public class AsnMibConversionHelper
{
  /**
   * Private so the class is used only through its static methods.
   */
  private AsnMibConversionHelper()
  {
  }

  // Conversion from a Java object to an ASN object
  public static AsnObject convertFromJavaToAsn(Object value, MibNode syntax)
  {
    // Check to see if there is a symbol map associated with this syntax.
    // If so, and the value is a String, then see if the string matches one of
    // the "keys" in the map. If it does, then the value is transformed into
    // the "value" from the map, and converted like normal.
    if (syntax != null && value instanceof String)
    {
      Map map = syntax.getSymbols();
      // Only an exact key match is replaced, and the mapped value, not the key, is what the
      // converters below receive.
      if (map.containsKey(value))
      {
        value = map.get(value);
      }
    }

    // Checked after the symbol lookup, so a key mapped to null also yields an ASN NULL.
    if (value == null)
      return new AsnNull();

    // Values already in ASN form pass through untouched, whatever the syntax says.
    if (value instanceof AsnObject)
      return (AsnObject)value;

    if (syntax == null)
      return convertToUnknown(value);

    AsnObject asnValue = null;

    switch (syntax.getType())
    {
      case MibNode.TYPE_INTEGER:
      {
        // The type symbol refines the integer syntax: Integer32 gives a signed 32-bit value,
        // Unsigned32 and Gauge32 both give a Gauge32, and any other symbol or none falls through
        // to convertToInteger.
        if (syntax.getTypeSymbol() != null)
        {
          if (syntax.getTypeSymbol().equalsIgnoreCase("Integer32"))
          {
            asnValue = convertToInteger32(value);
            break;
          }
          else if (syntax.getTypeSymbol().equalsIgnoreCase("Unsigned32") || syntax.getTypeSymbol().equalsIgnoreCase("Gauge32"))
          {
            asnValue = convertToUnsigned32(value);
            break;
          }
        }
        asnValue = convertToInteger(value);
        break;
      }
      case MibNode.TYPE_IP_ADDRESS:
        asnValue = convertToIpAddress(value);
        break;
      case MibNode.TYPE_UTF8_STRING:
        asnValue = convertToString(value, "utf-8");
        break;
      case MibNode.TYPE_ASCII_STRING:
        asnValue = convertToString(value, "iso-8859-1");
        break;
      case MibNode.TYPE_BYTE_ARRAY:
        asnValue = convertToByteArray(value);
        break;
      case MibNode.TYPE_MAC_ADDRESS:
        asnValue = convertToMacAddress(value);
        break;
      default:
        break;
    }

    // Syntax types without a case here, such as float, and converters that return null both end in
    // convertToUnknown.
    if (asnValue != null)
      return asnValue;

    return convertToUnknown(value);
  }

  // Conversion from an ASN object to a Java object
  public static Object convertFromAsnToJava(AsnObject asnValue, MibNode syntax)
  {
    Object value = null;

    if (asnValue instanceof AsnNull)
      return null;

    // First stage unwraps by ASN class: Integer32 becomes an Integer, Unsigned32 a Long, an OID
    // its dotted string, an octet string its raw bytes, and anything else its toString text.
    if (asnValue instanceof AsnInteger32)
      value = new Integer(((AsnInteger32)asnValue).getIntegerValue());
    else if (asnValue instanceof AsnUnsigned32)
      value = new Long(((AsnUnsigned32)asnValue).getUnsignedValue());
    else if (asnValue instanceof AsnObjectIdentifier)
      value = ((AsnObjectIdentifier)asnValue).getStringValue();
    else if (asnValue instanceof AsnOctetString && !(asnValue instanceof AsnIpAddress))
      value = ((AsnOctetString)asnValue).getOctetStringValue();
    else if (asnValue instanceof AsnIpAddress)
    {
      try
      {
        value = new IpAddress(((AsnIpAddress)asnValue).getIpAddressValue());
      }
      catch (ExceptionInvalidArgument e)
      {
        // not an address: the octets as they came
        value = ((AsnIpAddress)asnValue).getOctetStringValue();
      }
    }
    else
      value = asnValue.toString();

    // Kept so that a reshaping step that returns null can restore the unwrapped value.
    Object origValue = value;

    if (syntax != null)
    {
      try
      {
        switch (syntax.getType())
        {
          case MibNode.TYPE_INTEGER:
            value = TypeConversion.asNumber(value);
            break;
          case MibNode.TYPE_IP_ADDRESS:
            value = TypeConversion.asIpAddress(value);
            break;
          case MibNode.TYPE_UTF8_STRING:
            value = TypeConversion.asString(value);
            break;
          case MibNode.TYPE_ASCII_STRING:
            // For ASCII syntax, raw bytes are decoded as ISO-8859-1, one char per byte, so bytes
            // above 127 are kept; other values go through TypeConversion.
            if (value instanceof byte[])
              value = new String((byte[])value, "iso-8859-1");
            else
              value = TypeConversion.asString(value);
            break;
          case MibNode.TYPE_BYTE_ARRAY:
            value = TypeConversion.asByteArray(value);
            break;
          case MibNode.TYPE_MAC_ADDRESS:
            value = TypeConversion.asMacAddress(value);
            break;
          case MibNode.TYPE_FLOAT:
            // A non-numeric value is parsed from its text, and text that is not a number makes the
            // Double constructor throw NumberFormatException, which is not caught here.
            if (!(value instanceof Number))
            {
              value = new Double(value.toString());
            }
            break;
          default:
            break;
        }
      }
      catch (UnsupportedEncodingException uee)
      {
      }
      // A null from TypeConversion falls back to the unwrapped value rather than being returned.
      if (value == null)
      {
        value = origValue;
      }
      // With a symbol map, enumerated values are shown by name: the value is turned into a string
      // and compared with each map value, and the first matching key replaces it; if nothing
      // matches, the string stays. Byte-array syntax is decoded bit by bit instead.
      if (syntax.getSymbols().size() > 0)
      {
        if (syntax.getType() != MibNode.TYPE_BYTE_ARRAY)
        {
          value = TypeConversion.asString(value);

          Iterator iter = syntax.getSymbols().entrySet().iterator();
          while (iter.hasNext())
          {
            Map.Entry me = (Map.Entry)iter.next();
            if (value.equals(me.getValue()))
            {
              value = me.getKey();
              break;
            }
          }
        }
        else
        {
          value = getSymbolKeysFromBytes(syntax, value);
        }
      }

    }

    return value;
  }

  /**
   * Renders a bit string as a brace list of names, and the value must be a byte array. Bits are
   * numbered from 0 at the most significant bit of the first byte. For example, {0x40, 0x01} sets
   * number 1 and number 15, giving "{a,b}" if the map holds a="1" and b="15". Set bits without a
   * name are skipped, and no named bits give "{}".
   */
  private static String getSymbolKeysFromBytes(MibNode syntax, Object value)
  {
    byte[] responseBytes = (byte[])value;
    StringBuilder bitsResult = new StringBuilder();
    bitsResult.append("{");

    int symbolValue = 0;

    for (int i = 0; i < responseBytes.length; i++)
    {
      byte responseByte = responseBytes[i];

      for (int j = 7; j >= 0; j--)
      {
        // BigInteger.valueOf keeps the byte's two's-complement bits, so bit 7 of a negative byte
        // still tests as set.
        if ((BigInteger.valueOf(responseByte)).testBit(j))
        {
          String symbolKey = (String)getSymbolKeyFromValue(syntax.getSymbols(), symbolValue + "");
          if (null != symbolKey)
          {
            // A comma goes before every name except the first.
            if (!bitsResult.toString().equals("{"))
            {
              bitsResult.append(",");
            }
            bitsResult.append(symbolKey);
          }
        }
        symbolValue++;
      }
    }

    bitsResult.append("}");

    return bitsResult.toString();
  }

  /**
   * Linear reverse lookup that returns the first key whose map value equals the string, or null;
   * with duplicate values, the key returned depends on the map's iteration order.
   */
  private static Object getSymbolKeyFromValue(Map hm, String value)
  {
    for (Object key : hm.keySet())
      if (hm.get(key).equals(value))
        return key;
    return null;
  }

  /**
   * Byte arrays are stored as given; anything else is made a string and encoded with the named
   * charset. Null comes back only for an unknown charset, which sends the caller to
   * convertToUnknown.
   */
  private static AsnOctetString convertToString(Object value, String szEnc)
  {
    if (value instanceof byte[])
    {
      return new AsnOctetString((byte[])value);
    }

    try
    {
      return new AsnOctetString(TypeConversion.asString(value).getBytes(szEnc));
    }
    catch (UnsupportedEncodingException uee)
    {
      Trace.logError("AsnMibConversionHelper:convertToString", "Unsupported Encoding? " + szEnc, uee);
    }
    return null;
  }

  private static AsnOctetString convertToByteArray(Object value)
  {
    byte[] abyData = TypeConversion.asByteArray(value);

    if (abyData != null)
      return new AsnOctetString(abyData);

    return null;
  }

  /**
   * Picks the ASN type by size: any value up to Integer.MAX_VALUE, negatives included, becomes
   * Integer32, and larger ones become Counter32, so 3000000000 gives a Counter32.
   */
  private static AsnObject convertToInteger(Object value)
  {
    long lValue = TypeConversion.asLong(value);

    if (lValue <= Integer.MAX_VALUE)
    {
      return new AsnInteger32((int)lValue);
    }
    else
    {
      return new AsnCounter32(lValue);
    }
  }

  private static AsnObject convertToInteger32(Object value)
  {
    long lValue = TypeConversion.asLong(value);
    // The cast keeps only the low 32 bits of the long.
    return new AsnInteger32((int)lValue);
  }

  //ASN_UNSIGNED32 == ASN_GAUGE32
  private static AsnObject convertToUnsigned32(Object value)
  {
    long lValue = TypeConversion.asLong(value);
    return new AsnGauge32(lValue);
  }

  private static AsnIpAddress convertToIpAddress(Object value)
  {
    IpAddress ipAddr = TypeConversion.asIpAddress(value);

    if (ipAddr == null)
    {
      if (TypeConversion.asString(value, "").equals(""))
      {
        return new AsnIpAddress(new byte[] {0, 0, 0, 0});
      }
      else
      {
        throw new IllegalArgumentException(value + " could not be converted to an IpAddress");
      }
    }
    else
    {
      return new AsnIpAddress(ipAddr.getBytes());
    }
  }

  private static AsnOctetString convertToMacAddress(Object value)
  {
    byte[] abyAddr = TypeConversion.asByteArray(value);

    if (abyAddr != null)
      return new AsnOctetString(abyAddr);

    return null;
  }

  /**
   * Used when no syntax applies. Byte arrays, and char arrays encoded as UTF-8, become octet
   * strings; either address class becomes an IP address; and numbers follow the same
   * Integer32/Counter32 split as convertToInteger. Everything else goes through the AsnOctetString
   * string constructor, which also expands <0x##> escapes.
   */
  private static AsnObject convertToUnknown(Object value)
  {
    if (value instanceof byte[])
    {
      return new AsnOctetString((byte[])value);
    }

    if (value instanceof char[])
    {
      try
      {
        return new AsnOctetString(new String((char[])value).getBytes("utf-8"));
      }
      catch (UnsupportedEncodingException uee)
      {
        Trace.logError("AsnMibConversionHelper:convertToUnknown", "UTF-8 Unsupported?", uee);
        return null;
      }
    }

    if (value instanceof IpAddress)
      return new AsnIpAddress(((IpAddress)value).getBytes());

    if (value instanceof InetAddress)
      return new AsnIpAddress(((InetAddress)value).getAddress());

    if (value instanceof Number)
    {
      long lValue = ((Number)value).longValue();

      if (lValue <= Integer.MAX_VALUE)
      {
        return new AsnInteger32((int)lValue);
      }
      else
      {
        return new AsnCounter32(lValue);
      }
    }

    return new AsnOctetString(TypeConversion.asString(value));
  }
}
