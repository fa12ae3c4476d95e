/*
 * Declares a cursor over one track's samples. It keeps a current sample, moved with moveToSample,
 * movePrevSample and moveNextSample, and reports that sample's size, file location, key-frame
 * status and times. Other methods convert between sample numbers, timecodes in the track
 * timescale, milliseconds and other scaled times, and list key frames. QTMediaCursor implements it
 * by filling arrays from a track's sample tables.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public long getTotalTrackSize();
	public int getCTTS();
	public int getCTTSMillis();
	public int getKeyFrameCount();
	public long getKeyFrameSample(int index);
	public long getTimeMillis();
	public long getTimeSL();
	public long getTimeScaled(int scale);
	public long timeMillisToTimecode(long timeMillis);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	public long timecodeToTimeSL();
	public long getAudioTime();
	public long get90HzTime();
	public double getSeekPoint();
	public long findKeySample(long sample, int direction);
	public long getFileLoc();
	public long getSample();
	public long getSampleCount();
	public long getSampleDesc();
	public int sampleToCTTS(long sample);
	public long sampleToTimecode(long sample);
	public long sampleToSize(int sample);
	public void setCursorType(int cursorType);
	public long timecodeToSample(long timecode);
	public long getSize();
	public boolean isKeyFrame();
	public boolean isSampleValid(long sample);
	public boolean moveToSample(long sample);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long[] getKeyFrameTimecodes();
	public long[] getKeyFrameTimesMillis();
	public long getTimescale();
	public void close();
}
