package com.lanteza.wms.livestreamrecord.model;

/**
 * Runs on the thread pool when the segment schedule fires: the recorder starts a new segment at the next key frame.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord liveStreamRecord = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord liveStreamRecord)
	{
		this.liveStreamRecord = liveStreamRecord;
	}

	public void run()
	{
		liveStreamRecord.splitRecordingNow();
	}
}
