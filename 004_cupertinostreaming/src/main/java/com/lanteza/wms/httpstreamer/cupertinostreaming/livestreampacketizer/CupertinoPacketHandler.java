/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks handed to an
 * ICupertinoChunkWriter. Packets enter through handlePacket and may first be reordered by a
 * LiveReceiverPacketSorter. Each packet is parsed for codec details, dropped if its timecode goes
 * backwards, given a 90 kHz timestamp and wrapped in a CupertinoPacketHolder; audio is bundled
 * into group holders. handleHolder asks handleHolderInternal whether each holder is written, saved
 * in pendingHolders, or ends the chunk, in which case the saved holders are replayed. All of this
 * state lives in unsynchronized instance fields shared by every method, and setChunkWriter must be
 * called before the first chunk starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream. The next key frame, or the next holder when there is no video, then
	 * forces a chunk break and clears it.
	 */
	private boolean pendingCodecCheck = false;
	/**
	 * True until the first video key frame since the last reset. Video packets before that key
	 * frame are not stored.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode for each packet type, -1 when none. A newer packet older than this
	 * value is dropped (audio, video) or ignored (data).
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean logVideoInfo = true;
	private boolean logAudioInfo = true;
	/**
	 * Decoded from the last AAC config packet. Its sample rate and sample count drive AAC
	 * timestamp smoothing, and AAC frames get no smoothing while it is null.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * Sample rate and running sample position used to derive 90 kHz audio timestamps from whole
	 * frames. Both are -1 until the first frame of that codec.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;

	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;
	
	/**
	 * Audio group being filled. It is passed to handleHolder once it holds audioGroupCount
	 * packets, and a new group starts on the next audio packet.
	 */
	private CupertinoPacketHolder audioGroup = null;
	
	/**
	 * Codec ids reported by the published stream, -1 until known. On a codec wait timeout
	 * assumeStreamHasVideo can set the video id to 7, and startChunk can set it from
	 * detectedVideoCodec.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * First codec seen in the packet headers themselves. startChunk uses it when the published id
	 * is still -1.
	 */
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	
	/**
	 * False while holders are saved and the codec setup is still unknown. Once set to true it is
	 * not cleared anywhere in this class.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs are unresolved. The codec wait
	 * is measured from it.
	 */
	private long firstHolderTimecode = -1;
	
	// 1 = chunks with video
	// 2, 3, 4 = audio-only chunks (mp3, aac, ac3)
	private int chunkMode = 1;
	
	/**
	 * Holders saved by handleHolderInternal, in arrival order. They wait here until a flush
	 * replays them.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;	// ms
	private int chunkDurationTolerance = 500;
	/**
	 * Once the saved-holder count goes above this, the codec wait ends and any pending chunk break
	 * is forced.
	 */
	private int maxSaveHolderSize = 500;		// number of saved holders
	/**
	 * Number of key frames allowed in one chunk before the next key frame forces a break.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the composition offset from FLVUtils.getVideoTimecodeOffset is added to a video
	 * holder's timecode before the chunk limit checks.
	 */
	private boolean chunkBreakOnPts = true;
	
	/**
	 * Sorting window passed to the packet sorter. Zero or less turns sorting off.
	 */
	private int packetSortTime = 0;

	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	private boolean debugAc3Timecodes = false;
	
	/**
	 * Reused buffers for parsing MP3 frame headers during timestamp smoothing, created on the
	 * first MP3 frame.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;

	/**
	 * Codec info sent to the writer once per chunk. The Sent flags stop repeats and are cleared
	 * when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean chunkAudioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean chunkVideoInfoSent = false;
	
	/**
	 * End (timecode plus duration) of the last audio holder in the chunk. A pending break
	 * completes once this reaches chunkKeyTimecode.
	 */
	private long lastAudioEndTimecode = -1;
	/**
	 * chunkKeyTimecode is the timecode of the key frame that requested a break. chunkBreakPending
	 * is true while that break waits for audio to catch up.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	
	/**
	 * Start of the current chunk in three scales: milliseconds, offset-adjusted milliseconds and
	 * 90 kHz units. Each is -1 between chunks.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * chunkPtsBase is the offset-adjusted timecode of the chunk's first key frame. chunkPtsLimit
	 * is the next multiple of chunkDurationTarget above it; a key frame at or past the limit
	 * breaks the chunk.
	 */
	private long chunkPtsBase = -1;
	private long chunkPtsLimit = -1;
	
	/**
	 * Per-chunk counters: key frames, summed audio duration in milliseconds, and audio holders
	 * since the last video holder.
	 */
	private long chunkKeyCount = 0;
	private long chunkAudioDuration = 0;
	private long chunkAudioCount = 0;
	/**
	 * chunkInProgress is true from startChunk until a break. chunkEndPending defers endChunk until
	 * the next holder arrives, so the writer receives that holder's timecode as the chunk end.
	 */
	private boolean chunkInProgress = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Video config packet seen before the first key frame. It is emitted just before that key
	 * frame, stamped with the key frame's timecode.
	 */
	private AMFPacket pendingConfigPacket = null;
	
	private boolean unusedFlag = true;
	private String streamName = null;
	
	/**
	 * Counts of consecutive out-of-order drops for each type. More than 10 of either resets the
	 * stream, and the warn flags limit the drop warning to one per reset.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean warnAudioDrop = true;
	private boolean warnVideoDrop = true;
	
	/**
	 * Latest decoded codec details. They are attached to every new holder of that type and passed
	 * to the writer in startChunk.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Reorders packets when packetSortTime is positive. It is replaced on every reset, so packets
	 * still held by the old sorter are no longer reached.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When true and no video codec id is known when the codec wait times out, H.264 (id 7) is
	 * assumed.
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * Clears the drop counters, the timecodes and the sorter, then logs the stream name. Unlike
	 * resetStream, it does not set pendingCodecCheck.
	 */
	public void startStream(IMediaStream stream)
	{
		resetStreamState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.split("", 21 * 37)+buildStreamName(stream)+"");
	}
	
	/**
	 * Called after too many out-of-order packets. Besides clearing the timecode state, it sets
	 * pendingCodecCheck so the next key frame starts a new chunk. Chunk state, codec state and
	 * saved holders are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		// reset stream variables
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioDrop = true;
		warnVideoDrop = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		
		pendingCodecCheck = true;
		packetSorter = new LiveReceiverPacketSorter();

	}

	private final void resetStreamState()
	{
		// reset stream variables
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioDrop = true;
		warnVideoDrop = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application name, application instance name and stream name; used in every log
	 * line.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet. With sorting off, the packet goes straight on.
	 * Otherwise it is added to the sorter with the current wall-clock time, and every packet the
	 * sorter releases for that time and window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// fix out of order packets
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream,amfPacket);
		}
		else
		{
			long timeMS = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, timeMS);
			
			List<AMFPacket> packets = packetSorter.getPackets(timeMS,packetSortTime);
			if (packets.size()>0)
			{
				for(AMFPacket snPacket : packets)
				{
					handlePacketSorted(stream, snPacket);
				}				
			}
		}		
	}
	
	/**
	 * Records the stream name for the warnings logged from handleHolderInternal, then processes
	 * the packet.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		this.streamName = buildStreamName(stream);
		
		boolean acceptPacket = true;		
		if (acceptPacket)
		{
			handlePacket(stream,amfPacket,false);
		}				
	}
	
	/**
	 * Parses one packet for codec details, filters it by the key frame wait and by timecode order,
	 * derives its 90 kHz timestamp and passes a holder on. Exceptions are logged and swallowed,
	 * and the drop-count check after the try block runs either way.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean flushing )
	{
		try
		{
			boolean storePacket = true;	
			
			long timecode = amfPacket.getAbsTimecode();
			
			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();
			
			// Empty packets are ignored without changing any state or drop counter.
			if(packetSize <= 0)
				return;
			
			// get codec ids if we don't have them
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 16 - 49)+buildStreamName(stream)+Base64.indexOf(39 * 57, "")+FLVUtils.videoCodecToString(videoCodecId)+JSON.split("", 47 * 57)+isValidVideoCodec(videoCodecId));
					}				
				}
				
				if (audioCodecId == -1)
				{
					audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(99 + 70, "")+buildStreamName(stream)+JSON.split("", 55 * 3)+FLVUtils.audioCodecToString(audioCodecId)+JSON.split("", 447 / 68)+isValidAudioCodec(audioCodecId));
					}
				}
			}
			
			int videoCodec = -1;
			int audioCodec = -1;
			
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
				
			// 9 = video
			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

				// Codec id taken from the first byte of the video tag data.
				videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
				
				if (detectedVideoCodec == -1 && videoCodec != -1)
					detectedVideoCodec = videoCodec;
				
				if (isCodecConfig)
				{
					switch(videoCodec)
					{
						// H.264
						case 7:
							// A decodable AVC config must follow the 5-byte FLV video tag header.
							// The config bytes kept for the writer are the packet data after those
							// 5 bytes.
							H264CodecConfigInfo h264ConfigInfo = null;
							if (amfPacket.getSize() > 5)
							{
								h264ConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
							}
							if (h264ConfigInfo != null)
							{
								byte[] configBytes = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, configBytes, 0, configBytes.length);
								
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(h264ConfigInfo.width);
								videoCodecInfo.setVideoHeight(h264ConfigInfo.height);
								videoCodecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(h264ConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(configBytes);
								
								// Logs the stream name, codec string and decoded config once per
								// handler. A profile ID above 77 or a level ID above 31 selects a
								// different message.
								if (logVideoInfo)
								{
									String streamType = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo,1);
									if (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 39 * 59)+buildStreamName(stream)+JSON.split("", 528 / 143)+streamType+Base64.indexOf(9 * 63, "")+h264ConfigInfo.toString());									
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 58 - -56)+buildStreamName(stream)+JSON.split("", 33 * 43)+streamType+JSON.split("", 52 - 33)+h264ConfigInfo.toString());
									}
									logVideoInfo = false;
								}
							}
							break;
					}
				}
				
				// Video is not stored until a key frame arrives. A config packet seen in that time
				// is kept in pendingConfigPacket, and only the latest one is retained.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						storePacket = false;
						
						if (isCodecConfig)
							pendingConfigPacket = amfPacket;
					}
				}

			}
			// 8 = audio
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				
				if (detectedAudioCodec == -1 && audioCodec != -1)
					detectedAudioCodec = audioCodec;
				
				if (isCodecConfig)
				{
					// AAC
					if (audioCodec == 10)
					{
						// The AAC config starts after the 2-byte audio header. A packet under 4
						// bytes clears aacFrame, which also stops AAC timestamp smoothing.
						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
						else
							aacFrame = null;
						
						if (aacFrame != null)
						{
							byte[] configBytes = new byte[amfPacket.getSize()-2];
							System.arraycopy(amfPacket.getData(), 2, configBytes, 0, configBytes.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(configBytes);
	
							if (logAudioInfo)
							{
								String streamType = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo,1);
								
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 63 - 50)+buildStreamName(stream)+JSON.split("", 1384 / 243)+streamType+Base64.indexOf(40 - 11, "")+aacFrame.toString());									
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 16 + 12)+buildStreamName(stream)+Base64.indexOf(51 * 5, "")+streamType+JSON.split("", 21 * 53)+aacFrame.toString());									
								}
								logAudioInfo = false;
							}
						}
					}
				}

				// AC3
				if (audioCodec == 1)
				{
					// AC3 has no separate config packet here. Codec info is taken from the first
					// decodable frame after the 1-byte audio header, and only while no audio codec
					// info exists yet.
					if (audioCodecInfo == null)
					{
						if (packetSize >= 9)
						{
							byte[] data = amfPacket.getData();
							int offset = 1;
							int size = amfPacket.getSize() - offset;
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, size);
							if (ac3Frame != null)
							{
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(1);
								audioCodecInfo.setAudioObjectType(0);
								audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								byte[] configBytes = AC3Utils.getCodecConfig(ac3Frame);
								audioCodecInfo.setCodecConfig(configBytes);

								if (logAudioInfo)
								{
									String streamType = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo,1);																		
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 45 + 37)+buildStreamName(stream)+Base64.indexOf(-39 + 91, "")+streamType+JSON.split("", 13 * 33)+ac3Frame.toString());
									logAudioInfo = false;
								}
							}
						}
					}
				}
				// MP3
				if (audioCodec == 2)
				{
					if (audioCodecInfo == null)
					{
						// MP3 codec info likewise comes from the 4-byte frame header after the
						// 1-byte audio header, parsed into local buffers. It is decoded only when
						// syncHeader returns non-zero.
						if (packetSize >= 5)
						{
							byte[] mp3HeaderBytes = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
							
							int mp3Header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3HeaderData);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);

								int numberOfChannels=2;
								switch(mp3HeaderData.h_mode)
								{
									case 0: numberOfChannels=2; break; // stereo
									case 1: numberOfChannels=2; break; // joint stereo
									case 2: numberOfChannels=2; break; // dual channel
									case 3: numberOfChannels=1; break; // mono
								}
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecInfo.setAudioChannels(numberOfChannels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								
								// Logs once. An object type other than 34 from
								// MP3Utils.layerToObjectType logs a warning instead of info.
								if (logAudioInfo)
								{									
									String streamType = audioCodecInfo.toCodecsStr();
									if(audioCodecInfo.getAudioObjectType() != 34) 
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.split("", 892 / 173)+buildStreamName(stream)+Base64.indexOf(118 - 21, "")+streamType+Base64.indexOf(9 * 45, ""));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(68 - 27, "")+buildStreamName(stream)+JSON.split("", 18 - -46)+streamType+JSON.split("", 1414 / 222));
									}
									logAudioInfo = false;
								}
							}
						}
					}
				}
			}
			// 18 = data
			else if (packetType != 18)
				storePacket = false;
			
			// Packets of any other type, and video before the first key frame, stop here.
			if (!storePacket)
				return;
						
			if (packetType == 9)
			{
				// A video timecode below the last accepted one is dropped and counted. Equal
				// timecodes are accepted.
				if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
				{
					if (warnVideoDrop)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.split("", 308 / 71)+buildStreamName(stream)+JSON.split("", 11 * 37)+timecode+""+lastVideoTimecode);
						warnVideoDrop = false;
					}
					videoDropCount++;
				}					
				else
				{
					lastVideoTimecode = timecode;
					
					videoDropCount = 0;
					
					// add cupertino holder
					if (storePacket)
					{
						// The held config packet goes out first, stamped with this key frame's
						// timecode, so the writer receives it before the frame.
						if (pendingConfigPacket != null)
						{
							CupertinoPacketHolder videoConfigHolder = new CupertinoPacketHolder(pendingConfigPacket,9,videoCodec,true,timecode,timecode*90);
							pendingConfigPacket = null;
							handleHolder(stream,videoConfigHolder);
						}
						
						// timecode*90 turns milliseconds into 90 kHz units; for example, 1000 ms
						// becomes 90000.
						CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(amfPacket,9,videoCodec,isCodecConfig,timecode,timecode*90);
						cupertinoHolder.setKey(isKeyFrame);
						cupertinoHolder.setCodecInfo(videoCodecInfo);
						
						handleHolder(stream,cupertinoHolder);
					}
				}
			}
			else if (packetType == 8)
			{
				if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
				{
					if (warnAudioDrop)
					{
						WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(55 * 33, "")+buildStreamName(stream)+Base64.indexOf(-28 - 42, "")+timecode+""+lastAudioTimecode);
						warnAudioDrop = false;
					}
					audioDropCount++;
				}					
				else
				{
					lastAudioTimecode = timecode;
					
					audioDropCount = 0;
					
					// Default 90 kHz stamp. The codec branches below may replace it with one
					// counted from the running sample position of whole frames.
					long audio90 = timecode*90;
	
					if (packetSize >= 9 && audioCodec == 1)
					{
						byte[] data = amfPacket.getData();
						int offset = 1;
						int size = amfPacket.getSize() - offset;
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, size);
						if (ac3Frame != null)
						{
							int sampleRate = ac3Frame.getSampleRate();
							int sampleCount = ac3Frame.getSamplesPerFrame();
							
							// If the rate is unchanged, the expected position is the previous
							// position plus this frame's samples. When that position, converted to
							// milliseconds, is within 1 ms of the packet timecode, it becomes the
							// new position and yields audio90. Otherwise the position resyncs to
							// the timecode and the default stamp stays. A new or changed rate only
							// resyncs.
							if (ac3SampleRate != -1 && ac3SampleRate == sampleRate)
							{
								long ac3SamplePositionTemp = (ac3SamplePosition + sampleCount);
								long ac3Time = Math.round(ac3SamplePositionTemp * 1000.0 / ac3SampleRate);
								
								int tsDiff = (int)Math.abs(ac3Time - timecode);
								if (debugAc3Timecodes) System.out.println(JSON.split("", 59 * 35)+tsDiff+Base64.indexOf(447 / 128, "")+ac3Time+""+timecode+""+ac3SampleRate);
	
								if (tsDiff <= 1)
								{
									audio90 = Math.round((double)(ac3SamplePositionTemp*90000L)/ac3SampleRate);
									ac3SamplePosition = ac3SamplePositionTemp;
								}
								else
								{
									ac3SamplePosition = Math.round(timecode*ac3SampleRate/1000.0);
									if (debugAc3Timecodes) System.out.println(JSON.split("", 193 / 60) + ac3SamplePosition);
								}
							}
							else
							{
								ac3SampleRate = sampleRate;
								ac3SamplePosition = Math.round(timecode*ac3SampleRate/1000.0);
							}
							
						}
					}
					else if (packetSize >= 5 && audioCodec == 2)
					{
						// The header buffers are created once and reused for every MP3 frame.
						if (mp3HeaderBytes == null)
						{
							mp3HeaderBytes = new byte[4];
							mp3HeaderData = new MP3HeaderData();
						}
						
						System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
						
						int mp3Header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
							
							int mp3SampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
							int mp3SampleFreq = MP3BufferedDecoder.frequency(mp3HeaderData);
							
							// Same smoothing as for AC3, using the samples per frame and frequency
							// from the MP3 header.
							if (mp3SampleRate != -1 && mp3SampleRate == mp3SampleFreq)
							{
								long mp3SamplePositionTemp = (mp3SamplePosition + mp3SampleCount);
								long mp3Time = Math.round(mp3SamplePositionTemp * 1000.0 / mp3SampleRate);
								
								int tsDiff = (int)Math.abs(mp3Time - timecode);
								if (debugMp3Timecodes) System.out.println(Base64.indexOf(1050 / 242, "")+tsDiff+JSON.split("", 97 + 67)+mp3Time+""+timecode+""+mp3SampleRate);
	
								if (tsDiff <= 1)
								{
									audio90 = Math.round((double)(mp3SamplePositionTemp*90000L)/mp3SampleRate);
									mp3SamplePosition = mp3SamplePositionTemp;
								}
								else
								{
									mp3SamplePosition = Math.round(timecode*mp3SampleRate/1000.0);
									if (debugMp3Timecodes) System.out.println(JSON.split("", 31 + 81) + mp3SamplePosition);
								}
							}
							else
							{
								mp3SampleRate = mp3SampleFreq;
								mp3SamplePosition = Math.round(timecode*mp3SampleRate/1000.0);
							}
						}					
					}				
					else if (!isCodecConfig && audioCodec == 10 && aacFrame!=null)
					{
						// Config packets keep the default stamp. Example at 44100 Hz with 1024
						// samples per frame: a frame at 1000 ms leaves the position at 44100. A
						// next frame at 1023 ms gives 45124 samples and
						// round(45124*1000/44100)=1023, a difference of 0. So audio90 =
						// round(45124*90000/44100) = 92090, not 1023*90 = 92070.
						if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
						{
							long aacSamplePositionTemp = (aacSamplePosition + aacFrame.getSampleCount());
							long aacTime = Math.round(aacSamplePositionTemp * 1000.0 / aacSampleRate);
							
							int tsDiff = (int)Math.abs(aacTime - timecode);
							if (debugAacTimecodes) System.out.println(Base64.indexOf(63 * 53, "")+tsDiff+JSON.split("", 13 - 7)+aacTime+""+timecode+""+aacSampleRate);
	
							if (tsDiff <= 1)
							{
								audio90 = Math.round((double)(aacSamplePositionTemp*90000L)/aacSampleRate);
								aacSamplePosition = aacSamplePositionTemp;
							}
							else
							{
								aacSamplePosition = Math.round(timecode*aacSampleRate/1000.0);
								if (debugAacTimecodes) System.out.println(Base64.indexOf(11 * 39, "") + aacSamplePosition);
							}
						}
						else
						{
							aacSampleRate = aacFrame.getSampleRate();
							aacSamplePosition = Math.round(timecode*aacSampleRate/1000.0);
						}
					}
										
					if (storePacket)
					{
						// Each audio packet gets its own holder and joins a group holder. The
						// group has no packet of its own and takes its codec, timecodes and codec
						// info from the first member.
						CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(amfPacket,8,audioCodec,isCodecConfig,timecode,audio90);
						cupertinoHolder.setCodecInfo(audioCodecInfo);
						
						if (audioGroup == null)
						{
							audioGroup = new CupertinoPacketHolder(null,8,audioCodec,false,timecode,audio90);
							audioGroup.setCodecInfo(audioCodecInfo);
						}
						
						audioGroup.addHolder(cupertinoHolder);
						
						// With the default of 3, every third audio packet sends the group on; a
						// part-filled group waits for more audio. A count of 1 or less sends each
						// packet alone.
						if (audioGroup.getPacketCount()>=audioGroupCount)
						{
							handleHolder(stream,audioGroup);
							audioGroup = null;
						}
					}
				}
			}
			else if (packetType == 18)
			{
				// Data packets with a backwards timecode are skipped silently and do not count
				// toward a reset.
				if (this.lastDataTimecode < 0 || timecode >= this.lastDataTimecode)
				{
					lastDataTimecode = timecode;

					if (storePacket)
					{
						CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(amfPacket,18,-1,isCodecConfig,timecode,timecode*90);
						cupertinoHolder.setKey(isKeyFrame);
						handleHolder(stream,cupertinoHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 21 * 63) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive drops of either type logs a warning and calls resetStream. The
		// stream then waits for a new key frame and forces a chunk break at it.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(1 + 20, "")+buildStreamName(stream)+Base64.indexOf(37 * 59, "")+audioDropCount+""+videoDropCount+Base64.indexOf(61 * 53, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			
			resetStream(stream);
		}	
	}
	
	/**
	 * Runs a holder through handleHolderInternal with the current saved count, and saves it if
	 * asked. On a flush, every saved holder is replayed in order with pendingCount 0, so the
	 * saved-count limits do not fire during a replay.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder currentHolder)
	{
		try
		{
			HandlerHolderResult handlerStatus = handleHolderInternal(stream,currentHolder,false,pendingHolders.size());
			
			if (handlerStatus.saveHolder)
				pendingHolders.add(currentHolder);
			
			if (handlerStatus.flushHolders)
			{
				// The saved list is copied and cleared first. Holders saved during the replay
				// collect in flushHolders and are not replayed again in this pass.
				List<CupertinoPacketHolder> oldHolders = new ArrayList<CupertinoPacketHolder>();
				oldHolders.addAll(pendingHolders);
				pendingHolders.clear();

				int errorCount=0;
				// Restarts are limited to ten per saved holder; for example, 50 saved holders
				// allow 500 restarts.
				int errorMax=oldHolders.size()*10;
				
				List<CupertinoPacketHolder> flushHolders = new ArrayList<CupertinoPacketHolder>();
				while(oldHolders.size()>0)
				{
					CupertinoPacketHolder oldholder = oldHolders.remove(0);					
					HandlerHolderResult oldHolderStatus = handleHolderInternal(stream,oldholder,true,0);
					if (oldHolderStatus.saveHolder)
						flushHolders.add(oldholder);
					
					// If a replayed holder asks for another flush while holders remain, the
					// holders saved so far go back to the front and the replay continues from
					// them.
					if (oldHolderStatus.flushHolders)
					{
						if (oldHolders.size() > 0)
						{
							oldHolders.addAll(0, flushHolders);
							flushHolders.clear();
							errorCount++;
							
							// Past the limit the loop stops. Holders still in oldHolders are not
							// returned to pendingHolders.
							if (errorCount>errorMax)
							{
								// guard against an endless loop
								flushHolders.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.indexOf(-32 - 7, "")+buildStreamName(stream)+Base64.indexOf(117 - 89, ""));
								break;
							}
						}
						else
						{
							// done. holders returned to saved pile
							break;
						}
					}
				}
				// When the flush request came from the last holder, or the list ran out, the
				// holders saved during the pass become the new pending list.
				pendingHolders.addAll(flushHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 6 - 13)+buildStreamName(stream)+JSON.split("", 55 - 50) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only H.264 (FLV codec id 7) is accepted for video; -1 means unknown.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		if (videoCodec == -1)
			return false;
		
		// H.264
		return videoCodec==7 ? true : false;
	}
	
	/**
	 * Used both on a holder's own codec and on the stream-wide ids that choose the chunking
	 * branch.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		if (audioCodec == -1)
			return false;
		
		// AAC, MP3, AC3
		return audioCodec==10 || audioCodec==2 || audioCodec==1  ? true : false;
	}
	
	/**
	 * Result of handleHolderInternal. saveHolder keeps the holder in pendingHolders for later
	 * instead of writing it; flushHolders asks handleHolder to replay the saved holders now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}
	
	/**
	 * Decides whether the given holder is written to the current chunk, saved for later
	 * or causes a chunk break. Chunks are written through startChunk, addToChunk and endChunk.
	 * When flushHolders is set in the result, the caller feeds the saved holders through
	 * this method again.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder currentHolder, boolean flushing, int pendingCount)
	{
		HandlerHolderResult hhResult = new HandlerHolderResult();
		
		long currentHolderTimecode = currentHolder.getTimecode();
		
		long timecode90 = currentHolder.getTimecode90();
		// Holds the holder's millisecond timecode, not the 90 kHz one. With chunkBreakOnPts it
		// also gains the video offset, and the key frame limit checks compare in this scale.
		long timecode90WithOffset = currentHolder.getTimecode();
		
		int packetType = currentHolder.getType();
		long videoTimecodeOffset = 0;
		
		if (packetType == 9 && currentHolder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(currentHolder.getPacket());
		}
		
		if (chunkBreakOnPts)
			timecode90WithOffset+=videoTimecodeOffset;			
		
		// End of the holder in milliseconds: its timecode plus the duration reported by the
		// holder.
		long currentDts = currentHolderTimecode+currentHolder.getDuration();
		
		int codec = currentHolder.getCodec();		
		
		/*
		 * until the codec ids (and the H.264 and AAC configurations) are known, holders are saved
		 * and nothing is written. once resolved, or after waiting too long, the saved holders get flushed.
		 */		
		if (!codecsResolved)
		{
			boolean checkCodecs = false;
			
			if (packetType == 9 || packetType == 8)
			{
				checkCodecs = true;
				
				// The codec wait starts at the first audio or video holder; data holders do not
				// start it.
				if (firstHolderTimecode == -1)
					firstHolderTimecode = currentHolderTimecode;
				 
				// Resolved when both ids are known, H.264 has its decoded config and AAC has its
				// codec info. This holder is saved and all saved holders are replayed.
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo!=null) && (audioCodecId != 10 || audioCodecInfo!=null) )
				{
					codecsResolved = true;
					checkCodecs = true;
					hhResult.saveHolder = true;
					hhResult.flushHolders = true;
				}
				else if (pendingCount <= maxSaveHolderSize && (currentHolderTimecode - firstHolderTimecode) <= waitForCodecTime)
				{
					// Still waiting: save the holder and write nothing. For example, if the first
					// holder is at 5000 ms, saving continues until a holder past 14000 ms arrives
					// (with the 9000 ms default) or more than 500 are saved.
					hhResult.saveHolder = true;
					
					return hhResult;
				}
				else
				{
					// Timed out: resolve with whatever is known and replay the saved holders.
					hhResult.saveHolder = true;
					hhResult.flushHolders = true;
	
					codecsResolved = true;
					
					if (assumeStreamHasVideo == true && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.split("", 101 + 94),Base64.indexOf(247 / 73, ""),StringUtils.valueOf(streamName),FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
			}
			else
			{
				// Data holders are saved, but they neither start nor end the wait.
				checkCodecs = true;
				hhResult.saveHolder = true;
			}
			
			if (checkCodecs)
			{
				if (codecsResolved)
				{
					// These warnings only report unsupported codecs. Audio and video holders with
					// such codecs are skipped later by the codec checks.
					if (videoCodecId!= -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.indexOf(67 - 41, ""),JSON.split("", 11 + 94),StringUtils.valueOf(streamName),FLVUtils.videoCodecToString(videoCodecId)));
					}
					
					if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.indexOf(559 / 85, ""),JSON.split("", 13 * 63),StringUtils.valueOf(streamName),FLVUtils.videoCodecToString(videoCodecId)+JSON.split("", 963 / 223)+FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.split("", -21 - 30),Base64.indexOf(153 / 44, ""),StringUtils.valueOf(streamName),FLVUtils.audioCodecToString(audioCodecId)));
					}
									
					// With MP3, AAC or AC3 and no video id, or a writer that does not packetize
					// video, the mode becomes audio-only. startChunk can switch back to mode 1
					// once a valid video codec appears. If the video id is known here, chunkWriter
					// must already be set.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						// audio only chunk (mp3)
						chunkMode = 2;
						return hhResult;
					}
					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						// audio only chunk (aac)
						chunkMode = 3;
						return hhResult;
					}
					if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						// audio only chunk (ac3)
						chunkMode = 4;
						return hhResult;
					}
				}
				return hhResult;					
			}			
		}
		
    	// After resolution, audio and video holders with unsupported codecs are neither written
    	// nor saved.
    	if (!isValidAudioCodec(codec) && packetType == 8)
    		return hhResult;
    	
    	if (!isValidVideoCodec(codec) && packetType == 9)
    		return hhResult;

		// The end of the chunk was deferred from the previous break. It closes with this holder's
		// timecode, and every per-chunk field resets so this holder opens the next chunk.
		if (chunkEndPending)
		{
			endChunk(currentHolderTimecode);
			lastAudioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			chunkPtsBase = -1;
			chunkPtsLimit = -1;
			chunkBreakPending = false;
			chunkAudioInfo = null;
			chunkAudioInfoSent = false;
			chunkVideoInfo = null;
			chunkVideoInfoSent = false;
			
			chunkKeyCount = 0;
			chunkAudioCount = 0;
			chunkAudioDuration = 0;
			chunkEndPending = false;
		}
		
		// The first holder after a reset fixes the new chunk's start in all three scales, even if
		// that holder is then saved.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = currentHolderTimecode;
			chunkStartPts = timecode90WithOffset;
			chunkStartTimecode90 = timecode90;
		}
		
		boolean breakChunk = false;

		// Three chunking branches follow, chosen by the stream-wide ids: audio with video, video
		// only, and everything else.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean audioChunkFlag = false;
			
			if (packetType == 9)
			{
				// Any video holder restarts the audio count. The 100-holder audio rule therefore
				// only fires when audio arrives with no video in between.
				chunkAudioCount=0;
				
	        	// While a break is pending, every video holder is saved and goes into the next
	        	// chunk. A second key frame completes the break at once.
	        	if (chunkBreakPending)
	        	{
					hhResult.saveHolder = true;
					if (currentHolder.isKey())
					{
						audioChunkFlag = true;	
					}
	        	}
	        	else
	        	{
	    			if (currentHolder.isKey())
	    			{
	    				boolean breakChunkForceInit = false;
	    				
	    				// A key frame whose codec info differs from the chunk's forces a break.
	    				// The first codec info seen sets the chunk's video info.
	    				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)currentHolder.getCodecInfo();
						if (holderCodecInfo!=null) 
	    				{
							if (chunkVideoInfo!=null && !chunkVideoInfo.equals(holderCodecInfo))
								breakChunkForceInit = true;
							if (chunkVideoInfo==null)
								chunkVideoInfo = holderCodecInfo;
	    				}
	    				
						if (pendingCodecCheck)
						{
							breakChunkForceInit = true;
							pendingCodecCheck = false;
						}

						chunkKeyCount++;
	    				
	    				// Example: a first key frame at 23500 ms (offset included) with the 10000
	    				// target sets the limit to ((23500/10000)+1)*10000 = 30000. A key frame at
	    				// 30000 or later, or before the chunk start, then requests a break.
	    				if (chunkPtsBase < 0)
	    				{
	    					chunkPtsBase = timecode90WithOffset;
	    					chunkPtsLimit = ((timecode90WithOffset/chunkDurationTarget)+1) * chunkDurationTarget;
	    				}
	    				
	    				// break on force, keyframe count exceeds max or timecode is outside of chunk pts limit
						if (breakChunkForceInit || chunkKeyCount > maxChunkKeyCount || (timecode90WithOffset<chunkStartPts || timecode90WithOffset>=chunkPtsLimit))
						{
							// The key frame is saved, and the break waits until the audio end
							// reaches the key frame's timecode.
							chunkKeyTimecode = currentHolderTimecode;
							chunkBreakPending = true;
							hhResult.saveHolder = true;
						}
	    			}
	    		}
			}
			else if (packetType == 8)
			{
				long duration = 0;
				chunkAudioCount++;
				// Duration is the gap from the previous audio end to this holder's end, and 0 for
				// a chunk's first audio holder.
				if (lastAudioEndTimecode >= 0)
				{
					duration = currentDts - lastAudioEndTimecode;
				}
				// a negative duration is replaced with a fixed value
				if (duration < 0)
				{
					// A negative gap counts as 47 ms; for example, an end of 1000 after a previous
					// end of 1020 adds 47.
					duration = 21+26;
				}
				chunkAudioDuration += duration;
				
				if (chunkAudioInfo == null)
				{
					chunkAudioInfo = (MediaCodecInfoAudio)currentHolder.getCodecInfo();
				}
				
				lastAudioEndTimecode = currentDts;				
			}
			
			// break when enough audio has been collected, or when a pending break can be completed
			if (chunkAudioCount >= 100 && chunkAudioDuration >= chunkDurationTarget)
			{
				// chunkAudioCount is 0 on video holders, so only audio reaches this branch. The
				// breaking holder is saved and replayed into the next chunk.
				breakChunk = true;
				if (packetType==8)
				{
					hhResult.saveHolder = true;
				}
			}
			else if (chunkBreakPending)
			{
				// A pending break completes when too many holders are saved, a second key frame
				// arrives, or the audio end reaches the key frame's timecode. Example: with the
				// key frame at 20000, audio ending at 19980 is written, and audio ending at 20003
				// completes the break and moves to the next chunk.
				if (pendingCount > maxSaveHolderSize || audioChunkFlag || (lastAudioEndTimecode >= chunkKeyTimecode))
				{
					breakChunk = true;
					if (packetType==8)
					{
						hhResult.saveHolder = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: a key frame that requests a break is saved and the break happens at
			// once, so the key frame begins the next chunk.
			if (currentHolder.isKey())
			{
				boolean breakChunkForceInit = false;
				
				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)currentHolder.getCodecInfo();
				if (holderCodecInfo!=null) 
				{
					if (chunkVideoInfo!=null && !chunkVideoInfo.equals(holderCodecInfo))
						breakChunkForceInit = true;
					if (chunkVideoInfo==null)
						chunkVideoInfo = holderCodecInfo;
				}
				
				if (pendingCodecCheck)
				{
					breakChunkForceInit = true;
					pendingCodecCheck = false;
				}
				
				chunkKeyCount++;
				
				if (chunkPtsBase < 0)
				{
					chunkPtsBase = timecode90WithOffset;
					chunkPtsLimit = ((timecode90WithOffset/chunkDurationTarget)+1) * chunkDurationTarget;
				}
				
				// break on force, keyframe count exceeds max or timecode is outside of chunk pts limit
				if (breakChunkForceInit || chunkKeyCount > maxChunkKeyCount || (timecode90WithOffset<chunkStartPts || timecode90WithOffset>=chunkPtsLimit))
				{
					chunkKeyTimecode = currentHolderTimecode;
					chunkBreakPending = true;
					breakChunk = true;
					hhResult.saveHolder = true;
				}
			}
		}
		else
		{
			// Audio only: the chunk breaks on elapsed time from its start. The breaking holder is
			// not saved, so it is written to the chunk being closed. Example: with a start of 0
			// and the 10000 target, a holder ending at 10020 ends the chunk.
			boolean breakChunkForceInit = false;
			
			if (pendingCodecCheck)
			{
				breakChunkForceInit = true;
				pendingCodecCheck = false;
			}

			// no video... break if too many holders are saved, the chunk target duration is reached or the timecode is out of chunk range
			if (breakChunkForceInit || pendingCount > maxSaveHolderSize || currentDts < chunkStartTimecode || (currentDts - chunkStartTimecode) >= chunkDurationTarget)
			{
				breakChunk = true;
			}
		}

		// Only holders that are not saved are written. The first one opens the chunk with the
		// start recorded above, which may come from an earlier saved holder.
		if (!hhResult.saveHolder)
		{
			if (!chunkInProgress)
			{
				startChunk(stream,chunkStartTimecode,chunkStartTimecode90);
				chunkInProgress = true;
			}
			
			// Codec info goes to the writer at most once per chunk, before the first written
			// holder that carries it.
			if (currentHolder.getType() == 8 && chunkAudioInfo == null)
			{
				chunkAudioInfo = (MediaCodecInfoAudio)currentHolder.getCodecInfo();
			}
				
			if (chunkAudioInfo!=null && !chunkAudioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				chunkAudioInfoSent = true;
			}
			
			if (chunkVideoInfo!=null && !chunkVideoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				chunkVideoInfoSent = true;
			}
				
			boolean addHolder = true;
			// The writer's packetize flags filter by type. A holder left out this way has still
			// updated the chunk's timing state.
			switch(currentHolder.getType())
			{
				case 8:
					addHolder = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					addHolder = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					addHolder = chunkWriter.isPacketizeData();
					break;
			}

			if (addHolder)
				addToChunk(currentHolder);
		}
			
		// A break only marks the chunk for ending. endChunk runs when the next holder is handled,
		// often the first saved holder replayed by the flush.
		if (breakChunk)
		{
			if (chunkInProgress)
			{
				chunkEndPending = true;
				chunkInProgress = false;
			}
			
			hhResult.flushHolders = true;
		}
		return hhResult;
	}

	/**
	 * Fills unknown published ids from the codecs detected in packets. An audio-only mode switches
	 * back to mode 1 when a valid video codec is found. The writer then starts with the chosen
	 * mode, codecs, codec info and start times.
	 */
	private final void startChunk(IMediaStream stream, long chunkStartTimecode, long chunkStartTimecode90)
	{
		int acodec = audioCodecId;
		if (acodec == -1)
			acodec = detectedAudioCodec;
		
		int vcodec = videoCodecId;
		if (vcodec == -1)
			vcodec = detectedVideoCodec;
		
		if (chunkMode != 1 && isValidVideoCodec(vcodec))
		{
			videoCodecId = vcodec;
			chunkMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.split("", 25 * 37)+buildStreamName(stream)+JSON.split("", 47 * 49));
		}
		
		chunkWriter.startChunk(chunkMode,vcodec,videoCodecInfo,acodec,audioCodecInfo,chunkStartTimecode,chunkStartTimecode90);		
	}
	
	private final void endChunk(long currentHolderTimecode)
	{
		chunkWriter.endChunk(currentHolderTimecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder cupertinoHolder)
	{
		chunkWriter.addToChunk(cupertinoHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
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
	
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Also used as the step for the key frame limit, in milliseconds.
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
	
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Must be set before the first chunk starts; every chunk call and packetize check goes
		// through it.
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}
	
	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}
	
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}
	
	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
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
		// Zero or less passes packets straight on. A positive value takes effect on the next
		// handlePacket call, using the current sorter.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}
	
	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		// Read for every holder, so a change mid-chunk changes which timecodes the key frame
		// limits compare.
		this.chunkBreakOnPts = chunkBreakOnPts;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}
	
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		// Consulted only when the codec wait ends without a known video codec id.
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
}
