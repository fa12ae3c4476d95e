/*
 * Receives a live stream whose video track carries serialized repeater records, and replays each
 * record into the stream's LiveStreamPacketizerSmoothStreaming. Video chunks are copied into a
 * buffer until a record is complete. The record is then deserialized as a
 * SmoothStreamingRepeaterHolder and routed by its types to fragment start, packet, header, end or
 * clear calls, or to key-info and packetizer-reset handling. Audio and data chunks only move their
 * fill levels. The first video chunk after init, close or resetTimecodes recreates the packetizer
 * flagged as a repeater edge, and close removes it from the stream map.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the video record being assembled; it is allocated lazily at the record's full size and
	 * dropped once the record has been processed.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	/**
	 * Read from the stream in init; together with streamName it is the key for the packetizer in
	 * the stream map.
	 */
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int frameCount = 0;
	/**
	 * True until the first video chunk has reset the packetizer; internalResetStream sets it again
	 * so the next chunk repeats that reset.
	 */
	private boolean firstPacket = true;

	@Override
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);

		this.mediaStream = mediaStream;
		this.appInstance = mediaStream.getStreams().getAppInstance();
		this.streamName = this.mediaStream.getName();
		// The raw name is parsed as an id string. If its name part contains the marker substring,
		// it is decoded from URL form, and the raw stream name is kept when decoding returns null.
		// Otherwise the parsed name is used directly.
		String name = MediaCasterItem.parseIdString(this.streamName).getName();
		if (name.indexOf(Base64.indexOf(4+75, "")) >= 0)
		{
			String resolvedStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (resolvedStreamName != null)
				this.streamName = resolvedStreamName;
		}
		else
		{
			this.streamName = name;
		}

		this.packetizerId = this.mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Builds a log prefix from the application name, the instance name and the resolved stream
		// name.
		return this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
	}	

	/**
	 * Drops any partly assembled video record and rearms the first-packet reset; the registered
	 * packetizer itself is left in place.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 43+38) + getContextStr() + "" + this.packetizerId);

		this.videoBuffer = null;
		this.frameCount = 0;
		this.firstPacket = true;
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(108+82, "") + getContextStr() + "" + this.streamName + "" + this.packetizerId);

		// Removal uses the resolved streamName, the same key that addVideoData uses to look up the
		// packetizer.
		mediaStream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}


	/**
	 * Replaces whatever packetizer is registered under this stream and id with a fresh one marked
	 * as a repeater edge. The remove and the re-create happen inside the map's packetizer lock, so
	 * they form one step for any code that takes the same lock.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap sm = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 42+115) + getContextStr() + "" + streamName + "" + packetizerId);
		
		synchronized (sm.getLiveStreamPacketizerLock())
		{		
			sm.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = (ILiveStreamPacketizer)sm.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to fill a buffer of the given size, using the inherited audio
	 * level; for example, size 1000 with level 600 gives 400.
	 */
	public int getAudioMissing(int audioBufferSize)
	{
		return audioBufferSize - this.audioLevel;
	}
	
	/**
	 * Same calculation as getAudioMissing, using the inherited data level.
	 */
	public int getDataMissing(int dataBufferSize)
	{
		return dataBufferSize - this.dataLevel;
	}
	
	/**
	 * Same calculation, using the video level that addVideoData advances and resets.
	 */
	public int getVideoMissing(int videoBufferSize)
	{
		return videoBufferSize - this.videoLevel;
	}
	
	/**
	 * Audio content is not kept. Only the inherited level advances, and it returns to 0 once it
	 * reaches audioBufferMax; with max 1000, chunks of 600 and 400 leave it at 0.
	 */
	public void addAudioData(byte[] audioBuffer, int audioBufferSeq, int audioBufferSize, int audioBufferMax, long audioBufferTime)
	{
		this.audioLevel += audioBufferSize;
		if (this.audioLevel >= audioBufferMax)
		{
			this.audioLevel = 0;
		}
	}

	/**
	 * Level-only bookkeeping like addAudioData, applied to the data track.
	 */
	public void addDataData(byte[] dataBuffer, int dataBufferSeq, int dataBufferSize, int dataBufferMax, long dataBufferTime)
	{
		this.dataLevel += dataBufferSize;
		if (this.dataLevel >= dataBufferMax)
		{
			this.dataLevel = 0;
		}
	}
	
	/**
	 * Allocates only when no record is in progress, so every later chunk of a record reuses the
	 * buffer sized by the first call's videoBufferMax.
	 */
	private final void allocateVideoBuffer(int videoBufferMax)
	{
		if (this.videoBuffer == null)
		{
			this.videoBuffer = new byte[videoBufferMax];
			this.videoLevel = 0;
		}
	}

	/**
	 * Assembles one serialized record from successive chunks and processes it when the buffer is
	 * full. With videoBufferMax 1000 and chunks of 400, 400 and 200, the level goes 400, 800,
	 * 1000, and only the third call deserializes and dispatches.
	 */
	public void addVideoData(byte[] videoBuffer, int videoBufferSeq, int videoBufferSize, int videoBufferMax, long videoBufferTime)
	{
		if (this.firstPacket)
		{
			resetRepeaterEdge();
			firstPacket = false;
		}
		
		allocateVideoBuffer(videoBufferMax);

		try
		{
			// videoBufferSeq is the read offset into the incoming chunk and videoLevel is the
			// write offset. A failed copy is logged, and the level below still advances by
			// videoBufferSize.
			System.arraycopy(videoBuffer, videoBufferSeq, this.videoBuffer, this.videoLevel, videoBufferSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 711/207) + getContextStr() + "" + packetizerId + JSON.split("", 124+68) + e.toString());
		}
		this.videoLevel += videoBufferSize;
		
		// Stays -1 when no holder is decoded, and the failure log below reports that value.
		int type = -1;
		try
		{
			if (this.videoLevel >= videoBufferMax && this.videoBuffer != null)
			{
				MediaStreamMap sm = mediaStream.getStreams();

				ILiveStreamPacketizer streamPacketizer = (ILiveStreamPacketizer)sm.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming smoothStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
					
					// Marks the packetizer active at the current wall-clock time for each complete
					// record, before decoding it.
					smoothStreamPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is decoded from offset 0. A null holder skips dispatch, but
					// the buffer is still released below.
					SmoothStreamingRepeaterHolder smoothStreamRepeaterHolder = SmoothStreamingRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length);
					if (smoothStreamRepeaterHolder != null)
					{
						type = smoothStreamRepeaterHolder.getRepeaterType();	
						// Repeater type 100 is a control record. When its message matches the
						// expected text, the packetizer is recreated as a repeater edge, using the
						// same steps as resetRepeaterEdge.
						if (type == 100)
						{
							String repeaterMessage = smoothStreamRepeaterHolder.getRepeaterMessage();
							if (repeaterMessage.equals(Base64.indexOf(20+38, "")))
							{
								synchronized (sm.getLiveStreamPacketizerLock())
								{
									sm.removeLiveStreamPacketizer(streamName, packetizerId);
									streamPacketizer = (ILiveStreamPacketizer)sm.getLiveStreamPacketizer(streamName, packetizerId, true);
									streamPacketizer.setRepeaterEdge(true);
									// The local reference is switched to the new instance, which
									// is cast to the same packetizer class.
									smoothStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
								}
							}
						}
						else if (type == 6)
						{
							// Repeater type 6 carries key information for the packetizer and is
							// handled whatever the holder's own type is.
							smoothStreamPacketizer.setPlayReadKeyInfo(smoothStreamRepeaterHolder.getPlayReadyKeyInfo());
						}
						else if (smoothStreamRepeaterHolder.getType() == 9)
						{
							switch (type)
							{
								case 1:
									smoothStreamPacketizer.startFragmentVideo(smoothStreamRepeaterHolder.getStartTime());
									break;
								case 2:
								{
									smoothStreamPacketizer.addFragmentVideoMediaPacket(smoothStreamRepeaterHolder.getStartTime(), smoothStreamRepeaterHolder.getMediaPacket());
									break;
								}
								case 3:
								{
									smoothStreamPacketizer.setFragmentVideoHeader(smoothStreamRepeaterHolder.getStartTime(), smoothStreamRepeaterHolder.getFragmentHeader(),smoothStreamRepeaterHolder.getMediaInfoVideo());
									break;
								}
								case 4:
								{
									smoothStreamPacketizer.endFragmentVideo(smoothStreamRepeaterHolder.getStartTime(),smoothStreamRepeaterHolder.getEndTime());
									break;
								}
								case 5:
								{
									smoothStreamPacketizer.clearFragmentVideo();
									break;
								}
								default:
								{
									WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 56+36) + type + "" + getContextStr() + "" + packetizerId + "");
									break;
								}
							}
						}
						else if (smoothStreamRepeaterHolder.getType() == 8)
						{
							switch (type)
							{
								case 1:
									smoothStreamPacketizer.startFragmentAudio(smoothStreamRepeaterHolder.getStartTime());
									break;
								case 2:
								{
									smoothStreamPacketizer.addFragmentAudioMediaPacket(smoothStreamRepeaterHolder.getStartTime(), smoothStreamRepeaterHolder.getMediaPacket());
									break;
								}
								case 3:
								{
									smoothStreamPacketizer.setFragmentAudioHeader(smoothStreamRepeaterHolder.getStartTime(), smoothStreamRepeaterHolder.getFragmentHeader(),smoothStreamRepeaterHolder.getMediaInfoAudio());
									break;
								}
								case 4:
								{
									smoothStreamPacketizer.endFragmentAudio(smoothStreamRepeaterHolder.getStartTime(),smoothStreamRepeaterHolder.getEndTime());
									break;
								}
								case 5:
								{
									smoothStreamPacketizer.clearFragmentAudio();
									break;
								}
								default:
								{
									WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 7*43) + type + "" + getContextStr() + "" + packetizerId + "");
									break;
								}
							}							
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception from the lookup, decoding or dispatch is logged with the type reached
			// so far, and execution continues to the buffer release.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(843/180, "") + type + "" + getContextStr() + "" + packetizerId + Base64.indexOf(203/38, "") + e.toString());
		}

		// The buffer is released whether or not the record was handled, so the next chunk starts a
		// new record at offset 0 with a fresh allocation.
		if (this.videoLevel >= videoBufferMax)
		{
			this.videoLevel = 0;
			this.videoBuffer = null;
		}

	}
	
}
