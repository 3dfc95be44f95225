/*
 * Pairs a MIB definition and node array with a start name and an OID prefix, and tests whether a
 * name contains that start name or an OID falls under that prefix.
 */
package com.valtarex.protocols.snmp;

public class MibReference
{
	MibDefInterface m_mibClass;
	MibNode m_aTree[];
	String m_strMibStartName;
	String m_strMibOid;

	public MibReference()
	{
		m_mibClass			= null;
		m_aTree				= null;
		m_strMibStartName	= "";
		m_strMibOid			= "";
	}

	public MibReference(MibDefInterface mibClass, MibNode[] tree, String mibStartName, String mibOid)
	{
		m_mibClass			= mibClass;
		m_aTree				= tree;
		m_strMibStartName	= mibStartName;
		m_strMibOid			= mibOid;

		if (!m_strMibOid.endsWith(".")) {
			m_strMibOid += ".";
		}
	}

	public boolean compareName (String name)
	{
		// The start name may appear anywhere in the name, not just at its start.
		if (name.indexOf(m_strMibStartName) >= 0) {
			return true;
		}
		return false;
	}

	public boolean compareOid (String oid)
	{
		if (!oid.endsWith(".")) {
			oid += ".";
		}

		if (oid.startsWith(m_strMibOid)) {
			return true;
		}

		return false;
	}

	public boolean compareOid (AsnObjectIdentifier asnOid)
	{
		String oid = asnOid.getStringValue();

		// Without this dot, an OID equal to the prefix itself, such as 1.3.6, would fail to match
		// 1.3.6.
		if (!oid.endsWith(".")) {
			oid += ".";
		}

		if (oid.startsWith(m_strMibOid)) {
			return true;
		}

		return false;
	}

	public MibNode[] getTree ()
	{
		return m_aTree;
	}
}
