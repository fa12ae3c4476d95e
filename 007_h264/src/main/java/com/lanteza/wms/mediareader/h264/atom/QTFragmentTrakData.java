/*
 * Builds one track's sample tables for fragmented media as big-endian byte streams, then installs
 * them in a QTAtomstbl. Callers add each sample's duration, size, sync status and offset, along
 * with chunks and chunk file offsets. Durations and offsets are run-length coded as they arrive:
 * the open run is held in lastDuration/durationCount or lastCtts/cttsCount until a different value
 * comes in. flush closes the open runs and wraps each non-empty stream in a fast buffer for any
 * table the stbl lacks; QTMediaCursor later reads these tables back.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTFragmentTrakData
{
	private long currentSample = 0;
	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();
	private int lastDuration = -1;
	private int durationCount = 0;
	private int lastCtts = 0;
	private int cttsCount = 0;
	private int chunkCount = 0;

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Writes the low size bytes of value, most significant first, so 0x0102 with size 4 gives 00
	 * 00 01 02. Higher bytes are dropped, so a value that needs more than size bytes is truncated.
	 */
	private static void write(ByteArrayOutputStream out, long value, int size)
	{
		for (int i = size - 1; i >= 0; i--)
			out.write((int)((value >> (8 * i)) & 0xff));
	}

	public void addTimeToSample(int duration)
	{
		// A pair is written only when the duration changes. Durations 1000, 1000, 1001 write (2,
		// 1000) on the third call and leave (1, 1001) open until the next change or flush. The
		// zero count keeps the first call from writing an empty pair.
		if (duration != lastDuration && durationCount > 0)
		{
			write(timeToSample, durationCount, 4);
			write(timeToSample, lastDuration, 4);
			durationCount = 0;
		}
		lastDuration = duration;
		durationCount++;
	}

	public void addSampleSize(int size)
	{
		write(sampleSizes, size, 4);
	}

	public void addSyncSample(long sampleIndex)
	{
		// Stored one-based: sample index 0 is written as 1, and QTMediaCursor subtracts 1 again
		// when it loads the table.
		write(syncSamples, sampleIndex + 1, 4);
	}

	public void addCTTS(int offset)
	{
		// Run-length coded the same way as durations, with the open run starting at offset 0.
		if (offset != lastCtts && cttsCount > 0)
		{
			write(ctts, cttsCount, 4);
			write(ctts, lastCtts, 4);
			cttsCount = 0;
		}
		lastCtts = offset;
		cttsCount++;
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// Chunk numbers start at 1, and each call writes its own entry. QTMediaCursor ends an
		// entry just before the next entry's first chunk, so each entry covers exactly one chunk.
		chunkCount++;
		write(sampleToChunk, chunkCount, 4);
		write(sampleToChunk, sampleCount, 4);
		write(sampleToChunk, sampleDescriptionIndex, 4);
	}

	public void addChunkFileOffset(long fileOffset)
	{
		write(chunkOffsets, fileOffset, 8);
	}

	private static IFastIntBuffer intBuffer(byte[] data, int entrySize)
	{
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer longBuffer(byte[] data, int entrySize)
	{
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(entrySize);
		buffer.setData(data);
		return buffer;
	}

	public void flush(QTAtomstbl stbl)
	{
		if (durationCount > 0)
		{
			write(timeToSample, durationCount, 4);
			write(timeToSample, lastDuration, 4);
			durationCount = 0;
		}
		// Nothing is written when a single run of offset 0 covers exactly currentSample samples
		// and no earlier run exists. For example, 50 samples all at 0 with currentSample 50
		// produce no offset table, and the cursor's offsets stay 0.
		if (cttsCount > 0 && (cttsCount != currentSample || lastCtts != 0 || ctts.size() > 0))
		{
			write(ctts, cttsCount, 4);
			write(ctts, lastCtts, 4);
			cttsCount = 0;
		}
		// Tables that the stbl already has are kept. A second flush therefore installs nothing for
		// tables the first flush set.
		if (stbl.getTimeToSample() == null && timeToSample.size() > 0)
			stbl.setTimeToSample(intBuffer(timeToSample.toByteArray(), 8));
		if (stbl.getSampleSizes() == null && sampleSizes.size() > 0)
			stbl.setSampleSizes(intBuffer(sampleSizes.toByteArray(), 4));
		if (stbl.getSyncSamples() == null && syncSamples.size() > 0)
			stbl.setSyncSamples(longBuffer(syncSamples.toByteArray(), 4));
		if (stbl.getCttsValues() == null && ctts.size() > 0)
			stbl.setCttsValues(intBuffer(ctts.toByteArray(), 8));
		if (stbl.getSampleToChunk() == null && sampleToChunk.size() > 0)
			stbl.setSampleToChunk(intBuffer(sampleToChunk.toByteArray(), 12));
		if (stbl.getChunkOffsets() == null && chunkOffsets.size() > 0)
			stbl.setChunkOffsets(longBuffer(chunkOffsets.toByteArray(), 8));
	}
}
