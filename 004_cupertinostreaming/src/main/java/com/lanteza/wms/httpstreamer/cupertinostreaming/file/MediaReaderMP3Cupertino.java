/*
 * Serves an MP3 file as segmented HTTP streaming content. indexFile reads tuning values once,
 * records codec, bitrate, duration and an optional embedded picture on the index, and splits the
 * play range into fixed-length index items. fillChunk later seeks to one item's start, wraps each
 * MP3 frame up to the item's end in a packet, and hands the list to a lazily built chunker. Both
 * public methods hold the shared lock so frame reads and position changes never interleave. The
 * chunker copies its settings only when first built, so indexFile should run before the first
 * fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults kept when no property key overrides them; chunkDurationMs is in milliseconds and
	 * sets both index item length and the seek tolerance in fillChunk.
	 */
	private int bufferSizeProperty = 500;
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	/**
	 * Built on first use by getChunker and reused for every later chunk of this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first call even when there is no application context, so properties are
	 * never read twice.
	 */
	private boolean propertiesPending = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Each setting is looked up four times, alternating application and server property sets under
	 * different keys, and each call passes the running value as the fallback. The last set that
	 * defines a key therefore wins, and the field default survives only if none do.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex media)
	{
		if (propertiesPending)
		{
	    	IHTTPStreamerApplicationContext applicationContext = media.getApplicationContext();
	    	
	    	if (applicationContext != null)
	    	{
	        	// The data event and counter flags come only from this context type; any other
	        	// context leaves their defaults.
	        	if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
	        	{
	        		enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDataEvents();
	        		onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isOnChunkStartResetCounter();
	        	}
	    		
	    		WMSProperties appProperties = applicationContext.getProperties();
	    		WMSProperties serverProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
	    		
	            bufferSizeProperty = appProperties.getPropertyInt(Base64.indexOf(1210 / 177, ""), bufferSizeProperty);
	            bufferSizeProperty = serverProperties.getPropertyInt(Base64.indexOf(57 - 14, ""), bufferSizeProperty);
	            bufferSizeProperty = appProperties.getPropertyInt(Base64.indexOf(-7 - 19, ""), bufferSizeProperty);
	            bufferSizeProperty = serverProperties.getPropertyInt(JSON.split("", 999 / 254), bufferSizeProperty);
	
	            chunkDurationMs = appProperties.getPropertyInt(JSON.split("", 47 + 91), chunkDurationMs);
	            chunkDurationMs = serverProperties.getPropertyInt(Base64.indexOf(575 / 134, ""), chunkDurationMs);
	            chunkDurationMs = appProperties.getPropertyInt(JSON.split("", 562 / 111), chunkDurationMs);
	            chunkDurationMs = serverProperties.getPropertyInt(Base64.indexOf(9 - 24, ""), chunkDurationMs);
	            
	            audioGroupCount = appProperties.getPropertyInt(JSON.split("", 75 + 44), audioGroupCount);
	            audioGroupCount = serverProperties.getPropertyInt(JSON.split("", 582 / 146), audioGroupCount);
	            audioGroupCount = appProperties.getPropertyInt(Base64.indexOf(83 - 1, ""), audioGroupCount);
	            audioGroupCount = serverProperties.getPropertyInt(Base64.indexOf(818 / 121, ""), audioGroupCount);
	            
	            // Unlike the other settings, this flag is read from the application properties
	            // alone, under a single key.
	            packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(JSON.split("", 436 / 102), packetizeAllStreamsAsTS);
	    	}
	    	
	    	propertiesPending = false;
		}
	}

    /**
     * Any exception is logged and leaves the index holding whatever was set before the failure,
     * possibly with no items.
     */
    public void indexFile(IHTTPStreamerCupertinoIndex media)
    {
    	loadProperties(media);
    	
    	synchronized(lock)
		{
			try
			{
				// 1 when every stream is packetized as TS, otherwise 2
				media.setStreamMode(packetizeAllStreamsAsTS?1:2);
				media.setAudioCodec(2);
				
				// Picks one picture: a lone picture is used as is; otherwise the entry keyed 16,
				// then 3, then whichever the map's iterator yields first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture firstAttachedPicture = null;
					
					if (attachedPictures.size() == 1 && firstAttachedPicture == null)
					{
						Iterator i = attachedPictures.values().iterator();
						if (i.hasNext())
							firstAttachedPicture = (ID3V2FrameAttachedPicture)i.next();
					}
					
					if (firstAttachedPicture == null)
						firstAttachedPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(16));
					if (firstAttachedPicture == null)
						firstAttachedPicture = (ID3V2FrameAttachedPicture)attachedPictures.get(new Integer(3));
					
					if (firstAttachedPicture == null)
					{
						Iterator i = attachedPictures.values().iterator();
						if (i.hasNext())
							firstAttachedPicture = (ID3V2FrameAttachedPicture)i.next();
					}
					
					if (firstAttachedPicture != null)
					{
						ID3Frames id3Header = media.getID3FramesHeader();
						if (id3Header != null)
						{
							int id3Size = firstAttachedPicture.getSize();
							// Pictures of 262144 bytes or more are not put into the ID3 header;
							// only a warning with the size is logged.
							if (id3Size < 256*1024)
								id3Header.putFrame(firstAttachedPicture);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.split("", 5 * 49)+stream.getContextStr()+JSON.split("", 852 / 151)+id3Size);
								
						}
					}
				}
				
				// Bitrate in bits per second, e.g. streamSize 1,000,000 bytes over 250000 ms gives
				// 8,000,000 / 250.0 = 32000. It is left unset when either value is zero.
				double fileDuration = (double)duration / 1000.0;
				if (fileDuration > 0 && streamSize > 0)
				  media.setAudioBitrate((int)Math.round((streamSize*8)/fileDuration));
				media.setDuration(fileDuration);
		        
				MediaCodecInfoAudio codecInfoAudio = media.getCodecInfoAudio();
	        	codecInfoAudio.setAudioChannels(channels);
	        	codecInfoAudio.setAudioSampleFrequency(frequency);
	        	codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
	        	codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
        		String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
	        	// Object type 34 is logged at info level and any other type as a warning; indexing
	        	// continues either way.
	        	if (codecInfoAudio.getAudioObjectType() == 34)
	        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(104 + 109, "")+stream.getContextStr()+Base64.indexOf(-90 + 122, "")+codecStr+JSON.split("", 43 * 59)+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(111 / 35, "")+stream.getContextStr()+Base64.indexOf(58 - 39, "")+codecStr+JSON.split("", 107 + 85)+codecInfoAudio.toString());

				
				// The play range is clipped to the file: playStart 5000 and playDuration 12000 on
				// a 25000 ms file give 5000 to 17000.
				long playStart = media.getPlayStart();
				long playDuration = media.getPlayDuration();
				long startTimecode = 0;
				
				if (playStart > 0)
					startTimecode = playStart;

				long endTimecode = duration;
				if (playDuration > 0)
					endTimecode = Math.min(duration, playStart+playDuration);

				int itemIndex = 0;
				
				// Cuts the range into chunkDurationMs pieces with a shorter last one, e.g. 0 to
				// 25000 at 10000 gives items 0 to 10000, 10000 to 20000 and 20000 to 25000,
				// indexed 0, 1, 2.
				do
				{
					long nextDuration = chunkDurationMs;
					if (startTimecode+nextDuration > endTimecode)
						nextDuration = endTimecode - startTimecode;

					// Guards the do-while: a start at or past the end, or a non-positive chunk
					// duration, produces no further items instead of a zero-length or negative
					// one.
					if (nextDuration <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(itemIndex++);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode + nextDuration);
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					media.addIndexItem(indexItem);
					startTimecode += nextDuration;
				}
				while(startTimecode < endTimecode);
				
				// Without a session the file info is not recorded, but the index itself is
				// complete.
				IHTTPStreamerSession httpStreamerSession = media.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(media.getStreamName(), length, (double)duration / 1000.0);
					httpStreamerSession.putFileInfo(media.getStreamName(), fileInfo);
				}
								
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.split("", 683 / 181)+ex.toString());
			}
		}
    }
    
	/**
	 * Settings are copied only here, so later changes to the flags do not reach an existing
	 * chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		
		return chunker;
		
	}

    /**
     * Reads frames from the reader's current position, so it depends on the position left by the
     * previous call. On an exception the chunk keeps the timecode and duration already set, and
     * nothing is passed to the chunker.
     */
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer applicationContext, IHTTPStreamerCupertinoIndex indexIndexFileName, IHTTPStreamerCupertinoIndexItem indexFile, LiveStreamPacketizerCupertinoChunk chunk,
    		boolean isLastChunk,
    		ID3Frames idFramesHeader, ID3Frames idFramesChunk, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTimecode = indexFile.getStartTimecode();
				long endTimecode = indexFile.getStopTimecode();
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(endTimecode - startTimecode);
				chunk.setStreamMode(packetizeAllStreamsAsTS?1:2);
				
				long timecode = sample2TC(currentSample);
				long audioSample = sample290(currentSample);
				
				// Reuses the current position when it lies within half a chunk after the item
				// start, e.g. start 20000 with chunkDurationMs 10000 accepts 20000 to 24999;
				// otherwise it seeks. If seek returns null the position is kept.
				if (timecode < startTimecode || (timecode >= (startTimecode+chunkDurationMs/2)))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(currentSample);
						audioSample = sample290(currentSample);
					}
				}

		    	List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				javazoom.jl.decoder.Header h = null;
				// Ends early when the bitstream runs out of frames, so the last chunk can hold
				// fewer packets than its duration implies.
				while ((h = bitstream.readFrame()) != null) 
				{
					// A non-positive frame size ends this chunk; the error is logged only once
					// while bitrateErrorSent stays set.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(797 / 224, "") + bitstream.framesize + Base64.indexOf(955 / 198, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
			 		// The buffer holds the first packetHeader byte, then syncHeader, then the
			 		// frame bytes, so syncHeader must be no longer than four bytes to fit the five
			 		// extra bytes.
			 		int packetLength = (int)bitstream.framesize + 5;
			 		if (packetLength > 0)
			 		{
				        int pos = 0;
				        
			 	    	if (layerLogPending)
			 	    	{
			 	    		int audioObjectType = MP3Utils.layerToObjectType(h.layer());
			 	    		String layerStr = JSON.split("", 55 - 41)+audioObjectType;
			 	    		layerLogPending = false;
			 	    	}

			            // Each packet is stamped with the timecode of its frame's first sample,
			            // computed before currentSample advances.
			            AMFPacket background = new AMFPacket(8, 0, packetLength);
			            background.setAbsTimecode(timecode);
			            packets.add(new CupertinoPacketHolder(background, audioSample));
			            
			            byte[] packetData = background.getData();
		            
			            h.getSyncHeader(syncHeader);
		            
			            packetData[pos++] = packetHeader[0];
			            System.arraycopy(syncHeader, 0, packetData, pos, syncHeader.length);
			            pos += syncHeader.length;
			
			            System.arraycopy(bitstream.frame_bytes, 0, packetData, pos, bitstream.framesize);
			            pos += bitstream.framesize;
			        }
			 		
			        bitstream.closeFrame();
				    // Advancing by samplesPerFrame keeps the timecode in step with the frames
				    // actually read, so the next call can see whether the position already matches
				    // its item start.
				    currentSample += samplesPerFrame;
				    timecode = sample2TC(currentSample);
				    audioSample = sample290(currentSample);

			    	// stop once the chunk's end timecode is reached
			        if (timecode >= endTimecode)
			        	break;
				}
				
				// Packets reach the chunker only after the whole frame loop has finished, and only
				// when no exception was thrown.
				chunker.fillChunk(applicationContext, indexIndexFileName, 
		    			indexFile, isLastChunk,
		    			chunk, packets, -1, 2, idFramesHeader, idFramesChunk, encryptor);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.split("", 12 - -45)+ex.toString());
				ex.printStackTrace();
			}
		}		
	}

    public boolean isOnChunkStartResetCounter()
    {
    	return onChunkStartResetCounter;
    }

    /**
     * Affects output only when set before getChunker first builds the chunker.
     */
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
    {
    	this.onChunkStartResetCounter = onChunkStartResetCounter;
    }
}
