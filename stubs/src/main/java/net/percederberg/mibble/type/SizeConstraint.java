/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * SIZE (...): the allowed lengths, as value and range constraints.
 */
public class SizeConstraint implements Constraint
{
	private ArrayList<Constraint> m_values;

	public SizeConstraint(ArrayList<Constraint> values)
	{
		m_values = values;
	}

	public ArrayList<Constraint> getValues()
	{
		return m_values;
	}
}
