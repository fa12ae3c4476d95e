/*
 * Feeds RTMP chunk streams to WOWZSession.wrapWrite and parses the WOWZ output back with
 * parseHeader and getHeaderSize. The tests check that continuation headers are dropped so the body
 * comes out contiguous, and that a large channel id and timecode round-trip through a longer
 * header. They also check that a close protocol message asks for a close and that WOWZUtils reads
 * a client version from a handshake block. Each test makes its own session.
 */
package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class WOWZSessionTest
{
	@Test
	public void rtmpMessageIsRewrittenAsOneWOWZMessageTheReaderParsesBack() throws Exception
	{
		// RTMP message, full header: cid 5, timecode 0x123456, 200 byte body, type 9, stream 1; default 128 byte chunks
		byte[] body = new byte[200];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)i;
		ByteArrayOutputStream rtmp = new ByteArrayOutputStream();
		// Top two bits 00 of the first byte select the full header and the low six give cid 5; the
		// length 0x0000C8 is 200.
		rtmp.write(new byte[] { 0x05, 0x12, 0x34, 0x56, 0x00, 0x00, (byte)200, 0x09, 0x01, 0x00, 0x00, 0x00 });
		rtmp.write(body, 0, 128);
		// 0xC5 is a continuation header (top bits 11, cid 5), sent once the first 128 body bytes
		// are out, ahead of the last 72.
		rtmp.write(0xC5);
		rtmp.write(body, 128, 72);
		byte[] in = rtmp.toByteArray();

		WOWZSession session = new WOWZSession(1, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = session.wrapWrite(out, in, 0, in.length);
		byte[] wowz = out.toByteArray();
		assertEquals(wowz.length, written);

		// Returns null when the bytes can't hold the whole header, as the last assertion shows.
		WOWZHeader header = session.parseHeader(wowz, 0, wowz.length);
		// The header's length follows from its first byte alone.
		int headerSize = session.getHeaderSize(wowz[0]);
		assertEquals(5, header.cid);
		assertEquals(9, header.type);
		assertEquals(1, header.src);
		assertEquals(0x123456L, header.timecode);
		assertTrue(header.isTimecodeAbs);
		assertEquals(200, header.size);
		// One header and then the 200 body bytes: the continuation byte is dropped, not copied
		// into the body.
		assertEquals(headerSize + 200, wowz.length);
		assertArrayEquals(body, Arrays.copyOfRange(wowz, headerSize, wowz.length));

		// a header cut short is not parsed
		assertNull(session.parseHeader(wowz, 0, headerSize - 1));
	}

	@Test
	public void twoByteChannelIdContinuationHeadersAreDroppedWhole() throws Exception
	{
		// cid 70 takes a two byte basic header, in the first chunk and in each continuation chunk
		byte[] body = new byte[150];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)i;
		ByteArrayOutputStream rtmp = new ByteArrayOutputStream();
		// First byte 0x00 selects the two-byte basic header, whose second byte is cid minus 64, so
		// 6 + 64 = 70.
		rtmp.write(new byte[] { 0x00, 6, 0, 0, 0, 0, 0, (byte)150, 0x09, 0x01, 0x00, 0x00, 0x00 });
		rtmp.write(body, 0, 128);
		// The continuation repeats the two-byte form; keeping its second byte would shift the last
		// 22 body bytes and fail the comparison.
		rtmp.write(new byte[] { (byte)0xC0, 6 });
		rtmp.write(body, 128, 22);
		byte[] in = rtmp.toByteArray();

		WOWZSession session = new WOWZSession(1, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		session.wrapWrite(out, in, 0, in.length);
		byte[] wowz = out.toByteArray();
		WOWZHeader header = session.parseHeader(wowz, 0, wowz.length);
		assertEquals(70, header.cid);
		int headerSize = session.getHeaderSize(wowz[0]);
		assertArrayEquals(body, Arrays.copyOfRange(wowz, headerSize, wowz.length));
	}

	@Test
	public void largeTimecodeAndChannelWidenTheHeader() throws Exception
	{
		WOWZSession session = new WOWZSession(1, 0);
		WOWZHeader header = new WOWZHeader();
		header.cid = 70000;
		header.timecode = 0x1234567890L;
		header.size = 3;
		header.type = 8;
		header.src = 2;
		// The flags are recomputed from the filled fields before the header is written.
		header.updateFlags();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = session.writeHeader(out, header);
		byte[] bytes = out.toByteArray();
		// Writing a cid of 70000 and a timecode wider than 32 bits takes 22 bytes in all.
		assertEquals(1 + 4 + 1 + 4 + 4 + 8, n);

		WOWZHeader back = session.parseHeader(bytes, 0, bytes.length);
		assertEquals(70000, back.cid);
		assertEquals(0x1234567890L, back.timecode);
		// The timecode was not marked absolute when written, so it reads back as relative.
		assertEquals(false, back.isTimecodeAbs);

		// a close protocol message closes the connection
		WOWZHeader close = new WOWZHeader();
		close.isProtocol = true;
		close.type = WOWZSession.PROTOCOL_CLOSE;
		// An empty body is enough; the response's action carries the close.
		assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleProtocolMessage(close, new byte[0], 0, 0).action);
	}

	@Test
	public void handshakeBlockCarriesTheVersion()
	{
		// One version byte then the 1536-byte block, read from offset 1; with no marker in the
		// block the version reads as 0.
		byte[] block = new byte[1537];
		assertEquals(0, WOWZUtils.getWOWZClientVersion(block, 1));
		// The marker goes at block bytes 4-7 and the version at block byte 11.
		block[5] = 'W'; block[6] = 'O'; block[7] = 'W'; block[8] = 'Z';
		block[12] = 1;
		assertEquals(1, WOWZUtils.getWOWZClientVersion(block, 1));
	}
}
