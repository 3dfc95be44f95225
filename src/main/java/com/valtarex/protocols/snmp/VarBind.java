package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;

/**
 *   The VarBind class stores a single SNMP object/value pair. Objects can
 *   be uniquely identified using their OID, or an optional Name.
**/

public class VarBind
{
	//
	//   M E M B E R S
	//

	AsnObjectIdentifier 	m_asnoidName = null;		// name-string
	/**
	 * Every getter except getStringValue calls getSyntax() on this field without a null check, so
	 * it must never be null. The two-argument constructor stores whatever it is given.
	 */
	AsnObject 				m_asnobjValue = new AsnNull();		// varbind-value

	//
	//   P U B L I C   M E T H O D S
	//

	/**
    *   Constructor - creates empty VarBind object, which has a NULL value
    *                 and a NULL name.
	**/

	public VarBind()
	{
		setNullValue();
	}

	/**
    *   Constructor - creates VarBind from name and null value
    *
    *   @param szName           The name of the object.
    *   @throws ExceptionUnknownMibName on invalid name
    *   @throws ExceptionInvalidArgument on null string
	**/

	public VarBind(String szName) throws ExceptionUnknownMibName, ExceptionInvalidArgument
	{
		setName(szName);
		setNullValue();
	}

	/**
    *   Constructor - create VarBind from object/value pair.
    *
    *   @param asnoidName       OID of dataobject
    *   @param asnobjValue      value of object
	**/

	public VarBind(AsnObjectIdentifier asnoidName, AsnObject asnobjValue)
	{
		m_asnoidName = asnoidName;
		m_asnobjValue = asnobjValue;
	}

	/**
    *   Return ASN.1 datatype of object.
    *
    *   @return ASN.1 datatype (eg. 2 for INTEGER)
	**/

	public int getSyntax()
	{
		return m_asnobjValue.getSyntax();
	}

	/**
    *   Return ASN.1 object.
    *
    *   @return ASN.1 object
	**/

	public AsnObject getAsnObject()
	{
		return m_asnobjValue;
	}

	/**
    *   Returns the name of the object.
    *
    *   @return the object name
	**/

	public String getName()
	{
		return Mib.OidToName(m_asnoidName);
	}

	/**
    *   Return the name of the object, relative to the last
    *   known MIB.
    *
    *   @return the object name, relative to most recent MIB
	**/

	public String getRelativeName()
	{
		return Mib.OidToRelativeName(m_asnoidName);
	}

	/**
    *   Return the OID name of the object.
    *
    *   @return the OID name of the object
    *   @throws ExceptionNoValue if object has no name
	**/

	public AsnObjectIdentifier getOidName() throws ExceptionNoValue
	{
		// A VarBind made with the no-argument constructor has no name until setName is called, so
		// this throws for it.
		if(m_asnoidName == null)
		{
			throw new ExceptionNoValue();
		}
		return m_asnoidName;
	}

	/**
    *   Set the name of the object.
    *
    *   @throws ExceptionInvalidArgument on null string
    *   @throws ExceptionUnknownMibName on unknown object name
	**/

	public void setName(String szName) throws ExceptionUnknownMibName, ExceptionInvalidArgument
	{
		if(szName == null)
		{
			throw new ExceptionInvalidArgument();
		}
		m_asnoidName = Mib.NameToOid(szName);
	}

	/**
    *   Set the value of the object to ASN.1 NULL.
	**/

	public void setNullValue()
	{
		m_asnobjValue = new AsnNull();
	}

	/**
    *   Return the value as an integer(if compatible).
    *
    *   @return the object value as an integer (if it is compatible)
    *   @throws ExceptionVarBindIncompatibleSyntax on incompatible data type
	**/

	public int getIntegerValue() throws ExceptionVarBindIncompatibleSyntax
	{
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_INTEGER32:
			{
				// The cast relies on each value's syntax code matching its class. Every setter
				// pairs them, so keep that pairing when adding types.
				AsnInteger32 asnintValue = (AsnInteger32)m_asnobjValue;
				return(asnintValue.getIntegerValue());
			}
			default:
			{
				throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
			}
		}
	}

	/**
    *   Set the value of the object to an integer.
    *
    *   @param nValue          The integer value of the object.
	**/

	public void setIntegerValue(int nValue)
	{
		m_asnobjValue = new AsnInteger32(nValue);
	}

	/**
    *   Return the value as an unsigned integer (if compatible).
    *
    *   @return the object value as an integer (if it is compatible)
    *   @throws ExceptionVarBindIncompatibleSyntax on incompatible data type
	**/

	public long getUnsignedValue() throws ExceptionVarBindIncompatibleSyntax
	{
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_COUNTER32:
			{
				AsnCounter32 asncntrValue = (AsnCounter32)m_asnobjValue;
				return(asncntrValue.getUnsignedValue());
			}
			case AsnObject.ASN_GAUGE32:
			{
				AsnUnsigned32 asngaugeValue = (AsnUnsigned32)m_asnobjValue;
				return(asngaugeValue.getUnsignedValue());
			}
			case AsnObject.ASN_TIMETICKS:
			{
				AsnTimeTicks asnticksValue = (AsnTimeTicks)m_asnobjValue;
				return(asnticksValue.getUnsignedValue());
			}
			default:
			{
				throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
			}
		}
	}

	/**
    *   Set the value of the object to an unsigned integer.
    *
    *   @param lValue          The integer value (treated as unsigned).
    *   @param nSyntax         The syntax of this var bind.
    *   @throws ExceptionVarBindInvalidSyntax on invalid data type
	**/

	public void setUnsignedValue(long lValue, int nSyntax) throws ExceptionVarBindInvalidSyntax
	{
		// Masking before the switch keeps all three unsigned types within 32 bits. For example, -1
		// becomes 4294967295 and 0x100000005 becomes 5.
		lValue &= 0xffffffffL;
		switch(nSyntax)
		{
			case AsnObject.ASN_COUNTER32:
			{
				m_asnobjValue = new AsnCounter32(lValue);
				break;
			}
			case AsnObject.ASN_GAUGE32:
			{
				m_asnobjValue = new AsnGauge32(lValue);
				break;
			}
			case AsnObject.ASN_TIMETICKS:
			{
				m_asnobjValue = new AsnTimeTicks(lValue);
				break;
			}
			default:
			{
				throw new ExceptionVarBindInvalidSyntax(nSyntax);
			}
		}
	}

	/**
	 *  Returns a String form of the current data object. Non-text data types
	 *  are returned as a string of some format.
	**/
	public String getStringValue() throws ExceptionVarBindIncompatibleSyntax
	{
		// Only a value stored as null through the two-argument constructor reaches here. It yields
		// an empty string instead of an exception.
		if (m_asnobjValue == null)
			return "";
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_INTEGER32:
			{
				AsnInteger32 asnintValue = (AsnInteger32)m_asnobjValue;
				return(asnintValue.getStringValue());
			}
			case AsnObject.ASN_COUNTER32:
			{
				AsnCounter32 asncntrValue = (AsnCounter32)m_asnobjValue;
				return(asncntrValue.getStringValue());
			}
			case AsnObject.ASN_GAUGE32:
			{
				AsnGauge32 asngaugeValue = (AsnGauge32)m_asnobjValue;
				return(asngaugeValue.getStringValue());
			}
			case AsnObject.ASN_TIMETICKS:
			{
				AsnTimeTicks asnticksValue = (AsnTimeTicks)m_asnobjValue;
				return(asnticksValue.getStringValue());
			}
			case AsnObject.ASN_OCTETSTRING:
			{
				AsnOctetString asnstrValue = (AsnOctetString)m_asnobjValue;
				return(asnstrValue.getStringValue());
			}
			case AsnObject.ASN_NULL:
			{
				AsnNull asnnullValue = (AsnNull)m_asnobjValue;
				return(asnnullValue.getStringValue());
			}
			case AsnObject.ASN_OBJECTIDENTIFIER:
			{
				AsnObjectIdentifier asnoidValue =
						(AsnObjectIdentifier)m_asnobjValue;
				return(asnoidValue.getStringValue());
			}
			case AsnObject.ASN_IPADDRESS:
			{
				AsnIpAddress asnipaddrValue =
						(AsnIpAddress)m_asnobjValue;
				return(asnipaddrValue.getStringValue());
			}
		}

		// Reached for any syntax without a case above, so adding a type needs a case here as well
		// as in setStringValue.
		throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
	}

	/**
    *   Return the value the contents, if an octet string.
    *
    *   @return the object value as a byte array (if it is compatible)
    *   @throws ExceptionVarBindIncompatibleSyntax on incompatible data type
	**/

	public byte[] getOctetStringValue() throws ExceptionVarBindIncompatibleSyntax
	{
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_OCTETSTRING:
			{
				AsnOctetString asnstrValue = (AsnOctetString)m_asnobjValue;
				return(asnstrValue.getOctetStringValue());
			}
		}

		throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
	}

	/**
    *   Set the value. AsnOctetString assumed.
    *
    *   @param byOctetString   The octets of this var bind.
	**/

	public void setOctetStringValue(byte[] byOctetString)
	{
		// A null array becomes an empty OCTET STRING, not an ASN.1 NULL value.
		if (byOctetString == null)
			byOctetString = new byte[0];

		m_asnobjValue = new AsnOctetString(byOctetString);
	}

	/**
    *   Set the value. AsnOctetString assumed.
    *
    *   @param szValue         The string value of this var bind.
	**/

	public void setStringValue(String szValue)
	{
		// Unlike setOctetStringValue, a null string is passed on to the AsnOctetString constructor
		// as is.
		m_asnobjValue = new AsnOctetString(szValue);
	}

	/**
    *   Set the value of the object from a supplied string and data type.
    *
    *   @param szValue         The string value of this var bind.
    *   @param nSyntax         The syntax of this var bind.
    *   @throws ExceptionVarBindInvalidSyntax on invalid data type
    *   @throws ExceptionAsnBadValue on bad data value
	**/

	public void setStringValue(String szValue, int nSyntax) throws ExceptionAsnBadValue, ExceptionVarBindInvalidSyntax
	{
		// The field is assigned only after a constructor returns, so a failed parse leaves the
		// previous value in place.
		try
		{
			switch(nSyntax)
			{
				case AsnObject.ASN_INTEGER32:
				{
					m_asnobjValue = new AsnInteger32(szValue);
					break;
				}
				case AsnObject.ASN_COUNTER32:
				{
					m_asnobjValue = new AsnCounter32(szValue);
					break;
				}
				case AsnObject.ASN_GAUGE32:
				{
					m_asnobjValue = new AsnGauge32(szValue);
					break;
				}
				case AsnObject.ASN_TIMETICKS:
				{
					m_asnobjValue = new AsnTimeTicks(szValue);
					break;
				}
				case AsnObject.ASN_IPADDRESS:
				{
					m_asnobjValue = new AsnIpAddress(szValue);
					break;
				}
				case AsnObject.ASN_OCTETSTRING:
				{
					m_asnobjValue = new AsnOctetString(szValue);
					break;
				}
				case AsnObject.ASN_NULL:
				{
					// The string is ignored for NULL.
					m_asnobjValue = new AsnNull();
					break;
				}
				case AsnObject.ASN_OBJECTIDENTIFIER:
				{
					// The text is resolved as a MIB name in the same way as setName. An unknown
					// name ends up as ExceptionAsnBadValue.
					m_asnobjValue =
						Mib.NameToOid(szValue);
					break;
				}
				default:
				{
					throw new ExceptionVarBindInvalidSyntax(nSyntax);
				}
			}
		}
		catch(ExceptionVarBindInvalidSyntax e)
		{
			// This clause must stay before the general catch. Otherwise an unsupported syntax
			// would be reported as a bad value.
			throw e;
		}
		catch(Exception e)
		{
			// Any parse or lookup failure in the constructors above is reported as this one
			// exception, and the cause is dropped.
			throw new ExceptionAsnBadValue();
		}
	}

	/**
    *   Return the value as an Ip address (if compatible).
    *
    *   @return the object value as an ip address (if it is compatible)
    *   @throws ExceptionVarBindIncompatibleSyntax on incompatible data type
	**/

	public IpAddress getIpAddressValue() throws ExceptionVarBindIncompatibleSyntax, ExceptionInvalidArgument
	{
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_IPADDRESS:
			{
				AsnIpAddress asnipaddrValue =
						(AsnIpAddress)m_asnobjValue;

				return new IpAddress(asnipaddrValue.getIpAddressValue());
			}
			default:
			{
				throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
			}
		}
	}

	/**
    *   Set the value of the object to an Ip address.
    *
    *   @param ia              The Ip address of this var bind.
    *   @throws ExceptionInvalidArgument on null argument or invalid length of byte array
	**/

	public void setIpAddressValue(IpAddress ia) throws ExceptionInvalidArgument
	{
		if(ia == null)
			throw new ExceptionInvalidArgument();

		byte[] byIpAddr = ia.getBytes();

		// Only 4-byte addresses are accepted, so a 16-byte address is rejected here.
		if(byIpAddr.length != 4)
			throw new ExceptionInvalidArgument();

		m_asnobjValue = new AsnIpAddress(byIpAddr);
	}

	/**
    *   Return the value as an object identifier(if compatible).
    *
    *   @return the object value as an oid (if it is compatible)
    *   @throws ExceptionVarBindIncompatibleSyntax on incompatible data type
	**/

	public int[] getOidValue() throws ExceptionVarBindIncompatibleSyntax
	{
		switch(m_asnobjValue.getSyntax())
		{
			case AsnObject.ASN_OBJECTIDENTIFIER:
			{
				AsnObjectIdentifier asnoidValue =
						(AsnObjectIdentifier)m_asnobjValue;
				return(asnoidValue.getOidValue());
			}
			default:
			{
				throw new ExceptionVarBindIncompatibleSyntax(m_asnobjValue.getSyntax());
			}
		}
	}

	/**
    *   Set the value of the object to an object identifier.
    *
    *   @param anOid           The oid of this var bind.
    *   @throws ExceptionInvalidArgument on null argument
	**/

	public void setOidValue(int[] anOid) throws ExceptionInvalidArgument
	{
		if(anOid == null)
			throw new ExceptionInvalidArgument();
		m_asnobjValue = new AsnObjectIdentifier(anOid);
	}

	/**
    *   Copy a supplied var bind into the current VarBind, by name
    *   and by the string form of its value.
    *
    *   @param vb              The Var Bind object to copy into this one.
    *   @throws ExceptionRequestFailed on null varbind or failed copy
	**/

	public void copyFrom(VarBind vb) throws ExceptionRequestFailed
	{
		if(vb == null)
			throw new ExceptionRequestFailed();

		try {
			// The copy round-trips through text: the name is resolved again via Mib and the value
			// is reparsed from its string form for the same syntax. This only works for syntaxes
			// that getStringValue can print and setStringValue can parse back.
			setName(vb.getName());
			// If the name was set but this call fails, this VarBind keeps the new name with its
			// old value.
			setStringValue(vb.getStringValue(),vb.getSyntax());
		}
		catch(Exception e)
		{
			// Every failure, including an unsupported syntax, is reported as this exception.
			throw new ExceptionRequestFailed();
		}
	}

}
