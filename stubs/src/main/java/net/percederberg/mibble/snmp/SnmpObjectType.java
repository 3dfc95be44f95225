/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.snmp;

import java.util.List;

import net.percederberg.mibble.MibType;

/**
 * The OBJECT-TYPE macro: syntax, access, status, description and index.
 */
public class SnmpObjectType extends MibType
{
	private MibType m_syntax;
	private SnmpAccess m_access;
	private SnmpStatus m_status;
	private String m_szDescription;
	private List<Object> m_index;

	/**
	 * @param index List, the INDEX objects (ObjectIdentifierValue, or the name when unresolved)
	 */
	public SnmpObjectType(MibType syntax, SnmpAccess access, SnmpStatus status, String szDescription, List<Object> index)
	{
		m_syntax = syntax;
		m_access = access;
		m_status = status;
		m_szDescription = szDescription;
		m_index = index;
	}

	public MibType getSyntax()
	{
		return m_syntax;
	}

	public SnmpAccess getAccess()
	{
		return m_access;
	}

	public SnmpStatus getStatus()
	{
		return m_status;
	}

	public String getDescription()
	{
		return m_szDescription;
	}

	public List<Object> getIndex()
	{
		return m_index;
	}
}
