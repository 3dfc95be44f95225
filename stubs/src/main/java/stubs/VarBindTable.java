/*
 * Part of the appliance stand-ins (ASMP and AIDP): what the two protocols share. Their records
 * of fields (id u8, u16 length, value; ended by 0xFF), and the appliance's SNMP values, in OID
 * order, answering varbinds in the ASMP/AIDP encoding (name: 0x06, u16 length, n int32s; value:
 * type, u16 length, bytes).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VarBindTable
{
	public static final int GET = 0;
	public static final int GETNEXT = 1;
	public static final int SET = 2;

	/** OID to { Integer type, byte[] value } */
	private TreeMap<int[], Object[]> m_tmValues = new TreeMap<int[], Object[]>( Arrays::compare );

	/**
	 * The fields of a record, from the buffer's position to its 0xFF: id to its values, in order.
	 */
	public static Map<Integer, List<byte[]>> readFields(ByteBuffer bb)
	{
		Map<Integer, List<byte[]>> fields = new HashMap<Integer, List<byte[]>>();
		while ( bb.remaining() >= 3 && ( bb.get( bb.position() ) & 0xFF ) != 0xFF )
		{
			int nId = bb.get() & 0xFF;
			byte[] abyValue = new byte[bb.getShort() & 0xFFFF];
			bb.get( abyValue );
			fields.computeIfAbsent( nId, k -> new ArrayList<byte[]>() ).add( abyValue );
		}
		return fields;
	}

	/**
	 * Append one field to a record.
	 */
	public static void writeField(ByteArrayOutputStream baos, int nId, byte[] abyValue) throws IOException
	{
		baos.write( nId );
		baos.write( abyValue.length >> 8 );
		baos.write( abyValue.length );
		baos.write( abyValue );
	}

	/**
	 * @param szOid String, dotted
	 * @param nType int, the ASN.1 type (2 INTEGER, 4 OCTET STRING, 64 IpAddress, 65-67 ...)
	 */
	public synchronized void put(String szOid, int nType, byte[] abyValue)
	{
		m_tmValues.put( Arrays.stream( szOid.split( "\\." ) ).mapToInt( Integer::parseInt ).toArray(),
				new Object[] { nType, abyValue } );
	}

	/**
	 * Answer a request's varbinds.
	 *
	 * @param nOperation int, GET, GETNEXT or SET
	 * @param anStatusIndex int[2], receives the error status (2, noSuchName, for the first
	 *        unknown OID; 5, genErr, for a malformed varbind) and its 1-based index
	 * @return the answer's varbinds; an unknown one is sent back as it came
	 */
	public synchronized List<byte[]> answer(int nOperation, List<byte[]> varbinds, int[] anStatusIndex)
	{
		List<byte[]> answers = new ArrayList<byte[]>();
		for (int i = 0; i < varbinds.size(); i++)
		{
			ByteBuffer bb = ByteBuffer.wrap( varbinds.get( i ) );
			int[] anOid;
			int nType;
			byte[] abyValue;
			try
			{
				bb.get();
				anOid = new int[( bb.getShort() & 0xFFFF ) / 4];
				for (int j = 0; j < anOid.length; j++)
				{
					anOid[j] = bb.getInt();
				}
				nType = bb.get() & 0xFF;
				abyValue = new byte[bb.getShort() & 0xFFFF];
				bb.get( abyValue );
			}
			catch (BufferUnderflowException ex)
			{
				// a varbind shorter than its lengths say: genErr
				if ( anStatusIndex[0] == 0 )
				{
					anStatusIndex[0] = 5;
					anStatusIndex[1] = i + 1;
				}
				answers.add( varbinds.get( i ) );
				continue;
			}

			int[] anKey = nOperation == GETNEXT ? m_tmValues.higherKey( anOid ) : ( m_tmValues.containsKey( anOid ) ? anOid : null );
			if ( anKey == null )
			{
				if ( anStatusIndex[0] == 0 )
				{
					anStatusIndex[0] = 2;
					anStatusIndex[1] = i + 1;
				}
				answers.add( varbinds.get( i ) );
				continue;
			}
			if ( nOperation == SET )
			{
				m_tmValues.put( anKey, new Object[] { nType, abyValue } );
			}
			Object[] aoValue = m_tmValues.get( anKey );
			byte[] abyAnswer = (byte[])aoValue[1];
			ByteBuffer bbOut = ByteBuffer.allocate( 6 + anKey.length * 4 + abyAnswer.length );
			bbOut.put( (byte)6 ).putShort( (short)( anKey.length * 4 ) );
			for (int n : anKey)
			{
				bbOut.putInt( n );
			}
			bbOut.put( (byte)(int)(Integer)aoValue[0] ).putShort( (short)abyAnswer.length ).put( abyAnswer );
			answers.add( bbOut.array() );
		}
		return answers;
	}
}
