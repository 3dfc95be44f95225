/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/**
 * A number, or MIN and MAX in a range.
 */
public class NumberValue extends MibValue
{
	private String m_szText;

	public NumberValue(String szText)
	{
		m_szText = szText;
	}

	public String toString()
	{
		return m_szText;
	}
}
