/*
 * Expands a track's sample tables once, at construction, into per-sample arrays of timecode, file
 * location, size, offset and description index. After that it answers lookups by array index
 * around a current sample that starts at 0. Times are in the track timescale, which is 1000 when
 * the mdia atom gives no positive value. Key samples are held as sorted zero-based indexes. With
 * no sync table, keySamples stays null and every sample counts as a key frame. A track missing
 * mdia, minf or stbl gives an empty cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.Arrays;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor implements IQTMediaCursor
{
	private long timescale = 1000;
	private int sampleCount = 0;
	private long[] timecodes = new long[0];
	private long[] fileLocs = new long[0];
	private int[] sizes = new int[0];
	private int[] ctts = new int[0];
	private int[] sampleDescs = new int[0];
	private long[] keySamples = null;
	private long sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return;
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		if (stbl != null)
			load(stbl);
	}

	private void load(QTAtomstbl stbl)
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		IFastIntBuffer stsz = stbl.getSampleSizes();
		int count = 0;
		// The sample count is the size table's entry count, or else the sum of the duration run
		// counts. With neither table it is 0, and every array is empty.
		if (stsz != null)
			count = stsz.getEntryCount();
		else if (stts != null)
		{
			for (int i = 0; i < stts.getEntryCount(); i++)
				count += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		}
		sampleCount = count;
		timecodes = new long[count];
		fileLocs = new long[count];
		sizes = new int[count];
		ctts = new int[count];
		sampleDescs = new int[count];

		long timecode = 0;
		int s = 0;
		if (stts != null)
		{
			// Each sample gets the running sum of the durations before it, so runs (2, 1000) and
			// (1, 500) give timecodes 0, 1000, 2000.
			for (int i = 0; i < stts.getEntryCount() && s < count; i++)
			{
				int runCount = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				int duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
				for (int j = 0; j < runCount && s < count; j++)
				{
					timecodes[s++] = timecode;
					timecode += duration;
				}
			}
		}
		// If the size table lists 5 samples but the runs cover only 3, samples 3 and 4 both get
		// 2500.
		while (s < count)
			timecodes[s++] = timecode;

		for (int i = 0; i < count; i++)
			sizes[i] = stsz != null ? stsz.get(i, 0) : (int)stbl.getSampleSize();

		IFastIntBuffer cttsBuf = stbl.getCttsValues();
		// Samples past the last offset run keep offset 0, and so do all samples when there is no
		// offset table.
		if (cttsBuf != null)
		{
			s = 0;
			for (int i = 0; i < cttsBuf.getEntryCount() && s < count; i++)
			{
				int runCount = cttsBuf.get(i, QTAtomstbl.CTTS_COUNT);
				int offset = cttsBuf.get(i, QTAtomstbl.CTTS_DURATION);
				for (int j = 0; j < runCount && s < count; j++)
					ctts[s++] = offset;
			}
		}

		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer stco = stbl.getChunkOffsets();
		if (stsc != null && stco != null)
		{
			s = 0;
			int chunkCount = stco.getEntryCount();
			// Each entry covers chunks from its first chunk up to one before the next entry's
			// first chunk, or up to the last chunk offset for the final entry; chunk numbers are
			// one-based. Within a chunk, samples lie back to back. For example, entries (chunk 1,
			// 2 per chunk) and (chunk 3, 1 per chunk), chunk offsets 100, 200, 300 and sizes 10,
			// 20, 30, 40 give locations 100, 110, 200, 230. Samples that no entry reaches keep
			// location 0 and description 0.
			for (int i = 0; i < stsc.getEntryCount() && s < count; i++)
			{
				int firstChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
				int lastChunk = i + 1 < stsc.getEntryCount() ? stsc.get(i + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : chunkCount;
				int perChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
				int desc = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
				for (int chunk = firstChunk; chunk <= lastChunk && chunk <= chunkCount && s < count; chunk++)
				{
					long loc = stco.get(chunk - 1, 0);
					for (int j = 0; j < perChunk && s < count; j++)
					{
						fileLocs[s] = loc;
						sampleDescs[s] = desc;
						loc += sizes[s];
						s++;
					}
				}
			}
		}

		IFastLongBuffer stss = stbl.getSyncSamples();
		if (stss != null)
		{
			keySamples = new long[stss.getEntryCount()];
			for (int i = 0; i < keySamples.length; i++)
				keySamples[i] = stss.get(i, 0) - 1;
			Arrays.sort(keySamples);
		}
	}

	public long getTotalTrackSize()
	{
		long total = 0;
		for (int size : sizes)
			total += size;
		return total;
	}

	public int getCTTS()
	{
		return sampleToCTTS(sample);
	}

	public int getCTTSMillis()
	{
		// Both times are rounded to milliseconds before subtracting. At timescale 90000, timecode
		// 90000 with offset 3003 gives 1033 - 1000 = 33.
		long sampleTime = timecodeToTimeMillis(sampleToTimecode(sample));
		long presentationTime = timecodeToTimeMillis(sampleToTimecode(sample) + getCTTS());
		return (int)(presentationTime - sampleTime);
	}

	public int getKeyFrameCount()
	{
		// With no sync table, every sample is a key frame, so key-frame index and sample number
		// coincide.
		return keySamples == null ? sampleCount : keySamples.length;
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		return keySamples == null ? index : keySamples[index];
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(sampleToTimecode(sample));
	}

	public long getTimeSL()
	{
		return timecodeToTimeSL(sampleToTimecode(sample));
	}

	public long getTimeScaled(int scale)
	{
		// Rounded: timecode 48000 at timescale 48000 with scale 90000 gives 90000.
		return Math.round((sampleToTimecode(sample) * (double)scale) / timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((timeMillis * (double)timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// This truncates rather than rounds, and timecode times 10000000 has to fit in a long.
		return (timecode * 10000000L) / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public long getAudioTime()
	{
		// Truncating division: timecode 44100 at timescale 44100 gives 32000.
		return (sampleToTimecode(sample) * 8000L * 4) / timescale;
	}

	public long get90HzTime()
	{
		return getTimeScaled(90000);
	}

	public double getSeekPoint()
	{
		return (double)sampleToTimecode(sample) / timescale;
	}

	public long findKeySample(long sample, int direction)
	{
		if (sampleCount == 0)
			return -1;
		// Out-of-range samples are clamped first, so sample 500 in a 300-sample track searches
		// from 299.
		sample = Math.max(0, Math.min(sample, sampleCount - 1));
		if (keySamples == null)
			return sample;
		// An empty sync table gives 0 for any input.
		if (keySamples.length == 0)
			return 0;
		int idx = Arrays.binarySearch(keySamples, sample);
		if (idx >= 0)
			return keySamples[idx];
		// On a miss, after is the insertion point, so keys 0, 30, 60 with sample 40 give prev 30
		// and next 60. Direction 2 takes next (60). Direction 3 takes the nearer key with ties
		// going to prev: 30 here, 60 for sample 50. Any other direction takes prev. When one side
		// is missing, the other is used.
		int after = -idx - 1;
		long prev = after > 0 ? keySamples[after - 1] : -1;
		long next = after < keySamples.length ? keySamples[after] : -1;
		if (direction == 2)
			return next >= 0 ? next : prev;
		if (direction == 3 && next >= 0 && (prev < 0 || next - sample < sample - prev))
			return next;
		return prev >= 0 ? prev : next;
	}

	public long getFileLoc()
	{
		return isSampleValid(sample) ? fileLocs[(int)sample] : -1;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSampleDesc()
	{
		// Description indexes are stored one-based and returned zero-based. An invalid sample or a
		// stored 0 gives 0.
		if (isSampleValid(sample) && sampleDescs[(int)sample] >= 1)
			return sampleDescs[(int)sample] - 1L;
		return 0;
	}

	public int sampleToCTTS(long sample)
	{
		return isSampleValid(sample) ? ctts[(int)sample] : 0;
	}

	public long sampleToTimecode(long sample)
	{
		if (sampleCount == 0 || sample < 0)
			return 0;
		// Indexes past the end take the last sample's timecode; negative indexes give 0.
		return timecodes[(int)Math.min(sample, sampleCount - 1)];
	}

	public long sampleToSize(int sample)
	{
		return isSampleValid(sample) ? sizes[sample] : 0;
	}

	public void setCursorType(int cursorType)
	{
	}

	public long timecodeToSample(long timecode)
	{
		if (sampleCount == 0)
			return -1;
		// Timecodes never decrease, so binarySearch applies. A miss picks the sample that starts
		// at or before the timecode: with 0, 1000, 2000, a timecode of 1500 gives 1 and 5000 gives
		// 2. Anything before the first timecode is clamped to 0.
		int idx = Arrays.binarySearch(timecodes, timecode);
		if (idx < 0)
			idx = Math.max(0, -idx - 2);
		// binarySearch may land on any of several equal timecodes, which zero-duration samples
		// produce; stepping back returns the first of them.
		while (idx > 0 && timecodes[idx - 1] == timecodes[idx])
			idx--;
		return idx;
	}

	public long getSize()
	{
		return sampleToSize((int)sample);
	}

	public boolean isKeyFrame()
	{
		return keySamples == null || Arrays.binarySearch(keySamples, sample) >= 0;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long sample)
	{
		// An invalid target leaves the current sample unchanged. So movePrevSample at sample 0 and
		// moveNextSample at the last sample return false.
		if (!isSampleValid(sample))
			return false;
		this.sample = sample;
		return true;
	}

	public boolean movePrevSample()
	{
		return moveToSample(sample - 1);
	}

	public boolean moveNextSample()
	{
		return moveToSample(sample + 1);
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] ret = new long[getKeyFrameCount()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = sampleToTimecode(getKeyFrameSample(i));
		return ret;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] ret = getKeyFrameTimecodes();
		for (int i = 0; i < ret.length; i++)
			ret[i] = timecodeToTimeMillis(ret[i]);
		return ret;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void close()
	{
		// With the count at 0, isSampleValid rejects every index. Moves then fail, and size,
		// location, offset and timecode lookups return their empty-track values; the arrays
		// themselves are kept.
		sampleCount = 0;
	}
}
