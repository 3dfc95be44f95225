/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/**
 * BITS, with its named bits.
 */
public class BitSetType extends MibType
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
