package com.valtarex.protocols.snmp;

import java.util.Enumeration;
import java.util.Vector;

/**
 *   The SNMP protocol represents all data as Variable Bindings (VarBinds).
 *   Objects are simply pairs of name (OID) and value.
 *   The VarBindList class is used to define the list of managed objects.
**/

public class VarBindList
{
	/**
	 * Holds VarBind elements only, because varbindAt casts each element to VarBind.
	 */
	private Vector m_vVarBindList = null;

	/**
    *   Constructor - creates and initialises the internal Vector.
	**/

	public VarBindList()
	{
		m_vVarBindList = new Vector();
	}

	/**
    *   Adds a new VarBind object to the list.
    *
    *   @param vb the VarBind object
	**/

	public final synchronized void addVarBind(VarBind vb)
	{
		m_vVarBindList.addElement(vb);
	}

	/**
    *   Returns an Enumeration of all VarBind objects contained in
    *   the VarBindList.
    *
    *   @return the enumeration (of VarBind objects)
	**/

	public final synchronized Enumeration varbinds()
	{
		// The lock is held only while the Enumeration is created, not while it is walked. Callers
		// that iterate while other threads add or remove elements must synchronize on this list
		// themselves.
		return m_vVarBindList.elements();
	}

	/**
    *   Deletes all VarBinds from the VarBindList.
	**/

	public final synchronized void removeVarBinds()
	{
		m_vVarBindList.removeAllElements();
	}

	/**
    *   Removes the VarBind object at position nIndex from the
    *   VarBindList.
    *
    *   @param nIndex the index of the VarBind
    *   @throws ExceptionInvalidIndex on invalid index
	**/

	public final synchronized void removeVarBindAt(int nIndex) throws ExceptionInvalidIndex
	{
		try
		{
			m_vVarBindList.removeElementAt(nIndex);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			// Vector reports negative and too-large indexes alike with
			// ArrayIndexOutOfBoundsException, and both become ExceptionInvalidIndex.
			throw new ExceptionInvalidIndex();
		}
	}

	/**
    *   Returns the number of VarBinds in the VarBindList.
    *
    *   @return number of VarBinds
	**/

	public final int size()
	{
		// This is not synchronized on the list, so a size read here may be stale by the time
		// varbindAt is called. The index check there catches that case.
		return m_vVarBindList.size();
	}

	/**
    *   Returns the VarBind object at index nIndex.
    *
    *   @param nIndex the index
    *   @return the VarBind at index nIndex
    *   @throws ExceptionInvalidIndex on invalid index
	**/

	public final synchronized VarBind varbindAt(int nIndex) throws ExceptionInvalidIndex
	{
		try
		{
			return (VarBind)m_vVarBindList.elementAt(nIndex);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new ExceptionInvalidIndex();
		}
	}

}
