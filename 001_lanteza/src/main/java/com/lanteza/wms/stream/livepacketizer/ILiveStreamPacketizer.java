/*
 * Defines a per-stream live packetizer. init sets it up with its stream and packetizer names, the
 * application and its configured item. Packets then arrive through handlePacket, and startStream
 * and resetStream bind or rebind its source stream until shutdown.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long curTime);
	public void setStreamTimeout(int timeoutVal);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	/**
	 * The three flags tell which content kinds the packetizer handles: audio, video and data.
	 */
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
