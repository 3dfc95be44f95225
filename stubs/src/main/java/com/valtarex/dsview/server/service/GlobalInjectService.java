/*
 * Stand-in for the DSView server's injection service, which is part of the DSView server and
 * is not rebuilt: it hands out a new instance of the class asked for.
 */
package com.valtarex.dsview.server.service;

public class GlobalInjectService
{
	public static Object getService(Class cls)
	{
		try
		{
			return cls.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalStateException( "Cannot create " + cls.getName(), ex );
		}
	}
}
