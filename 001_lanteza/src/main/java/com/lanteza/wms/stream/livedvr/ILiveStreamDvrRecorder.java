/*
 * Defines a recorder that captures one live stream's packets for DVR. init sets it up with its
 * stream and recorder names, the application and its configured item. Packets then arrive through
 * handlePacket, and stop, pause and resume control the recording. startStream, resetStream and
 * shutdown bind, rebind or end it.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long nowTime);
	public void setStreamTimeout(int timeout);
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	/**
	 * Each can-record query covers one content kind: audio, video or data; setRecordData sets the
	 * data one.
	 */
	public boolean canRecordData();
	public void setRecordData(boolean recordData);
	public LicenseHolder getLicenseHolder();
}
