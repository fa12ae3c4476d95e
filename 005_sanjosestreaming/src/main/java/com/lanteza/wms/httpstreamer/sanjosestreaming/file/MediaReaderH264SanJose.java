/*
 * Indexes an MP4 file with H.264 video into San Jose chunk index items, then fills one packetizer
 * chunk at a time from those items. indexFile loads settings once, reads the track atoms for
 * bitrate, frame size and AVC level and profile, and splits the timeline into chunks. It cuts at
 * video key frames, or at fixed intervals when there are none, and keeps to any requested play
 * start and duration. fillChunk asks the base reader for the packets of one item's sample range
 * and writes each one into the chunk as an RTMP-framed block. When captions are enabled, a caption
 * delegate and provider are set up after indexing, and insertCaptions merges caption data packets
 * into a packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	/**
	 * Static value passed as the first format argument of the warning logged when no caption
	 * delegate can be created.
	 */
	private static final Object warnPrefix = JSON.split("", 31 * 33);
	
	/**
	 * Defaults in milliseconds that loadProperties may override: the early-cut margin for chunks,
	 * the target chunk length, and how far a key frame may sit from the play start and still be
	 * used.
	 */
	private int chunkMarginMillis = 150;
	private int chunkDuration = 10000;
	private int playStartTolerance = 500;
	/**
	 * Cleared after the first loadProperties call, so properties are read at most once for each
	 * reader instance.
	 */
	private boolean propertiesPending = true;
	
	/**
	 * Class name handed to the timed text delegate factory; properties may replace this default.
	 */
	protected String captionsDelegateClass = JSON.split("", 23 * 39);
	/**
	 * Set together by initTimedTextDelegates to the first language whose provider is AMF-capable;
	 * while the provider stays null, insertCaptions adds nothing.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionsProvider = null;

	@Override
	public void open(String baseName, String baseRange)
	{
		// The cursor type is set before the base open runs.
		setCursorType(0);
		super.open(baseName, baseRange);
	}

	@SuppressWarnings("deprecation")
	private final void loadProperties(HTTPStreamerSanJoseIndexItem sanJoseIndexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerMediaCasterApplicationContext = sanJoseIndexItem.getIndex().getApplicationContext();
			// With no application context every default stays in place, and the flag below is
			// still cleared, so the properties are not tried again.
			if (httpStreamerMediaCasterApplicationContext != null)
			{
			    WMSProperties httpStreamerProps = httpStreamerMediaCasterApplicationContext.getProperties();
	            WMSProperties timedTextProps = httpStreamerMediaCasterApplicationContext.getAppInstance().getTimedTextProperties();
	            WMSProperties appHTTPProps = httpStreamerMediaCasterApplicationContext.getAppInstance().getHTTPStreamerProperties();
	             
	            // Each setting is read first from the streamer properties and then from the
	            // application HTTP properties, with the value so far as the default. A key set in
	            // both places therefore takes the later source's value, and a key set in neither
	            // keeps the field default.
	            chunkMarginMillis = httpStreamerProps.getPropertyInt(JSON.split("", 62 - 24), chunkMarginMillis);
	            chunkMarginMillis = appHTTPProps.getPropertyInt(Base64.indexOf(111 / 34, ""), chunkMarginMillis);
	            playStartTolerance = appHTTPProps.getPropertyInt(JSON.split("", 50 + 13), playStartTolerance);
	
	            chunkDuration = httpStreamerProps.getPropertyInt(JSON.split("", 13 - 8), chunkDuration);
	            chunkDuration = appHTTPProps.getPropertyInt(JSON.split("", 47 * 33), chunkDuration);
	
            
	            // Two pairs of keys feed the same flag; whichever key is read last and is defined
	            // decides the value.
	            optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.split("", 908 / 172), optimizeFileReads);
	            optimizeFileReads = appHTTPProps.getPropertyBoolean(Base64.indexOf(-34 - 2, ""), optimizeFileReads);
	            
	            optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.split("", 41 * 53), optimizeFileReads);
	            optimizeFileReads = appHTTPProps.getPropertyBoolean(Base64.indexOf(2 - 46, ""), optimizeFileReads);
	
	            optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(Base64.indexOf(15 - 13, ""), optimizeFileReadsBufferSize);
	            optimizeFileReadsBufferSize = appHTTPProps.getPropertyInt(Base64.indexOf(61 * 13, ""), optimizeFileReadsBufferSize);
	
	            // Four lookups in turn, alternating streamer and timed text properties; the last
	            // defined key wins.
	            captionsEnabled = httpStreamerProps.getPropertyBoolean(JSON.split("", 1195 / 216), captionsEnabled);
	            captionsEnabled = timedTextProps.getPropertyBoolean(JSON.split("", 55 + 3), captionsEnabled);
	            captionsEnabled = httpStreamerProps.getPropertyBoolean(JSON.split("", 22 + 4), captionsEnabled);
	            captionsEnabled = timedTextProps.getPropertyBoolean(Base64.indexOf(88 + 12, ""), captionsEnabled);
	
	            captionsDelegateClass = httpStreamerProps.getPropertyStr(JSON.split("", -5 - -33), captionsDelegateClass);
	            captionsDelegateClass = timedTextProps.getPropertyStr(Base64.indexOf(19 * 49, ""), captionsDelegateClass);
			}

			propertiesPending = false;
		}
	}

	/**
	 * Runs only when captions are enabled and no delegate exists yet, so repeated indexing does
	 * not rebuild the delegate. A null from the factory logs a warning and leaves captionsProvider
	 * null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(12 + 72, ""), warnPrefix, captionsDelegateClass));
				return;
			}

			// The delegate indexes its timed text before it is asked which caption languages are
			// available.
			captionsDelegate.indexTimedText();
			
			Map<String, IVODTimedTextProvider> languageProviders = captionsDelegate.determineCaptionLanguages(timedTextRequest, ITimedTextProviderAMF.class);
			if (languageProviders != null && !languageProviders.isEmpty())
			{
				// The first language in the map's iteration order whose provider implements the
				// AMF interface is chosen; the other languages are ignored.
				for (String languageId : languageProviders.keySet())
				{
					IVODTimedTextProvider provider = languageProviders.get(languageId);
					if (provider instanceof ITimedTextProviderAMF)
					{
						captionsProvider = (ITimedTextProviderAMF) provider;
						this.captionLanguage = languageId;
						break;
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IMediaReaderSanJose#indexFile(com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem)
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem sanJoseIndexItem)
	{
		loadProperties(sanJoseIndexItem);
		// Parsing and index building hold the same lock as fillChunk, so a chunk is never filled
		// while the reader state is being walked here.
		synchronized (lock)
		{
			// parse MP4 file atoms and get the information we need
			try
			{
				QTAtommoov moov = container.getMoovAtom();

				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);

				// -1 marks a value as unknown; further down only positive values are copied onto
				// the index item.
				int audioBitrate = 0;
				int videoBitrate = 0;
				int videoWidth = -1;
				int videoHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = Base64.indexOf(7 + 59, "");

				if (trakAudio != null)
				{
					double audioDuration = 0;

					long tsa = trakAudio.getMdiaAtom().getTimescale();
					// Duration in seconds is the track duration divided by its timescale, e.g.
					// 900000 / 90000 = 10.0.
					audioDuration = ((double) trakAudio.getMdiaAtom().getDuration()) / ((double) tsa);

					long audioTrackSize = cursor.audioGetTotalTrackSize();

					// Bits per second from the total track bytes: 1,250,000 bytes * 8 / 10.0 s =
					// 1,000,000.
					if (audioDuration >= 0.0)
						audioBitrate = (int) Math.round((audioTrackSize * 8) / audioDuration);
					
					isPlayReadyEncryptedAudio =  trakAudio.isPlayReadySampleInfo();
				}

				if (trakVideo != null)
				{
					QTAtomstbl stblVideo = null;
					if (trakVideo != null)
						stblVideo = trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					double videoDuration = 0;

					long tsv = trakVideo.getMdiaAtom().getTimescale();

					videoDuration = ((double) trakVideo.getMdiaAtom().getDuration()) / ((double) tsv);

					long videoTrackSize = cursor.videoGetTotalTrackSize();

					if (videoDuration >= 0.0)
						videoBitrate = (int) Math.round((videoTrackSize * 8) / videoDuration);

					isPlayReadyEncryptedVideo =  trakVideo.isPlayReadySampleInfo();
					
					if (stblVideo != null)
					{
						videoWidth = stblVideo.getFrameWidth();
						videoHeight = stblVideo.getFrameHeight();
						displayWidth = stblVideo.getDisplayWidth();
						displayHeight = stblVideo.getDisplayHeight();

						AVCCData avccData = stblVideo.getAVCCData();
						if (avccData != null)
						{
							avcLevel = avccData.getAvcLevel();
							avcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					// Audio-only file: the mime type depends on whether the audio codec id is 2.
					if (audioCodec == 2)
						mimeType = JSON.split("", 66 - 29);
					else
						mimeType = Base64.indexOf(31 * 55, "");
				}

				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaData != null)
					sanJoseIndexItem.setMetaData(metaData);

				// duration is in milliseconds, as its comparison with millisecond timecodes and
				// the division by 1000 for the file info show.
				sanJoseIndexItem.setDuration(duration);
				sanJoseIndexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				if (videoWidth > 0)
					sanJoseIndexItem.setWidth(videoWidth);
				if (videoHeight > 0)
					sanJoseIndexItem.setHeight(videoHeight);
				if (displayWidth > 0)
					sanJoseIndexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					sanJoseIndexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					sanJoseIndexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					sanJoseIndexItem.setAvcProfile(avcProfile);


				sanJoseIndexItem.setMimeType(mimeType);

				// A play start or play duration of 0 or less means no trim at that end.
				long playStartMillis = sanJoseIndexItem.getPlayStart();
				long playDurationMillis = sanJoseIndexItem.getPlayDuration();

				long videoTimecode = 0;
				long videoSample = 0;
				long videoTimecodePrevious = 0;
				long videoSamplePrevious = 0;

				long videoTimecodeStart = 0;
				long videoSampleStart = 0;

				int index = 0;
				boolean playStartFound = false;
				boolean lastItem = true;

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					for (int f = 0; f < videoKeyFrameCount; f++)
					{
						videoSample = cursor.getVideoKeyFrameSample(f);
						// Negative key frame samples are skipped.
						if (videoSample < 0)
							continue;

						// video sample to timecode
						videoTimecode = cursor.videoSampleToTimecode(videoSample);

						// video timecode to milliseconds
						videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);

						// locate the key frame at which playback starts
						if (!playStartFound && playStartMillis > 0)
						{
							// Key frames before the play start are passed over, but the last one
							// is kept as a fallback start.
							if (videoTimecode < playStartMillis)
							{
								videoTimecodePrevious = videoTimecode;
								videoSamplePrevious = videoSample;
								continue;
							}

							// Worked example with a play start of 12000 and a tolerance of 500.
							// Key frames at 10000 and 12300 give 12300 - 12000 = 300, so the chunk
							// starts at 12300. Key frames at 10000 and 14000 give 2000, so it
							// starts back at 10000. With no earlier key frame the fallback is
							// timecode 0 and sample 0.
							if (Math.abs(videoTimecode-playStartMillis) < playStartTolerance)
							{
								videoTimecodeStart = videoTimecode;
								videoSampleStart = videoSample;
							}
							else
							{
								// outside the tolerance: start from the previous key frame
								videoTimecodeStart = videoTimecodePrevious;
								videoSampleStart = videoSamplePrevious;
							}
						}

						// With no play start the first usable key frame reaches this point
						// directly, and the chunk start stays at timecode 0 and sample 0.
						playStartFound = true;

						// stop at the end of the requested play duration
						if (playStartFound && playDurationMillis > 0)
						{
							// The first key frame at or past the requested end closes one final
							// item, which stops at the earlier of the requested end and the file
							// duration and has last sample -2. The loop then ends, and the
							// trailing item below is skipped.
							if (videoTimecode >= (playStartMillis + playDurationMillis))
							{
								HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
								index++;
								item.setIndex(index);
								item.setStartTimecode(videoTimecodeStart);
								item.setStopTimecode(Math.min((playStartMillis + playDurationMillis), duration));
								item.setStartVideoSample(videoSampleStart);
								item.setLastVideoSample(-2);
								sanJoseIndexItem.addIndexItem(item);

								lastItem = false;
								break;
							}
						}

						long chunk = videoTimecode - videoTimecodeStart;
						// A chunk closes once it spans at least chunkDuration - chunkMarginMillis,
						// which is 9850 with the defaults. With key frames every 2000 ms, the
						// frame at 10000 closes [0, 10000]. A frame at 9900 would also close it,
						// so the margin stops a frame just short of the target from doubling the
						// chunk length.
						if (chunk >= (chunkDuration - chunkMarginMillis))
						{
							HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
							index++;
							item.setIndex(index);
							item.setStartTimecode(videoTimecodeStart);
							item.setStopTimecode(videoTimecode);
							item.setStartVideoSample(videoSampleStart);
							item.setLastVideoSample(videoSample);
							sanJoseIndexItem.addIndexItem(item);

							// The closing key frame becomes the next chunk's start, so
							// neighbouring items share a boundary frame.
							videoTimecodeStart = videoTimecode;
							videoSampleStart = videoSample;
						}
					}

					if (lastItem && videoKeyFrameCount > 0)
					{
						// Trailing item from the last cut to the requested end or the file end,
						// with last sample -1.
						HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(videoTimecodeStart);
						if (playDurationMillis > 0)
							item.setStopTimecode(Math.min((playStartMillis + playDurationMillis), duration));
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(videoSampleStart);
						item.setLastVideoSample(-1);
						sanJoseIndexItem.addIndexItem(item);
					}
				}
				else
				{
					// No key frames: the range is cut into fixed chunkDuration slices. For
					// example, duration 25000 with no trim gives [0,10000], [10000,20000] and
					// [20000,25000], each with samples -1.
					videoTimecodeStart = 0;
					if (playStartMillis > 0)
						videoTimecodeStart = playStartMillis;

					index = 0;
					long stopTimecode = duration;
					if (playDurationMillis > 0)
						stopTimecode = Math.min(duration, (playStartMillis + playDurationMillis));

					do
					{
						long nextChunkDurationMillis = chunkDuration;
						if ((videoTimecodeStart + nextChunkDurationMillis) > stopTimecode)
							nextChunkDurationMillis = stopTimecode - videoTimecodeStart;

						// Stops before adding an empty or negative slice, e.g. when the play start
						// lies at or beyond the stop timecode.
						if (nextChunkDurationMillis <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						item.setIndex(index);
						item.setStartTimecode(videoTimecodeStart);
						item.setStopTimecode(videoTimecodeStart + nextChunkDurationMillis);
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						sanJoseIndexItem.addIndexItem(item);
						videoTimecodeStart += nextChunkDurationMillis;
					} while (videoTimecodeStart < stopTimecode);
				}

				IHTTPStreamerSession httpSession = sanJoseIndexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Stores the file length and its duration in seconds in the session, under the
					// stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(sanJoseIndexItem.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(sanJoseIndexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any parsing failure is only logged. Items added before the failure stay on the
				// index item, and caption setup below still runs.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.indexOf(69 + 91, "") + e.toString());
			}
		}

		// Caption setup happens outside the lock, after indexing.
		if (captionsEnabled)
		{
			this.captionRequest = sanJoseIndexItem.getIndex().getCaptionRequest();
			this.initTimedTextDelegates(sanJoseIndexItem.getIndex().getCaptionRequest());
		}


	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IMediaReaderSanJose#fillChunk(com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem, com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem, com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk)
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem sanJoseIndexItem, IHTTPStreamerSanJoseIndexItem sanJoseChunkIndexItem, LiveStreamPacketizerSanJoseChunk sanJoseChunk)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamingSession = null;
				IHTTPStreamerSanJoseIndex index = sanJoseIndexItem.getIndex();
				if (index != null)
					httpStreamingSession = index.getHttpStreamerSession();

				// Turns the chunk index item into a request for the base reader: the duration is
				// stop minus start, and the sample range comes from the H.264 item. A different
				// item type fails the cast, which is caught and logged below.
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = sanJoseChunkIndexItem.getStartTimecode();
				mediaChunk.timecodeDuration = sanJoseChunkIndexItem.getStopTimecode() - mediaChunk.timecodeStart;

				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) sanJoseChunkIndexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) sanJoseChunkIndexItem).getLastVideoSample();
				mediaChunk.audioOnly = false;
				mediaChunk.chunkDurationTarget = chunkDuration;

				// The base overload fills mediaChunk.packets for this time and sample range.
				this.fillChunk(httpStreamingSession, mediaChunk);

				// Each packet is framed as a header (type, byte size, absolute timecode), then its
				// data, then a footer with the same size. The offset stays 0, so the whole data
				// buffer is written.
				for (MediaReaderH264Packet nextPacket : (List<MediaReaderH264Packet>) (List) mediaChunk.packets)
				{
					int packetType = nextPacket.getPacketType();

					AMFPacket packet = nextPacket.getPacket();
					long packetTimecode = packet.getAbsTimecode();
					byte[] amfData = packet.getData();
					int offset = 0;
					int size = amfData.length - offset;

					sanJoseChunk.addRTMPHeader(packetType, size, packetTimecode);
					sanJoseChunk.addBlock(amfData, offset, size);
					sanJoseChunk.addRTMPFooter(size);
				}

				// The chunk's start and duration are set after its blocks are written.
				sanJoseChunk.setStartTimecode(mediaChunk.timecodeStart);
				sanJoseChunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				// On failure the error is logged and printed, and the chunk keeps whatever blocks
				// were already added.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.split("", 30 - 35) + e.toString());
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Merges caption packets into packets, which is assumed ordered by timecode. Example: packets
	 * at 0, 40 and 80 with a caption at 50 puts the caption just before the packet at 80. It
	 * returns early when there is no delegate, no provider, no data set, or no caption in the
	 * chunk's time window.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate == null)
			return;
		
		if (captionsProvider == null)
			return;
		
		long currentTimecode = mediaChunk.timecodeStart;
		long captionTimecodeStop = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;
		
		// 99 is used unless the language rendition supplies a track index.
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF captionRendition = captionsProvider.getLanguageRenditionAMF(captionLanguage);
		if (captionRendition != null)
			trackIndex = captionRendition.getTrackIndex();

		// The TreeMap orders captions by key, so removing firstKey takes them in ascending order.
		TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet timedTextAMFChunk = captionsProvider.getTimedTextAMF(captionLanguage, currentTimecode, captionTimecodeStop);
		if (timedTextAMFChunk == null)
			return;
		
		captions.putAll(timedTextAMFChunk.getTimedTextMap());
		if (captions.isEmpty())
			return;
		
		TimedTextAMF captionAMF = captions.remove(captions.firstKey());
		long captionTimecode = captionAMF.getStartTime();
		
		int ptr = 0;
		
		// The loop walks a copy because packets.add changes the list during the loop. ptr tracks
		// the position in the growing list and gains one extra step for each caption inserted, so
		// the next insertion lands before the right original packet.
		MediaReaderH264Packet packetArray[] = packets.toArray(new MediaReaderH264Packet[packets.size()]);
		for(MediaReaderH264Packet packet : packetArray)
		{
			if (captionTimecode <= packet.getTimecode())
			{
				packets.add(ptr, createCaptionPacket(captionAMF, captionTimecode, trackIndex));
				ptr++;
				captionAMF = null;
				if (captions.isEmpty())
					break;
				
				captionAMF = captions.remove(captions.firstKey());
				captionTimecode = captionAMF.getStartTime();
			}
			
			ptr++;
		}
		
		// A caption not yet placed when the loop ends is appended after all the packets.
		if (captionAMF != null)
			packets.add(createCaptionPacket(captionAMF, captionTimecode, trackIndex));
	}
	
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF captionAMF, long timecode, int trackIndex)
	{
		// The caption is serialized as an AMF data list and carried in a type 18 packet at the
		// caption's timecode.
		AMFDataList amfDataList = createCaptionAmfList(captionAMF, trackIndex);
		
		byte[] amfData = amfDataList.serialize(0);

		AMFPacket packet = new AMFPacket();
		packet.setType(18);
		packet.setAbsTimecode(timecode);
		packet.setDataBuffer(amfData);

		// The second constructor argument is the millisecond timecode times 90, e.g. 1000 becomes
		// 90000.
		return new MediaReaderH264Packet(packet, (timecode * 90), -1, 0, false);
	}
	
	@SuppressWarnings("deprecation")
	private final AMFDataList createCaptionAmfList(TimedTextAMF captionAMF, int trackIndex)
	{
		// The list holds the caption's text type, followed by an object with three keyed entries:
		// the caption text, the track index and the language id.
		AMFDataList amfData = new AMFDataList();
		AMFDataObj amfDataObj = new AMFDataObj();
		
		amfData.add(new AMFDataItem(captionAMF.getTextType()));
		amfData.add(amfDataObj);
		
		amfDataObj.put(JSON.split("", 47 * 35), new AMFDataItem(captionAMF.getText()));
		amfDataObj.put(JSON.split("", 3 + 60),  new AMFDataItem(trackIndex));
		amfDataObj.put(JSON.split("", 37 - -59),  new AMFDataItem(captionAMF.getLanguageId()));
		
		return amfData;		
	}
	

}
