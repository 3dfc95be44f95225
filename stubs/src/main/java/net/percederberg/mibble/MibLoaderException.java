/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

/**
 * A MIB could not be loaded; the log says where and why.
 */
public class MibLoaderException extends Exception
{
	private MibLoaderLog m_log;

	public MibLoaderException(MibLoaderLog log)
	{
		super( log.errorCount() + " MIB loader error(s)" );
		m_log = log;
	}

	public MibLoaderLog getLog()
	{
		return m_log;
	}
}
