/*
 * Writes a PAT and a PMT into two consecutive transport stream packets and compares each table,
 * CRC included, with fixed bytes.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void programTablesCarryTheStreamsAndAValidCRC()
	{
		byte[] block = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPAT(block, 0, 0);
		// The video and audio codec values map to the stream types that the PMT bytes below carry.
		TransportStreamUtils.fillPMT(block, TransportStreamUtils.TS_PACKETLEN, 0, false, 0x100, 0x101,
				TransportStreamUtils.videoCodecToStreamType(7), TransportStreamUtils.audioCodecToStreamType(10, 2));

		// PAT: program 1 on PID 0x1000, CRC-32/MPEG-2 2AB104B2
		byte[] pat = { 0x47, 0x40, 0x00, 0x10, 0x00, 0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)0xf0, 0x00, 0x2a, (byte)0xb1, 0x04, (byte)0xb2 };
		assertArrayEquals(pat, Arrays.copyOfRange(block, 0, pat.length));
		// The byte after the PAT section is 0xff stuffing.
		assertEquals((byte)0xff, block[pat.length]);

		// PMT: PCR on the video PID, H.264 (0x1B) on 0x100 and AAC ADTS (0x0F) on 0x101
		byte[] pmt = { 0x02, (byte)0xb0, 0x17, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, (byte)0xe1, 0x00, (byte)0xf0, 0x00,
				0x1b, (byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x0f, (byte)0xe1, 0x01, (byte)0xf0, 0x00, 0x2f, 0x44, (byte)0xb9, (byte)0x9b };
		// The PMT section starts past the second packet's 4-byte header and its 1-byte pointer
		// field.
		int start = TransportStreamUtils.TS_PACKETLEN + 5;
		assertArrayEquals(pmt, Arrays.copyOfRange(block, start, start + pmt.length));
	}
}
