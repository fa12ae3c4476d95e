/*
 * Keeps the start options of one HTTP-requested recording in a public parameter object, and the
 * recorder writing it behind synchronized access.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

/**
 * One recording asked for over HTTP: its parameters and the recorder that writes it while the stream is published.
 */
public class HTTPRecorder
{
	/**
	 * Plain public fields. By default versionFile and startOnKeyFrame are on, append and
	 * recordData are off, numbers are zero and strings are null.
	 */
	public static class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		public int format = 0;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	/**
	 * Created with the recorder, so recordParams is never null unless a caller replaces it; its
	 * fields have no locking.
	 */
	public StartRecordParameters recordParams = new StartRecordParameters();

	private ILiveStreamRecord streamRecorder = null;

	/**
	 * Synchronized with the setter, so a recorder set on one thread is seen by threads reading it
	 * later.
	 */
	public synchronized ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public synchronized void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
