/*
 * Round-trips H.264 through RTP. FLV AVC video tags built in memory go through
 * RTPPacketizerRFC3984H264 with interleaved framing. The output is split back into RTP packets,
 * which are checked for version, payload type, contiguous sequence numbers and the first
 * timestamp. The packets then go to an RFC 3984 depacketizer, whose captured first frame must
 * equal the original IDR NAL unit behind a 4-byte length. A second test checks that RTPUtils turns
 * an SPS and a PPS into a body that FLVUtils treats as a codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.QuietLogging;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class RTPH264RoundTripTest
{
	@Rule
	public QuietLogging quietLogging = new QuietLogging();

	/**
	 * Records a copy of each frame's bytes, as the depacketizer would send them.
	 */
	static class CapturingDePacketizer extends RTPDePacketizerRFC3984H264
	{
		List<byte[]> frames = new ArrayList<byte[]>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isVideoKeyFrame)
		{
			frames.add(packet.toArray());
		}
	}

	// FLV AVC video tag body: frame type + codec 7, NALU packet, cts 0, one length-prefixed NAL unit
	private static byte[] avcTag(int frameType, byte[] nal)
	{
		byte[] data = new byte[9 + nal.length];
		// The high nibble is the FLV frame type (1 for key, 2 for inter); the low nibble 7 selects
		// AVC.
		data[0] = (byte)((frameType << 4) | 7);
		// AVC packet type 1 marks NAL unit data. Bytes 2 to 4 stay zero, so the composition time
		// is 0.
		data[1] = 1;
		// A 4-byte big-endian length comes before the NAL unit.
		data[5] = (byte)(nal.length >> 24);
		data[6] = (byte)(nal.length >> 16);
		data[7] = (byte)(nal.length >> 8);
		data[8] = (byte)nal.length;
		System.arraycopy(nal, 0, data, 9, nal.length);
		return data;
	}

	private static AMFPacket videoPacket(byte[] body, long timecode)
	{
		// Message type 9 is video in FLV and RTMP.
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecode(timecode);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7 + size);
		return nal;
	}

	@Test
	public void h264FrameGoesThroughFragmentationAndBack()
	{
		RTPSession session = new RTPSession("1");
		RTPStream stream = new RTPStream(null, "stream1");
		session.addRTSPStream(stream);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(stream);
		track.setTimescale(90000);
		// With interleaved set, each packet goes to the output stream behind a '$', channel and
		// length header instead of over UDP.
		track.setInterleaved(true);

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		// Any RTCP packets the packetizer writes are dropped below by their type byte.
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// 0x65 is an IDR slice NAL header, and 4000 bytes forces fragmentation. 0x41 below is a
		// non-IDR slice.
		byte[] idr = nal(0x65, 4000);
		packetizer.handleAMFPacket(out, null, track, videoPacket(avcTag(1, idr), 1000), 1000);
		packetizer.handleAMFPacket(out, null, track, videoPacket(avcTag(2, nal(0x41, 300)), 1040), 1040);
		// Flushing pushes out packets still buffered, so the second frame's packets reach the
		// output too.
		packetizer.flushPackets(out, null, track);

		// split the interleaved ($, channel, length) output; keep the RTP packets, skip RTCP
		byte[] all = out.toByteArray();
		List<byte[]> rtp = new ArrayList<byte[]>();
		int pos = 0;
		while (pos + 4 <= all.length)
		{
			assertEquals('$', all[pos]);
			// Bytes 2 and 3 hold the 16-bit packet length; the channel byte is not checked.
			int len = ((all[pos+2] & 0xff) << 8) | (all[pos+3] & 0xff);
			byte[] p = new byte[len];
			System.arraycopy(all, pos + 4, p, 0, len);
			pos += 4 + len;
			int pt = p[1] & 0xff;
			// Values 200 to 204 in the second byte are the RTCP packet types. RTP packets here
			// read 97, or 225 with the marker set.
			if (pt >= 200 && pt <= 204)
				continue;
			rtp.add(p);
		}
		// The 4000-byte IDR must span several packets, and the second frame adds at least one
		// more.
		assertTrue("frame not fragmented: " + rtp.size(), rtp.size() >= 4);

		long firstSeq = ((rtp.get(0)[2] & 0xff) << 8) | (rtp.get(0)[3] & 0xff);
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			// The top two bits 10 mean RTP version 2.
			assertEquals(0x80, p[0] & 0xc0);
			// Payload type 97, with the marker bit masked off.
			assertEquals(97, p[1] & 0x7f);
			// Sequence numbers must run without gaps from the first one, wrapping at 65536.
			assertEquals((firstSeq + i) & 0xffff, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
		}
		byte[] first = rtp.get(0);
		long ts = ((long)(first[4] & 0xff) << 24) | ((first[5] & 0xff) << 16) | ((first[6] & 0xff) << 8) | (first[7] & 0xff);
		// Timecode 1000 ms at 90 kHz gives 1000 × 90 = 90000, so the first timestamp equals the
		// media time.
		assertEquals(90000, ts);

		CapturingDePacketizer dePacketizer = new CapturingDePacketizer();
		dePacketizer.init(null, new RTPDePacketizerItem("h264", CapturingDePacketizer.class.getName()));
		for (byte[] p : rtp)
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// the first frame is handed on when the second frame's timestamp arrives
		assertEquals(1, dePacketizer.frames.size());
		// The expected frame is the IDR behind a 4-byte big-endian length, the same form the FLV
		// tag carried.
		byte[] expected = new byte[4 + idr.length];
		expected[0] = (byte)(idr.length >> 24);
		expected[1] = (byte)(idr.length >> 16);
		expected[2] = (byte)(idr.length >> 8);
		expected[3] = (byte)idr.length;
		System.arraycopy(idr, 0, expected, 4, idr.length);
		assertArrayEquals(expected, dePacketizer.frames.get(0));
	}

	@Test
	public void codecConfigPacketFromSPSAndPPSIsASequenceHeader()
	{
		// 0x67 is an SPS NAL header and 0x68 below is a PPS; the third argument is null.
		byte[] sps = { 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00 };
		byte[] body = RTPUtils.formatH264CodecConfigPacket(sps, Collections.singletonList(new byte[] { 0x68, (byte)0xce, 0x3c, (byte)0x80 }), null);
		assertTrue(FLVUtils.isVideoCodecConfig(videoPacket(body, 0)));
	}
}
