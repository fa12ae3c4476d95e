/*
 * An in-memory buffer for WebM output that can patch bytes already written. It reports a position
 * offset by a base value set through setPosition.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.ByteArrayOutputStream;

public class WebMWriterOutputStream extends ByteArrayOutputStream
{
	private long position = 0;

	public WebMWriterOutputStream(int size)
	{
		super(size);
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getPosition()
	{
		// The base plus the bytes buffered; e.g. a base of 1000 with 24 bytes buffered gives 1024.
		return position + count;
	}

	public int getCount()
	{
		return count;
	}

	public void overwrite(int index, byte[] data)
	{
		System.arraycopy(data, 0, buf, index, data.length);
	}

	public byte[] getBuffer(boolean trim)
	{
		// Without trim, the internal array is returned, and it may be longer than count.
		return trim ? toByteArray() : buf;
	}
}
