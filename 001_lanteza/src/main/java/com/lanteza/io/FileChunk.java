/*
 * A file region: pos is its start, size is the capacity that allocate uses for a new buffer, and
 * length is the count of valid bytes, which callers set after filling the buffer.
 */
package com.lanteza.io;

public class FileChunk
{
	private long pos = 0;
	private int size = 0;
	private int length = 0;
	private byte[] buffer = null;

	public FileChunk(long pos, int size)
	{
		this.pos = pos;
		this.size = size;
	}

	public void allocate()
	{
		buffer = new byte[size];
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
}
