/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/**
 * INTEGER, and the types built on it (Integer32, Counter32, TimeTicks, ...), with its named numbers.
 */
public class IntegerType extends MibType
{
	public MibValueSymbol[] getAllSymbols()
	{
		return m_symbols;
	}

	public Constraint getConstraint()
	{
		return m_constraint;
	}
}
