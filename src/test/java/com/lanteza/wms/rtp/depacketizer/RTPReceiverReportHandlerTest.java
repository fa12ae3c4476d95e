/*
 * Tests two parts of RTP receive handling. The first is how the packet sorter behaves when the
 * depacketizer it wraps throws. The second is the RTCP receiver report block built from a run of
 * sequence numbers that wraps past 65535. rtpPacket builds a 20-byte packet with seq, timestamp
 * and SSRC set, and readLong reads big-endian fields back out of the filled report.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	private static byte[] rtpPacket(int seq, long timestamp, long ssrc)
	{
		// The 12-byte header is followed by 8 payload bytes left at zero.
		byte[] p = new byte[20];
		p[0] = (byte)0x80;
		p[1] = 96;
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			p[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			// The SSRC goes in bytes 8 to 11, big-endian like the timestamp.
			p[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		return p;
	}

	private static long readLong(byte[] b, int offset, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[offset + i] & 0xff);
		return v;
	}

	@Test
	public void sorterHandsAFailingPacketOverOnlyOnce() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerBase()
		{
			public boolean canHandle(RTPTrack rtpTrack)
			{
				return true;
			}

			public void startup(RTPTrack rtpTrack)
			{
			}

			public void shutdown(RTPTrack rtpTrack)
			{
			}

			public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize)
			{
				calls.incrementAndGet();
				throw new IllegalStateException("bad packet");
			}
		});
		RTPTrack track = new RTPTrack("trackID=1");
		byte[] p = rtpPacket(1, 0, 0x0a0b0c0dL);
		sorter.handleRTPPacket(null, track, p, 0, p.length);
		// The pause gives the sorter time to hand the packet on before shutdown. A count above 1
		// would mean the failing packet was delivered again.
		Thread.sleep(800);
		sorter.shutdown(track);
		assertEquals(1, calls.get());
	}

	@Test
	public void reportBlockCountsLossAcrossSequenceWrap()
	{
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(new RTPStream(null, "stream1"));
		track.setTimescale(90000);
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();

		byte[] report = new byte[32];
		// No packet has arrived yet, so there is nothing to report and fillInRTCP returns false.
		assertFalse(handler.fillInRTCP(report, 8, -1));

		// 65530 .. 65535, 0 .. 5 with 65534 and 2 lost
		int[] seqs = {65530, 65531, 65532, 65533, 65535, 0, 1, 3, 4, 5};
		for (int seq : seqs)
		{
			byte[] p = rtpPacket(seq, 3000L * seq, 0x0a0b0c0dL);
			handler.handleRTPPacket(null, track, p, 0, p.length);
		}

		// The report block is written at offset 8 and starts with the SSRC taken from the received
		// packets.
		assertTrue(handler.fillInRTCP(report, 8, 0x12345678L));
		assertEquals(0x0a0b0c0dL, readLong(report, 8, 4));
		// Fraction lost is lost × 256 / expected. 65530 through 5 across the wrap is 12 expected
		// and 2 lost, so 512 / 12 = 42.
		assertEquals(2 * 256 / 12, report[12] & 0xff);
		assertEquals(2, readLong(report, 13, 3));
		// The extended highest sequence adds one wrap cycle of 65536 to the last seq, 5.
		assertEquals(65536 + 5, readLong(report, 16, 4));
		// Bytes 20 to 23 are not checked. The value passed as the last argument must appear at
		// offset 24.
		assertEquals(0x12345678L, readLong(report, 24, 4));
	}
}
