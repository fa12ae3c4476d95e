package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	@Test(timeout = 10000)
	public void wrapperWithoutAStreamReadsAcrossItsBuffers() throws Exception
	{
		final byte[] file = new byte[100];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)i;
		IRandomAccessReader reader = new RandomAccessReaderBase()
		{
			public void open() {}
			public void close() {}
			public boolean isOpen() { return true; }
			public boolean exists() { return true; }
			public long length() { return file.length; }
			public long lastModified() { return 0; }
			public int read(byte[] buf, int off, int len)
			{
				int n = Math.min(len, file.length - (int)pos);
				if (n <= 0)
					return -1;
				System.arraycopy(file, (int)pos, buf, off, n);
				pos += n;
				return n;
			}
		};

		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, reader, 32, 16);
		wrapper.open();
		byte[] got = new byte[file.length];
		assertEquals(40, wrapper.read(got, 0, 40));
		assertEquals(60, wrapper.read(got, 40, 60));
		assertArrayEquals(file, got);
		wrapper.close();
	}
}
