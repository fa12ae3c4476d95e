/*
 * Takes a live stream's packets (type 8 audio, 9 video, 18 data), filters them and groups them
 * into numbered chunks handed to an ISanJoseChunkWriter. handlePacket can first delay packets
 * through a LiveReceiverPacketSorter. handlePacketSorted then pulls codec configuration from
 * H.264, AAC and MP3 packets, captures a metadata packet, drops video before the first key frame
 * and any packet whose timecode goes backwards for its type, and wraps the rest in
 * SanJosePacketHolder objects. handleHolder passes each holder to handleHolderInternal, which
 * either writes it into the open chunk or defers it in pendingHolders, and can ask for the
 * deferred holders to be replayed. Chunk breaks come from key frames, a time window aligned to
 * multiples of chunkDurationTarget, key frame counts, audio duration, codec changes and
 * discontinuities. All state is held in unsynchronized instance fields, and setChunkWriter must be
 * called before the first chunk starts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 *	San Jose
 *
 *	The SanJose Packetizer. This class will handle and process packets and group them into chunks.
 */

public class SanJosePacketHandler
{
	/**
	 * Cleared once a usable codec configuration has been parsed; needAudioConfig also limits the
	 * MP3 object type warning to a single time.
	 */
	private boolean						needVideoConfig 			= true;
	private boolean     				needAudioConfig 			= true;
	/**
	 * Last accepted timecode per packet type, or -1 when none has been accepted yet; a packet
	 * older than this is dropped.
	 */
	private long						lastAudioTimecode			= -1;
	private long						lastVideoTimecode			= -1;
	private long						lastDataTimecode			= -1;
	/**
	 * Set by resetStream and consumed by the next key frame (or the next holder when neither codec
	 * is known), which forces a chunk break.
	 */
	private boolean						pendingDiscontinuity		= false;
	
	/**
	 * Codec ids read from the published stream; -1 means unknown, and which pair is known decides
	 * which chunking branch handleHolderInternal takes.
	 */
	private int      					videoCodecId				= -1;
	private int      					audioCodecId				= -1;
	/**
	 * Until true, every holder is deferred so chunking can wait for both codec ids.
	 */
	private boolean						startupComplete				= false;
	private boolean						waitingForFirstKeyFrame		= true;
	/**
	 * Timecode of the first holder seen during startup, the base for the waitForCodecTime timeout.
	 */
	private long						firstTimecode				= -1;
	private int							chunkNumber					= 1;
	/**
	 * Holders deferred for later processing; replayed in order by handleHolder whenever a flush is
	 * requested.
	 */
	private List<SanJosePacketHolder>	pendingHolders				= new ArrayList<SanJosePacketHolder>();
	/**
	 * End timecode of the last audio holder in the current chunk, used to sum audio duration and
	 * to tell when audio has caught up with a pending break.
	 */
	private long						lastAudioEndTimecode		= -1;
	/**
	 * Timecode of the key frame that triggered the pending break, with chunkBreakPending set while
	 * that break waits to be applied.
	 */
	private long						pendingChunkBreak			= -1;
	private boolean						chunkBreakPending			= false;
	/**
	 * Decode timecode and break timecode of the first holder in the current chunk; -1 until a
	 * holder arrives after a chunk ends.
	 */
	private long						chunkStartTimecode			= -1;
	private long						chunkStartPts				= -1;
	/**
	 * Break window for the current chunk, set by its first key frame; the window end is the next
	 * multiple of chunkDurationTarget.
	 */
	private long						windowStartPts				= -1;
	private long						windowEndPts				= -1;
	private long						keyFrameCount				= 0;
	private long						audioDuration				= 0;
	private long     					audioPacketCount			= 0;
	/**
	 * chunkStarted means startChunk has been called; chunkEndPending means the chunk should be
	 * closed when the next holder is handled.
	 */
	private boolean						chunkStarted				= false;
	private boolean						chunkEndPending				= false;
	private ISanJoseChunkWriter 		chunkWriter					= null;
	/**
	 * Per-chunk write counts; a zero video or audio count makes writeHolder put the codec config
	 * ahead of that packet.
	 */
	private int							audioPacketsInChunk			= 0;
	private int							videoPacketsInChunk			= 0;
	private int							dataPacketsInChunk			= 0;
	private boolean						packetizeEnabled			= true;
	
	private MediaCodecInfoAudio			audioCodecInfo				= null;
	private MediaCodecInfoVideo			videoCodecInfo				= null;
	/**
	 * Codec info written to the current chunk, sent at most once per chunk as tracked by the Sent
	 * flags.
	 */
	private MediaCodecInfoAudio			chunkAudioCodecInfo			= null;
	private boolean						audioCodecInfoSent			= false;
	private MediaCodecInfoVideo			chunkVideoCodecInfo			= null;
	private boolean						videoCodecInfoSent			= false;

	/**
	 * Most recent metadata packet, attached to every holder and written once per chunk.
	 */
	private AMFPacket					metaDataPacket				= null;
	private boolean						metaDataSent				= false;
	
	/**
	 * Last decoded AAC configuration; set to null when a config packet fails to decode, which
	 * turns AAC timecode checking off until a valid one arrives.
	 */
	private AACFrame tempAACFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC sample count used to predict the next audio timecode.
	 */
	private long audioSamplePosition = -1;
	private SanJosePacketHolder lastHolder = null;
	/**
	 * Consecutive out-of-order drops per type; more than 10 of either triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True while an out-of-order warning may still be logged; set to false after the first warning
	 * and back to true on reset.
	 */
	private boolean audioOutOfOrderWarned = true; 
	private boolean videoOutOfOrderWarned = true;

	private int							waitForCodecTime			= 9000;					// the amount of time to wait for both codecs to startup
	private int 						chunkDurationTarget         = 10000;                // the target chunk duration
    private int  						chunkDurationTolerance      = 500;                  // the tolerance for the chunk duration
	private int 						maxSaveHolderSize			= 500;                  // the max packet holders we will store before starting the chunk
	private int     					maxChunkKeyCount            = 50;                   // the max number of key frames before a chunk is broken
	private boolean						chunkBreakOnPTS				= true;					// break chunks on presentation timecodes
	/**
	 * Zero or less sends packets straight to handlePacketSorted and bypasses the sorter.
	 */
	private int     					packetSortTime              = 0;                    // the time to stabilize packets before processing them
	private boolean						debugAACTimecodes			= false;				// enable extra aac timecode checks

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Signals the start of the stream
	 */
	public void startStream(IMediaStream stream)
	{
		// Clears the timing and drop state only; codec ids, chunk state and pending holders are
		// kept.
		resetState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(31 * 29, "") + getStreamPath(stream) + ""); 
	}

	/**
	 * Resets the stream state and marks a discontinuity.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOutOfOrderWarned = true; 
		videoOutOfOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForFirstKeyFrame = true; 
		// Unlike resetState, this marks a discontinuity so the next key frame starts a new chunk
		// even if the window has not ended.
		pendingDiscontinuity = true;
		// A new sorter discards any packets still buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOutOfOrderWarned = true; 
		videoOutOfOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForFirstKeyFrame = true; 
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, the application instance name and the stream name for log
	 * messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}	
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Packetizing is left enabled by default.
		handlePacket(stream, packet, false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean packetizeDisabled)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, packetizeDisabled);
		else
		{
			// Wall-clock time, not the packet timecode, decides when the sorter releases packets;
			// packets only come out when another packet arrives.
			long systemTimecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, systemTimecode);
		
			List<AMFPacket> outputList = packetSorter.getPackets(systemTimecode, packetSortTime);
			if (outputList.size() > 0)
			{
				for (AMFPacket outputPacket : outputList)
				{
					handlePacketSorted(stream, outputPacket, packetizeDisabled);
				}
			}
		}
	}


	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean packetizeDisabled)
	{
		try
	    {
			long timecode = packet.getAbsTimecode();
			
			int packetType = packet.getType();
			
			// Empty packets change no state, but the dropped-count check at the end still runs.
			if (packet.getSize() > 0)
			{
				boolean addPacket = true;
				boolean codecConfig = false;
				int videoCodec = -1;
				boolean videoKeyFrame = false;
				
				int audioCodec = -1;

				if (packetType == 18)
				{
					try
					{
						byte packetData[] = packet.getData();
						if (packetData != null && packetData.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped so AMF decoding starts at the first
							// value.
							if (packetData[0] == 0)
								offset = 1;
							
							AMFDataList dataList = new AMFDataList(packetData, offset, packetData.length - offset);
							
							// AMF type 2 is a string, so the list must begin with a name string.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								// A fixed leading name is removed so the name that identifies
								// metadata is tested at index 0.
								if (dataList.getString(0).equals(JSON.split("", 447 / 86)))
									dataList.remove(0);

								// Each matching data packet replaces the stored metadata, so the
								// newest one wins.
								if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.indexOf(11 - -14, "")))
								{
									metaDataPacket = packet;
								}
							}		
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.split("", -60 - -28) + e.toString());
					}
				}
				
				// While no metadata has been captured, the stream's provider is asked again on
				// every packet.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaList, timecode);
						if (metaList.size() > 0)
						{
							AMFPacket metaDataPacket = metaList.get(0);
							if (metaDataPacket != null)
								this.metaDataPacket = metaDataPacket;
						}
					}
				}
				
				// Codec ids are polled from the stream on each packet until startup completes;
				// once found they are kept.
				if (!startupComplete)
				{
					if (videoCodecId == -1)
					{
						int tempVideoCodecId = stream.getPublishVideoCodecId();
						if (tempVideoCodecId != -1)
						{
							videoCodecId = tempVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 126 - 102) + getStreamPath(stream) + JSON.split("", -24 - 24) + FLVUtils.videoCodecToString(tempVideoCodecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int tempAudioCodecId = stream.getPublishAudioCodecId();
						if (tempAudioCodecId != -1)
						{
							audioCodecId = tempAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(33 * 11, "") + getStreamPath(stream) + Base64.indexOf(-22 - -52, "") + FLVUtils.audioCodecToString(tempAudioCodecId));
						}
					}
				}	
				
				if (packetType == 9)
				{
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					codecConfig = FLVUtils.isVideoCodecConfig(packet);

					videoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

					// The published codec id, not the codec in this packet, decides whether the
					// config is parsed as H.264.
					if (codecConfig)
					{
						switch (videoCodecId)
						{
							case FLVUtils.CODEC_VIDEO_H264:
				    			H264CodecConfigInfo h264Info = null;
				    			// The first five bytes are the FLV video tag header, so the AVCC
				    			// record starts at offset 5.
				    			if (packet.getSize() > 5)
				    			{
				    				h264Info = H264Utils.decodeAVCC(packet.getData(), 5);
				    			}
				    			if (h264Info != null)
				    			{
				    				// The config bytes are copied so the codec info does not
				    				// depend on the packet's buffer.
				    				byte[] configBuffer = new byte[packet.getSize() - 5];
				    				System.arraycopy(packet.getData(), 5, configBuffer, 0, configBuffer.length);

			    					videoCodecInfo = new MediaCodecInfoVideo();
				    				videoCodecInfo.setCodecId(FLVUtils.CODEC_VIDEO_H264);
				    				videoCodecInfo.setVideoLevel(h264Info.levelIDC);
				    				videoCodecInfo.setVideoProfile(h264Info.profileIDC);
				    				videoCodecInfo.setVideoWidth(h264Info.width);
				    				videoCodecInfo.setVideoHeight(h264Info.height);
				    				videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
				    				videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
				    				videoCodecInfo.setFrameRate(h264Info.frameRate);
				    				videoCodecInfo.setCodecConfig(configBuffer);

									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
				    			}

				    			break;
				    		}
					}
					
					// Only video packets wait for the first key frame; audio and data pass
					// meanwhile.
					if (waitingForFirstKeyFrame)
					{
						if (videoKeyFrame)
							waitingForFirstKeyFrame = false;
						else
							addPacket = false;
					}
				}
				else if (packetType == 8)
				{
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					codecConfig = FLVUtils.isAudioCodecConfig(packet);

					if (codecConfig && audioCodec == FLVUtils.CODEC_AUDIO_AAC)
					{
						tempAACFrame = null;
						// Two header bytes come before the AAC config, so at least two config
						// bytes must follow them.
						if (packet.getSize() >= 4)
							tempAACFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

						if (tempAACFrame != null)
						{
							byte[] configBuffer = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, configBuffer, 0, configBuffer.length);
							
			    			audioCodecInfo = new MediaCodecInfoAudio();
			    			audioCodecInfo.setCodecId(FLVUtils.CODEC_AUDIO_AAC);
			    			audioCodecInfo.setAudioObjectType(tempAACFrame.getProfileObjectType());
			    			audioCodecInfo.setAudioSamplesPerFrame(tempAACFrame.getSampleCount());
			    			audioCodecInfo.setAudioChannels(tempAACFrame.getChannels());
			    			audioCodecInfo.setAudioSampleFrequency(tempAACFrame.getSampleRate());
		    				audioCodecInfo.setCodecConfig(configBuffer);
		    				
							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}
					
					// The MP3 header is parsed only until audio codec info exists, using the four
					// bytes after the one-byte audio tag header.
					if (audioCodec == FLVUtils.CODEC_AUDIO_MP3 && audioCodecInfo == null && packet.getSize() >= 5)
					{
						byte[] headerBuffer = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(packet.getData(), 1, headerBuffer, 0, 4);

						int h = MP3BufferedDecoder.syncHeader((byte)0, headerBuffer, mp3HeaderData);
						if (h != 0)
						{
							MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);
						
							int channelCount = 2;
							// Mode 3 gives one channel; every other mode is treated as two
							// channels.
							switch(mp3HeaderData.h_mode)
						    {
						    	case 0:
						    		channelCount = 2;
						          break;
						        case 3:
						          channelCount = 1;
						          break;
						        default:
						          channelCount = 2;
						    }
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(FLVUtils.CODEC_AUDIO_MP3);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channelCount);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if (needAudioConfig)
							{
								String codecs = audioCodecInfo.toCodecsStr();
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.split("", 116 - 66) + getStreamPath(stream) + Base64.indexOf(46 - -3, "") + codecs + Base64.indexOf(53 * 55, ""));
								
								needAudioConfig = false;
							}
						}
					}
				}
				else if (packetType == 18)
				{
				}
				else
				{
					// unsupported packet type
					addPacket = false;
				}
				
				if (addPacket)
				{
					if (packetType == 9)
					{
						// Equal timecodes are accepted; for example with a last timecode of 1000,
						// a packet at 990 is dropped and counted, while one at 1000 is kept and
						// resets the drop count.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
						}
						else
						{
							if (videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.split("", 117 + 13) + getStreamPath(stream) + JSON.split("", -64 - -52) + timecode + "" + lastVideoTimecode);
								videoOutOfOrderWarned = false;
							}
							
							droppedVideoCount++;
							
							addPacket = false;
						}
					}			
					else if (packetType == 8)
					{
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
							
			    			long audioPTS = timecode * 90;
			    			
			    			// start validating the aac timecode
			    			if (!codecConfig && audioCodec == FLVUtils.CODEC_AUDIO_AAC && tempAACFrame != null)
			    			{
			    				if (audioSampleRate == -1 || audioSampleRate != tempAACFrame.getSampleRate())
			    				{
			    					// On the first sample store the sample rate and get an initial time code
			    					audioSampleRate = tempAACFrame.getSampleRate();
			    					// For example a packet at 1000 ms with a 44100 Hz rate gives a
			    					// starting position of 44100 samples.
			    					audioSamplePosition = Math.round((timecode * audioSampleRate) / 1000.0);
			    				}
			    				else
			    				{
			    					// expected timecode from the running sample position
			    					long tempSamplePosition = audioSamplePosition + tempAACFrame.getSampleCount();
			    					// With 1024 samples per frame the next predicted position is
			    					// 45124, about 1023 ms; an actual timecode within 1 ms keeps
			    					// the running count.
			    					long tempTimecode = Math.round(((double)tempSamplePosition * 1000.0) / audioSampleRate);
			    					
			    					// get the sample rate offset
			    					int sampleRateOffset = (int)Math.abs(tempTimecode - timecode);
			    					if (debugAACTimecodes)
			    						System.out.println(Base64.indexOf(29 - 4, "") + sampleRateOffset + JSON.split("", 72 + 82) + tempTimecode + "" + timecode + "" + audioSampleRate);
			    					
			    					// check for a drift in the sample rate over 1 millisecond
			    					if (sampleRateOffset > 1)		
			    					{
			    						// The aac sample rate is wrong, we need to recalibrate
			    						audioSamplePosition = Math.round((timecode * audioSampleRate) / 1000.0);

				    					if (debugAACTimecodes)
			    							System.out.println(Base64.indexOf(10 + 14, "") + audioSamplePosition);				    							
			    					}
			    					else
			    					{
			    						Math.round(((double)(tempSamplePosition * 90000)) / audioSampleRate);
			    						// The position advances by whole frames so rounding does
			    						// not add up over many packets.
			    						audioSamplePosition = tempSamplePosition;
			    					}
			    				}
			    			}
			    			// end validating the aac timecode
						}
						else
						{
							if (audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.split("", 94 + 83) + getStreamPath(stream) + Base64.indexOf(-41 - 16, "") + timecode + "" + lastAudioTimecode);
								audioOutOfOrderWarned = false;
							}
							
							droppedAudioCount++;
							addPacket = false;
						}
					}
					else if (packetType == 18)
					{			
						// Backward data packets are dropped silently and do not count toward the
						// reset threshold.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
						}
						else
						{
							addPacket = false;
						}
					}
					else
					{
						addPacket = false;
					}

					if (addPacket)
					{
						// The holder's codec is the video codec for video, the audio codec for
						// audio, and -1 for data.
						SanJosePacketHolder sanJoseHolder = new SanJosePacketHolder(packet, packetType, packetType == 9 ? videoCodec : (packetType == 8 ? audioCodec : -1), codecConfig, timecode);
						
						if (packetType == 9)
						{
							sanJoseHolder.setKey(videoKeyFrame);
							// Holders share the current codec info object until a new config
							// replaces it, and handleHolderInternal compares these objects to
							// detect codec changes.
							sanJoseHolder.setCodecInfo(videoCodecInfo);
						}
						else if (packetType == 8)
						{
							sanJoseHolder.setCodecInfo(audioCodecInfo);
						}
						
		    			sanJoseHolder.setMetaDataPacket(metaDataPacket);
		    			
	    				handleHolder(stream, sanJoseHolder);
					}
				}
			}
		 }
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 75 + 79) + e.toString());
		    e.printStackTrace();
		}
		
		// For example 11 backward audio packets in a row trigger resetStream, which clears the
		// last timecodes so the stream continues on its new time base and marks a discontinuity.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.split("", 47 + 57) + getStreamPath(stream) + JSON.split("", 69 + 39) + droppedAudioCount + "" + droppedVideoCount + Base64.indexOf(170 / 39, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			
			resetStream(stream);
		}
	}
	
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			boolean flushQueue = false;
			
			// The current queue length is passed so the size limits on deferred holders can apply.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			flushQueue = result.flushQueue;
			
			if (result.addToQueue)
				pendingHolders.add(holder);

			result = null;
			
			if (flushQueue)
			{
				// The queue is copied and cleared so replayed holders that defer again build a
				// fresh queue in nextList.
				List<SanJosePacketHolder> tempList = new ArrayList<SanJosePacketHolder>();
				tempList.addAll(pendingHolders);
				pendingHolders.clear();
				
				int levelCount = 0;
				// Caps the number of re-flushes at ten per holder replayed, so a replay that keeps
				// requesting flushes cannot loop forever.
				int maxLevelCount = tempList.size() * 10;
				
				List<SanJosePacketHolder> nextList = new ArrayList<SanJosePacketHolder>();
				while (tempList.size() > 0)
				{
					SanJosePacketHolder tempHolder = tempList.remove(0);
					
					flushQueue = false;
					// Replayed holders pass a queue size of 0, so the size limits never fire
					// during a replay.
					HandlerHolderResult tempResult = handleHolderInternal(tempHolder, true, 0);
					flushQueue = tempResult.flushQueue;
					
					if (tempResult.addToQueue)
						nextList.add(tempHolder);				
	
					// When a replayed holder asks for another flush, such as a key frame that
					// closed a chunk, the holders it deferred go back ahead of the rest and are
					// replayed into the new chunk in order.
					if (flushQueue)
					{
						if (tempList.size() > 0)
						{
							tempList.addAll(0, nextList);
							nextList.clear();
							
							levelCount++;
							if (levelCount > maxLevelCount)
							{
								// Replay stops here; holders left in tempList and nextList are not
								// put back in the queue.
								nextList.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.split("", 879 / 205) + getStreamPath(stream) + Base64.indexOf(-61 - 27, ""));
								break;
							}
						}
						else
							break;
					}
				}
				
				// Holders still deferred at the end of the replay wait for the next flush.
				pendingHolders.addAll(nextList);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 18 + 105) + e.toString());
		    e.printStackTrace();
		}
	}
	
	/**
	 * addToQueue means the holder was not written and must be kept; flushQueue means the deferred
	 * holders should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	// flush - set when re-processing queued holders
	// queueSize - number of holders in the queue
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean flush, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long holderTimecode = holder.getTimecode();
		// End timecode of the holder, used for audio duration and for the span of data-only
		// chunks.
		long holderTimecodeEnd = holderTimecode + holder.getDuration();
		
		int type = holder.getType();
		int codec = holder.getCodec();

		// support using PTS for break on PTS timeout if enabled
		long videoTimecodeOffset = 0;
		// The video composition offset turns the decode timecode into a presentation timecode when
		// chunkBreakOnPTS is set.
		if (type == 9 && holder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		long breakTimecode = holder.getTimecode();
		if (chunkBreakOnPTS)
			breakTimecode += videoTimecodeOffset; 
		
		if (!startupComplete)
		{
			boolean handled = false;
			
			if (firstTimecode == -1)
				firstTimecode = holderTimecode;
			
			// The holder that completes startup is deferred too, so the replay in handleHolder
			// processes it with startupComplete already true.
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startupComplete = true;
				result.addToQueue = true;
				result.flushQueue = true;
				handled = true;
			}
			else if (queueSize <= maxSaveHolderSize)
			{
				// For example a first holder at 5000 ms and one at 14001 ms give 9001 ms, past the
				// 9000 ms default, so startup stops waiting for the missing codec.
				long timeOut = holderTimecode - firstTimecode; 
				if (timeOut <= waitForCodecTime)
				{
					handled = true;
					result.addToQueue = true;
				}
				else
				{
					startupComplete = true;
					
					// Once we get to the end of the queue we will need to re-validate
					result.addToQueue = true;
					result.flushQueue = true;
					handled = true;
				}
			}
			else
			{
				startupComplete = true;
				
				// Once we get to the end of the queue we will need to re-validate
				result.addToQueue = true;
				result.flushQueue = true;
				handled = true;
			}

			if (handled)
			{
				return result;
			}
		}

		// A chunk is closed only when the next holder arrives, so its end timecode is that
		// holder's timecode; every per-chunk value is then reset.
		if (chunkEndPending)
		{
			endChunk(holderTimecode);
			lastAudioEndTimecode = -1;
			pendingChunkBreak = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			windowStartPts = -1;
			windowEndPts = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			audioPacketCount = 0;
			keyFrameCount = 0;
			audioDuration = 0;
			chunkEndPending = false;
		}
		
		// The first holder after a reset fixes the chunk's start times.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderTimecode;
			chunkStartPts = breakTimecode;
		}
		
		boolean createChunk = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			// both audio and video codecs are configured, only break on a key frame
			boolean breakKeyFrame = false;
			if (type == 9)
			{
				// Every video packet resets this count, so the audio-only break below needs 100
				// audio packets in a row.
				audioPacketCount = 0;
				
				// While a break is pending every video packet is deferred to the next chunk; a key
				// frame among them applies the break right away.
				if (chunkBreakPending)
				{
					result.addToQueue = true;
					
					breakKeyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean videoCodecChange = false;
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderVideoCodecInfo != null)
					{
						// A key frame whose codec info differs from the info recorded for the
						// chunk counts as a codec change and forces a break.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderVideoCodecInfo))
						{
							videoCodecChange = true;
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = holderVideoCodecInfo;
					}
					
					if (pendingDiscontinuity)
					{
						videoCodecChange = true;
						pendingDiscontinuity = false;
					}
					
					keyFrameCount++;
					if (windowStartPts < 0)
					{
						windowStartPts = breakTimecode;
						// For example a target of 10000 and a break timecode of 23456 give a
						// window end of 30000.
						windowEndPts = ((breakTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					// A break is also forced by more than maxChunkKeyCount key frames or by a
					// timecode earlier than the chunk start, such as after a timecode wrap or
					// restart.
					if (videoCodecChange || (keyFrameCount > maxChunkKeyCount || breakTimecode < chunkStartPts || breakTimecode >= windowEndPts))
					{
						pendingChunkBreak = holderTimecode;
						chunkBreakPending = true;
						// The key frame is deferred so it opens the next chunk; audio up to its
						// timecode keeps going into the current chunk.
						result.addToQueue = true;
					}
				}
			}
			else if (type == 8)
			{
				audioPacketCount++;
				
				long duration = 0;
				if (lastAudioEndTimecode >= 0)
					duration = holderTimecodeEnd - lastAudioEndTimecode;
				
				if (duration < 0)
					duration = 47;
				
				audioDuration += duration;
				
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEndTimecode = holderTimecodeEnd;
			}
			
			if (audioPacketCount >= 100)
			{
				// For example at about 23 ms per audio packet, around 435 packets are needed to
				// reach the 10000 ms default.
				if (audioDuration >= chunkDurationTarget)
				{
					createChunk = true;
					if (type == 8)
						result.addToQueue = true;
				}
			}
			
			// The pending break is applied once audio has reached the key frame's timecode, once a
			// deferred key frame shows up, or once the queue is over its limit; an audio packet
			// that applies it is deferred into the new chunk.
			if (!createChunk && chunkBreakPending && ((queueSize > maxSaveHolderSize) || breakKeyFrame || lastAudioEndTimecode >= pendingChunkBreak))
			{
				createChunk = true;
				if (type == 8)
				{
					if (createChunk)
						result.addToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// no audio codec so just test video packets to see if they are key frames
			if (holder.isKey())
			{
				boolean videoCodecChange = false;
				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderVideoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderVideoCodecInfo))
					{
						videoCodecChange = true;
					}
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = holderVideoCodecInfo;
				}
				
				if (pendingDiscontinuity)
				{
					videoCodecChange = true;
					pendingDiscontinuity = false;
				}
				
				keyFrameCount++;
				if (windowStartPts < 0)
				{
					windowStartPts = breakTimecode;
					windowEndPts = ((breakTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				
				if (videoCodecChange || (keyFrameCount > maxChunkKeyCount || breakTimecode < chunkStartPts || breakTimecode >= windowEndPts))
				{
					pendingChunkBreak = holderTimecode;
					chunkBreakPending = true;
					createChunk = true;
					result.addToQueue = true;
				}						
			}
		}
		else // assume no codecs configured, this is a pass through or data only
		{
			boolean timeoutExceeded = false;
			if (pendingDiscontinuity)
			{
				timeoutExceeded = true;
				pendingDiscontinuity = false;
			}
			
			// With neither codec known, for example a chunk starting at 0 ends once a holder ends
			// at 10000 or later; that holder is still written to the old chunk.
			if (timeoutExceeded || (queueSize > maxSaveHolderSize || holderTimecodeEnd < chunkStartTimecode || holderTimecodeEnd - chunkStartTimecode >= chunkDurationTarget))
			{
				createChunk = true;	
			}
		}

		// Only holders that are not deferred are written, and the chunk is opened lazily on the
		// first of them.
		if (!result.addToQueue)
		{
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket metaPacket = holder.getMetaDataPacket();
				if (metaPacket != null)
				{				
					// The metadata is written at the timecode of the first holder written to the
					// chunk.
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaPacket, 18, -1, false, holder.getTimecode());  
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);				
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// The writer can refuse audio, video or data; refused holders are not counted in the
			// per-chunk totals, and other types are always written.
			boolean add = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						add = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						add = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						add = false;
					break;
			}
			
			if (add)				
				writeHolder(holder);
		}
		
		if (createChunk)
		{
			// If no chunk was started nothing needs closing, but the queue is still replayed.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flushQueue = true;
		}
		
		return result;
	}

	private final void startChunk(long chunkStartTimecode)
	{
		// Opens the chunk under the current chunk number, with the stream's codec ids and the
		// given start timecode.
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, chunkStartTimecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void endChunk(long holderTimecode)
	{
		chunkWriter.endChunk(holderTimecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		
		// Without a writer nothing is written, but the per-chunk counts still go up.
		if (chunkWriter != null)
		{
			long holderTimecode = holder.getTimecode();
				
			// prepend the codec config to the first packet of each type in a chunk
			if (type == 9 && videoPacketsInChunk == 0 && holder.getCodec() == FLVUtils.CODEC_VIDEO_H264)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (mediaCodecInfoVideo != null)
				{
					byte[] configBuffer = mediaCodecInfoVideo.getCodecConfig();
					if (configBuffer != null)
					{
						// Builds a five-byte FLV video tag header in front of the stored AVCC
						// record, the same layout read at offset 5 on input.
						byte[] configData = new byte[configBuffer.length + 5];
						configData[0] = 0x17;
						configData[1] = 0;
						System.arraycopy(configBuffer, 0, configData, 5, configBuffer.length);
						AMFPacket videoConfigPacket = new AMFPacket(9, 0, configData.length);
						videoConfigPacket.setAbsTimecode(holderTimecode);
						videoConfigPacket.addData(configData, 0, configData.length);
						
						SanJosePacketHolder sendHolder = new SanJosePacketHolder(videoConfigPacket, 9, FLVUtils.CODEC_VIDEO_H264, false, holderTimecode);
						
						chunkWriter.addToChunk(sendHolder);
					}
				}
			}
			if (type == 8 && audioPacketsInChunk == 0 && holder.getCodec() == FLVUtils.CODEC_AUDIO_AAC)
			{
				MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (mediaCodecInfoAudio != null)
				{
					byte[] configBuffer = mediaCodecInfoAudio.getCodecConfig();
					if (configBuffer != null)
					{
						// Builds a two-byte audio tag header in front of the stored AAC config,
						// the same layout read at offset 2 on input.
						byte[] configData = new byte[configBuffer.length + 2];
						configData[0] = (byte)0xAF;
						configData[1] = 0;
						System.arraycopy(configBuffer, 0, configData, 2, configBuffer.length);
						AMFPacket audioConfigPacket = new AMFPacket(8, 0, configData.length);
						audioConfigPacket.setAbsTimecode(holderTimecode);
						audioConfigPacket.addData(configData, 0, configData.length);
						
						SanJosePacketHolder sendHolder = new SanJosePacketHolder(audioConfigPacket, 8, FLVUtils.CODEC_AUDIO_AAC, false, holderTimecode);
						
						chunkWriter.addToChunk(sendHolder);
					}
				}
			}	
			
			chunkWriter.addToChunk(holder);
		}
		
		if (type == 9)
			videoPacketsInChunk++;
		else if (type == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, since it divides the break timecode to align the window and is also the
	 * audio duration threshold.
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
	 * Must be set before the first chunk starts; startChunk, endChunk and the metadata and codec
	 * calls use it without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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
	 * Limits how many holders may be deferred before startup or a pending break is forced through.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, key frame breaks compare decode timecode plus composition offset against the
	 * window.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}	
}
