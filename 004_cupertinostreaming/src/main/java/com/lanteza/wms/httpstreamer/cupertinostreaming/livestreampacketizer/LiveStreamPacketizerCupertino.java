/*
 * Cuts a live stream into numbered media chunks for HTTP segment delivery, keeps the most recent
 * main-rendition chunks and, optionally, audio-only chunks in maps keyed by chunk index, and
 * rebuilds the playlist text each time a chunk ends. Packets enter through internalHandlePacket
 * into a CupertinoPacketHandler that is handed the chunk writer, which is this object unless
 * setChunkWriter replaced it. startChunk, addToChunk and endChunk convert packets to byte blocks
 * and pass them through sortTS/sortAudioTS, the one-block-delayed encryptTS/encryptAudioTS, and
 * addToChunkTS/addToChunkAudioTS. Each step also appends a sequenced CupertinoRepeaterHolder.
 * listLock guards chunk maps, repeater list and bitrates; playlistLock guards published strings;
 * encLock guards encryption state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Extends the base live packetizer and is its own default ICupertinoChunkWriter, so the chunk
 * callbacks below are reached through the packet handler configured in configurePacketHandler.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Container kinds chosen per chunk: TS carries multiplexed audio and video, while the other
	 * three get an audio ID3 header in startChunk instead of a TS header, and addToChunk picks the
	 * matching converter.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";

	/**
	 * Defaults that init may override from properties; the duration values are milliseconds, since
	 * they are divided into and compared with the millisecond timecodes of chunks.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Upper bound on stored chunks per map; trimVideoChunks and trimAudioChunks drop the lowest
	 * indices until a map holds no more than this.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Controls chunk logging in endChunkTS/endChunkAudioTS: negative disables it, zero logs every
	 * chunk, a positive value logs while the ended-chunk counter is at most this value.
	 */
	private int maxLogChunks = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest chunks listed in each playlist; older stored chunks stay fetchable by
	 * filename until trimmed.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Only read by isEmptyPlaylist: a value above 1 makes a playlist with fewer stored video
	 * chunks report as empty.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * How many chunks behind the newest one repeater items are kept; trimVideoChunks removes older
	 * ones.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	/**
	 * Passed to the packet handler together with the next several fields; this class only stores
	 * and forwards them.
	 */
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;
	private boolean audioOnlyRendition = false;
	/**
	 * Minus one means no forced profile; init logs the forced profile only when this is zero or
	 * more.
	 */
	private int forceAACProfile = -1;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * These four values are only forwarded to the packet handler by configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When set and mod encryption is off, init builds the encryption info from the virtual host's
	 * key and a URL that starts with this prefix.
	 */
	private String encKeyPrefix = null;
	private boolean modEncryptionEnabled = false;
	
	/**
	 * When set, the encryption key is turned into repeater bytes that travel with each chunk, and
	 * startChunkTS/startChunkAudioTS turn them back into a key when fed from a repeater.
	 */
	private String repeaterKey = null;
	private boolean includeSegmentMarkers = true;
	private boolean debugChunkStats = false;
	
	private String titleStr = "";
	private boolean chunksCacheable = false;
	private boolean dataEventsEnabled = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;	
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * When true, endChunkTS/endChunkAudioTS replace the counter-based chunk index with the first
	 * timecode divided by the target duration; minus one in the last-index fields means no chunk
	 * has been indexed yet.
	 */
	private boolean indexByTimecode = false;
	private int lastVideoChunkIndex = -1;
	private int lastAudioChunkIndex = -1;	

	/**
	 * Guards both chunk maps, the repeater list, the last-index fields and the bitrate
	 * calculators.
	 */
	private Object listLock = new Object();
	/**
	 * Sorted maps so firstKey is the oldest chunk; trimming removes from that end and the playlist
	 * builders count offsets from it.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk; serves as the chunk index, the encryption sequence and the
	 * fallback index passed to trimming.
	 */
	private int chunkCounter = 0;
	/**
	 * Per-rendition counters of ended chunks that drive the chunk-logging limit; resetStream
	 * zeroes them so logging starts again after a reset.
	 */
	private int videoChunksEnded = 0;
	private int audioChunksEnded = 0;
	private int totalChunksEnded = 0;
	
	/**
	 * Text published until the first buildVideoPlaylist run replaces it under playlistLock.
	 */
	String playlistStr = JSON.split("", 30 + 81); 	
	String codecsStr = null;
	String resolutionStr = null;
	String audioPlaylistStr = JSON.split("", 89 + 89); 
	String codecsAudioStr = null;
	/**
	 * Guards the published playlist, codecs and resolution strings so readers see each build's
	 * values together.
	 */
	private Object playlistLock = new Object();

	/* packetization classes */	
	private CupertinoTSPacketizer videoPacketizer = new CupertinoTSPacketizer();
	/**
	 * Separate packetizer for the audio-only rendition, so its counters and encryptor are
	 * independent of the main rendition.
	 */
	private CupertinoTSPacketizer audioPacketizer = new CupertinoTSPacketizer();
	
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Incremented once per repeater holder; getRepeaterItems computes list positions by
	 * subtracting the first item's sequence, so numbers are expected to run without gaps.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * Minus one until the first startChunk; sortTS treats a codec of minus one as an absent track.
	 */
	private int streamMode = -1;
	private int audioStreamMode = -1;
	private int videoCodec = -1;
	private int audioCodec = -1;
	
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	/**
	 * Codec infos of the previous ended chunk; endChunkTS/endChunkAudioTS compare them with the
	 * current chunk to set its new-codec flag.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastVideoAudioInfo = null;
	private MediaCodecInfoAudio lastAudioChunkAudioInfo = null;
	
	/**
	 * Guards encInfo and both encryptors, since encryption info can be replaced by
	 * refreshEncryptionInfo while chunks are being written.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * Created fresh for each chunk in initEncryptors and closed and cleared at endChunk and
	 * resetStream.
	 */
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	/**
	 * Each holds the one block not yet written, so the encryptor can be told which block ends the
	 * chunk.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;
	/**
	 * Queues used by sortTS to merge audio and video blocks in timecode order when both tracks
	 * exist.
	 */
	private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Rolling bitrate estimates fed with each ended chunk's size and duration and read by
	 * getCalculatedBitrate/getCalculatedAudioBitrate.
	 */
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator(); 
	/**
	 * ID3 frames written at the start and end of every chunk when data events are enabled; callers
	 * fill them through the getters, and their sizes are added to the reported bitrates.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * Defaults to this object; configurePacketHandler hands it to the packet handler, so a
	 * replacement only takes effect once the handler is configured again.
	 */
	private ICupertinoChunkWriter chunkWriter = this;	
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	/**
	 * Longest listed chunk duration, kept across playlist builds and reset when out of range.
	 */
	private long videoMaxDuration = -1;
	private long audioMaxDuration = -1;
	private IHTTPStreamerApplicationContext streamerContext = null;
	/**
	 * Substituted into each segment URI template; init replaces it with a prefix and eight random
	 * characters when PlayReady encryption is enabled.
	 */
	private String randomString = JSON.split("", 12 + 31); 
	
	class FlushResults
	{
		
	}
	
	/**
	 * Moving bitrate over the last three chunks, kept as a ring buffer of sizes and durations.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		
		/**
		 * Adds one chunk and recomputes the rate; with three chunks of 125000 bytes and 10000 ms
		 * each, the window totals 375000 bytes over 30000 ms, giving 375000*8*1000/30000 = 100000
		 * bits per second.
		 */
		public void addChunk(int size, long duration)
		{
			// Once three chunks are held, the slot about to be overwritten (chunkCount modulo 3)
			// is subtracted first, so the totals cover only the newest three.
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[(chunkCount%chunkSizes.length)];
				totalDuration -= chunkDurations[(chunkCount%chunkSizes.length)];
			}
			totalSize += size;
			totalDuration += duration;
			chunkSizes[(chunkCount%chunkSizes.length)] = size;
			chunkDurations[(chunkCount%chunkSizes.length)] = duration;
			
			// Bytes to bits times 1000 over milliseconds yields bits per second; a zero total
			// duration gives 1 instead of dividing by zero.
			if (totalDuration > 0)
				bitrate = (totalSize*8*1000) / totalDuration;
			else
				bitrate = 1;

			chunkCount++;
		}
		
		/**
		 * Minus one until the first chunk has been added.
		 */
		public long getBitrate()
		{
			return bitrate;
		}		
	}

	/**
	 * Resolves the chunk duration target for a stream without building a packetizer, from the
	 * stream's packetizer definition and the application's packetizer properties.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem lspItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lspItem != null)
			streamProps = lspItem.getProperties();
		
		// Each lookup gets the value so far as its default, so the order gives precedence: stream
		// key, application key, second stream key, then the second application key, which wins
		// when set.
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(Base64.indexOf(19 * 29, ""), chunkDurationTarget);
		
		chunkDurationTarget = appProps.getPropertyInt(JSON.split("", 4 + 61), chunkDurationTarget);
	 
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(JSON.split("", 13 * 53), chunkDurationTarget); 
	
		chunkDurationTarget = appProps.getPropertyInt(JSON.split("", 903 / 223), chunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem lspItem)
	{
		// Base initialization runs first; every setting below is then read from this packetizer's
		// properties and, for some, from application or HTTP streamer properties.
		super.init(streamName, streamType, appInstance, lspItem);
		
		// This context is later cast to HTTPStreamerApplicationContextCupertinoStreamer by both
		// playlist builders to read version, codec format and duration style.
		this.streamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.split("", 124 / 34), true);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		
		// The title is appended to every segment duration line of both playlists.
		titleStr = props.getPropertyStr(JSON.split("", 23 * 47), titleStr);
		
		// Each setting is read under more than one key, each lookup taking the value so far as its
		// default, so the later key takes precedence when present.
		includeSegmentMarkers = props.getPropertyBoolean(JSON.split("", 57 * 27), includeSegmentMarkers);
		includeSegmentMarkers = props.getPropertyBoolean(Base64.indexOf(14 + 6, ""), includeSegmentMarkers);
		
		// Application-level keys are read after the packetizer keys and therefore take precedence
		// over them.
		includeSegmentMarkers = appProps.getPropertyBoolean(Base64.indexOf(19 + 33, ""), includeSegmentMarkers);
		includeSegmentMarkers = appProps.getPropertyBoolean(Base64.indexOf(51 - -29, ""), includeSegmentMarkers);
				
		// maxChunkCount bounds the chunk maps; it should be at least playlistChunkCount for every
		// listed chunk to be stored.
		maxChunkCount = props.getPropertyInt(JSON.split("", 1693 / 244), maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.split("", -24 - -36), maxChunkCount);

		maxLogChunks = props.getPropertyInt(JSON.split("", -10 - 50), maxLogChunks);
		maxLogChunks = props.getPropertyInt(Base64.indexOf(986 / 217, ""), maxLogChunks);
		
		playlistChunkCount = props.getPropertyInt(JSON.split("", 1335 / 223), playlistChunkCount);	
		playlistChunkCount = props.getPropertyInt(Base64.indexOf(1644 / 239, ""), playlistChunkCount);
		
		minPlaylistChunks = props.getPropertyInt(Base64.indexOf(29 * 23, ""), minPlaylistChunks);
		
		repeaterChunkCount = props.getPropertyInt(Base64.indexOf(68 + 34, ""), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.indexOf(53 * 43, ""), repeaterChunkCount);
		
		chunkDurationTarget = props.getPropertyInt(JSON.split("", 152 / 39), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.split("", 7 + 10), chunkDurationTarget);
	
		chunkDurationTolerance = props.getPropertyInt(Base64.indexOf(554 / 112, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.split("", 11 - 45), chunkDurationTolerance);
	
		waitForCodecTime = props.getPropertyInt(JSON.split("", 8 + 58), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.indexOf(27 + 55, ""), waitForCodecTime);
	
		maxSaveHolderSize = props.getPropertyInt(Base64.indexOf(1231 / 245, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.split("", 21 - -55), maxSaveHolderSize);
			
		maxChunkKeyCount = props.getPropertyInt(Base64.indexOf(18 - -5, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.split("", 13 * 19), maxChunkKeyCount);
	
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.split("", 78 + 75), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.indexOf(900 / 248, ""), chunkBreakOnPTS);
	
		assumeStreamHasVideo = props.getPropertyBoolean(Base64.indexOf(-42 - 49, ""), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.indexOf(101 + 49, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = props.getPropertyInt(JSON.split("", 81 + 60), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.split("", 8 - -40), packetSortTime);
		
		forceH264Baseline = props.getPropertyBoolean(Base64.indexOf(11 * 13, ""), forceH264Baseline);
		forceH264Baseline = props.getPropertyBoolean(Base64.indexOf(5 * 19, ""), forceH264Baseline);		
		// HTTP streamer properties are read last, so they decide the baseline setting when
		// present.
		forceH264Baseline = httpStreamerProps.getPropertyBoolean(JSON.split("", 41 + 3), forceH264Baseline);		
		forceH264Baseline = httpStreamerProps.getPropertyBoolean(JSON.split("", 65 + 27), forceH264Baseline);
		
		audioOnlyRendition = props.getPropertyBoolean(Base64.indexOf(47 * 7, ""), audioOnlyRendition);
		audioOnlyRendition = httpStreamerProps.getPropertyBoolean(JSON.split("", 263 / 86), audioOnlyRendition);
		
		// forceAACProfile is later passed to both packetizers and logged when zero or above.
		forceAACProfile = props.getPropertyInt(Base64.indexOf(-19 - 20, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.indexOf(-38 - -13, ""), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(JSON.split("", -60 - -26), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.split("", 47 * 35), debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(JSON.split("", 49 * 19), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(JSON.split("", 59 * 43), debugMP3Timecodes);
		
		debugChunkStats = props.getPropertyBoolean(JSON.split("", 39 + 74), debugChunkStats);
		chunksCacheable = props.getPropertyBoolean(JSON.split("", 1380 / 239), chunksCacheable);
		chunksCacheable = props.getPropertyBoolean(Base64.indexOf(5 * 17, ""), chunksCacheable);
		
		audioGroupCount = props.getPropertyInt(Base64.indexOf(28 - 2, ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(JSON.split("", -14 - 10), audioGroupCount);
		
		encKeyPrefix = props.getPropertyStr(Base64.indexOf(703 / 186, ""), encKeyPrefix);
		encKeyPrefix = appProps.getPropertyStr(JSON.split("", 15 - -50), encKeyPrefix);
			
		modEncryptionEnabled = props.getPropertyBoolean(Base64.indexOf(112 - 101, ""), modEncryptionEnabled);
		modEncryptionEnabled = appProps.getPropertyBoolean(Base64.indexOf(9 + 84, ""), modEncryptionEnabled);
	
		repeaterKey = props.getPropertyStr(Base64.indexOf(7 * 37, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.indexOf(9 * 35, ""), repeaterKey);
		
		dataEventsEnabled = props.getPropertyBoolean(Base64.indexOf(-58 - 53, ""), dataEventsEnabled);
		dataEventsEnabled = appProps.getPropertyBoolean(JSON.split("", 5 + 115), dataEventsEnabled);
	
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.split("", -13 - -62), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(JSON.split("", 35 * 3), onChunkStartResetCounter);
		
		indexByTimecode = props.getPropertyBoolean(Base64.indexOf(43 * 43, ""), indexByTimecode);
		indexByTimecode = appProps.getPropertyBoolean(JSON.split("", 37 * 51), indexByTimecode);
		
		// Four lookups across packetizer and application properties; only the final result decides
		// whether segment URIs carry a random string.
		boolean playReadyVideoEncryptionEnabled = props.getPropertyBoolean(JSON.split("", -5 - -62), false);    
		playReadyVideoEncryptionEnabled = appProps.getPropertyBoolean(Base64.indexOf(15 * 19, ""), playReadyVideoEncryptionEnabled);   
		playReadyVideoEncryptionEnabled = props.getPropertyBoolean(JSON.split("", -6 + 76), playReadyVideoEncryptionEnabled);	
		playReadyVideoEncryptionEnabled = appProps.getPropertyBoolean(JSON.split("", 74 + 92), playReadyVideoEncryptionEnabled);
		if (playReadyVideoEncryptionEnabled)
			randomString = JSON.split("", 580 / 177) + HTTPStreamerUtils.getRandomString(8);
		
		// Must run after the settings are read, because it copies them into the packet handler.
		configurePacketHandler();
		
		// Both packetizers get identical settings; the audio one is only used for the audio-only
		// rendition.
		videoPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(dataEventsEnabled);

		audioPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(dataEventsEnabled);
		
		// Startup logging of the effective duration target, tolerance, audio group count and
		// playlist length.
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 815 / 128)+contextStr+Base64.indexOf(819 / 214, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(563 / 148, "")+contextStr+Base64.indexOf(61 - 47, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 5 * 35)+contextStr+JSON.split("", 29 * 17)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 366 / 68)+contextStr+Base64.indexOf(34 - -52, "")+playlistChunkCount);

		if (forceH264Baseline){
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 55 * 53)+contextStr+Base64.indexOf(-8 - 19, ""));
		}

		if (forceAACProfile >= 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(15 + 110, "")+contextStr+Base64.indexOf(30 + 99, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		}
		
		if (playReadyVideoEncryptionEnabled){
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 121 + 48)+contextStr+Base64.indexOf(419 / 89, "")+randomString);
		}
		
		// Encryption info comes from one of three sources in priority order: the mod callback, a
		// key from the virtual host combined with encKeyPrefix, or
		// LiveStreamPacketizerCupertinoUtils.
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The callback fills a fresh info object; it is only adopted when valid, after its
			// method is given a default if none was set.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			
			synchronized(encLock)
			{
				if (newEncInfo.isValid())
				{
					newEncInfo.setEncMethodIfNotSet();
					this.encInfo = newEncInfo;
				}
			}
		}
		else if (this.encKeyPrefix != null)
		{
			// A null key leaves encInfo unset, so chunks are produced unencrypted.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if (encKeyBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				
				// Appends a separator when the prefix does not already end with one, before the
				// application and instance names are joined on.
				String encKeyPrefixTmp = this.encKeyPrefix;
				
				if (!encKeyPrefixTmp.endsWith(""))
					encKeyPrefixTmp = encKeyPrefixTmp + "";
				
				// Key URL is the prefix, application name, instance name and URL-encoded stream
				// name joined with separators, plus a fixed suffix.
				String fullUrl = 
					encKeyPrefixTmp +
					appInstance.getApplication().getName()+
					""+
					appInstance.getName()+
					""+
					HTTPStreamerUtils.urlEncode(streamName)+
					JSON.split("", -13 - -30);

				synchronized(encLock)
				{
					encInfo = new CupertinoEncInfo
						(
							BufferUtils.encodeHexString(encKeyBytes),
							encKeyBytes,
							fullUrl
						);
					// Marks the info as built here from the virtual host key, not supplied by a
					// callback or the utility lookup.
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Fallback source; a null result leaves the stream unencrypted.
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (newEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = newEncInfo;
				}				
			}
		}
		
		// Snapshot under encLock because another thread may replace encInfo once the packetizer is
		// live.
		CupertinoEncInfo tmpEncInfo = null;
		
		synchronized(encLock)
		{
			tmpEncInfo = encInfo;
		}		
		
		if (tmpEncInfo != null)
		{
			// computeRepeaterKey dereferences encInfo when a repeater key is set, so it is only
			// called once encInfo is known to be non-null.
			computeRepeaterKey();
			
			// Logs the key URL when a key and URL exist, otherwise logs the method name for the
			// two methods identified by number.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 19 * 47)+contextStr+JSON.split("", 51 - -22)+encInfo.getEncKey().substring(28)+Base64.indexOf(33 * 43, "")+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101) 
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 24 - -56)+contextStr+JSON.split("", 112 + 54)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
	}

	/**
	 * Derives repeater bytes from the current key and repeaterKey and stores them on encInfo; it
	 * does nothing when repeaterKey is null or the conversion returns null. Callers must have a
	 * non-null encInfo. The lock is reentrant, so refreshEncryptionInfo can call it while holding
	 * encLock.
	 */
	private final void computeRepeaterKey()
	{
		synchronized(encLock)
		{			
			byte[] repeaterBytes = null;
			
			if (repeaterKey != null)
				repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Called at the end of each chunk and on reset, so an encryptor never spans two chunks.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();

			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			
			audioEncryptor = null;
		}		
	}
	
	/**
	 * Builds per-chunk encryptors from the current encInfo, seeded with the chunk sequence;
	 * invalid or missing info leaves the fields as they were, which after closeEncryptors means
	 * null.
	 */
	private final void initEncryptors(long chunkSequence)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				
				videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo); 
				// The sequence is narrowed to int for the encryptor; the main encryptor uses the
				// main stream mode.
				videoEncryptor.init(encInfo, (int)chunkSequence, streamMode);
				// A sample encryptor is installed in the packetizer and encrypts payloads while
				// packets are converted; otherwise the packetizer gets none and encryptTS encrypts
				// whole blocks through the chunk encryptor.
				if (videoEncryptor.isSampleEncryptor())
					videoPacketizer.setEncryptor(videoEncryptor);
				else
					videoPacketizer.setEncryptor(null);

				
				// The audio-only rendition gets its own encryptor initialized with
				// audioStreamMode, so both renditions start from the same key and sequence.
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo); 
					audioEncryptor.init(encInfo, (int)chunkSequence, audioStreamMode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}
			}			
		}		
	}

	/**
	 * With mod encryption enabled, asks the callback before each chunk whether the encryption info
	 * should change.
	 */
	private final void refreshEncryptionInfo(long chunkSequence)
	{
		if (!modEncryptionEnabled)
			return;
			
		// The callback works on a clone, or a fresh object when none exists, so encInfo itself is
		// not altered while chunks read it.
		CupertinoEncInfo newEncInfo = null;
		synchronized(encLock)
		{
			if (encInfo == null)
				newEncInfo = new CupertinoEncInfo();
			else 
				newEncInfo = encInfo.clone();
		}

		// Called outside encLock so a slow callback does not block chunk writing that needs the
		// lock.
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, chunkSequence, 3);

		synchronized(encLock)
		{
			if (newEncInfo.isValid())
			{
				newEncInfo.setEncMethodIfNotSet();
				
				// only replace encInfo when the returned info differs
				if (!newEncInfo.equals(encInfo))
				{
					encInfo = newEncInfo;
					computeRepeaterKey();
				}
			}
		}
	}
	

	/**
	 * Copies the current settings into packetHandler; it must be called again whenever
	 * packetHandler is replaced, as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(dataEventsEnabled);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the shared info object, not a copy, so values read from it can change when
	 * startChunkTS or startChunkAudioTS install a key recovered from a repeater.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfoTmp = null;
		
		synchronized(encLock)
		{
			encInfoTmp = encInfo;
		}
		
		return encInfoTmp;
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Forwards the stream start to the packet handler.
		packetHandler.startStream(stream);
	}
	
	/**
	 * Discards all packet handler state by building a new handler, configures it, then clears
	 * chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(61 * 53, "")+stream.getContextStr()+"");

		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops the chunks in progress, pending and queued blocks, and codec history, closes
	 * encryptors, empties both chunk maps and republishes the video playlist from the empty map.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoHolder = null;
		pendingAudioHolder = null;
		
		audioHolders.clear();
		videoHolders.clear();
		lastVideoCodecInfo = null;
		lastVideoAudioInfo = null;
		lastAudioChunkAudioInfo = null;

		// Zeroing these counters makes the chunk-logging limit apply afresh after the reset.
		videoChunksEnded = 0;
		audioChunksEnded = 0;
				
		closeEncryptors();
		
		synchronized(listLock)
		{
			// Reset indices prevent the next timecode-based index from being compared with the
			// pre-reset one.
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;			
			videoChunks.clear();
			audioChunks.clear();
			// With no stored chunks the builder publishes its initial text and null codec and
			// resolution strings.
			buildVideoPlaylist();
		}

		// only add stop if last item isn't stop
		synchronized(listLock)
		{
			// Type 4 on the last repeater item means a stop marker was already appended, so
			// repeated resets add only one.
			boolean addStop = true;
			int repeatListSize = repeaterItems.size();
			if (repeatListSize > 0)
			{
				CupertinoRepeaterHolder tmpRH = repeaterItems.get(repeatListSize-1);
				if (tmpRH.getRepeaterType() == 4)
					addStop = false;
			}
				
			if (addStop)
			{
				CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
				repeaterItems.add(newRepeaterHolder);			
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Records activity time before each packet so the base class can tell the stream is alive.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/* playlist related functions */
	
	private final String getStreamModeName(int streamMode)
	{
		// Name used for modes outside the four constants, including the initial minus one.
		String streamModeName = Base64.indexOf(57 * 21, "");
		
		switch(streamMode)
		{
			case STREAMMODE_TS : streamModeName = JSON.split("", -33 - 53);break;
			case STREAMMODE_MP3 : streamModeName = JSON.split("", 57 * 53);break;
			case STREAMMODE_AAC : streamModeName = JSON.split("", 78 + 110);break;
			case STREAMMODE_AC3 : streamModeName = Base64.indexOf(532 / 148, "");break;
		} 
		
		return streamModeName;
	}
	
	/**
	 * Opens a new chunk in both renditions: resolves stream modes, refreshes and snapshots
	 * encryption settings, creates the chunk records, creates encryptors, then queues a container
	 * header and any ID3 header frames as the first blocks.
	 */
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, long startTimeMS, long startTimecode90)
	{
		// The incremented counter is the new chunk's index and the sequence given to the
		// encryptors.
		chunkCounter++;
		
		// video codec id passed to the TS header
		int videoCodecLocal = 7;
		// With packetizeAllStreamsAsTS an audio-only mode is forced to TS, and the header then
		// gets the real video codec instead of the default 7; for example MP3 mode becomes TS and
		// passes videoCodec through.
		int streamModeLocal = streamMode;
		
		if (packetizeAllStreamsAsTS)
		{
			if (streamModeLocal != STREAMMODE_TS)
				videoCodecLocal = videoCodec;
			streamModeLocal = STREAMMODE_TS;
		}
		
		this.streamMode = streamModeLocal;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
		// Audio rendition mode from the audio codec: 1 gives AC3, 2 gives MP3, 10 and any other
		// value give AAC, and TS overrides all when every stream is packetized as TS.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			
			switch(audioCodec)
			{
				case 1 : audioStreamMode = STREAMMODE_AC3;break;
				case 2 : audioStreamMode = STREAMMODE_MP3;break;
				case 10 : audioStreamMode = STREAMMODE_AAC;break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}
		
		// Refresh happens before the snapshot so a key change from the callback applies from this
		// chunk on.
		refreshEncryptionInfo(chunkCounter);
		
		String encUrl = "";
		
		byte[] repeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null; 
		
		// Copies all encryption fields under one lock so the chunk records and repeater holders
		// get a consistent set.
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				repeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		
		// The chunk record must exist before any block is sorted, because addToChunkTS drops
		// blocks when no current chunk is set.
		startChunkTS(chunkCounter, false, streamModeLocal, videoCodec, audioCodec, startTimeMS, encMethod, encUrl, repeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		if (audioOnlyRendition)
		{
			int audioStreamModeLocal = STREAMMODE_AAC;
			
			switch(this.audioCodec)
			{
				case 1 : audioStreamModeLocal = STREAMMODE_AC3;break;
				case 2 : audioStreamModeLocal = STREAMMODE_MP3;break;
				case 10 : audioStreamModeLocal = STREAMMODE_AAC;break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamModeLocal = STREAMMODE_TS;
			
			startChunkAudioTS(chunkCounter, false, audioStreamModeLocal, videoCodec, audioCodec, startTimeMS, encMethod, encUrl, repeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}

		// Encryptors are created after the chunk records but before the headers, because the
		// headers need to know whether sample encryption is active.
		initEncryptors(chunkCounter);
		
		// The audio rendition's headers below also use this flag, which is derived from the main
		// encryptor.
		boolean chunkEncrypted = videoEncryptor!=null && videoEncryptor.isSampleEncryptor();

		if (streamModeLocal == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				videoPacketizer.resetCounters();

			// The TS header for the main rendition is built from the codec infos passed in and the
			// chosen video codec id.
			byte packetBuffer[] = videoPacketizer.getTSHeader(videoCodecLocal, codecInfoVideo, this.audioCodec, codecInfoAudio, chunkEncrypted);
			// Header holders use type 18 and codec minus one, so sortTS passes them straight to
			// encryptTS ahead of queued audio and video; timecode90 is milliseconds times 90, e.g.
			// 1000 ms gives 90000.
			CupertinoTSHolder startHolder = new CupertinoTSHolder(18, -1, packetBuffer, 0, packetBuffer.length, startTimeMS, startTimeMS*90);
			sortTS(startHolder, false);			
		}
		else if (streamModeLocal == STREAMMODE_AAC || streamModeLocal == STREAMMODE_MP3 || streamModeLocal == STREAMMODE_AC3)
		{
			// Audio-only formats start with an ID3 header carrying the 90 kHz start timecode
			// passed in by the caller.
			byte packetBuffer[] = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, codecInfoAudio, chunkEncrypted);
			CupertinoTSHolder startHolder = new CupertinoTSHolder(18, -1, packetBuffer, 0, packetBuffer.length, startTimeMS, startTimeMS*90);
			sortTS(startHolder, false);			
		}		
		
		if (dataEventsEnabled)
		{
			if (!id3FramesHeader.isEmpty())
			{
				// TS mode gets the frames as TS packets at the chunk start time; any other mode
				// gets the AAC-style encoding.
				byte dataBytes[] = streamModeLocal == STREAMMODE_TS ? videoPacketizer.dataPacketsToTS(id3FramesHeader, startTimeMS*90) : videoPacketizer.dataPacketsToAAC(id3FramesHeader);
				CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, startTimeMS, startTimeMS*90);
				sortTS(dataHolder, false);
			}
		}

		// The audio-only rendition gets its own header and ID3 frames, built by audioPacketizer
		// and sorted through sortAudioTS.
		if (audioOnlyRendition)
		{
			if (audioStreamMode == STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();
					
				byte packetBuffer[] = audioPacketizer.getTSHeader(-1, null, audioCodec, codecInfoAudio, chunkEncrypted);
				CupertinoTSHolder startHolder = new CupertinoTSHolder(18, -1, packetBuffer, 0, packetBuffer.length, startTimeMS, startTimeMS*90);
				sortAudioTS(startHolder, false);			
			}
			else
			{
				// The audio rendition's ID3 header derives its timecode from the start time in
				// milliseconds, not from startTimecode90.
				byte packetBuffer[] = CupertinoTSPacketizer.getAudioID3TagHeader(startTimeMS*90, audioCodec, codecInfoAudio, chunkEncrypted);
				CupertinoTSHolder startHolder = new CupertinoTSHolder(18, -1, packetBuffer, 0, packetBuffer.length, startTimeMS, startTimeMS*90);
				sortAudioTS(startHolder, false);			
			}		
			
			if (dataEventsEnabled)
			{
				if (!id3FramesHeaderAudio.isEmpty())
				{
					byte dataBytes[] = audioStreamMode == STREAMMODE_TS ? audioPacketizer.dataPacketsToTS(id3FramesHeaderAudio, startTimeMS*90) : audioPacketizer.dataPacketsToAAC(id3FramesHeaderAudio);
					CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, startTimeMS, startTimeMS*90);
					sortAudioTS(dataHolder, false);
				}
			}
		}
	}
	
	/**
	 * Closes the current chunk: queues footer ID3 frames, flushes both sorters so every pending
	 * block reaches the chunk, finalizes the chunk records, then closes the encryptors.
	 */
	public void endChunk(long stopTimecode)
	{
		if (dataEventsEnabled)
		{
			if (!id3FramesFooter.isEmpty())
			{
				byte dataBytes[] = streamMode == STREAMMODE_TS ? videoPacketizer.dataPacketsToTS(id3FramesFooter, stopTimecode*90) : videoPacketizer.dataPacketsToAAC(id3FramesFooter);
				CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, stopTimecode, stopTimecode*90);
				sortTS(dataHolder, false);
			}
		}
		
		if (dataEventsEnabled)
		{
			if (audioOnlyRendition)
			{
				if (!id3FramesFooterAudio.isEmpty())
				{
					byte dataBytes[] = audioStreamMode == STREAMMODE_TS ? audioPacketizer.dataPacketsToTS(id3FramesFooterAudio, stopTimecode*90) : audioPacketizer.dataPacketsToAAC(id3FramesFooterAudio);
					CupertinoTSHolder dataHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, stopTimecode, stopTimecode*90);
					sortAudioTS(dataHolder, false);
				}
			}
		}
		
		// Flushing must come before endChunkTS, because blocks arriving after the current chunk is
		// cleared are dropped.
		sortTS(null, true);
		sortAudioTS(null, true);
		
		endChunkTS(stopTimecode);
		
		// The audio chunk is only finalized for the audio-only rendition; otherwise
		// currentAudioChunk stays null.
		if (audioOnlyRendition)
			endChunkAudioTS(stopTimecode);
		
		closeEncryptors();
	}
	
	public void sortAudioTS(CupertinoTSHolder inHolder, boolean flush)
	{
		// The audio rendition has one queue and needs no interleaving, so blocks go straight to
		// the one-block delay; the flush call writes the last one marked as final.
		if (inHolder != null)
			encryptAudioTS(inHolder);
		
		if (flush)
			encryptAudioTS(null);
	}
	
	/**
	 * Writes main-rendition blocks in timecode order. With only one track present, blocks pass
	 * straight through; with both, audio and video blocks wait in separate queues and the earlier
	 * head is written first.
	 */
	public void sortTS(CupertinoTSHolder inHolder, boolean flush)
	{		
		// Codec fields are minus one for an absent track, as set by startChunk.
		boolean hasAudioAndVideo = videoCodec!=-1 && audioCodec!=-1;

		if (!hasAudioAndVideo)
		{
			if (inHolder != null)
				encryptTS(inHolder);
		}
		else
		{	
			if (inHolder != null )
			{
				// 8: audio, 9: video
				switch(inHolder.getType())
				{
					case 8 : audioHolders.add(inHolder); break;
					case 9 : videoHolders.add(inHolder); break;
					default : encryptTS(inHolder);
				}
			}

			boolean doSort = false;
			
			// Without flush, merging runs only while both queues hold blocks, since a block later
			// on one track may still be preceded by one not yet received on the other; a flush
			// drains everything.
			if (flush)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					doSort = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					doSort = true;
			}

			// Example: audio queue at 100 and 123 ms, video at 110 ms; audio 100 is written, then
			// video 110, then the video queue is empty and audio 123 waits for the next video
			// block or a flush.
			while (doSort)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				
				if (audioHolders.size() > 0)
					audioTimecode = audioHolders.get(0).getTimecode();
				if (videoHolders.size() > 0)
					videoTimecode = videoHolders.get(0).getTimecode();
				
				// On equal timecodes the audio block is written first.
				if (videoTimecode < audioTimecode)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				
				doSort = false;
				
				if (flush)
				{
					if (audioHolders.size() > 0 || videoHolders.size() > 0)
						doSort = true;
				}
				else
				{
					if (audioHolders.size() > 0 && videoHolders.size() > 0)
						doSort = true;
				}
			}
		}		
		
		// A null block pushes out the last pending block and tells the chunk encryptor it is the
		// final one.
		if (flush){
			encryptTS(null);
		}
	}
	
	/**
	 * Delays each main-rendition block by one call: the incoming block becomes pending and the
	 * previous pending one is encrypted if needed and added to the chunk, so the encryptor learns
	 * which block is last when a null arrives.
	 */
	public void encryptTS(CupertinoTSHolder inHolder)
	{
		if (pendingVideoHolder != null)
		{
			synchronized(encLock)
			{
				// Whole-block encryption only happens for a chunk encryptor; sample encryptors
				// already worked inside the packetizer.
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte inData[] = pendingVideoHolder.getBlock();
					int inOffset = pendingVideoHolder.getOffset();
					int inLen = pendingVideoHolder.getLen();
					// The last argument is true only on a flush, marking the final block of the
					// chunk.
					byte outData[] = videoEncryptor.encryptChunk(inData, inOffset, inLen, inHolder==null);
					// A null result keeps the original bytes; otherwise the holder points at the
					// encrypted buffer from offset 0.
					if (outData != null)
					{
						pendingVideoHolder.setBlock(outData);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(outData.length);
					}
				}				
			}

			addToChunkTS(pendingVideoHolder);
			pendingVideoHolder = null;
		}
		
		// A null input leaves nothing pending, which ends the delay chain for this chunk.
		pendingVideoHolder = inHolder;
	}
	
	/**
	 * Same one-block delay as encryptTS, for the audio-only rendition and its encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder inHolder)
	{
		if (pendingAudioHolder != null)
		{
			synchronized(encLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte inData[] = pendingAudioHolder.getBlock();
					int inOffset = pendingAudioHolder.getOffset();
					int inLen = pendingAudioHolder.getLen();
					byte outData[] = audioEncryptor.encryptChunk(inData, inOffset, inLen, inHolder==null);
					
					if (outData != null)
					{
						pendingAudioHolder.setBlock(outData);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(outData.length);						
					}
				}				
			}
			
			addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		
		pendingAudioHolder = inHolder;
	}
	
	/**
	 * Converts one packet holder into container bytes for each rendition and sorts the results;
	 * audio, video and data packets are handled differently, and other types produce nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder videoTSHolder = null;
		CupertinoTSHolder audioTSHolder = null;

		if (holder.getType() == 8)
		{
			byte audioTSPackets[] = null;
			
			// The main rendition converts audio with the converter for its stream mode; TS also
			// covers any mode not listed.
			if (streamMode == STREAMMODE_MP3)
				audioTSPackets = videoPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (streamMode == STREAMMODE_AAC)
				audioTSPackets = videoPacketizer.audioPacketsToAAC(holder.getHolders());
			else if (streamMode == STREAMMODE_AC3)
				audioTSPackets = videoPacketizer.audioPacketsToAC3(holder.getHolders());
			else
				audioTSPackets = videoPacketizer.audioPacketsToTS(holder.getHolders());
			
			// A null conversion result produces no block.
			if (audioTSPackets != null)
			{
				videoTSHolder = new CupertinoTSHolder(8, holder.getCodec(), audioTSPackets, 0, audioTSPackets.length, holder.getTimecode(), holder.getTimecode90());
				videoTSHolder.setDataLen(holder.getDataLen());
			}
			
			// For the audio-only rendition the same audio holders are converted again by
			// audioPacketizer in that rendition's mode.
			if (audioOnlyRendition)
			{		
				byte audioTSPackets2[] = null;
				
				if (audioStreamMode == STREAMMODE_MP3)
					audioTSPackets2 = audioPacketizer.audioPacketsToMP3(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					audioTSPackets2 = audioPacketizer.audioPacketsToAAC(holder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					audioTSPackets2 = audioPacketizer.audioPacketsToAC3(holder.getHolders());
				else
					audioTSPackets2 = audioPacketizer.audioPacketsToTS(holder.getHolders());
				
				if (audioTSPackets2 != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, holder.getCodec(), audioTSPackets2, 0, audioTSPackets2.length, holder.getTimecode(), holder.getTimecode90());
					audioTSHolder.setDataLen(holder.getDataLen());
				}
			}
		}
		else if (holder.getType() == 9)
		{
			// Codec configuration is only handed to the packetizer and yields no block of its own.
			if (holder.isCodecConfig())
			{
				videoPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else 
			{
				byte videoTSPackets[] = videoPacketizer.videoPacketToTS(holder);
				
				if (videoTSPackets != null)
				{
					videoTSHolder = new CupertinoTSHolder(9, holder.getCodec(), videoTSPackets, 0, videoTSPackets.length, holder.getTimecode(), holder.getTimecode90());
					videoTSHolder.setDataLen(holder.getDataLen());
					// The key flag is carried so the chunk can count key frames in addToChunkTS.
					videoTSHolder.setKey(holder.isKey());
				}
			}
		}		
		// data packets
		else if
		(
			(holder.getType() == 18 || 
			 holder.getType() == 15) && dataEventsEnabled
		)
		{
			// Data packets of types 18 and 15 produce output only when data events are enabled and
			// the data handler fills at least one ID3 frame.
			ID3Frames packetId3Frames = null;
			// Read once into a local so one call uses the same handler even if setDataHandler runs
			// meanwhile.
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
			
			if (handler != null)
			{
				packetId3Frames = new ID3Frames();
				handler.onFillChunkDataPacket(holder, holder.getPacket(), packetId3Frames);
				
				// An empty frame set is treated as no data, so nothing is written.
				if (packetId3Frames.getSize() <= 0)
					packetId3Frames = null;
			}
			
			if (packetId3Frames != null)
			{
				byte dataTSPackets[] = null;
				if (streamMode == STREAMMODE_MP3)
					dataTSPackets = videoPacketizer.dataPacketsToMP3(packetId3Frames);
				else if (streamMode == STREAMMODE_AAC)
					dataTSPackets = videoPacketizer.dataPacketsToAAC(packetId3Frames);
				else if (streamMode == STREAMMODE_AC3)
					dataTSPackets = videoPacketizer.dataPacketsToAC3(packetId3Frames);
				else
					dataTSPackets = videoPacketizer.dataPacketsToTS(packetId3Frames, holder.getTimecode90());
				
				if (dataTSPackets != null)
				{
					videoTSHolder = new CupertinoTSHolder(18, holder.getCodec(), dataTSPackets, 0, dataTSPackets.length, holder.getTimecode(), holder.getTimecode90());
					videoTSHolder.setDataLen(holder.getDataLen());
				}
			
				if (audioOnlyRendition)
				{
					byte dataTSPackets2[] = null;
					if (audioStreamMode == STREAMMODE_MP3)
						dataTSPackets2 = audioPacketizer.dataPacketsToMP3(packetId3Frames);
					else if (audioStreamMode == STREAMMODE_AAC)
						dataTSPackets2 = audioPacketizer.dataPacketsToAAC(packetId3Frames);
					else if (audioStreamMode == STREAMMODE_AC3)
						dataTSPackets2 = audioPacketizer.dataPacketsToAC3(packetId3Frames);
					else
						dataTSPackets2 = audioPacketizer.dataPacketsToTS(packetId3Frames, holder.getTimecode90());
					
					if (dataTSPackets2 != null)
					{
						audioTSHolder = new CupertinoTSHolder(18, holder.getCodec(), dataTSPackets2, 0, dataTSPackets2.length, holder.getTimecode(), holder.getTimecode90());
						audioTSHolder.setDataLen(holder.getDataLen());
					}					
				}
			}
		}
				
		// Each rendition's block goes to its own sorter; the main rendition may reorder it against
		// the other track.
		if (videoTSHolder != null)
			sortTS(videoTSHolder, false);
		
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Stores the new audio codec info on the open chunks, where endChunk compares it with the
		// previous chunk, and records it as repeater type 6.
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
		newRepeaterHolder.setRepeaterType(6);
		newRepeaterHolder.setCodecInfoAudio(codecInfoAudio);

		synchronized(listLock)
		{
			repeaterItems.add(newRepeaterHolder);			
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		// Stores the new video codec info on the open chunks for the codec-change check and
		// records it as repeater type 5.
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++);
		newRepeaterHolder.setRepeaterType(5);
		newRepeaterHolder.setCodecInfoVideo(codecInfoVideo);

		synchronized(listLock)
		{
			repeaterItems.add(newRepeaterHolder);			
		}
	}
	
	// audio only rendition
	public void startChunkAudioTS(int indexFromMS, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long startTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		// Opens the audio-only chunk record with the given index and encryption settings and
		// records a type 11 repeater holder carrying the same values. When fed from a repeater,
		// the encryption key is first rebuilt from the repeater bytes.
		touch(System.currentTimeMillis());
		
		if (fromRepeater)
		{
			synchronized (encLock)
			{
				// The key can only be rebuilt with a local repeater key and an existing encInfo;
				// the rebuilt key replaces the key, its hex text and the repeater bytes on
				// encInfo.
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		// The index given here becomes the map key unless indexByTimecode replaces it in
		// endChunkAudioTS.
		currentAudioChunk =  new LiveStreamPacketizerCupertinoChunk(indexFromMS);
		currentAudioChunk.setStartTimecode(startTimecode);
		currentAudioChunk.setCacheable(chunksCacheable);
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIVBytes);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, indexFromMS, streamMode, videoCodec, audioCodec, startTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		newRepeaterHolder.setRepeaterType(11);

		synchronized(listLock)
		{
			repeaterItems.add(newRepeaterHolder);			
		}
	}
	
	// main ts rendition
	public void startChunkTS(int indexFromMS, boolean fromRepeater, int streamMode, int videoCodec, int audioCodec, long startTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		// Opens the main chunk record and records a repeater holder of default type with the
		// chunk's parameters; repeater-fed calls first rebuild the encryption key as in
		// startChunkAudioTS.
		touch(System.currentTimeMillis());
		
		if (fromRepeater)
		{
			synchronized (encLock)
			{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		// Replaces any open chunk record; a chunk not ended first is discarded without being
		// stored.
		currentVideoChunk =  new LiveStreamPacketizerCupertinoChunk(indexFromMS);
		currentVideoChunk.setStartTimecode(startTimecode);
		currentVideoChunk.setCacheable(chunksCacheable);
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIVBytes);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, indexFromMS, streamMode, videoCodec, audioCodec, startTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);

		synchronized(listLock)
		{
			repeaterItems.add(newRepeaterHolder);			
		}
	}
	
	// audio only rendition
	public void endChunkAudioTS(long endTimecode)
	{		
		// Finalizes the audio-only chunk in three independent try blocks, so a failure while
		// recording, measuring or storing is logged and the later steps still run and the current
		// chunk is cleared.
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentAudioChunk != null)
			{
				// Type 12 marks the end of an audio-only chunk in the repeater list, with its
				// index and end timecode.
				CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, currentAudioChunk.getChunkIndex(), endTimecode);
				newRepeaterHolder.setRepeaterType(12);

				synchronized(listLock)
				{
					repeaterItems.add(newRepeaterHolder);			
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", -6 - -58)+getContextStr()+Base64.indexOf(61 * 7, "")+e.toString());				
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (currentAudioChunk != null)
			{
				// The index comes from the first video timecode, else the first audio timecode,
				// else 0; those timecodes are fed in by addToChunkTS from the main rendition.
				if (indexByTimecode)
				{
					long chunkTimecode = currentAudioChunk.getFirstVideoTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = currentAudioChunk.getFirstAudioTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = 0;
						
					// E.g. a first timecode of 125000 ms with a 10000 ms target gives index 12;
					// the mask keeps the int non-negative.
					int realChunkIndex = (int)((chunkTimecode/chunkDurationTarget) & 0x7FFFFFFF);
					currentAudioChunk.setChunkIndex(realChunkIndex);
					
					// A jump more than 5 ahead or any step back empties the map, so old chunks
					// never mix with a new timeline; e.g. from 12, index 18 clears but 17 does
					// not.
					if (lastAudioChunkIndex >= 0 && (realChunkIndex > lastAudioChunkIndex+5 || realChunkIndex < lastAudioChunkIndex))
					{
						synchronized(listLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.split("", 5 * 31)+getContextStr()+JSON.split("", -48 - -45)+lastAudioChunkIndex+Base64.indexOf(939 / 231, "")+realChunkIndex);
							lastAudioChunkIndex = -1;
							audioChunks.clear();
						}
					}
						
					lastAudioChunkIndex = realChunkIndex;
				}
					
				// Duration in milliseconds from the start timecode given to startChunkAudioTS to
				// the end timecode.
				chunkDuration = endTimecode-currentAudioChunk.getStartTimecode();
				
				boolean newCodec = false;
				
				// The chunk is flagged as changed only when both this and the previous chunk have
				// codec info and they differ.
				if (lastAudioChunkAudioInfo != null && currentAudioChunk.getCodecInfoAudio() != null)
				{
					if(!lastAudioChunkAudioInfo.equals(currentAudioChunk.getCodecInfoAudio()))
						newCodec = true;
				}
				
				lastAudioChunkAudioInfo = currentAudioChunk.getCodecInfoAudio();
				
				currentAudioChunk.setNewCodecInfo(newCodec);		
				currentAudioChunk.setDuration(chunkDuration);

				if (maxLogChunks >= 0)
				{
					// With maxLogChunks 10, chunks are logged while the counter is 0 through 10,
					// so the first eleven chunks are logged.
					boolean logChunk = maxLogChunks == 0;
					
					if (maxLogChunks > 0 && audioChunksEnded <= maxLogChunks)
						logChunk = true;
					
					if (logChunk)
					{
						String streamModeStr = getStreamModeName(streamMode);

						if (streamMode == STREAMMODE_TS)
						{
							streamModeStr += ""+(audioCodec==-1?JSON.split("", 31 + 125):FLVUtils.audioCodecToString(audioCodec))+"";
						}
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(35 * 49, "")+getContextStr()+Base64.indexOf(91 + 14, "")+JSON.split("", 60 + 106)+currentAudioChunk.getChunkIndex()+JSON.split("", 70 + 85)+streamModeStr+JSON.split("", 49 + 124)+currentAudioChunk.getAudioCount()+JSON.split("", -39 - -51)+chunkDuration);
					}
				}
								
				audioChunksEnded++;
				
				if (debugChunkStats)
				{
					// Compares summed block lengths with the accumulated data size to log the
					// container overhead as a percentage.
					long dataUsed = 0;
					long dataTSSize = currentAudioChunk.getDataSize();
					
					for (LiveStreamingCupertinoBlock blockItem : currentAudioChunk.getBlockList())
					{
						dataUsed += blockItem.getLen();
					}
					
					// Long arithmetic truncates to hundredths before the double divide; 1100 used
					// against 1000 data gives 100*10000/1000 = 1000, then 10.0 percent.
					double percent = (dataUsed-dataTSSize)*10000/dataTSSize;
					percent /= 100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 36 + 105)+getContextStr()+JSON.split("", -53 - 40)+currentAudioChunk.getChunkIndex()+JSON.split("", -26 - 63)+dataUsed+""+dataTSSize+JSON.split("", -41 - -56)+percent+"");
				}
					 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 53 * 45)+getContextStr()+Base64.indexOf(520 / 77, "")+e.toString());				
		}
		
		try
		{
			// Without a current chunk, trimming falls back to the chunk counter as the newest
			// index.
			int lastChunkIndex = this.chunkCounter;
			
			synchronized(listLock)
			{
				if (currentAudioChunk != null)
				{
					// Bitrate, map insert, trim and playlist rebuild happen under one listLock
					// hold so readers never see the map without a matching playlist; an existing
					// chunk with the same index is replaced.
					audioBitrate.addChunk(currentAudioChunk.getSize(), chunkDuration);			
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					lastChunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				trimAudioChunks(lastChunkIndex);
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 49 * 9)+getContextStr()+JSON.split("", 50 - 20)+e.toString());				
		}

		// Cleared even after a failure, so later blocks are dropped until the next
		// startChunkAudioTS.
		currentAudioChunk = null;
	}
	
	// main ts rendition
	public void endChunkTS(long endTimecode)
	{
		// Finalizes the main chunk the same way as endChunkAudioTS, also comparing video codec
		// info and trimming the repeater list through trimVideoChunks.
		touch(System.currentTimeMillis());

		try
		{
			if (currentVideoChunk != null)
			{
				// Repeater holder of default type marking the main chunk's end with its index and
				// end timecode.
				CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, currentVideoChunk.getChunkIndex(), endTimecode);

				synchronized(listLock)
				{
					repeaterItems.add(newRepeaterHolder);			
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(31 - -16, "")+getContextStr()+Base64.indexOf(45 * 57, "")+e.toString());				
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (currentVideoChunk != null)
			{
				if (indexByTimecode)
				{
					long chunkTimecode = currentVideoChunk.getFirstVideoTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = currentVideoChunk.getFirstAudioTimecode();
					if (chunkTimecode < 0)
						chunkTimecode = 0;
						
					// Same derivation as the audio rendition: first timecode divided by the
					// target, masked to a non-negative int.
					int realChunkIndex = (int)((chunkTimecode/chunkDurationTarget) & 0x7FFFFFFF);
					currentVideoChunk.setChunkIndex(realChunkIndex);
					
					// A jump of more than 5 indices ahead or any step back clears the stored video
					// chunks before this one is added.
					if (lastVideoChunkIndex >= 0 && (realChunkIndex > lastVideoChunkIndex+5 || realChunkIndex < lastVideoChunkIndex))
					{
						synchronized(listLock)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.split("", 331 / 78)+getContextStr()+JSON.split("", 39 * 63)+lastVideoChunkIndex+Base64.indexOf(85 - 48, "")+realChunkIndex);
							lastVideoChunkIndex = -1;
							videoChunks.clear();
						}
					}
						
					lastVideoChunkIndex = realChunkIndex;
				}
					
				chunkDuration = endTimecode-currentVideoChunk.getStartTimecode();
								
				boolean newCodec = false;
				
				// Either a changed audio or a changed video codec info sets the flag;
				// buildVideoPlaylist then writes a marker before this chunk's entry.
				if (lastVideoAudioInfo != null && currentVideoChunk.getCodecInfoAudio() != null)
				{
					if (!lastVideoAudioInfo.equals(currentVideoChunk.getCodecInfoAudio()))
						newCodec = true;
				}
				if (lastVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
						newCodec = true;
				}
				
				lastVideoAudioInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				
				currentVideoChunk.setNewCodecInfo(newCodec);		
				currentVideoChunk.setDuration(chunkDuration);
					
				// Same logging limit as the audio rendition, counted with videoChunksEnded.
				if (maxLogChunks >= 0)
				{
					boolean logChunk = maxLogChunks == 0;
					
					if (maxLogChunks > 0 && videoChunksEnded <= maxLogChunks)
						logChunk = true;
					
					if (logChunk)
					{
						String streamModeStr = getStreamModeName(streamMode);

						if (streamMode == STREAMMODE_TS)
						{
							streamModeStr += ""+(videoCodec==-1?Base64.indexOf(53 + 120, ""):FLVUtils.videoCodecToString(videoCodec))+""+(audioCodec==-1?JSON.split("", 22 + 18):FLVUtils.audioCodecToString(audioCodec))+"";
						}
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(82 - 53, "")+getContextStr()+Base64.indexOf(228 / 40, "")+Base64.indexOf(7 - -35, "")+currentVideoChunk.getChunkIndex()+JSON.split("", 33 + 98)+streamModeStr+JSON.split("", 41 * 45)+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+JSON.split("", 956 / 141)+chunkDuration);
					}
				}
				
				// size calculations
				videoChunksEnded++;
				
				// Same overhead statistic as the audio rendition; the data size comes from
				// incDataSize calls in addToChunkTS.
				if (debugChunkStats)
				{
					long dataUsed = 0;
					long dataTSSize = currentVideoChunk.getDataSize();
					
					for (LiveStreamingCupertinoBlock blockItem : currentVideoChunk.getBlockList())
					{
						dataUsed += blockItem.getLen();
					}
					
					double percent = (dataUsed-dataTSSize)*10000/dataTSSize;
					percent /= 100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.split("", 7 * 63)+getContextStr()+JSON.split("", 76 + 100)+currentVideoChunk.getChunkIndex()+Base64.indexOf(15 + 52, "")+dataUsed+""+dataTSSize+Base64.indexOf(47 * 15, "")+percent+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", -66 - 28)+getContextStr()+JSON.split("", 483 / 110)+e.toString());				
		}
		
		try
		{
			// Newest index passed to trimming; repeater items are trimmed relative to it.
			int lastChunkIndex = this.chunkCounter;
			
			synchronized(listLock)
			{
				if (currentVideoChunk != null)
				{
					// Stored, trimmed and republished under one listLock hold, as in
					// endChunkAudioTS.
					videoBitrate.addChunk(currentVideoChunk.getSize(), chunkDuration);			
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					lastChunkIndex = currentVideoChunk.getChunkIndex();
				}
				
				trimVideoChunks(lastChunkIndex);		
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(-59 - 5, "")+getContextStr()+Base64.indexOf(391 / 124, "")+e.toString());				
		}
		
		// Counts calls, including ones made while no chunk was open.
		totalChunksEnded++;
		currentVideoChunk = null;
	}	
	
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		// Appends a block to the open audio-only chunk and records it as repeater type 13; blocks
		// arriving with no open chunk are dropped and not recorded.
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
		{
			CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, currentAudioChunk.getChunkIndex(), holder);
			newRepeaterHolder.setRepeaterType(13);

			synchronized(listLock)
			{
				repeaterItems.add(newRepeaterHolder);			
			}

			byte data[] = holder.getBlock();
			
			// Only audio and video blocks change counts; header and data blocks add bytes without
			// being counted.
			switch (holder.getType())
			{
				case 8:
					currentAudioChunk.incAudioCount();
					break;					
				
				case 9:
					currentAudioChunk.incVideoCount();
					
					if (holder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;					
			}
			
			// The chunk gets the container bytes, while incDataSize adds the holder's data length,
			// which the debug statistics compare with the byte total.
			currentAudioChunk.addBlock(data, holder.getOffset(), holder.getLen());
			currentAudioChunk.incDataSize(holder.getDataLen());			
		}
	}

	public void addToChunkTS(CupertinoTSHolder holder)
	{
		// Appends a block to the open main chunk, records it as a repeater holder and tracks its
		// timecodes; it also passes timecodes to the open audio-only chunk, which receives none of
		// its own.
		touch(System.currentTimeMillis());

		if (currentVideoChunk != null)
		{			
			// Recorded before the block joins the chunk, under listLock, so repeater readers see
			// items in write order.
			CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence++, currentVideoChunk.getChunkIndex(), holder);
			
			synchronized(listLock)
			{
				repeaterItems.add(newRepeaterHolder);			
			}
				
			byte data[] = holder.getBlock();
			
			switch (holder.getType())
			{
				case 8:
					currentVideoChunk.incAudioCount();
					// Timecodes reported here give the chunk its first audio and video timecodes,
					// which endChunkTS uses for timecode-based indexing.
					currentVideoChunk.newAudioTimecode(holder.getTimecode());
					break;					
				
				case 9:
					currentVideoChunk.incVideoCount();
					
					if (holder.isKey())
						currentVideoChunk.incVideoKeyCount();

					currentVideoChunk.newVideoTimecode(holder.getTimecode());
					
					break;
			}
			
			currentVideoChunk.addBlock(data, holder.getOffset(), holder.getLen());
			currentVideoChunk.incDataSize(holder.getDataLen());			
		}
		
		// The audio-only chunk gets its first timecodes from the main rendition's blocks, so both
		// renditions derive the same timecode-based index.
		if (currentAudioChunk != null)
		{
			switch (holder.getType())
			{
				case 8:
					currentAudioChunk.newAudioTimecode(holder.getTimecode());
					break;					
				
				case 9:
					currentAudioChunk.newVideoTimecode(holder.getTimecode());
					break;
			}
		}
	}
	
	/* repeater list related */
	public long getRepeaterLastSeqence()
	{
		// Sequence of the newest repeater item, or minus one when the list is empty.
		long sequence = -1;
		
		synchronized(listLock)
		{
			int listSize = repeaterItems.size();
			
			if (listSize > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(listSize-1);
				sequence = repeaterHolder.getSequence();
			}
		}
		
		return sequence;		
	}

	/**
	 * Appends to the caller's list without clearing it; a negative start returns every item,
	 * otherwise items from the matching sequence onward.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> itemList, long startSequence)
	{
		synchronized(listLock)
		{
			if (startSequence < 0)
			{
				itemList.addAll(repeaterItems);
			}
			else
			{
				int listSize = repeaterItems.size();
				
				if (listSize > 0)
				{
					CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(0);
					long listSequence = repeaterHolder.getSequence();
	
					// The position is the sequence offset from the first item; e.g. first item 100
					// and start 105 begin at position 5. A start older than the list yields
					// nothing, and one past the end adds nothing.
					int listStart = (int)(startSequence - listSequence);
					
					if (listStart >= 0)
					{
						for (int i = listStart; i < listSize; i++)
						{
							itemList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Removes the lowest indices until the audio map holds at most maxChunkCount chunks; the index
	 * argument plays no part here.
	 */
	private final void trimAudioChunks(int lastChunkIndex)
	{
		int chunkMax = maxChunkCount;
		
		while (audioChunks.size() > chunkMax)
		{
			int keyValue = audioChunks.firstKey();
			audioChunks.remove(keyValue);
		}
	}
	
	/**
	 * Trims the video map like trimAudioChunks, then drops repeater items belonging to chunks too
	 * far behind the newest index.
	 */
	private final void trimVideoChunks(int lastChunkIndex)
	{
		int chunkMax = maxChunkCount;
		
		while (videoChunks.size() > chunkMax)
		{
			int keyValue = videoChunks.firstKey();
			videoChunks.remove(keyValue);
		}
		
		// Items are removed only from the front and the loop stops at the first item new enough,
		// so the list keeps its append order.
		int listSize = repeaterItems.size();
		
		while (listSize > 0)
		{
			CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(0);
			
			// With a newest index of 20 and repeaterChunkCount 3, items whose chunk id is below 17
			// are removed.
			if (repeaterHolder.getChunkId() < (lastChunkIndex-repeaterChunkCount))
			{
				repeaterItems.remove(0);
				listSize--;				
			}
			else
				break;
		}
	}
	
	/**
	 * Maps a requested segment filename to a chunk index and returns the stored main-rendition
	 * chunk, or null when the name gives a negative index, the chunk was trimmed, or parsing
	 * throws.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk httpChunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					httpChunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 41 * 35)+e.toString());
		}

		return httpChunk;
	}
	
	/**
	 * Same lookup as getChunkByFilename against the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk httpChunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					httpChunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 1503 / 254)+e.toString());
		}

		return httpChunk;
	}
	
	/**
	 * Exposes the lock guarding the published strings so callers can read several of them
	 * consistently.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * The getters below each read one published field under playlistLock; their values change only
	 * when a playlist builder finishes.
	 */
	public String getPlaylistStr()
	{
		String returnStr = null;
		
		synchronized(playlistLock)
		{
			returnStr = playlistStr;
		}
		
		return returnStr;
	}
	
	/**
	 * Returns the combined codecs string built by buildVideoPlaylist for whatever track index is
	 * passed.
	 */
	public String getCodecsStr(int trackIndex)
	{
		String returnStr = null;
		
		synchronized(playlistLock)
		{
			returnStr = codecsStr;
		}
		
		return returnStr;
	}	
	
	public String getResolutionStr()
	{
		String returnStr = null;
		
		synchronized(playlistLock)
		{
			returnStr = resolutionStr;
		}
		
		return returnStr;
	}
	
	public String getPlaylistAudioStr()
	{
		String returnStr = null;
		
		synchronized(playlistLock)
		{
			returnStr = audioPlaylistStr;
		}
		
		return returnStr;
	}	
	
	/**
	 * Returns the audio codecs string built by buildAudioPlaylist for whatever track index is
	 * passed.
	 */
	public String getCodecsAudioStr(int trackIndex)
	{
		String returnStr = null;
		
		synchronized(playlistLock)
		{
			returnStr = codecsAudioStr;
		}
		
		return returnStr;
	}	
		
	/**
	 * Reports empty when the published playlist equals a fixed string, or, when minPlaylistChunks
	 * exceeds 1, while fewer video chunks than that are stored.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean empty = true;
		
		synchronized(playlistLock)
		{
			empty = playlistStr.equals(JSON.split("", 1125 / 245));
			
			if (!empty)
			{
				if (minPlaylistChunks > 1)
				{
					if (videoChunks.size() < minPlaylistChunks)
						empty = true;
				}
			}
		}
		
		return empty;
	}
	
	/**
	 * Reports empty when the published audio playlist equals a fixed string.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean empty = true;
		
		synchronized(playlistLock)
		{
			empty = audioPlaylistStr.equals(Base64.indexOf(40 - -45, ""));
		}
		
		return empty;
	}

	/**
	 * Builds the key lines a chunk needs, or returns null when its method is not reported in
	 * playlists or the key URL is missing.
	 */
	private final String getChunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String chunkKeyTags = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				
				if (encUrl == null)
					return chunkKeyTags;
				
				String methodAttributeStr = "";

				// Optional attributes for IV, key format and key format version are appended in
				// that order; the IV is written as hex.
				byte[] encIVBytes = chunk.getEncIVBytes();
				
				if (encIVBytes != null)
					methodAttributeStr = methodAttributeStr + Base64.indexOf(343 / 101, "")+BufferUtils.encodeHexString(encIVBytes);

				if (chunk.getEncKeyFormat() != null)
					methodAttributeStr = methodAttributeStr + JSON.split("", 15 * 51)+chunk.getEncKeyFormat()+"";

				if (chunk.getEncKeyFormatVersion() != null)
					methodAttributeStr = methodAttributeStr + JSON.split("", 1043 / 200)+chunk.getEncKeyFormatVersion()+"";

				// The method name is filled into a tag template, after which the URL is
				// substituted into it.
				String keyTag = Base64.indexOf(41 * 63, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()))+methodAttributeStr+"\n";
				
				String encUrlAppend = "";
				
				if (encUrl.indexOf("") >= 0)
					encUrlAppend = "";
				
				chunkKeyTags = keyTag.replace(Base64.indexOf(11 * 41, ""), encUrl+encUrlAppend+Base64.indexOf(723 / 146, ""));				
			}
			// If both conditions hold for a method, the PlayReady text replaces the key-header
			// text, since it is assigned rather than appended; without a PlayReady header the
			// earlier result is kept.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{				
				String playReadyHdr = chunk.getEncPlayReadyHeader();
				
				if (playReadyHdr != null)
				{
					String playReadyKeyTag = "";
					
					byte[] encIVBytes = chunk.getEncIVBytes();
					
					if (encIVBytes != null)
						playReadyKeyTag = playReadyKeyTag + JSON.split("", 56 + 35)+BufferUtils.encodeHexString(encIVBytes)+"\n";

					chunkKeyTags = playReadyKeyTag + JSON.split("", -37 + 50).replace("", playReadyHdr)+"\n";
				}				
			}				
		}
		
		return chunkKeyTags;
	}
	
	/**
	 * Builds the audio-only playlist from the newest stored audio chunks and publishes it together
	 * with its codecs string; callers hold listLock, so the map does not change during the build.
	 */
	private final void buildAudioPlaylist()
	{
		// The initial text is kept and published when no chunks are stored, since the buffer is
		// only cleared once chunks exist.
		StringBuffer buffer = new StringBuffer();
		buffer.append(JSON.split("", 55 * 7));

		String codecStr = null;
		
		try
		{
			int totalChunkCount = this.audioChunks.size();
			
			if (totalChunkCount > 0)
			{
				// Lists the newest playlistChunkCount chunks; with 10 stored and 3 requested,
				// offsets 7 to 9 are listed, and with fewer stored all are listed.
				int startIndex = totalChunkCount-playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				
				// Assumes the streamer context set in init is the Cupertino streamer context; a
				// failure is logged and whatever the buffer holds is still published.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).isFloatingPointDurations();
				
				buffer.setLength(0);

				// Chunks are addressed as first key plus offset, so the listing expects
				// consecutive indices from the oldest stored chunk.
				int key = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(new Integer(key+startIndex));

				buffer.append(JSON.split("", 20 + 105));
				
				if (extXVersion > 0)
					buffer.append(Base64.indexOf(-34 - 30, "").replace("", extXVersion+"") + "\n");

				// update max duration
				if (audioMaxDuration < 0 || audioMaxDuration > chunkDurationTarget*5)
					audioMaxDuration = chunkDurationTarget;
				
				// The stored maximum is reset to the target when unset or above five times the
				// target, then raised to the longest listed chunk; e.g. a stored 60000 with a
				// 10000 target resets to 10000, and listed 9800 and 10400 leave 10400.
				for(int i=startIndex;i<totalChunkCount;i++)
				{
					LiveStreamPacketizerCupertinoChunk lc = audioChunks.get(new Integer(key+i));
					if (lc.getDuration() > audioMaxDuration)
						audioMaxDuration = lc.getDuration();
				}

				// The cacheable flag chooses between two fixed values for this line.
				buffer.append(Base64.indexOf(54 + 52, "")+(chunksCacheable ? JSON.split("", -24 - 9):Base64.indexOf(5 * 9, ""))+"\n");
				buffer.append(Base64.indexOf(9 + 18, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxDuration)+"\n");
				// The media sequence number is the index of the first listed chunk, so it advances
				// as older chunks leave the window.
				buffer.append(Base64.indexOf(77 - 58, "")+firstChunk.getChunkIndex()+"\n");

				String prevKeyTagStr = "";
				
				for(int i=startIndex;i<totalChunkCount;i++)
				{
					LiveStreamPacketizerCupertinoChunk lc = audioChunks.get(new Integer(key+i));
					
					// The codecs string comes from the first listed chunk that yields one.
					if (codecStr == null)
						codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(lc.getCodecInfoAudio());
					
					// get key tags
					String chunkKeyTags = getChunkKeyTags(lc);
					// Key lines are written only when they differ from the previous listed
					// chunk's, so a key is announced once until it changes.
					if (chunkKeyTags != null && !chunkKeyTags.equals(prevKeyTagStr))
					{
						buffer.append(chunkKeyTags);
						prevKeyTagStr = chunkKeyTags;
					}

					// Whether segment markers are included selects between two URI templates.
					String uriTemplate = includeSegmentMarkers ? JSON.split("", 279 / 74) : Base64.indexOf(48 - -46, "");
					
					String durationStr;
					// Floating-point style writes milliseconds divided by 1000, e.g. 9800 ms as
					// 9.8; otherwise the utility helper formats the duration.
					if (floatingPointDurations)
						durationStr = lc.getDuration()/1000.0+"";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(lc.getDuration())+"";

					buffer.append(JSON.split("", -56 - 9)+durationStr+""+titleStr+"\n");
					// The segment URI is the template with the random string, the chunk index and
					// the extension for the chunk's stream mode substituted.
					buffer.append(uriTemplate.replace(JSON.split("", 19 + 119), "".replace(Base64.indexOf(56 - 18, ""), randomString).replace(JSON.split("", 21 * 7), lc.getChunkIndex()+"")).replace(JSON.split("", 16 - 5), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(lc.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.split("", 9 * 37)+e.toString());
			e.printStackTrace();
		}
		
		// Both strings are published together so a reader never sees a codecs string from a
		// different build than the playlist.
		synchronized(playlistLock)
		{
			codecsAudioStr = codecStr;
			audioPlaylistStr = buffer.toString();
		}
	}
	
	/**
	 * Builds the main playlist from the newest stored video chunks, like buildAudioPlaylist, and
	 * also derives the video codecs and resolution strings; it is called under listLock and by
	 * resetStream with empty maps.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.indexOf(29 * 61, ""));

		String audioCodecStr = null;
		String videoCodecStr = null;
		String resolutionStr1 = null;
		
		try
		{
			int totalChunkCount = this.videoChunks.size();
			
			if (totalChunkCount > 0)
			{
				// Same window as the audio playlist: the newest playlistChunkCount chunks, or all
				// if fewer are stored.
				int startIndex = totalChunkCount-playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) streamerContext).isFloatingPointDurations();
				
				buffer.setLength(0);

				int key = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(key+startIndex));

				buffer.append(Base64.indexOf(11 - 4, ""));
				
				if (extXVersion > 0)
					buffer.append(Base64.indexOf(231 / 72, "").replace("", extXVersion+"") + "\n");

				// update max duration
				if (videoMaxDuration < 0 || videoMaxDuration > chunkDurationTarget*5)
					videoMaxDuration = chunkDurationTarget;
				
				// Same maximum-duration rule as the audio playlist, kept in videoMaxDuration.
				for(int i=startIndex;i<totalChunkCount;i++)
				{
					LiveStreamPacketizerCupertinoChunk lc = videoChunks.get(new Integer(key+i));
					if (lc.getDuration() > videoMaxDuration)
						videoMaxDuration = lc.getDuration();
				}

				buffer.append(Base64.indexOf(613 / 188, "")+(chunksCacheable ? JSON.split("", 29 * 61):JSON.split("", 37 * 27))+"\n");
				buffer.append(Base64.indexOf(479 / 131, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxDuration)+"\n");
				buffer.append(JSON.split("", 39 * 29)+firstChunk.getChunkIndex()+"\n");

				String prevKeyTagStr = "";
				
				for(int i=startIndex;i<totalChunkCount;i++)
				{
					LiveStreamPacketizerCupertinoChunk lc = videoChunks.get(new Integer(key+i));
					
					// Audio codecs, video codecs and resolution each come from the first listed
					// chunk that yields a value; the video string depends on the codec format id
					// and the forced baseline setting.
					if (audioCodecStr == null)
						audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(lc.getCodecInfoAudio());
					if (videoCodecStr == null)
						videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(lc.getCodecInfoVideo(), codecStringFormatId, forceH264Baseline);
					if (resolutionStr1 == null)
						resolutionStr1 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(lc.getCodecInfoVideo());

					// get key tags
					String chunkKeyTags = getChunkKeyTags(lc);
					if (chunkKeyTags != null && !chunkKeyTags.equals(prevKeyTagStr))
					{
						buffer.append(chunkKeyTags);
						prevKeyTagStr = chunkKeyTags;
					}

					String uriTemplate = includeSegmentMarkers ? JSON.split("", -46 - 32) : JSON.split("", 462 / 69);
					
					// Chunks flagged by endChunkTS as having changed codec info get a marker line
					// before their entry.
					if (lc.isNewCodecInfo())
						buffer.append(Base64.indexOf(57 - 45, ""));
					
					String durationStr;
					if (floatingPointDurations)
						durationStr = lc.getDuration()/1000.0+"";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(lc.getDuration())+"";

					buffer.append(Base64.indexOf(9 + 68, "")+durationStr+""+titleStr+"\n");
					buffer.append(uriTemplate.replace(Base64.indexOf(33 + 90, ""), "".replace(Base64.indexOf(25 * 13, ""), randomString).replace(Base64.indexOf(50 + 71, ""), lc.getChunkIndex()+"")).replace(Base64.indexOf(43 * 47, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(lc.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.indexOf(62 - -42, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// Video and audio codec strings are joined with a separator when both exist; either
			// alone is used as is, and none publishes null.
			if (videoCodecStr != null && audioCodecStr != null)
				codecsStr = videoCodecStr + JSON.split("", -62 - 12)+ audioCodecStr;
			else if (videoCodecStr != null)
				codecsStr = videoCodecStr;
			else if (audioCodecStr != null)
				codecsStr = audioCodecStr;
			else
				codecsStr = null;
			
			resolutionStr = resolutionStr1;
			playlistStr = buffer.toString();
		}
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	/**
	 * Takes effect at the next playlist build, since the title is only read while building
	 * entries.
	 */
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}

	/**
	 * Video bitrate plus the per-chunk ID3 header and footer bytes spread over the target
	 * duration; e.g. 500 header bytes with a 10000 ms target add 500*8*1000/10000 = 400 bits per
	 * second.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(listLock)
		{
			long calculatedBitrate = videoBitrate.getBitrate();
			
			// A target of zero or less skips the ID3 share instead of dividing by it.
			if (chunkDurationTarget > 0)
			{
				calculatedBitrate += ((id3FramesHeader.getSize()*8L*1000L)/chunkDurationTarget);
				calculatedBitrate += ((id3FramesFooter.getSize()*8L*1000L)/chunkDurationTarget);
			}
			
			return calculatedBitrate;
		}
	}
	
	/**
	 * Same computation for the audio-only rendition, using its own bitrate and ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized(listLock)
		{
			long calculatedBitrate = audioBitrate.getBitrate();
		
			if (chunkDurationTarget > 0)
			{
				calculatedBitrate += ((id3FramesHeaderAudio.getSize()*8L*1000L)/chunkDurationTarget);
				calculatedBitrate += ((id3FramesFooterAudio.getSize()*8L*1000L)/chunkDurationTarget);
			}
			
			return calculatedBitrate;
		}
	}
	
	/**
	 * Returns the live frame sets rather than copies, so frames added by callers appear in every
	 * following chunk and in the bitrate estimates.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * The packet handler keeps the writer it was given, so a new writer takes effect only after
	 * configurePacketHandler runs again, as in internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return dataEventsEnabled;
	}

	/**
	 * Changes only this class's checks directly; the packet handler and packetizers keep the value
	 * they were given until they are configured again.
	 */
	public void setEnableDataEvents(boolean dataEventsEnabled)
	{
		this.dataEventsEnabled = dataEventsEnabled;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read by startChunk for each chunk, so a change applies from the next chunk on.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
