package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the last message header (size, type, stream id, timecodes) that later
 * compressed chunk headers refer to, and the body pieces of the message being read.
 */
public class AMFObj
{
	protected int id = 0;
	protected int objectEncoding = 0;
	protected int size = 0;
	protected int type = 0;
	protected int src = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected boolean longTimecode = false;
	protected boolean isNew = true;
	protected boolean lastSentAbsTimecode = false;
	protected long chunkCounter = 0;
	protected int byteContainerLevel = 0;
	protected List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	/**
	 * The last header timecode (a delta after the first message), reused by chunks that carry none.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits from a header timecode, keeping the rollover count in the high bits.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		long hi = absTimecode & ~0xFFFFFFL;
		long lo = absTimecode & 0xFFFFFFL;
		timecode &= 0xFFFFFFL;
		// A drop of more than half the 24-bit range counts as a wrap; smaller drops keep the high
		// bits. From 0xFFFFF0, header 0x000010 gives 0x1000010. At 0 there is never a wrap.
		if (absTimecode > 0 && timecode < lo && (lo - timecode) > 0x800000L)
			hi += 0x1000000L; // the 24-bit header timecode wrapped
		absTimecode = hi | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keeps a copy of len bytes of buffer: the read buffer is reused before a long message is complete.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// Empty and negative lengths add nothing.
		if (len <= 0)
			return;
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full once the counted bytes reach the message size.
		return byteContainerLevel >= size;
	}

	/**
	 * Starts a new message; the list handed out by getChunks() stays with its reader.
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
