/*
 * Accepts a value only if it is a String whose length lies within an inclusive minimum-to-maximum
 * range. Two constraints are equal when both bounds match.
 */
package com.valtarex.protocols.snmp;

public class StringLengthMibConstraint implements MibConstraint
{
    private int m_nMinLength;
    private int m_nMaxLength;
    
    public StringLengthMibConstraint(int nMinLength, int nMaxLength) 
    {
        m_nMinLength = nMinLength;
        m_nMaxLength = nMaxLength;
    }

    public int getMinLength()
    {
        return m_nMinLength;
    }

    public int getMaxLength()
    {
        return m_nMaxLength;
    }

    public boolean isValid(Object value)
    {
        // Both bounds are inclusive. With min 1 and max 4, "abcd" passes, while "" and any
        // non-String value such as an Integer fail.
        return ((value instanceof String) && 
                ((String)value).length() >= getMinLength() &&
                ((String)value).length() <= getMaxLength());
    }

    public int hashCode()
    {
        // Equal bounds always give equal hashes. Different pairs can also collide, such as (1,4)
        // and (2,3), but equals still tells them apart.
        return (m_nMinLength + m_nMaxLength);
    }
    
    public boolean equals(Object o)
    {
        return (o instanceof StringLengthMibConstraint) &&
               (((StringLengthMibConstraint)o).m_nMinLength == m_nMinLength) &&
               (((StringLengthMibConstraint)o).m_nMaxLength == m_nMaxLength);
    }    
}
