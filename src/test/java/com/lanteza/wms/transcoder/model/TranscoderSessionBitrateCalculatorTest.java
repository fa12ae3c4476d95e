/*
 * Checks that a bitrate calculator measures video bitrate from AVC frame sizes and timecodes,
 * skips codec-config packets, and reports zero audio bitrate when only video arrives.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class TranscoderSessionBitrateCalculatorTest
{
	private static AMFPacket videoPacket(int size, long timecode, int avcPacketType)
	{
		byte[] data = new byte[size];
		data[0] = 0x27;		// AVC inter frame
		// The second byte is the FLV AVC packet type: 0 marks a sequence header (codec config), 1
		// a coded frame.
		data[1] = (byte)avcPacketType;
		AMFPacket packet = new AMFPacket(9, 0, size);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void sourceVideoBitrateIsMeasuredFromFrameSizesAndTimecodes()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();

		calculator.handlePacket(null, videoPacket(40, 0, 0));	// codec config: not counted

		// 500 byte frames every 40 ms: 500 * 8 bits per 40 ms = 100000 bits per second
		for (int i = 0; i < 26; i++)
			calculator.handlePacket(null, videoPacket(500, i * 40L, 1));

		assertEquals(100000L, calculator.getVideoBitrate());
		// No audio packets were fed, so the audio bitrate stays zero.
		assertEquals(0L, calculator.getAudioBitrate());
	}
}
