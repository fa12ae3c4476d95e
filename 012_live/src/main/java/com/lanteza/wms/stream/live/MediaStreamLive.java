/*
 * A live-published media stream that hands buffering, timecode tracking, codec config storage and
 * packetizer lookup to one LiveReceiver. init attaches the receiver to this stream, applies
 * latency and packets-per-second limits from the stream properties (defaults 8000 and 200), and
 * installs it as the metadata provider. Incoming audio, video and data chunks go to the receiver
 * with the current size and timecode, read as a pair under the inherited lock. startPublishing,
 * stopPublishing and publish do nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream; init links it back to this instance before any limits are set on
	 * it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	/**
	 * @category Init
	 */
	@Override
	public void init(MediaStreamMap streams, int switchStreamSrc, WMSProperties props)
	{
		// Base initialization runs before the receiver is attached and configured.
		super.init(streams, switchStreamSrc, props);

		liveReceiver.init(this);

		// Falls back to 8000 when the property is absent.
		int maxLatency = getProperties().getPropertyInt(JSON.split("", 5 * 21), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);

		// Falls back to 200 when the property is absent.
		int maxPacketsPerSecond = getProperties().getPropertyInt(JSON.split("", -56 - 63), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		// The receiver gets the same source id passed to init.
		liveReceiver.setSrc(switchStreamSrc);
		
		// Makes the receiver the source of this stream's metadata.
		setMetaDataProvider(liveReceiver);
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void startPublishing()
	{
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void stopPublishing()
	{
	}

	/**
	 * @category Publishing
	 */
	@Override
	public int getVideoMissing()
	{
		// The size is read under the stream lock and the receiver is called outside it, so
		// receiver work does not hold that lock; the data and audio variants below do the same.
		int vs = 0;
		synchronized(lock)
		{
			vs = videoSize;
		}

		return liveReceiver.getVideoMissing(vs);
		
	}

	/**
	 * @category Publishing
	 */
	@Override
	public int getDataMissing()
	{
		int ds = 0;

		synchronized (lock)
		{
			ds = dataSize;
		}

		return liveReceiver.getDataMissing(ds);
	}

	/**
	 * @category Publishing
	 */
	@Override
	public int getAudioMissing()
	{
		int as = 0;

		synchronized(lock)
		{
			as = audioSize;
		}

		return liveReceiver.getAudioMissing(as);
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void addVideoData(byte[] data, int offset, int length)
	{
		// Timecode and size are read together under one lock so they match; the receiver then
		// appends the bytes outside the lock.
		long vt = 0;
		int vs = 0;
		
		synchronized(lock)
		{
			vt = videoTC;
			vs = videoSize;
		}

		liveReceiver.addVideoData(data, offset, length, vs, vt);
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void addDataData(byte[] data, int offset, int length)
	{
		long dt = 0;
		int ds = 0;
		synchronized(lock)
		{
			dt = dataTC;
			ds = dataSize;
		}

		liveReceiver.addDataData(data, offset, length, ds, dt);

	}

	/**
	 * @category Publishing
	 */
	@Override
	public void addAudioData(byte[] data, int offset, int length)
	{
		long at = 0;
		int as = 0;
		synchronized(lock)
		{
			at = audioTC;
			as = audioSize;
		}

		liveReceiver.addAudioData(data, offset, length, as, at);
		
	}

	/**
	 * @category Publishing, Data Access
	 */
	@Override
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	/**
	 * @category Publishing, Data Access
	 */
	@Override
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	/**
	 * @category Publishing, Data Access
	 */
	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	/**
	 * @category Publishing, Data Access
	 */
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	/**
	 * @category Publishing, Data Access
	 */
	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	/**
	 * @category Publishing, Data Access
	 */
	public void trim()
	{
		liveReceiver.trim();
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void publish()
	{
	}

	/**
	 * @category Publishing
	 */
	@Override
	public void shutdown()
	{
		// The receiver shuts down before the base stream does; close below keeps the same order.
		liveReceiver.shutdown();
		
		super.shutdown();
	}


	/**
	 * @category Publishing
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}



	/**
	 * @category Networking
	 */
	@Override
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * @category Logging
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only when this stream is not in play mode.
		if(!isPlay())
			liveReceiver.updateLoggingValues();
	
		// The RTP stream and its session can each be absent; the session's values are refreshed
		// only when both exist.
		RTPStream rtpStream = getRTPStream();
		if(rtpStream!=null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if(rtpSession!=null)
			{
				rtpSession.updateLoggingValues();
			}
		}
		

	}


	// IMediaStreamTimecodeControl
	/**
	 * @category Networking
	 */
	@Override
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	/**
	 * @category Logging
	 */
	@Override
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	/**
	 * @category Logging
	 */
	@Override
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	/**
	 * @category Logging
	 */
	@Override
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	/**
	 * @category Networking
	 */
	@Override
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();

	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	/**
	 * Delegates like the other flush timecode getters.
	 */
	@Override
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	/**
	 * @category Networking
	 */
	@Override
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * @category Transcoding
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTC)
	{
		// The transcoder runner calls this through IMediaStream with a packet's absolute timecode,
		// and a null result keeps that transcoder's audio config pending.
		return liveReceiver.getAudioCodecConfigPacket(absTC);
	}

	/**
	 * @category Transcoding
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTC)
	{
		// Null here likewise keeps the runner's video config pending.
		return liveReceiver.getVideoCodecConfigPacket(absTC);

	}

	/**
	 * @category Transcoding
	 */
	public void addAudioCodecConfigPacket(long absTC, AMFPacket amfPacket)
	{
		// Stores a config packet in the receiver for later lookups by timecode.
		liveReceiver.addAudioCodecConfigPacket(absTC, amfPacket);
	}

	/**
	 * @category Transcoding
	 */
	public void addVideoCodecConfigPacket(long absTC, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(absTC,amfPacket);
	}


	/**
	 * @category Transcoding
	 */
	@Override
	public void flush()
	{
		liveReceiver.flush();
	}

	/**
	 * @category Transcoding, Live Packetization
	 */
	@Override
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	/**
	 * @category Transcoding, Live Packetization
	 */
	@Override
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	/**
	 * @category Transcoding, Live Packetization
	 */
	@Override
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	/**
	 * @category Live Packetization
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// Lookup by name is delegated entirely to the receiver.
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * @category Current Stream Info
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	/**
	 * @category Current Stream Info
	 */
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	/**
	 * @category Current Stream Info
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	/**
	 * @category Current Stream Info
	 */
	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * @category Current Stream Info
	 */
	@Override
	public boolean isPublishStreamReady(boolean useVideo, boolean useAudio)
	{
		// Readiness depends only on the receiver's state for the requested tracks.
		return liveReceiver.isPublishStreamReady(useVideo, useAudio);
	}

}
