package com.valtarex.protocols.snmp;

/**
	Represents an integer that must be a certain value.

	For String objects, it tests to make sure that the Strings match. For numbers, it
	makes sure that the integer values match.  (For example, String "1" would
	have to be the valid, as well as the value 1 using an Integer, Short, etc)
*/
public class IntMibConstraint implements MibConstraint
{
	private int m_nValue;


	public IntMibConstraint(int nValue)
	{
		m_nValue = nValue;
	}


	public int getValue() {return m_nValue;}

	
	public boolean isValid(Object value)
	{
		if (value instanceof String)
			return value.equals(""+m_nValue);
		else if (value instanceof Number)
			return (((Number)value).intValue() == m_nValue);
		else return false;
	}

	public int hashCode() {return m_nValue;}

	public boolean equals(Object o)
	{
		return (o instanceof IntMibConstraint &&
				((IntMibConstraint)o).m_nValue == m_nValue);
	}
}
