package com.valtarex.protocols.snmp;

/**
* Class <code>AsnCounter32</code> is used in Asn.1 BER decoding of Snmp 
* packets.  The class <code>AsnCounter32</code> is a <code>AsnUnsigned32</code> object that is 
* non negative and can wrap around after reaching its max value.
* 
* @see AsnUnsigned32
*/
public class AsnCounter32 extends AsnUnsigned32
{
    /**
     * Constructor for non valued <code>AsnCounter32</code>.
     */
    public AsnCounter32()
    {
        // All three constructors differ from AsnUnsigned32 only in passing ASN_COUNTER32, so the
        // superclass encodes and decodes the value but it is tagged as a counter.
        super(ASN_COUNTER32,0L);
    }
    
    
    /**
     * Constructor for <code>AsnCounter32</code> given a lValue for the value field.
     */
    public AsnCounter32(long lValue)
    {
        super(ASN_COUNTER32,lValue);
    }
    
    
    /**
     * Constructor for <code>AsnCounter32</code> given a string for the value field.
     * <p> If bad Asn.1 value causes encoding exception.
     */
    public AsnCounter32(String szValue) throws ExceptionAsnBadValue
    {
        super(ASN_COUNTER32,szValue);
    }
}
