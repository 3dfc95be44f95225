package com.valtarex.protocols.snmp;

/**
 * This class is used to store TimeTicks objects.
 */

public class AsnTimeTicks extends AsnUnsigned32 {

	/**
	 * Default constructor.
	 */
	public AsnTimeTicks() {
		// TimeTicks reuses the unsigned 32-bit storage and BER handling of AsnUnsigned32; only the
		// tag differs.
		super(ASN_TIMETICKS,0L);
	}

	/**
	 * This constructor builds the object with the specified value.
	 * @param lValue		the object's value.
	 */
	public AsnTimeTicks(long lValue) {
		// The superclass masks to 32 bits, so -1 is stored as 4294967295.
		super(ASN_TIMETICKS,lValue);
	}

	/**
	 * Instantiates the object from a string.
	 *
	 * @param szValue		The unsigned number-as-string to be
	 *							stored in the object.
	 *
	 * @exception ExceptionAsnBadValue
	 *							The string does not contain a valid
	 *							number to be stored in the object.
	 */
	public AsnTimeTicks(String szValue) throws ExceptionAsnBadValue {
		super(ASN_TIMETICKS,szValue);
	}

}
