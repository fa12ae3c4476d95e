package com.lanteza.io;

// A reader over bytes in memory, for the tests of the file readers
public class ByteArrayRandomAccessReader extends RandomAccessReaderBase
{
	private final byte[] bytes;

	public ByteArrayRandomAccessReader(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void open() {}
	public void close() {}
	public boolean isOpen() { return true; }
	public boolean exists() { return true; }
	public long length() { return bytes.length; }
	public long lastModified() { return 0; }
	public int read(byte[] buf, int off, int len)
	{
		int n = Math.min(len, bytes.length - (int)pos);
		if (n <= 0)
			return -1;
		System.arraycopy(bytes, (int)pos, buf, off, n);
		pos += n;
		return n;
	}
}
