/*
 * Stand-in for the DSView server's Settings entity (a database row), which is part of the
 * DSView server and is not rebuilt: rows are kept in memory, and find() matches the
 * "field = ? AND ..." filter against m_lOwnerId, m_lTargetId and m_szName.
 */
package com.valtarex.dsview.server.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class Settings
{
	private static final List<Settings> s_rows = new ArrayList<Settings>();

	private long m_lOwnerId;
	private long m_lTargetId;
	private String m_szName;
	private Properties m_properties = new Properties();

	/**
	 * @return the first row whose fields equal the parameters, in the filter's order, or null
	 */
	public static Settings find(String szFilter, Object[] aoParams) throws SQLException
	{
		String[] aszTerms = szFilter.split( "\\s+AND\\s+" );
		if ( aszTerms.length != aoParams.length )
		{
			throw new SQLException( "Filter and parameters do not match: " + szFilter );
		}
		synchronized (s_rows)
		{
			for (Settings row : s_rows)
			{
				boolean bMatch = true;
				for (int i = 0; i < aszTerms.length && bMatch; i++)
				{
					bMatch = Objects.equals( row.field( aszTerms[i].replaceAll( "\\s*=\\s*\\?\\s*$", "" ).trim() ), aoParams[i] );
				}
				if ( bMatch )
				{
					return row;
				}
			}
		}
		return null;
	}

	private Object field(String szField) throws SQLException
	{
		switch (szField)
		{
			case "m_lOwnerId":
				return m_lOwnerId;
			case "m_lTargetId":
				return m_lTargetId;
			case "m_szName":
				return m_szName;
			default:
				throw new SQLException( "Unknown field " + szField );
		}
	}

	public Properties getProperties()
	{
		return m_properties;
	}

	public void setProperties(Properties properties)
	{
		m_properties = properties;
	}

	public void save() throws SQLException
	{
		synchronized (s_rows)
		{
			if ( ! s_rows.contains( this ) )
			{
				s_rows.add( this );
			}
		}
	}

	public void setOwnerId(long lOwnerId)
	{
		m_lOwnerId = lOwnerId;
	}

	public void setTargetId(long lTargetId)
	{
		m_lTargetId = lTargetId;
	}

	public void setName(String szName)
	{
		m_szName = szName;
	}
}
