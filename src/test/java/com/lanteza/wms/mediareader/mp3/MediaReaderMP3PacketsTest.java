/*
 * Checks that writing packets from one 417-byte MP3 frame counts its bytes once. The reader's
 * bitstream and format fields are set directly; duration 26 is 1152 samples at 44100 Hz, about
 * 26.1 ms, cut to whole milliseconds.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.ByteArrayRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

public class MediaReaderMP3PacketsTest
{
	// one MPEG-1 Layer III frame, 128 kbit/s, 44100 Hz: 417 bytes
	@Test
	public void packetListCountsEachPacketsBytesOnce()
	{
		byte[] frame = new byte[417];
		System.arraycopy(new byte[] { (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64 }, 0, frame, 0, 4);
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.bitstream = new Bitstream(new ByteArrayRandomAccessReader(frame));
		reader.frequency = 44100;
		reader.samplesPerFrame = 1152;
		reader.duration = 26;
		long[] bw = new long[8];
		int size = reader.writePackets(new ArrayList<AMFPacket>(), new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), bw, null);
		// The frame's 417 bytes plus one give 418, and bw[0] must hold the same total, not a
		// second count.
		assertEquals(418, size);
		assertEquals(size, bw[0]);
	}
}
