/*
 * For each of audio, video and data, tracks how far through the current message it is and keeps
 * none of the bytes. start…Packet zeroes a counter, add…Data adds the chunk length and zeroes the
 * counter once it reaches the message size, and get…Missing subtracts the counter from a frame
 * size. Packet queries report an empty store: zero counts, null packets, a fresh empty list, and
 * -1 for timecodes except the offset, which is 0. Latency, packet rate, source and codec ids are
 * plain stored settings. getLiveStreamPacketizer looks a packetizer up through the stream given to
 * init.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Live receiver that keeps no packets: it takes the bytes of each message and drops them.
 * Repeater receivers extend it and hand the bytes to their packetizer instead.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;

	// bytes of the current message taken so far
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	/**
	 * 8000 and 200 are only returned by their getters until a setter replaces them; no other
	 * method here reads them.
	 */
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;
	protected int src = 0;
	/**
	 * -1 until a setter stores a codec id.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public int getVideoMissing(int frameSize)
	{
		// Example: frameSize 1000 after 600 bytes counted gives 400; the result is negative if
		// frameSize is below the current count.
		return frameSize - videoLevel;
	}

	public int getDataMissing(int frameSize)
	{
		return frameSize - dataLevel;
	}

	public int getAudioMissing(int frameSize)
	{
		return frameSize - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		// Example: packetSize 1000 with chunks of 400, 400 and 200: the count goes to 400, then
		// 800, then reaches 1000 and drops to 0 for the next message. An overshoot past packetSize
		// is also reset to 0, not carried into the next message.
		videoLevel += length;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on each call, so a caller that adds to it changes nothing here.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int latency)
	{
		this.maximumLiveLatency = latency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void shutdown()
	{
	}

	public void close()
	{
		// Only the partial-message counts are cleared; latency, rate, source and codec ids survive
		// close.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// Before init there is no stream to look the packetizer up by, so this returns null.
		if (stream == null)
			return null;
		// The lookup is keyed by this stream's name plus the requested name, with the false flag
		// passed as given.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Reports ready whatever the audio and video flags ask.
		return true;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maxPacketsPerSecond;
	}
}
