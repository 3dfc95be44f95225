/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/**
 * SEQUENCE OF an entry type.
 */
public class SequenceOfType extends MibType
{
	public Constraint getConstraint()
	{
		return m_constraint;
	}
}
