package com.valtarex.protocols.snmp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 *   Provide convenient static helper methods to change between java primitive
 *   types and standard java extensions.
 *
 *   These static classes can be extended to support new types.
 */
@SuppressWarnings("unchecked")
public class TypeConversion {

    /**
     *   Do not create instances of this class.
     */
    private TypeConversion() {

    }

    /*
     *   Class                          Conversion to
     *   ------------------------------ ---------------
     *   BigDecimal                     java.math.BigDecimal
     *   BigInteger                     java.math.BigInteger
     *   boolean                        boolean
     *   java.lang.Boolean              boolean
     *   byte                           byte
     *   java.lang.Byte                 byte
     *   byte[]                         byte[]
     *   char                           char
     *   java.lang.Character            char
     *   double                         double
     *   java.lang.Double               double
     *   float                          float
     *   java.lang.Float                float
     *   int                            int
     *   java.lang.Integer              int
     *   long                           long
     *   java.lang.Long                 long
     *   java.lang.Number               Subclass of java.lang.Number
     *   short                          short
     *   java.lang.Short                short
     *   java.lang.String               java.lang.String
     *   com.valtarex.lib.net.IpAddress  com.valtarex.lib.net.IpAddress
     *   com.valtarex.lib.net.MacAddress com.valtarex.lib.net.MacAddress
     *   Other classes                  Attempt to preserve them
     *   ------------------------------ ---------------
     */

    /**
     *   Attempt to convert an object to a byte. Uses 0 if the object could
     *   not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a byte
     */
    public static byte asByte(Object obj) {
        return asByte(obj, (byte) 0);
    }

    /**
     *   Attempt to convert an object to a byte using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param byDefault the default to use if the object can't be converted
     *
     *   @return the object as a byte
     */
    public static byte asByte(Object obj, byte byDefault) {
        Number num = asNumber(obj, null);
        if (num == null) {
            return byDefault;
        }
        return num.byteValue();
    }

    /**
     *   Attempt to convert an object to a char (element 0 of the String
     *   returned by asString(obj)).
     *   <p>
     *   If the object does not have a String or character representation
     *   0 is returned.
     *   <p>
     *
     *   @param obj the object to convert
     *
     *   @return the object as a char
     */
    public static char asChar(Object obj) {
        return asChar(obj, '\u0000');
    }

    /**
     *   Attempt to convert an object to a char (element 0 of the String
     *   returned by asString(obj)) using a user supplied default if the
     *   object cannot be converted.
     *
     *   <p>
     *   If the object does not have a String or character representation
     *   the default is returned.
     *   <p>
     *
     *   @param obj the object to convert
     *   @param cDefault the char to return if the object can't be converted
     *
     *   @return the object as a char
     */
    public static char asChar(Object obj, char cDefault) {
        String sz = asString(obj);
        if (sz == null || sz.length() == 0) {
            return cDefault;
        }
        return sz.charAt(0);
    }

    /**
     *   Attempt to convert an object to a short. Uses 0 if the object
     *   could not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a short
     */
    public static short asShort(Object obj) {
        return asShort(obj, (short) 0);
    }

    /**
     *   Attempt to convert an object to a short using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param sDefault the default to use if the object can't be converted
     *
     *   @return the object as a short
     */
    public static short asShort(Object obj, short sDefault) {
        Number num = asNumber(obj, null);
        if (num == null) {
            return sDefault;
        }
        return num.shortValue();
    }

    /**
     *   Attempt to convert an object to an int. Uses 0 if the object could
     *   not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as an int
     */
    public static int asInt(Object obj) {
        return asInt(obj, 0);
    }

    /**
     *   Attempt to convert an object to an int using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param nDefault the default to use if the object can't be converted
     *
     *   @return the object as an int
     */
    public static int asInt(Object obj, int nDefault) {
        Number num = asNumber(obj, null);
        if (num == null) {
            return nDefault;
        }
        return num.intValue();
    }

    /**
     *   Attempt to convert an object to a boolean. Uses false if the
     *   object could not be converted.
     *
     *   <p>
     *   Only the first character of the object's String form is examined.
     *   The following are true:
     *   <ul>
     *      <li>Any String whose first letter is t or T</li>
     *   </ul>
     *   The following are false:
     *   <ul>
     *      <li>Any String whose first letter is f or F</li>
     *   </ul>
     *   <p>
     *   @param obj the object to convert
     *
     *   @return the object as a boolean
     */
    public static boolean asBoolean(Object obj) {
        return asBoolean(obj, false);
    }

    /**
     *   Attempt to convert an object to a boolean using a
     *   user supplied default if the value cannot be converted.
     *
     *   <p>
     *   Only the first character of the object's String form is examined.
     *   The following are true:
     *   <ul>
     *      <li>Any String whose first letter is t or T</li>
     *   </ul>
     *   The following are false:
     *   <ul>
     *      <li>Any String whose first letter is f or F</li>
     *   </ul>
     *   Everything else yields the default.
     *   <p>
     *   @param obj       the object to convert
     *   @param bDefault	the default to use if the object can't be converted
     *
     *   @return the object as a boolean
     */
    public static boolean asBoolean(Object obj, boolean bDefault) {
        String szValue = asString(obj);
        if (szValue != null && szValue.length() > 0) {
            char ch = szValue.charAt(0);

            switch (ch) {
                case 'f':
                case 'F':
                {
                    return false;
                }

                case 't':
                case 'T':
                {
                    return true;
                }

                default:
                {
                    break;
                }
            }
        }
        return bDefault;
    }

    /**
     *   Attempt to convert an object to a long. Uses 0 if the object
     *   could not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a long
     */
    public static long asLong(Object obj) {
        return asLong(obj, 0L);
    }

    /**
     *   Attempt to convert an object to a long using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param lDefault the default to use if the object can't be converted
     *
     *   @return the object as a long
     */
    public static long asLong(Object obj, long lDefault) {
        Number num = asNumber(obj, null);

        if (num == null) {
            return lDefault;
        }
        return num.longValue();
    }

    /**
     *   Attempt to convert an object to a float. Uses 0 if the object could
     *   not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a float
     */
    public static float asFloat(Object obj) {
        return asFloat(obj, 0.0f);
    }

    /**
     *   Attempt to convert an object to a float using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param fDefault the default to use if the object can't be converted
     *
     *   @return the object as a float
     */
    public static float asFloat(Object obj, float fDefault) {
        Number num = asDecimalNumber(obj);

        if (num == null) {
            return fDefault;
        }
        return num.floatValue();
    }

    /**
     *   Attempt to convert an object to a double. Uses 0 if the object
     *   could not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a double
     */
    public static double asDouble(Object obj) {
        return asDouble(obj, 0.0);
    }

    /**
     *   Attempt to convert an object to a double using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param fDefault the default to use if the object can't be converted
     *
     *   @return the object as a double
     */
    public static double asDouble(Object obj, double fDefault) {
        Number num = asDecimalNumber(obj);

        if (num == null) {
            return fDefault;
        }
        return num.doubleValue();
    }

    /**
     *   Attempt to convert an object to a BigInteger. Uses ZERO
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a BigInteger
     */
    public static BigInteger asBigInteger(Object obj) {
        return asBigInteger(obj, BigInteger.ZERO);
    }

    /**
     *   Attempt to convert an object to a BigInteger using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param biDefault the default to use if the object can't be converted
     *
     *   @return the object as a BigInteger
     */
    public static BigInteger asBigInteger(Object obj, BigInteger biDefault) {
        Number num = asNumber(obj, null);

        if (num == null) {
            return biDefault;
        }
        return new BigDecimal(num.toString()).toBigInteger();
    }

    /**
     *   Attempt to convert an object to a BigDecimal. Uses ZERO
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a BigDecimal
     */
    public static BigDecimal asBigDecimal(Object obj) {
        return asBigDecimal(obj, BigDecimal.valueOf(0));
    }

    /**
     *   Attempt to convert an object to a BigDecimal using a user supplied
     *   default if the value cannot be converted.
     *
     *   @param obj the object to convert
     *   @param bdDefault the default to use if the object can't be converted
     *
     *   @return the object as a BigDecimal
     */
    public static BigDecimal asBigDecimal(Object obj, BigDecimal bdDefault) {
        Number num = asDecimalNumber(obj);

        if (num == null) {
            return bdDefault;
        }
        return new BigDecimal(num.toString());
    }

    /**
     *   As asNumber with a null default, but a string that is no integer
     *   is read as a BigDecimal, so that it keeps its fraction.
     *
     *   @param obj the object to convert
     *
     *   @return the object as a Number, or null
     */
    private static Number asDecimalNumber(Object obj) {
        Number num = asNumber(obj, null);
        String szValue = (num == null) ? asString(obj) : null;

        if (szValue != null) {
            try {
                return new BigDecimal(szValue);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return num;
    }

    /**
     *   Attempt to convert an object to a String. Uses null if the object
     *   is null.
     *
     *   <p>
     *   If the object is of or derives from byte[] it is converted with
     *   utf-8 encoding.
     *   If the object is of or derives from char[] it is converted with new
     *   String.
     *   If the object is of or derives from IpAddress it is converted with
     *   IpAddress getString method.
     *   If the object is of or derives from MacAddress it is converted with
     *   MacAddress getString method
     *   Otherwise, Objects String conversion method is used.
     *   <p>
     *
     *   @param obj the object to convert
     *
     *   @return the object as a String
     */
    public static String asString(Object obj) {
        return asString(obj, null);
    }

    /**
     *   Attempt to convert an object to a String using a user supplied
     *   default if the value cannot be converted.
     *
     *   <p>
     *   If the object is of or derives from byte[] it is converted with
     *   utf-8 encoding.
     *   If the object is of or derives from char[] it is converted with new
     *   String.
     *   If the object is of or derives from IpAddress it is converted with
     *   IpAddress getString method.
     *   If the object is of or derives from MacAddress it is converted with
     *   MacAddress getString method
     *   Otherwise, Objects String conversion method is used.
     *   <p>
     *
     *   @param obj the object to convert
     *   @param szDefault the default to use if the object can't be converted
     *
     *   @return the object as a String
     */
    public static String asString(Object obj, String szDefault) {
        if (obj == null) {
            return szDefault;
            // Special handling for String classes to prevent unnecessary
            // creation of String objects.
        } else if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof byte[]) {
            try {
                return new String((byte[]) obj, "utf-8");
            } catch (UnsupportedEncodingException uee) {
                return szDefault;
            }
        } else if (obj instanceof char[]) {
            return new String((char[]) obj);
        } else if (obj instanceof MacAddress) {
            return ((MacAddress) obj).getString();
        } else if (obj instanceof IpAddress) {
            return ((IpAddress) obj).getString();
        }

        // everything else just use the objects toString method
        return obj.toString();
    }

    /**
     *   Attempt to convert an object to a IpAddress. Uses null
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     */
    public static IpAddress asIpAddress(Object obj) {
        return asIpAddress(obj, null);
    }

    /**
     *   Attempt to convert an object to a IpAddress. Uses iaDefault
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     *   @param iaDefault the default to use if the object can't be converted
     */
    public static IpAddress asIpAddress(Object obj, IpAddress iaDefault) {
        try {
            if (obj == null) {
                return iaDefault;
            } else if (obj instanceof IpAddress) {
                return (IpAddress) obj;
            } else if (obj instanceof InetAddress) {
                return new IpAddress(((InetAddress) obj).getAddress());
            } else if (obj instanceof byte[]) {
                return new IpAddress((byte[]) obj);
            } else if (obj instanceof Number) {
                return new IpAddress(((Number) obj).longValue());
            }
            return new IpAddress(asString(obj, ""));
        } catch (Exception e) {
            return iaDefault;
        }
    }

    /**
     *   Attempt to convert an object to a MacAddress. Uses null
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     */
    public static MacAddress asMacAddress(Object obj) {
        return asMacAddress(obj, null);
    }

    /**
     *   Attempt to convert an object to a MacAddress. Uses maDefault
     *   if the object could not be converted.
     *
     *   @param obj the object to convert
     *   @param maDefault the default to use if the object can't be converted
     */
    public static MacAddress asMacAddress(Object obj, MacAddress maDefault) {
        try {
            if (obj == null) {
                return maDefault;
            } else if (obj instanceof MacAddress) {
                return (MacAddress) obj;
            } else if (obj instanceof byte[]) {
                return new MacAddress((byte[]) obj);
            }
            return new MacAddress(asString(obj, ""));
        } catch (Exception e) {
            return maDefault;
        }
    }

    /**
     *   Convert an object to a byte[] using the object classes
     *   native conversion method.
     *   <p>
     *   If the object is of or derives from byte[] it is returned. Arrays of
     *   other primitive types are packed into bytes in big-endian order.
     *   InetAddress, IpAddress and MacAddress objects return their address
     *   bytes. The Objects String conversion method is used for all other
     *   classes, and the result is converted to a byte[] using utf-8
     *   encoding. If the object could not be converted null is returned.
     *   <p>
     *
     *   @param obj the object to convert
     *
     *   @return the object as a byte array
     */
    public static byte[] asByteArray(Object obj) {
        return asByteArray(obj, null);
    }

    /**
     *   Convert an object to a byte[] using the object classes native
     *   conversion method or abyDefault if the object can't be converted.
     *   <p>
     *   If the object is of or derives from byte[] it is returned. Arrays of
     *   other primitive types are packed into bytes in big-endian order.
     *   InetAddress, IpAddress and MacAddress objects return their address
     *   bytes. The Objects String conversion method is used for all other
     *   classes, and the result is converted to a byte[] using utf-8
     *   encoding. If the object could not be converted abyDefault is
     *   returned.
     *   <p>
     *
     *   @param obj the object to convert
     *   @param abyDefault the default to use if the object can't be converted
     *
     *   @return the object as a byte array
     */
    public static byte[] asByteArray(Object obj, byte[] abyDefault) {
        if (obj == null) {
            return abyDefault;
        }
        // Special handling for byte[] classes to prevent unnecessary
        // creation of byte[] objects.
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        } else if (obj instanceof char[]) {
            byte[] ret = new byte[((char[]) obj).length * 2];
            ByteBuffer.wrap(ret).asCharBuffer().put((char[]) obj);
            return ret;
        } else if (obj instanceof short[]) {
            byte[] ret = new byte[((short[]) obj).length * 2];
            ByteBuffer.wrap(ret).asShortBuffer().put((short[]) obj);
            return ret;
        } else if (obj instanceof int[]) {
            byte[] ret = new byte[((int[]) obj).length * 4];
            ByteBuffer.wrap(ret).asIntBuffer().put((int[]) obj);
            return ret;
        } else if (obj instanceof long[]) {
            byte[] ret = new byte[((long[]) obj).length * 8];
            ByteBuffer.wrap(ret).asLongBuffer().put((long[]) obj);
            return ret;
        } else if (obj instanceof float[]) {
            byte[] ret = new byte[((float[]) obj).length * 4];
            ByteBuffer.wrap(ret).asFloatBuffer().put((float[]) obj);
            return ret;
        } else if (obj instanceof double[]) {
            byte[] ret = new byte[((double[]) obj).length * 8];
            ByteBuffer.wrap(ret).asDoubleBuffer().put((double[]) obj);
            return ret;
        } else if (obj instanceof InetAddress) {
            return ((InetAddress) obj).getAddress();
        } else if (obj instanceof IpAddress) {
            return ((IpAddress) obj).getBytes();
        } else if (obj instanceof MacAddress) {
            return ((MacAddress) obj).getBytes();
        }

		
        String szValue = asString(obj);
	if (szValue == null)
	{
            return abyDefault;
	}
							
	try 
	{								
            return szValue.getBytes("utf-8");
	} 
        catch (UnsupportedEncodingException e) 
	{								
            return abyDefault;
	}
    }

    /**
     *   Attempt to convert a object to an object of Number. Uses BigInteger.
     *   If the object could not be converted BigInteger.ZERO is returned.
     *   <p>
     *   If the object is already a Number instance it is returned.
     *   If it is a byte[] instance it is interpreted as a signed integer.
     *   If it is a Character instance it is interpreted as an  integer.
     *   Otherwise, the String conversion of the object is used to
     *   create a BigInteger.
     *   <p>
     *   For general conversion to Objects asObject is a general convenience
     *   method.
     *   <p>
     *
     *   @param obj the object to convert
     *
     *   @return the object as a Number
     */
    public static Number asNumber(Object obj) {
        return asNumber(obj, BigInteger.ZERO);
    }

    /**
     *   Attempt to convert a object to an object of Number using the
     *   default.
     *   If the object could not be converted the default is returned.
     *   <p>
     *   If the object is already a Number instance it is returned.
     *   If it is a byte[] instance it is interpreted as a signed integer.
     *   If it is a Character instance it is interpreted as an  integer.
     *   Otherwise, the String conversion of the object is used to
     *   create a BigInteger.
     *   <p>
     *   For general conversion to Objects asObject is a general convenience
     *   method.
     *   <p>
     *
     *   @param obj the object to convert
     *   @param nDefault the default to use if the object can't be converted
     *
     *   @return the object as a Number
     */
    public static Number asNumber(Object obj, Number nDefault) {
        if (obj != null) {
            // Special handling for Number classes to prevent unnecessary
            // creation of Number objects.
            if (obj instanceof Number) {
                return (Number) obj;
            } else if (obj instanceof byte[]) {
                return new BigInteger((byte[]) obj);
            } else if (obj instanceof Character) {
                return new Integer(((Character) obj).charValue());
            } else {
                // anything else: use the BigInteger String constructor
                // if we have a string representation, otherwise fall
                // back to the default.
                String szValue = asString(obj);
                if (szValue != null) {
                    try {
                        return new BigInteger(szValue);
                    } catch (NumberFormatException nfe) {
                        return nDefault;
                    }
                }
            }
        }
        return nDefault;
    }

    /**
     *   Convert an arbitrary object to the object of the type class,
     *   returning the result null as the default.
     *
     *   <p>
     *   If the object is an instance of class it is returned as is.
     *   Otherwise, the conversion is performed using
     *   the appropriate as??? method, falling back to that method's
     *   default value (zero, false or null depending on the target type).
     *   Character values fall back to Character.MIN_VALUE.
     *   <p>
     *
     *   @param obj    the object to convert
     *   @param clazz  the class of object to return
     *
     *   @return the object
     */
    public static Object asObject(Object obj, Class clazz) {
        return asObject(obj, null, clazz);
    }

    /**
     *   Convert an arbitrary object to the object of the type class,
     *   returning the result or a user supplied default if the object
     *   could not be converted.
     *
     *   <p>
     *   If the object is an instance of class it is returned as is.
     *   Otherwise, the conversion is performed using an appropriate as???
     *   method, with the default converted to the target type as the
     *   fallback. If the default can't be converted either, the target
     *   type's default value is used.
     *   <p>
     *
     *   @param obj       the object to convert
     *   @param oDefault  the default to use if the object can't be converted
     *   @param clazz     the class of object to return
     *
     *   @return the object
     */
    public static Object asObject(Object obj, Object oDefault, Class clazz) {
        if (clazz.isInstance(obj)) {
            return obj;
        }

        if (clazz.equals(BigDecimal.class)) {
            return asBigDecimal(obj, asBigDecimal(oDefault));
        }

        if (clazz.equals(BigInteger.class)) {
            return asBigInteger(obj, asBigInteger(oDefault));
        }

        if (clazz.equals(Boolean.class)
            || clazz.equals(Boolean.TYPE)) {
            return asBoolean(obj, asBoolean(oDefault));
        }

        if (clazz.equals(Byte.class)
            || clazz.equals(Byte.TYPE)) {
            return new Byte(asByte(obj, asByte(oDefault)));
        }

        if (clazz.equals(byte[].class)) {
            return asByteArray(obj, asByteArray(oDefault));
        }

        if (clazz.equals(Character.class)
            || clazz.equals(Character.TYPE)) {
            return new Character(asChar(obj, asChar(oDefault)));
        }

        if (clazz.equals(Double.class)
            || clazz.equals(Double.TYPE)) {
            return new Double(asDouble(obj, asDouble(oDefault)));
        }

        if (clazz.equals(Float.class)
            || clazz.equals(Float.TYPE)) {
            return new Float(asFloat(obj, asFloat(oDefault)));
        }

        if (clazz.equals(Integer.class)
            || clazz.equals(Integer.TYPE)) {
            return new Integer(asInt(obj, asInt(oDefault)));
        }

        if (clazz.equals(Long.class)
            || clazz.equals(Long.TYPE)) {
            return new Long(asLong(obj, asLong(oDefault)));
        }

        if (clazz.equals(IpAddress.class)) {
            return asIpAddress(obj, asIpAddress(oDefault));
        }

        if (clazz.equals(MacAddress.class)) {
            return asMacAddress(obj, asMacAddress(oDefault));
        }

        if (clazz.equals(Number.class)) {
            return asNumber(obj, asNumber(oDefault));
        }

        if (clazz.equals(Short.class)
            || clazz.equals(Short.TYPE)) {
            return new Short(asShort(obj, asShort(oDefault)));
        }

        if (clazz.equals(String.class)) {
            return asString(obj, asString(oDefault));
        }

        // unknown target class: return the default if it is already of
        // that class, otherwise null.
        return (oDefault == null ? null : asObject(oDefault, clazz));
    }
}
