/*
 * Declares the receiving side of a live stream. Packet data arrives through the start and add
 * calls with a packet size and timecode. Stored packets are read back as the last packet, the last
 * key frame and the play list, and trim discards older ones. The receiver also holds codec ids and
 * codec config packets, latency and packet-rate limits, a source id, and the received, sent and
 * flushed timecodes for logging.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	/**
	 * MediaStreamLiveAbstract calls these three methods with the packet size it currently holds
	 * for that kind. The result is the receiver's count for it.
	 */
	public int getVideoMissing(int frameSize);

	public int getDataMissing(int frameSize);

	public int getAudioMissing(int frameSize);

	public void startVideoPacket();

	public void startAudioPacket();

	public void startDataPacket();

	/**
	 * Each add call passes a slice of data (offset and length) together with the size of the whole
	 * packet and its timecode. Large packets can therefore arrive in several calls.
	 */
	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode);

	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode);

	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode);

	public int getPacketCount();

	public long getLastPacketTC();

	public long getFirstPacketTC();

	public AMFPacket getLastPacket();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public void trim();

	public int getMaximumLiveLatency();

	public void setMaximumLiveLatency(int latency);

	public int getSrc();

	public void setSrc(int src);

	public void shutdown();

	public void close();

	public void resetTimecodes();

	public long getMaxTimecode();

	public long getTimecodeOffset();

	public void updateLoggingValues();

	public long getLastReceivedAudioTC();

	public long getLastReceivedVideoTC();

	public long getLastReceivedDataTC();

	public long getLastSentAudioTC();

	public long getLastSentVideoTC();

	public long getLastSentDataTC();

	public long getLastFlushAudioTC();

	public long getLastFlushVideoTC();

	public long getLastFlushDataTC();

	public long getLastFlushTimecode();

	public long getLastFlushRTTimecode();

	public long getLastFlushTime();

	/**
	 * Codec config packets are stored and looked up by timecode, one set for audio and one for
	 * video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public void flush();

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public int getVideoCodecId();

	public int getAudioCodecId();

	public void setVideoCodecId(int videoCodecId);

	public void setAudioCodecId(int audioCodecId);

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);

	public int getMaximumPacketsPerSecond();

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
}
