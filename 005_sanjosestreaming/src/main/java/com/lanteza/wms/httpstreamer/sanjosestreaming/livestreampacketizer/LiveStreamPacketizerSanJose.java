/*
 * Packages a live media stream into numbered chunks for HTTP delivery and keeps the bootstrap box,
 * playlist text and repeater data that describe those chunks. Incoming packets go to a
 * SanJosePacketHandler, which calls back through ISanJoseChunkWriter with startChunk, addToChunk
 * and endChunk. Each media block is interleaved by timecode in sortTS, held for one step in
 * encryptTS, and then written into the current chunk by addToChunkTS. Every chunk event also
 * appends a SanJoseRepeaterHolder with the next repeaterSequence value. endChunkTS files the
 * finished chunk, trims old chunks and holders, and rebuilds the playlist and bootstrap data, all
 * under one shared lock that reader methods also take.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{

	/**
	 * Upper bound on chunks kept in the map; once it is exceeded, trimCache drops the lowest
	 * indices first.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Controls the per-chunk info log in endChunkTS: 0 logs every chunk, a negative value logs
	 * none, and a positive value logs chunk indices up to and including it.
	 */
	private int debugChunkLimit = 10;
	
	// chunk/stream options
	private int abstChunkWindow = 4;
	/**
	 * Repeater holders whose chunk id falls more than this many chunks below the newest chunk
	 * index are dropped from the front of the list.
	 */
	private int repeaterChunkWindow = 4;
	/**
	 * A step of 1 or less turns off the sparse selection in buildABST and getMetaDataChunk; above
	 * 1 it caps how far back from the newest chunk those methods look.
	 */
	private int sparseChunkStep = 1;
	/**
	 * Number of newest chunks that the sparse selection steps over before it picks a chunk.
	 */
	private int sparseChunkGap = 2;
	/**
	 * Passed to the packet handler; chunk durations are timecode differences, and the bootstrap
	 * declares them at a timescale of 1000.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Passed to the packet handler with the other timing settings in configurePacketHandler.
	 */
	private int waitForCodecTime = 8000;
	
	// advanced options
	private boolean encryptionDebug = false;
	private boolean debugAACTimecodes = false;
	/**
	 * This value and the settings below are only forwarded to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private String repeaterKey = null;
	private boolean sanJoseOutputEnabled = true;
	private boolean logChunkStats = false;
	private String title = null;
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean cacheableChunks = false;
	
	// stream name
	private String streamName = null;
	
	// chunk lock
	private Object lock = new Object();
	
	// chunk list
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1 and indices rise by
	 * one per chunk.
	 */
	private int chunkCounter = 0;
	
	// playlist data
	private String playlistStr = "";
	/**
	 * Per-stream piece that getMultibitratePlaylistF4M fills with a bitrate and joins with the
	 * pieces of other packetizers.
	 */
	private String playlistFragmentStr = "";

	// abst data
	class ABSTData
	{	
		/**
		 * Holds one built bootstrap box and the first and last chunk indices it lists; both
		 * indices stay -1 if no entries were written.
		 */
		public ABSTData()
		{
		
		}
		/**
		 * Serialized box bytes; null until buildABST has produced data.
		 */
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	};
	
	class FlushResults
	{
	}
	
	/**
	 * Full data lists one chunk more than the start data; both are replaced only while chunks
	 * exist, so after a reset with no chunks the previous bytes are still returned.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full data in place of the shorter start data.
	 */
	private boolean useFullAbst = true;
	/**
	 * Copied from abstSequence each time the bootstrap is rebuilt, so readers can see whether it
	 * has changed.
	 */
	private int abstBootstrapVersion = -1;
	
	// encryption data
	private SanJoseEncInfo encInfo = null;
	
	// repeater init status
	private boolean repeaterKeyApplied = false;

	// packet handler
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	// sequence counter
	private long repeaterSequence = 0;
	/**
	 * Ordered log of chunk events for repeaters. Each new entry takes repeaterSequence and then
	 * increments it, and trimming only removes from the front, so the sequence values in the list
	 * run without gaps and list position equals sequence minus the first entry's sequence.
	 */
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	// chunk details
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	/**
	 * Set by startChunk from the handler's chosen mode.
	 */
	private int streamMode = -1;
	private int chunkAudioRate = -1;
	private int chunkVideoRate = -1;
	/**
	 * Chunk being filled between startChunkTS and endChunkTS; null outside that span.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-block delay buffer used by encryptTS, so the last block of a chunk can be marked as
	 * final when it is encrypted.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	/**
	 * Closed and cleared at the end of every chunk and on reset.
	 */
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Audio and video blocks wait here only while both chunk rates are known, so that sortTS can
	 * emit them in timecode order.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	
	/**
	 * Bumped on every bootstrap rebuild and written into the box as its bootstrap info version.
	 */
	private int abstSequence = 0;
	
	/**
	 * High-water mark of the repeater list length, recorded in trimCache.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Estimated once from the first chunk in updateABST and kept after that; 0 means not yet
	 * known.
	 */
	private int bitrate = 0;
	
	// random id used in the playlist
	private String randomId = "";
	
	/**
	 * All settings are filled in by init, which the base class expects before any packets arrive.
	 */
	public LiveStreamPacketizerSanJose()
	{
		super();
	}
	
	/**
	 * Reads settings from the stream and application properties, sets up encryption data and
	 * configures the packet handler. Each setting is read with the value before it as the default,
	 * so a later read wins when its key is present; several settings are read under two keys, and
	 * for the output flag, key prefix, repeater key and random id flag the application properties
	 * are read after the stream properties. Example: if only the second chunk-count key is set to
	 * 6, maxChunkCount ends up as 6; if neither is set, it stays 10.
	 */
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, extension, appInstance, packetizerItem);

		WMSProperties streamProps = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();		
		
		this.streamName = streamName;
		
		// With no title property set, the stream name is used as the title and as the bootstrap
		// movie identifier.
		title = streamProps.getPropertyStr(Base64.indexOf(13 * 33, ""), title);
		if (title == null)
			title = streamName;
		
		sanJoseOutputEnabled = streamProps.getPropertyBoolean(Base64.indexOf(29 * 13, ""), sanJoseOutputEnabled);
		sanJoseOutputEnabled = streamProps.getPropertyBoolean(JSON.split("", 49 * 9), sanJoseOutputEnabled);
		sanJoseOutputEnabled = appProps.getPropertyBoolean(JSON.split("", 106 - 27), sanJoseOutputEnabled);
		sanJoseOutputEnabled = appProps.getPropertyBoolean(JSON.split("", -3 - -22), sanJoseOutputEnabled);
		useFullAbst = appProps.getPropertyBoolean(JSON.split("", 6 + 116), useFullAbst);

		maxChunkCount = streamProps.getPropertyInt(Base64.indexOf(-51 - -23, ""), maxChunkCount);
		maxChunkCount = streamProps.getPropertyInt(Base64.indexOf(-48 - 57, ""), maxChunkCount);
		minPlaylistChunks = streamProps.getPropertyInt(JSON.split("", 31 * 3), minPlaylistChunks);
		minPlaylistChunks = streamProps.getPropertyInt(JSON.split("", -35 - 58), minPlaylistChunks);
		debugChunkLimit = streamProps.getPropertyInt(Base64.indexOf(50 + 125, ""), debugChunkLimit);
		debugChunkLimit = streamProps.getPropertyInt(Base64.indexOf(736 / 116, ""), debugChunkLimit);
		abstChunkWindow = streamProps.getPropertyInt(Base64.indexOf(213 / 63, ""), abstChunkWindow);
		abstChunkWindow = streamProps.getPropertyInt(Base64.indexOf(24 - 14, ""), abstChunkWindow);
		repeaterChunkWindow = streamProps.getPropertyInt(JSON.split("", 31 * 3), repeaterChunkWindow);
		repeaterChunkWindow = streamProps.getPropertyInt(JSON.split("", -20 - 33), repeaterChunkWindow);
		sparseChunkStep = streamProps.getPropertyInt(JSON.split("", 3 * 29), sparseChunkStep);
		sparseChunkGap = streamProps.getPropertyInt(JSON.split("", 39 * 43), sparseChunkGap);
		chunkDurationTarget = streamProps.getPropertyInt(Base64.indexOf(-3 - 61, ""), chunkDurationTarget);
		chunkDurationTarget = streamProps.getPropertyInt(Base64.indexOf(-10 - -48, ""), chunkDurationTarget);
		chunkDurationTolerance = streamProps.getPropertyInt(Base64.indexOf(38 - -21, ""), chunkDurationTolerance);
		chunkDurationTolerance = streamProps.getPropertyInt(Base64.indexOf(-23 - -58, ""), chunkDurationTolerance);
		waitForCodecTime = streamProps.getPropertyInt(Base64.indexOf(47 - -13, ""), waitForCodecTime);
		waitForCodecTime = streamProps.getPropertyInt(Base64.indexOf(61 * 7, ""), waitForCodecTime);
		maxSaveHolderSize = streamProps.getPropertyInt(JSON.split("", 763 / 150), maxSaveHolderSize);
		maxSaveHolderSize = streamProps.getPropertyInt(Base64.indexOf(584 / 96, ""), maxSaveHolderSize);
		maxChunkKeyCount = streamProps.getPropertyInt(JSON.split("", 33 * 7), maxChunkKeyCount);
		maxChunkKeyCount = streamProps.getPropertyInt(Base64.indexOf(19 + 19, ""), maxChunkKeyCount);
		chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.indexOf(55 - 62, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.indexOf(345 / 52, ""), chunkBreakOnPTS);
		packetSortTime = streamProps.getPropertyInt(Base64.indexOf(27 * 51, ""), packetSortTime);
		packetSortTime = streamProps.getPropertyInt(JSON.split("", 905 / 165), packetSortTime);
		encryptionDebug = streamProps.getPropertyBoolean(JSON.split("", 63 * 53), encryptionDebug);
		encryptionDebug = streamProps.getPropertyBoolean(JSON.split("", 17 + 14), encryptionDebug);
		debugAACTimecodes = streamProps.getPropertyBoolean(JSON.split("", 104 - 72), debugAACTimecodes);
		debugAACTimecodes = streamProps.getPropertyBoolean(Base64.indexOf(53 - -2, ""), debugAACTimecodes);
		logChunkStats = streamProps.getPropertyBoolean(Base64.indexOf(57 * 63, ""), logChunkStats);
				
		cacheableChunks = streamProps.getPropertyBoolean(Base64.indexOf(29 * 27, ""), cacheableChunks);
		cacheableChunks = streamProps.getPropertyBoolean(Base64.indexOf(212 / 31, ""), cacheableChunks);
		
		// chunk encryption
		encryptionKeyPrefix = streamProps.getPropertyStr(Base64.indexOf(3 * 39, ""), encryptionKeyPrefix);
		encryptionKeyPrefix = appProps.getPropertyStr(JSON.split("", -44 - 45), encryptionKeyPrefix);
		
		// repeater key
		repeaterKey = streamProps.getPropertyStr(JSON.split("", 548 / 180), repeaterKey);
		repeaterKey = appProps.getPropertyStr(Base64.indexOf(985 / 222, ""), repeaterKey);

		// generate a random id?
		boolean randomIdEnabled = streamProps.getPropertyBoolean(Base64.indexOf(616 / 137, ""), false);
		randomIdEnabled = appProps.getPropertyBoolean(Base64.indexOf(27 - 5, ""), randomIdEnabled);
		randomIdEnabled = streamProps.getPropertyBoolean(JSON.split("", 55 * 59), randomIdEnabled);
		randomIdEnabled = appProps.getPropertyBoolean(Base64.indexOf(249 / 65, ""), randomIdEnabled);
		if (randomIdEnabled)
		{
			// A fixed prefix plus eight random characters; the result goes into the playlist
			// attribute text that updatePlaylist builds.
			randomId = Base64.indexOf(887 / 149, "") + HTTPStreamerUtils.getRandomString(8);
		}
		
		// Must come after the properties are read, because the handler is given the values just
		// loaded.
		configurePacketHandler();
		
		String contextStr = this.getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 663 / 175) + contextStr + JSON.split("", 934 / 171) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 31 * 33) + contextStr + JSON.split("", 47 - 5) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 40 + 17) + contextStr + JSON.split("", 45 * 41) + abstChunkWindow);
		
		if (encryptionDebug)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 55 - -54) + contextStr + Base64.indexOf(24 - -63, ""));

		// live: if encryption prefix string is set
		if (encryptionKeyPrefix != null)
		{
			// The live key comes from the host's HTTP streamer context; if it returns null, no
			// encryption info is built on this path.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// The module functions are told about the new key before the encryption info is
				// built from it.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encKeyName = encryptionKeyPrefix;
				if (!encKeyName.endsWith(""))
					encKeyName += "";
				// The key name is the prefix followed by the application name, the instance name,
				// the stream name and a fixed suffix.
				encKeyName += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.split("", 944 / 157);
				// Keeps the key both as a hex string and as raw bytes, together with the composed
				// key name.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyName);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a key prefix, encryption info comes from the shared utility lookup for this
			// stream and may be null.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		if (encInfo != null)
		{
			byte[] repeaterKeyBytes = null;

			// A repeater key set in the properties turns the live key into repeater bytes; those
			// bytes travel with each chunk and repeater holder.
			if (repeaterKey != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
		}
	}
	
	// configure the packet handler
	private final void configurePacketHandler()
	{
		// Called from init and again after each reset, because a reset replaces the handler with a
		// fresh one that has default settings.
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		// The handler calls back into this object to start, fill and end chunks.
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	// get the live key
	public byte[] getEncryptionKeyBytes()
	{
		// Null when no encryption info was set up in init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	// get the live key url
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl(); 
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	// stream is started
	public void internalStartStream(IMediaStream stream)
	{
		// Hands stream start to the packet handler, which drives all chunk creation from this
		// point on.
		packetHandler.startStream(stream);
	}
	
	// stream is reset (remove all data, prep for new packets)
	public void internalResetStream(IMediaStream stream)
	{
		// Discards the packet handler along with its buffered state and then clears all chunk data
		// through resetStream.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 21 - 52) + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Clears the in-progress chunk, the interleave queues and the stored chunks, then records a
	 * reset entry for repeaters. The bootstrap rebuild here changes nothing while the map is
	 * empty, so earlier bootstrap bytes and playlist strings stay in place.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		// Chunk map changes are made under the lock because the getters read the map from other
		// threads.
		synchronized (lock)
		{
			chunks.clear();
			updateABST();
		}		
		
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			// A reset entry is not added if the newest holder already has the same type, so
			// back-to-back resets leave a single entry and the sequence does not advance.
			int itemCount = repeaterHolders.size();
			boolean addRepeaterHolder = true;
			if (itemCount > 0)
			{
				SanJoseRepeaterHolder prevHolder = repeaterHolders.get(itemCount-1);
				if (prevHolder.getRepeaterType() == holder.getRepeaterType())
					addRepeaterHolder = false;
			}
			if (addRepeaterHolder)
			{
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}
	
	// handle incoming packets
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Records activity time before handing the packet on; the handler may call back into the
		// chunk methods during this call.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	// set video metadata
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		// Converts the holder to a block; a null block means no metadata is stored.
		byte[] metaBytes = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (metaBytes != null)
			setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), metaBytes, 0, metaBytes.length, packetHolder.getTimecode()));
	}
	
	// set metadata
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		// Metadata goes to the open chunk, if there is one, and is always logged for repeaters
		// with chunk id 0 and repeater type 7.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);			
		}
	}

	// set audio codec info
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// The codec info goes to the open chunk, if there is one, and a type 6 repeater entry
		// carries it to repeaters.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	// set video codec info
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		// Same as the audio case, with repeater type 5 carrying video codec info.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Prints each run of equal repeater types once, so a list of types 5,5,7,5 prints three lines.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.split("", 79 + 123));
		int prevRepeaterType = -1;
		for(SanJoseRepeaterHolder repeaterHolder : repeaterHolders)
		{
			// Skips entries whose type matches the previous entry, collapsing runs.
			if (repeaterHolder.getRepeaterType() == prevRepeaterType)
				continue;
			prevRepeaterType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prevRepeaterType));
		}
		
	}
	
	// start new chunk
	public void startChunk(int chunkStreamMode, int audioSampleRate, int videoFrameRate, long timecode)
	{
		// The counter advances before use, so the first chunk gets index 1.
		chunkCounter++;
		streamMode = chunkStreamMode;
		chunkAudioRate = audioSampleRate;
		chunkVideoRate = videoFrameRate;
		// Chunks carry an empty key URL and no repeater bytes when there is no encryption info.
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		// snapshot is false here, so the repeater key branch in startChunkTS is not taken for live
		// chunks.
		startChunkTS(chunkCounter, false, chunkStreamMode, audioSampleRate, videoFrameRate, timecode, encUrl, encRepeaterBytes);
		
		// add in channel marker
		byte[] blk = new byte[8];
		// The 8-byte marker keeps four zero bytes at the front, where endChunk later writes the
		// chunk size, and copies four bytes of a fixed string into bytes 4 to 7.
		System.arraycopy(Base64.indexOf(124 - 63, "").getBytes(), 0, blk, 4, 4);
		// Type 18 is neither audio nor video, so sortTS sends it straight to encryptTS. It becomes
		// the pending block and is normally the first block added to the chunk once the next block
		// arrives.
		sortTS(new SanJoseTSHolder(18, -1, blk, 0, blk.length, timecode), false);
	}
	
	// end chunk
	public void endChunk(long timecode)
	{
		// flush contents
		sortTS(null, true);

		// set header chunk size
		if (currentChunk.getBlockList().size() > 0)
		{
			// The first block is normally the 8-byte marker from startChunk; its first four bytes
			// get the chunk's total size, which is known only after the flush.
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// The size is written in place into that block's buffer.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		// end chunk
		endChunkTS(timecode);
		// Each chunk gets its own encryptor state, so it is closed here and cleared.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Puts audio and video blocks in timecode order before they are written. While either chunk
	 * rate is -1, blocks go straight through in arrival order. Otherwise audio and video are
	 * queued and other types pass at once. Without flush, blocks are released only while both
	 * queues are non-empty, so each release compares the two heads. With flush, the queues are
	 * drained completely and a null is passed on to push out the last pending block.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if ((chunkAudioRate == -1) || (chunkVideoRate == -1))
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{		
			// A null holder adds nothing and only drives the draining loop below.
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8: // audio
						audioTSQueue.add(tsHolder);
						break;
					case 9: //video
						videoTSQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;					
				}
			}
			
			boolean sort = !flush;
			if (flush)
				sort = (audioTSQueue.size() > 0) || (videoTSQueue.size() > 0);
			else
				sort = (audioTSQueue.size() > 0) && (videoTSQueue.size() > 0);
			
			// Example: audio queue [100, 120] and video queue [110] release audio 100 and then
			// video 110; audio 120 waits because the video queue is now empty.
			while (sort)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					audioTimecode = audioTSQueue.get(0).getTimecode();
				if (videoTSQueue.size() > 0)
					videoTimecode = videoTSQueue.get(0).getTimecode();
				// On equal timecodes audio is released first, because video wins only when it is
				// strictly earlier.
				if (videoTimecode < audioTimecode)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));
				
				if (flush)
					sort = (audioTSQueue.size() > 0) || (videoTSQueue.size() > 0);
				else
					sort = (audioTSQueue.size() > 0) && (videoTSQueue.size() > 0);
			}
		}
	
		// The null pushes the last pending block into the chunk and marks it as the final one for
		// encryption.
		if (flush)
			encryptTS(null);
	}

	/**
	 * Keeps a one-block delay: the block passed in becomes pending, and the block that was pending
	 * is encrypted and added to the chunk. Passing null flushes the pending block with the final
	 * flag set.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] blk = pendingTSHolder.getBlock();
				int blkOff = pendingTSHolder.getOffset();
				int blkLen = pendingTSHolder.getLen();

				// The last argument is true only on a flush, so only the final block of a chunk is
				// encrypted as the last one.
				byte[] encData = encryptor.encryptChunk(blk, blkOff, blkLen, tsHolder == null);
				// If encryption returns null, the block is added unencrypted.
				if (encData != null)
				{
					// update pending packet
					pendingTSHolder.setBlock(encData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encData.length);
				}
			}
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		// A null argument leaves nothing pending after a flush.
		pendingTSHolder = tsHolder;
	}
	
	// add packet to chunk
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		// Audio and video packets marked as codec config are not added to the chunk; every other
		// packet type is converted and sorted.
		SanJoseTSHolder tsh = null;
		byte[] packetBlock = null;
		
		if (packetHolder.getType() == 8) // audio
		{
			if (!packetHolder.isCodecConfig())
			{
				// Blocks that fail to convert (null) are dropped.
				packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				
				if (packetBlock != null)
				{
					tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
					tsh.setDataLen(packetHolder.getDataLen());
					
					sortTS(tsh, false);
				}
			}
		}
		else if (packetHolder.getType() == 9) // video
		{
			if (!packetHolder.isCodecConfig())
			{
				packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			
				if (packetBlock != null)
				{	
					// Only video blocks carry the key-frame flag, which feeds the chunk's
					// key-frame count.
					tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
					tsh.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsh.setKey(packetHolder.isKey());
					sortTS(tsh, false);
				}
			}
		}
		else
		{
			// Metadata and other non-media types are always converted and go to sortTS, which
			// passes them straight through.
			packetBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);

			if (packetBlock != null)
			{
				tsh = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), packetBlock, 0, packetBlock.length, packetHolder.getTimecode());
				tsh.setDataLen(packetHolder.getDataLen());
				sortTS(tsh, false);
			}
		}
	}
	
	// start chunk
	public void startChunkTS(int chunkIndex, boolean snapshot, int streamMode, int sampleRate, int audioFrameSize, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		// Opens a new chunk and records a chunk start entry for repeaters. The snapshot branch
		// applies the repeater key at most once: the encryption key is derived back from the
		// repeater bytes and replaces the current key bytes, hex key and repeater bytes.
		touch(System.currentTimeMillis());

		// update repeater for new key
		if (snapshot && !repeaterKeyApplied)
		{
			// repeaterKeyApplied is set even when no key could be derived, so the branch does not
			// run again.
			if ((encRepeaterBytes != null) && (repeaterKey != null) && (encInfo != null))
			{
				byte[] repeaterKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
				if (repeaterKeyBytes != null)
				{
					encInfo.setEncKeyBytes(repeaterKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(repeaterKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			repeaterKeyApplied = true;
		}
		
		// Replaces any previous chunk; endChunkTS is expected to have saved it first.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);		
		
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheableChunks);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		
		// The start entry carries the stream mode, rates, key URL, timecode and repeater bytes, so
		// a repeater can start a matching chunk.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, sampleRate, audioFrameSize, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}
	
	// end chunk: save it and update the abst
	public void endChunkTS(long timecode)
	{
		// Saves the current chunk, logs stats, trims old data and rebuilds the playlist and
		// bootstrap. Each stage has its own catch, so a failure in logging does not stop the chunk
		// from being stored.
		touch(System.currentTimeMillis());

		// The end entry records the chunk index and end timecode for repeaters.
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(76 + 32, "") + getContextStr() + JSON.split("", 49 * 31) + e.toString());
			}
		}
		
		long chunkDuration = 0;
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the chunk start; for example, a start of
				// 20000 and an end of 30010 gives 10010.
				chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				// With the default limit of 10, chunks 1 to 10 are logged and later ones are not.
				if ((debugChunkLimit >= 0) && ((debugChunkLimit == 0) || (currentChunk.getChunkIndex() <= debugChunkLimit)))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.indexOf(124 + 75, "") + getContextStr() + Base64.indexOf(11 * 55, "") + currentChunk.getChunkIndex() + JSON.split("", 35 * 57) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + JSON.split("", 11 * 55) + chunkDuration);					
				}
				
				if (logChunkStats)
				{
					long totalSize = 0;
					long dataSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						totalSize += block.getLen();
					// Overhead of block bytes over media data bytes, in hundredths of a percent
					// using integer math. Example: 1,030,000 total and 1,000,000 data give
					// 30000*10000/1000000 = 300, which becomes 3.0 after the division by 100.
					double perc = (totalSize - dataSize) * 10000L / dataSize;
					perc /= 100d;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.split("", 25 * 31) + getContextStr() + Base64.indexOf(62 - 14, "") + currentChunk.getChunkIndex()
							+ JSON.split("", 32 + 7)
							+ totalSize + "" + dataSize + Base64.indexOf(114 - 23, "") + perc + "");
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(61 * 21, "") + getContextStr() + Base64.indexOf(466 / 71, "") + e.toString());
			}
		}
		
		try
		{
			// update chunk counter and save the chunk
			int chunkCount = chunkCounter;
			// Storing the chunk, trimming and rebuilding happen under one lock, so readers never
			// see a new chunk without its matching bootstrap.
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunks.put(new Integer(currentChunk.getChunkIndex()), currentChunk);
					// The trim threshold is taken from the stored chunk's index; if there is no
					// chunk, the counter is used.
					chunkCount = currentChunk.getChunkIndex();
				}
				
				// trim the chunk list
				trimCache(chunkCount);
				
				// update abst
				updateABST();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 2 - 29) + getContextStr() + JSON.split("", 478 / 92) + e.toString());
		}
		// Cleared so that later codec or metadata calls do not attach to a chunk that has already
		// been filed.
		currentChunk = null;		
	}
	
	// add packet to chunk
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		// Writes one block into the open chunk, updates its counters and logs the block for
		// repeaters with the chunk index.
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
		
		// Media data size is tracked apart from block length, so endChunkTS can report container
		// overhead.
		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
				case 8: // audio
					currentChunk.incAudioCount();
					break;
				case 9: // video
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}

			// The block is added using the holder's offset and length, which may point to
			// encrypted data set by encryptTS.
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns the sequence of the newest repeater entry, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long retSequence = -1;
		synchronized (lock)
		{
			int itemCount = this.repeaterHolders.size();
			if (itemCount > 0)
			{
				SanJoseRepeaterHolder h = repeaterHolders.get(itemCount-1);
				retSequence = h.getSequence();
			}
		}
		
		return retSequence;
	}
	
	/**
	 * Appends repeater entries to the caller's list. A negative lastSequence copies everything.
	 * Otherwise copying starts at the entry whose sequence equals lastSequence, so that entry is
	 * included. Example: first sequence 100 and lastSequence 105 give offset 5, copying from
	 * sequence 105 onward. If lastSequence has already been trimmed (offset below zero) or is past
	 * the end, nothing is added.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long lastSequence)
	{
		synchronized (lock)
		{
			if (lastSequence < 0)
			{
				items.addAll(repeaterHolders);
			}
			else
			{
				int itemCount = repeaterHolders.size();
				if (itemCount > 0)
				{
					SanJoseRepeaterHolder h;
					h = repeaterHolders.get(0);
					long startSequence = h.getSequence();
					// Offset equals list position because sequences in the list run without gaps.
					int startOffset = (int) (lastSequence - startSequence);

					if (startOffset >= 0)
					{
						for (int i = startOffset; i < itemCount; i++)
						{
							h = repeaterHolders.get(i);
							items.add(h);
						}
					}
				}
			}
		}
	}
	
	// trim chunks and repeaters
    private final void trimCache(int chunkCount)
    {
		// trim the chunk list
		while (chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());
		// Drops repeater entries from the front while their chunk id is below chunkCount minus
		// repeaterChunkWindow, and stops at the first entry that stays. Example: chunkCount 20 and
		// window 4 remove leading entries with chunk id below 16.
		int itemCount = repeaterHolders.size();
		for(int i=itemCount;i>0;i--)
		{
			SanJoseRepeaterHolder h = repeaterHolders.get(0);
			int chunkId = h.getChunkId();
			if (chunkId < chunkCount - repeaterChunkWindow)
				repeaterHolders.remove(0);
			else
				break;
		}
		// Only the largest length ever seen is kept, for debugging.
		if (repeaterHolders.size() > maxRepeaterSize)
		{
			maxRepeaterSize = repeaterHolders.size();
		}
    }
    
    // get chunk by filename
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		// The file name is turned into a chunk index; a negative index or a parse failure returns
		// null.
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int fileIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (fileIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(fileIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", -21 - 4) + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the lowest and highest stored chunk indices. On an empty map, firstKey throws
	 * NoSuchElementException, which is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] val = new long[2];
		try
		{
			synchronized (lock)
			{
				val[0] = chunks.firstKey();
				val[1] = chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 630 / 99) + e.toString());
		}
		return val;
	}
	    
	// get chunk by index
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			// The argument is used as a chunk index key and cast to int; negative values return
			// null.
			if (timecode >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer((int)timecode));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(898 / 182, "") + e.toString());
		}
		
		return chunk;
	}
	
	// get wether the playlist is ready
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		synchronized (lock)
		{
			// True once the stored chunk count reaches minPlaylistChunks.
			ready = chunks.size() >= minPlaylistChunks;
		}
		return ready;
	}

	// get the playlist
	public String getPlaylistStr()
	{
		String val = "";
		synchronized (lock)
		{
			// Reads under the lock, since updatePlaylist replaces both strings together.
			val = playlistStr;
		}
		return val;
	}

	// get the playlist fragment
	public String getPlaylistFragmentStr()
	{
		String val = "";
		synchronized (lock)
		{
			val = playlistFragmentStr;
		}
		return val;
	}
	
	// get the abst data
	public byte[] getABSTFullData()
	{
		byte[] val = null;
		synchronized (lock)
		{
			// May be null before the first chunk is stored.
			val = abstFullData.bytes;
		}
		return val;
	}

	// get the abst data
	public byte[] getABSTStartData()
	{
		byte[] val = null;
		synchronized (lock)
		{
			// Start data lists one chunk fewer than the full data unless useFullAbst is set.
			val = useFullAbst ? abstFullData.bytes : abstStartData.bytes;
		}
		return val;
	}

	// get the abst bootstrap version
	public int getABSTBoostrapVersion()
	{
		int val = -1;
		synchronized (lock)
		{
			val = abstBootstrapVersion;
		}
		return val;
	}

	// get chunk lock
	public Object getLock()
	{
		// Exposed so code outside this class, such as getMultibitratePlaylistF4M, can read the
		// chunk map consistently.
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	// update the abst
	private final void updateABST()
	{		
		// Rebuilds the playlist strings and both bootstrap boxes from the current chunks. Callers
		// hold the lock. Nothing is rebuilt and the version does not change while the map is
		// empty.
		try
		{
			if (chunks.size() > 0)
			{
				// we need bitrate for the header
				if (bitrate <= 0)
				{
					// The bitrate estimate uses the oldest stored chunk and is taken only once,
					// when the first chunk with positive size and duration appears.
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long chunkSize = chunk.getDataSize();
					long chunkDuration = chunk.getDuration();
					if ((chunkSize > 0) && (chunkDuration > 0))
					{
						// Bits per second: media bytes times 8, scaled from milliseconds. For
						// example, 1,250,000 bytes over 10000 gives 8*1250000*1000/10000 =
						// 1,000,000.
						bitrate = (int) (8 * chunkSize * 1000 / chunkDuration);
					}
				}
				
				// The playlist is rebuilt before the bootstrap, and both use the same chunk state
				// under the held lock.
				updatePlaylist();
				
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				
				// update
				abstFullData = buildABST(true, abstSequence);
				// Both boxes share one version number, so full and start data always match the
				// same rebuild.
				abstStartData = buildABST(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(1608 / 237, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value unchanged; it is called wherever stream names go into manifest text.
	 */
	public static String xmlCleanStr(String value)
	{
		return value;
	}
	
	// multibitrate playlist.f4m
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, List<String> strms, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		// Builds a multi-bitrate manifest from several packetizers. The display size is taken from
		// the widest video found in each packetizer's newest chunk, and then each stream's
		// fragment is added in the order of strms with its own bitrate filled in. Any exception is
		// logged, and the text built so far is returned.
		String val = "";
		StringBuffer sb = new StringBuffer();
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;
			
			// bitrates is read by position in step with strms, so it needs at least as many
			// entries as strms.
			List<Long> bitrates = index.getBitrates();
			
			// get the resolution
			for(String strm : packetizerMap.keySet())
			{
				// Each packetizer's own lock is held while its newest chunk and codec info are
				// read.
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(strm);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo cvi = null;
				synchronized (packetizer.getLock())
				{
					chunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (chunk == null)
						continue;
					cvi = chunk.getCodecInfoVideo();
					if (cvi == null)
						continue;
				}
				int dw = cvi.getDisplayWidth();
				int dh = cvi.getDisplayHeight();
				// The widest stream sets both width and height, so the pair always comes from the
				// same stream.
				if (dw > displayWidth)
				{
					displayWidth = dw;
					displayHeight = dh;
				}
			}
			
			sb.append(JSON.split("", 32 - 6));
			sb.append(Base64.indexOf(868 / 232, ""));
			if (streamName != null)
				sb.append(JSON.split("", 62 - 58) + xmlCleanStr(streamName) + Base64.indexOf(113 + 115, "") + "\n");
			
			if ((displayWidth > 0) && (displayHeight > 0))
			{
				sb.append(JSON.split("", 756 / 151) + displayWidth + Base64.indexOf(24 - -61, "") + "\n");
				sb.append(JSON.split("", 23 - -9) + displayHeight + Base64.indexOf(3 + 38, "") + "\n");
			}
			
			sb.append(JSON.split("", 1036 / 153));
			sb.append(JSON.split("", 14 - 17));
			sb.append(JSON.split("", 31 * 53));
			
			// Tracks the position in bitrates for the stream being written.
			int strmIndex = 0;
			for(String nextStrm : strms)
			{
				LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = packetizerMap.get(nextStrm);
				long bitrate = bitrates.get(strmIndex);
				// Dividing by 1024 with a floor of 1: 800000 gives 781, and 500 gives 0, which is
				// raised to 1.
				long kbitrate = bitrate/1024;
				if (kbitrate <= 0)
					kbitrate = 1;
				String bitrateStr = bitrate + "";
				String kbitrateStr = kbitrate + "";
				// Three placeholder tokens in the stream's fragment are replaced with the full
				// bitrate, the divided rate and the full bitrate again.
				sb.append(liveStreamPacketizerSanjose.getPlaylistFragmentStr().replace(JSON.split("", 50 - -14), bitrateStr).replace(Base64.indexOf(114 - 81, ""), kbitrateStr).replace(Base64.indexOf(74 + 40, ""), bitrateStr));
				strmIndex++;
			}
			sb.append(Base64.indexOf(-17 - -45, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 25 * 51) + e.toString());
			e.printStackTrace();
		}

		val = sb.toString();
		return val;
	}
	
	// regenerate the playlist string
	private final void updatePlaylist()
	{
		// Rebuilds the full playlist and the per-stream fragment. It takes the display size from
		// the newest chunk's video info, uses the metadata block chosen by getMetaDataChunk as
		// encoded bootstrap data, and uses the estimated bitrate or 125000 when none is known. Any
		// error is logged, and whatever text was built before it is still stored.
		byte[] blk = null;
		int blkLen = 0;
		int blkOff = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer sbFrag = new StringBuffer();
		try
		{
			MediaCodecInfoVideo cvi;
			int displayWidth = 0;
			int displayHeight = 0;
			
			// Uses the same chunk choice as the bootstrap's current media time, so the metadata
			// and the time refer to one chunk.
			SanJoseTSHolder metaTSHolder = this.getMetaDataChunk();
			if( metaTSHolder != null)
			{
				blk = metaTSHolder.getBlock();
				// take the header out
				blkOff = metaTSHolder.getOffset() + 11;
				// Eleven bytes are skipped at the front and fifteen are removed in total, so four
				// trailing bytes are also left out. For example, a length of 200 encodes 185
				// bytes.
				blkLen = metaTSHolder.getLen() - 15;
				
				// skip a byte?
				int blkCheck = 0;
				if (blk[blkOff+blkCheck] == 00)
					blkCheck++;
			}
			
			// Display size comes from the newest chunk; when it has no video info, the size
			// attributes are left out.
			LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
			if (chunk != null)
			{
				cvi = chunk.getCodecInfoVideo();
				if (cvi != null)
				{
					displayWidth = cvi.getDisplayWidth();
					displayHeight = cvi.getDisplayHeight();
				}
			}
			
			// build bootstrap
			String bootDataStr = null;
			// Encoded only when a metadata block exists; otherwise the metadata entries are left
			// out of both texts.
			if (blk != null)
				bootDataStr = Base64.encodeBytes(blk, blkOff, blkLen, 8);
			String templateStr = JSON.split("", 77 - 3);
			
			sb.append(JSON.split("", 21 * 19));
			sb.append(JSON.split("", 49 - -3));
			if (streamName != null)
				sb.append(Base64.indexOf(544 / 138, "") + xmlCleanStr(streamName) + JSON.split("", 472 / 89) + "\n");
			
			if ((displayWidth > 0) && (displayHeight > 0))
			{
				sb.append(JSON.split("", 459 / 71) + displayWidth + Base64.indexOf(36 - -54, "") + "\n");
				sb.append(JSON.split("", 314 / 51) + displayHeight + Base64.indexOf(617 / 163, "") + "\n");
			}
			
			sb.append(Base64.indexOf(7 + 46, ""));
			sb.append(JSON.split("", -19 - -58));
			sb.append(Base64.indexOf(937 / 155, ""));

			// Used when no bitrate estimate exists yet.
			int bitrateVal = 125000;
			if (bitrate > 0)
				bitrateVal = bitrate;
			String hString = "";
			if ((displayWidth > 0) && (displayHeight > 0))
				hString = Base64.indexOf(53 + 3, "") + displayWidth + Base64.indexOf(31 * 7, "") + displayHeight + JSON.split("", 76 + 72);
			String bitrateVallString = "";
			if (bitrate > 0)
				bitrateVallString = JSON.split("", -47 - 1) + (bitrate/1024) + Base64.indexOf(17 * 3, "");
			// The size text appears only when both dimensions are known; the rate text appears
			// only when a bitrate has been estimated, in units of 1024 bits per second.
			sb.append(Base64.indexOf(24 + 14, "") + hString + bitrateVallString + JSON.split("", -9 - -53) + JSON.split("", 37 * 41).replace("", randomId).replace(Base64.indexOf(-56 - 41, ""), bitrateVal + "") + JSON.split("", 469 / 98) + "\n");

			// video metadata
			if (bootDataStr != null)
				sb.append(JSON.split("", 24 + 10) + bootDataStr + JSON.split("", 33 * 27) + "\n");
			sb.append(JSON.split("", 652 / 141));
			// The media entry combines the template text with the bitrate value.
			sb.append(Base64.indexOf(31 * 21, "") + templateStr + JSON.split("", 17 * 49) + Base64.indexOf(45 - -37, "").replace("", bitrateVal + "") + Base64.indexOf(43 * 19, "") + "\n");
			sb.append(JSON.split("", -27 - 26));
			
			// fragment 
			sbFrag.append(Base64.indexOf(42 - 61, "") + templateStr + Base64.indexOf(62 - 30, "") + JSON.split("", 125 + 42).replace("", "") + Base64.indexOf(-49 - -41, "") + "\n");
			// The fragment carries the same size text as the full playlist, and its attribute text
			// includes the random id.
			StringBuilder fragBuilder = new StringBuilder()
					.append(JSON.split("", 51 * 29))
					.append(hString).append(Base64.indexOf(-7 - -14, "")).append(JSON.split("", 31 * 33))
					.append(Base64.indexOf(103 - 84, ""));
			String fragAttrStr = JSON.split("", 799 / 140).replace("", randomId);
			String fragToken = Base64.indexOf(47 - 9, "");
			sbFrag.append(fragBuilder.append(fragAttrStr.replace(fragToken, fragToken)).append(Base64.indexOf(11 * 55, "")).append("\n").toString());
			if (bootDataStr != null)
				sbFrag.append(Base64.indexOf(125 - 121, "") + bootDataStr + Base64.indexOf(69 - 57, "") + "\n");
			sbFrag.append(Base64.indexOf(111 - 17, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(48 - 40, "") + e.toString());
			e.printStackTrace();
		}
		
		// Both strings are swapped together under the lock, so readers never get a playlist and
		// fragment from different rebuilds.
		synchronized (lock)
		{
			playlistStr = sb.toString();
			playlistFragmentStr = sbFrag.toString();		
		}
	}

	// build abst
	private final ABSTData buildABST(boolean fullABST, int abstVersion)
	{
		// Serializes the bootstrap box for the newest chunks. The buffer size is worked out field
		// by field first, and then the same fields are written in the same order. Any exception is
		// logged. A buffer that was created is still returned as data, while an empty map returns
		// null.
		ABSTData retABSTData = null;
		SanJoseRandomAccessBuffer rb = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		try
		{
			// get chunk start
			int chunkCount = chunks.size();
			// Callers hold the lock, so the chunk map does not change during the build.
			if (chunkCount > 0)
			{
				// some variables
				int trackCount = 1;
				String profileName = title;
				String qualityName = Base64.indexOf(1231 / 220, "");
				String drmData = "";
				String metadata = "";
				String audioTrackID = "";
				String dataID = "";
		
				// starting chunk
				int maxChunkWindowSize = fullABST ? abstChunkWindow + 1 : abstChunkWindow;
				int chunkStart = chunkCount - maxChunkWindowSize;
				if (chunkStart < 0)
				{
					chunkStart = 0;
				}
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				int chunkWindowSize = chunkCount - chunkStart;
				// Entry keys are read as this base index plus a position, so stored indices are
				// taken to run without gaps from the first key.
				int chunkBaseIndex = firstChunk.getChunkIndex();
				int size = 0;
			
				// box size/type
				size += 8;
				// version/flags
				size += 4;
				// bootstrap info version
				size += 4;
				// profile/live/update flags
				size ++;
				// timescale
				size += 4;
				// current media time
				size += 8;
				// smpte time code offset
				size += 8;
				// movie identifier
				size += SanJoseUtilities.getABSTStringLength(profileName);
		
				// server entry count
				size ++;
				// server entry list
				size ++;
				// quality entry count
				size ++;
				// quality entry list, drm data, meta data
				size += SanJoseUtilities.getABSTStringLength(qualityName) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(metadata);
		
				// segment run table count
				size ++;
		
				// segment run table entry [1]
					// box size/type
					size += 8;
					// version/flags
					size += 4;
					// quality segment url modifiers count
					size ++;
					// quality segment url modifiers
					size += SanJoseUtilities.getABSTStringLength(audioTrackID);
					// segment run entry table count
					size += 4;
					// Each segment run entry is 8 bytes: first segment and fragments per segment.
					size += trackCount << 3;
		
				// fragment run table count
				size ++;
				// fragment run table entry [1]
					// box size/type
					size += 8;
					// version/flags
					size += 4;
					// timescale
					size += 4;
					// quality entry count
					size ++;
					// quality entry list
					size += SanJoseUtilities.getABSTStringLength(dataID);
					// fragment run entry table count
					size += 4;
					// fragment run entries
					size += (chunkWindowSize << 4);
				
				// Sized from the totals above, so every write below must match a counted field.
				rb = new SanJoseRandomAccessBuffer(size);
				byte[] buf = new byte[4];
				byte[] timeBuf = new byte[8];
				// Start offset of the outer box; its 4-byte size slot is written now and passed to
				// writeAtomSize at the end.
				long pos = rb.getFilePointer();
				
				rb.write(buf);
				rb.write(Base64.indexOf(355 / 71, "").getBytes());
		
				// version
				BufferUtils.longToByteArray(1, buf, 0, 1);
				rb.write(buf, 0, 1);
				// flags
				BufferUtils.longToByteArray(0, buf, 0, 3);
				rb.write(buf, 0, 3);
		
				// bootstrap info version
				BufferUtils.intToByteArray(abstVersion, buf, 0, 4);
				rb.write(buf);
				
				// flags
				int profileIDC = 0;
				int liveFlag = 1;
				int updateFlag = 1;
				// Profile in the top two bits, live flag at bit 5 and update flag at bit 0; with
				// profile 0, live and update this gives 0+32+1 = 33.
				byte updateByte = (byte) ((profileIDC << 6) + (liveFlag != 0 ? 1 << 5 : 0) + (updateFlag != 0 ? 1 : 0));
				BufferUtils.intToByteArray(updateByte, buf, 0, 1);
				rb.write(buf, 0, 1);
				
				// time scale
				BufferUtils.longToByteArray(1000, timeBuf, 0, 4);
				rb.write(timeBuf, 0, 4);
				// current media time
				long currentMediaTime = 5000;
				// Current media time defaults to the newest chunk's start, or to 5000 if the
				// chosen chunk is missing.
				LiveStreamPacketizerSanJoseChunk timeCursorChunk = chunks.get(chunks.lastKey());
				// Sparse mode can move the time back from the newest chunk. Example: step 3, gap 2
				// and chunks 7 to 16 give a delta of 16-7-2 = 7, capped at 3, so chunk 16-2 = 14
				// is used.
				if ((sparseChunkStep > 1) && (sparseChunkGap > 0))
				{
					LiveStreamPacketizerSanJoseChunk chunkA = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk chunkB = timeCursorChunk;
					int chunkAIndex = chunkA.getChunkIndex();
					int chunkBIndex = chunkB.getChunkIndex();
					// Moves back only when more than gap+1 chunk indices separate the oldest and
					// newest chunks.
					if (chunkBIndex - chunkAIndex > sparseChunkGap + 1)
					{
						int deltaChunks = chunkBIndex - chunkAIndex - sparseChunkGap;
						if (deltaChunks > sparseChunkStep)
							deltaChunks = sparseChunkStep;
						Integer newChunkIndex = new Integer(chunkBIndex - (deltaChunks - 1));
						timeCursorChunk = chunks.get((Object)newChunkIndex);
					}
				}
				// A chunk missing at the chosen index keeps the 5000 default.
				if (timeCursorChunk != null)
					currentMediaTime = timeCursorChunk.getStartTimecode(); 
				BufferUtils.longToByteArray(currentMediaTime, timeBuf, 0, 8);
				rb.write(timeBuf);
				// smpte time code offset
				BufferUtils.longToByteArray(0, timeBuf, 0, 8);
				rb.write(timeBuf);
				// movie identifier
				rb.write(profileName.getBytes());
				rb.write(0);
		
				// server entry count
				rb.write(1);
				// server entry list
				rb.write(0);
					
				// quality entry count
				rb.write(1);
				// quality entry list
				rb.write(qualityName.getBytes());
				rb.write(0);
		
				// drm data
				rb.write(drmData.getBytes());
				rb.write(0);
		
				// metadata
				rb.write(metadata.getBytes());
				rb.write(0);
		
				// segment run table count
				rb.write(1);
				// Start of the segment run table box; writeAtomSize later fills its size slot.
				long etcPos = rb.getFilePointer();
				rb.write(buf);			
				rb.write(Base64.indexOf(43 * 61, "").getBytes());
				
				// version
				BufferUtils.longToByteArray(1, buf, 0, 1);
				rb.write(buf, 0, 1);
				// flags
				BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, buf, 0, 3);
				rb.write(buf, 0, 3);
				
				// quality segment url modifiers count
				rb.write(1);
				// quality segment url modifiers
				rb.write(audioTrackID.getBytes());
				rb.write(0);
				// segment run entry table count
				BufferUtils.longToByteArray(trackCount, buf, 0, 4);
				rb.write(buf);
				// Segment numbers start at 1 and rise per track; with one track, a single entry is
				// written.
				int videoTrackID = 1;
				for(int i=0;i<trackCount;i++)
				{
					// first segment
					BufferUtils.longToByteArray(videoTrackID, buf, 0, 4);
					rb.write(buf);
					// fragments per segment
					BufferUtils.longToByteArray(0xffffffff, buf, 0, 4);
					// Every segment is written with 0xffffffff as its fragments-per-segment count.
					rb.write(buf);
					videoTrackID++;
				}
				// The segment table's size is filled only after all its entries are written.
				rb.writeAtomSize(etcPos);
				
				// fragment run table count
				rb.write(1);
				
				// Start of the fragment run table box; its size slot is filled after the entries.
				long firtPos = rb.getFilePointer();
				rb.write(buf);
				rb.write(Base64.indexOf(46 + 117, "").getBytes());
				// version
				BufferUtils.longToByteArray(1, buf, 0, 1);
				rb.write(buf, 0, 1);
				// flags
				BufferUtils.longToByteArray(updateFlag != 0 ? 0x01 : 0x00, buf, 0, 3);
				rb.write(buf, 0, 3);
				// timescale
				BufferUtils.longToByteArray(1000, buf, 0, 4);
				rb.write(buf);
				// quality entry count
				rb.write(1);
				// quality entry list
				rb.write(dataID.getBytes());
				rb.write(0);
		
				// fragment run entry table count
				BufferUtils.longToByteArray(chunkWindowSize, buf, 0, 4);
				rb.write(buf);
		
				// Each entry is 16 bytes: chunk index, start timecode (8 bytes) and duration. The
				// first and last indices written are kept for the returned data.
				for(int i=chunkStart;i<chunkCount;i++)
				{
					// With first index 7 and start position 5, the first entry written is chunk
					// 12.
					int writeIndex = chunkBaseIndex + i; 
					if (firstChunkIndex < 0)
						firstChunkIndex = writeIndex;
					lastChunkIndex = writeIndex;
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(chunkBaseIndex + i));
					long chunkDuration = chunk.getDuration();
					long chunkTime = chunk.getStartTimecode();
					// first fragment
					BufferUtils.longToByteArray(writeIndex, buf, 0, 4);
					rb.write(buf);
					// timestamp
					BufferUtils.longToByteArray(chunkTime, timeBuf, 0, 8);
					rb.write(timeBuf);
								
					// fragment duration
					BufferUtils.longToByteArray(chunkDuration, buf, 0, 4);
					rb.write(buf);
					chunkTime += chunkDuration;
				}
		
				// The inner table is sized before the outer box so that the outer size covers it.
				rb.writeAtomSize(firtPos);
		
				rb.writeAtomSize(pos);
				rb.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 19 - 60) + e.toString());
			e.printStackTrace();
		}
	
		// A buffer is returned even when writing failed partway, as long as it was created.
		if (rb != null)
		{
			retABSTData = new ABSTData();
			retABSTData.bytes = rb.toArray();
			retABSTData.firstChunkIndex = firstChunkIndex;
			retABSTData.lastChunkIndex = lastChunkIndex;
		}
		return retABSTData;
	}

	// get the metadata of the current chunk
	public SanJoseTSHolder getMetaDataChunk()
	{
		// Returns the metadata holder of the chunk chosen with the same sparse rule as buildABST:
		// the newest chunk, or one up to sparseChunkStep back when more than gap+1 indices
		// separate the oldest and newest. Returns null if the map is empty or the chosen index is
		// missing.
		SanJoseTSHolder metaDataHolder = null;
		LiveStreamPacketizerSanJoseChunk chunk;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				chunk = chunks.get(chunks.lastKey());
				// Example: step 3, gap 2 and chunks 7 to 16 select chunk 14.
				if ((sparseChunkStep > 1) && (sparseChunkGap > 0))
				{
					LiveStreamPacketizerSanJoseChunk chunkA = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk chunkB = chunk;
					int chunkAIndex = chunkA.getChunkIndex();
					int chunkBIndex = chunkB.getChunkIndex();
					if (chunkBIndex - chunkAIndex > sparseChunkGap + 1)
					{
						int deltaChunks = chunkBIndex - chunkAIndex - sparseChunkGap;
						if (deltaChunks > sparseChunkStep)
							deltaChunks = sparseChunkStep;
						Integer newChunkIndex = new Integer(chunkBIndex - (deltaChunks - 1));
						chunk = chunks.get((Object)newChunkIndex);
					}
				}
				// The holder comes from whatever setMetaData stored on that chunk while it was
				// open.
				if (chunk != null)
				{
					metaDataHolder = chunk.getMetaDataHolder();
				}
			}
		}
		return metaDataHolder;
	}
	
	/**
	 * Video profile from the oldest stored chunk's codec info; 0 when there are no chunks or no
	 * video info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		LiveStreamPacketizerSanJoseChunk chunk;
		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo cvi = chunk.getCodecInfoVideo();
					if (cvi != null)
						profileIDC = cvi.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}
	
	// debug - get repeater size
	public int getDebugRepeaterItemsSize()
	{
		// Returns the largest repeater list length seen by trimCache, not the current length.
		return maxRepeaterSize;
	}
	
}
