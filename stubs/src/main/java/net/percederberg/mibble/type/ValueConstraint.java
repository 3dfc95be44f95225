/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/**
 * A single allowed value.
 */
public class ValueConstraint implements Constraint
{
	private MibValue m_value;

	public ValueConstraint(MibValue value)
	{
		m_value = value;
	}

	public MibValue getValue()
	{
		return m_value;
	}
}
