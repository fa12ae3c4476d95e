/*
 * Builds a six-sample video track's sample tables in memory and checks how H264Cursor handles
 * them. It turns a time into a sample, finds key frames in three search modes, and resolves a
 * sample to its file offset, size, time and key-frame flag. The helpers pack every table value as
 * a 32-bit int. videoTrack nests the sample table in minf, mdia and trak, and that trak is all the
 * cursor is given.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

// Play a file, seek: the MP4 reader's cursor walks a video track's sample tables and seeks to key frames
public class H264CursorSeekTest
{
	/**
	 * Big endian, ByteBuffer's default order, so each value takes four bytes.
	 */
	private static byte[] ints(int... values)
	{
		ByteBuffer buf = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			buf.putInt(value);
		return buf.array();
	}

	/**
	 * entrySize counts the bytes of one entry made of 4-byte fields: 8 gives two fields an entry
	 * and 12 gives three.
	 */
	private static FastIntDirect table(int entrySize, int... values)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(ints(values));
		return table;
	}

	private static QTAtomtrak videoTrack()
	{
		QTAtom atom = new QTAtom("trak", 0, 0, 8);
		QTAtomstbl stbl = new QTAtomstbl(atom);
		stbl.setTimeToSample(table(8, 6, 100));			// 6 samples of 100 units
		stbl.setSampleSizes(table(4, 10, 20, 30, 40, 50, 60));
		// The fields are first chunk 1, the per-chunk count and description index 1. Samples 0-2
		// therefore sit in the chunk at 1000 and samples 3-5 in the chunk at 5000.
		stbl.setSampleToChunk(table(12, 1, 3, 1));		// 3 samples a chunk
		FastLongDirect chunkOffsets = new FastLongDirect();
		chunkOffsets.setEntrySize(4);
		chunkOffsets.setDataSize(4);
		chunkOffsets.setData(ints(1000, 5000));
		stbl.setChunkOffsets(chunkOffsets);
		FastLongDirect syncSamples = new FastLongDirect();
		syncSamples.setEntrySize(4);
		syncSamples.setDataSize(4);
		syncSamples.setData(ints(1, 4));				// key frames: samples 0 and 3
		stbl.setSyncSamples(syncSamples);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(atom);
		// A timescale of 1000 units a second makes each 100-unit delta 100 ms.
		mdia.setTimescale(1000);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void seeksToKeyFramesAndReadsSampleLocations()
	{
		// The cursor gets the video track alone, with the other two arguments null; its six
		// samples match the six entries of the sizes table.
		H264Cursor cursor = new H264Cursor(videoTrack(), null, null);
		assertEquals(6, cursor.getVideoSampleCount());
		assertEquals(9, cursor.getCurrentType());

		// sample 4 lies at 400 ms; back to the key frame at 300 ms, forward from 100 ms to it, nearest from 200 ms
		assertEquals(4, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(400)));
		// Mode 3 picks the nearer key frame: from sample 2, key 3 is one away against two to key
		// 0, and from sample 1 key 0 wins the same way.
		assertEquals(3, cursor.videoFindKeySample(4, 1));
		assertEquals(3, cursor.videoFindKeySample(1, 2));
		assertEquals(3, cursor.videoFindKeySample(2, 3));
		assertEquals(0, cursor.videoFindKeySample(1, 3));

		cursor.setVideoSample(4);
		// Sample 4 is second in the chunk at 5000, so sample 3's 40 bytes come before it.
		assertEquals(5000 + 40, cursor.getFileLoc());
		assertEquals(50, cursor.getSize());
		assertEquals(400, cursor.getTimeMillis());
		assertFalse(cursor.isKeyFrame());
		cursor.movePrevSample();
		assertTrue(cursor.isKeyFrame());
		cursor.setVideoSample(5);
		// Moving past the last sample leaves the cursor at its end.
		cursor.moveNextSample();
		assertTrue(cursor.isAtEnd());
	}
}
