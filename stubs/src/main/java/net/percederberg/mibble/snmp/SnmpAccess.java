/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.snmp;

/**
 * The MAX-ACCESS (or ACCESS) of an object; compared by identity.
 */
public class SnmpAccess
{
	public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess( "not-accessible" );
	public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess( "accessible-for-notify" );
	public static final SnmpAccess READ_ONLY = new SnmpAccess( "read-only" );
	public static final SnmpAccess READ_WRITE = new SnmpAccess( "read-write" );
	public static final SnmpAccess READ_CREATE = new SnmpAccess( "read-create" );
	public static final SnmpAccess WRITE_ONLY = new SnmpAccess( "write-only" );

	private static final SnmpAccess[] ALL = { NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY };

	private String m_szName;

	private SnmpAccess(String szName)
	{
		m_szName = szName;
	}

	/**
	 * @return the access of that name, or null
	 */
	public static SnmpAccess forName(String szName)
	{
		for (SnmpAccess access : ALL)
		{
			if ( access.m_szName.equals( szName ) )
			{
				return access;
			}
		}
		return null;
	}

	public String toString()
	{
		return m_szName;
	}
}
