/*
 * Turns the live packets of one published stream into chunks for an
 * ILiveStreamPacketizerChunkWriter. handlePacket can reorder packets by arrival time. It drops
 * codecs the writer rejects, takes codec details from config packets and frame headers, and wraps
 * each kept packet in a holder carrying a 90 kHz timestamp, which is interpolated for MP3 and AAC.
 * handleHolder passes holders to handleHolderInternal. That method first holds everything until
 * the codecs are locked, then picks chunk boundaries from key frames and durations and drives the
 * writer through startChunk, addToChunk and endChunk. Holders that are retained sit in
 * savedHolders and are replayed on each flush, so chunkWriter must be set before the first packet
 * arrives.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * All state is per instance, so each handler tracks one stream's ingest timing, its codec lock and
 * its open chunk together.
 */
public class LiveStreamPacketizerPacketHandler
{
	/**
	 * streamMode starts in this mode and switches to STREAMMODE_AUDIO only once, at codec lock,
	 * when no video codec is known or the writer does not packetize video.
	 */
	public final static int STREAMMODE_AUDIOVIDEO = 1;
	public final static int STREAMMODE_AUDIO = 2;
	
	protected final static Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected final static String CLASSNAME = "";
	
	/**
	 * When true, the next key frame (or, without valid video, the next valid holder) forces the
	 * chunk to end, and the flag is cleared as it is consumed.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Non-key video is dropped while this is true; the first key frame clears it and doStreamReset
	 * sets it again.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * The last accepted timecode per packet type, with -1 meaning none yet; a packet older than
	 * its type's value is dropped.
	 */
	protected long lastAudioTimecode = -1L;
	protected long lastVideoTimecode = -1L;
	protected long lastDataTimecode = -1L;
	/**
	 * Parsed from the most recent AAC config packet; its sample count and sample rate drive AAC
	 * timestamp interpolation, and null disables it.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples at lastAACSampleRate, not in milliseconds.
	 */
	protected long lastAACTimecode = -1L;
	protected int lastMP3SampleRate = -1;
	/**
	 * Running MP3 position counted in samples at lastMP3SampleRate.
	 */
	protected long lastMP3Timecode = -1L;
	/**
	 * Group holder being filled while audioGroupCount is above 1; it is sent and nulled once it
	 * holds audioGroupCount packets.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec IDs taken from the publisher, where -1 means unknown; both known lets
	 * handleHolderInternal lock at once.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the lock; waitForCodecTime is measured from it in
	 * stream time, not wall time.
	 */
	protected long codecLockStartTimecode = -1L;
	protected int streamMode = LiveStreamPacketizerPacketHandler.STREAMMODE_AUDIOVIDEO;
	
	
	/**
	 * Holders that handleHolderInternal asked to keep, replayed in arrival order on the next
	 * flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream time to wait for both codec IDs before locking anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; key-frame stop points fall on multiples of this value.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * A saved-holder count above this forces the codec lock, or ends a chunk that is waiting on
	 * its end key.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk ends at the next key frame once more than this many keys have been counted in it.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode used for chunk boundary
	 * tests.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sort window passed to the packet sorter; zero or less bypasses sorting entirely.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
	/**
	 * Reused for each MP3 frame header during interpolation to avoid a new allocation per packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info of the current chunk and whether it has been passed to the writer; cleared when
	 * the chunk closes.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	
	protected long chunkLastAudioTimecode = -1L;
	/**
	 * Timecode of the key frame that closed the chunk; in audio/video mode, audio reaching it lets
	 * the close go ahead.
	 */
	protected long chunkHitEndKeyTimecode = -1L;
	/**
	 * Set when a key frame ends the chunk; after that, video is held back until audio catches up.
	 */
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1L;
	protected long chunkStartTimecodePTS = -1L;
	protected long chunkStartKeyTimecode = -1L;
	/**
	 * Stop point for the chunk: the first multiple of chunkDurationTarget above the chunk's first
	 * key PTS.
	 */
	protected long chunkStopKeyTimecode = -1L;
	protected long chunkKeyCount = 0;
	/**
	 * Sum of gaps between audio end timecodes in this chunk, used to end audio-heavy chunks when
	 * video stalls.
	 */
	protected long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder.
	 */
	protected long chunkAudioInARowCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * The writer's endChunk is deferred until the next valid holder, so the close receives the
	 * first timecode of the following chunk.
	 */
	protected boolean sendEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * The latest video config packet seen while waiting for a key frame; it is emitted just ahead
	 * of the first accepted video frame.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Count of consecutive backwards timecodes per type; more than 10 on either one resets the
	 * stream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Each backwards-timecode warning is logged once per reset to avoid flooding the log.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * The latest codec info from config packets or frame headers, attached to every holder of that
	 * type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Used by getContextStr when it is called without a stream.
	 */
	protected IMediaStream lastStream = null;
	
	/**
	 * Same reset as resetStream, plus an info log with the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(33 * 7, "") + getContextStr(stream) + "");		
	}

	/**
	 * Also called by handlePacket after too many backwards timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
	}
	
	/**
	 * Only the ingest side is reset: the codec lock, chunk state and savedHolders survive.
	 * Replacing the sorter drops any packets it was still buffering.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		lastDataTimecode = -1L;
		
		waitForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds the log context from the application name, instance name and stream name, falling
	 * back to lastStream; if both are null a fixed default is returned.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		
		String ctx = Base64.indexOf(43 * 33, "");
		if (stream != null)
			ctx = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		
		return ctx;
	}
	
	/**
	 * With sorting on, each packet is given the current wall-clock time, and whatever the sorter
	 * releases for that time and window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, inPacket);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(inPacket, curTime);
			
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket sortedPacket : packets)
				{
					handlePacketSorted(stream, sortedPacket);   
				}
			}
		}
	}
	

	public void handlePacketSorted(IMediaStream stream, AMFPacket inPacket)
	{
		handlePacket(stream, inPacket, false);
	}
	
	/**
	 * Empty packets do nothing, but the backwards-timecode check at the end still runs for them.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket inPacket, boolean isFlush)
	{
		try
		{
			long timecode = inPacket.getAbsTimecode();
			int packetType = inPacket.getType();
			int packetSize = inPacket.getSize();
			
			if (packetSize > 0)
			{
	            boolean isKeyFrame = false;
	            boolean isCodecConfig = false;
	            boolean saveFrame = true;
	            
	            // Before the lock, each codec ID is taken from the publisher once, as soon as it
	            // reports one.
	            if (!codecIsLocked)
	            {
	                if (videoCodec == -1)
	                {
	                	int encoderCodec = stream.getPublishVideoCodecId();
	                	if (encoderCodec != -1)
	                	{
	                		videoCodec = encoderCodec;
	            			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1 + 100, "") + getContextStr(stream) + JSON.split("", 85 + 103) + FLVUtils.videoCodecToString(videoCodec) + JSON.split("", 10 + 53) + isValidVideoCodec(videoCodec));
	                	}
	                }
	                if (audioCodec == -1)
	                {
	                	int encoderCodec = stream.getPublishAudioCodecId();
	                	if (encoderCodec != -1)
	                	{
	                		audioCodec = encoderCodec;
	            			WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 42 + 42) + getContextStr(stream) + JSON.split("", 55 - 2) + FLVUtils.audioCodecToString(audioCodec) + JSON.split("", 948 / 154) + isValidAudioCodec(audioCodec));
	                	}
	                }
	            }
	            
	            // Stays -1 for data packets, which are held with codec -1.
	            int packetCodec = -1;
	            // Video branch, read with the FLV video helpers.
	            if (packetType == 9)
				{
	                isCodecConfig = FLVUtils.isVideoCodecConfig(inPacket);
	                isKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);
	                packetCodec = FLVUtils.getVideoCodec(inPacket.getFirstByte());    
	                // Frames of a codec the writer rejects are dropped, and the codec info is not
	                // updated from them.
	                if (isValidVideoCodec(packetCodec))
	                {
	                	saveFrame = true;

		                if (isCodecConfig)
		                {
			                switch(packetCodec)
			                {
				                case 7:
				                {
				                	// The AVCC record starts after a 5-byte header, so a 40-byte
				                	// packet yields 35 bytes of codec config, and info is built
				                	// only if decoding succeeds.
				                	H264CodecConfigInfo info = null;
				                	if (inPacket.getSize() > 5)
				                		info = H264Utils.decodeAVCC(inPacket.getData(), 5);
				                	if (info != null)
				                	{
				                		byte[] codecConfigData = new byte[inPacket.getSize() - 5];
				                		System.arraycopy(inPacket.getData(), 5, codecConfigData, 0, codecConfigData.length);
				                		codecInfoVideo = new MediaCodecInfoVideo();
				                		codecInfoVideo.setCodecId(packetCodec);
				                		codecInfoVideo.setVideoLevel(info.levelIDC);
				                		codecInfoVideo.setVideoProfile(info.profileIDC);
				                		codecInfoVideo.setVideoWidth(info.width);
				                		codecInfoVideo.setVideoHeight(info.height);
				                		codecInfoVideo.setDisplayWidth(info.displayWidth);
				                		codecInfoVideo.setDisplayHeight(info.displayHeight);
				                		codecInfoVideo.setFrameRate(info.frameRate);
				                		codecInfoVideo.setCodecConfig(codecConfigData);
				                	}
				                    break;	
				                }
				                case 8:
				                {
				                	// The WebM track config also starts at offset 5; a null result
				                	// clears codecInfoVideo.
				                	byte[] data = inPacket.getData();
				                	int off = 5;
				                	codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, off, data.length - off);
				                    break;
				                }
			                }
		                }
		                // The key frame itself clears the wait and is kept; a config packet that
		                // comes earlier is only remembered here.
		                if (waitForKeyFrame)
		                {
		                	if (isKeyFrame)
		                		waitForKeyFrame = false;
		                	else
		                	{
		                		saveFrame = false;
		                		if (isCodecConfig)		// save codec config for later
		                			saveVideoCodecConfig = inPacket;
		                	}
		                }
	                }
	                else
	                	saveFrame = false;
				}
				else if (packetType == 8)
				{
					// Audio branch, read with the FLV audio helpers.
					isCodecConfig = FLVUtils.isAudioCodecConfig(inPacket);
					packetCodec = FLVUtils.getAudioCodec(inPacket.getFirstByte());
	                if (isValidAudioCodec(packetCodec))
	                {
			            if (isCodecConfig)
			            {
				            switch(packetCodec)
				            {
				                case 9:
                                {
                                	// WebM audio config starts after a 2-byte header.
                                	byte[] data = inPacket.getData();
                                	int off = 2;
                                	codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, off, data.length - off);
                                    break;
                                }
				            	case 10:
                                {
                                    // Cleared first so that a config which fails to decode also
                                    // stops AAC interpolation.
                                    aacFrame = null;
                                    // At least 2 header bytes plus 2 config bytes are needed
                                    // before decoding.
                                    if (inPacket.getSize() >= 4)
                                    	aacFrame = AACUtils.decodeAACCodecConfig(inPacket.getData(), 2);
                                    if (aacFrame != null)
                                    {	
                                    	byte[] codecConfigData = new byte[inPacket.getSize() - 2];
                                    	System.arraycopy(inPacket.getData(), 2, codecConfigData, 0, codecConfigData.length);
                                    	codecInfoAudio = new MediaCodecInfoAudio();
                                    	codecInfoAudio.setCodecId(packetCodec);
                                    	codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
                                    	codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                                    	codecInfoAudio.setAudioChannels(aacFrame.getChannels());
                                    	codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
                                    	codecInfoAudio.setCodecConfig(codecConfigData);
                                    }
                                	break;
                                }
				            }
			            }
			            
			            // MP3 has no config packet, so codec info is built once from the first
			            // frame header at offset 1, while codecInfoAudio is still null.
			            if (packetCodec == 2)
			            {
				            if (codecInfoAudio == null)
				            {
				            	if (inPacket.getSize() >= 5)
				            	{
				            		byte[] headerBytes = new byte[4];
				            		MP3HeaderData headerData = new MP3HeaderData();
				            		System.arraycopy(inPacket.getData(), 1, headerBytes, 0, 4);
				            		
				    				// A return of 0 means no frame sync was found, and no codec
				    				// info is built.
				    				int framesize = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
				    				if (framesize != 0)
				    				{
				    					MP3BufferedDecoder.decodeHeader(framesize, 0, headerData);
				    					
				    					int channelCount = 2;
				    					// Mode 3 counts as one channel and every other mode as
				    					// two.
				    					switch (headerData.h_mode)
				    					{
								            case 0:
								            	channelCount = 2;
								            	break;
								            case 1:
								            	channelCount = 2;
								            	break;
								            case 2:
								            	channelCount = 2;
								            	break;
								            case 3:
								            	channelCount = 1;
								            	break;
				    					}
				    					
				                    	codecInfoAudio = new MediaCodecInfoAudio();
				                    	codecInfoAudio.setCodecId(packetCodec);
				                    	codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
				                    	codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
				                    	codecInfoAudio.setAudioChannels(channelCount);
				                    	codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
			    					}
				            	}
				            }
			            }
			            else if (packetCodec == 1)
			            {
				            // AC-3 info is likewise built once from the first frame at offset 1,
				            // and needs at least 9 bytes.
				            if (codecInfoAudio == null)
				            {
				            	if (inPacket.getSize() >= 9)
				            	{
				            		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(inPacket.getData(), 1, inPacket.getSize()-1);
				            		if (ac3Frame != null)
				            		{
				                    	codecInfoAudio = new MediaCodecInfoAudio();
				                    	codecInfoAudio.setCodecId(packetCodec);
				                    	codecInfoAudio.setAudioObjectType(0);
				                    	codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
				                    	codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
				                    	codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
				                    	codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
				            		}
				            	}
				            }
			            }
	                }
	                else
	                	saveFrame = false;
				}
				else if (packetType != 18)
				{
					// Types other than 8, 9 and 18 are dropped.
					saveFrame = false;
				}

	            if (saveFrame)
	            {
					if (packetType == 9)
		            {
			            // A backwards video timecode drops the packet and counts toward the reset
			            // threshold.
			            if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
			            {
			            	if (lastAdjVideoTimecodeWarning)
			            	{
		        				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(31 + 65, "") + getContextStr(stream) + JSON.split("", 1556 / 223) + timecode + "" + lastVideoTimecode);
		        				lastAdjVideoTimecodeWarning = false;
			            	}
			            	lastAdjVideoTimecodeBackwardsCount++;
			            }	
			            else
			            {
			            	lastVideoTimecode = timecode;
			            	lastAdjVideoTimecodeBackwardsCount = 0;
			                
			    			if (saveFrame)
			    			{
			    	            // The remembered config takes the key frame's timecode so that it
			    	            // precedes that frame in the same chunk.
			    	            if (saveVideoCodecConfig != null)
			    	            {
			    	                LiveStreamPacketizerPacketHolder packetHolderSaved = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, packetCodec, true, timecode, timecode * 90);
			    	                saveVideoCodecConfig = null;
			    	                handleHolder(stream, packetHolderSaved);
			    	            }
			    	            
			    	            // The PTS is in 90 kHz ticks, so 2000 ms becomes 180000.
			    	            LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(inPacket, 9, packetCodec, isCodecConfig, timecode, timecode * 90);
			                    packetHolder.setKey(isKeyFrame);
			                    packetHolder.setCodecInfo(codecInfoVideo);
			                    handleHolder(stream, packetHolder);
			    			}
			            }
		            }
					else if (packetType == 8)
					{
			            // Backwards audio is dropped and counted like backwards video.
			            if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
			            {
			            	if (lastAdjAudioTimecodeWarning)
			            	{
		        				WMSLoggerFactory.getLogger(CLASS).warn(JSON.split("", 842 / 211) + getContextStr(stream) + JSON.split("", 3 * 59) + timecode + "" + lastAudioTimecode);
		        				lastAdjAudioTimecodeWarning = false;
			            	}
			            	lastAdjAudioTimecodeBackwardsCount++;
			            }	
			            else
			            {
			            	lastAudioTimecode = timecode;
			            	lastAdjAudioTimecodeBackwardsCount = 0;
			                
			            	// interpolate samples
			            	
			                long pktTimecode = timecode * 90;
			                // With the same sample rate, the expected time is the last sample
			                // position plus one frame. At 44100 Hz with 1152-sample frames, 44100
			                // becomes 45252, which is 1026 ms. If the packet says 1026, the PTS
			                // becomes round(45252*90000/44100) = 92351 rather than 92340.
			                if (packetSize >= 5 && packetCodec == 2)
			                {
			                	if (mp3HeaderBuf == null)
			                	{
			                		mp3HeaderBuf = new byte[4];
			                		mp3HeaderData = new MP3HeaderData();
			                	}
			                	
			                	System.arraycopy(inPacket.getData(), 1, mp3HeaderBuf, 0, 4);
			                	
			                	int framesize = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
			                	if (framesize != 0)
			                	{
			                		MP3BufferedDecoder.decodeHeader(framesize, 0, mp3HeaderData);
			                		int sampleCnt = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			                		int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			                		
			                		// The first frame, or a change of sample rate, restarts the
			                		// sample position from the packet timecode.
			                		if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
			                		{
			                			long newAudioTimecode = lastMP3Timecode + sampleCnt;
			                			long newAudioMS = (long)Math.round((newAudioTimecode * 1000.0) / lastMP3SampleRate);
		                				int diff = (int)Math.abs(newAudioMS - timecode);
		                				
			                			if (debugMP3Timecodes)
			                				System.out.println(Base64.indexOf(122 - 41, "")+diff+JSON.split("", 39 + 40)+newAudioMS+""+timecode+""+lastMP3SampleRate);

		                				// Off by more than 1 ms, the PTS stays timecode*90 and the
		                				// sample position is resynced from the timecode.
		                				if (diff <= 1)	// reduce to 1ms variation 
		                				{
		                					pktTimecode = Math.round((double)(newAudioTimecode * 90000L) / lastMP3SampleRate);		    			    // interpolate time stamps
		                					lastMP3Timecode = newAudioTimecode;	
		                				}
		                				else
		                				{
				                			// adjust timecode to avoid drift
			                				lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
				                			if (debugMP3Timecodes)
				                				System.out.println(Base64.indexOf(11 * 15, "")+lastMP3Timecode);
		                				}
			                		}
			                		else
			                		{
			                			lastMP3SampleRate = sampleRate;
		                				lastMP3Timecode = Math.round((timecode*lastMP3SampleRate)/1000.0);
			                		}
			                	}
			                }
			                else if (!isCodecConfig && packetCodec == 10)
			                {
			                	// Config packets are skipped. Each AAC frame advances by the
			                	// config's sample count: at 48000 Hz with 1024 samples, 48000
			                	// becomes 49024, which is 1021 ms, giving a PTS of 91920 rather
			                	// than 91890.
			                	if (aacFrame != null)
			                	{
			                		if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
			                		{
			                			long newAudioTimecode = lastAACTimecode + aacFrame.getSampleCount();
			                			long newAudioMS = (long)Math.round((newAudioTimecode * 1000.0) / lastAACSampleRate);
		                				int diff = (int)Math.abs(newAudioMS - timecode);
		                				
			                			if (debugAACTimecodes)
			                				System.out.println(JSON.split("", 13 * 51)+diff+Base64.indexOf(63 * 45, "")+newAudioMS+""+timecode+""+lastAACSampleRate);
			                				
		                				if (diff <= 1)	// reduce to 1ms variation 
		                				{
		                					pktTimecode = Math.round((double)(newAudioTimecode * 90000L) / lastAACSampleRate);		    			    // interpolate time stamps
		                					lastAACTimecode = newAudioTimecode;	
		                				}
		                				else
		                				{
				                			// adjust timecode to avoid drift
			                				lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
				                			if (debugAACTimecodes)
				                				System.out.println(Base64.indexOf(49 * 29, "")+lastAACTimecode);
		                				}
			                		}
			                		else
			                		{
			                			lastAACSampleRate = aacFrame.getSampleRate();
		                				lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
			                		}
			                	}
			                }
			                
			                // The timecode in ms is kept alongside the possibly interpolated 90
			                // kHz PTS.
			                if (saveFrame)
			                {
			    	            LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(inPacket, 8, packetCodec, isCodecConfig, timecode, pktTimecode);
			                    packetHolder.setCodecInfo(codecInfoAudio);
			                    // With grouping on, holders are bundled into one holder with no
			                    // packet, stamped from its first member. A partial group waits for
			                    // more audio.
			                    if (audioGroupCount > 1)
			                    {
			                    	if (audioGroupPacket == null)
			                    	{
			                    		audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, packetCodec, false, timecode, pktTimecode);
			                            audioGroupPacket.setCodecInfo(codecInfoAudio);
			                    	}
			                    	audioGroupPacket.addHolder(packetHolder);
			                    	if (audioGroupPacket.getPacketCount() >= audioGroupCount)
			                    	{
			        	                handleHolder(stream, audioGroupPacket);
			        	                audioGroupPacket = null;
			                    	}
			                    }
			                    else
			                    {
			        	            handleHolder(stream, packetHolder);
			                    }
			                }
			            }
					}
					else if (packetType == 18)
					{
			            // Backwards data packets are dropped silently and do not count toward the
			            // reset threshold.
			            if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
			            {
			            	lastDataTimecode = timecode;
		                    LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(inPacket, 18, -1, isCodecConfig, timecode, timecode * 90);
		                    packetHolder.setKey(isKeyFrame);
		        	        handleHolder(stream, packetHolder);
			            }
					}
	            }
			}
		}
		catch (Exception e)
		{
			// A failure loses this packet only, and the backwards check below still runs.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", 51 * 21) + e.toString());		
			e.printStackTrace();
		}
		
		// More than 10 backwards packets in a row on either track resets the ingest state.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.split("", 20 - 9) + getContextStr(stream) + JSON.split("", -65 - 23) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.indexOf(9 + 14, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			
			resetStream(stream);
		}
	}
	
	/**
	 * The new holder is tested with the current saved count. On a flush, every saved holder, the
	 * new one included if kept, is replayed in order with a count of 0. When a replayed holder
	 * flushes again with work left, the holders kept so far go back to the front and the loop
	 * repeats, so holders held at a boundary are retried in the new chunk. After ten loops per
	 * holder, the held and remaining holders are dropped with a warning.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder inPacketHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(inPacketHolder, false, savedHolders.size());
			if (result.keepHolder)
			{
				savedHolders.add(inPacketHolder);
			}
			
			if (result.flush)
			{
				List<LiveStreamPacketizerPacketHolder> workList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
				workList.addAll(savedHolders);
				savedHolders.clear();
				
				// add back only held holders
				List<LiveStreamPacketizerPacketHolder> newList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int loopCnt = 0;
				int maxLoopCnt = workList.size() * 10;
				
				while (workList.size() > 0)
				{
	    			LiveStreamPacketizerPacketHolder packetHolder = workList.remove(0);
					result = handleHolderInternal(packetHolder, true, 0);
					if (result.keepHolder)
					{
						newList.add(packetHolder);
					}
					if (result.flush)
					{
						if (workList.size() == 0)
							break;									// remove last key(s)
						else
						{
							workList.addAll(0, newList);			// add packets we keep back onto the front of work list
							newList.clear();
							loopCnt++;
							if (loopCnt > maxLoopCnt)				// guard against an endless loop
							{
								newList.clear();
 		        				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(41 + 54, "") + getContextStr(stream) + JSON.split("", 324 / 87));
 		        				break;
							}
						}
					}
				}
				savedHolders.addAll(newList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", -10 + 34) + getContextStr(stream) + JSON.split("", 61 * 43) + e.toString());		
			e.printStackTrace();
		}
	}

	/**
	 * keepHolder asks the caller to retain the holder for a later pass, and flush asks for the
	 * saved holders to be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flush = false;
	}
	
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder packetHolder, boolean flushRun, int holderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = packetHolder.getTimecode();
		// Starts equal to the timecode and gains the video composition offset when chunkBreakOnPTS
		// is set.
		long tcPTS = packetHolder.getTimecode();
		int packetType = packetHolder.getType();
		
		long tcOffset = 0;
		// Group holders have no packet, so they get no offset.
		if (packetType == 9 && packetHolder.getPacket() != null)
			tcOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		if (chunkBreakOnPTS)
		{
			tcPTS += tcOffset;
		}
		
		// End of the holder's media span; audio durations and the audio-only limits use this
		// value.
		long endTimecode = timecode + packetHolder.getDuration();
		int codec = packetHolder.getCodec();
		
		// check to see if codec locked

		boolean sendLock = false;
		// Before the lock, every holder is kept. The lock comes when both codec IDs are known,
		// when the saved count exceeds maxSaveHolderSize, or when more than waitForCodecTime ms
		// has passed. With 9000 and a first holder at 5000, a holder at 14001 locks. The flush
		// replays the saved holders through the code below.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				sendLock = true;
			}
			else if (holderCount > maxSaveHolderSize || (timecode - codecLockStartTimecode > waitForCodecTime))
			{
				sendLock = true;
			}

			// hold every packet until the codecs are locked, then flush the held packets
			result.keepHolder = true;
			if (sendLock)
			{
				codecIsLocked = true;
				result.flush = true;
			}

			// if locked and missing video codec or config then we are in audio only streams
			
			if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
				streamMode = LiveStreamPacketizerPacketHandler.STREAMMODE_AUDIO;

			// Audio-only mode is decided once, at lock time, just before this return; it needs
			// chunkWriter to be set.
			return result;
		}

		// An invalid holder returns an empty result, so it is neither written nor saved, and video
		// in audio-only mode is dropped this way. Data holders count as valid.
		boolean validFrame = true;
		if (packetType == 8)
		{
			validFrame = isValidAudioCodec(codec);
		}
		else if (packetType == 9)
		{
			if (streamMode == LiveStreamPacketizerPacketHandler.STREAMMODE_AUDIO)
				validFrame = false;
			else
				validFrame = isValidVideoCodec(codec);
		}

		if (validFrame)
		{
			// The deferred close takes this holder's timecode, then every per-chunk field is
			// cleared for the new chunk.
			if (sendEndChunk)
			{
				endChunk(timecode);
				
				chunkLastAudioTimecode = -1L;
				chunkHitEndKeyTimecode = -1L;
				chunkHitEndKey = false;
				chunkStartTimecode = -1L;
				chunkStartTimecodePTS = -1L;
				chunkStartKeyTimecode = -1L;
				chunkStopKeyTimecode = -1L;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;
				sendEndChunk = false;
			}

			// Set by the first valid holder of the chunk, even if that holder is kept back.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = tcPTS;
			}

			boolean endChunk = false;

			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				// Becomes true when another key frame arrives while the chunk is waiting on audio.
				boolean endKeyArrived = false;
				if (packetType == 9)
				{
					// Any video breaks the run of audio used for the stall rule below.
					chunkAudioInARowCount = 0;

					if (chunkHitEndKey)		// wait for audio to catch up
					{
						// After the end key, video is held until audio catches up to it.
						result.keepHolder = true;
						endKeyArrived = packetHolder.isKey();
					}
					else if (packetHolder.isKey())
					{
						// handle codec change code
						
						boolean sendChunk = false;
						// Different codec info compared with the first one recorded in the chunk
						// forces a chunk end.
						MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (codecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null)
							{
								if (!chunkCodecInfoVideo.equals(codecInfoVideo))
									sendChunk = true;
							}
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = codecInfoVideo;
						}

						if (didStreamReset)
						{
							didStreamReset = false;
							sendChunk = true;
						}
						
						chunkKeyCount++;
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = tcPTS;
							// The stop point is aligned to a grid of target-sized steps: with a
							// target of 10000 and a first key PTS of 23456 it is 30000, so a key
							// at 30033 ends the chunk, and the first chunk can be shorter than the
							// target.
							chunkStopKeyTimecode = (tcPTS / chunkDurationTarget + 1) * chunkDurationTarget;
						}
						
						// A PTS earlier than the chunk start means a time jump, which also ends
						// the chunk.
						if (sendChunk || (chunkKeyCount > maxChunkKeyCount || tcPTS < chunkStartTimecodePTS || tcPTS >= chunkStopKeyTimecode))
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							
							// The closing key is kept so that it opens the next chunk.
							result.keepHolder = true;
						}
					}
				}
				else if (packetType == 8)
				{
					// Audio duration is the gap between end timecodes; a backwards gap counts as a
					// fixed 47.
					chunkAudioInARowCount++;
					long audioDuration = 0L;
					if (chunkLastAudioTimecode >= 0)
						audioDuration = endTimecode - chunkLastAudioTimecode;
					if (audioDuration < 0)
						audioDuration = 47;
					chunkAudioDuration += audioDuration;
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
					chunkLastAudioTimecode = endTimecode;
				}

				// The chunk ends after 100 audio holders in a row covering the target, or while
				// waiting on the end key once too many holders are saved, another key arrives, or
				// audio reaches the key time. Audio that triggers the end is kept for the next
				// chunk.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (holderCount > maxSaveHolderSize || (endKeyArrived || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
				{
					endChunk = true;
					if (packetType == 8)
						result.keepHolder = true;		// return audio to chunker
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				// Video-only mode follows the same key rules, but closes at once with no wait for
				// audio.
				if (packetHolder.isKey())
				{
					boolean sendChunk = false;
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null)
						{
							if (!chunkCodecInfoVideo.equals(codecInfoVideo))
								sendChunk = true;
						}
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;
					}

					if (didStreamReset)
					{
						didStreamReset = false;
						sendChunk = true;
					}
					
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = tcPTS;
						chunkStopKeyTimecode = (tcPTS / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					if (sendChunk || (chunkKeyCount > maxChunkKeyCount || tcPTS < chunkStartTimecodePTS || tcPTS >= chunkStopKeyTimecode))
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						endChunk = true;					// end the chunk
						result.keepHolder = true;			// return key to chunker
					}
				}
			}
			else
			{
				// Without valid video, the chunk ends when the span reaches the target or goes
				// backwards. With a start of 0 and a target of 10000, a holder ending at 10010 is
				// written and then closes the chunk.
				boolean sendChunk = false;
				if (didStreamReset)
				{
					didStreamReset = false;
					sendChunk = true;
				}
				
				if (sendChunk || holderCount > maxSaveHolderSize || endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= chunkDurationTarget)
				{
					endChunk = true;
				}
			}
			
			// Only holders that are not kept are written, and the chunk is opened lazily at its
			// recorded start.
			if (!result.keepHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}				
				
				if (packetHolder.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				// Codec info goes to the writer once per chunk, before its first packet.
				if (!chunkCodecInfoAudioSent && chunkCodecInfoAudio != null)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				
				if (!chunkCodecInfoVideoSent && chunkCodecInfoVideo != null)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
				
				// Types the writer does not packetize are skipped here, yet they have already
				// counted toward the chunk boundaries.
				boolean keep = true;
				switch(packetHolder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							keep = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							keep = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							keep = false;
						break;
				}
				
				if (keep)
					addToChunk(packetHolder);
			}

			// A flush is requested even when no chunk is open; the close itself waits for the next
			// valid holder.
			if (endChunk)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				
				result.flush = true;
			}
		}
		
		return result;
	}

	protected void startChunk(long timecode)
	{
		// The chunk is opened with the stream mode and codecs as they stand at this moment.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 0 or 1 turns audio grouping off.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * The wait is in stream milliseconds and only matters before the codec lock.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * The value is used both as the chunk length target and as the grid step for key-frame stop
	 * points.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first packet, because the validity checks and the lock call into the
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * The limit applies both to forcing the codec lock and to ending a chunk that is waiting on
	 * its end key.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less disables reordering.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read on every holder, so a change applies from the next boundary test.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	protected boolean isValidAudioCodec(int codec)
	{
		// Validity is decided by the writer, so a null writer makes this throw a
		// NullPointerException.
		return chunkWriter.isValidAudioCodec(codec);
	}
	
	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
