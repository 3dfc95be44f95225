/*
 * Checks that a byte array's length lies within an inclusive minimum and maximum; equality and
 * hashing both depend on the two bounds.
 */
package com.valtarex.protocols.snmp;

/**
	Represents a byte array that must be a certain length.
*/
public class ByteArrayLengthMibConstraint implements MibConstraint
{
	private int m_nMinLength;
	private int m_nMaxLength;


	public ByteArrayLengthMibConstraint(int nMinLength, int nMaxLength)
	{
		m_nMinLength = nMinLength;
		m_nMaxLength = nMaxLength;
	}

	public int getMinLength() {return m_nMinLength;}
	public int getMaxLength() {return m_nMaxLength;}

	
	public boolean isValid(Object value)
	{
		byte[] abyVal = (byte[])value;
		// Both bounds are inclusive: with 2 and 4, lengths 2, 3 and 4 pass, while 1 and 5 fail.
		return (abyVal.length >= getMinLength() && abyVal.length <= getMaxLength());
	}
	

	/**
	 * Equal constraints share both bounds, so their sums match as equals requires.
	 */
	public int hashCode() {return m_nMinLength+m_nMaxLength;}

	
	public boolean equals(Object o)
	{
		return (o instanceof ByteArrayLengthMibConstraint &&
				((ByteArrayLengthMibConstraint)o).m_nMinLength == m_nMinLength &&
				((ByteArrayLengthMibConstraint)o).m_nMaxLength == m_nMaxLength);
	}
}
