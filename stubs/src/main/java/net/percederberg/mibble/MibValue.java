/*
 * Part of a small replacement for the mibble MIB parser (net.percederberg.mibble), which no
 * registry the project reaches serves: own code, with only what MibbleLoader calls.
 */
package net.percederberg.mibble;

/**
 * A value in a MIB: a number or an object identifier.
 */
public abstract class MibValue
{
}
