/*
 * Stand-in for the DSView server's User entity, which is part of the DSView server and is not
 * rebuilt: the user a request thread serves, with its active domain.
 */
package com.valtarex.dsview.server.model;

public class User
{
	private static final ThreadLocal<User> s_threadUser = new ThreadLocal<User>();

	private long m_lActiveDomainId;

	public User(long lActiveDomainId)
	{
		m_lActiveDomainId = lActiveDomainId;
	}

	/**
	 * Bind a user to the current request thread.
	 */
	public static void setThreadUser(User user)
	{
		s_threadUser.set( user );
	}

	public static User getThreadUser()
	{
		return s_threadUser.get();
	}

	public long getActiveDomainId()
	{
		return m_lActiveDomainId;
	}
}
