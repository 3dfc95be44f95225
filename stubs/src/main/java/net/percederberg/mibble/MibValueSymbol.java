/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

/**
 * A value assignment: an OBJECT IDENTIFIER, an OBJECT-TYPE and the like, or a named number.
 */
public class MibValueSymbol extends MibSymbol
{
	private MibType m_type;
	private MibValue m_value;

	public MibValueSymbol(Mib mib, String szName, MibType type, MibValue value)
	{
		super( mib, szName );
		m_type = type;
		m_value = value;
	}

	public MibType getType()
	{
		return m_type;
	}

	public MibValue getValue()
	{
		return m_value;
	}
}
