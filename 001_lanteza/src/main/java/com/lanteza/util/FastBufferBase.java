/*
 * Looks up big-endian fields of fixed-size entries by entry and field index. When data is set,
 * fields come from that array. Otherwise value loads the window holding the entry from the reader,
 * offset by readerStartPos, and reads from the window. totalSize bounds every lookup, so
 * reader-backed tables need setTotalSize, and setData overwrites totalSize with the array length.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries, each made of fields of dataSize bytes (big endian), as in the MP4 sample tables.
// Held in memory (setData) or read on demand from a reader in windows of bufferSize bytes.
public abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int totalSize = 0;

	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected int bufferSize = 64 * 1024;
	protected byte[] window = null;
	protected int windowStart = 0;
	protected int windowLen = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data == null ? 0 : data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// Takes the largest whole number of entries within bufferSize, at least one, capped to the
		// table size; for example, bufferSize 65536 and entrySize 12 give 65532, and a 1000-byte
		// table gets 1000.
		int size = Math.max(entrySize, (bufferSize / entrySize) * entrySize);
		window = new byte[Math.min(size, Math.max(totalSize, entrySize))];
		windowLen = 0;
	}

	public int getEntryCount()
	{
		// A trailing partial entry is not counted.
		return entrySize <= 0 ? 0 : totalSize / entrySize;
	}

	protected long value(int entry, int field)
	{
		// Example: entry 3, field 1 with entrySize 8 and dataSize 4 is byte 28.
		int pos = entry * entrySize + field * dataSize;
		if (entry < 0 || field < 0 || pos + dataSize > totalSize)
			throw new IndexOutOfBoundsException("entry " + entry + " field " + field + " outside " + totalSize + " bytes" + (name == null ? "" : " of " + name));
		byte[] buf = data;
		if (buf == null)
		{
			loadWindow(pos);
			buf = window;
			pos -= windowStart;
		}
		long ret = 0;
		for (int i = 0; i < dataSize; i++)
			ret = (ret << 8) | (buf[pos + i] & 0xff);
		return ret;
	}

	// makes the window hold the entry at byte position pos of the table
	protected void loadWindow(int pos)
	{
		if (window == null)
			allocateBuffer();
		if (windowLen > 0 && pos >= windowStart && pos + dataSize <= windowStart + windowLen)
			return;
		// Aligns the start down to an entry boundary so whole entries are read; len stops at the
		// table end.
		int start = (pos / entrySize) * entrySize;
		int len = Math.min(window.length, totalSize - start);
		try
		{
			// Seek and read happen as one locked step, so other users of the same reader cannot
			// move its position in between.
			synchronized (reader)
			{
				reader.seek(readerStartPos + start);
				reader.readFully(window, 0, len);
			}
		}
		catch (Exception e)
		{
			// Marks the window empty, so the next lookup reads again instead of using partly
			// filled bytes.
			windowLen = 0;
			throw new IllegalStateException("cannot read table" + (name == null ? "" : " " + name) + ": " + e.toString(), e);
		}
		windowStart = start;
		windowLen = len;
	}
}
