package com.valtarex.protocols.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
	One AvPP frame: SOH, "AvPP", command, record length, the record and a 0x0D trailer.

	The record is a list of fields (tag, 2-byte length, value) closed by 0xFF; the record
	length counts the fields and the 0xFF. read() reads a frame from a non-blocking channel
	bit by bit and never past its end, since the raw bytes of the tunnel follow it.
*/
class ProxyPacket
{
	private int m_nCmd = 0;

	private ByteArrayOutputStream m_baosFields = new ByteArrayOutputStream();

	private ByteBuffer m_bbHeader = ByteBuffer.allocate(AppConstants.HEADER_LEN);

	private ByteBuffer m_bbRecord = null;

	/**
	 * An empty packet to read into.
	 */
	ProxyPacket()
	{
	}

	/**
	 * A packet to send.
	 *
	 * @param nCmd int, the command
	 */
	ProxyPacket(int nCmd)
	{
		m_nCmd = nCmd;
	}

	void addField(int nTag, byte[] abyValue)
	{
		m_baosFields.write(nTag);
		m_baosFields.write(abyValue.length >> 8);
		m_baosFields.write(abyValue.length);
		m_baosFields.write(abyValue, 0, abyValue.length);
	}

	byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int nRecordLen = m_baosFields.size() + AppConstants.FIELD_TERM_LEN;
		baos.write(AppConstants.SOH);
		baos.write(AppConstants.SIGNATURE.getBytes("US-ASCII"));
		baos.write(m_nCmd);
		baos.write(ByteBuffer.allocate(4).putInt(nRecordLen).array());
		m_baosFields.writeTo(baos);
		baos.write(AppConstants.FIELD_TERM);
		baos.write(AppConstants.TRAILER);
		return baos.toByteArray();
	}

	/**
	 * Read what the channel has of the frame; starts a new frame when the last one was complete.
	 *
	 * @param sc SocketChannel
	 * @throws IOException at the end of the stream or on a bad record length
	 */
	void read(SocketChannel sc) throws IOException
	{
		if (isComplete())
		{
			// Keep the complete frame readable until the next one starts
			ByteBuffer bbHeader = ByteBuffer.allocate(AppConstants.HEADER_LEN);
			int nRead = sc.read(bbHeader);
			if (nRead < 0)
				throw new IOException("End of stream");
			if (nRead == 0)
				return;
			m_bbHeader = bbHeader;
			m_bbRecord = null;
		}

		if (m_bbHeader.hasRemaining() && sc.read(m_bbHeader) < 0)
			throw new IOException("End of stream");
		if (m_bbHeader.hasRemaining())
			return;

		if (m_bbRecord == null)
		{
			int nRecordLen = m_bbHeader.getInt(AppConstants.RECORD_LEN_OFFSET);
			if (nRecordLen < 0 || nRecordLen > AppConstants.MAX_SIZE)
				throw new IOException("Bad record length " + nRecordLen);
			m_bbRecord = ByteBuffer.allocate(nRecordLen + AppConstants.TRAILER_LEN);
			m_nCmd = m_bbHeader.get(AppConstants.CMD_OFFSET) & 0xFF;
		}

		if (m_bbRecord.hasRemaining() && sc.read(m_bbRecord) < 0)
			throw new IOException("End of stream");
	}

	boolean isComplete()
	{
		return m_bbRecord != null && !m_bbRecord.hasRemaining();
	}

	boolean isValid()
	{
		byte[] abyHeader = m_bbHeader.array();
		return isComplete() && abyHeader[AppConstants.SOH_OFFSET] == AppConstants.SOH
				&& new String(abyHeader, AppConstants.SIGNATURE_OFFSET, AppConstants.SIGNATURE_FIELD_LENGTH)
						.equals(AppConstants.SIGNATURE)
				&& m_bbRecord.get(m_bbRecord.limit() - 1) == AppConstants.TRAILER;
	}

	int getCmd()
	{
		return m_nCmd;
	}

	/**
	 * @param nTag int
	 * @return byte[], the field's value, or null when the record has no such field
	 */
	byte[] getField(int nTag)
	{
		byte[] abyRecord = m_bbRecord.array();
		int nPos = 0;
		while (nPos + 3 <= abyRecord.length && (abyRecord[nPos] & 0xFF) != AppConstants.FIELD_TERM)
		{
			int nLen = ((abyRecord[nPos + 1] & 0xFF) << 8) | (abyRecord[nPos + 2] & 0xFF);
			if ((abyRecord[nPos] & 0xFF) == nTag && nPos + 3 + nLen <= abyRecord.length)
			{
				byte[] abyValue = new byte[nLen];
				System.arraycopy(abyRecord, nPos + 3, abyValue, 0, nLen);
				return abyValue;
			}
			nPos += 3 + nLen;
		}
		return null;
	}
}
