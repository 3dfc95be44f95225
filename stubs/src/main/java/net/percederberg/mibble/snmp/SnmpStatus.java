/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.snmp;

/**
 * The STATUS of a definition; compared by identity.
 */
public class SnmpStatus
{
	public static final SnmpStatus MANDATORY = new SnmpStatus( "mandatory" );
	public static final SnmpStatus OPTIONAL = new SnmpStatus( "optional" );
	public static final SnmpStatus CURRENT = new SnmpStatus( "current" );
	public static final SnmpStatus DEPRECATED = new SnmpStatus( "deprecated" );
	public static final SnmpStatus OBSOLETE = new SnmpStatus( "obsolete" );

	private static final SnmpStatus[] ALL = { MANDATORY, OPTIONAL, CURRENT, DEPRECATED, OBSOLETE };

	private String m_szName;

	private SnmpStatus(String szName)
	{
		m_szName = szName;
	}

	/**
	 * @return the status of that name, or null
	 */
	public static SnmpStatus forName(String szName)
	{
		for (SnmpStatus status : ALL)
		{
			if ( status.m_szName.equals( szName ) )
			{
				return status;
			}
		}
		return null;
	}

	public String toString()
	{
		return m_szName;
	}
}
