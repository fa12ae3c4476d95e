package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One WOWZ connection: writes and parses message headers, and takes protocol messages.
 */
public class WOWZSession
{
	// protocol messages (header with FLAG_PROTOCOL; the header type field says which)
	public static final int PROTOCOL_KEEPALIVE = 1;
	public static final int PROTOCOL_CLOSE = 2;

	// chunk size assumed for RTMP messages handed to wrapWrite
	private static final int RTMP_CHUNKSIZE = 128;

	private int version = 1;
	private int mode = 0;
	private long lastKeepAlive = -1;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
	}

	public int getHeaderSize(int flags)
	{
		return WOWZHeader.getHeaderSize(flags);
	}

	/**
	 * Parses the header at offset; null when fewer than a header's bytes are there or they are not a WOWZ header.
	 */
	public WOWZHeader parseHeader(byte[] buf, int offset, int len)
	{
		// len counts the bytes available from offset, so offset + len must stay inside buf.
		if (buf == null || len < 1 || offset < 0 || offset + len > buf.length)
			return null;

		int flags = buf[offset] & 0xFF;
		// The marker bit must be set and every reserved bit clear, or the first byte is not taken
		// as a header.
		if ((flags & WOWZHeader.FLAG_MARKER) == 0 || (flags & WOWZHeader.FLAGS_RESERVED) != 0)
			return null;

		// The fields read below take 1 + (2 or 4) + 1 + 4 + 4 + (4 or 8) bytes, which is 16 to 22
		// bytes depending on the flags.
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;

		WOWZHeader header = new WOWZHeader();
		header.flags = flags;
		header.isTimecodeAbs = (flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		header.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;

		int pos = offset + 1;
		if ((flags & WOWZHeader.FLAG_CID32) != 0)
		{
			header.cid = (int)readBE(buf, pos, 4);
			pos += 4;
		}
		else
		{
			header.cid = (int)readBE(buf, pos, 2);
			pos += 2;
		}
		header.type = buf[pos++] & 0xFF;
		header.size = (int)readBE(buf, pos, 4);
		pos += 4;
		header.src = (int)readBE(buf, pos, 4);
		pos += 4;
		if ((flags & WOWZHeader.FLAG_TIMECODE64) != 0)
			header.timecode = readBE(buf, pos, 8);
		else
			header.timecode = readBE(buf, pos, 4);

		// size is read as 32 unsigned bits and cast to int, so a value of 0x80000000 or more turns
		// negative and gives null.
		if (header.size < 0)
			return null;
		return header;
	}

	/**
	 * Writes the header (its flags as updateFlags set them); returns the bytes written.
	 */
	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		// The flags must already be set by updateFlags, because they decide the cid and timecode
		// widths and the length of buf.
		int flags = header.flags & 0xFF;
		byte[] buf = new byte[getHeaderSize(flags)];
		buf[0] = (byte)flags;
		int pos = 1;
		if ((flags & WOWZHeader.FLAG_CID32) != 0)
		{
			writeBE(buf, pos, header.cid, 4);
			pos += 4;
		}
		else
		{
			writeBE(buf, pos, header.cid, 2);
			pos += 2;
		}
		buf[pos++] = (byte)header.type;
		writeBE(buf, pos, header.size, 4);
		pos += 4;
		writeBE(buf, pos, header.src, 4);
		pos += 4;
		// writeBE keeps only the low count bytes, so a 4-byte timecode drops anything above 32
		// bits.
		writeBE(buf, pos, header.timecode, (flags & WOWZHeader.FLAG_TIMECODE64) != 0 ? 8 : 4);
		out.write(buf, 0, buf.length);
		return buf.length;
	}

	/**
	 * A message is one header and its body, so nothing goes before it.
	 */
	public int sendStart(OutputStream out) throws IOException
	{
		return 0;
	}

	/**
	 * Nothing goes after a message either.
	 */
	public int sendStop(OutputStream out) throws IOException
	{
		return 0;
	}

	/**
	 * Writes RTMP messages (full chunk headers, default chunk size) as WOWZ messages; returns the bytes written.
	 */
	public int wrapWrite(OutputStream out, byte[] buf, int offset, int len) throws IOException
	{
		int written = 0;
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			int basicStart = pos;
			// The top two bits are the chunk format and the low six bits the chunk stream id. An
			// id of 0 or 1 means one or two extended id bytes follow.
			int fmt = (buf[pos] >> 6) & 0x03;
			int cid = buf[pos] & 0x3F;
			pos++;
			if (cid == 0)
			{
				cid = 64 + (buf[pos] & 0xFF);
				pos++;
			}
			else if (cid == 1)
			{
				// The two-byte form stores id - 64 little endian, so bytes 0x10 0x01 give 64 + 16
				// + 256 = 336.
				cid = 64 + (buf[pos] & 0xFF) + ((buf[pos + 1] & 0xFF) << 8);
				pos += 2;
			}
			// This length is kept so the continuation headers between chunks can be skipped by it.
			int basicLen = pos - basicStart;
			// Only format 0 chunks carry the timestamp, length, type and stream id that the WOWZ
			// header needs. Those fields take 11 bytes.
			if (fmt != 0 || pos + 11 > end)
				throw new IOException("WOWZSession.wrapWrite: not an RTMP message with a full header");

			long timecode = readBE(buf, pos, 3);
			int size = (int)readBE(buf, pos + 3, 3);
			int type = buf[pos + 6] & 0xFF;
			// The message stream id is little endian, unlike the other header fields.
			int src = (buf[pos + 7] & 0xFF) | ((buf[pos + 8] & 0xFF) << 8) | ((buf[pos + 9] & 0xFF) << 16) | ((buf[pos + 10] & 0xFF) << 24);
			pos += 11;
			// A value of 0xFFFFFF in the 24-bit field means the real timestamp follows as 4 bytes.
			if (timecode == 0xFFFFFF)
			{
				timecode = readBE(buf, pos, 4);
				pos += 4;
			}

			// gather the body, dropping the continuation headers between chunks
			byte[] body = new byte[size];
			int copied = 0;
			while (copied < size)
			{
				// Every chunk after the first is taken to start with a continuation header exactly
				// basicLen bytes long.
				if (copied > 0)
					pos += basicLen;
				// The body is cut at RTMP_CHUNKSIZE whatever chunk size the stream set, so a
				// 300-byte body is read as 128 + 128 + 44.
				int n = Math.min(RTMP_CHUNKSIZE, size - copied);
				if (pos + n > end)
					throw new IOException("WOWZSession.wrapWrite: RTMP message body is short");
				System.arraycopy(buf, pos, body, copied, n);
				pos += n;
				copied += n;
			}

			WOWZHeader header = new WOWZHeader();
			header.cid = cid;
			header.type = type;
			header.size = size;
			header.src = src;
			header.timecode = timecode;
			header.isTimecodeAbs = true;
			header.updateFlags();

			written += sendStart(out);
			written += writeHeader(out, header);
			out.write(body, 0, size);
			written += size;
			written += sendStop(out);
		}
		return written;
	}

	/**
	 * Checks every incoming message; a header with a negative size closes the connection.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		if (header.size < 0 || len < 0)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "WOWZ message with a bad size: " + header);
		return new WOWZProtocolMsgResponse();
	}

	/**
	 * Takes a protocol message: keep-alive, or close from the other side.
	 */
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		switch (header.type)
		{
		case PROTOCOL_KEEPALIVE:
			lastKeepAlive = System.currentTimeMillis();
			return new WOWZProtocolMsgResponse();
		case PROTOCOL_CLOSE:
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, "WOWZ connection closed by the other side");
		// An unknown protocol type keeps the connection open; the description only reports it.
		default:
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, "WOWZ protocol message of unknown type: " + header.type);
		}
	}

	/**
	 * Reads big endian with each byte unsigned. With count 8 the top bit lands in the sign of the
	 * long.
	 */
	private static long readBE(byte[] buf, int pos, int count)
	{
		long value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 8) | (buf[pos + i] & 0xFF);
		return value;
	}

	private static void writeBE(byte[] buf, int pos, long value, int count)
	{
		// Fills from the last byte backwards, so the low byte of value ends at pos + count - 1.
		for (int i = count - 1; i >= 0; i--)
		{
			buf[pos + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}
}
