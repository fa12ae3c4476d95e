/*
 * A cursor over a window of a byte array for the WebM parser. Both read methods move the position
 * forward and throw IndexOutOfBoundsException past end. setPosition and copy do no bounds checks
 * of their own.
 */
package com.lanteza.wms.mediareader.webm.util;

public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer;
	private int position;
	private int end;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.position = start;
		// end is clamped to the array length, so a window larger than the array ends at the
		// array's end.
		this.end = Math.min(end, buffer.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int read()
	{
		if (position >= end)
			throw new IndexOutOfBoundsException("read past end of WebM buffer");
		// Masked to 0..255 so that callers can shift bytes into longs without sign extension.
		return buffer[position++] & 0xff;
	}

	public byte[] read(int len)
	{
		if (len < 0 || position + len > end)
			throw new IndexOutOfBoundsException("read past end of WebM buffer");
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	public byte[] copy(int from, int to)
	{
		// Copies the range from to to without moving the position.
		byte[] ret = new byte[to - from];
		System.arraycopy(buffer, from, ret, 0, ret.length);
		return ret;
	}
}
