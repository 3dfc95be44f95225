/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

/**
 * A type assignment or TEXTUAL-CONVENTION.
 */
public class MibTypeSymbol extends MibSymbol
{
	MibType m_type;

	MibTypeSymbol(Mib mib, String szName)
	{
		super( mib, szName );
	}

	public MibType getType()
	{
		return m_type;
	}
}
