package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 AsnSequence is an aggregate ASN.1 object.  It is used for SEQUENCE
 and for nested PDU tags.

 Since a SEQUENCE is an ordered collection it uses a Vector to store
 a list of inner objects.
 */

class AsnSequence extends AsnObject 
{
	/**
	 * Children stay in the order they were added or decoded, and encodeValue writes them back in
	 * that same order.
	 */
	private Vector m_vSequence = new Vector();

	AsnSequence() {
		super(ASN_SEQUENCE);
	}

	AsnSequence(int nType) {
		super(nType);
	}

	public void add(AsnObject asnobj) throws ExceptionSnmpInvalidMessage {
		try {
			m_vSequence.addElement(asnobj);
		}
		catch(Exception ex) {
			throw new ExceptionSnmpInvalidMessage();
		}
	}

	/***
	 Returns the number of items in the sequence. Note that this is not
	 the length of the BER encoded byte array.  It is the total number 
	 of members of the sequence.
	 ***/
	public int size() {
		return m_vSequence.size();
	}

	/**
	 * A syntax of 0 skips the type check. An index out of range is reported as
	 * NoSuchElementException, not as the ArrayIndexOutOfBoundsException that Vector.elementAt
	 * throws.
	 */
	public final synchronized AsnObject asnobjectAt(int nIndex, int nSyntax) throws NoSuchElementException, ExceptionSnmpInvalidMessage {
		try {
			AsnObject asnobj = (AsnObject) m_vSequence.elementAt(nIndex);

			// A syntax of 0 accepts any object type
			if(nSyntax != 0 && asnobj.getSyntax() != nSyntax) {
				throw new ExceptionSnmpInvalidMessage();
			}
			return asnobj;
		}
		catch (NoSuchElementException ex) {
			throw ex;
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			throw new NoSuchElementException("No element " + nIndex);
		}
	}

	/**
	 * Writes only the children, each as tag, then length, then value. This sequence's own tag and
	 * length are not written here. Each length is computed before its value is written, so a
	 * nested sequence must report the size of its complete encoded content.
	 */
	public void encodeValue(DataOutputStream doutPdu) throws ExceptionSnmpInvalidMessage {
		for (int n=0; n<m_vSequence.size(); n++) {
			AsnObject asnobj = (AsnObject) m_vSequence.elementAt(n);
			asnobj.encodeTag(doutPdu);

			// Retrieve the length of the raw value field. If there is a nested sequence,
			// this will be the sum of the lengths of everything under it (nested).
			int nLength = asnobj.getSizeOfValueField();
			encodeLength(doutPdu, nLength);

			asnobj.encodeValue(doutPdu);
		}
	}

	/***
	 Computes the size of the BER encoded OCTET array for all the objects
	 in the array.  It recursively will find nested structures to 
	 compute their complete lengths.
	 ***/
	public int getSizeOfValueField() {
		// Must equal the byte count encodeValue writes, because it is used as this sequence's
		// length. For example, a child with a 1-byte tag, a 1-byte length and a 4-byte value adds
		// 6.
		int nSizeSequence = 0;
		for (int n=0; n<m_vSequence.size(); n++) {

			// For each object, we have to find the size of the encoded tag, the size
			// of the length, and the size of the value field.  We add these up to
			// get the complete size of the sequence.

			AsnObject asnobj = (AsnObject) m_vSequence.elementAt(n); // Get the object
			int nSizeValueField = asnobj.getSizeOfValueField(); // Get object value field length
			int nSizeAsnObj = asnobj.getSizeOfTagField() + getSizeOfLengthField(nSizeValueField) + nSizeValueField;
			nSizeSequence += nSizeAsnObj;
		}
		return nSizeSequence;							// Return field length
	}

	/**
	 * The whole value is read into a private buffer first, so child decoders can never read past
	 * this sequence into sibling data. A short input stream makes readFully throw EOFException,
	 * which is reported as an invalid message.
	 */
	public void decodeValue(DataInputStream din, int nLength) throws ExceptionSnmpInvalidMessage {
		try {
			if (nLength < 0) {
				throw new ExceptionSnmpInvalidMessage();
			}

			// Create a byte array large enough to hold the entire sequence.
			byte bySequence[] = new byte[nLength];

			// Read in an entire sequence of octets.
			din.readFully(bySequence);

			// Construct a ByteArrayInputStream which we can then read the Sequence with.
			ByteArrayInputStream in = new ByteArrayInputStream(bySequence);
			DataInputStream dinSeq = new DataInputStream(in);

			while(true) {

				// Decode the tag in this sequence
				int nChildTag = decodeTag(dinSeq);

				if(nChildTag == -1) {
					// A tag of -1 ends the sequence.
					break;
				}

				// Decode the length of data in this child sequence
				int nChildLength = decodeLength(dinSeq);

				// The child value must fit within what remains of this sequence.
				if (nChildLength < 0 || nChildLength > in.available()) {
					throw new ExceptionSnmpInvalidMessage();
				}

				// For each of the "leaf" types, we have to instantiate an object to perform a
				// parse of the data.

				AsnObject asnobjChild = null;

				// Nested sequences and response PDUs recurse with their tag kept, so getSyntax
				// reports it. Any other tag aborts the whole decode.
				switch(nChildTag) {
					case ASN_IPADDRESS:
						asnobjChild = new AsnIpAddress();
						break;

					case ASN_COUNTER32:
						asnobjChild = new AsnCounter32();
						break;

					case ASN_GAUGE32:
						asnobjChild = new AsnGauge32();
						break;

					case ASN_TIMETICKS:
						asnobjChild = new AsnTimeTicks();
						break;

					case ASN_OCTETSTRING:
						asnobjChild = new AsnOctetString();
						break;

					case ASN_INTEGER32:
						asnobjChild = new AsnInteger32();
						break;

					case ASN_OBJECTIDENTIFIER:
						asnobjChild = new AsnObjectIdentifier();
						break;

					case ASN_NULL:
						asnobjChild = new AsnNull();
						break;

					case ASN_SEQUENCE:
						asnobjChild = new AsnSequence(nChildTag);
						break;

					case SNMP_PDU_RESPONSE:
						asnobjChild = new AsnSequence(nChildTag);
						break;

					default:
						Trace.logError("SNMP:AsnSequence", "UNKNOWN OR UNSUPPORTED SNMP TAG=" + Integer.toHexString(nChildTag));
						throw new ExceptionSnmpInvalidMessage();
				}

				// Add the newly constructed object to the sequence vector.
				add(asnobjChild);

				// Read the sequence value.
				asnobjChild.decodeValue(dinSeq, nChildLength);
			}
		}

		catch (IOException ex) {
			throw new ExceptionSnmpInvalidMessage();
		}
		catch (ExceptionSnmpInvalidMessage ex) {
			throw ex;
		}
	}
}
