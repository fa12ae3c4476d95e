/*
 * Merges up to three per-track sample cursors (video, audio, data) into one stream that points at
 * the track whose next sample comes first. Each cursor is built from its track atom and has an
 * at-end flag. Every move or reposition updates that flag and then calls selectCurrent, which
 * picks the current track by file offset when cursorType is 1 and by time otherwise. Sample
 * accessors forward to the current cursor, while per-track methods reach one specific cursor and
 * return fallback values when that track is absent. Positions can be saved and restored, and close
 * releases the cursors and leaves the merged cursor at end.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	/**
	 * These codes are the values of currentType; 0 means no track has samples left.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;
	/**
	 * A track with no cursor or no samples starts at end.
	 */
	protected boolean vAtEnd = true;
	protected boolean aAtEnd = true;
	protected boolean dAtEnd = true;
	/**
	 * A value of 1 orders tracks by file offset, any other value by time; the three-argument
	 * constructor passes 2. It is also handed to each track cursor.
	 */
	protected int cursorType = 2;
	protected int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, 2);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;
		// Each init call reruns selectCurrent, so once the third has run the current track
		// reflects all three cursors.
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	private IQTMediaCursor createCursor(QTAtomtrak trak)
	{
		if (trak == null)
			return null;
		IQTMediaCursor cursor = new QTMediaCursor(trak);
		cursor.setCursorType(cursorType);
		return cursor;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		// Empty tracks are marked at end up front, so selectCurrent never picks them.
		vAtEnd = vCursor == null || vCursor.getSampleCount() <= 0;
		selectCurrent();
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = aCursor == null || aCursor.getSampleCount() <= 0;
		selectCurrent();
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = dCursor == null || dCursor.getSampleCount() <= 0;
		selectCurrent();
	}

	private long orderKey(IQTMediaCursor cursor)
	{
		// In offset mode, a cursor whose file location is negative is ordered by its time instead.
		return cursorType == 1 && cursor.getFileLoc() >= 0 ? cursor.getFileLoc() : cursor.getTimeMillis();
	}

	protected void selectCurrent()
	{
		// Checks data, then video, then audio with strict less-than, so on equal keys data wins
		// over video and video over audio; e.g. data 500, video 500, audio 400 selects audio, and
		// with audio also at 500 it selects data.
		currentType = 0;
		long best = Long.MAX_VALUE;
		if (!dAtEnd && dCursor != null && orderKey(dCursor) < best)
		{
			best = orderKey(dCursor);
			currentType = TYPE_DATA;
		}
		if (!vAtEnd && vCursor != null && orderKey(vCursor) < best)
		{
			best = orderKey(vCursor);
			currentType = TYPE_VIDEO;
		}
		// best isn't updated here because nothing is compared after audio.
		if (!aAtEnd && aCursor != null && orderKey(aCursor) < best)
			currentType = TYPE_AUDIO;
	}

	protected IQTMediaCursor currentCursor()
	{
		switch (currentType)
		{
		case TYPE_VIDEO:
			return vCursor;
		case TYPE_AUDIO:
			return aCursor;
		case TYPE_DATA:
			return dCursor;
		}
		// currentType 0 (every track at end) yields null, which the accessors below turn into
		// their fallback values.
		return null;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		// True only when every track is at end or empty.
		return currentType == 0;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	public void moveNextSample()
	{
		IQTMediaCursor cursor = currentCursor();
		if (cursor == null)
			return;
		// A false return marks only the current track at end; the other tracks continue, and
		// selectCurrent then picks the earliest remaining one.
		if (!cursor.moveNextSample())
		{
			if (currentType == TYPE_VIDEO)
				vAtEnd = true;
			else if (currentType == TYPE_AUDIO)
				aAtEnd = true;
			else
				dAtEnd = true;
		}
		selectCurrent();
	}

	public void movePrevSample()
	{
		IQTMediaCursor cursor = currentCursor();
		// Steps back only the current track and leaves every at-end flag alone, so a track already
		// at end can't rejoin this way; with all tracks at end there is no current cursor and
		// nothing moves.
		if (cursor != null)
			cursor.movePrevSample();
		selectCurrent();
	}

	public long getSample()
	{
		IQTMediaCursor cursor = currentCursor();
		// -1 means no current sample; time and size fall back to 0.
		return cursor == null ? -1 : cursor.getSample();
	}

	public long getTimeMillis()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? 0 : cursor.getTimeMillis();
	}

	public long getFileLoc()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? -1 : cursor.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? 0 : cursor.getSize();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? 0 : cursor.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor != null && cursor.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? 0 : cursor.getCTTSMillis();
	}

	public boolean containsVideo()
	{
		// These check the sample count, not the at-end flag, so they stay true after playback
		// reaches the end.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public void setVideoSample(long sample)
	{
		// A false result from moveToSample marks the track at end, which drops it from selection
		// until it is repositioned.
		vAtEnd = vCursor == null || !vCursor.moveToSample(sample);
		selectCurrent();
	}

	public void setAudioSample(long sample)
	{
		aAtEnd = aCursor == null || !aCursor.moveToSample(sample);
		selectCurrent();
	}

	public void setDataSample(long sample)
	{
		dAtEnd = dCursor == null || !dCursor.moveToSample(sample);
		selectCurrent();
	}

	public void setDataAtEnd()
	{
		// Excludes the data track from selection without moving its cursor.
		dAtEnd = true;
		selectCurrent();
	}

	public void resetVideoAtEnd()
	{
		// Recomputes the flag from whether the cursor's current sample is valid, which lets a
		// track marked at end rejoin selection.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
		selectCurrent();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = dCursor == null || !dCursor.isSampleValid(dCursor.getSample());
		selectCurrent();
	}

	public long videoFindKeySample(long sample, int direction)
	{
		// Per-track lookups return -1 for missing samples and 0 for missing times, as the
		// accessors above do.
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor cursor = currentCursor();
		return cursor == null ? 0 : cursor.getTimeScaled(scale);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public boolean isAtAudioEnd()
	{
		return aAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return vAtEnd;
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Saves each track's sample and at-end flag; an absent track records sample -1.
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.vAtEnd = vAtEnd;
		position.aAtEnd = aAtEnd;
		position.dAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// moveToSample's results are ignored here; the saved flags, not the moves, decide which
		// tracks are at end.
		if (vCursor != null)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null)
			dCursor.moveToSample(position.dataSample);
		// A missing cursor always counts as at end, whatever the saved flag says.
		vAtEnd = position.vAtEnd || vCursor == null;
		aAtEnd = position.aAtEnd || aCursor == null;
		dAtEnd = position.dAtEnd || dCursor == null;
		selectCurrent();
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		// With every flag set and currentType 0, isAtEnd is true and the current-sample accessors
		// return their fallbacks after close.
		vAtEnd = aAtEnd = dAtEnd = true;
		currentType = 0;
	}
}
