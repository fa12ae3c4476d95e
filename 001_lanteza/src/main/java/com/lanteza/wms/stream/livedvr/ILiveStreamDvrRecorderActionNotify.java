/*
 * Receives notice when a DVR recorder is created and initialized, both with the stream name, and
 * when it is destroyed.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);
}
