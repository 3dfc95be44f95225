/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble.value;

import java.util.HashMap;
import java.util.Map;

import net.percederberg.mibble.MibValue;

/**
 * One arc of the object identifier tree, with its parent (null at the top).
 */
public class ObjectIdentifierValue extends MibValue
{
	private ObjectIdentifierValue m_parent;
	private int m_nValue;
	private Map<Integer, ObjectIdentifierValue> m_children = new HashMap<Integer, ObjectIdentifierValue>();

	public ObjectIdentifierValue(ObjectIdentifierValue parent, int nValue)
	{
		m_parent = parent;
		m_nValue = nValue;
	}

	public ObjectIdentifierValue getParent()
	{
		return m_parent;
	}

	public int getValue()
	{
		return m_nValue;
	}

	/**
	 * The child arc with that number, made when it is new.
	 */
	public synchronized ObjectIdentifierValue child(int nValue)
	{
		return m_children.computeIfAbsent( nValue, n -> new ObjectIdentifierValue( this, n ) );
	}

	public String toString()
	{
		return ( m_parent == null ? "" : m_parent + "." ) + m_nValue;
	}
}
