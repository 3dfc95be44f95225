/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/**
 * OCTET STRING, and the types built on it.
 */
public class StringType extends MibType
{
	public Constraint getConstraint()
	{
		return m_constraint;
	}
}
