package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void rtpTimestampKeepsCountingAcrossThe32BitWrapAndAReorderedPacket()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		ts.set(0x00000100L);
		// 0x100 after 0xFFFFFF00 is taken as a wrap, which adds one 2^32.
		assertEquals(0x100000100L, ts.get());
		// a late packet from before the wrap maps back below it
		ts.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, ts.get());
	}
}
