package com.valtarex.lib.util;

import java.util.ResourceBundle;

/**
	Gives the strings of one resource bundle.
*/
public class ResourceManager
{
	private ResourceBundle m_bundle;

	private ResourceManager(ResourceBundle bundle)
	{
		m_bundle = bundle;
	}

	/**
	 * @param szBundle String, the bundle's base name
	 * @return ResourceManager
	 */
	public static ResourceManager getManager(String szBundle)
	{
		return new ResourceManager( ResourceBundle.getBundle( szBundle ) );
	}

	public String getString(String szKey)
	{
		return m_bundle.getString( szKey );
	}
}
