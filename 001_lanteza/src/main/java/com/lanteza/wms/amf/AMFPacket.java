package com.lanteza.wms.amf;

import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One complete RTMP message body (audio, video, data...) with its type, stream id and timecodes.
 * The data array is always exactly getSize() bytes long.
 */
public class AMFPacket
{
	/**
	 * Shared by all packets: each new packet takes the next number, while clones keep the
	 * original's.
	 */
	private static final AtomicLong seqCounter = new AtomicLong();

	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	/**
	 * Bytes filled so far, from 0 up to size.
	 */
	protected int level = 0;
	protected byte[] data = new byte[0];
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long timecodeAlt = -1;
	protected long nanoCount = 0;
	protected long seq = 0;

	public AMFPacket()
	{
		this.seq = seqCounter.incrementAndGet();
	}

	public AMFPacket(int type, int src, int size)
	{
		this.seq = seqCounter.incrementAndGet();
		this.type = type;
		this.src = src;
		// A negative size becomes 0.
		this.size = Math.max(size, 0);
		this.data = new byte[this.size];
	}

	@Override
	public AMFPacket clone()
	{
		return clone(true);
	}

	/**
	 * A copy of the packet; the data array is copied when copyData is set, shared otherwise.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket p = new AMFPacket();
		p.type = type;
		p.src = src;
		p.size = size;
		// With shared data, writes through either packet show in both until one of them
		// reallocates in setSize.
		p.data = copyData?data.clone():data;
		p.level = level;
		p.timecode = timecode;
		p.absTimecode = absTimecode;
		p.timecodeAlt = timecodeAlt;
		p.nanoCount = nanoCount;
		p.seq = seq;
		return p;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the message size; the data keeps its first bytes.
	 */
	public void setSize(int size)
	{
		size = Math.max(size, 0);
		// Reallocates only when the length differs: growing pads with zeros, shrinking drops the
		// tail, and level is clamped to the new size.
		if (size != data.length)
		{
			byte[] b = new byte[size];
			System.arraycopy(data, 0, b, 0, Math.min(size, data.length));
			data = b;
		}
		this.size = size;
		if (level > size)
			level = size;
	}

	public void truncatePacket(int size)
	{
		if (size < this.size)
			setSize(size);
	}

	/**
	 * Bytes still expected before the packet is complete.
	 */
	public int getMissing()
	{
		return size - level;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[]) null);
			return;
		}
		// Duplicate so the caller's buffer position is not moved. The backing array is used as is
		// only when the buffer covers all of it; otherwise the remaining bytes are copied.
		ByteBuffer b = buffer.duplicate();
		if (b.hasArray() && b.arrayOffset() == 0 && b.position() == 0 && b.remaining() == b.array().length)
			setDataBuffer(b.array());
		else
		{
			byte[] copy = new byte[b.remaining()];
			b.get(copy);
			setDataBuffer(copy);
		}
	}

	public void setDataBuffer(byte[] buffer)
	{
		this.data = buffer == null?new byte[0]:buffer;
		this.size = data.length;
		// The whole array counts as filled.
		this.level = size;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Appends len bytes of buffer from offset; returns the bytes still missing.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		return addDataEx(buffer, offset, level, len);
	}

	/**
	 * Copies len bytes of buffer from offset into the packet at position pos; returns the bytes still missing.
	 */
	public int addDataEx(byte[] buffer, int offset, int pos, int len)
	{
		if (buffer == null || len <= 0)
			return getMissing();
		// Writing past the end grows the packet. With size 10 and level 4, adding 8 bytes gives
		// size and level 12, so 0 bytes are missing.
		if (pos + len > size)
			setSize(pos + len);
		System.arraycopy(buffer, offset, data, pos, len);
		// Writes below level never lower it; a gap skipped by writing at a later pos counts as
		// filled.
		if (pos + len > level)
			level = pos + len;
		return getMissing();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * Sets the timecode of the packet relative to the one before it, and its absolute timecode.
	 */
	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getNanoCount()
	{
		return nanoCount;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public int getFirstByte()
	{
		// Unsigned, and 0 when the packet is empty.
		return size > 0?data[0] & 0xFF:0;
	}

	public int getSecondByte()
	{
		return size > 1?data[1] & 0xFF:0;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type=" + type + " src=" + src + " size=" + size + " seq=" + seq + " tc=" + timecode + " abs=" + absTimecode + "]";
	}
}
