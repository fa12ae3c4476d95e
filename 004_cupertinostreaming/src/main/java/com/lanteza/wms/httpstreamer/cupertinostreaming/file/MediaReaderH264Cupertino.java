/*
 * Reads an H.264 MP4 file through its moov atom and sample cursor and serves it as chunked HTTP
 * streaming. indexFile loads the settings once, fills the index's audio and video codec info, and
 * splits the play window into index items. It cuts at video key frames when the file has any, and
 * into fixed time slices when it has none. fillChunk turns one index item into a reader chunk,
 * lets the base reader collect its packets, and passes them to a chunker that is built lazily from
 * the loaded settings. When captions are enabled, indexFile also picks a CEA-608 provider, and
 * insertCaptions writes that provider's captions into video frames as SEI messages.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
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
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;
	private static final Object warnPrefix = Base64.indexOf(31 - -13, "");

	/**
	 * Slack subtracted from the target chunk length when deciding whether a key frame closes a
	 * chunk. With the defaults, a key frame 9500 ms or more after the chunk start closes it.
	 */
	private int chunkTimeSlackMillis = 500;
	private int chunkDurationMillis = 10000;
	/**
	 * When a play start is requested, the first key frame at or after it is used only if it lies
	 * within this many milliseconds. Otherwise the chunk starts at the key frame before it.
	 */
	private int playStartToleranceMillis = 500;
	private int audioGroupCount = 3;
    /**
     * Built on the first fillChunk. The settings are copied into it only at that point, so
     * changing the fields afterwards does not reach it.
     */
    private LiveStreamPacketizerCupertinoChunker chunker = null;
    
    /**
     * Cleared by loadSettings, so the properties are read at most once per reader.
     */
    private boolean needsPropertyLoad = true;
    
	private boolean defaultEnabled = true;
	private boolean defaultActive = true;
	
    private boolean forceH264Baseline = false;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;
    /**
     * When true, audio-only content gets stream mode 1 in both indexFile and fillChunk, and the
     * flag is also handed to the chunker.
     */
    private boolean packetizeAllStreamsAsTs = false;

	protected String captionsDelegateClass = JSON.split("", 59 * 3);
	/**
	 * Upper bound on CEA-608 commands packed into one video frame's SEI payload. At 31, a
	 * 70-command caption spreads over frames as 31, 31 and 8.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Set together with cea608Provider by initTimedTextDelegates. insertCaptions queries the
	 * provider with this language.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	/**
	 * When true, insertCaptions strips existing CEA-608 captions from each frame's SEI and keeps
	 * walking the packets even if no caption falls in the chunk.
	 */
	private boolean alwaysInsertCaptions = false;
	private boolean addTsOffset = true;
	
	public MediaReaderH264Cupertino()
	{
		super();
	}
	
	public void open(String basePath, String mediaName)
	{
		setCursorType(0);
		super.open(basePath, mediaName);
	}

	/**
	 * Every read passes the current value as its default, so an absent key keeps the earlier value
	 * and a later read wins over an earlier one. With a null application context, only the load
	 * flag is cleared and the built-in defaults stay.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if(!needsPropertyLoad)
			return;

		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
		
		if(appContext != null)
		{
			// The data-event and counter-reset flags come only from a Cupertino streamer context.
			// Any other context type leaves them at their defaults.
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isOnChunkStartResetCounter();
			}

			WMSProperties appProps = appContext.getProperties();
		
			WMSProperties props = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
			
			// Each integer setting is read from the application properties and then from the HTTP
			// streamer properties, under two key pairs. The streamer value therefore overrides the
			// application value.
			chunkTimeSlackMillis = appProps.getPropertyInt(Base64.indexOf(67 + 32, ""), chunkTimeSlackMillis);
			chunkTimeSlackMillis = props.getPropertyInt(Base64.indexOf(12 - -26, ""), chunkTimeSlackMillis);

			chunkTimeSlackMillis = appProps.getPropertyInt(Base64.indexOf(51 - 44, ""), chunkTimeSlackMillis);
			chunkTimeSlackMillis = props.getPropertyInt(Base64.indexOf(768 / 119, ""), chunkTimeSlackMillis);

			
			playStartToleranceMillis = appProps.getPropertyInt(JSON.split("", 51 - 5), playStartToleranceMillis);
			playStartToleranceMillis = props.getPropertyInt(Base64.indexOf(-19 - -47, ""), playStartToleranceMillis);

			
			chunkDurationMillis = appProps.getPropertyInt(JSON.split("", 788 / 118), chunkDurationMillis);
			chunkDurationMillis = props.getPropertyInt(JSON.split("", 20 - -34), chunkDurationMillis);

			chunkDurationMillis = appProps.getPropertyInt(JSON.split("", 377 / 80), chunkDurationMillis);
			chunkDurationMillis = props.getPropertyInt(Base64.indexOf(15 * 35, ""), chunkDurationMillis);

			
			audioGroupCount = appProps.getPropertyInt(Base64.indexOf(31 * 11, ""), audioGroupCount);
			audioGroupCount = props.getPropertyInt(JSON.split("", 47 - -54), audioGroupCount);

			audioGroupCount = appProps.getPropertyInt(JSON.split("", 820 / 164), audioGroupCount);
			audioGroupCount = props.getPropertyInt(JSON.split("", 98 + 64), audioGroupCount);

			
			// Both application keys are read before both streamer keys, so a streamer property
			// decides if present.
			forceH264Baseline = appProps.getPropertyBoolean(JSON.split("", -53 - -22), forceH264Baseline);
			forceH264Baseline = appProps.getPropertyBoolean(Base64.indexOf(100 + 40, ""), forceH264Baseline);
			forceH264Baseline = props.getPropertyBoolean(Base64.indexOf(61 * 9, ""), forceH264Baseline);
			forceH264Baseline = props.getPropertyBoolean(Base64.indexOf(-83 + 97, ""), forceH264Baseline);

			// The debug and read-buffer settings are fields of the base reader. They are loaded
			// here the same way, with the streamer properties read last.
			debugAACTimecodes = appProps.getPropertyBoolean(Base64.indexOf(23 * 13, ""), debugAACTimecodes);
			debugAACTimecodes = props.getPropertyBoolean(JSON.split("", 59 * 9), debugAACTimecodes);
		

			debugMP3Timecodes = appProps.getPropertyBoolean(Base64.indexOf(1029 / 222, ""), debugMP3Timecodes);
			debugMP3Timecodes = props.getPropertyBoolean(Base64.indexOf(108 + 86, ""), debugMP3Timecodes);
			
			
			optimizeFileReads = appProps.getPropertyBoolean(Base64.indexOf(48 - -7, ""), optimizeFileReads);
			optimizeFileReads = props.getPropertyBoolean(JSON.split("", 5 * 47), optimizeFileReads);
			
			optimizeFileReads = appProps.getPropertyBoolean(JSON.split("", -45 - -47), optimizeFileReads);
			optimizeFileReads = props.getPropertyBoolean(JSON.split("", 41 + 119), optimizeFileReads);

			optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.indexOf(708 / 211, ""), optimizeFileReadsBufferSize);
			optimizeFileReadsBufferSize = props.getPropertyInt(Base64.indexOf(328 / 87, ""), optimizeFileReadsBufferSize);

			// This flag is read only from the application properties.
			packetizeAllStreamsAsTs = appProps.getPropertyBoolean(JSON.split("", 21 * 33), packetizeAllStreamsAsTs);

			//captions
			captionsEnabled = appProps.getPropertyBoolean(Base64.indexOf(41 * 23, ""), captionsEnabled);
			// Caption settings alternate between the application and timed-text properties. The
			// timed-text value, read last, wins.
			captionsEnabled = timedTextProps.getPropertyBoolean(Base64.indexOf(578 / 85, ""), captionsEnabled);
			captionsEnabled = appProps.getPropertyBoolean(JSON.split("", 963 / 201), captionsEnabled);
			captionsEnabled = timedTextProps.getPropertyBoolean(Base64.indexOf(108 - 66, ""), captionsEnabled);
			
			captionsDelegateClass = appProps.getPropertyStr(JSON.split("", 15 - -16), captionsDelegateClass);
			captionsDelegateClass = timedTextProps.getPropertyStr(Base64.indexOf(937 / 147, ""), captionsDelegateClass);
			alwaysInsertCaptions = appProps.getPropertyBoolean(JSON.split("", 28 - -2), alwaysInsertCaptions);
			alwaysInsertCaptions = timedTextProps.getPropertyBoolean(Base64.indexOf(32 + 76, ""), alwaysInsertCaptions);
			// The per-frame command cap is read only from the timed-text properties.
			captionMaxCommandsPerFrame = timedTextProps.getPropertyInt(Base64.indexOf(14 - -47, ""), captionMaxCommandsPerFrame);
			
			addTsOffset = appProps.getPropertyBoolean(Base64.indexOf(63 * 3, ""), addTsOffset);
			

		}
		
		// Cleared even when no context was available, so a later index call does not retry the
		// load.
		needsPropertyLoad = false;
	}

	/**
	 * Runs its body only once per reader, because an existing delegate skips it. If the factory
	 * yields null, a warning is logged and cea608Provider stays null, which makes insertCaptions
	 * return at once.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request) 
	{
		
		if (captionsEnabled && (captionsDelegate == null))
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this,randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
		
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("", 9 * 63), warnPrefix, captionsDelegateClass));
				return;
			}
			
			captionsDelegate.indexTimedText();
			Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderCEA608.class);
			
			// Takes the first language whose provider implements the CEA-608 interface. Which one
			// comes first depends on the iteration order of the map the delegate returns.
			if(providers != null && !providers.isEmpty())
			{
				for(String lang: providers.keySet())
				{
					IVODTimedTextProvider p = providers.get(lang);
					if(p instanceof ITimedTextProviderCEA608)
					{
						cea608Provider = (ITimedTextProviderCEA608)p;
						captionLanguage = lang;
						break;
					}
				}
			}
		}
	}

	/**
	 * Settings are loaded outside the lock and indexing runs under it. Any exception is logged and
	 * ends indexing, but items already added to the index stay. Caption setup runs after the lock
	 * is released, even when indexing failed.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadSettings(index);
		
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();

				long timescale;
				long trackDuration;
				long trackSize;
				double trackSeconds;
				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
		    	QTAtomtrak track = moovAtom.getAudioTrack(trackIndexAudio);
		    	if(track != null)
		    	{
		    		audioDuration = 0.0;
					timescale = track.getMdiaAtom().getTimescale();
					trackDuration = track.getMdiaAtom().getDuration();
					// Track seconds are duration divided by timescale; for example, 441000 over
					// 44100 gives 10.0. The bitrate is bits over seconds, so 1,250,000 bytes in 10
					// s gives 1,000,000.
					trackSeconds = (double)trackDuration / (double)timescale;
					trackSize = cursor.audioGetTotalTrackSize();
					if (trackSeconds >= 0.0)
					{
						index.setAudioBitrate((int)Math.round(8*trackSize/trackSeconds));
						audioDuration = trackSeconds;
					}

					// The PlayReady flags are base reader fields, set from the track's sample
					// info.
					isPlayReadyEncryptedAudio = track.isPlayReadySampleInfo();
					
					QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
					if(stblAtom != null)
					{
						MediaCodecInfoAudio mediaCodecInfoAudio = index.getCodecInfoAudio();

						mediaCodecInfoAudio.setCodecId(audioCodec);
			        	mediaCodecInfoAudio.setAudioChannels(stblAtom.getAudioChannels());
			        	// These starting values come from the container: the media timescale as
			        	// the sample rate and 1024 samples per frame. For codec 10 they are
			        	// replaced by the decoded codec config when it decodes.
			        	mediaCodecInfoAudio.setAudioSampleFrequency((int)track.getMdiaAtom().getTimescale());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(1024);

						// Codec id 2 gets object type 34 and every other codec gets 2. For codec
						// 10 this may be overridden below from the decoded config.
						if (audioCodec == 2)
						{
							mediaCodecInfoAudio.setAudioObjectType(34);
						}
						else
						{
							mediaCodecInfoAudio.setAudioObjectType(2);
						}
			        	
						ESDSData esds = stblAtom.getESDSData();
			        	if (esds != null)
			        	{
			        		byte[] codecConfig = esds.getSpecData();
			   				if (codecConfig != null)
			   				{
			   					mediaCodecInfoAudio.setCodecConfig(codecConfig);
			   					if (audioCodec == 10)
			   					{
			   						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
				   					if (aacFrame != null)
				   					{
				   						mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				   						mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				   						mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				   						mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				   					}
			   					}
			   				}
			        	}

			        	String codecStrAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mediaCodecInfoAudio, 1);
			        	// Both branches log the same fields at info level. Only the message keys
			        	// differ, chosen by more than 2 channels or a rate above 48000.
			        	if (mediaCodecInfoAudio.getAudioChannels() > 2 || mediaCodecInfoAudio.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									  JSON.split("", 78 - 6) + stream.getContextStr() +
									  Base64.indexOf(623 / 126, "") + codecStrAudio + 
									  JSON.split("", 662 / 95) + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) +
									  Base64.indexOf(34 - 13, "") + mediaCodecInfoAudio.toString());
						}
			        	else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									  JSON.split("", 102 - 35) + stream.getContextStr() +
									  JSON.split("", 9 * 5) + codecStrAudio + 
									  JSON.split("", 29 * 47) + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) +
									  Base64.indexOf(31 * 33, "") + mediaCodecInfoAudio.toString());
						}
					}
		    	}

				track = moovAtom.getVideoTrack(trackIndexVideo);
				if (track != null)
				{
					videoDuration = 0.0;
					timescale = track.getMdiaAtom().getTimescale();
					trackDuration = track.getMdiaAtom().getDuration();
					trackSeconds = (double)trackDuration / (double)timescale;
					trackSize = cursor.videoGetTotalTrackSize();
					if (trackSeconds >= 0.0)
					{
						index.setVideoBitrate((int)Math.round(8*trackSize/trackSeconds));
						videoDuration = trackSeconds;
					}

					isPlayReadyEncryptedVideo = track.isPlayReadySampleInfo();
					QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						AVCCData avcc = stblAtom.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo mediaCodecInfoVideo = index.getCodecInfoVideo();
							// Codec id 7 is the same value insertCaptions and
							// alignCaptionsToPackets require before touching a video packet.
							mediaCodecInfoVideo.setCodecId(7);
							mediaCodecInfoVideo.setVideoLevel(avcc.getAvcLevel());
							mediaCodecInfoVideo.setVideoProfile(avcc.getAvcProfile());
	
							mediaCodecInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
							mediaCodecInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
							mediaCodecInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							mediaCodecInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
							
							mediaCodecInfoVideo.setFrameRate(stblAtom.getFrameRate());
	
							byte[] codecConfig = avcc.getAvccBytes();
							if (codecConfig != null)
								mediaCodecInfoVideo.setCodecConfig(codecConfig);
							
							String codecStrVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, 1);
							
				        	// The message keys differ when the profile exceeds 77 or the level
				        	// exceeds 31. Nothing else changes.
				        	if (mediaCodecInfoVideo.getVideoProfile() > 77 || mediaCodecInfoVideo.getVideoLevel() > 31)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
										  Base64.indexOf(5 * 13, "") + stream.getContextStr() +
										  Base64.indexOf(41 - -19, "") + codecStrVideo + 
										  JSON.split("", 40 - 42) + mediaCodecInfoVideo.toString());
							}
				        	else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
										  JSON.split("", -11 - -31) + stream.getContextStr() +
										  Base64.indexOf(230 / 33, "") + codecStrVideo + 
										  Base64.indexOf(1316 / 194, "") + mediaCodecInfoVideo.toString());
							}
							
						}
					}
				}

				// The index duration is the longer of the two tracks. A track that is missing, or
				// whose duration came out negative, counts as 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
			
				
				// A play start or length of 0 or less means no limit on that side.
				long playStart = index.getPlayStart();
				long playLength = index.getPlayDuration();
			
				// With key frames, chunks start on key frames so each chunk can be decoded on its
				// own. Without them, the audio is cut into fixed slices.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if(keyFrameCount > 0)
				{
					long timecode = 0;
					long videoSample = 0;
					long tmpTimecode = 0;
					long tmpVideoSample = 0;
					long prevTimecode = 0;
					long prevVideoSample = 0;
		            boolean lastItem = true;
					boolean haveFirst = false;
					int indexItemNum = 0;
					
					for(int i=0; i<keyFrameCount; i++)
					{
						videoSample = cursor.getVideoKeyFrameSample(i);
						if(videoSample < 0)
							continue;
						
						timecode = cursor.videoSampleToTimecode(videoSample);
						timecode = cursor.videoTimecodeToTimeMillis(timecode);

						// With play start 7800 and key frames at 0, 4000 and 8000: the key frame
						// at 8000 is 200 ms away, under the 500 ms tolerance, so the chunk starts
						// there. With play start 6000 it is 2000 ms away, so the chunk starts at
						// the remembered key frame at 4000. With play start 0, the first chunk
						// starts at timecode 0 and sample 0.
						if(!haveFirst && playStart > 0)
						{
							// remember the last key frame before the requested start
							if(timecode < playStart)
							{
								prevTimecode = timecode;
								prevVideoSample = videoSample;
								continue;
							}

							if (Math.abs(timecode - playStart) < playStartToleranceMillis)
							{
								tmpTimecode = timecode;
								tmpVideoSample = videoSample;
							}
							else
							{
								tmpTimecode = prevTimecode;
								tmpVideoSample = prevVideoSample;
							}
						}
						
						// Once set, later key frames skip the start-selection step and only test
						// the end and chunk-length conditions.
						haveFirst = true;
						
						// The first key frame at or past the end of the play window emits the
						// final item and stops the scan. Its last sample is -2, and lastItem is
						// cleared so no trailing item is added.
						if(playLength > 0 && timecode >= playStart + playLength)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(indexItemNum++);
							indexItem.setStartTimecode(tmpTimecode);
							indexItem.setStopTimecode(Math.min(playStart + playLength,duration));
							indexItem.setStartVideoSample(tmpVideoSample);
							indexItem.setLastVideoSample(-2L);
				            index.addIndexItem(indexItem);

				            lastItem = false;
							break;
						}
						
			            // Example with the defaults and key frames every 2000 ms from 0: 8000 is
			            // under 9500, 10000 is not, so an item 0 to 10000 is emitted. The next
			            // chunk starts at 10000. The stop timecode and last sample are those of
			            // the key frame that opens the next chunk.
			            if ((timecode - tmpTimecode) >= (chunkDurationMillis - chunkTimeSlackMillis))
			            {
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(indexItemNum++);
							indexItem.setStartTimecode(tmpTimecode);
							indexItem.setStopTimecode(timecode);
							indexItem.setStartVideoSample(tmpVideoSample);
							indexItem.setLastVideoSample(videoSample);
				            index.addIndexItem(indexItem);
				            tmpTimecode = timecode;
				            tmpVideoSample = videoSample;
			            }
					}
			
		            // The remainder after the last cut becomes one item ending at the file
		            // duration, or at the window end if that is earlier. Its last sample is -1.
		            if (lastItem && keyFrameCount > 0)
		            {
		    			HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		     			indexItem.setIndex(indexItemNum++);
		     			indexItem.setStartTimecode(tmpTimecode);
		     			if(playLength > 0)
		     				indexItem.setStopTimecode(Math.min(playStart + playLength,duration));
		     			else
		     				indexItem.setStopTimecode(duration);
		    			indexItem.setStartVideoSample(tmpVideoSample);
		    			indexItem.setLastVideoSample(-1L);
		    			index.addIndexItem(indexItem);
		            }
				}
				else
				{
		        	// Audio codecs 1, 2 and 10 map to stream modes 4, 2 and 3. Any other codec
		        	// keeps 3, and the all-TS setting overrides everything with 1.
		        	int streamMode = 3;
		        	
					switch (audioCodec)
					{
						case 1:
						{
							streamMode = 4;
							break;
						}
						case 2:
						{
							streamMode = 2;
							break;
						}
						case 10:
						{
							streamMode = 3;
							break;
						}
					}

					if (packetizeAllStreamsAsTs)
						streamMode = 1;
					
					index.setStreamMode(streamMode);

					long timecode = 0;
					long timecodeStop = duration;
					int indexItemNum = 0;

					if(playStart > 0)
						timecode = playStart;
					
		    		if(playLength > 0)
		       			timecodeStop = Math.min(duration, playStart + playLength);

					// With a 25000 ms window and 10000 ms chunks, the items are 0 to 10000, 10000
					// to 20000 and 20000 to 25000. The break stops the loop when the start is
					// already at or past the stop, for example a play start beyond the file's end.
					do 
					{
						long chunkDuration = chunkDurationMillis;
						if (timecode + chunkDuration > timecodeStop)
							chunkDuration = (timecodeStop - timecode);
						
						if (chunkDuration <= 0)
							break;
	
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(indexItemNum++);
						indexItem.setStartTimecode(timecode);
						indexItem.setStopTimecode(timecode + chunkDuration);
						// A negative start sample marks an item with no video. fillChunk then
						// takes its audio-only path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
			            index.addIndexItem(indexItem);
			    		
						timecode += chunkDuration;
					} while (timecode < timecodeStop);
				}

				// The file info stores the length and the duration converted from milliseconds to
				// seconds, keyed by stream name.
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession!=null)
				{
					HTTPStreamerFileInfo pkci = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), pkci);
				}
			    
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.indexOf(220 / 55, "") + e.toString());
			}				
		}

		if (captionsEnabled)
		{
			captionRequest = index.getCaptionRequest();
			initTimedTextDelegates(index.getCaptionRequest());
		}
	}

	/**
	 * Not synchronized itself. It is only called from fillChunk while the lock is held.
	 */
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264Baseline);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTs);
			chunker.setAddTSOffset(addTsOffset);
			
			if (forceH264Baseline)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						JSON.split("", 21 * 53) +
						appInstance.getContextStr() + "" +
						mediaName + JSON.split("", 33 * 35));
			}
		}
	
		return chunker;
	}
	
	/**
	 * The index item is cast to the H.264 item type, so it must be one built by indexFile. Errors
	 * are logged and the chunk may be left partly filled.
	 */
	public void fillChunk(	HTTPStreamerApplicationContextCupertinoStreamer appContext, 
							IHTTPStreamerCupertinoIndex cupertinoIndex, 
							IHTTPStreamerCupertinoIndexItem indexItem, 
							LiveStreamPacketizerCupertinoChunk chunk,
							boolean isAudioOnly,
							ID3Frames chunkID3,
							ID3Frames sessionID3,
							ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try 
			{
				LiveStreamPacketizerCupertinoChunker chunker = getOrCreateChunker();
				
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
		
				MediaReaderH264Chunk readerChunk = new MediaReaderH264Chunk();
				readerChunk.timecodeStart = indexItem.getStartTimecode();
				readerChunk.timecodeDuration = indexItem.getStopTimecode() - readerChunk.timecodeStart;
				readerChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				readerChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				readerChunk.audioOnly = isAudioOnly;
				// The chunk start, duration and video sample range come straight from the index
				// item chosen in indexFile.
				readerChunk.chunkDurationTarget = chunkDurationMillis;
				
				// The base reader's two-argument fillChunk collects the packets into
				// readerChunk.packets.
				fillChunk(httpSession, readerChunk);
				
				// Each packet is wrapped with its alternate timecode, in reading order.
				List<CupertinoPacketHolder> amfPackets = new ArrayList<CupertinoPacketHolder>();
				for (MediaReaderH264Packet packet : readerChunk.packets)
				{
					amfPackets.add(new CupertinoPacketHolder(packet.getPacket(), packet.getTimecodeAlt()));
				}
				
				chunk.setStartTimecode(readerChunk.timecodeStart);
				chunk.setDuration(readerChunk.timecodeDuration);
				
				// Audio-only handling applies when the caller asks for it or when the item has no
				// video, for example items from the fixed-slice indexing.
				if(isAudioOnly || readerChunk.sampleVideoStart < 0)
				{
					int streamMode = 3;
					
					switch (audioCodec)
					{
						case 1:
						{
							streamMode = 4;
							break;
						}
						case 2:
						{
							streamMode = 2;
							break;
						}
						case 10:
						{
							streamMode = 3;
							break;
						}
					}
					
					if (packetizeAllStreamsAsTs)
						streamMode = 1;

					chunk.setStreamMode(streamMode);
					
					// The video codec is passed as -1 here. The stream mode is set on the chunk
					// only on this path.
					chunker.fillChunk(appContext, cupertinoIndex, indexItem, isAudioOnly, chunk, amfPackets, -1, audioCodec, chunkID3, sessionID3, encryptor);
				}
				else
				{
					chunker.fillChunk(appContext, cupertinoIndex, indexItem, isAudioOnly, chunk, amfPackets, videoCodec, audioCodec, chunkID3, sessionID3, encryptor);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.split("", 800 / 132) + e.toString());
			}
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Changing this after the chunker exists does not update the chunker.
	 */
	public void setOnChunkStartResetCounter(
			boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Does nothing unless both a caption delegate and a CEA-608 provider were set up by
	 * initTimedTextDelegates. Captions are fetched for the chunk's time span and kept sorted by
	 * timecode.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		if(captionsDelegate == null) return;
		if(cea608Provider == null) return;
		
		long timecode = chunk.timecodeStart;
		long end = chunk.timecodeStart + chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> collected = new TreeMap<Long,TimedTextCEA608>();
		TimedTextCEA608Set s = cea608Provider.getCEA608Data(captionLanguage, timecode, end);
		if(s != null)collected.putAll(s.getCEA608TimedText()); 
			
		if(alwaysInsertCaptions || !collected.isEmpty())
		{
			// The last caption may be moved earlier so that all its commands fit into the video
			// frames left in this chunk.
			alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, collected);
			
			int payloadType = 0x04; 
			TimedTextCEA608 currentCaption = null;
			int currentCaptionCommandOffset = 0;
				
			for(MediaReaderH264Packet p : packets)
			{
				// Once no caption is in progress, none are left and alwaysInsertCaptions is off,
				// the loop stops at the first such packet.
				if(alwaysInsertCaptions || currentCaption != null || !collected.isEmpty())
				{
					AMFPacket packet = p.getPacket();
					if(packet == null) continue;
					if(packet.getSize() < 2) continue;
					
					int type = packet.getType();
					int frameTypeCodec = packet.getSecondByte();
					// Only non-empty H.264 video packets are touched, and packets whose second
					// byte is 0 are skipped.
					if(type == 9 && videoCodec == 7)
					{
						if(frameTypeCodec == 0) continue;
						
						int frameType = resolveFrameType(packet);
						
						H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet, nalUnitLen);
						if(seiMessages == null) continue;

						// With alwaysInsertCaptions, existing CEA-608 data is removed from every
						// processed frame, including frames that receive no new caption.
						if(alwaysInsertCaptions) CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
						// Frames whose resolved type is 3 never receive caption commands.
						if(frameType != 3)
						{
							long ptsdts = packet.getAbsTimecode();
							// A caption starts on the first eligible frame whose absolute timecode
							// is strictly greater than the caption's key. Only one caption is in
							// progress at a time.
							if(currentCaption == null && collected.size() > 0)
							{
								Long nextCaptionTimecode = collected.firstKey();
								if(ptsdts > nextCaptionTimecode)
								{
									currentCaption = collected.remove(nextCaptionTimecode);
									currentCaptionCommandOffset = 0;
								}
							}
						
							if(currentCaption != null)
							{
								//limit to "captionMaxCommandsPerFrame" at the most
								int cmdCount = currentCaption.getCEA608Commands().length - currentCaptionCommandOffset;
								// Commands are taken from currentCaptionCommandOffset, at most the
								// cap per frame. The rest continue on later eligible frames.
								if(cmdCount > captionMaxCommandsPerFrame)
									cmdCount = captionMaxCommandsPerFrame;
								
								byte[] payload = buildCea608SeiPayload(currentCaption.getCEA608Commands(),currentCaptionCommandOffset, cmdCount);
								
								if(payload != null)
								{
									currentCaptionCommandOffset += cmdCount;

									seiMessages.setModified(true);
									seiMessages.addMessage(new H264SEIMessage(payloadType, payload, 0, payload.length));
								}
								
								//finished with this one
								if(currentCaptionCommandOffset >= currentCaption.getCEA608Commands().length)
								{
									currentCaptionCommandOffset = 0;
									currentCaption = null;
								}
							}
						}
	
						// The SEI set is written back into the packet only when it reports a
						// change.
						if(seiMessages.isModified())
						{
							seiMessages.injectSEIMessages(packet, nalUnitLen);
						}
					}
				}
				else
				{
					break;
				}
			}
		}
	}
	
	/**
	 * Only the last caption is realigned. It needs ceil(commands / maxCommands) eligible video
	 * frames; with 40 commands and a cap of 31, that is 2 frames.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int maxCommands, TreeMap<Long, TimedTextCEA608> collected)
	{
		if(collected.isEmpty()) return;
		
		Long lastKey = collected.lastKey();
		TimedTextCEA608 lastCaption = collected.get(lastKey);
		int packetsRequired = (int) Math.ceil(1.0*lastCaption.getCEA608Commands().length / maxCommands);
		
		int len = packets.size();
		Long alignTo = lastKey;
		// Walks back from the end, counting eligible frames, and stops on the frame that would
		// hold the last caption's first commands. If too few frames exist, alignTo stays at
		// lastKey and nothing changes.
		while(--len >= 0)
		{
			MediaReaderH264Packet p = packets.get(len);
			AMFPacket packet = p.getPacket();
			if(packet.getSize() >= 2)
			{
				int type = packet.getType();
				int frameTypeCodec = packet.getSecondByte();
				if(packet != null && type == 9 && 
				   videoCodec == 7 &&
				   frameTypeCodec != 0) 
				{
					int frameType = resolveFrameType(packet);
					if(frameType != 3) packetsRequired--;
				}
			}
			
			if(packetsRequired == 0) 
			{
				alignTo = packet.getAbsTimecode();
				break;
			}
		}
	
		//replace caption with one starting on a video packet from the pre-existing packets
		if(alignTo < lastKey)
		{
			// Every caption keyed from alignTo to lastKey inclusive is dropped, and the last
			// caption is re-keyed at alignTo.
			Set<Long> remove = TreeMapUtils.subMapCopy(collected, alignTo, true, lastKey, true).keySet();
			for(Long key : remove)
				collected.remove(key);
			collected.put(alignTo, lastCaption);
		}
	}

	/**
	 * Starts from the frame type in the FLV video header. When that type is 2, it reads the type
	 * from the H.264 NAL units instead.
	 */
	private final int resolveFrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
		if(frameType == 2 && packet.getSize() > 5)
		{
			byte[] nals = packet.getData();
			// The NAL data starts after the 5-byte FLV AVC header: one byte of frame type and
			// codec, one byte of packet type and three bytes of composition time.
			int off = 5;
			frameType = H264Utils.extractFrameType(nals, off, nals.length - off, nalUnitLen);
		}
		return frameType;
	}

	/**
	 * The payload is the start code, a 3-byte header, 3 bytes per command and a trailing 0xFF.
	 * With len 31 that is 3 + 93 + 1 = 97 bytes after the start code.
	 */
	private final byte[] buildCea608SeiPayload(CEA608Command[] cmds, int off, int len)
	{
		int index=0;
		int payloadSize = 3+(len*3)+1;
		
		//alloc the required buffer
		byte[] payload = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + payloadSize];
		
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, payload, index, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		index += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
	
		payload[index++] = (byte)0x03;
		// The command count shares this byte with the flag bits in 0xC0, so len must stay in 0 to
		// 31. The default cap of 31 keeps it in range.
		payload[index++] = (byte)(0xC0|len);
		payload[index++] = (byte)0xFF;
		
		// Every command triple begins with this marker byte, followed by the high and low bytes of
		// the command, each passed through calcParity.
		byte cc_valid = (byte)0xFC;
		
		CEA608Command cmd=null;
		for(int i=0;i<len;i++)
		{
			cmd = cmds[off + i]; 
			payload[index++] = cc_valid;
			payload[index++] = ClosedCaptionCEA608Utils.calcParity((byte)((cmd.command >> 8) & 0xFF));
			payload[index++] = ClosedCaptionCEA608Utils.calcParity((byte)(cmd.command & 0xFF));
		}


		payload[index++] = (byte)0xFF; 

			
		return payload;
	}


}
