/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors found while loading: file, line and problem.
 */
public class MibLoaderLog
{
	private List<String> m_errors = new ArrayList<String>();

	void addError(String szFile, int nLine, String szMessage)
	{
		m_errors.add( "Error: in " + szFile + ": line " + nLine + ":\n\t" + szMessage );
	}

	int errorCount()
	{
		return m_errors.size();
	}

	public void printTo(PrintWriter pw)
	{
		for (String szError : m_errors)
		{
			pw.println( szError );
		}
	}
}
