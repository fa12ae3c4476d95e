/*
 * Reads an in-memory file through ScheduledRandomAccessReaderWrapper with no stream, in two reads
 * of 40 and 60 bytes, and checks that the whole file comes back in order.
 */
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
		byte[] file = new byte[100];
		// Each byte holds its own offset, so any misplaced or repeated span fails the array
		// comparison.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)i;
		IRandomAccessReader reader = new ByteArrayRandomAccessReader(file);

		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, reader, 32, 16);
		wrapper.open();
		byte[] got = new byte[file.length];
		assertEquals(40, wrapper.read(got, 0, 40));
		assertEquals(60, wrapper.read(got, 40, 60));
		assertArrayEquals(file, got);
		wrapper.close();
	}
}
