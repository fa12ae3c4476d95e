/*
 * Writes two FLV tags into memory and reads them back with FLVUtils.readChunk through a stream
 * that returns at most four bytes per call. It checks that the type, timecode and whole body of
 * each packet survive the split reads.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class FLVUtilsTest
{
	// one FLV tag: 11-byte header, body, 4-byte previous tag size
	private static void writeTag(ByteArrayOutputStream out, int type, int timecode, byte[] body)
	{
		out.write(type);
		// Body size and timecode are each written as 3 big-endian bytes; OutputStream.write keeps
		// only the low 8 bits of its int, so each shift selects one byte.
		out.write(body.length >> 16); out.write(body.length >> 8); out.write(body.length);
		out.write(timecode >> 16); out.write(timecode >> 8); out.write(timecode);
		// The extended timecode byte and the 3-byte stream id, all zero.
		out.write(0); out.write(0); out.write(0); out.write(0);
		out.write(body, 0, body.length);
		// The trailing size counts the 11-byte header plus the body, for example 11 + 10 = 21 for
		// the video tag.
		int tagSize = body.length + 11;
		out.write(tagSize >> 24); out.write(tagSize >> 16); out.write(tagSize >> 8); out.write(tagSize);
	}

	@Test
	public void readChunkTakesTheWholeBodyFromAStreamThatDeliversItInPieces()
	{
		byte[] first = { 0x17, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };
		byte[] second = { (byte)0xAF, 0x01, 0x21, 0x22, 0x23, 0x24 };
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		writeTag(flv, 9, 40, first);
		writeTag(flv, 8, 63, second);

		// like a network stream: each read hands back at most 4 bytes
		final InputStream data = new ByteArrayInputStream(flv.toByteArray());
		InputStream in = new InputStream()
		{
			public int read() throws IOException
			{
				return data.read();
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				// With reads capped at 4 bytes, the 10-byte video body needs three reads. A reader
				// that expects one read to fill its buffer would get a short body.
				return data.read(b, off, Math.min(len, 4));
			}
		};

		AMFPacket video = FLVUtils.readChunk(in);
		assertEquals(9, video.getType());
		assertEquals(40, video.getTimecode());
		assertArrayEquals(first, video.getData());

		AMFPacket audio = FLVUtils.readChunk(in);
		assertEquals(8, audio.getType());
		assertEquals(63, audio.getTimecode());
		assertArrayEquals(second, audio.getData());
	}
}
