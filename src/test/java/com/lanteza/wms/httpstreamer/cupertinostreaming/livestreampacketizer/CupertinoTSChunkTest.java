/*
 * Checks the HLS chunking path. LiveStreamPacketizerCupertinoChunker.fillChunk turns a list of
 * packet holders into a chunk of blocks, and the tests join those blocks and parse them back as
 * 188-byte transport stream packets, PES payloads, ADTS frames or an ID3 tag. Helpers build
 * packets, join and fill byte arrays, and read 33-bit PES timestamps. Further cases check that
 * failed encryption leaves no clear bytes, that a packet handler keeps data once a stream starts
 * again at lower timecodes, and that an index playlist can be made without a streamer context.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrCupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorChunkPlayReady;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CupertinoTSChunkTest
{
	/**
	 * Copies data into the packet's own buffer, which the constructor sizes to data.length, then
	 * sets the absolute timecode.
	 */
	private static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket p = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, p.getData(), 0, data.length);
		p.setAbsTimecode(timecode);
		return p;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] fill(int len, int value)
	{
		byte[] ret = new byte[len];
		Arrays.fill(ret, (byte)value);
		return ret;
	}

	/**
	 * Reads a PES PTS or DTS from its 5-byte field: bits 32 to 30 from the first byte, then two
	 * 15-bit groups, each spread over two bytes with its marker bit dropped. For example, 3600 is
	 * stored in the last two bytes as 28 and 33 and is read back as 28 * 128 + 16.
	 */
	private static long timestamp(byte[] b, int pos)
	{
		return (((long)(b[pos] & 0x0e)) << 29) | ((b[pos + 1] & 0xff) << 22) | (((b[pos + 2] & 0xfe)) << 14) | ((b[pos + 3] & 0xff) << 7) | ((b[pos + 4] & 0xfe) >> 1);
	}

	@Test
	public void vodChunkIsAValidTransportStreamWithTheFramesOfThePackets()
	{
		// A configuration record holding one SPS and one PPS, a 300-byte IDR slice, and a 100-byte
		// raw AAC frame.
		byte[] sps = { 0x67, 0x4d, 0x40, 0x1e, (byte)0x96, 0x52, 0x01 };
		byte[] pps = { 0x68, (byte)0xee, 0x3c, (byte)0x80 };
		byte[] avcc = concat(new byte[]{ 1, 0x4d, 0x40, 0x1e, (byte)0xff, (byte)0xe1, 0, (byte)sps.length }, sps, new byte[]{ 1, 0, (byte)pps.length }, pps);
		byte[] idr = concat(new byte[]{ 0x65 }, fill(299, 0x11));
		byte[] aacRaw = fill(100, 0x22);

		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// The configuration packets come first, so the chunker knows both codecs before any frame
		// arrives.
		packets.add(new CupertinoPacketHolder(packet(9, 0, concat(new byte[]{ 0x17, 0, 0, 0, 0 }, avcc)), 0));
		packets.add(new CupertinoPacketHolder(packet(8, 0, new byte[]{ (byte)0xaf, 0, 0x12, 0x10 }), 0));
		// The key frame header carries 40 as its composition offset, which later shows up as PTS =
		// DTS + 40 ms. The slice follows its 4-byte length, 0, 0, 1, 44 = 300.
		packets.add(new CupertinoPacketHolder(packet(9, 0, concat(new byte[]{ 0x17, 1, 0, 0, 40, 0, 0, 1, 44 }, idr)), 0));
		// Three AAC frames at 0, 23 and 46 ms, whose holders carry the 90 kHz times 0, 2070 and
		// 4140.
		for (int i = 0; i < 3; i++)
			packets.add(new CupertinoPacketHolder(packet(8, i * 23, concat(new byte[]{ (byte)0xaf, 1 }, aacRaw)), i * 23 * 90));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		// The TS tests pass false as the fourth argument; the packed-audio test passes true there.
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, false, chunk, packets, 7, 10, null, null, null);

		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] bytes = ts.toByteArray();
		// The blocks together must equal the chunk's reported size, and that size must be a whole
		// number of 188-byte packets.
		assertEquals(bytes.length, chunk.getSize());
		assertEquals(0, bytes.length % 188);

		// gather the PES packets of each PID, checking sync bytes and continuity counters
		Map<Integer, ByteArrayOutputStream> pes = new HashMap<Integer, ByteArrayOutputStream>();
		Map<Integer, Integer> cc = new HashMap<Integer, Integer>();
		byte[] pmt = null;
		for (int pos = 0; pos < bytes.length; pos += 188)
		{
			assertEquals(0x47, bytes[pos] & 0xff);
			// The PID is the low 5 bits of byte 1 followed by byte 2. The continuity counter is
			// the low 4 bits of byte 3 and must rise by 1 mod 16 for each PID, for example 15 then
			// 0.
			int pid = ((bytes[pos + 1] & 0x1f) << 8) | (bytes[pos + 2] & 0xff);
			int counter = bytes[pos + 3] & 0x0f;
			if (cc.containsKey(pid))
				assertEquals((cc.get(pid) + 1) & 0x0f, counter);
			cc.put(pid, counter);
			// When flag 0x20 marks an adaptation field, the payload starts after its length byte
			// plus that many bytes.
			int payload = pos + 4 + (((bytes[pos + 3] & 0x20) != 0) ? 1 + (bytes[pos + 4] & 0xff) : 0);
			// The + 1 skips the PMT's pointer field, which this parse takes to be 0.
			if (pid == TransportStreamUtils.PMT_PID)
				pmt = Arrays.copyOfRange(bytes, payload + 1, pos + 188);
			else if (pid != TransportStreamUtils.PAT_PID)
			{
				if (!pes.containsKey(pid))
					pes.put(pid, new ByteArrayOutputStream());
				// The payloads of each PID other than PAT and PMT are joined in order, giving that
				// PID's PES stream.
				pes.get(pid).write(bytes, payload, pos + 188 - payload);
			}
		}

		// PMT: H.264 on 0x100, AAC (ADTS) on 0x101, ID3 timed metadata on 0x102, and a valid CRC
		int sectionLength = ((pmt[1] & 0x0f) << 8) | (pmt[2] & 0xff);
		// A CRC-32 computed over the section including its stored CRC is 0 when the CRC is right.
		// The 3 covers the table id and the two length bytes.
		assertEquals(0, TransportStreamUtils.crc32(pmt, 0, 3 + sectionLength));
		// Stream entries start after the 12-byte fixed part plus the program info length held in
		// bytes 10 and 11.
		int esPos = 12 + (((pmt[10] & 0x0f) << 8) | (pmt[11] & 0xff));
		List<String> streams = new ArrayList<String>();
		// Each entry is a stream type, a 13-bit PID and an info length, recorded as type@pid in
		// hex. The loop stops before the 4-byte CRC.
		while (esPos < 3 + sectionLength - 4)
		{
			streams.add(Integer.toHexString(pmt[esPos] & 0xff) + "@" + Integer.toHexString(((pmt[esPos + 1] & 0x1f) << 8) | (pmt[esPos + 2] & 0xff)));
			esPos += 5 + (((pmt[esPos + 3] & 0x0f) << 8) | (pmt[esPos + 4] & 0xff));
		}
		assertEquals(Arrays.asList("1b@100", "f@101", "15@102"), streams);

		// video PES: PTS = DTS + 40 ms, both moved by the VOD offset; AUD, SPS and PPS come before the IDR slice
		byte[] video = pes.get(0x100).toByteArray();
		// TSOFFSET is multiplied by 90 to match the 90 kHz clock, just as the 40 ms offset is.
		long offset90 = LiveStreamPacketizerCupertinoChunker.TSOFFSET * 90;
		// Stream id 0xe0 is at byte 3, and 0xc0 at byte 7 means both PTS and DTS are present. PTS
		// starts at byte 9 and DTS at byte 14.
		assertEquals(0xe0, video[3] & 0xff);
		assertEquals(0xc0, video[7] & 0xff);
		assertEquals(offset90 + 40 * 90, timestamp(video, 9));
		assertEquals(offset90, timestamp(video, 14));
		// After the 19-byte PES header, the stream holds an access unit delimiter, the SPS, the
		// PPS and the IDR slice, each after a 4-byte start code, with the length prefixes gone.
		byte[] es = Arrays.copyOfRange(video, 19, video.length);
		byte[] start = { 0, 0, 0, 1 };
		assertArrayEquals(concat(start, new byte[]{ 0x09, (byte)0xf0 }, start, sps, start, pps, start, idr), es);

		// audio PES: one packet with three ADTS frames of 107 bytes
		byte[] audio = pes.get(0x101).toByteArray();
		// Audio PES carries only a PTS, so its payload starts at byte 14, and the PTS is the first
		// frame's 0 plus the offset.
		assertEquals(0xc0, audio[3] & 0xff);
		assertEquals(offset90, timestamp(audio, 9));
		int frames = 0;
		// Each ADTS frame is a 7-byte header plus 100 raw bytes, 107 in all. The 13-bit frame
		// length is spread over bytes 3 to 5 of the header.
		for (int pos = 14; pos < audio.length; pos += 107, frames++)
		{
			assertEquals(0xfff1, ((audio[pos] & 0xff) << 8) | (audio[pos + 1] & 0xff));
			assertEquals(107, ((audio[pos + 3] & 0x03) << 11) | ((audio[pos + 4] & 0xff) << 3) | ((audio[pos + 5] & 0xe0) >> 5));
			assertArrayEquals(aacRaw, Arrays.copyOfRange(audio, pos + 7, pos + 107));
		}
		assertEquals(3, frames);
		assertTrue(chunk.getVideoKeyCount() == 1 && chunk.getAudioCount() == 1);
	}

	@Test
	public void frameWithStartCodesInsteadOfLengthsKeepsItsSlice()
	{
		byte[] sps = { 0x67, 0x4d, 0x40, 0x1e, (byte)0x96, 0x52, 0x01 };
		byte[] pps = { 0x68, (byte)0xee, 0x3c, (byte)0x80 };
		byte[] avcc = concat(new byte[]{ 1, 0x4d, 0x40, 0x1e, (byte)0xff, (byte)0xe1, 0, (byte)sps.length }, sps, new byte[]{ 1, 0, (byte)pps.length }, pps);
		byte[] start = { 0, 0, 0, 1 };
		byte[] idr = concat(new byte[]{ 0x65 }, fill(19, 0x11));

		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		packets.add(new CupertinoPacketHolder(packet(9, 0, concat(new byte[]{ 0x17, 0, 0, 0, 0 }, avcc)), 0));
		// The key frame body holds a start code where a 4-byte length would be. The output must
		// still contain the whole slice right after the PPS and a start code.
		packets.add(new CupertinoPacketHolder(packet(9, 0, concat(new byte[]{ 0x17, 1, 0, 0, 0 }, start, idr)), 0));
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, false, chunk, packets, 7, 10, null, null, null);

		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());
		// the whole slice follows its start code within the video PES
		String bytes = new String(ts.toByteArray(), StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so contains works as a byte search.
		assertTrue(bytes.contains(new String(concat(pps, start, idr), StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void packedAudioChunkStartsWithTheID3TimestampOfItsFirstFrame()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// Holder times are 90 kHz values: 90000 for 1000 ms and 92070 for 1023 ms.
		packets.add(new CupertinoPacketHolder(packet(8, 1000, new byte[]{ (byte)0xaf, 0, 0x12, 0x10 }), 90000));
		packets.add(new CupertinoPacketHolder(packet(8, 1000, concat(new byte[]{ (byte)0xaf, 1 }, fill(50, 0x33))), 90000));
		packets.add(new CupertinoPacketHolder(packet(8, 1023, concat(new byte[]{ (byte)0xaf, 1 }, fill(50, 0x33))), 92070));

		// In AAC stream mode, the chunk is an ID3 tag followed by ADTS frames. With the TS offset
		// turned off, the timestamp stays at the holder's 90000.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(3);
		chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setAddTSOffset(false);
		chunker.fillChunk(null, null, null, true, chunk, packets, -1, 10, null, null, null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] bytes = out.toByteArray();

		// ID3v2.4 tag with one PRIV frame: owner, then the 33 bit timestamp as 8 bytes
		assertEquals("ID3", new String(bytes, 0, 3));
		// The ID3 tag size is held in four 7-bit bytes, and the 10 added is the tag header.
		int tagLen = 10 + ((bytes[6] << 21) | (bytes[7] << 14) | (bytes[8] << 7) | bytes[9]);
		assertEquals("PRIV", new String(bytes, 10, 4));
		String owner = CupertinoTSPacketizer.ID3_OWNER_TIMESTAMP;
		// The owner string starts at byte 20, after the 10-byte tag header and the 10-byte frame
		// header.
		assertEquals(owner, new String(bytes, 20, owner.length()));
		// Only the last 4 of the 8 timestamp bytes are read, which is enough for 90000.
		assertEquals(90000, (int)Long.parseLong(String.format("%02x%02x%02x%02x", bytes[tagLen - 4], bytes[tagLen - 3], bytes[tagLen - 2], bytes[tagLen - 1]), 16));

		// then the two frames as ADTS, nothing else
		assertEquals(tagLen + 2 * 57, bytes.length);
		// Each ADTS frame is 7 + 50 = 57 bytes; the configuration packet adds no frame.
		assertEquals(0xfff1, ((bytes[tagLen] & 0xff) << 8) | (bytes[tagLen + 1] & 0xff));
		assertEquals(0xfff1, ((bytes[tagLen + 57] & 0xff) << 8) | (bytes[tagLen + 58] & 0xff));
	}

	@Test
	public void dvrChunkWhoseEncryptionFailsHoldsNoClearBytes()
	{
		// chunk encryption is asked for, but the encryptor has no key: it gives no encrypted block
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		CupertinoEncryptorChunkPlayReady encryptor = new CupertinoEncryptorChunkPlayReady();
		// The encryption info names chunk PlayReady but carries no key.
		encryptor.init(encInfo, 0, 0);

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.setEncryptor(encryptor);
		packetizer.init(chunk, null, 1, 7, null, 10, null, 0);
		packetizer.addToChunk(new CupertinoPacketHolder(packet(9, 0, concat(new byte[]{ 0x17, 1, 0, 0, 0, 0, 0, 0, 20 }, fill(20, 0x11))), 0), 3);
		// the chunk header, handed on by the frame, is not put in the chunk in clear
		assertEquals(0, chunk.getSize());
	}

	@Test
	public void chunkWhoseAESEncryptionFailsKeepsNoClearBlocks()
	{
		// AES-128 asked for without its key: the cipher can't be set up
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(5);
		// A single 188-byte block. After the failed encryption, both its size and its block count
		// must be 0.
		chunk.addBlock(fill(188, 0x47), 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo(CupertinoEncInfo.METHOD_AES_128, null, null, "key"));
		assertEquals(0, chunk.getSize());
		assertEquals(0, chunk.getBlockCount());
	}

	@Test
	public void dataAfterTheStreamStartsAgainWithLowerTimecodesIsKept()
	{
		// a stream, its application instance and application: no codecs known yet, no names
		InvocationHandler answers = new InvocationHandler()
		{
			// A single handler serves the stream, application instance and application proxies.
			// getStreams and getApplication each build a new proxy on this same handler, int
			// methods return -1, and everything else returns null, false or 0.
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getStreams"))
					return new MediaStreamMap((IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationInstance.class }, this));
				if (m.getName().equals("getApplication"))
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplication.class }, this);
				return m.getReturnType() == int.class ? Integer.valueOf(-1) : null;
			}
		};
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaStream.class }, answers);
		final List<Long> kept = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
			{
				kept.add(Long.valueOf(holder.getTimecode()));
			}
		};
		// Calling startStream again between the packets marks a new publish, and the second
		// packet's 100 is below the first packet's 5000.
		handler.startStream(stream);
		handler.handlePacket(stream, packet(18, 5000, new byte[]{ 2, 0, 1, 'x' }), false);
		handler.startStream(stream);
		handler.handlePacket(stream, packet(18, 100, new byte[]{ 2, 0, 1, 'x' }), false);
		// the republished stream's data goes on at its own timecodes instead of being dropped
		assertEquals(Arrays.asList(Long.valueOf(5000), Long.valueOf(100)), kept);
	}

	@Test
	public void playlistOfAnIndexWithoutAStreamerContextIsMade()
	{
		// no application context: the playlist takes the default EXT-X-VERSION (the line's own text is a hidden string)
		assertEquals("3\n", new HTTPStreamerCupertinoIndexPlaylist().getPlaylistStr(false));
	}
}
