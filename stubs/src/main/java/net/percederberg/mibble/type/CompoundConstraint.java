/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.type;

import java.util.List;

/**
 * Alternatives: (a | b..c).
 */
public class CompoundConstraint implements Constraint
{
	private List<Constraint> m_constraints;

	public CompoundConstraint(List<Constraint> constraints)
	{
		m_constraints = constraints;
	}

	public List<Constraint> getConstraintList()
	{
		return m_constraints;
	}
}
