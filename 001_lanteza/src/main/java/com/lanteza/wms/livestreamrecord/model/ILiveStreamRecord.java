/*
 * Contract for recording one live stream to files, either as a single file or cut into segments by
 * schedule, size or duration. An implementation is bound to an application instance through init
 * and started through one of the startRecording overloads. File names come from a pluggable file
 * version delegate, which reads back the base path, stream name, segment number, start time and
 * versioning flag exposed here. Listeners can be added and removed to follow the recording.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	/**
	 * Values reported by getSplitType, naming which segmenting mode is active.
	 */
	public static final int SPLIT_TYPE_NONE = 0;
	public static final int SPLIT_TYPE_BY_SCHEDULE = 1;
	public static final int SPLIT_TYPE_BY_SIZE = 2;
	public static final int SPLIT_TYPE_BY_DURATION = 3;

	/**
	 * Values for the splitOnDiscontinuity argument of the five-argument startRecording.
	 */
	public static final int SPLIT_ON_DISCONTINUITY_DEFAULT = 0;
	public static final int SPLIT_ON_DISCONTINUITY_ALWAYS = 1;
	public static final int SPLIT_ON_DISCONTINUITY_NEVER = 2;

	public void init(IApplicationInstance appInstance);

	public void startRecording(IMediaStream stream, boolean isAppend);

	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend);

	public String getFilePath();

	public void setFilePath(String filePath);

	public boolean isStartOnKeyFrame();

	public void setStartOnKeyFrame(boolean isStartOnKeyFrame);

	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend, Map<String, Object> extendedParams);

	public void startRecording(IMediaStream stream, String recordPath, boolean isAppend, Map<String, Object> extendedParams, int splitOnDiscontinuity);

	/**
	 * The size argument is named in kilobytes and the duration argument in milliseconds, matching
	 * the parameters of setSegmentSize and setSegmentDuration.
	 */
	public void startRecordingSegmentBySize(IMediaStream stream, String recordPath, Map<String, Object> extendedParams, long segmentSizeKB);

	public void startRecordingSegmentByDuration(IMediaStream stream, String recordPath, Map<String, Object> extendedParams, long segmentDurationMS);

	/**
	 * The schedule is given as text, the same form that createSegmentSchedule turns into a
	 * CrontabEvent with a handler.
	 */
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordPath, Map<String, Object> extendedParams, String segmentSchedule);

	public void stopRecording();

	public void onPublish();

	public void onUnPublish();

	public void workStop();

	public void work();

	public boolean isRecordData();

	public void setRecordData(boolean recordData);

	public boolean isVersionFile();

	public void setVersionFile(boolean isVersionFile);

	public boolean isAppendFile();

	public void setAppendFile(boolean appendFile);

	public Object getWriteLock();

	public boolean isMoveFirstVideoFrameToZero();

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);

	/**
	 * The delegate set here decides each file's name; LiveStreamRecordFileVersionDelegate and
	 * LiveStreamRecordSimpleFileVersionDelegate both implement it.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate);

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	
	public void splitRecordingNow();
	
	public int getSplitType();
	
	public long getSegmentSize();

	public long getSegmentDuration();

	public long getCurrentSize();

	public long getCurrentDuration();
	
	public void setSegmentSize(long segmentSizeKB);

	public void setSegmentDuration(long segmentDurationMS);

	/**
	 * Both delegates start from the base path: one builds a templated name in the base file's
	 * parent directory, and the other passes the path to FileUtils.versionFile.
	 */
	public String getBaseFilePath();

	public void setBaseFilePath(String baseFilePath);

	public CrontabEvent createSegmentSchedule(String segmentSchedule, ICrontabEventHandler handler, boolean debugLog);

	public String getCurrentFile();

	public CrontabEvent getSegmentSchedule();

	public String getStreamName();

	public int getSegmentNumber();

	public DateTime getStartTime();
	
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);

	public boolean removeListener(ILiveStreamRecordNotify listener);
}
