/*
 * Grows the byte buffers shared by two proxied socket attachments, where one side's in buffer is
 * the other side's out buffer. handle runs one source step, and if that step took a buffer from
 * empty to full or from full to empty, the buffer is swapped for one of twice the capacity,
 * installed on both sides, and both are alerted.
 */
package com.valtarex.protocols.app;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ProxyHelper
{
    /**
     * Doubling stops here; for example, 131072 doubles to 262144, which is never doubled again.
     */
    public static final int MAX_BUFFER_SIZE = 262144;

    /**
     * Empty means position and limit both sit at capacity, so no bytes lie between them.
     */
    static boolean isEmpty(ByteBuffer bb)
    {
        int nCapacity = bb.capacity();
        return bb.position() == nCapacity && bb.limit() == nCapacity;
    }

    /**
     * Full means all bytes from 0 to capacity lie between position and limit.
     */
    static boolean isFull(ByteBuffer bb)
    {
        int nCapacity = bb.capacity();
        return bb.position() == 0 && bb.limit() == nCapacity;
    }

    static void resizeInBuffer(SocketAttachment saFrom, SocketAttachment saTo)
    {
        ByteBuffer bb = saFrom.getInBuffer();
        int nCapacity = bb.capacity();
        if (nCapacity < MAX_BUFFER_SIZE)
        {
            ByteBuffer bb2 = ByteBuffer.allocateDirect(nCapacity * 2);
            // For a full buffer, put copies every byte, and flip then sets the limit to that count
            // and the position to 0.
            bb2.put(bb);
            bb2.flip();
            saFrom.setInBuffer(bb2);
            if (saTo != null)
            {
                // The same object becomes the peer's out buffer, so both sides keep sharing one
                // buffer.
                saTo.setOutBuffer(bb2);
                saTo.writeAlert();
            }
            saFrom.readAlert();
        }
    }

    static void resizeOutBuffer(SocketAttachment saFrom, SocketAttachment saTo)
    {
        ByteBuffer bb = saFrom.getOutBuffer();
        int nCapacity = bb.capacity();
        if (nCapacity < MAX_BUFFER_SIZE)
        {
            ByteBuffer bb2 = ByteBuffer.allocateDirect(nCapacity * 2);
            // No bytes are copied because the old buffer was found empty, and flip leaves position
            // and limit at 0.
            bb2.flip();
            saFrom.setOutBuffer(bb2);
            if (saTo != null)
            {
                saTo.setInBuffer(bb2);
                saTo.readAlert();
            }
            saFrom.writeAlert();
        }
    }

    static void handle(SocketAttachment saSource, SocketAttachment saDestination) throws IOException
    {
        // States are read before the step so that only a change within this one call triggers
        // growth.
        boolean bWasEmpty = isEmpty(saSource.getInBuffer());
        boolean bWasFull = isFull(saSource.getOutBuffer());

        saSource.handle();

        if (bWasEmpty && isFull(saSource.getInBuffer()))
            resizeInBuffer(saSource, saDestination);
        if (bWasFull && isEmpty(saSource.getOutBuffer()))
            resizeOutBuffer(saSource, saDestination);
        // The destination is alerted for both directions after every step, whether or not a resize
        // happened.
        if (saDestination != null)
        {
            saDestination.readAlert();
            saDestination.writeAlert();
        }
    }
}
