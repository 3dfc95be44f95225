package com.valtarex.lib.util;

/**
	What an Observable tells its observers: a type and the object that goes with it.
*/
public class ObserverHint
{
	private int m_nType;
	private Object m_oHint;

	public ObserverHint(int nType, Object oHint)
	{
		m_nType = nType;
		m_oHint = oHint;
	}

	public int getType() {return m_nType;}

	public Object getHint() {return m_oHint;}
}
