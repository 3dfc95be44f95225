package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.DataInputStream;

//---------------------------------------------------------------------------------------
/**
 * Used to receive ASMP messages from an ASMP enabled device.
 * <br>
 * Data received over the ASMP interface has the following format:<br>
 *
 * <pre><table>
 * <tr><td>HEADER--
 * <tr><td>Byte 0 : <td>SOH <td>== 0x01
 * <tr><td>Bytes 1 - 4 : <td>Signature <td>"ASMP"
 *
 * <tr><td>Bytes 5 - 6 : <td>Sequence Number <td>Range: 0 - 0xFFFF
 *
 * <tr><td>DATA PACKET--<br>
 * <tr><td>Byte 7 : <td>Command ID <td>Type of Command message we are responding to.
 * <tr><td>Bytes 8 - 11 : <td>Record Length<td>Identifies the number of bytes in the current Data Field.
 * <tr><td>Bytes 12 - n : <td>Data Field<td>Input/Output requires more than one byte of Data Field. All data packets must follow this size convention.
 * <tr><td>FOOTER--<br>
 * <tr><td>Byte n+1 :<td>CR<td>== 0x0D
 * </table></pre>
 * <br>
 * Messages with an invalid SOH, signature or terminator, or with a record length over 262144 bytes, are dropped.<br>
 * <br>
 * The ASMP Rx Thread is a background thread that will continually read ASMP messages.<br>
 */
//----------------------------------------------------------------------------------------

public class ThreadAsmpRx extends ThreadContinuous {

	
	// ========================================================
    // TUNABLE PARAMETERS
    // ========================================================
	


	/**
	 * A short sleep between processing messages in the Rx Message Loop. 
	 */
	public static final long MSGLOOP_SLEEP_TIME = 5;


	private static final long MSGLOOP_MAX_ITERATIONS = 100;

	private static final long QUEUE_WAIT_TIME = 1000;
	// Length of time to wait for a message to become available before checking Shutdown Flag.


	// ---------------------------------------------------
	// Receive State Machine
	// ---------------------------------------------------
	private static final int STATE_WAITING_SOH = 0;
	// Waiting to receive the SOH character.

	private static final int STATE_WAITING_SIGNATURE = 1;
	// Waiting to receive the first 4 characters of the ASMP signature "ASMP"

	private static final int STATE_WAITING_SEQUENCE = 2;
	// Waiting to receive the 2 Byte Sequence Number

	private static final int STATE_WAITING_COMMAND_ID = 3;
	// Waiting to receive the 1 Byte Command ID

	private static final int STATE_WAITING_RECORD_LENGTH = 4;
	// Waiting to receive the 4 Byte Record Length

	private static final int STATE_WAITING_DATA = 5;
	// Waiting to receive the Record Data.

	private static final int STATE_WAITING_TERMINATOR = 6;
	// Waiting to receive the CR Terminator.

	private int m_nState = STATE_WAITING_SOH;
	// State of the Receive State Machine


	// ========================================================
    // ATTRIBUTES
    // ========================================================

	private BlockingQueue m_queueRx;
	// Used to store Rx packets until they can be processed (Blocking Queue handles the synchronization for us)


	private DataInputStream m_disAppliance = null;
	// Input Stream to the Appliance


    private volatile boolean m_bConnected = false;
    // Keeps track of if we are connected to an appliance.

    private ThreadAsmpSession m_asmpsession = null;
    // Used to notify of device disconnections

    /**
     * Resource bundle for this class
     */
    static java.util.ResourceBundle res = java.util.ResourceBundle.
            getBundle("com.valtarex.protocols.asmp.Res");

	// ========================================================
    // CONSTRUCTORS
    // ========================================================

    ThreadAsmpRx(ThreadAsmpSession asmpsession, DataInputStream dis)
    {
		super(MSGLOOP_SLEEP_TIME);

		Trace.logFine("ThreadAsmpRx:ThreadAsmpRx", "ASMP Rx Thread Started");

		// asmpsession must be non-null and have a target address, or construction fails here.
		setName("ASMP Rx Thread [" + asmpsession.getTargetAddress().toString() + "]");

		m_queueRx = new BlockingQueue();

		m_disAppliance = dis;

		m_asmpsession = asmpsession;

		// Only the catch in performTask sets this back to false.
		m_bConnected = true;

    } /* ThreadAsmpRx() */

	// ========================================================
    // METHODS
    // ========================================================

	AsmpRequest remove() throws ExceptionNoValue
    {
		try
        {
            // Callers see only ExceptionNoValue: an invalid-argument failure from the queue is
            // logged and rethrown as ExceptionNoValue below.
            return((AsmpRequest)m_queueRx.remove(QUEUE_WAIT_TIME));
        }
        catch(ExceptionInvalidArgument ex)
        {
            /// this should never happen.
            Trace.logError("ThreadAsmpRx:remove", ex.getMessage(), ex);
            throw new ExceptionNoValue();
        }
    } /* remove() */

	// ========================================================
    // THREAD CONTINUOUS METHODS
    // ========================================================

	protected void performTask()
    {
		byte bySoh;
		String szSignature;
		int nSequence;
		int nRequestID;
		int nRecLen;
		byte []abyRxData;
		byte byTerminator;
		byte []abySignature;

		try
        {
            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for SOH");

            // Each pass reads at most one frame. Bytes before an SOH are discarded one per pass.
            // End of stream or a read error goes to the catch and counts as a lost connection.
            bySoh = m_disAppliance.readByte();

            if (bySoh != Asmp.SOH)
            {
            	// Not the start of a message; try again on the next pass.
            	return;
            }

            Trace.logFine("ThreadAsmpRx:performTask", "Received SOH");

            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for Signature");

            abySignature = new byte[Asmp.SIGNATURE_FIELD_LENGTH];

            // readFully blocks until all signature bytes arrive or the stream ends.
            m_disAppliance.readFully(abySignature, 0, Asmp.SIGNATURE_FIELD_LENGTH);

            szSignature = new String(abySignature);

            Trace.logFine("ThreadAsmpRx:performTask","Received Signature=" + szSignature);

            // The comparison ignores case, so "asmp" is accepted too. On a mismatch the signature
            // bytes are already consumed, and the next pass scans for SOH after them.
            if (!szSignature.equalsIgnoreCase("ASMP"))
            {
        		Trace.logError("ThreadAsmpRx:performTask","ASMP SIGNATURE INVALID");
            	return;
            }


            Trace.logFine("ThreadAsmpRx:performTask","Waiting for Sequence Number");

			// Big-endian unsigned, so the value is always 0 to 0xFFFF.
			nSequence     = m_disAppliance.readUnsignedShort();

            Trace.logFine("ThreadAsmpRx:performTask","Sequence Number=" + nSequence);


            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for Request ID");

            // One unsigned byte, 0 to 255.
            nRequestID    = m_disAppliance.readUnsignedByte();

			Trace.logFine("ThreadAsmpRx:performTask", "Request ID=" + nRequestID);

            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for Record Length");

			// Big-endian signed 4-byte length.
			nRecLen       = m_disAppliance.readInt();

            Trace.logFine("ThreadAsmpRx:performTask", "Record Length=" + nRecLen);


            // The length is checked before allocation so a bad header cannot force a huge array. A
            // dropped frame's data and terminator stay in the stream and are scanned for SOH on
            // later passes.
            if (nRecLen > Asmp.MAX_SIZE)
            {
            	Trace.logError("ThreadAsmpRx:performTask", "ASMP LENGTH TOO BIG");
            	return;
			}

            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for Record Data");

			// A zero length gives an empty array; the frame is still queued if the terminator
			// matches.
			abyRxData = new byte[nRecLen];

			m_disAppliance.readFully(abyRxData, 0, nRecLen);

            Trace.logFine("ThreadAsmpRx:performTask", "" + "Received Record Data");

            Trace.logFine("ThreadAsmpRx:performTask", "Waiting for Terminator");

            byTerminator = m_disAppliance.readByte();

			// A bad terminator discards the whole frame, including data already read.
			if (byTerminator != Asmp.TERMINATOR)
            {
            	Trace.logError("ThreadAsmpRx:performTask", "INVALID TERMINATOR=" + byTerminator);
            	return;
			}

            Trace.logFine("ThreadAsmpRx:performTask", "Received Terminator");

			// The request is built only after every field is validated, so the queue holds only
			// complete frames.
			AsmpRequest arRx = new AsmpRequest(abyRxData, nRequestID, nSequence);

            // This conversion is only for the trace line.
            AsnOctetString aos = new AsnOctetString(abyRxData);
            Trace.logFine("ThreadAsmpRx:performTask","RecordData=" + aos.getStringValue());

			m_queueRx.add(arRx);

        }
        catch (Exception ex)
        {
            // This should cover:
			// IOException from m_disAppliance.readByte()
			// IOException from m_disAppliance.readUnsignedShort()
			// IOException from m_disAppliance.readUnsignedByte()
			// IOException from m_disAppliance.readInt()

			Trace.logFine("ThreadAsmpRx:performTask", "Connection lost. Reason=" + ex.getMessage());
            // The observer is notified on every failure, even when the condition below keeps the
            // thread running.
            m_asmpsession.notifyObserverConnectionLost(res.getString("IDS_Connection_Lost"));


            // If this is an SSL connection and it is backward compatible
            // and the session setup process is not yet complete
            // do not shutdown.
            if (!(m_asmpsession.isSslConnection() && m_asmpsession.isBackwardCompatible() && !m_asmpsession.isSessionSetupComplete()))
            {
                // We have lost connection to the device
                m_disAppliance = null;

            	// isConnected reports false only from here on. In the SSL backward-compatible case
            	// before setup completes, the stream and flag are kept and reading continues.
            	m_bConnected = false;
            	stopThread();
            }
            

        } /* try...catch */

    } /* performTask() */

	/**
	 * Only traces; the stream is not closed here.
	 */
	protected void cleanup()
    {
        try
        {
            Trace.logFine("ThreadAsmpRx:cleanup", "ASMP Rx Thread Cleanup");
        }
        catch(Exception e)
        {
        }

    } /* cleanup() */

    /** Returns true if we are connected to an appliance
     */
    public boolean isConnected()
    {
        // The flag is volatile, so other threads see the change made on the Rx thread.
        return m_bConnected;
    }
    
    
} /* class ThreadAsmpRx */
