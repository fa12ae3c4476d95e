/*
 * Parses an ADTS AAC header and an H.264 SPS wrapped into an avcC record, and checks the stream
 * parameters each one yields.
 */
package com.lanteza.wms.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CodecHeaderParsingTest
{
	private static byte[] hex(String str)
	{
		// Two hex digits make one byte; a trailing odd digit is ignored.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void adtsHeaderGivesRateChannelsAndFrameSize()
	{
		// AAC LC, 44.1 kHz, stereo, 371 byte frame, no CRC
		byte[] adts = hex("fff150802e7ffc");
		AACFrame frame = AACUtils.decodeFrame(adts, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(371, frame.getSize());
		assertEquals(1024, frame.getSampleCount());

		// Changing the second header byte makes decodeFrame reject the header and return null.
		adts[1] = (byte)0x71;
		assertNull(AACUtils.decodeFrame(adts, 0));
	}

	@Test
	public void avcConfigurationGivesCroppedFrameSizeFromTheSPS()
	{
		// High profile, level 4.0: 1920x1088 coded, 8 lines cropped at the bottom, 30 fps timing
		byte[] sps = hex("67640028acd940780227e584000003000400000300f03c60c658");
		List<byte[]> ppss = new ArrayList<byte[]>();
		ppss.add(hex("68ebe3cb22c0"));
		byte[] avcc = H264Utils.spsPPSToAVCC(sps, ppss);

		// decodeAVCC is given offset 5, so the record is placed after five zero bytes, where an
		// FLV video body holds its header.
		byte[] flvBody = new byte[5 + avcc.length];
		System.arraycopy(avcc, 0, flvBody, 5, avcc.length);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(flvBody, 5);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1920, info.width);
		// The 1088 coded lines minus the 8 cropped give 1080.
		assertEquals(1080, info.height);
		assertEquals(30.0, info.frameRate, 0.001);
	}
}
