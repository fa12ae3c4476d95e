/*
 * Exposes one caption rendition from a timed-text provider as a media track cursor, with each
 * caption counted as one sample. The rendition is loaded once in the constructor and supplies the
 * sample count, each sample's timecode and each sample's size. A single Cursor instance holds the
 * current position; every move updates its sample number and then refreshes the other fields
 * through updateCursor. Timecodes are in timescale units, 1000 per second, and they are turned
 * into milliseconds, 100-ns units, 90 kHz ticks or seconds by the conversion methods. There are no
 * key frames, file offsets or composition offsets.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	class Cursor{
		public long sample=0;
		public long timecode = 0;
		public long fileLoc = 0;
		public boolean isKeyFrame = false;
		public int ctts;
		public long sampleSize;
		public long sampleDesc = 0;
		
		@Override
		public String toString() {
			// Shows sample, timecode, file location and key-frame flag; ctts, size and description
			// are not included.
			return JSON.split("", 113 - 3)+sample+Base64.indexOf(671 / 140, "")+timecode+JSON.split("", 19 * 59)+fileLoc+JSON.split("", 472 / 142)+isKeyFrame;
		}
	}
	
	private String renditionName = "";
	private ITimedTextProviderAMF provider;
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * Units per second for every timecode conversion below; close sets it to 0.
	 */
	private long timescale = 1000;
	/**
	 * Stays 0 when there is no provider or rendition, and then every move fails.
	 */
	private long sampleCount = 0;

	Cursor current = new Cursor();
	
	public QTDataCursorCaptionProvider(String renditionName, ITimedTextProviderAMF provider){
		this.provider = provider;
		this.renditionName = renditionName;
		
		loadRendition();
		
		// With zero captions this move fails, so the cursor keeps its starting values, such as
		// sample 0 and timecode 0.
		moveToSample(0);
	}
	
	private final void loadRendition(){
		if (provider != null){
			rendition = provider.getLanguageRenditionAMF(renditionName);
			if (rendition != null) {
				sampleCount = rendition.getNumberCaptions();
			}
		}
	}
	
	@Override
	public long getTotalTrackSize()
	{
		// Adds up the size of every caption in the rendition; the result is 0 when there is no
		// rendition.
		long totalSize = 0;
		if (rendition != null)
		{
			int captionCount = rendition.getNumberCaptions();
			for (int i=0; i<captionCount; i++)
				totalSize += rendition.sampleToSize(i);
		}
		return totalSize;
	}

	@Override
	public int getCTTS()
	{
		return current.ctts;
	}

	@Override
	public int getCTTSMillis()
	{
		long sampleTime = Math.round((current.timecode * 1000.0) / this.timescale);
		long nextSampleTime = Math.round(((current.timecode+current.ctts) * 1000.0) / this.timescale);
		// updateCursor always sets ctts to 0, so both rounded times are equal and the result is 0.
		return (int) (nextSampleTime - sampleTime);
	}

	@Override
	public int getKeyFrameCount()
	{
		return 0;
	}

	@Override
	public long getKeyFrameSample(int chunk)
	{
		return -1;
	}

	@Override
	public long getTimeMillis()
	{
		return Math.round((current.timecode * 1000.0) / this.timescale);
	}

	@Override
	public long getTimeSL()
	{
		// Truncates, unlike the rounding methods around it. Timecode 1500 at 1000 units per second
		// gives 15,000,000 units of 100 ns.
		return (long)(current.timecode * 10000000L) / this.timescale;
	}

	@Override
	public long getTimeScaled(int scale)
	{
		return Math.round((current.timecode * scale) / (double)this.timescale);
	}

	@Override
	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((timeMillis * (double)this.timescale) / 1000);
	}

	@Override
	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round((timecode * 1000.0) / this.timescale);
	}

	@Override
	public long timecodeToTimeSL(long timecode)
	{
		return (long)(timecode * 10000000L) / this.timescale;
	}

	@Override
	public long timecodeToTimeSL()
	{
		// Rounds where getTimeSL truncates; with a timescale of 1000 the two always agree, because
		// 10,000,000 divides evenly by 1000.
		return getTimeScaled(10000000);
	}

	@Override
	public long getAudioTime()
	{
		// Scales to 32,000 units per second using integer division: timecode 1500 gives 48,000.
		return (current.timecode * 8000L * 4) / this.timescale;
	}

	@Override
	public long get90HzTime()
	{
		// Timecode 1500 gives 135,000 ticks at 90 kHz.
		return Math.round((current.timecode * (double)90000) / this.timescale);
	}

	@Override
	public double getSeekPoint()
	{
		return (double) current.timecode / this.timescale;
	}

	@Override
	public long findKeySample(long timecode, int direction)
	{
		// Returns the given timecode unchanged, whatever the direction.
		return timecode;
	}

	@Override
	public long getFileLoc()
	{
		return -1;
	}

	@Override
	public long getSample()
	{
		return current.sample;
	}

	@Override
	public long getSampleCount()
	{
		return sampleCount;
	}

	@Override
	public long getSampleDesc()
	{
		if (current.sampleDesc >= 1)
			return current.sampleDesc - 1L;
		// updateCursor sets the description to -1, so after any move this returns 0.
		return 0;
	}

	@Override
	public int sampleToCTTS(long sample)
	{
		return 0;
	}

	@Override
	public long sampleToTimecode(long sample)
	{
		long timecode = 0;
		if (sample >= 0 && rendition != null){
			timecode = rendition.sampleToTimecode(sample);
		}
		return timecode;
	}

	@Override
	public long sampleToSize(int sample)
	{
		long sampleSize = 0;
		if (sample >= 0 && rendition != null){
			sampleSize = rendition.sampleToSize(sample);
		}
		return sampleSize;
	}

	@Override
	public void setCursorType(int cursorType)
	{
		
	}

	@Override
	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// A timecode of 0 or below gives sample 0 without asking the rendition.
		if (timecode > 0 && rendition != null){
			sample = rendition.timecodeToSample(timecode);
		}
		
		return sample;
	}

	@Override
	public long getSize()
	{
		return current.sampleSize;
	}

	@Override
	public boolean isKeyFrame()
	{
		return current.isKeyFrame;
	}

	@Override
	public boolean isSampleValid(long sample)
	{
		// After close, sampleCount is 0, so no sample is valid.
		return (sample >= 0) && (sample < sampleCount);
	}

	@Override
	public boolean moveToSample(long sample)
	{
		// Indices outside the range leave the current position untouched.
		if (sample < 0 || sample >= sampleCount)
			return false;

		current.sample = sample;
		updateCursor(current);
		return true;
	}

	@Override
	public boolean movePrevSample()
	{
		if (current.sample <= 0)
			return false;

		current.sample--;
		updateCursor(current);
		return true;
	}

	@Override
	public boolean moveNextSample()
	{
		// With no captions, sampleCount - 1 is -1, so the check is true for sample 0 and the move
		// is refused.
		if (current.sample >= (sampleCount - 1))
			return false;

		current.sample++;
		updateCursor(current);
		return true;
	}

	@Override
	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	@Override
	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	@Override
	public long getTimescale()
	{
		return timescale;
	}

	@Override
	public void close()
	{
		// Zeroing sampleCount makes every later move and validity check fail.
		this.timescale = 0;
		this.sampleCount = 0;
	}
	
	/**
	 * Only the sample number is read from c; the results are written to current. The file
	 * location, key-frame flag and ctts are reset to fixed values on every move.
	 */
	private final void updateCursor(Cursor c){
		current.timecode = sampleToTimecode(c.sample);
		current.fileLoc = 0;
		current.sampleSize = sampleToSize((int) c.sample);
		current.sampleDesc = -1;
		current.isKeyFrame = false;
		current.ctts = 0;
	}

	public int getTrackBiterate(long duration)
	{
		return 0;
	}
	
}
