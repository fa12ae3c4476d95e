package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void outOfOrderPacketsLeaveInTimecodeOrderAfterTheSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 100), 1000);
		sorter.addAudio(packet(8, 60), 1010);
		sorter.addData(packet(18, 500), 1400);

		// nothing has waited 250 ms yet
		assertEquals(0, sorter.getPackets(1200, 250).size());

		// the first two have; the late audio goes out before the video, the later data stays
		List<AMFPacket> out = sorter.getPackets(1300, 250);
		// 1300 - 1010 = 290 passes 250, but the data arrived at 1400, so it waits.
		assertEquals(2, out.size());
		assertEquals(60, out.get(0).getAbsTimecode());
		assertEquals(100, out.get(1).getAbsTimecode());

		// 1700 - 1400 = 300, so the data now leaves too.
		out = sorter.getPackets(1700, 250);
		assertEquals(1, out.size());
		assertEquals(500, out.get(0).getAbsTimecode());
	}
}
