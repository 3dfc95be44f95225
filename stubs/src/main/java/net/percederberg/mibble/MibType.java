/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

import net.percederberg.mibble.type.Constraint;

/**
 * A resolved type: its kind is its class; it keeps the type symbol it was referred to by,
 * its named numbers and its constraint.
 */
public class MibType implements Cloneable
{
	private MibTypeSymbol m_referenceSymbol = null;
	protected MibValueSymbol[] m_symbols = null;
	protected Constraint m_constraint = null;

	public MibTypeSymbol getReferenceSymbol()
	{
		return m_referenceSymbol;
	}

	/**
	 * This type as referred to by a symbol, with the named numbers and constraint given
	 * (null keeps the inherited ones).
	 */
	MibType refine(MibTypeSymbol reference, MibValueSymbol[] symbols, Constraint constraint)
	{
		try
		{
			MibType type = (MibType)clone();
			if ( reference != null )
			{
				type.m_referenceSymbol = reference;
			}
			if ( symbols != null )
			{
				type.m_symbols = symbols;
			}
			if ( constraint != null )
			{
				type.m_constraint = constraint;
			}
			return type;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException( ex );
		}
	}
}
