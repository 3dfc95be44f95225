/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibValue;

/**
 * A range lower..upper (either may be MIN or MAX).
 */
public class ValueRangeConstraint implements Constraint
{
	private MibValue m_lower;
	private MibValue m_upper;

	public ValueRangeConstraint(MibValue lower, MibValue upper)
	{
		m_lower = lower;
		m_upper = upper;
	}

	public MibValue getLowerBound()
	{
		return m_lower;
	}

	public MibValue getUpperBound()
	{
		return m_upper;
	}
}
