/*
 * Feeds hand-built RTP packets to the VP8, Vorbis, ADPCM and RFC 2190 H.263 depacketizers and
 * checks what they hand on. Capturing subclasses override sendPacket, so each assembled frame
 * lands in a list instead of a stream. send wraps a payload in a 12-byte RTP header and calls
 * handleRTPPacket. track ties a track to an anonymous RTPStream that syncs on RTP timestamps.
 * Stream callbacks overridden on MediaStreamDisconnected record codec ids and data bytes. One test
 * calls RTPPacket.write directly rather than going through a depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.QuietLogging;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class RTPDePacketizerPayloadTest
{
	@Rule
	public QuietLogging quietLogging = new QuietLogging();

	/**
	 * Keeps every packet the VP8 depacketizer would send, so tests can read each frame's bytes and
	 * frame type.
	 */
	static class CapturingVP8 extends RTPDePacketizerVP8
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isKeyFrame)
		{
			frames.add(packet);
		}
	}

	/**
	 * Same capture for Vorbis; the third sendPacket argument is ignored.
	 */
	static class CapturingVorbis extends RTPDePacketizerVorbis
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean propagate)
		{
			frames.add(packet);
		}
	}

	@Test
	public void vp8ExtendedDescriptorStaysOutOfTheFrame()
	{
		CapturingVP8 dePacketizer = new CapturingVP8();
		// X and S set; 15-bit picture ID, TL0PICIDX and TID follow; then three frame bytes
		send(dePacketizer, track(90000, null), 1, 3000, true, 0x90, 0xe0, 0x81, 0x23, 0x05, 0x40, 0x31, 0x02, 0x03);
		// Only the three frame bytes may remain. The six descriptor bytes, 0x90 through 0x40, must
		// be stripped.
		assertEquals(1, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0x31, 0x02, 0x03}, dePacketizer.frames.get(0).toArray());
	}

	@Test
	public void vp8KeyFrameIsMarkedKey()
	{
		CapturingVP8 dePacketizer = new CapturingVP8();
		RTPTrack track = track(90000, null);
		// a key frame over two packets (frame header's lowest bit 0), then an inter frame (bit 1)
		send(dePacketizer, track, 1, 3000, false, 0x10, 0x50, 0x01, 0x00);
		// This packet has the same timestamp, 3000, and its marker is set, so it closes the frame
		// that sequence 1 started.
		send(dePacketizer, track, 2, 3000, true, 0x00, 0x9d, 0x01, 0x2a);
		// A new timestamp, 6000, with the marker set makes a second frame. Its frame header byte
		// 0x31 has the lowest bit 1.
		send(dePacketizer, track, 3, 6000, true, 0x10, 0x31, 0x02, 0x00);
		assertEquals(2, dePacketizer.frames.size());
		// Frame type 1 marks the key frame and 2 the inter frame, the same values the FLV video
		// tag uses.
		assertEquals(1, dePacketizer.frames.get(0).getFrameType());
		assertEquals(2, dePacketizer.frames.get(1).getFrameType());
	}

	@Test
	public void vorbisPayloadHeaderAndLengthsStayOutOfTheFrames()
	{
		CapturingVorbis dePacketizer = new CapturingVorbis();
		// ident 0x123456, two whole packets, each after its 16-bit length
		send(dePacketizer, track(44100, null), 1, 1024, true, 0x12, 0x34, 0x56, 0x02, 0x00, 0x03, 0x0a, 0x0b, 0x0c, 0x00, 0x02, 0x0d, 0x0e);
		// After the 3 ident bytes, the low bits of 0x02 give the packet count of 2. Each packet
		// follows its 16-bit length: 3, then 2.
		assertEquals(2, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0x0a, 0x0b, 0x0c}, dePacketizer.frames.get(0).toArray());
		assertArrayEquals(new byte[] {0x0d, 0x0e}, dePacketizer.frames.get(1).toArray());
	}

	@Test
	public void vorbisFragmentsMakeOneFrameWithoutMarker()
	{
		CapturingVorbis dePacketizer = new CapturingVorbis();
		RTPTrack track = track(44100, null);
		// marker bit clear; fragment types 1, 2 and 3 start, continue and end one packet
		send(dePacketizer, track, 1, 2048, false, 0x12, 0x34, 0x56, 0x40, 0x00, 0x02, 0x0a, 0x0b);
		send(dePacketizer, track, 2, 2048, false, 0x12, 0x34, 0x56, 0x80, 0x00, 0x01, 0x0c);
		// The start fragment (0x40) and the continuation fragment (0x80) are only buffered, so no
		// frame has been handed on yet.
		assertEquals(0, dePacketizer.frames.size());
		send(dePacketizer, track, 3, 2048, false, 0x12, 0x34, 0x56, 0xc0, 0x00, 0x01, 0x0d);
		// The end fragment 0xc0 completes the packet even with the marker clear. The frame joins
		// all fragment bytes in sequence order.
		assertEquals(1, dePacketizer.frames.size());
		assertArrayEquals(new byte[] {0x0a, 0x0b, 0x0c, 0x0d}, dePacketizer.frames.get(0).toArray());
	}

	@Test
	public void vorbisTrackSetsTheStreamAudioCodec()
	{
		// Index 0 records the audio codec id and index 1 the video codec id; -1 means the setter
		// was never called.
		final int[] codecs = {-1, -1};
		RTPTrack track = track(44100, new MediaStreamDisconnected()
		{
			@Override
			public void setPublishAudioCodecId(int codecId)
			{
				codecs[0] = codecId;
			}

			@Override
			public void setPublishVideoCodecId(int codecId)
			{
				codecs[1] = codecId;
			}
		});
		// One single-packet Vorbis payload is enough to make the depacketizer report the stream's
		// publish codec.
		send(new CapturingVorbis(), track, 1, 1024, false, 0x12, 0x34, 0x56, 0x01, 0x00, 0x01, 0x0a);
		assertEquals(9, codecs[0]);
		// A Vorbis track must leave the video codec untouched.
		assertEquals(-1, codecs[1]);
	}

	@Test
	public void dataPacketWritesItsPayload()
	{
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		RTPTrack track = track(1000, new MediaStreamDisconnected()
		{
			@Override
			public void addDataData(byte[] buffer, int offset, int length)
			{
				data.write(buffer, offset, length);
			}
		});
		// The bytes are not interpreted; the test checks only that the data callback receives them
		// unchanged.
		byte[] payload = {2, 0, 4, 't', 'e', 's', 't'};
		RTPPacket packet = new RTPPacket();
		// With type 18, write must deliver the packet's fragments through the stream's addDataData
		// callback.
		packet.setType(18);
		packet.addFragment(new PacketFragment(payload, 0, payload.length));
		packet.write(track, 0);
		assertArrayEquals(payload, data.toByteArray());
	}

	@Test
	public void adpcmTimecodeProviderFollowsPackets()
	{
		RTPDePacketizerADPCM dePacketizer = new RTPDePacketizerADPCM();
		RTPTrack track = track(8000, null);
		send(dePacketizer, track, 1, 16000, false, 0x01, 0x02, 0x03, 0x04);
		// 16000 ticks at a timescale of 8000 is 2 seconds, so the adjusted timecode is 2000 ms.
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}

	@Test
	public void h263TimecodeProviderFollowsPackets()
	{
		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		RTPTrack track = track(90000, null);
		send(dePacketizer, track, 1, 180000, true, 0x00, 0x00, 0x01, 0x02, 0x03);
		// 180000 ticks at 90000 Hz is also 2 seconds, so 2000 ms.
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}

	// track whose stream syncs on RTP timestamps, so no sender report is needed
	private static RTPTrack track(int timescale, final IMediaStream mediaStream)
	{
		// The stream's first constructor argument is null. getStream returns the media stream
		// passed in, which is null in most tests.
		RTPStream stream = new RTPStream(null, "stream1")
		{
			@Override
			public IMediaStream getStream()
			{
				return mediaStream;
			}

			// stream metadata is not under test here
			@Override
			public void checkSendMetadata(long timecode, RTPTrack track)
			{
			}
		};
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(stream);
		// The timescale divides RTP ticks into seconds. Tests pass 90000 for video, and 8000 or
		// 44100 for audio.
		track.setTimescale(timescale);
		return track;
	}

	private static void send(IRTPDePacketizer dePacketizer, RTPTrack track, int seq, long timestamp, boolean marker, int... payload)
	{
		// Twelve bytes is the fixed RTP header with no CSRC list or extension. The SSRC bytes 8 to
		// 11 stay zero.
		byte[] p = new byte[12 + payload.length];
		// 0x80 sets RTP version 2, with no padding, extension or CSRC count.
		p[0] = (byte)0x80;
		// Payload type 96 with the marker in the top bit. For example, marker true gives 96 | 0x80
		// = 0xe0.
		p[1] = (byte)(96 | (marker ? 0x80 : 0));
		// The sequence number goes in as 16 bits big-endian; the byte casts drop any higher bits
		// of seq.
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		// The timestamp fills bytes 4 to 7 big-endian: i = 0 takes bits 24 to 31, and i = 3 takes
		// bits 0 to 7.
		for (int i = 0; i < 4; i++)
			p[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		for (int i = 0; i < payload.length; i++)
			p[12 + i] = (byte)payload[i];
		dePacketizer.handleRTPPacket(null, track, p, 0, p.length);
	}
}
