/*
 * Passes a media stream's publish and unpublish events on to one ILiveStreamRecord; play, pause,
 * seek and stop events are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Listens on the recorded stream: a new publish reopens the recording, an unpublish closes it.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private ILiveStreamRecord liveStreamRecord = null;

	/**
	 * The recorder is not checked, so a null one fails at the first publish or unpublish event.
	 */
	public LiveStreamRecordActionNotifier(ILiveStreamRecord liveStreamRecord)
	{
		this.liveStreamRecord = liveStreamRecord;
	}

	/**
	 * The stream, name and flags are dropped; the recorder gets the call with no arguments, so
	 * each notifier serves exactly one recorder.
	 */
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		liveStreamRecord.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		liveStreamRecord.onUnPublish();
	}

	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void onPause(IMediaStream stream, boolean isPause, long location)
	{
	}

	public void onSeek(IMediaStream stream, double location)
	{
	}

	public void onStop(IMediaStream stream)
	{
	}
}
