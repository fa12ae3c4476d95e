/*
 * Keeps one stream's DVR recording: it turns groups of video, audio and data packets into chunk
 * files, records them in a manifest, and reads chunks back for playback. init builds the pieces in
 * a fixed order: properties, then the subclass storage and purge controller, the packet converter,
 * the chunker, the manifest and finally the DvrTimeMapper. storeChunks needs all of them, because
 * it calls the time mapper without a null check. While recording, storeChunks checks each group,
 * maps packet timecodes onto a continuous DVR timeline, writes chunk artifacts through the file
 * system and passes the new manifest entries to the dvr manager. Chunk reads try the memory cache
 * first, then the subclass store, then an optional media cache, then repeater origins. Recording
 * flags, expected packet times and the manifest are shared state, and most reads and writes of
 * them happen inside the store's own monitor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore {
	/**
	 * Class handed to WMSLoggerFactory for every log call in this store.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

	// log properties
	private boolean logRecordingState=false;
	/**
	 * These two flags and logRecordingState start off and are replaced in initProperties.
	 * logChunkRetrieval turns on a log line for each chunk retrieval and each source that supplies
	 * a chunk. logFailedRetrievals turns on the dump written when no source has the chunk.
	 */
	private boolean logChunkRetrieval=false;
	private boolean logFailedRetrievals=false;

	/**
	 * Set in initPacketConverter. Every store method checks it for null first, so a null converter
	 * makes each store attempt fail with a warning instead of throwing.
	 */
	protected IDvrPacketConverter packetConverter = null;
	/**
	 * Created as the last step of init. resetTimeMap treats null as "not initialised yet" and does
	 * nothing.
	 */
	private DvrTimeMapper timeMapper;
	/**
	 * Milliseconds of allowed difference between audio and video start timecodes, and of audio
	 * duration over video duration, before storeChunks rejects a group.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * 2*1*60000 = 120000 ms. A channel whose chunk is longer than this is rejected. initProperties
	 * uses the same number as its default.
	 */
	protected int allowableMaximumChunkDuration = 2*1 * 60000; 
	/**
	 * Detail logging for rejected and accepted chunks is limited by the max counts. A max of 0
	 * means no limit, because the checks allow logging when the max equals zero.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * When a channel's timecode differs from the expected next timecode by more than this many ms,
	 * storeChunks re-anchors the time map.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * Checked only inside the reset branch, so a notification needs the gap to be larger than both
	 * this value and packetDeltaToTriggerTimeReset.
	 */
	protected int packetDeltaToNotify = 200;
	/**
	 * Default 60*60*30 = 108000 seconds (30 hours). initProperties can replace it from properties.
	 */
	protected long maxRecordingLengthSeconds = 60 * 60 * 30;
	/**
	 * Optional. It is created in initProperties only when a class name is configured. When
	 * present, determineUtcTimes lets it pick the base UTC time.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	/**
	 * Properties set on this store before init are merged over the manager's properties in
	 * initProperties, so they win on clashes.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Default of 600 seconds. DvrArtifactChunker uses it to group chunk files into containers.
	 */
	protected int chunkGroupingSeconds = 10 * 60;

	/**
	 * initProperties replaces this with the configured class name, or empty when none is set.
	 * initChunkCaching then passes it to DvrMemoryCacheFactory.
	 */
	protected String chunkMemoryCacheClass=Base64.indexOf(15*29,"");
	protected String purgeControlClass=Base64.indexOf(46+12,"");
	/**
	 * purgeController is set by the subclass in initPurgeController, and changeCurrentTime allows
	 * it to be null. fileSystem comes from initializeStorageSystem, and createChunkArtifact uses
	 * it without a null check.
	 */
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	/**
	 * Recording state. storeChunks and storeOnMetadata write only when canRecord and isRecording
	 * are true and isRecordingPaused is false. isLive follows start and stop recording.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;

	protected boolean isManifestLoaded = false;
	protected String contextString = "";
	/**
	 * Add, remove and snapshot all synchronize on this list. Notifications then iterate over a
	 * copy, so a listener can register or unregister from inside a callback.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Timecode each channel is expected to start at next: the previous start plus the previous
	 * duration. The value -1 means no chunk has been seen yet, which forces a time-map reset in
	 * storeChunks. resetTimeMap does not clear these fields.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	/**
	 * The memory cache may be null if the factory returns none, so every use of it checks first.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin used to list repeater and media-cache URLs. It comes from the application DVR
	 * context, or from the application instance when the context's value is null or empty.
	 */
	protected String repeaterChunkOriginUrl;

	/**
	 * Each of these makes its warning appear only once per store. Each is shared between the "no
	 * URLs" warning and the "all URLs failed" warning of its retrieval path.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;

	/**
	 * Despite the name, when this is true and audio is present, determineUtcTimes uses the audio
	 * UTC time as the base and derives the video and data times from it. Otherwise video is the
	 * base.
	 */
	private boolean useVideoAsBase = true;
	/**
	 * When true, the base UTC time is read from the first DvrAMFPacket in the holder instead of
	 * from the holder's own UTC timecode.
	 */
	private boolean useAmfUtcTime = false;

	/**
	 * Gates the media-cache step of retrieveChunk and retrieveChunkFromMediaCache itself.
	 */
	private boolean mediaCacheEnabled = false;

	/**
	 * Reader implementation class passed to RandomAccessReaderFactory during media-cache
	 * retrieval. A property can override it.
	 */
	private String randomAccessReaderClass = Base64.indexOf(168,"");

	/**
	 * These stay at their defaults unless the matching protection property is on. In that case
	 * initProperties builds a new value with 8 random characters, so it differs on each init.
	 */
	String cupertinoMediaName = Base64.indexOf(7*31,"");
	String smoothRandomString = "";
	String sanJoseRandomString = "";

	/**
	 * Starts from the manager's storage window and can be replaced by a property. The public
	 * setter can change it later.
	 */
	protected int dvrWindowSeconds=0;

	/**
	 * Only stores the manager and name. init must be called before the store can record or read
	 * chunks.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) {
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Runs under the store's monitor, the same lock storeChunks, reset, purge and chunk reads use,
	 * so none of them can see a half-built store.
	 */
	public void init() {

		synchronized (this) {
			// Used as the prefix in every log line this store writes.
			contextString = dvrManager.getContextStr() + ""+streamName;
			logState(JSON.split("", 1485));

			// Properties must come first, because chunkGroupingSeconds, the cache class name and
			// the UTC delegate are read here and used by the later steps.
			initProperties();

			initializeStorageSystem();

			initChunkCaching();

			initPacketConverter();

			initPurgeController();

			// Built after initProperties so that it gets the configured grouping length.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			// your derived class must have a way to instantiate the correct manifest
			createManifest();

			// createManifest must run before this line. Otherwise the mapper starts at 0. For
			// example, a loaded manifest with video at 5000 and audio at 4800 gives a mapper that
			// continues from 5000.
			long nextDvrTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTime);
		}

	}

	protected abstract void initializeStorageSystem();
	protected abstract void initPurgeController();

	protected void initPacketConverter() {
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching() {
		chunkCache = DvrMemoryCacheFactory.createInstance(this,chunkMemoryCacheClass);
	}

	/**
	 * Merges the properties, then reads every tunable with the literal number or the current field
	 * value as its default. It also resolves the repeater origin and creates the protection
	 * strings.
	 */
	protected void initProperties() {

		DvrApplicationContext appContext = getApplicationContext();

		// locally set properties take precedence over the manager's properties
		WMSProperties ctxProps = new WMSProperties();
		// The local copy is saved, the map is filled with the manager's values, and the local copy
		// is added back on top. For example, manager X=1 and local X=2 end as X=2, while a
		// manager-only Y survives.
		ctxProps.putAll(properties);
		properties.clear();
		properties.putAll(dvrManager.getProperties()); 
		properties.putAll(ctxProps); 

		// Each getProperty call falls back to the given default when the key is missing. A missing
		// key therefore leaves the constructor-time value in place.
		chunkGroupingSeconds = properties.getPropertyInt(JSON.split("", 3), 10 * 60);
		allowableAVPacketDelta = properties.getPropertyInt(Base64.indexOf(-50,""), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.indexOf(203/59,""), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.split("", -62), 200);
		packetDeltaToNotify = properties.getPropertyInt(Base64.indexOf(570/135,""), 200);
		maxInvalidChunksLogged = properties.getPropertyInt(JSON.split("", 227), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.indexOf(-8,""), logInvalidChunkDetails);
		// When detail logging is on and a name filter is set, logging stays on only for streams
		// whose base name matches. An empty filter keeps it on for every stream.
		String invalidChunkStreamNameMatchStr = properties.getPropertyStr(JSON.split("", -42), null);
		if(logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunkStreamNameMatchStr))
			logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),invalidChunkStreamNameMatchStr);

		maxValidChunksLogged = properties.getPropertyInt(JSON.split("", 483), 10);
		logValidChunkDetails = properties.getPropertyBoolean(Base64.indexOf(10,""), logValidChunkDetails);
		String validChunkStreamNameMatchStr = properties.getPropertyStr(JSON.split("", 275), null);
		if(logValidChunkDetails && !StringUtils.isEmpty(validChunkStreamNameMatchStr))
			logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),validChunkStreamNameMatchStr);

		// Null or empty falls back to the application instance's repeater origin.
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if(repeaterChunkOriginUrl==null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl(); 

		// Read here because initChunkCaching, which runs after initProperties, passes it to the
		// cache factory. An empty default is passed through unchanged.
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.indexOf(55*45,""), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.indexOf(89+78,""), "");
		useVideoAsBase = properties.getPropertyBoolean(Base64.indexOf(-14,""), useVideoAsBase); 
		useAmfUtcTime = properties.getPropertyBoolean(Base64.indexOf(505/84,""), useAmfUtcTime);
		String utcDelegateClass = properties.getPropertyStr(Base64.indexOf(187/37,""), "");
		// The delegate exists only when a class name is configured. Otherwise utcDelegate stays
		// null and determineUtcTimes keeps its own base.
		if(!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this,utcDelegateClass);
		mediaCacheEnabled = properties.getPropertyBoolean(Base64.indexOf(-57,""), mediaCacheEnabled);
		randomAccessReaderClass = properties.getPropertyStr(JSON.split("", 5), randomAccessReaderClass);

		logRecordingState = properties.getPropertyBoolean(JSON.split("", 1189), logRecordingState);
		logChunkRetrieval = properties.getPropertyBoolean(Base64.indexOf(33*33,""), logChunkRetrieval);
		logFailedRetrievals = properties.getPropertyBoolean(Base64.indexOf(39,""), logFailedRetrievals);

		// The manager's window is the default, and a property can override it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(Base64.indexOf(-30,""), dvrWindowSeconds);


		maxRecordingLengthSeconds = properties.getPropertyLong(JSON.split("", 555), maxRecordingLengthSeconds);

		// cupertino protections
		boolean cupertinoProtected = properties.getPropertyBoolean(Base64.indexOf(49*25,""), false);
		// Two properties control each protection: the second defaults to the first, so setting
		// either one to true turns the protection on.
		boolean cupertinoProtection = properties.getPropertyBoolean(Base64.indexOf(214,""), cupertinoProtected);
		// The new name gets 8 random characters, so it changes on every init.
		if(cupertinoProtection)
			cupertinoMediaName = JSON.split("", 124)+HTTPStreamerUtils.getRandomString(8);

		// smooth protections
		boolean smoothProtected = properties.getPropertyBoolean(JSON.split("", 357), false);
		boolean smoothProtection = properties.getPropertyBoolean(Base64.indexOf(1322/191,""), smoothProtected);
		if(smoothProtection)
			smoothRandomString = Base64.indexOf(49+59,"")+HTTPStreamerUtils.getRandomString(8)+"";

		// san jose protection
		boolean sanJoseProtected = properties.getPropertyBoolean(JSON.split("", 135), false);
		boolean sanJoseProtection = properties.getPropertyBoolean(JSON.split("", 171), sanJoseProtected);
		if(sanJoseProtection)
			sanJoseRandomString = Base64.indexOf(32,"")+HTTPStreamerUtils.getRandomString(8);

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Logged only when some origin is known, after the fallback above.
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.indexOf(7+99,""),
					JSON.split("", 1287), getContextStr(), repeaterChunkOriginUrl));


		// The summary list is built only when info logging is enabled, so the formatting work is
		// skipped otherwise.
		if (logger.isInfoEnabled()) {
			List<String> output = new ArrayList<String>(); 
			output.add(String.format(Base64.indexOf(4,""), Base64.indexOf(-11,""), dvrWindowSeconds));
			output.add(String.format(JSON.split("", 1815), Base64.indexOf(155,""), chunkGroupingSeconds));
			output.add(String.format(JSON.split("", 483), JSON.split("", 11), allowableAVPacketDelta));
			output.add(String.format(Base64.indexOf(97,""), Base64.indexOf(23,""), packetDeltaToTriggerTimeReset));
			output.add(String.format(Base64.indexOf(24,""), JSON.split("", 1827), packetDeltaToNotify));
			if (cupertinoProtection)
				output.add(String.format(JSON.split("", 37), cupertinoMediaName));
			if (smoothProtection)
				output.add(String.format(JSON.split("", 112), smoothRandomString));
			if (sanJoseProtection)
				output.add(String.format(Base64.indexOf(61,""), sanJoseRandomString));

			logger.info(String.format(Base64.indexOf(15 - 21,""),
					Base64.indexOf(5+41,""), getContextStr(), output));
		}
	}

	/**
	 * Returns true when matchStr is empty or equals contextName exactly. Otherwise it returns the
	 * result of a full regex match. An invalid pattern or a null contextName throws inside the try
	 * and gives false.
	 */
	private final boolean streamNameMatches(String contextName,String matchStr) {
		if(StringUtils.isEmpty(matchStr))
			return true;
		if(matchStr.equals(contextName))
			return true;
		try{
			if(!contextName.matches(matchStr))
				return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Without an application instance, returns a context built from null rather than null, so
	 * initProperties can call it without a check.
	 */
	private final DvrApplicationContext getApplicationContext() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) 
			return new DvrApplicationContext(null);
		else
			return appInstance.getDvrApplicationContext();
	}

	/**
	 * Does nothing in the base class.
	 */
	public void shutdown() {
	}	


	/**
	 * Returns the larger of the DVR times of channel 8 (read as video) and channel 9 (read as
	 * audio). A missing manifest or channel counts as 0. For example, no video channel and audio
	 * at 12000 gives 12000.
	 */
	protected long getNextDvrTimeFromManifest() {
		long videoTime = 0;
		long audioTime = 0;
		long dvrTimeFromManifest = 0;
		if (manifest != null) {
			DvrChannelManifest videoChannelManifest = manifest.getManifestChannel(8);
			if (videoChannelManifest != null)
				videoTime = videoChannelManifest.getDvrTime();

			DvrChannelManifest audioChannelManifest = manifest.getManifestChannel(9);
			if (audioChannelManifest != null)
				audioTime = audioChannelManifest.getDvrTime();
		}

		dvrTimeFromManifest = audioTime;
		if (videoTime > audioTime)
			dvrTimeFromManifest = videoTime;

		return dvrTimeFromManifest;
	}

	public abstract void createManifest();

	/**
	 * Removes every match of a fixed regex from the name. A null name throws.
	 */
	protected String normalizeStreamName(String sn)
	{
		return sn.replaceAll(JSON.split("", 1755), "");
	}

	/**
	 * These four delegate to the manifest and report false until createManifest has produced one.
	 */
	public boolean hasVideo() {
		if (manifest != null)
			return manifest.hasVideo();
		return false;
	}

	public boolean hasAudio() {
		if (manifest != null)
			return manifest.hasAudio();
		return false;
	}

	public boolean hasData() {
		if (manifest != null)
			return manifest.hasData();
		return false;
	}	

	public boolean hasOnMetadata() {
		if (manifest != null)
			return manifest.hasOnMetadata();
		return false;
	}

	public boolean canRecord() {
		return canRecord;
	}

	/**
	 * Changes nothing while recording is active. It still logs state either way. It calls
	 * refreshManifest, so the manifest must exist, which means init must have run.
	 */
	public void setCanRecord(boolean value) {

		if (!isRecording()) { // can't set this while recording is active
			canRecord = value;
			manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.indexOf(3,""), Base64.indexOf(39,""), getContextStr()));
		}

		logState(Base64.indexOf(371,""));
	}

	public boolean canPlay() {
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even while recording. It refreshes the manifest, which
	 * therefore must not be null.
	 */
	public void setCanPlay(boolean value) {
		canPlay = value;
		manifest.refreshManifest();
		logState(JSON.split("", 94));
	}

	public boolean hasEncryption() {
		return hasEncryption;
	}

	public void setHasEncryption(boolean value) {	
		hasEncryption = value;
		manifest.refreshManifest();
		logState(JSON.split("", 3));		
	}

	public boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public boolean isLive() {
		return isLive;
	}

	public boolean isLoaded() {
		return isManifestLoaded;		
	}

	/**
	 * Succeeds only if recording is allowed and not already running. There is a separate warning
	 * for each refusal. It does not clear isRecordingPaused, so a store paused before start stays
	 * paused.
	 */
	public boolean startRecording() {
		boolean result = false;
		if (canRecord() && !isRecording()) {
			isRecording = true;
			isLive = true;
			notifyStateChange();
			result = true;
		} else if(!canRecord()) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 989), JSON.split("", 31), getContextStr()));
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 5), Base64.indexOf(387,""), getContextStr()));
		}

		logState(JSON.split("", 41));
		return result;
	}

	/**
	 * Sends the manager a snapshot of all five flags, keyed by stream name. Called after each
	 * successful state change.
	 */
	private final void notifyStateChange() {
		// need to callback state change to dvrmanager
		DvrStreamStoreState ss = new DvrStreamStoreState(isRecording,isRecordingPaused,isLive,canRecord,canPlay);
		dvrManager.stateChange(streamName,ss);		
	}

	/**
	 * Does not require isRecording. On success it re-anchors the time mapper at the manifest's
	 * latest DVR time through resetTimeMap.
	 */
	public boolean pauseRecording() {
		boolean result = false;

		if (!isRecordingPaused()) {
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-19,""), JSON.split("", 703), getContextStr()));
		}

		logState(Base64.indexOf(1665,""));
		return result;
	}

	/**
	 * Only clears the flag and notifies. The time map is left as pauseRecording set it.
	 */
	public boolean resumeRecording() {
		boolean result = false;
		if (isRecordingPaused()) {
			isRecordingPaused = false;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(4,""), Base64.indexOf(11+18,""), getContextStr()));
		}

		logState(Base64.indexOf(171,""));
		return result;
	}

	/**
	 * Also clears the paused flag, so the next startRecording begins unpaused.
	 */
	public boolean stopRecording() {
		boolean result = false;
		if (isRecording()) {
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			result = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-68,""), Base64.indexOf(5,""), getContextStr()));
		}

		logState(Base64.indexOf(184,""));
		return result;
	}

	public void start() {

	}

	/**
	 * Takes the store's monitor so the re-anchor cannot interleave with storeChunks.
	 */
	public void reset() {

		synchronized (this) {
			resetTimeMap();
		}
	}

	/**
	 * Checks one group of channel packets, maps it onto DVR time, writes a chunk for each present
	 * channel (null holder means absent), and returns their positions. The result keeps index -1
	 * when recording is inactive, the group is invalid, a mapped time is negative, or no channel
	 * entry is stored.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets) {

		int index = -1;
		boolean invalidChunkDetected = false;
		boolean resetTimeMap = false;
		boolean triggerNotification = false;
		long vTimeReset = 0;
		long aTimeReset = 0;
		long dvrTimeReset = 0;
		long packetTimeReset = 0;
		long utcTimeReset = 0;
		TimeMapRecord vrec = null;

		List<DvrManifestEntry> manifestentries = new ArrayList<DvrManifestEntry>();
		DvrChunkStorageInfo storageInfo = new DvrChunkStorageInfo();
		// Stays -1 until at least one channel entry is stored.
		storageInfo.index = -1;

		if (canRecord() && isRecording() && !isRecordingPaused()) {
			// Tracks the latest start among the stored entries. If none is stored it stays -1, and
			// changeCurrentTime then refuses it as a backwards move whenever the purge
			// controller's time is at or above 0.
			long maxDvrTime = -1;

			// The manifest, time mapper and expected-time fields are read and changed together
			// under this lock. The manager call further down is made after the lock is released.
			synchronized (this) {

				long aPacketTimecode = 0;
				long vPacketTimecode = 0;
				long dPacketTimecode = 0;
				boolean hasVideo = false;
				boolean hasAudio = false;
				boolean hasData = false;

				if(aPackets!=null)
				{
					hasAudio = true;
					aPacketTimecode = aPackets.getPacketTimecode();
				}

				if(vPackets!=null)
				{
					hasVideo = true;
					vPacketTimecode = vPackets.getPacketTimecode();
				}

				if(dPackets!=null){
					hasData = true;
					dPacketTimecode = dPackets.getPacketTimecode();
				}

				// UTC times are derived before validation. The checks that follow run in full, so
				// every problem is warned about. Each present channel needs a duration in the
				// range 1..allowableMaximumChunkDuration, so 0 or 130000 against the default
				// 120000 fails.
				DvrRelatedTimecodes relatedTimecodes = determineUtcTimes(aPackets,vPackets,dPackets);

				// validate the chunk
				if(hasVideo && vDuration<=0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 1219), Base64.indexOf(731,""), getContextStr(), vDuration));
					invalidChunkDetected = true;
				}
				if(hasAudio && aDuration<=0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(56,""), Base64.indexOf(319,""), getContextStr(), aDuration));
					invalidChunkDetected = true;
				}

				if(hasVideo && vDuration>allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(4,""), JSON.split("", -38), getContextStr(), vDuration, allowableMaximumChunkDuration));
					invalidChunkDetected = true;
				}
				if(hasAudio && aDuration>allowableMaximumChunkDuration)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 8), JSON.split("", 4), getContextStr(), aDuration, allowableMaximumChunkDuration));
					invalidChunkDetected = true;
				}

				// Two-channel sync checks. First, start timecodes more than allowableAVPacketDelta
				// apart fail. Otherwise, audio longer than video by more than the delta fails. For
				// example, a=10000 and v=9500 with durations 4000 and 1500 pass the 500 ms start
				// gap but fail on 2500 > 2000.
				if(hasAudio && hasVideo)
				{
					long packetTimeDelta = Math.abs(aPacketTimecode - vPacketTimecode);
					if(packetTimeDelta>allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -34), JSON.split("", -115), getContextStr(), packetTimeDelta, allowableAVPacketDelta, aPacketTimecode, vPacketTimecode));
						invalidChunkDetected = true;
					}else{
						// The difference is signed, so video longer than audio by any amount
						// passes this check.
						long avDurDelta = aDuration-vDuration;
						if(avDurDelta>allowableAVPacketDelta)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(465,""), JSON.split("", -6), getContextStr(), avDurDelta, allowableAVPacketDelta, aDuration, vDuration));
							invalidChunkDetected = true;
						}
					}
				}

				// A rejected group changes nothing: the expected times and the time map are not
				// touched, and a fresh DvrChunkStorageInfo with -1 is returned.
				if(invalidChunkDetected)
				{
					if(logInvalidChunkDetails && (numInvalidChunksLogged<maxInvalidChunksLogged || maxInvalidChunksLogged==0)){
						numInvalidChunksLogged++;
						logChunk(Level.WARN,Base64.indexOf(-59,""), vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
					}
					return new DvrChunkStorageInfo(-1L);
				}else{
					if(logValidChunkDetails && (numValidChunksLogged<maxValidChunksLogged || maxValidChunksLogged==0)){
						numValidChunksLogged++;
						logChunk(Level.INFO,Base64.indexOf(55 * 21,""), vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
					}
				}


				// A channel's first chunk forces both a reset and a notification. After that, a
				// gap from the expected timecode decides. For example, expected 10000 and actual
				// 10350 with both thresholds at 200 resets and notifies. With packetDeltaToNotify
				// at 500 it resets silently.
				if (hasVideo) {
					if (vNextExpectedPacketTime == -1) {
						resetTimeMap = true;
						triggerNotification = true;
					} else {
						long packetTimeDelta = Math.abs(vNextExpectedPacketTime - vPacketTimecode);
						if (packetTimeDelta > packetDeltaToTriggerTimeReset) {
							resetTimeMap = true;
							if (packetTimeDelta > packetDeltaToNotify)
								triggerNotification = true;
						}
					}
				}

				if (hasAudio) {
					if (aNextExpectedPacketTime == -1) {
						resetTimeMap = true;
						triggerNotification = true;
					} else {
						long packetTimeDelta = Math.abs(aNextExpectedPacketTime - aPacketTimecode);
						if (packetTimeDelta > packetDeltaToTriggerTimeReset) {
							resetTimeMap = true;
							if (packetTimeDelta > packetDeltaToNotify)
								triggerNotification = true;
						}
					}
				}

				// One index is taken for the whole group. The video, audio and data entries and
				// any time-map entry all share it.
				index = manifest.getNextChunkIndex();

				// The new anchor is the manifest's latest DVR time, so playback time continues
				// from where the recording left off instead of jumping to the packet clock.
				if (resetTimeMap) {
					long nextDvrTime = getNextDvrTimeFromManifest();	// must read the last time from the manifest 

					// The channel with the smaller timecode becomes the anchor, so both channels'
					// start timecodes are at or after it. When only one channel is present, that
					// channel is the anchor.
					boolean useAudio = false;

					// choose the channel leading with minimum packet time
					if(hasAudio && hasVideo)
						useAudio = aPacketTimecode<vPacketTimecode;
					else if(hasVideo)
						useAudio = false;
					else if(hasAudio)
						useAudio = true;

					// The old mapping is captured before setMapping replaces it. It is logged here
					// and later sent in the time-reset notification.
					packetTimeReset = timeMapper.getPacketTime();
					dvrTimeReset = timeMapper.getDvrTime();
					long packetTimecode = vPacketTimecode;
					long utcTime = relatedTimecodes.v;
					if(useAudio){
						utcTime = relatedTimecodes.a;
						packetTimecode = aPacketTimecode;
					}

					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 6), JSON.split("", 22), getContextStr(), dvrTimeReset, packetTimeReset, nextDvrTime, packetTimecode, utcTime));
					timeMapper.setMapping(nextDvrTime, packetTimecode);
					// The new mapping is also written to the manifest as a time-map entry, under
					// the next time-map index and the group's chunk index.
					TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, packetTimecode, utcTime);

					DvrManifestTimeMapEntry mapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), index, nextDvrTime, packetTimecode, utcTime, timeMapRecord); 
					manifestentries.add(mapEntry);
				}

				long vDvrTime = -1;
				long aDvrTime = -1;
				long dDvrTime = -1;

				// Maps the timecode through the possibly new anchor and records the expected next
				// timecode. This happens before the negative check, so a group rejected here has
				// still moved the expected times.
				if (hasVideo) {
					vDvrTime = timeMapper.getDvrTime(vPacketTimecode); // video time
					vNextExpectedPacketTime = vPacketTimecode + vDuration;

					// A negative DVR time, a timecode before the anchor, ends the call. The
					// collected entries, including a new time-map entry, are then dropped and
					// never reach the manager.
					if (vDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 20), JSON.split("", 675), getContextStr(), vDvrTime));
						return new DvrChunkStorageInfo(-1L);
					}
				}
				if (hasAudio) {
					aNextExpectedPacketTime = aPacketTimecode + aDuration;
					aDvrTime = timeMapper.getDvrTime(aPacketTimecode); 
					if (aDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 63), Base64.indexOf(-113,""), getContextStr(), aDvrTime));
						return new DvrChunkStorageInfo(-1L);
					}
				}
				if (hasData) {
					dDvrTime = timeMapper.getDvrTime(dPacketTimecode);
					if (dDvrTime < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 84), Base64.indexOf(-12,""), getContextStr(), dDvrTime));
						return new DvrChunkStorageInfo(-1L);
					}
				}

				// check proposed manifest codec entries to see if this group dictates a change
				MediaCodecInfoVideo vc = null;
				// A codec entry is recorded when the manifest has none covering this DVR time, or
				// when a channel's codec differs from the one stored there. vc and ac stay null
				// for an absent channel or codec info of another kind.
				MediaCodecInfoAudio ac = null;
				boolean recordCodec = false;
				if(hasVideo && vPackets!=null) 
				{
					IMediaCodecInfo video = vPackets.getCodecInfo();
					if(video!=null && video instanceof MediaCodecInfoVideo) {
						vc = (MediaCodecInfoVideo) video;
						DvrManifestCodecEntry centry = manifest.getCodecEntryForTime(vDvrTime);
						if(centry==null)
							recordCodec = true;
						else {							
							if(centry instanceof DvrManifestCodecEntry) {
								DvrManifestCodecEntry ccentry = (DvrManifestCodecEntry)centry;
								if(!vc.equals(ccentry.getVideoCodec()))
									recordCodec = true;
							}
						}
					}

					// An entry is stored only for a non-empty holder that the converter can turn
					// into a chunk. storageInfo fields are filled only on success.
					DvrManifestEntry vEntry = storeVideoChunk(index, vDvrTime, vPacketTimecode, relatedTimecodes.v, vDuration, vPackets);
					if (vEntry != null) {
						manifestentries.add(vEntry);

						storageInfo.index = index;
						storageInfo.vDvrStartTime = vDvrTime;
						storageInfo.vPacketTime = vPacketTimecode;
						storageInfo.vUtcTime = relatedTimecodes.v;
						maxDvrTime = maxStartTime(maxDvrTime, vEntry);
					}
				}
				if (hasAudio && aPackets!=null) 	
				{
					IMediaCodecInfo audio = aPackets.getCodecInfo();
					if(audio!=null && audio instanceof MediaCodecInfoAudio)	{
						ac = (MediaCodecInfoAudio) audio;
						DvrManifestCodecEntry centry = manifest.getCodecEntryForTime(aDvrTime);
						if(centry==null)
							recordCodec = true;
						else {
							if(centry instanceof DvrManifestCodecEntry) {
								DvrManifestCodecEntry ccentry = (DvrManifestCodecEntry)centry;
								if(!ac.equals(ccentry.getAudioCodec()))
									recordCodec = true;
							}
						}
					}

					DvrManifestEntry aEntry = storeAudioChunk(index, aDvrTime, aPacketTimecode, relatedTimecodes.a, aDuration, aPackets);
					if (aEntry != null) {
						manifestentries.add(aEntry);
						storageInfo.index = index;
						storageInfo.aDvrStartTime = aDvrTime;
						storageInfo.aPacketTime = aPacketTimecode;
						storageInfo.aUtcTime = relatedTimecodes.a;
						maxDvrTime = maxStartTime(maxDvrTime, aEntry);
					}
				}

				// add the new codec
				if(recordCodec) {
					// The codec entry starts at the earlier of the two channels when both are
					// present. Otherwise it uses whichever channel is present.
					long startDvrTime = vDvrTime;
					long packetTimecode = vPacketTimecode;
					long utcTime = relatedTimecodes.v;
					if(hasAudio && hasVideo) {
						startDvrTime = Math.min(aDvrTime, vDvrTime);
						packetTimecode = Math.min(aPacketTimecode,vPacketTimecode);
						utcTime = Math.min(relatedTimecodes.a,relatedTimecodes.v);
					}else if(hasAudio) {
						startDvrTime = aDvrTime;
						packetTimecode = aPacketTimecode;
						utcTime = relatedTimecodes.a;
					}
					DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(),
							startDvrTime, packetTimecode, utcTime, ac,vc);
					if(codecEntry!=null)
						manifestentries.add(codecEntry);
				}

				if (hasData) {

					// The data chunk takes the video duration when it is positive, otherwise the
					// audio duration, and only then its own. For example, vDuration 2000 with
					// dDuration 0 stores 2000.
					int dDur = dDuration;
					if (hasVideo && vDuration > 0)
						dDur = vDuration;
					else if (hasAudio && aDuration > 0)
						dDur = aDuration;

					DvrManifestEntry dEntry = storeDataChunk(index, dDvrTime, dPacketTimecode, relatedTimecodes.d, dDur, dPackets);
					if (dEntry != null) {
						manifestentries.add(dEntry);
						storageInfo.index = index;
						storageInfo.dDvrStartTime = dDvrTime;
						storageInfo.dPacketTime = dPacketTimecode;
						storageInfo.dUtcTime = relatedTimecodes.d;
						maxDvrTime = maxStartTime(maxDvrTime, dEntry);
					}
				}

				// Moves the purge controller's current time forward to the latest stored start.
				changeCurrentTime(maxDvrTime);
			}

			// All entries of the group, time map, chunks and codec, go to the manager in one call,
			// outside the store lock.
			dvrManager.addManifestEntries(streamName, manifestentries);

			// The notification carries the DVR and packet times of the mapping that was in force
			// before this reset.
			if (triggerNotification) {
				dvrManager.notifyTimeReset(this, dvrTimeReset, packetTimeReset, vrec);
			}

			// Hook that runs after each stored group. It does nothing in the base class.
			stopIfMaximumRecordingReached();

		} else {
			// Logs the video timecode, or -1 when there is no video, and the duration of the group
			// that was dropped.
			long vPacketTimecode = vPackets != null ? vPackets.getPacketTimecode() : -1L;
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(103-68,""), JSON.split("", 98) ,getContextStr(), vPacketTimecode, vDuration));
			logState(Base64.indexOf(37-32,""));
			return new DvrChunkStorageInfo(-1L);
		}

		return storageInfo;
	}

	protected void stopIfMaximumRecordingReached() {
	}

	/**
	 * Builds per-channel UTC times from one base. It picks audio or video as the base channel,
	 * optionally from the first AMF packet, then lets the delegate override it. The other channels
	 * are offset by their packet timecode difference. Channels not set stay -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPackets, DvrPacketHolder vPackets, DvrPacketHolder dPackets) {

		long aUtcTc = -1;
		long vUtcTc = -1;

		long aFUtcTc = -1;
		long vFUtcTc = -1;

		long aPacketTimecode = 0;
		long vPacketTimecode = 0;
		long dPacketTimecode = 0;

		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		if(aPackets!=null)
		{
			hasAudio = true;
			aPacketTimecode = aPackets.getPacketTimecode();
			aUtcTc = aPackets.getUtcTimecode();
			aFUtcTc = getFirstPacketUtcTime(aPackets);
		}

		if(vPackets!=null)
		{
			hasVideo = true;
			vPacketTimecode = vPackets.getPacketTimecode();
			vUtcTc = vPackets.getUtcTimecode();
			vFUtcTc = getFirstPacketUtcTime(vPackets);
		}

		if(dPackets!=null)
		{
			hasData = true;
			dPacketTimecode = dPackets.getPacketTimecode();
		}

		// Starts from each holder's own UTC timecode, with data at -1. The base branch below then
		// overwrites these.
		DvrRelatedTimecodes rtc = new DvrRelatedTimecodes(aUtcTc,vUtcTc,-1);

		long utcTc =  aUtcTc;

		// With audio as the base and useAmfUtcTime on, the first packet's UTC is used. A holder
		// whose first packet is not a DvrAMFPacket then gives -1.
		if(hasAudio && useVideoAsBase) {
			utcTc = aUtcTc;
			if(useAmfUtcTime)
				utcTc = aFUtcTc;
		}else{
			utcTc = vUtcTc;
			if(useAmfUtcTime)
				utcTc = vFUtcTc;
		}

		// The delegate receives every candidate, including the first packets, and its result
		// replaces the chosen base.
		if(utcDelegate!=null)
			utcTc = utcDelegate.determineUtcTime(utcTc,
					aUtcTc,aFUtcTc,DvrPacketHolder.getFirstPacket(aPackets),
					vUtcTc,vFUtcTc,DvrPacketHolder.getFirstPacket(vPackets));

		// Offsets follow packet timecodes. For example, audio base UTC 1000000, audio timecode
		// 5000 and video timecode 5040 give video UTC 1000040.
		if(hasAudio && useVideoAsBase) {
			rtc.a = utcTc;
			if(hasVideo)
				rtc.v = utcTc+(vPacketTimecode-aPacketTimecode);
			if(hasData)
				rtc.d = utcTc+(dPacketTimecode-aPacketTimecode);
		}else{
			rtc.v = utcTc;
			if(hasAudio)
				rtc.a = utcTc+(aPacketTimecode-vPacketTimecode);
			if(hasData)
				rtc.d = utcTc+(dPacketTimecode-vPacketTimecode);
		}

		return rtc;
	}

	/**
	 * Returns -1 when the holder has no first packet or the packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder) {
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		if(packet==null)
			return -1;
		else if(packet instanceof DvrAMFPacket)
			return ((DvrAMFPacket)packet).getUtcTime();
		else
			return -1;
	}

	/**
	 * Adds the store's context to the message, then hands the full chunk details to DvrDebugUtils
	 * at the given level.
	 */
	protected void logChunk(Level level, String message, int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int d, DvrPacketHolder dPackets) {
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass),level,String.format(Base64.indexOf(14-48,""), getContextStr(), message), vDuration, vPackets, aDuration, aPackets, d, dPackets);
	}	


	/**
	 * Stores an onMetadata packet at the manifest's current DVR time for channel 9, the channel
	 * read as audio elsewhere in this store. It returns false for a null packet, inactive
	 * recording, a negative DVR time or a failed conversion. It does not take the store monitor.
	 */
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket onMetadataPacket) {
		if (onMetadataPacket == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 4), JSON.split("", 3249) , getContextStr(), packetTimecode));
			return false;
		}

		if (canRecord() && isRecording() && !isRecordingPaused()) {
			long dvrTime = manifest.getDvrTime(9);
			if (dvrTime < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 6), JSON.split("", 174), getContextStr(), dvrTime));
				return false;
			}

			DvrChunk dvrChunk = null;
			if(packetConverter!=null)
				dvrChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTimecode,onMetadataPacket);

			if (dvrChunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 637), Base64.indexOf(506/123,""), getContextStr(), packetTimecode));
				return false;
			}

			// Writes the chunk and sends its manifest entry to the manager right away, separately
			// from storeChunks' batch.
			addOnMetadataChunk(dvrTime, packetTimecode, utcTimecode, dvrChunk, onMetadataPacket);

			return true;
		}

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 53), JSON.split("", 4), getContextStr(), onMetadataPacket.getAbsTimecode()));
		logState(Base64.indexOf(-72,""));
		return false;
	}

	/**
	 * Needs a holder with at least one packet. It converts the holder to a chunk, writes and
	 * caches it through addChunk, and copies the holder's encryption list onto the entry. It
	 * returns null on an empty holder or a failed conversion.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder) {
		String contentType = JSON.split("", 4);
		DvrChunk chunk = null;

		if (packetHolder != null && packetHolder.getPacketCount() > 0) {

			if(packetConverter!=null)
				chunk = packetConverter.createDvrAudioChunk(dvrTime, index, duration, packetHolder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(46,""), Base64.indexOf(2773,""), JSON.split("", 805), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(),dvrTime, packetTimecode, utcTimecode, duration, index, chunk);
			chunkEntry.setEncryptions(packetHolder.getEncryptions());
			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(59+56,""), Base64.indexOf(190/49,""), JSON.split("", 195), getContextStr(), duration));
		}

		return null;
	}

	/**
	 * Same sequence as storeAudioChunk, using the converter's video method.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder) {
		String contentType = JSON.split("", 70);
		DvrChunk chunk = null;

		if (packetHolder != null && packetHolder.getPacketCount() > 0) {

			if(packetConverter!=null)
				chunk = packetConverter.createDvrVideoChunk(dvrTime, index, duration, packetHolder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(2223,""), JSON.split("", 3), Base64.indexOf(66,""), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(),dvrTime, packetTimecode, utcTimecode, duration, index, chunk);
			chunkEntry.setEncryptions(packetHolder.getEncryptions());
			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(78+63,""), Base64.indexOf(6,""), JSON.split("", 1881), getContextStr(), duration));
		}

		return null;
	}

	/**
	 * Same sequence, but rejects a negative duration (0 is accepted) and copies no encryption list
	 * onto the entry.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder) {
		String contentType = Base64.indexOf(-44,"");
		DvrChunk chunk = null;

		if (packetHolder != null && packetHolder.getPacketCount() > 0) {
			if (duration < 0) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(JSON.split("", -101), Base64.indexOf(28,""), JSON.split("", 5), getContextStr(), duration));
				return null;
			}

			if(packetConverter!=null)
				chunk = packetConverter.createDvrDataChunk(dvrTime, index, duration, packetHolder);

			if (chunk == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-32,""), JSON.split("", 8), Base64.indexOf(105,""), getContextStr(), dvrTime, duration));
				return null;
			}

			DvrManifestChunkEntry chunkEntry = addChunk(packetHolder.getType(),dvrTime, packetTimecode, utcTimecode, duration, index, chunk);
			return chunkEntry;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 72), JSON.split("", 56), JSON.split("", 3), getContextStr(), duration));
		}

		return null;
	}

	/**
	 * Listeners hear about the add before the artifact is written and after it is cached. The
	 * entry spans dvrTime to dvrTime+duration, so 60000 with 2000 ends at 62000. If
	 * createChunkArtifact returns null, the entry is still built with a null artifact.
	 */
	protected  DvrManifestChunkEntry addChunk(int type, long dvrTime, long packetTimecode, long utcTimecode, int duration, int index, DvrChunk chunk) {
		notifyPreChunkAdded(this);

		// store the chunk in the recording area
		DvrChunkArtifact chunkArtifact = createChunkArtifact(type,dvrTime, chunk);

		// record the location in the manifest
		DvrManifestChunkEntry videoChunkEntry = new DvrManifestChunkEntry(type, index, dvrTime, dvrTime + duration, packetTimecode, utcTimecode, chunkArtifact);

		if (chunkCache != null)
			chunkCache.addToCache(videoChunkEntry, chunk);

		notifyPostChunkAdded(this);

		return videoChunkEntry;
	}


	/**
	 * Uses type 0 for the file name and takes its index from the manifest's metadata counter, not
	 * the chunk counter. The onMetadata packet's data is stored in the entry.
	 */
	protected void addOnMetadataChunk(long vDvrTime, long packetTimecode, long utcTimecode, DvrChunk dvrChunk, AMFPacket onMetadataPacket) {
		notifyPreChunkAdded(this);

		// store the chunk in the recording area
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0,vDvrTime, dvrChunk);

		int index = manifest.getNextMetadataIndex();

		// record the location in the manifest
		DvrManifestOnMetadataEntry onMetadataEntry = new DvrManifestOnMetadataEntry(index, vDvrTime, packetTimecode, utcTimecode, chunkArtifact, onMetadataPacket.getData());

		List<DvrManifestEntry> manifestentries = new ArrayList<DvrManifestEntry>();
		manifestentries.add(onMetadataEntry);

		dvrManager.addManifestEntries(streamName, manifestentries);

		notifyPostChunkAdded(this);
	}

	/**
	 * The chunker maps the DVR time to a group container, which is created on demand. A failed
	 * creation logs an error and returns null. The chunk name comes from the DVR time and type.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type,long dvrTime, DvrChunk dvrChunk) {

		// determine the target name for the chunk
		String chunkId = chunker.determineChunkGroupIdentifier(dvrTime);
		if (!fileSystem.exists(chunkId)) {
			boolean createDir = fileSystem.createContainer(chunkId);
			if (!createDir) {
				String errStr = String.format(Base64.indexOf(339/51,""), JSON.split("", 4) , getContextStr(), chunkId);
				WMSLoggerFactory.getLogger(loggerClass).error(errStr);
				return null;
			}
		}

		String chunkName = createChunkFileName(type,dvrTime, dvrChunk);
		// A file that already exists at this path is deleted before writing, so storing again at
		// the same DVR time replaces it. A failed delete is only warned about, and the write is
		// still attempted.
		String absChunkPath = chunkId + IDvrFileSystem.separator + chunkName;

		//	remove the chunk name if it already existed
		if (fileSystem.exists(absChunkPath)) {
			boolean removed = fileSystem.delete(absChunkPath);
			if (!removed)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -77), getContextStr(), absChunkPath));
		}

		// A write failure is logged and the path is set to null, and the artifact is still
		// returned.
		try {
			DvrChunkWriterUtils.persistChunk(this,dvrManager.getApplicationInstance(),absChunkPath, dvrChunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(69+92,""), Base64.indexOf(189,""), getContextStr(), absChunkPath), e);
			absChunkPath = null;
		}

		long storageSize = fileSystem.getSize(absChunkPath);

		// The storage size is narrowed to int for the artifact.
		DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(chunkId, chunkName, (int) storageSize);
		return chunkArtifact;
	}

	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds. For example, 3723456 ms
	 * gives 1, 2, 3 and 456. The format string chosen by type gets all four values.
	 */
	private final String createChunkFileName(int type,long dvrTime, DvrChunk dvrChunk) {
		long chunkHours = dvrTime / (60 * 60 * 1000);
		long chunkHHMM = dvrTime % (60 * 60 * 1000);
		long chunkMinutes = chunkHHMM / (60 * 1000);
		long chunkMMSS = chunkHHMM % (60 * 1000);
		long chunkSeconds = chunkMMSS / 1000;
		long msRemainder = chunkMMSS % 1000;

		String contentTypeStr = JSON.split("", -23);
		// Types 0, 8, 9 and 18 each have their own name format. Any other type keeps the default.
		switch(type) {
		case 0:
			contentTypeStr = Base64.indexOf(74,"");
			break;
		case 8:
			contentTypeStr = JSON.split("", 119);
			break;
		case 9:
			contentTypeStr = Base64.indexOf(610/136,"");
			break;
		case 18:
			contentTypeStr = JSON.split("", 56);
			break;
		}

		String chunkName = String.format(contentTypeStr,
				chunkHours,
				chunkMinutes,
				chunkSeconds,
				msRemainder
				);

		return chunkName;		
	}


	/**
	 * Looks up the entry whose time key matches dvrTime exactly. Only chunk entries are fetched.
	 * It returns null without a manifest or a match.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime) {
		DvrChunk retChunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.indexOf(25*21,""), JSON.split("", 4) , getContextStr(), type, dvrTime));
			return null;
		}

		synchronized (this) {
			DvrManifestEntry videoEntry = manifest.getRecordedEntryByTimeKey(type,dvrTime);
			if (videoEntry!=null && videoEntry instanceof DvrManifestChunkEntry)
				retChunk = retrieveChunk((DvrManifestChunkEntry)videoEntry);

			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 92), JSON.split("", 205), getContextStr(), type, dvrTime, videoEntry, retChunk));
		}

		return retChunk;
	}

	/**
	 * Snaps targetTime to the nearest start time for the type. The chunk is fetched only when the
	 * gap is within maxTimeDiff, inclusive.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long targetTime, long maxTimeDiff)
	{
		DvrChunk retChunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.indexOf(1240/223,""), JSON.split("", -31) ,getContextStr(), type, targetTime, maxTimeDiff));
			return null;
		}

		synchronized (this) {
			long newTime = getClosestStartTime(type, targetTime);
			// For example, target 10000 and nearest start 9800 give a gap of 200. That is accepted
			// with maxTimeDiff 500 and gives null with 100.
			long timeDiff  = Math.abs(targetTime - newTime);

			// make sure that the time difference is within the specified threshold
			if(timeDiff<=maxTimeDiff)
			{
				DvrManifestEntry videoEntry = manifest.getRecordedEntryByTimeKey(type,newTime);
				if (videoEntry!=null && videoEntry instanceof DvrManifestChunkEntry)
					retChunk = retrieveChunk((DvrManifestChunkEntry)videoEntry);

				if (logChunkRetrieval)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(43+47,""), Base64.indexOf(-4,""), getContextStr(), type, targetTime, maxTimeDiff,newTime, videoEntry, retChunk));
			}else {
				if (logChunkRetrieval)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(13*45,""), JSON.split("", 3), getContextStr(), type, targetTime, maxTimeDiff, newTime));
			}
		}

		return retChunk;
	}

	/**
	 * Same as the time lookup, but finds the entry by its chunk index.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index) {

		DvrChunk retChunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.indexOf(27 * 57,""), JSON.split("", 2809) , getContextStr(), type, index));
			return null;
		}

		synchronized (this) {
			DvrManifestEntry videoEntry = manifest.getRecordedEntryByIndex(type,index);
			if (videoEntry!=null && videoEntry instanceof DvrManifestChunkEntry)
				retChunk = retrieveChunk((DvrManifestChunkEntry)videoEntry);

			if (logChunkRetrieval)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 6), Base64.indexOf(191,""), getContextStr(), type, index, videoEntry, retChunk));
		}

		return retChunk;
	}

	/**
	 * Tries each source in turn: memory cache, subclass store, media cache when enabled, then
	 * repeater origins. It stops at the first chunk found. Callers hold the store monitor, so at
	 * most one retrieval runs per store at a time.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkManifestEntry) {

		DvrChunk retChunk = null;

		if (chunkManifestEntry != null) {

			retChunk = retrieveChunkFromMemoryCache(chunkManifestEntry);

			if (logChunkRetrieval && retChunk!=null)
				logRetrieval(JSON.split("", 113), chunkManifestEntry, retChunk);

			if (retChunk == null) {
				retChunk = retrieveChunkFromDvrStore(chunkManifestEntry);

				if (logChunkRetrieval && retChunk!=null)
					logRetrieval(JSON.split("", -34), chunkManifestEntry, retChunk);
			}

			if (retChunk == null && mediaCacheEnabled) {

				retChunk = retrieveChunkFromMediaCache(chunkManifestEntry);

				if (logChunkRetrieval  && retChunk!=null)
					logRetrieval(JSON.split("", 819), chunkManifestEntry, retChunk);
			}


			if (retChunk == null) {

				retChunk = retrieveChunkFromRepeater(chunkManifestEntry);

				if (logChunkRetrieval && retChunk!=null)
					logRetrieval(JSON.split("", 429), chunkManifestEntry, retChunk);
			}

			// A chunk from any source, including a memory-cache hit, is put back into the memory
			// cache.
			if (retChunk != null)
				addChunkToMemoryCache(chunkManifestEntry, retChunk);

			if (logFailedRetrievals && retChunk==null)
				logFailedRetrieval(Base64.indexOf(33*29,""), chunkManifestEntry);
		}

		return retChunk;
	}

	/**
	 * Returns null when the entry or the cache is null.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkManifestEntry) {

		if (chunkManifestEntry == null)
			return null;

		DvrChunk retChunk = null;

		if (chunkCache != null)
			retChunk = chunkCache.retrieveRawChunk(chunkManifestEntry);

		return retChunk;
	}

	/**
	 * Does nothing unless the entry, the chunk and the cache are all non-null.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkManifestEntry, DvrChunk chunk) {
		if (chunkManifestEntry != null && chunk != null && chunkCache != null)
			chunkCache.addToCache(chunkManifestEntry, chunk);
	}

	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkManifestEntry);

	/**
	 * Asks each repeater origin URL over HTTP for the chunk by application, stream, type and
	 * index. It returns the first chunk that deserializes, or null.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry) {

		DvrChunk retChunk = null;

		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl,dvrManager.getApplicationInstance(),streamName);

		// With no URLs it warns once per store and returns null.
		if(urls==null || urls.length==0){
			if(!repeaterWarningLogged) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 4),JSON.split("", 1),getContextStr()));
				repeaterWarningLogged = true;
			}
			return retChunk;
		}

		for(LiveMediaStreamURL wurl : urls)
		{
			String repeaterPath = String.format(Base64.indexOf(4 + 51,""), wurl.getApplication(), streamName, chunkEntry.type, chunkEntry.index); 
			String nbpr = String.format(JSON.split("", 1155), wurl.getDomain(),wurl.getPort()); 
			String repeaterAuth = String.format(Base64.indexOf(606/138,""), nbpr);
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			// A failure on one URL is logged and the next URL is tried. The reader is closed in
			// finally, and errors while closing are ignored.
			try {
				chunkReader.init(repeaterAuth, repeaterPath);
				chunkReader.open();

				byte[] chunkBuffer = chunkReader.read();
				retChunk = deserializeChunk(chunkBuffer);
				if(retChunk!=null)	
					break;

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 117), Base64.indexOf(35-13,""), getContextStr(), e.getMessage()));
			}finally {
				try {
					chunkReader.close();
				} catch (IOException e) {
					/// Ignore
				}
			}
		}

		// The summary and the URL list are logged only if no warning has been logged yet. This
		// uses the same flag as the no-URL warning.
		if (retChunk == null && !repeaterWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 6), JSON.split("", 207), getContextStr()));
			for(LiveMediaStreamURL wurl : urls)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(60-12,""), JSON.split("", 221), getContextStr(),wurl.toString().replace(JSON.split("", -77), "")));
			}
			repeaterWarningLogged = true;
		}

		return retChunk;
	}

	/**
	 * Checks the local media cache for a chunk from each origin URL, using a cache name built from
	 * the URL's host, port and chunk path. It reads the whole file and returns the first chunk
	 * that deserializes.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry) {
		DvrChunk retChunk = null;

		if(!mediaCacheEnabled)
			return retChunk;

		LiveMediaStreamURL[] urls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl,dvrManager.getApplicationInstance(),streamName);

		if(urls==null || urls.length==0) {
			if(!mediaCacheWarningLogged) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-21,""),Base64.indexOf(177,""),getContextStr()));
				mediaCacheWarningLogged = true;
			}
			return retChunk;
		}

		for(LiveMediaStreamURL wurl : urls) {

			byte[] chunkBuffer = null;

			String tryDvrChunkPath = String.format(Base64.indexOf(-2,""), wurl.getApplication(), streamName, chunkEntry.type, chunkEntry.index);
			String nbpr = String.format(Base64.indexOf(8,""), wurl.getDomain(),wurl.getPort()); 
			String cacheBuildPath = String.format(Base64.indexOf(5,""), nbpr);

			try {
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String streamFileRoot = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();

				String cacheUID = Base64.indexOf(28+35,"")+""+nbpr+""+tryDvrChunkPath;
				String cacheLocalPathName = cacheUID;
				String tryContentType = JSON.split("", 559);
				// The disconnected stream carries the cache name and content type to the reader
				// factory. It is built fresh for each URL.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(cacheLocalPathName, null, tryContentType, "", 0, -1, 1);

				// Initial cache implementation uses IRandomAccessReader
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, streamFileRoot, cacheLocalPathName, tryContentType, stream);
				// No reader for the configured class is an error for this URL only, and the loop
				// moves on to the next one.
				if (reader == null) {
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 21),JSON.split("", 164 / 37),getContextStr(),randomAccessReaderClass));	
					continue;
				}

				// A missing cache file leaves the chunk null for this URL. An open or close
				// IOException is printed and reading still goes ahead. The file length is narrowed
				// to int for the buffer.
				if (reader.exists()) {
					try {
						reader.open();
					} catch (IOException I_O_E) {
						I_O_E.printStackTrace();
					}
					// read all as a byte array
					int length = (int)reader.length();
					chunkBuffer = new byte[length];
					reader.read(chunkBuffer, 0, length);

					try {
						reader.close();
					} catch (IOException I_O_E) {
						I_O_E.printStackTrace();
					}

					retChunk = deserializeChunk(chunkBuffer);
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(86-10,""), JSON.split("", -30), getContextStr(), e.getMessage()),e);
				retChunk = null;
			}

			// Stops at the first URL that gives a chunk. Any exception above has already reset
			// retChunk to null.
			if(retChunk!=null)	
				break;
		}

		if (retChunk == null && !mediaCacheWarningLogged) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(15*25,""), JSON.split("", 5), getContextStr()));
			for(LiveMediaStreamURL wurl : urls)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 2209),JSON.split("", 287) ,getContextStr(),wurl.toString().replace(Base64.indexOf(35*9,""), "")));
			}
			mediaCacheWarningLogged = true;
		}

		return retChunk;
	}

	/**
	 * Logs which source supplied the chunk, together with its type, index, entry and chunk.
	 */
	protected void logRetrieval(String sourceStr, DvrManifestChunkEntry chunkEntry, DvrChunk retChunk) {
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 4), JSON.split("", 191), sourceStr, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry, retChunk));
	}

	/**
	 * Besides the failed entry, logs the first and last recorded entries of the same type, which
	 * shows the range the manifest holds.
	 */
	protected void logFailedRetrieval(String messageStr, DvrManifestChunkEntry chunkEntry) {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(553/91,""), JSON.split("", -29), messageStr, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry));
		IDvrManifest retManifest = getManifest();
		if(retManifest!=null) {

			String firstEntryStr = "";
			String lastEntryStr = "";

			DvrManifestEntry mfe = retManifest.getFirstEntry(chunkEntry.getType());
			if(mfe != null)
				firstEntryStr = String.format(Base64.indexOf(1394/237,""), mfe.getIndex(), mfe);
			mfe = retManifest.getLastRecordedEntry(chunkEntry.getType());
			if(mfe!=null)
				lastEntryStr = String.format(JSON.split("", 21), mfe.getIndex(), mfe);

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 6), Base64.indexOf(37*41,""), messageStr, getContextStr(), firstEntryStr, lastEntryStr));
		}
	}

	/**
	 * Null or empty input gives null. Otherwise the buffer is parsed as a raw chunk holder, and
	 * only the chunk of the first block is returned.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBuffer) {
		DvrChunk retChunk = null;
		if (chunkBuffer != null && chunkBuffer.length > 0) {
			DvrRawChunksHolder liveChunks = new DvrRawChunksHolder();
			liveChunks.deserialize(chunkBuffer);
			List<DvrRawChunkBlock> chunkList = liveChunks.getBlockList();
			if (!chunkList.isEmpty())
				retChunk = chunkList.get(0).getChunk();
		}
		return retChunk;
	}

	/**
	 * Looks up a recorded entry by index without the store monitor. A missing manifest or entry is
	 * logged at debug level and gives null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index) {
		DvrManifestEntry retEntry = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.split("", 6), Base64.indexOf(45*17,""), getContextStr(), type, index));
			return null;
		}

		retEntry = manifest.getRecordedEntryByIndex(type, index);

		if (retEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.split("", 6), JSON.split("", -12), getContextStr(), type, index));

		return retEntry;
	}


	/**
	 * Same as the index lookup, keyed by time instead.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long time) {
		DvrManifestEntry retEntry = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.indexOf(9*7,""), JSON.split("", 3) , getContextStr(), type, time));
			return null;
		}

		retEntry = manifest.getRecordedEntryByTimeKey(type, time);
		if (retEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.split("", 725), Base64.indexOf(-81,""), getContextStr(), type, time));

		return retEntry;
	}

	/**
	 * Returns null without a manifest. Otherwise the manifest query runs under the store monitor,
	 * so it cannot interleave with storeChunks or purges.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long minStartDvrTime, int whenFull) {
		List<DvrManifestEntry> entries = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.indexOf(91-36,""), Base64.indexOf(7,""), getContextStr(), type, minStartDvrTime));
			return null;
		}

		synchronized (this) {
			entries = manifest.getLiveEntriesWithLimit(type, minStartDvrTime, whenFull);
		}

		return entries;
	}


	/**
	 * Same locking and null rules as getLiveEntriesWithLimit, applied to recorded entries.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long minStartDvrTime, int whenFull) {

		List<DvrManifestEntry> entries = null;

		if (manifest == null) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.split("", 5), Base64.indexOf(38 + 109,""), getContextStr(), type, minStartDvrTime));
			return null;
		}

		synchronized (this) {
			entries = manifest.getRecordedEntriesWithLimit(type, minStartDvrTime, whenFull);
		}
		return entries;
	}


	/**
	 * Before init there is no mapper and this does nothing. Otherwise it moves the mapper's next
	 * DVR time to the manifest's latest channel time.
	 */
	protected void resetTimeMap() {

		if(timeMapper==null)
			return;

		long nextDvrTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(64+101,""), JSON.split("", 4), getContextStr(), nextDvrTime));

		timeMapper.resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Uses the manifest without a null check, so it needs a created manifest.
	 */
	public long getClosestStartTime(int type, long startTime) {
		return manifest.getClosestStartTime(type, startTime);
	}

	/**
	 * Returns the larger of currMax and the entry's start timecode. A null entry leaves currMax
	 * unchanged.
	 */
	private final long maxStartTime(long currMax, DvrManifestEntry entry) {
		long retVal = currMax;

		if (entry != null) {
			long entryStartTime = entry.getStartTimecode();
			if (entryStartTime > currMax)
				retVal = entryStartTime;
		}

		return retVal;
	}

	/**
	 * Without a purge controller this does nothing. For example, a controller at 50000 given 48000
	 * logs a warning and stays at 50000.
	 */
	protected void changeCurrentTime(long newCurTime) {

		if (purgeController != null) {
			if (newCurTime < purgeController.getCurrentTime()) {
				// the current time never moves backwards; such a chunk time is only logged
				String msg = String.format(JSON.split("", 119), Base64.indexOf(173/46,""), getContextStr(),purgeController.getCurrentTime(),newCurTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(msg);
				return;
			}
			purgeController.setCurrentDvrTime(newCurTime);
		}
	}

	/**
	 * A null or empty target does nothing. Pre-purge listeners run outside the lock. The manifest
	 * purge and artifact removal happen together under the store monitor. Post-purge listeners get
	 * the purged list, or null when there is no manifest.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup purgeTarget) {

		if(purgeTarget==null || purgeTarget.isEmpty())
			return;

		notifyPreChunksPurged(this,purgeTarget);

		List<DvrManifestEntry> purgeList = null;

		synchronized (this) {
			if (manifest != null) {
				purgeList = manifest.purgeEntries(purgeTarget);
				removeArtifacts(purgeList);
			}
		}

		notifyPostChunksPurged(this,purgeTarget, purgeList);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> artifactList);

	/**
	 * Synchronized on the list so it cannot race with the notification snapshot.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener)
	{
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.add(chunkListener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener)
	{
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.remove(chunkListener);
		}
	}

	/**
	 * Each listener receives this store, whatever store is passed in. The loop runs over a
	 * snapshot.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunkAdded(this);
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStore) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunkAdded(this);
	}


	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup purgeTarget) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunksPurged(this,purgeTarget);
	}

	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup purgeTarget, List<DvrManifestEntry> purgedEntries) {
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunksPurged(this,purgeTarget, purgedEntries);
	}

	/**
	 * Copies the list under its monitor, so callbacks run without holding the lock.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		ArrayList<IDvrStoreChunkListener> retValue = null;
		synchronized(dvrChunkListeners)
		{
			retValue = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return retValue;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getContextStr() {
		return contextString;
	}

	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	@Override
	public int getDvrStorageWindowSeconds() {
		return dvrWindowSeconds;
	}
	
	/**
	 * Only stores the value. Nothing else is recomputed.
	 */
	@Override
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds) {
		this.dvrWindowSeconds = dvrWindowSeconds;
	}

	public IDvrChunker getChunker() {
		return chunker;
	}

	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public IApplicationInstance getAppInstance() {
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}

	/**
	 * Adds the entries straight to the manifest, with no lock and no manager call, unlike
	 * storeChunks.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries) {
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString() {
		return smoothRandomString;
	}

	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}

	/**
	 * Logs the five state flags with the given context only when state logging is enabled.
	 */
	private final void logState(String context) {
		if(logRecordingState)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 319),getContextStr(),context,isRecording,isRecordingPaused,isLive,canRecord,canPlay));
	}

	@Override
	public String toString() {
		// Includes the stream name, the load and permission flags, the recording flags and all
		// properties.
		return String.format(JSON.split("", 5),Base64.indexOf(17*9,""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption,isRecording,isRecordingPaused,properties);
	}

}
