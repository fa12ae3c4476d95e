/*
 * Holds player state shared by concrete players: the parent stream, the application's stream map,
 * a buffer time, and the packetizer and repeater names for live repeating. Subclasses supply the
 * play logic.
 */
package com.lanteza.wms.stream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Must run before a subclass uses parent or streams, because both stay null until then.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		this.liveStreamPacketizer = streamPacketizer;
		this.liveStreamRepeater = streamRepeater;
	}
}
