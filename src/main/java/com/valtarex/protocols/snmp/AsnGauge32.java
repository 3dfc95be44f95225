package com.valtarex.protocols.snmp;

/**
* Class <code>AsnGauge32</code> is used in Asn.1 BER decoding of Snmp 
* packets.  The class <code>AsnGauge32</code> is a <code>AsnUnsigned32</code> object
* with the gauge type tag.
* 
* @see AsnUnsigned32
*/
public class AsnGauge32 extends AsnUnsigned32
{
    /**
     * Constructor for non valued <code>AsnGauge32</code>.
     */
    public AsnGauge32()
    {
        // As with the counter type, only the tag differs: ASN_GAUGE32 is passed up and all value
        // handling stays in AsnUnsigned32.
        super(ASN_GAUGE32,0L);
    }
    
    
    /**
     * Constructor for <code>AsnGauge32</code> given a lValue for the value field.
     */
    public AsnGauge32(long lValue)
    {
        super(ASN_GAUGE32,lValue);
    }
    
    
    /**
     * Constructor for <code>AsnGauge32</code> given a string for the value field.
     * <p> If bad Asn.1 value causes encoding exception.
     */
    public AsnGauge32(String szValue) throws ExceptionAsnBadValue
    {
        super(ASN_GAUGE32,szValue);
    }
}
