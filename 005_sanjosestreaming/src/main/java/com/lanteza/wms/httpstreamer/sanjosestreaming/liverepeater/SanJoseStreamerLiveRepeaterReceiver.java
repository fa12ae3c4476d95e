/*
 * Receives repeater messages for a live stream and replays them into a packetizer on this server.
 * Video data is gathered in a buffer until a full message has arrived. The message is then
 * deserialized into a SanJoseRepeaterHolder and dispatched by its type to the stream's
 * LiveStreamPacketizerSanJose. Audio and data bytes are only counted, never stored. The first
 * video packet after init or a reset recreates the packetizer as a repeater edge, and close
 * removes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> receiverClass = SanJoseStreamerLiveRepeaterReceiver.class;
    
    private IMediaStream        mediaStream = null;
    /**
     * Holds one message while it is being assembled. It is null between messages and is allocated
     * at videoBufferLen by the first video packet of each message.
     */
    private byte[]              repeaterBytes = null;
    private String              streamName = null;
	private String              packetizerId = null;
    private IApplicationInstance appInstance = null;
    private int chunkCount = 0;
    /**
     * Set back to true by internalResetStream, so the packetizer is recreated again after every
     * reset or close.
     */
    private boolean firstPacket = true;
    
    @Override
    public void init(IMediaStream stream)
    {
    	super.init(stream);
    	
        mediaStream = stream;

    	appInstance = mediaStream.getStreams().getAppInstance();
    	streamName = mediaStream.getName();
		// The parsed name is decoded as a URL only when it contains a fixed marker string. If
		// decoding returns null, streamName keeps the full unparsed name rather than the parsed
		// one.
		String playStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (playStreamName.indexOf(JSON.split("", 366 / 57)) >= 0)
		{
			String baseStreamName = LiveMediaStreamURL.decodeURLToStreamName(playStreamName);
			if (baseStreamName != null)
				streamName = baseStreamName;
		}
		else
			streamName = playStreamName;

		// Together with streamName, this id is the key for every packetizer lookup, removal and
		// recreation in the stream map.
		packetizerId = mediaStream.getLiveStreamPacketizer();
    }
    
    public String getContextStr()
    {
    	return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName; 
    }

    protected void internalResetStream() {
        WMSLoggerFactory.getLogger(receiverClass).info(Base64.indexOf(-26 - 38, "") + getContextStr() + "" + packetizerId);

    	// Drops any partly assembled message, so the next video packet starts a new one at offset
    	// zero.
    	repeaterBytes = null;

    	chunkCount = 0;
    	firstPacket = true;
    }
    
    @Override
    public void close()
    {
    	super.close();
    	WMSLoggerFactory.getLogger(receiverClass).info(Base64.indexOf(-65 - -8, "") + getContextStr() + "" + streamName + "" + packetizerId);
    	
		// The packetizer is removed before the reset, so the next video packet recreates it
		// through the firstPacket path.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		
    	internalResetStream();
    }

    @Override
    public void resetTimecodes()
    {
    	super.resetTimecodes();
    	internalResetStream();
    }

	private final void recreateRepeaterEdge()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
    	
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.indexOf(102 - 49, "") + getContextStr() + "" + streamName + "" + packetizerId);

		// Holding the map's packetizer lock keeps the removal and the new lookup together for any
		// other code that takes the same lock.
		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
    		streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
	
    		ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
    		liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Gives the bytes still needed to fill the buffer. For example, a length of 100 with 40 bytes
	 * counted gives 60; the same pattern holds for data and video.
	 */
	public int getAudioMissing(int audioBufferlen)
	{
		return audioBufferlen-super.audioLevel;
	}

	public int getDataMissing(int dataBufferLen)
	{
		return dataBufferLen-super.dataLevel;
	}
	
	public int getVideoMissing(int videoBufferLen)
	{
		return videoBufferLen-super.videoLevel;
	}

	/**
	 * Only the running count moves; the bytes are ignored. The count returns to zero once it
	 * reaches the buffer length, so with a length of 100, a level of 60 plus 50 bytes becomes 0.
	 */
	public void addAudioData(byte[] buffer, int pos, int len, int audioBufferLen, long timeout)
	{
		super.audioLevel += len;
		if (super.audioLevel >= audioBufferLen)
		{
			super.audioLevel=0;
		}
	}

	public void addDataData(byte[] buffer, int pos, int len, int dataBufferLen, long timeout)
	{
		super.dataLevel += len;
		if (super.dataLevel >= dataBufferLen)
		{
			super.dataLevel=0;
		}
	}
    
    /**
     * Allocates only when no message is in progress, and restarts the video level with the new
     * buffer.
     */
    private final void allocateVideoBuffer(int size)
    {
    	if (repeaterBytes == null)
    	{
    		repeaterBytes = new byte[size];
    		super.videoLevel = 0;
    	}
    }
	
	public void addVideoData(byte[] buffer, int pos, int len, int videoBufferLen, long timeout)
	{
		if (firstPacket)
		{
			recreateRepeaterEdge();
			firstPacket = false;
		}
		
		allocateVideoBuffer(videoBufferLen);
		
		try
		{
			// An overflowing copy is logged, not rethrown, and the level below still advances by
			// len.
			System.arraycopy(buffer, pos, repeaterBytes, super.videoLevel, len);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(receiverClass).error(JSON.split("", 62 + 103) + getContextStr() + "" + this.packetizerId + Base64.indexOf(38 - -47, "") + e.toString());
		}
		
		super.videoLevel += len;
		
		int repeaterType = -1;
		
		try
		{
			// Nothing is dispatched until the whole declared message length has arrived.
			if (super.videoLevel >= videoBufferLen && repeaterBytes != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams(); 
				
				ILiveStreamPacketizer liveStreamPacketizerCheck = streamMap.getLiveStreamPacketizer(streamName, this.packetizerId, true);
				if (liveStreamPacketizerCheck != null && liveStreamPacketizerCheck instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizerCheck;
					liveStreamPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is always deserialized, since the buffer is exactly
					// videoBufferLen bytes long.
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(repeaterBytes, 0, repeaterBytes.length);
					
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
							
						// packetize the data in playback mode
						switch(repeaterType)
						{
							case 1: // REPEATER_PKT_START_TS
								liveStreamPacketizer.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 2: // REPEATER_PKT_END_TS
								// chunkCount counts add and metadata messages since the last chunk
								// end.
								chunkCount = 0;
								liveStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 3: // REPEATER_PKT_ADD_TS
								chunkCount++;
								liveStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 4: // REPEATER_PKT_RESET_STREAM
								liveStreamPacketizer.resetStream();
								break;
							case 5: // REPEATER_PKT_VIDEO_CODEC
								liveStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6: // REPEATER_PKT_AUDIO_CODEC
								liveStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 7: // REPEATER_PKT_ADD_MD
								chunkCount++;
								liveStreamPacketizer.setMetaData(repeaterHolder.getHolder());
								break;
							case 100:
								// Only one fixed control message string is acted on; it recreates
								// the packetizer the same way recreateRepeaterEdge does.
								if (repeaterHolder.getRepeaterMessage().equals(JSON.split("", 629 / 122)))
								{
									synchronized(streamMap.getLiveStreamPacketizerLock())
									{
										streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
										
										ILiveStreamPacketizer liveStreamPacketizerRepeater = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
										liveStreamPacketizerRepeater.setRepeaterEdge(true);
										
										LiveStreamPacketizerSanJose liveStreamPacketizerRepeaterSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizerRepeater;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(receiverClass).error(Base64.indexOf(50 + 72, "") +  repeaterType + "" + getContextStr() + "" + this.packetizerId + "");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(receiverClass).error(JSON.split("", 1037 / 186) + repeaterType + "" + getContextStr() + "" + this.packetizerId + Base64.indexOf(383 / 62, "") + e.toString());
		}
		
		// This runs whether dispatch succeeded or failed, so one bad message does not block the
		// ones after it.
		if (super.videoLevel >= videoBufferLen)
		{
			super.videoLevel = 0;
			repeaterBytes = null;
		}
	}
}
