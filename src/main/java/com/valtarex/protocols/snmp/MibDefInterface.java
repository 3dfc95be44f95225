package com.valtarex.protocols.snmp;

/**
	Marks a class that defines a MIB.
*/
public interface MibDefInterface
{
}
