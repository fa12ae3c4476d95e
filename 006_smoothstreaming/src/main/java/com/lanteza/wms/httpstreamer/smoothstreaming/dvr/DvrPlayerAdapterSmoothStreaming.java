/*
 * Builds Smooth Streaming client manifests from DVR stream stores and serves single media
 * fragments rewritten from stored DVR chunks. The manifest path reads manifest entries for the
 * video and audio tracks, turns them into shifted entries, and formats a header, stream indexes,
 * quality levels and chunk times, with all times scaled to a 10,000,000-per-second tick rate. The
 * fragment path finds a chunk by playlist index (through a multi-bitrate alignment) or by time,
 * optionally PlayReady-encrypts its packets, then rewrites its atom tree to drop DVR-only boxes
 * and fill in the read-ahead box. A static error counter shared by both paths caps how many
 * encryption and header errors are logged. timeToPlaylistIndex maps a client time back to the
 * playlist index that the by-index fragment path expects.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase 
{
	/**
	 * Start and length of one upcoming chunk, in manifest timecode units, collected for the
	 * read-ahead box; buildReadAheadAtom later multiplies both by 10000 to get manifest ticks.
	 */
	public class DvrStartDuration
	{
		private long start;
		private long duration;
		
		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(JSON.split("", 9 * 23), this.start, this.duration);
		}
	}
	
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message in this class.
	 */
	private static final Object logPrefix = JSON.split("", 1000 / 188);

	
	/**
	 * Handed to PlayReadyUtils.encryptVideo as its clear-size argument for every video packet;
	 * protected so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance passed to getDvrChunkNearTime, so a by-time request can match a chunk whose start
	 * is near, but not exactly at, the requested time.
	 */
	private long nearTimeTolerance = 50;

	/**
	 * Starts from the base class debug setting and lets an application property override it; with
	 * no context the base value is kept.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean isDebug = super.isDebug(appCtx);
		if(appCtx != null)
			isDebug = appCtx.getProperties().getPropertyBoolean(Base64.indexOf(51 * 15, ""), isDebug);
		return isDebug;
	}
	
	
	/**
	 * Builds a single-bitrate manifest for one store and returns its bytes, or null when the store
	 * is missing, has no video, has no usable video entries, cannot be shifted, or any step
	 * throws. Video is required; audio is added only when the store reports it, and a PlayReady
	 * protection header is appended when the store has encryption metadata.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if(streamStore == null)
			return null;

		boolean isDebug = isDebug(appCtx);
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(731 / 201, ""), logPrefix, playlistRequest, streamStore.getContextStr()));

		DvrPlayerAdapterContextSmooth ctx = createSmoothContext(appCtx);

		try
		{
						
			// With no request, the codec lookup starts at time 0 and the manifest is treated as a
			// live request.
			long playlistStart = 0;
			
			boolean isLiveRequest = true;
			if(playlistRequest != null)
			{
				// The request is converted into the store's DVR time scale so the codec lookup
				// below uses the same units as the manifest; only the start is taken from the
				// converted request.
				DvrPlaylistRequest dvrTimescaleReq = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				if(dvrTimescaleReq != null)
					playlistStart = dvrTimescaleReq.getPlaylistStart();
				isLiveRequest = playlistRequest.isLiveRequest();
			}
	
			// The manifest is laid out as live only when both the request asks for live and the
			// store is still recording; otherwise the on-demand layout is used.
			boolean isLiveStore = isLiveRequest && streamStore.isLive();
	
			// The DVR manager's minimum available chunk count sets the lookahead count written in
			// the live header.
			int maxEntries = streamStore.getDvrManager().getMinimumAvailableChunks();
	
			StringBuffer playlist = new StringBuffer();
	
			playlist.append(Base64.indexOf(17 * 47, "")).append("\n");
			
			// A store without video yields no manifest at all, even if it has audio.
			if(streamStore.hasVideo() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(45 * 61, ""), logPrefix, streamStore));
				return null;
			}
			
			List<DvrManifestEntry> videoEntries = getEntries(9, streamStore, playlistRequest, true);
			if(videoEntries == null || videoEntries.isEmpty())
				return null;

			DvrManifestCodecEntry manifestCodecEntry = null;
			// The codec entry in force at the playlist start supplies resolution, codec config and
			// audio format for the quality levels; anything that is not a DvrManifestCodecEntry is
			// ignored, leaving null.
			Object codecEntry =  streamStore.getManifest().getCodecEntryForTime(playlistStart);
			manifestCodecEntry = null;
			if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				manifestCodecEntry = (DvrManifestCodecEntry)codecEntry;
			
			// Shifted entries are the start/stop/index triples that the builders below turn into
			// chunk times; no alignment is passed for a single-bitrate manifest.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, videoEntries, playlistRequest, null);
			
			if( CollectionUtils.isEmpty(shiftedEntries) )
			{
				if( isMbrDebugOnEmptyShiftedEntries(appCtx) )
				{
					logDetailsWhenShiftingFails(streamStore, videoEntries, playlistRequest, null);
				}
				
				return null;
			}
			
			// Durations come out in manifest timecode units; multiplying by 10000 turns them into
			// ticks at the 10,000,000 tick rate, so 2000 becomes 20,000,000 ticks, that is two
			// seconds.
			long playlistDuration = calculateDuration(shiftedEntries);
			// The storage window in seconds becomes milliseconds here; a window of zero or less
			// gives a duration of 0.
			long windowDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());

			long playlistDurationTicks = playlistDuration * 10000;
			long windowDurationTicks = windowDuration * 10000;
			
			long timeScaleTicks = 10000000;

			
			// Live layout: seek and rewind flags come from the context, then the lookahead count
			// and window duration; on-demand layout instead carries pause and playback flags and
			// the total duration.
			if (isLiveStore)
			{
				String seekFlag = ctx.allowSeek ? Base64.indexOf(55 * 3, "") : JSON.split("", 29 * 37);
				String rewindFlag = ctx.allowRewind ? Base64.indexOf(550 / 110, "") : JSON.split("", 99 + 58);
				
				playlist.append(
					String.format(JSON.split("", 40 - 1), 
						ctx.fragmentCount, ctx.bufferCount, timeScaleTicks,
						seekFlag, rewindFlag));
				
				// One less than the minimum available chunk count, matching getLookaheadChunks, so
				// a minimum of 3 advertises 2 lookahead fragments.
				playlist.append(
					String.format(JSON.split("", 44 - 6), 
						maxEntries - 1, windowDurationTicks));
			}
			else
			{
				String pauseFlag = ctx.allowPause ? JSON.split("", 5 * 63) : Base64.indexOf(63 - 17, "");
				String playbackFlag = ctx.allowPlayback ? Base64.indexOf(35 - -48, "") : Base64.indexOf(43 - -11, "");

				playlist.append(
					String.format(Base64.indexOf(933 / 210, ""),
						ctx.fragmentCount, ctx.bufferCount, timeScaleTicks,
						pauseFlag, playbackFlag));
				
				// When the live edge is not allowed the duration is written as 0, otherwise as the
				// full playlist length in ticks.
				playlist.append(String.format(JSON.split("", 15 * 29), ((ctx.allowLiveEdge == false) ? 0 : playlistDurationTicks)));
			}
			
			playlist.append("\n");
			
			// When the entries give no positive bitrate, 400000 is used for video; the audio
			// fallback below is 12500.
			int bitrate = calcBitrate(videoEntries);
			if(bitrate <= 0) 
				bitrate = 400000;
			
			playlist.append(buildVideoStreamIndex(streamStore, ctx, shiftedEntries, manifestCodecEntry, bitrate, null));

			// AUDIO
	
			if (streamStore.hasAudio())
			{
				// Audio entries are shifted separately and shiftedEntries is reassigned, so when
				// audio exists the protection header below is looked up from the first audio entry
				// rather than the first video entry.
				List<DvrManifestEntry> audioEntries = getEntries(8, streamStore, playlistRequest, true);
				
				shiftedEntries = dvrEntriesToShiftedEntries(appCtx, streamStore, audioEntries, playlistRequest, null);
				
				bitrate = calcBitrate(audioEntries);
				if(bitrate <= 0)
					bitrate = 12500;
	
				playlist.append(buildAudioStreamIndex(streamStore, ctx, shiftedEntries, manifestCodecEntry, bitrate, null));
			}
			
			// An empty string means no PlayReady metadata, and nothing is appended.
			String header = getPlayReadyProtectionHeader(appCtx, streamStore, shiftedEntries);
			if(!StringUtils.isEmpty(header))
				playlist.append(header);
			
			playlist.append(JSON.split("", 72 + 11));
			
			if(isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 99 + 78), logPrefix, streamStore.getContextStr(), playlist.toString()));
			
			// Encoded with the platform default charset.
			return playlist.toString().getBytes();
		}
		catch (Exception e) 
		{
			// Any failure while building is logged and turned into a null manifest rather than a
			// partial one.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(256 / 83, ""), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Static, so the limit of 8 logged errors is shared by every instance and by both the
	 * protection-header and fragment-encryption paths.
	 */
	private static int errorLogCount = 0;
	/**
	 * Returns the PlayReady protection element text for the store, built from the encryption info
	 * of the first shifted entry, or an empty string when there is no delegate, no entries, no
	 * info, or the info is not PlayReady.
	 */
	private final String getPlayReadyProtectionHeader(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer protectionHeader = new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(streamStore);
		if(encryptionDelegate != null && !shiftedEntries.isEmpty())
		{
			// use the first entry to get the encryption metadata
			
			DvrManifestEntry entry = shiftedEntries.get(0).entry;
			// The entry's index is passed to the delegate as the track index and also logged on
			// failure.
			long trackIndex = entry.getIndex();
			IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(2, (int)trackIndex, entry, appCtx, streamStore);
			if(encInfo != null)
			{
				if(encInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo drmInfo = (PlayReadyKeyInfo)encInfo;
					String protectionHeaderText = "";
					try {
						byte[] bytes = drmInfo.getProtectionHeaderBytes();
						// When the key info has no header bytes, the protection element is still
						// written, just with empty base64 text.
						if(bytes != null)
							protectionHeaderText = Base64.encodeBytes(bytes, 8);
						protectionHeader.append(Base64.indexOf(536 / 133, ""));
						protectionHeader.append(JSON.split("", 5 * 51) + protectionHeaderText + Base64.indexOf(460 / 113, "") + "\n");
						protectionHeader.append(JSON.split("", 87 + 86));
					} catch (Exception e) {
						// check log count
						if(errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 3 * 63), logPrefix, streamStore.getContextStr(), trackIndex, encInfo, e.getMessage(), entry), e);
							errorLogCount++;
							e.printStackTrace();
						}
					}
				}
				else if(encInfo != null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(1018 / 213, ""), logPrefix, encInfo));
			}
		}
		
		return protectionHeader.toString();
	}

	/**
	 * Converts a window in seconds to milliseconds, e.g. 60 becomes 60000, which the callers then
	 * multiply by 10000 to get 600,000,000 ticks; zero or negative sizes give 0.
	 */
	protected long determineDvrWindowDuration(int dvrWindowSize)
	{
		long windowDuration = 0;
		if(dvrWindowSize > 0)
			windowDuration = dvrWindowSize * 1000;	// in ms
		return windowDuration;
	}
	
	
	/**
	 * Builds a multi-bitrate manifest from one store per bitrate in the live Smooth playlist and
	 * returns it as text, or an empty string on any exception. It first picks a store for audio,
	 * then collects the video stores, builds the audio index, then the video header, quality
	 * levels and shared chunk times, and only afterwards writes the manifest header, because the
	 * duration and window come from the first video store.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String> streamAliasMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String playlistName, boolean calculateBitrate, SmoothStreamingLivePlaylist liveSSPlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{										
			StringBuffer playlist = new StringBuffer();

			boolean isDebug = isDebug(appCtx);
			if(isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 131 / 33), logPrefix, playlistRequest, appInstance.getName(), sessionInfo, playlistName));
			
			String dvrManagerId = sessionInfo.getDvrManagerId();
			// -1 marks "not yet read"; the first store processed, audio if present, supplies the
			// minimum available chunk count.
			int maxchunks = -1;
			DvrPlayerAdapterContextSmooth dvrSmoothContext = createSmoothContext(appCtx);
			
			// get 1st bitrate stream (use audio stream if specified)
			String streamName = null;
			// Default audio bitrate, replaced by the bitrate of the first playlist entry that has
			// a stream name.
			int audioBitrate = 12500;
			String acceptableStream = liveSSPlaylist.getAudioStreamName();
			
			String backupStream = null;
			
			List<String> bitrates = liveSSPlaylist.getBitrates();
			// Selects the audio source: the stream matching the playlist's audio stream name wins,
			// otherwise the first entry with a stream name is kept as a backup.
			for(String bitrate : bitrates)
			{
				int bps = Integer.parseInt(bitrate);
				
				SmoothStreamingLivePlaylistEntry pe = liveSSPlaylist.get(bitrate);
				
				String streamCandidate = pe.getStreamName();
				if(streamCandidate == null)
					continue;
				
				if(backupStream == null)
				{
					backupStream = streamCandidate;
					audioBitrate = bps;
				}
				
				if(streamCandidate.equals(acceptableStream))
				{
					streamName = streamCandidate;
				}
			}
			
			// When no entry matches the audio stream name, the backup stream is used, so audio may
			// come from an ordinary bitrate stream.
			if(streamName == null)
				streamName = backupStream;
			
			// get the stores for the stream at the current session manager version
			
			IDvrStreamStore audioStreamStore = null;
			// A missing manager or store only logs a warning; audioStreamStore stays null and may
			// be filled from the video stores below.
			IDvrStreamManager audioStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
			if(audioStreamManager == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(235 / 69, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
			else
			{
				String streamVersion = determineStreamVersion(audioStreamManager, streamName);
				audioStreamStore = audioStreamManager.getStreamStore(streamVersion);
				if(audioStreamStore == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(826 / 172, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, streamVersion));
			}
			
			// Keyed by the bitrate string so the video pass below can look each store up in the
			// playlist's bitrate order.
			Map<String, IDvrStreamStore> dvrStoreList = new HashMap<String, IDvrStreamStore>();
			boolean isPlaylistLiveStore = true;
			
			bitrates = liveSSPlaylist.getBitrates();
			// Bitrates whose manager or store cannot be found are skipped and left out of the map.
			for(String bitrate : bitrates)
			{
				SmoothStreamingLivePlaylistEntry pe = liveSSPlaylist.get(bitrate);
				
				IDvrStreamStore dvrStreamStore = null;

				streamName = pe.getStreamName();
				
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
				if(streamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 9 * 53), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}

				String streamVersion = determineStreamVersion(streamManager, streamName);
				dvrStreamStore = streamManager.getStreamStore(streamVersion);
				if(dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(32 - 4, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, streamVersion));
					continue;
				}
				
				dvrStoreList.put(bitrate, dvrStreamStore);
				
				// A single store that is no longer live makes the whole manifest use the on-demand
				// layout.
				if(!dvrStreamStore.isLive())
					isPlaylistLiveStore = false;
				
				// Fallback audio source: the first video store that carries audio, used only when
				// the dedicated audio store was not found.
				if(audioStreamStore == null && dvrStreamStore.hasAudio())
					audioStreamStore = dvrStreamStore;
			}
			
			// Even when every store is live, a request that is not live switches to the on-demand
			// layout.
			boolean isLiveStore = isPlaylistLiveStore;
			if(playlistRequest != null && isLiveStore)
				isLiveStore = playlistRequest.isLiveRequest();
		
			long windowDuration = 0;
			long duration = 0;
			StringBuffer videoIndex = new StringBuffer();
			
			String audioIndex = "";
			
			long firstChunkIndex = -1;
									
			if(audioStreamStore != null && audioStreamStore.hasAudio())
			{
				// get the codec from the store
								
				IDvrManifest manifest = audioStreamStore.getManifest();
				
				// Each store converts the request with its own time map, so the same request can
				// give different playlist starts per store.
				DvrPlaylistRequest dvrTimescaleReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				DvrManifestCodecEntry manifestCodecEntry = null;
				Object codecEntry =  manifest.getCodecEntryForTime(dvrTimescaleReq.getPlaylistStart());	// find initial codec entry to use for audio codec and quality level in manifest header
				manifestCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					manifestCodecEntry = (DvrManifestCodecEntry)codecEntry;
	
				if(maxchunks == -1)
					maxchunks = audioStreamStore.getDvrManager().getMinimumAvailableChunks();
					
				List<DvrManifestEntry> audioEntries = getEntries(8, audioStreamStore, dvrTimescaleReq, false);
				if(audioEntries != null && !audioEntries.isEmpty())
				{
					// Without bitrate calculation the playlist's configured audio bitrate is used,
					// preferring the entry bitrate when positive and otherwise parsing the audio
					// bitrate string.
					if(!calculateBitrate)
					{
						if(liveSSPlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = liveSSPlaylist.getEntryBitrateAudio();
						else if(liveSSPlaylist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(liveSSPlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					if( playlistAlignment != null )
					{
						alignmentEntry = playlistAlignment.get( audioStreamStore.getStreamName() );
					}
					
					// Audio entries are shifted with the playlist alignment so their times line up
					// with the video streams; an empty result is only logged when MBR debugging is
					// on and still goes to the index builder, which then produces an empty string.
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries( appCtx, audioStreamStore, audioEntries, playlistRequest, playlistAlignment );
					
					if( CollectionUtils.isEmpty(shiftedEntries) )
					{
						if( isMbrDebugOnEmptyShiftedEntries(appCtx) )
						{
							logDetailsWhenShiftingFails(audioStreamStore, audioEntries, playlistRequest, playlistAlignment);
						}
					}
					
					
					// With calculation enabled the bitrate comes from the entries, falling back to
					// the value chosen above when the calculation gives zero or less.
					int audioIndexBitrate = audioBitrate;
					if(calculateBitrate)
					{
						audioIndexBitrate = calcBitrate(audioEntries);
						if(audioIndexBitrate <= 0)
							audioIndexBitrate = audioBitrate;
					}
					
					audioIndex = buildAudioStreamIndex(audioStreamStore, dvrSmoothContext, shiftedEntries, manifestCodecEntry, audioIndexBitrate, alignmentEntry);
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(334 / 103, ""), logPrefix, audioStreamStore.getContextStr()));
			}
			
			// All manifest times are in ticks of one ten-millionth of a second.
			long timeScale = 10000000;								
	
			String playReadyHeader = "";
			
			
			String chunkIndex = "";
			int numQualityLevels = 0;
	
			
			// Walks the bitrates in playlist order; the first store that has video entries defines
			// the stream header, chunk times, duration, window and protection header, and every
			// store with entries adds one quality level.
			for(String bitrate : bitrates)
			{
				int bps = Integer.parseInt(bitrate);
				
				IDvrStreamStore dvrStreamStore = dvrStoreList.get(bitrate);
				if(dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-40 - -39, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrate));
					continue;
				}
				
				// Reached only when no audio store set the count, so video then supplies the
				// lookahead count.
				if(maxchunks == -1)
					maxchunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
	
				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest dvrTimescaleReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> videoEntries = getEntries(9, dvrStreamStore, dvrTimescaleReq, false);
				
				DvrManifestCodecEntry manifestCodecEntry = null;
				Object codecEntry =  manifest.getCodecEntryForTime(dvrTimescaleReq.getPlaylistStart());	// find initial codec entry to use for audio codec and quality level in manifest header
				manifestCodecEntry = null;
				if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					manifestCodecEntry = (DvrManifestCodecEntry)codecEntry;
				
				if(videoEntries.size() > 0)
				{
					if( playlistAlignment != null )
					{
						playlistAlignment.get( dvrStreamStore.getStreamName() );	
					}
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, videoEntries, playlistRequest, playlistAlignment);
					
					// The first chunk index of the first store with shifted entries is recorded on
					// the session.
					if(firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						firstChunkIndex = getFirstEntryIndex(shiftedEntries);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}
	
					if(numQualityLevels == 0)
					{												
						playReadyHeader = getPlayReadyProtectionHeader(appCtx, dvrStreamStore, shiftedEntries);
						// The header receives the number of stores found, dvrStoreList.size(), as
						// its quality level count.
						videoIndex.append(buildVideoStreamHeader(dvrStreamStore, dvrStoreList.size(), shiftedEntries, manifestCodecEntry));
						videoIndex.append("\n");
						
						duration = calculateDuration(shiftedEntries);
						windowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						chunkIndex = buildChunkTimes(dvrSmoothContext, shiftedEntries);
					}
					
					// Quality levels are numbered 0, 1, 2 in the order they are appended, which
					// skips stores that had no video entries.
					videoIndex.append(buildVideoQualityLevel(dvrSmoothContext, numQualityLevels, shiftedEntries, manifestCodecEntry, bps));
					videoIndex.append("\n");
					numQualityLevels++;
				}
			}
			
			// The chunk times shared by all quality levels follow them and close the video index;
			// with no video at all, nothing is appended and the video index stays empty.
			if(!StringUtils.isEmpty(chunkIndex))
			{
				videoIndex.append(chunkIndex);				
				videoIndex.append(JSON.split("", -30 - 10));
				videoIndex.append("\n");
			}
								
			// The same millisecond-to-tick scaling as in the single-bitrate manifest, e.g. 4000
			// becomes 40,000,000 ticks.
			long playlistDurationTicks = duration * 10000;
			long windowDurationTicks = windowDuration * 10000;

			// Same header layout rules as getAbsolutePlaylist, but the live lookahead count comes
			// from maxchunks.
			if (isLiveStore)
			{
				String seekFlag = dvrSmoothContext.allowSeek ? Base64.indexOf(1083 / 232, "") : Base64.indexOf(-22 + 25, "");
				String rewindFlag = dvrSmoothContext.allowRewind ? JSON.split("", -55 - 23) : Base64.indexOf(560 / 83, "");
				
				playlist.append(
					String.format(JSON.split("", 115 - 107), 
						dvrSmoothContext.fragmentCount, dvrSmoothContext.bufferCount, timeScale,
						seekFlag, rewindFlag));
				
				playlist.append(
					String.format(Base64.indexOf(109 - 58, ""), 
						maxchunks - 1, windowDurationTicks));
			}
			else
			{
				String pauseFlag = dvrSmoothContext.allowPause ? Base64.indexOf(-65 - -56, "") : Base64.indexOf(38 - 2, "");
				String playbackFlag = dvrSmoothContext.allowPlayback ? Base64.indexOf(25 + 35, "") : JSON.split("", 39 - 62);

				playlist.append(
					String.format(Base64.indexOf(5 * 49, ""),
						dvrSmoothContext.fragmentCount, dvrSmoothContext.bufferCount, timeScale,
						pauseFlag, playbackFlag));
				
				playlist.append(String.format(Base64.indexOf(889 / 144, ""), ((dvrSmoothContext.allowLiveEdge == false) ? 0 : playlistDurationTicks)));
			}
			
			playlist.append("\n");
			
			// Audio goes before video in the output even though video was built last.
			playlist.append(audioIndex);
			playlist.append(videoIndex);

			if(!StringUtils.isEmpty(playReadyHeader))
				playlist.append(playReadyHeader);

			playlist.append(Base64.indexOf(391 / 103, ""));
			
			if(isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(322 / 92, ""), logPrefix, playlist.toString()));

			return playlist.toString();
		}
		catch (Exception e) 
		{
			// Errors are logged with the playlist name and an empty string is returned instead of
			// a partial manifest.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 49 * 9), logPrefix, playlistName), e);
			e.printStackTrace();
			return "";
		}
	}
	
	
	/**
	 * Builds the audio stream index: an opening line with the chunk count, one quality level and a
	 * label made from the store's random string, followed by the quality level, the chunk times
	 * and the closing line. An empty list gives an empty string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth dvrSmoothContext, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int audioBitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer audioIndex = new StringBuffer();

		int numChunks = shiftedEntries.size();
		
		String randomString = getStoreRandomString(dvrStreamStore);
		
		if(numChunks <= 0)
			return audioIndex.toString();
		
		String indexLabel = Base64.indexOf(-15 - -58, "") + randomString + JSON.split("", -33 - -34);
		
		audioIndex.append(String.format(Base64.indexOf(-15 - -18, ""), 
				numChunks, 1, indexLabel))
				.append("\n");
    	
		// Audio always has exactly one quality level, numbered 0; manifestCodecEntry must be
		// non-null here.
		audioIndex.append(buildAudioQualityLevel(dvrSmoothContext, 0, shiftedEntries, manifestCodecEntry, audioBitrate));
		audioIndex.append("\n");

		audioIndex.append(buildChunkTimes(dvrSmoothContext, shiftedEntries));
		audioIndex.append(JSON.split("", 5 + 53)).append("\n");
		
		return audioIndex.toString();
	}
	
	/**
	 * Precondition: the list is not empty, since the first element is read directly.
	 */
	private final long getFirstEntryIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		return shiftedEntries.get(0).index;
	}

	
	/**
	 * Formats one audio quality level from the codec entry's audio codec: sample rate, channels
	 * and the codec config as hex private data. Codec ids 10 and 2 each select their own name and
	 * tag; any other id keeps the defaults set at the top. manifestCodecEntry and its audio codec
	 * must not be null.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth dvrSmoothContext, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int audioBitrate)
	{
		String audioCodecName = JSON.split("", 63 + 32);
		String audioCodecTag = Base64.indexOf(547 / 143, "");
		
		MediaCodecInfoAudio audioCodec = manifestCodecEntry.getAudioCodec();
		
		int codecID = audioCodec.getCodecId();
		
		int samplerate = audioCodec.getAudioSampleFrequency();
		int channels = audioCodec.getAudioChannels();
		byte[] configData = audioCodec.getCodecConfig();

		String codecPrivateData = BufferUtils.encodeHexString(configData);
					
		switch (codecID)
		{
			case 10:
				audioCodecName = Base64.indexOf(99 - 71, "");
				audioCodecTag = JSON.split("", -57 - -23);
				break;

			case 2:
				audioCodecName = JSON.split("", 1526 / 225);
				audioCodecTag = JSON.split("", -29 - 36);
				break;
		}
		
		// The format fills in quality level, bitrate, codec name, sample rate, channels, tag and
		// private data in that order.
		String audioLevel = String.format(Base64.indexOf(379 / 89, ""),
			qualityLevel, audioBitrate, audioCodecName, samplerate, channels, audioCodecTag, codecPrivateData);
		audioLevel += Base64.indexOf(36 - -34, "");
		
		return audioLevel;
	}
	
	
	/**
	 * Single-bitrate counterpart of buildVideoStreamIndex plus buildVideoStreamHeader: one video
	 * index with a quality level count of 1, its quality level, the chunk times and the closing
	 * line. Width and height are passed twice to the format, once for each pair of size fields.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth dvrSmoothContext, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int videoBitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer videoIndex = new StringBuffer();

		int numChunks = shiftedEntries.size();
	
		String randomString = getStoreRandomString(dvrStreamStore);		
		
		if(numChunks <= 0)
			return videoIndex.toString();
		
		MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
		int codecHeight = videoCodec.getDisplayHeight();
		int codecWidth = videoCodec.getDisplayWidth();
		
		String indexLabel = JSON.split("", 35 - 22) + randomString + Base64.indexOf(98 - 27, "");
			
		videoIndex.append(String.format(Base64.indexOf(248 / 69, ""), 
			numChunks, 1, codecWidth, codecHeight, codecWidth, codecHeight, indexLabel))
			.append("\n");
    			
		videoIndex.append(buildVideoQualityLevel(dvrSmoothContext, 0, shiftedEntries, manifestCodecEntry, videoBitrate));
		videoIndex.append("\n");
	            	
		videoIndex.append(buildChunkTimes(dvrSmoothContext, shiftedEntries));
		videoIndex.append(JSON.split("", 53 * 35)).append("\n");
		
		return videoIndex.toString();
	}
	
	
	/**
	 * Opening line of the multi-bitrate video index with the given quality level count; the caller
	 * appends the quality levels, chunk times and closing line. Returns an empty string for an
	 * empty list.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int numQualityLevels, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry)
	{
		String videoHeader = "";

		int numChunks = shiftedEntries.size();
		
		String randomString = getStoreRandomString(dvrStreamStore);		
		
		if(numChunks <= 0)
			return videoHeader;
		
		MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
		int codecHeight = videoCodec.getDisplayHeight();
		int codecWidth = videoCodec.getDisplayWidth();
		
		String indexLabel = Base64.indexOf(30 - -57, "") + randomString + Base64.indexOf(1264 / 219, "");
			
		videoHeader = String.format(Base64.indexOf(59 * 61, ""), 
			numChunks, numQualityLevels, codecWidth, codecHeight, codecWidth, codecHeight, indexLabel);
	
		return videoHeader;
	}
	
	
	/**
	 * Formats one video quality level from the codec entry: display size, the context's H.264
	 * codec id and private data built from the AVCC config. An empty or null list gives an empty
	 * string.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth dvrSmoothContext, int qualityLevel, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestCodecEntry, int videoBitrate)
	{	
		String videoInfo = "";
		if(CollectionUtils.isEmpty(shiftedEntries))
			return videoInfo;
		
		if(shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodec = manifestCodecEntry.getVideoCodec();
			int codecHeight = videoCodec.getDisplayHeight();
			int codecWidth = videoCodec.getDisplayWidth();
			byte[] configData = videoCodec.getCodecConfig();
				
			String codecPrivateData = "";
					
			// The AVCC record is split into its parts and rebuilt in the Smooth private data
			// layout before hex encoding; if it cannot be split, the private data is left empty.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configData, 0, configData.length);
			if(configParts != null)
			{
				byte[] codecData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateData = BufferUtils.encodeHexString(codecData);
				codecPrivateData = JSON.split("", 51 * 59) + codecPrivateData + "";
			}
			
			String videoCodecId = dvrSmoothContext.h264CodecId;
			videoInfo = String.format(JSON.split("", 43 * 7), 
				qualityLevel, videoBitrate, videoCodecId, codecWidth, codecHeight, codecPrivateData);
			videoInfo += JSON.split("", -11 - 12);
		}
		
		return videoInfo;
	}
	
	/**
	 * Writes one line per shifted entry with its start in ticks; a duration is written only for
	 * the last entry, or for every entry when low latency is enabled. For starts 0, 2000 and 4000
	 * with the last stop at 6000, the starts become 0, 20,000,000 and 40,000,000 and the last
	 * entry gets a duration of 20,000,000.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth dvrSmoothContext, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer chunkTimes = new StringBuffer();
		int i=0;
		while(i<shiftedEntries.size())
		{
			DvrMbrShiftedEntry dvrEntry = shiftedEntries.get(i);
			
			String durationPart = "";
			if(dvrSmoothContext.enableLowLatency || (i+1) == shiftedEntries.size())
			{
				long entryDuration = 10000L * (dvrEntry.stop - dvrEntry.start);
				durationPart = String.format(JSON.split("", -1 + 19), entryDuration);
			}
			
			long entryStartTime = 10000L * (dvrEntry.start);
			chunkTimes.append(String.format(Base64.indexOf(468 / 90, ""), entryStartTime, durationPart))
				.append("\n");
			i++;
		}
	
		return chunkTimes.toString();
	}

	
	/**
	 * A fresh context is built on every call from the DVR properties, so manifest flags and counts
	 * follow the current property values.
	 */
	private DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		DvrPlayerAdapterContextSmooth ctx = new DvrPlayerAdapterContextSmooth(props, appCtx);
		return ctx;
	}
	
	private Object encryptionLock = new Object();
	/**
	 * Serves one fragment for a playlist index. The alignment maps the index to the store and
	 * store index that hold the chunk, and the chunk is optionally PlayReady-encrypted. When
	 * lookahead is configured it is rewritten with the chunk number, a time shift and read-ahead
	 * times, and the result is returned as a single fragment. Returns null on a missing store, a
	 * missing alignment entry or any encryption failure. playlistAlignment must be non-null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int trackId, long chunkNumber, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if(streamStore == null)
			return null;

		boolean isDebug = isDebug(appCtx);
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(697 / 189, ""), logPrefix, streamStore.getContextStr(), trackId, chunkNumber));


		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		PacketFragmentList packetList = null;
		int lookaheadChunks = 0;

		
		// The aligned entry may point to a different store than the one requested;
		// actualStoreIndex is the chunk's index inside that store.
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(streamStore, chunkNumber);
		if(alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 50 - 19), logPrefix, chunkNumber, streamStore.getStreamName()));
			return packetList;
		}
		if(alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(47 * 25, ""), logPrefix, chunkNumber, streamStore.getStreamName(), alignedEntry.actualStore));
			return packetList;
		}

		// Lookahead is read from the requested store, not the aligned store.
		lookaheadChunks = getLookaheadChunks(streamStore);
		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(trackId, (int)alignedEntry.actualStoreIndex);
		manifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackId, (int)alignedEntry.actualStoreIndex);
		// Offset between the aligned time and the actual store's time; it is added to the
		// read-ahead starts and to the duration box value.
		long deltaTime = alignedEntry.delta;

		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(57 * 47, ""), logPrefix, streamStore.getContextStr(), manifestEntry, dvrChunk));

		if(dvrChunk != null && manifestEntry != null)
		{
        	// Chunks with a header version below 3 have their codec config packets stripped before
        	// use.
        	if(getChunkHeader(dvrChunk).version < 3)
        		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

        	PlayReadyEncryptor playReadyEncryptor = null;

			DvrEncryptionInfoHolder encInfoHolder = null;
			
			// Only chunk entries carry encryption metadata; other entry types are served
			// unencrypted.
			if(manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
				encInfoHolder = chunkEntry.getEncryptions();
			}
			
			encryptionLock = new Object();
			PlayReadySampleData playReadySampleData = null;
			
			// if there was no encInfo then skip encryption altogether!
			if(encInfoHolder != null && !encInfoHolder.isEmpty())
			{
				// check to see if we have an encryption entry for the protocol we're delivering
				
				IDvrEncryptionInfo encInfo = encInfoHolder.getEncryption(2);
				// Encryption info of another type is ignored after a warning, so the chunk is sent
				// in the clear.
				if(encInfo != null && !(encInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(39 * 17, ""), logPrefix, encInfo));
					encInfo = null;
				}

				if(encInfo != null && encInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playRdyKeyInfo = (PlayReadyKeyInfo)encInfo;
					
					synchronized (encryptionLock)
					{
						try
						{
							// A new encryptor is made per request and initialized with the content
							// keys; if that fails the whole request returns null instead of
							// sending clear data.
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playRdyKeyInfo);
						}
						catch(Exception e)
						{
							if(errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(62 - -54, ""), logPrefix, streamStore.getContextStr(), chunkNumber, playRdyKeyInfo, e.getMessage(), manifestEntry), e);
								errorLogCount++;
								e.printStackTrace();
							}
							return null;
						}
					}
				}
			}
			
			// if the encryptor was initialized with the content keys, encrypt the packets
			
			if(playReadyEncryptor != null)
			{
				playReadySampleData = new PlayReadySampleData();									
				synchronized(encryptionLock)
				{    
					try
					{
						// Encrypted fragments are gathered into packetList, which becomes the new
						// media data inside encryptChunk; the final packetList is rebuilt from the
						// whole chunk further down.
						packetList = new PacketFragmentList();
						List<byte[]> packets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for(byte[] packet : packets)
						{
							int packetSize = packet.length;
							
							PlayReadyEncryptionResult result = null;
							// Track 8 is encrypted as audio and track 9 as video; for any other
							// track id no result is produced and the packet is left out.
							if(trackId == 8)
								result = PlayReadyUtils.encryptAudio(playReadyEncryptor, packet, 0, packetSize);
							else if(trackId == 9)
								result = PlayReadyUtils.encryptVideo(playReadyEncryptor, packet, 0, packetSize, dvrSmoothPlayReadyH264ClearSize);
    												
							// keep the encrypted fragments and their sample metadata
							
							if(result != null)
							{
								// The fragments and the per-sample data are added together, so the
								// sample data lines up with the fragment order.
								packetList.addPacketFragments(result.getFragments());
								playReadySampleData.add(result);		
							}
						}
	
						// Flushed once after the last packet, before the sample data is written
						// into the PlayReady box.
						playReadySampleData.flush();
					}
					catch(Exception e)
					{
						// Any encryption failure drops the request; nothing partially encrypted is
						// returned.
						playReadySampleData = null;
						if(errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", -44 - 55), logPrefix, streamStore.getContextStr(), chunkNumber, playReadyEncryptor, e.getMessage(), manifestEntry), e);
							errorLogCount++;
							e.printStackTrace();
						}
						return null;
					}
				}
				
				// Still non-null here on the normal path, since the catch above returns.
				if(playReadySampleData != null)
				{
					try {
						dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, packetList);
		            } catch (Exception e) {
		    			if(errorLogCount < 8)
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 95 + 113), logPrefix, streamStore.getContextStr(), chunkNumber, playReadyEncryptor, e.getMessage(), manifestEntry), e);
						errorLogCount++;
		    			e.printStackTrace();
		    			}
		    			return null;
		            } 
				}
			}
			
			// The atom rewrite, including the chunk number and delta, happens only when lookahead
			// is configured; otherwise the possibly encrypted chunk is returned as it is.
			if(dvrChunk != null && lookaheadChunks > 0)
			{
				List<DvrStartDuration> readAheads = new ArrayList<DvrStartDuration>();

				// Lookahead indexes are the following playlist indexes, resolved through the
				// alignment one by one; indexes that are missing or have no store are skipped, so
				// the list can be shorter than lookaheadChunks.
				for(int i=1; i<=lookaheadChunks; i++)
				{
					long lookaheadNumber = chunkNumber + i;
					DvrMbrAlignedEntry lookaheadEntry = playlistAlignment.getAlignedEntryByIndex(streamStore, lookaheadNumber);
					if(lookaheadEntry == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(63 * 27, ""), logPrefix, streamStore.getContextStr(), chunkNumber + i));
						continue;
					}
					
					if(lookaheadEntry.actualStore == null)
						continue;
					
					// The entry is cast to DvrManifestChunkEntry, so the store must return that
					// type for lookahead entries.
					DvrManifestChunkEntry lookaheadManifestEntry = (DvrManifestChunkEntry)lookaheadEntry.actualStore.getRecordedEntryByIndex(trackId, (int)lookaheadEntry.actualStoreIndex);
					if(lookaheadManifestEntry != null)
					{
						long startTimecode = lookaheadManifestEntry.getStartTimecode();
						long endTimecode = lookaheadManifestEntry.getStopTimecode();
						long length = endTimecode - startTimecode;
						// Starts are moved by the lookahead entry's own delta so they are in the
						// same time base as the playlist.
						readAheads.add(new DvrStartDuration(startTimecode + lookaheadEntry.delta, length));
					}
				}
					
				// rewrite track wrapping 
				dvrChunk = rewriteChunkAtoms(trackId, streamStore.isLive(), (int)chunkNumber, dvrChunk, deltaTime, readAheads);
			}
			
			// The whole chunk, encrypted and rewritten or not, is returned as one fragment,
			// replacing any list built during encryption.
			if(dvrChunk != null)
			{
				byte[] chunkData = dvrChunk.getBytes();
				packetList = new PacketFragmentList();
				packetList.addPacketFragment( new PacketFragment( chunkData ));
			}
		}
		
		// A packet count of -1 in the log means no chunk was returned.
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 58 - 55), logPrefix, streamStore.getContextStr(), packetList == null ? -1 : packetList.size(), dvrChunk));
			
		return packetList;
	}
	
	
	/**
	 * Serves one fragment for a start time in the store's own time base, with no alignment
	 * involved. It finds the chunk near the time, optionally PlayReady-encrypts it the same way as
	 * the by-index path, and when lookahead is configured rewrites only the read-ahead box.
	 * Returns null when the store is missing or encryption fails, and also when no chunk or entry
	 * is found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int trackId, long startTime)
	{
		if(streamStore == null)
			return null;
		
		boolean isDebug = isDebug(appCtx);
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(367 / 109, ""), logPrefix, streamStore.getContextStr(), trackId, startTime));
	
		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		PacketFragmentList packetList = null;
		int lookaheadChunks = 0;

		if(streamStore != null)
		{
			lookaheadChunks = getLookaheadChunks(streamStore);
			// The chunk is matched within nearTimeTolerance, while the manifest entry must match
			// the time key exactly; both must be found for the chunk to be processed.
			dvrChunk = streamStore.getDvrChunkNearTime(trackId, startTime, nearTimeTolerance);
			manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(trackId, startTime);
		}
		
		// A request for time 1 that finds nothing is retried at time 0.
		if(dvrChunk == null && startTime == 1)
		{
			dvrChunk = streamStore.getDvrChunkNearTime(trackId, 0, nearTimeTolerance);
			manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(trackId, 0);
		}

		if(dvrChunk != null && manifestEntry != null)
		{
        	if(getChunkHeader(dvrChunk).version < 3)
        		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

        	PlayReadyEncryptor playReadyEncryptor = null;

			DvrEncryptionInfoHolder encInfoHolder = null;
			
			if(manifestEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
				encInfoHolder = chunkEntry.getEncryptions();
			}
			
			encryptionLock = new Object();
			PlayReadySampleData playReadySampleData = null;
			
			// if there was no encInfo then skip encryption altogether!
			if(encInfoHolder != null && !encInfoHolder.isEmpty())
			{
				// check to see if we have an encryption entry for the protocol we're delivering
				
				IDvrEncryptionInfo encInfo = encInfoHolder.getEncryption(2);
				if(encInfo != null && !(encInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(48 + 104, ""), logPrefix, encInfo));
					encInfo = null;
				}

				if(encInfo != null && encInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playRdyKeyInfo = (PlayReadyKeyInfo)encInfo;
					
					synchronized (encryptionLock)
					{
						try
						{
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playRdyKeyInfo);
						}
						catch(Exception e)
						{
							if(errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 108 - 59), logPrefix, streamStore.getContextStr(), startTime, playRdyKeyInfo, e.getMessage(), manifestEntry), e);
								errorLogCount++;
								e.printStackTrace();
							}
							// Same rule as the by-index path: a failed encryptor initialization
							// returns null for the request.
							return null;
						}
					}
				}
			}
			
			// if the encryptor was initialized with the content keys, encrypt the packets
			
			if(playReadyEncryptor != null)
			{
				playReadySampleData = new PlayReadySampleData();									
				synchronized(encryptionLock)
				{    
					try
					{
						packetList = new PacketFragmentList();
						List<byte[]> packets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for(byte[] packet : packets)
						{
							int packetSize = packet.length;
							
							PlayReadyEncryptionResult result = null;
							// Track 8 is encrypted as audio and track 9 as video; other track ids
							// produce no fragments.
							if(trackId == 8)
								result = PlayReadyUtils.encryptAudio(playReadyEncryptor, packet, 0, packetSize);
							else if(trackId == 9)
								result = PlayReadyUtils.encryptVideo(playReadyEncryptor, packet, 0, packetSize, dvrSmoothPlayReadyH264ClearSize);
    					
							// keep the encrypted fragments and their sample metadata
							
							if(result != null)
							{
								packetList.addPacketFragments(result.getFragments());
								playReadySampleData.add(result);		
							}
						}
	
						playReadySampleData.flush();
					}
					catch(Exception e)
					{
						playReadySampleData = null;
						if(errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", -62 - 46), logPrefix, streamStore.getContextStr(), startTime, playReadyEncryptor, e.getMessage(), manifestEntry), e);
							errorLogCount++;
							e.printStackTrace();
						}
						return null;
					}
				}
				
				if(playReadySampleData != null)
				{
					try {
						// The encrypted chunk replaces dvrChunk, so the read-ahead rewrite below
						// works on the encrypted copy.
						dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, packetList);
		            } catch (Exception e) {
		    			if(errorLogCount < 8)
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 58 - 20), logPrefix, streamStore.getContextStr(), startTime, playReadyEncryptor, e.getMessage(), manifestEntry), e);
						errorLogCount++;
		    			e.printStackTrace();
		    			}
		    			return null;
		            } 
				}
			}
		}
			
		// This lookahead step sits outside the block above, so it runs whenever a chunk was found;
		// a chunk found without its manifest entry skips encryption but is still rewritten and
		// returned.
		if(dvrChunk != null && lookaheadChunks > 0)
		{
			// One extra entry is requested because the first result is the current chunk itself;
			// with a lookahead of 2, three entries are fetched and the last two become
			// read-aheads.
			List<DvrManifestEntry> lookaheadManifestEntries = streamStore.getRecordedEntriesWithLimit(trackId, startTime, lookaheadChunks+1);
			
			if(lookaheadManifestEntries.size() > 1)		// get lookahead entries after the first entry
			{
				List<DvrManifestEntry> subList = lookaheadManifestEntries.subList(1, lookaheadManifestEntries.size());
				List<DvrStartDuration> readAheads = new ArrayList<DvrStartDuration>();
				for(DvrManifestEntry lookaheadManifestEntry : subList)
				{
					long startTimecode = lookaheadManifestEntry.getStartTimecode();
					long endTimecode = lookaheadManifestEntry.getStopTimecode();
					long length = endTimecode - startTimecode;
					// No delta is applied here, unlike the by-index path, because times are
					// already in this store's own base.
					readAheads.add(new DvrStartDuration(startTimecode, length));
				}
				// rewrite track wrapping 
				dvrChunk = rewriteChunkReadAhead(trackId, streamStore.isLive(), dvrChunk, readAheads);
			}
		}
		
		if(dvrChunk != null)
		{
			byte[] chunkData = dvrChunk.getBytes();
			packetList = new PacketFragmentList();
			packetList.addPacketFragment( new PacketFragment( chunkData ));
		}
		
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(45 * 13, ""), logPrefix, streamStore.getContextStr(), packetList == null ? -1 : packetList.size(), dvrChunk));
			
		return packetList;
	}
	
	/**
	 * Returns a rewritten copy of the chunk: DVR header and codec info boxes removed, the chunk
	 * number written into the chunk atom, the duration box value shifted by the delta, and the
	 * read-ahead box refilled for live stores or removed otherwise. The input chunk is left
	 * unchanged.
	 */
	private DvrChunk rewriteChunkAtoms(int dvrTrack, boolean isLiveStore, int chunkNumber, DvrChunk dvrChunk, long deltaTime, List<DvrStartDuration> readAheads)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		// Deep copy so the rewrite never touches the stored chunk.
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] bytes = newDvrChunk.getBytes();
		IAtom dataRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);
		IAtom outerBox = dataRoot.getAtom(Base64.indexOf(775 / 252, ""));
		// Boxes are removed by type plus GUID, so only the DVR-specific UUID boxes are dropped.
		outerBox.removeAtom(JSON.split("", -23 - 57), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		outerBox.removeAtom(JSON.split("", 59 - 49), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// write the chunk number into the chunk atom
		IAtom chunkAtom = outerBox.getAtom(Base64.indexOf(53 * 27, ""));
		if(chunkAtom != null)
		{
			byte[] chunkBytes = chunkAtom.getData();
			
			int chunkID = chunkNumber;
			// The chunk number is written as 4 bytes at offset 4 of the chunk atom's data.
			BufferUtils.intToByteArray(chunkID, chunkBytes, 4, 4);
			
			chunkAtom.setData(chunkBytes);
		}
		

		IAtom innerBox = outerBox.getAtom(Base64.indexOf(59 + 9, ""));			
		
		// update duration box
		
		if(deltaTime != 0)
		{
			// The duration box is matched by type plus GUID; a delta of 0 leaves it untouched.
			IAtom durationBox = innerBox.getAtom(Base64.indexOf(44 + 106, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if(durationBox != null)
			{
				byte[] durationBytes = durationBox.getData();
				// The value is read as 8 bytes at offset 20, and the delta is scaled to ticks
				// before adding, so a delta of 40 adds 400,000.
				long duration = BufferUtils.byteArrayToLong(durationBytes, 20, 8);
				duration += (deltaTime * 10000L);
				BufferUtils.longToByteArray(duration, durationBytes, 20, 8);
				durationBox.setData(durationBytes);
			}
		}

		// Live stores get their read-ahead box refilled only if the box already exists; a chunk
		// without one gets no new box.
		if(isLiveStore)
		{
			// rewrite ReadAheadBox
			IAtom rdaBox = innerBox.getAtom(JSON.split("", 16 - -12), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(rdaBox != null)
			{
		         byte[] atomData = buildReadAheadAtom(readAheads);
		         rdaBox.setData(atomData);
			}
		}
		else
		{
			// remove the ReadAheadBox if it exists
			innerBox.removeAtom(JSON.split("", 7 + 51), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		// Serialized from the root so every change made to nested boxes is kept in the copy's
		// bytes.
		bytes = (new AtomTreeToBytes()).toBytes(dataRoot);
		newDvrChunk.setBytes(bytes);

		return newDvrChunk;
	}
	

	/**
	 * Like rewriteChunkAtoms but without touching the chunk number or duration: removes the
	 * DVR-only boxes and refills or removes the read-ahead box on a copy of the chunk.
	 */
	private DvrChunk rewriteChunkReadAhead(int dvrTrack, boolean isLiveStore, DvrChunk dvrChunk, List<DvrStartDuration> readAheads)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] bytes = newDvrChunk.getBytes();

		// A chunk with no bytes has no atoms to parse, so the empty copy is returned as it is.
		if(bytes.length == 0)
			return newDvrChunk;

		IAtom dataRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);
		IAtom outerBox = dataRoot.getAtom(JSON.split("", 4 - 59));
		outerBox.removeAtom(JSON.split("", 758 / 211), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		outerBox.removeAtom(Base64.indexOf(53 - 3, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom innerBox = outerBox.getAtom(JSON.split("", 18 - -61));

		if(isLiveStore)
		{
			// rewrite ReadAheadBox
			IAtom rdaBox = innerBox.getAtom(JSON.split("", 9 * 59), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(rdaBox != null)
			{
		         byte[] atomData = buildReadAheadAtom(readAheads);
		         rdaBox.setData(atomData);
			}
		}
		else
		{
			// remove the ReadAheadBox if it exists
			innerBox.removeAtom(Base64.indexOf(-6 - -21, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		bytes = (new AtomTreeToBytes()).toBytes(dataRoot);
		newDvrChunk.setBytes(bytes);

		return newDvrChunk;
	}

	
	/**
	 * Returns a copy of the chunk whose media data box holds the encrypted fragments and whose
	 * track box gains a PlayReady sample box. The fragments must be in sample order, matching the
	 * sample data.
	 */
	private DvrChunk encryptChunk(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList chunkList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] bytes = newDvrChunk.getBytes();
		IAtom dataRoot = (new AtomBytesToTree()).bytesToAtoms(bytes);		// convert dvrChunk into set of atom trees

		// The parent box is found two levels down from the root and is where the PlayReady box is
		// added; a missing level throws, and the callers treat that as an encryption failure.
		IAtom parentBox = dataRoot.getAtom(JSON.split("", 18 - -10)).getAtom(Base64.indexOf(63 * 31, ""));
		IAtom dataBox = dataRoot.getAtom(JSON.split("", 27 * 27));
		
		// The whole media payload is replaced by the concatenated encrypted fragments.
		dataBox.setData(chunkList.toByteArray());
		
		IAtom playReadyBox = buildPlayReadyAtom(playReadySampleData);			// create the PlayReady box 
		// The tree is serialized back only when a PlayReady box was built; otherwise the copy
		// keeps its original bytes.
		if(playReadyBox != null)
		{
			parentBox.addAtom(playReadyBox);

			bytes = (new AtomTreeToBytes()).toBytes(dataRoot);
			newDvrChunk.setBytes(bytes);
		}
		

		return newDvrChunk;
	}
	
	/**
	 * Builds the data of a read-ahead box from the given starts and durations, both scaled to
	 * ticks, by writing a full UUID atom and returning it without its 8-byte atom header so it can
	 * replace an existing box's data.
	 */
	private byte[] buildReadAheadAtom(List<DvrStartDuration> readAheads)
	{
		int offset = 0;
		int size = readAheads.size();
		// 29 fixed bytes plus 16 bytes per entry, e.g. 2 entries give a 61-byte atom and 53
		// returned bytes.
		byte[] uuidBuf = new byte[29+(size<<4)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[size];
		media.readAheadDurations = new long[size];
		for(int i=0; i<size; i++)
		{
			DvrStartDuration sd = readAheads.get(i);
			media.readAheadStartTimes[i] = (10000L * sd.start);
			media.readAheadDurations[i] = (10000L * sd.duration);
		}
		MP4FragmentWriter.writeAtomUUIDReadAhead(uuidBuf, offset, context, media);
		byte[] rdaBuf = new byte[uuidBuf.length-8];		// strip off the top level atom header
		System.arraycopy(uuidBuf, 8, rdaBuf, 0, rdaBuf.length);
		return rdaBuf;
	}
	
	/**
	 * Writes a PlayReady track UUID atom for the sample data into a buffer sized by
	 * MP4FragmentWriter.getPlayReadySize, then parses it back into an atom so it can be added to a
	 * tree.
	 */
	private IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		int offset = 0;
		byte[] uuidBuf = new byte[MP4FragmentWriter.getPlayReadySize(playReadySampleData)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(uuidBuf, offset, context, media);
		AtomBytesToTree atomParser = new AtomBytesToTree();
		return atomParser.bytesToAtom(uuidBuf);
	}

	
	/**
	 * One less than the DVR manager's minimum available chunk count, so a minimum of 3 gives 2
	 * lookahead chunks and a minimum of 1 gives none.
	 */
	private int getLookaheadChunks(IDvrStreamStore streamStore)
	{
		int minimumAvailableChunks = streamStore.getDvrManager().getMinimumAvailableChunks();
		int lookaheadChunks = minimumAvailableChunks - 1;	// lookahead setup for (n) chunks
		return lookaheadChunks;
	}
	
	/**
	 * Returns the store's Smooth random string used in stream index labels, or an empty string for
	 * a null store; a non-null store must be a DvrStreamStoreBase or the cast throws.
	 */
	private String getStoreRandomString(IDvrStreamStore streamStore)
	{
		String randomString = "";
		if(streamStore != null)
		{
			DvrStreamStoreBase dvrStore = (DvrStreamStoreBase)streamStore;
			randomString = dvrStore.getSmoothRandomString();
		}

		return randomString;
	}
	
	/**
	 * Maps a start time to the playlist index that getDvrSmoothStreamingFragmentsByIndex expects:
	 * the alignment finds the aligned entry for the time, and its actual store and store index are
	 * mapped back to a playlist index. Returns -1 when the store, the aligned entry or its actual
	 * store is missing. playlistAlignment must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, int trackId, long startTime, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if(streamStore == null)
			return -1;
		
		
		boolean isDebug = isDebug(appCtx);
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 67 - 61), logPrefix, streamStore.getContextStr(), trackId, startTime));
		
		DvrMbrAlignedEntry playlistEntry = playlistAlignment.getAlignedEntryByTime(streamStore, startTime);
		if(isDebug)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 29 + 55), logPrefix, playlistEntry));
		
		if(playlistEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(13 * 29, ""), logPrefix, startTime, streamStore.getStreamName()));
			return -1;
		}
		if(playlistEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(345 / 74, ""), logPrefix, startTime, streamStore.getStreamName(), playlistEntry.actualStore));
			return -1;
		}
		
		long chunkIndex = playlistEntry.actualStoreIndex;
		// The store index is turned back into a playlist index through the alignment, so the
		// by-index path later resolves it to the same aligned entry.
		long chunkID = playlistAlignment.getPlaylistIndexByStoreIndex(playlistEntry.actualStore, chunkIndex);
		return chunkID;
	}
}
