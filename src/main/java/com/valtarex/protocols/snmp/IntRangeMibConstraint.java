package com.valtarex.protocols.snmp;

/**
	Represents an integer that must be between a high number and low number.

	For String objects, it tests to make sure that the String is a valid Integer
	and then does the range checking. For numbers, it makes sure that the integer
	value is valid
*/
public class IntRangeMibConstraint implements MibConstraint
{
	private int m_nLowEnd;
	private int m_nHighEnd;


	public IntRangeMibConstraint(int nLowEnd, int nHighEnd)
	{
		m_nLowEnd = nLowEnd;
		m_nHighEnd = nHighEnd;
	}


	public int getLow() {return m_nLowEnd;}
	public int getHigh() {return m_nHighEnd;}

	
	public boolean isValid(Object value)
	{
		if (value instanceof String)
		{
			try
			{
				int nVal = Integer.parseInt((String)value);
				return (nVal >= m_nLowEnd && nVal <= m_nHighEnd);
			}
			catch (NumberFormatException e1)
			{
				return false;
			}
		}
		else if (value instanceof Number)
		{
			return (((Number)value).intValue() >= m_nLowEnd && ((Number)value).intValue() <= m_nHighEnd);
		}
		else return false;
	}
	

	public int hashCode() {return m_nLowEnd+m_nHighEnd;}

	
	public boolean equals(Object o)
	{
		return (o instanceof IntRangeMibConstraint &&
				((IntRangeMibConstraint)o).m_nLowEnd == m_nLowEnd &&
				((IntRangeMibConstraint)o).m_nHighEnd == m_nHighEnd);
	}
}
