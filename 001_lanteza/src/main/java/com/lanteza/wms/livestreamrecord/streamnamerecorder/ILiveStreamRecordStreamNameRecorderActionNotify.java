package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Told when a stream whose name is registered for recording is published, republished or unpublished.
 */
public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);

	/**
	 * Sent instead of a stop and a start when another stream publishes the name while it is being
	 * recorded.
	 */
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque);

	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque);
}
