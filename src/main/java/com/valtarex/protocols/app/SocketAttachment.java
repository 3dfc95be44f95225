/*
 * Wraps a non-blocking socket channel registered with a selector: outgoing byte arrays are queued
 * and sent in order, and incoming bytes are read into a caller-supplied input buffer. write()
 * appends to the queue and wakes the selector, and handle() sends and then reads. m_bbCur holds
 * either one queued array or the shared output buffer. After each step, readAlert and writeAlert
 * set the key's interest ops from the state of the buffers.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class SocketAttachment
{
	/**
	 * A write or read loop keeps going while a single call moved more than this many bytes, and
	 * stops after the first smaller transfer.
	 */
	private final static int XFER_THRESHOLD = 1024;

	/**
	 * Arrays waiting to be sent. Its monitor also guards every change of m_bbCur.
	 */
	private LinkedList m_llBuffs = new LinkedList();

	private ByteBuffer m_bbIn;

	private ByteBuffer m_bbOut;
	/**
	 * Buffer now being drained. When it equals m_bbOut, no queued array is active.
	 */
	private ByteBuffer m_bbCur;

	SocketChannel m_sc;
	SelectionKey m_sk;

	private Object m_selectionLock;


	public SocketAttachment(SocketChannel sc, Selector s, Object selectionLock, ByteBuffer inBuff, ByteBuffer outBuff)
		throws IOException
	{
		sc.configureBlocking(false);
		m_sc = sc;
		m_bbIn  = inBuff;
		m_bbOut = outBuff;
		m_bbCur = m_bbOut;
		m_selectionLock = selectionLock;
		setSelector( s );
	}
        
	void setSelector( Selector s )
		throws IOException
	{

		Trace.logInfo("SocketAttachment:setSelector", 
                              "Selector Set: "+ m_sc +" "+ s +" "+ m_sk );

		if( m_sk != null )
		{
			try{ m_sk.cancel();} catch( Exception doesntHappen ){}
		}
                
                
		// Registers with no interest ops and attaches this object; the two alert calls below then
		// add read and write interest from the state of the buffers.
		m_sk = m_sc.register( s, 0, this );

		Trace.logInfo("SocketAttachment:setSelector", 
                              "Selector Registered: "+ m_sc +" "+ m_sk );


		readAlert();
		writeAlert();                        
	}


	public void close()
	{
		try{ m_sk.attach( null );}catch( Exception exp ){}
		m_bbIn = null;
		m_bbOut = null;
		m_bbCur = null;
		try{ m_sk.cancel();}catch( Exception exp ){}
		try{ m_sc.close();}catch( Exception exp ){}
	}

	public void write( byte[] abyData )
	{
		synchronized (m_llBuffs)
		{
			m_llBuffs.addLast( ByteBuffer.wrap( abyData ) );
			// A new array becomes current at once only if the queue was empty and m_bbOut was
			// current; otherwise it waits behind earlier arrays.
			if( m_llBuffs.size() == 1 && m_bbCur == m_bbOut )
				m_bbCur =(ByteBuffer)( m_llBuffs.removeFirst() );
		}
		synchronized( m_selectionLock )
		{
			// Wakes a blocked select so that the changed write interest is picked up.
			m_sk.selector().wakeup();
			try { writeAlert(); } catch (CancelledKeyException cke)
			{
			    Trace.logError("SocketAttachment:write","CancelledKeyException",cke);
			}
		}
	}

	/****************************************************************************************
	 * this function enables/disables write interest on the key,
	 * depending on whether the current output buffer still
	 * has data left to send.
	 ****************************************************************************************/
	final void writeAlert()
	{
            
		if( m_bbCur.hasRemaining() )
			m_sk.interestOps( m_sk.interestOps() | SelectionKey.OP_WRITE );
		else
			m_sk.interestOps( m_sk.interestOps() & ~SelectionKey.OP_WRITE );
	}

	/****************************************************************************************
	 * this function enables/disables read interest on the key,
	 * turning it off while the input buffer is completely full.
	 ****************************************************************************************/
	final void readAlert()
	{
		// In its flipped form the buffer is full: for example capacity 4096, limit 4096, position
		// 0. Compacting would then free no room, so reading stops until the consumer advances the
		// position.
		if( m_bbIn.limit() == m_bbIn.capacity() && m_bbIn.position() == 0 )
			m_sk.interestOps( m_sk.interestOps() & ~SelectionKey.OP_READ );
		else
			m_sk.interestOps( m_sk.interestOps() | SelectionKey.OP_READ );
	}

	ByteBuffer getInBuffer()
	{
		return m_bbIn;
	}

	ByteBuffer getOutBuffer()
	{
		return m_bbOut;
	}

	void setInBuffer( ByteBuffer bb )
	{
		m_bbIn = bb;
	}

	void setOutBuffer( ByteBuffer bb )
	{
		synchronized( m_llBuffs )
		{
			ByteBuffer tmp = m_bbOut;
			m_bbOut = bb;
			// Moves m_bbCur only if the old output buffer was current, so a queued array in
			// mid-send keeps its place.
			if( tmp == m_bbCur )
				m_bbCur = m_bbOut;
		}
	}



	void handleWrites()
		throws IOException
	{
		int nReadyOps = m_sk.readyOps();
		if( (nReadyOps & SelectionKey.OP_WRITE) != 0 )
		{
			int nWritten = m_sc.write( m_bbCur );
			while( nWritten > XFER_THRESHOLD )
				nWritten = m_sc.write( m_bbCur );
			// Once a queued array is drained, the next queued one replaces it, or m_bbOut does
			// when the queue is empty.
			if( m_bbCur.hasRemaining() == false && m_bbCur != m_bbOut )
			{
				synchronized( m_llBuffs )
				{
					if( m_llBuffs.size()==0 )
						m_bbCur = m_bbOut;
					else
						m_bbCur = (ByteBuffer)( m_llBuffs.removeFirst() );
				}
			}
                        
			writeAlert();
		}
	}

	void handleReads()
		throws IOException
	{
		int nReadyOps = m_sk.readyOps();
		if( (nReadyOps & SelectionKey.OP_READ) != 0 )
		{
			// Compact moves unread bytes to the front for filling, and the flip below returns the
			// buffer to read mode for the consumer.
			m_bbIn.compact();
			int nRead = m_sc.read( m_bbIn );
			// A return of -1 means the peer closed its side, which is reported as an IOException.
			if( nRead == -1 )
			{
				Trace.logError("SocketAttachment:handleReads","End Of Stream ");
				throw( new IOException("End-of-stream") );
			}
			while( nRead > XFER_THRESHOLD )
				nRead = m_sc.read( m_bbIn );
			m_bbIn.flip();
			readAlert();
		}
	}

	void handle()
		throws IOException
	{
		// Each handler checks readyOps itself, so both run safely on every call.
		handleWrites();
		handleReads();
	}

}
