/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

/**
 * A named symbol defined in a MIB module.
 */
public abstract class MibSymbol
{
	private String m_szName;
	private Mib m_mib;

	protected MibSymbol(Mib mib, String szName)
	{
		m_mib = mib;
		m_szName = szName;
	}

	public String getName()
	{
		return m_szName;
	}

	public Mib getMib()
	{
		return m_mib;
	}
}
