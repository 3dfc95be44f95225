package com.valtarex.protocols.snmp;

/**
	A rule that a value of a MIB node must meet.
*/
public interface MibConstraint
{
	public boolean isValid(Object value);
}
