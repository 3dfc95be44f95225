package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;
import com.valtarex.protocols.snmp.AsnOctetString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// ---------------------------------------------------------------------------------------
/**
 * This class implements an ASMPTx object, which performs the transmission of messages over ASMP, in a background thread
 * <br>
 * The ASMP Tx Thread accepts messages on an internal BlockingQueue and writes the messages to an appliance
 * over an ASMP connection.<br>
 * 
 * @see ThreadAsmpRx
 */
// ----------------------------------------------------------------------------------------

public class ThreadAsmpTx extends ThreadContinuous
{
    private static final long MSGLOOP_SLEEP_TIME = 5;
    // Sleep for 5ms between processing messages

    private static final long QUEUE_WAIT_TIME = 1000;
    // Length of time to wait for a message to become available before checking Shutdown Flag.

    private BlockingQueue m_queueTx = null;

    // Used to store Tx packets until they can be processed (Blocking Queue handles the synchronization for us)

    private volatile boolean m_bConnected = true;

    private OutputStream m_osAppliance = null;
    // Output Stream to the Appliance

    ThreadAsmpTx(final String ipAddress, final OutputStream osAppliance)
    {
        super(MSGLOOP_SLEEP_TIME);

        Trace.logFine("ThreadAsmpTx:ThreadAsmpTx", "ASMP Tx Thread Started");

        setName("ASMP Tx Thread [" + ipAddress + "]");

        m_queueTx = new BlockingQueue();

        m_osAppliance = osAppliance;

    } /* ThreadAsmpTx() */

    /**
     * The request is only queued here and written later on the Tx thread. Once a write has failed,
     * every call throws IOException.
     */
    void request(final AsmpRequest arTx) throws IOException
    {
        if (m_bConnected)
        {
            m_queueTx.add(arTx);
        }
        else
        {
            throw new IOException();
        }

    } /* request() */

    // ========================================================

    protected void performTask()
    {
        try
        {
            try
            {
                // When no request is available, ExceptionNoValue is swallowed below and the pass
                // ends without writing.
                final AsmpRequest arTx = (AsmpRequest) m_queueTx.remove(QUEUE_WAIT_TIME);

                // The whole frame is built in memory so a single write and flush send it. Example:
                // 3 data bytes give 1+4+2+1+4+3+1 = 16 bytes. The layout matches what ThreadAsmpRx
                // parses.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);

                dos.writeByte(Asmp.SOH);
                // writeBytes keeps the low byte of each char, giving exactly 4 bytes.
                dos.writeBytes("ASMP");
                // writeShort keeps only the low 16 bits, so sequence 0x10001 is sent as 0x0001.
                dos.writeShort(arTx.getSequence());
                dos.writeByte(arTx.getCommandID());


                final byte[] abyTxData = arTx.getData();
                // The length comes from the array itself, so it always matches the data written.
                dos.writeInt(abyTxData.length);

				dos.write(abyTxData);

                dos.writeByte(Asmp.TERMINATOR);

                final byte []byData = baos.toByteArray();

                final AsnOctetString aos = new AsnOctetString(abyTxData);
                Trace.logFine("ThreadAsmpTx:performTask","RecordData=" + aos.getStringValue());

                m_osAppliance.write(byData);
                m_osAppliance.flush();

            }
            catch (final ExceptionInvalidArgument ex)
            {
                // This should cover:
                // ExceptionInvalidArgument from m_queueTx.remove();
                Trace.logError("ThreadAsmpTx:performTask", ex.getMessage());
            }
            catch (final ExceptionNoValue ex)
            {
			}

        }
        catch (final IOException ioe)
        {
            // The request being sent is lost. Clearing the flag makes later request() calls fail.
            Trace.logError("ThreadAsmpTx:performTask", "Caught IOException" + ioe.getMessage());

            m_osAppliance = null;
            m_bConnected = false;
            stopThread();

        }

    } /* performTask() */

    protected void cleanup()
    {
        try
        {
            Trace.logFine("ThreadAsmpTx:cleanup", "ASMP Tx Thread Cleanup");
        }
        catch (final Exception e)
        {
        }

    } /* cleanup() */

} /* class ThreadAsmpTx */
