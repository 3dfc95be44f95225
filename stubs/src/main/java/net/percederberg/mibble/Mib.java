/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loaded MIB module and the symbols it defines itself, in order.
 */
public class Mib
{
	private String m_szName;
	Map<String, MibSymbol> m_symbols = new LinkedHashMap<String, MibSymbol>();

	Mib(String szName)
	{
		m_szName = szName;
	}

	public String getName()
	{
		return m_szName;
	}

	public Collection<MibSymbol> getAllSymbols()
	{
		return m_symbols.values();
	}

	/**
	 * Package-private here, unlike mibble's Mib, where getSymbol is public.
	 */
	MibSymbol getSymbol(String szName)
	{
		return m_symbols.get( szName );
	}
}
