/*
 * Packages a live stream into Smooth Streaming audio, video and data fragments and keeps a text
 * manifest of them current. Packets go to a SmoothStreamingPacketHandler. Each audio or video
 * fragment is built through start, add-packet, end and header calls, all keyed by the fragment's
 * start timecode. Packets collect in a pending fragment, and setting the header commits it to the
 * track's SmoothStreamingFragments and rebuilds the manifest. Each step is also recorded in an
 * audio or video repeater list; the two lists share one lock and one sequence counter. Manifest
 * parts are written together under ismcXMLLock and read through synchronized getters, and optional
 * PlayReady key data adds a protection section and two encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends the base live packetizer; init has to run before packets arrive, because it configures
 * the fragment collections and the packet handler.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Scale between milliseconds and fragment timecodes: manifest durations are multiplied by it
	 * and stored durations are divided by it, so 24000 ms becomes 240,000,000 timecode units.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Committed video fragments; their count, time info and media info drive the video part of the
	 * manifest.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Committed data fragments, filled only through addDataFragment with no pending stage and no
	 * repeater list.
	 */
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * Fragments still being filled, keyed by start timecode; an entry lives from
	 * startFragmentVideo until setFragmentVideoHeader removes and commits it. A second start with
	 * the same timecode replaces the earlier entry in the map.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Cached manifest text and its parts, all written together by updateISMCXML under ismcXMLLock;
	 * xmlISMC holds a fixed string until the first rebuild.
	 */
	protected String xmlISMC = Base64.indexOf(101 + 71, "");
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards every xml field; it is also handed to dataTracks and returned by getManifestLock, so
	 * all three share it.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Receives every packet; internalResetStream replaces it with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Defaults that init overwrites from properties. The manifest durations are in milliseconds,
	 * since updateISMCXML multiplies smoothManifestTargetDuration by MILLISTOSILVERLIGHT.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;

	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;

	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;

	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids handed out by post-increment, so the first fragment gets 0; clearing
	 * a track does not reset them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	protected long nextFragmentIdData = 0;

	/**
	 * Commit logging: a negative value disables it, 0 logs every fragment, and N logs fragments
	 * with ids 0 to N.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	protected boolean alignAudioWithVideo = false;

	/**
	 * Guards both repeater lists, repeaterSeq, and the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts repeater items added to either list; one counter serves audio and video together.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected boolean xmlIsLiveData = false;

	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Fixed text plus eight random characters when the flag in init is set, otherwise empty; it is
	 * inserted into every stream index written to the manifest.
	 */
	private String randomPrefix = "";
	/**
	 * Read in init and written into the manifest header after multiplying by MILLISTOSILVERLIGHT.
	 */
	private long dvrWindowDuration = 0;

	/**
	 * A caller holding this lock can call several manifest getters and get parts of one rebuild,
	 * since updateISMCXML stores them all inside the same lock.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	/**
	 * Both repeater lists share reapeaterItemsLock, so audio and video additions serialize with
	 * each other and with getRepeaterLastSeqence.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Reads settings, gives the three fragment collections their limits, sets up optional
	 * PlayReady, and only then initializes the packet handler, after every setting here is in
	 * place.
	 */
	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, name, appInstance, item);

		// Looked up once; updateISMCXML uses it to replace the video FourCC.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.split("", 704 / 230), true);
		// The application context string joined with the stream name; it prefixes log lines and is
		// given to each fragment collection.
		contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = this.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each lookup passes the current value as its default, so a missing property keeps the
		// field's initial value.
		readAheadSize = props.getPropertyInt(JSON.split("", -21 - -52), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(JSON.split("", 13 * 29), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.split("", 5 * 49), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.indexOf(924 / 161, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.indexOf(117 + 60, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.indexOf(13 - 1, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.indexOf(17 * 51, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.indexOf(52 - -39, ""), smoothRepeaterMinFragmentCount);

		dvrWindowDuration = props.getPropertyLong(JSON.split("", -59 - 8), dvrWindowDuration);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.split("", 51 * 27), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.split("", 33 * 7), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.indexOf(32 + 32, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(JSON.split("", 110 / 36), alignAudioWithVideo);

		// Two keys are read for the same setting; the second lookup defaults to the first result,
		// so when both are set the second key wins.
		maxChunkLogCount = props.getPropertyInt(JSON.split("", 35 * 59), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.split("", 21 * 5), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.indexOf(83 + 13, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.split("", 492 / 111), packetSortTime);

		enableDataEvents = props.getPropertyBoolean(Base64.indexOf(82 + 124, ""), enableDataEvents);
		// Stream properties are read first and application instance properties second, so the
		// application instance value wins when both exist.
		enableDataEvents = appInstanceProps.getPropertyBoolean(JSON.split("", -52 - 47), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(Base64.indexOf(451 / 106, ""), dataEventFrequency);
		dataEventFrequency = appInstanceProps.getPropertyInt(JSON.split("", 21 * 21), dataEventFrequency);

		// The three collections get identical buffer and manifest limits; a per-track limit would
		// mean changing these calls separately.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// Version numbers come from stream properties first, and application instance properties
		// then override them.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.indexOf(35 - 24, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.indexOf(829 / 253, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(JSON.split("", -12 - 31), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(JSON.split("", 1253 / 239), smoothStreamingMediaMinorVersion);

		// Four lookups alternate between stream and application properties, each defaulting to the
		// previous result, so the last one that is set decides.
		boolean obfuscateStreamNames = props.getPropertyBoolean(Base64.indexOf(967 / 215, ""), false);
		obfuscateStreamNames = appInstanceProps.getPropertyBoolean(Base64.indexOf(826 / 125, ""), obfuscateStreamNames);
		obfuscateStreamNames = props.getPropertyBoolean(JSON.split("", 717 / 175), obfuscateStreamNames);
		obfuscateStreamNames = appInstanceProps.getPropertyBoolean(Base64.indexOf(91 - 47, ""), obfuscateStreamNames);
		// The prefix is drawn once per packetizer, so it stays the same across manifest rebuilds
		// for this stream.
		if (obfuscateStreamNames)
			randomPrefix = Base64.indexOf(8 + 47, "") + HTTPStreamerUtils.getRandomString(8) + "";

		// This local shadows the field. Key info from the helper, or an empty object, is passed to
		// the module hook before isComplete is checked, and the field is set only through
		// setPlayReadKeyInfo.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);

		// An incomplete key is dropped, so encryption stays off and setPlayReadKeyInfo is not
		// called from here.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		if (playReadyKeyInfo != null)
			this.setPlayReadKeyInfo(playReadyKeyInfo);

		packetHandler.init(this);
	}

	/**
	 * Replaces the key and builds a new encryptor for each of audio and video under
	 * reapeaterItemsLock, so the key and both encryptors change together for other code holding
	 * that lock. Passing null drops both encryptors. The log line runs outside the lock and only
	 * for a non-null key.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;

			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(43 * 31, "") + contextStr + Base64.indexOf(21 * 21, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.split("", 612 / 101) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		PlayReadyKeyInfo ret = null;
		synchronized (reapeaterItemsLock)
		{
			ret = playReadyKeyInfo;
		}
		return ret;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the current packet handler and its state, then clears pending and committed audio
	 * and video, leaving data fragments alone. Each clear also rebuilds the manifest and adds a
	 * clear item, repeater type 5, to its list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(40 + 57, "") + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Uses wall-clock milliseconds rather than a stream timecode, and gives the same value to
	 * touch and to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long timecode = System.currentTimeMillis();
		touch(timecode);
		packetHandler.handlePacket(timecode, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Delegates to the audio list; which items are copied into repeaterItems for lastSeq is up to
	 * SmoothStreamingRepeaterList.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the shared counter, which advances for items of either track; the per-track getters
	 * return their own list's value instead.
	 */
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		synchronized (reapeaterItemsLock)
		{
			ret = repeaterSeq;
		}
		return ret;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSeq);
	}

	/**
	 * Adds the item and bumps repeaterSeq in one locked step. Only end items pass trim=true, so
	 * the list is pruned once per finished fragment, against the earlier of the two tracks' latest
	 * start times.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;

			if (trim)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestFragmentStartTime());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;

			if (trim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestFragmentStartTime());
			}
		}
	}

	/**
	 * Turns a pending fragment into a stored one with stop = start + duration; the header bytes go
	 * first and each frame's bytes follow in arrival order. Callers compute latestStartTime before
	 * this fragment is added. After the trim the whole manifest is rebuilt, so every commit costs
	 * one updateISMCXML.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments strFragments, SmoothStreamingPendingFragment pendingFrag, SmoothStreamingFragmentHeader header, long latestStartTime)
	{
		SmoothStreamingFragment frag = new SmoothStreamingFragment();
		frag.setStartTimecode(pendingFrag.startTime);
		frag.setStopTimecode(pendingFrag.startTime + pendingFrag.duration);
		frag.setMediaInfoAudio(pendingFrag.mediaInfoAudio);
		frag.setMediaInfoVideo(pendingFrag.mediaInfoVideo);
		frag.setDuration(pendingFrag.duration);

		PacketFragmentList fragmentList = frag.getFragmentList();
		fragmentList.addPacketFragment(header.getHeaderData());

		for (Iterator<IMP4MediaPacket> it = pendingFrag.frames.iterator(); it.hasNext();)
		{
			IMP4MediaPacket packet = it.next();
			fragmentList.addPacketFragments(packet.getFragmentList());
		}

		strFragments.addFragment(frag.getStartTimecode(), frag);
		strFragments.trim(latestStartTime);

		updateISMCXML();
	}

	/**
	 * Drops pending and committed audio, rebuilds the manifest, and records a clear item without
	 * trimming. The id counter keeps running, so fragment ids continue after a clear.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		addAudioRepeaterItem(repeaterItem, false);
	}

	/**
	 * Opens a pending fragment under its start timecode and records a start item, repeater type 1.
	 * Every later call for this fragment has to pass the same start timecode to find it.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTimecode;
		pendingFrag.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), pendingFrag);

		{
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(1);
			repeaterItem.setStartTime(startTimecode);
			addAudioRepeaterItem(repeaterItem, false);
		}
	}

	/**
	 * Appends a packet to the matching pending fragment and records it as a type 2 item. A null
	 * packet is ignored; an unknown start timecode, such as one already committed, only logs a
	 * warning.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.get(new Long(startTimecode));

			if (pendingFrag != null)
			{
				pendingFrag.frames.add(mediaPacket);

				{
					SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
					repeaterItem.setFragmentId(pendingFrag.fragmentId);
					repeaterItem.setType(8);
					repeaterItem.setRepeaterType(2);
					repeaterItem.setStartTime(startTimecode);
					repeaterItem.setMediaPacket(mediaPacket);
					addAudioRepeaterItem(repeaterItem, false);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.split("", 1354 / 209) + this.getContextStr() + Base64.indexOf(-57 - -42, "") + startTimecode);
			}
		}
	}

	/**
	 * Values of 0 or below count as no fragment. Audio 5000 and video 4000 give 4000; audio 0 and
	 * video 4000 give 4000; neither gives -1.
	 */
	private final long getLatestFragmentStartTime()
	{
		long startTime = -1;

		long audioStartTime = audioFragments.getLastStartTimecode();
		long videoStartTime = videoFragments.getLastStartTimecode();

		if (audioStartTime > 0 && videoStartTime > 0)
		{
			startTime = Math.min(audioStartTime, videoStartTime);
		}
		else if (audioStartTime > 0)
		{
			startTime = audioStartTime;
		}
		else if (videoStartTime > 0)
		{
			startTime = videoStartTime;
		}

		return startTime;
	}

	/**
	 * Removing the entry before committing means a second header call for the same timecode finds
	 * nothing and does nothing. The commit comes before the type 3 item, so the stored fragment
	 * and the manifest already include it when repeater readers see the header item.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader pendingFragHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.remove(new Long(startTimecode));

		if (pendingFrag != null)
		{
			pendingFrag.mediaInfoAudio = mediaInfoAudio;

			commitPendingFragment(audioFragments, pendingFrag, pendingFragHeader, getLatestFragmentStartTime());

			{
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(3);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setFragmentHeader(pendingFragHeader);
				repeaterItem.setMediaInfoAudio(mediaInfoAudio);
				addAudioRepeaterItem(repeaterItem, false);
			}

			// With the default maxChunkLogCount of 10 this logs fragments 0 through 10; the
			// duration is divided by MILLISTOSILVERLIGHT to print milliseconds.
			if (maxChunkLogCount>=0 && (maxChunkLogCount == 0 || pendingFrag.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(47 * 9, "") + getContextStr() + JSON.split("", 41 * 23) + pendingFrag.fragmentId + JSON.split("", 192 / 39) + pendingFrag.frames.size() + JSON.split("", 7 * 55) + (pendingFrag.duration / MILLISTOSILVERLIGHT));
		}
	}

	/**
	 * Sums the gaps between consecutive frame timecodes and from the last frame to stopTimecode,
	 * replacing a negative gap with the last non-negative one. For frames at 100, 200, 150 and 250
	 * with stop 300, the gaps count as 100, 100, 100 and 50, giving 350. No frames gives 0, and a
	 * negative first gap adds 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFrag, long stopTimecode)
	{
		long newDuration = 0;

		long lastTimecode = -1;
		long recentDuration = 0;
		Iterator<IMP4MediaPacket> it = pendingFrag.frames.iterator();
		while (it.hasNext())
		{
			IMP4MediaPacket mediaPacket = it.next();
			long curTimecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long curDuration = curTimecode - lastTimecode;
				if (curDuration < 0)
				{
					newDuration += recentDuration;
				}
				else
				{
					recentDuration = curDuration;
					newDuration += recentDuration;
				}
			}

			lastTimecode = curTimecode;
		}

		if (lastTimecode >= 0)
		{
			long curDuration = stopTimecode - lastTimecode;
			if (curDuration < 0)
			{
				newDuration += recentDuration;
			}
			else
			{
				recentDuration = curDuration;
				newDuration += recentDuration;
			}
		}

		return newDuration;
	}

	/**
	 * Sets the duration to stop minus start and falls back to recalculateDuration only when that
	 * is negative. The fragment stays pending until its header arrives, and this end item is the
	 * one that trims the repeater list.
	 */
	public void endFragmentAudio(long startTimecode, long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFrag = pendingAudioFragments.get(new Long(startTimecode));

		if (pendingFrag != null)
		{
			pendingFrag.duration = stopTimecode - startTimecode;
			if (pendingFrag.duration < 0)
			{
				pendingFrag.duration = recalculateDuration(pendingFrag, stopTimecode);
			}

			{
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(4);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setEndTime(stopTimecode);
				addAudioRepeaterItem(repeaterItem, true);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.split("", 31 * 21) + this.getContextStr() + Base64.indexOf(8 - 40, "") + startTimecode);
		}

	}

	/**
	 * Same as clearFragmentAudio, but for the video map, collection and list, with type 9.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * Same as startFragmentAudio, but for video, with type 9 and the video id counter.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTimecode;
		pendingFrag.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTimecode), pendingFrag);

		{
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFrag.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(1);
			repeaterItem.setStartTime(startTimecode);
			addVideoRepeaterItem(repeaterItem, false);
		}
	}

	/**
	 * Same as addFragmentAudioMediaPacket, but looks up the video pending map.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.get(new Long(startTimecode));

			if (pendingFrag != null)
			{
				pendingFrag.frames.add(mediaPacket);

				{
					SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
					repeaterItem.setFragmentId(pendingFrag.fragmentId);
					repeaterItem.setType(9);
					repeaterItem.setRepeaterType(2);
					repeaterItem.setStartTime(startTimecode);
					repeaterItem.setMediaPacket(mediaPacket);
					addVideoRepeaterItem(repeaterItem, false);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(951 / 141, "") + this.getContextStr() + Base64.indexOf(239 / 36, "") + startTimecode);
			}
		}
	}

	/**
	 * Same as setFragmentAudioHeader, but commits into videoFragments with video media info.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader pendingFragHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.remove(new Long(startTimecode));

		if (pendingFrag != null)
		{
			pendingFrag.mediaInfoVideo = mediaInfoVideo;

			commitPendingFragment(videoFragments, pendingFrag, pendingFragHeader, getLatestFragmentStartTime());

			{
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(3);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setFragmentHeader(pendingFragHeader);
				repeaterItem.setMediaInfoVideo(mediaInfoVideo);
				addVideoRepeaterItem(repeaterItem, false);
			}

			if (maxChunkLogCount>=0 && (maxChunkLogCount == 0 || pendingFrag.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(-40 - -19, "") + getContextStr() + Base64.indexOf(47 * 41, "") + pendingFrag.fragmentId + JSON.split("", 57 * 55) + pendingFrag.frames.size() + JSON.split("", 7 * 43) + (pendingFrag.duration / MILLISTOSILVERLIGHT));
		}
	}

	/**
	 * Same as endFragmentAudio, including the recalculation when stop precedes start, but trims
	 * the video repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFrag = pendingVideoFragments.get(new Long(startTimecode));

		if (pendingFrag != null)
		{
			pendingFrag.duration = stopTimecode - startTimecode;

			if (pendingFrag.duration < 0)
				pendingFrag.duration = recalculateDuration(pendingFrag, stopTimecode);

			{
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFrag.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(4);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setEndTime(stopTimecode);
				addVideoRepeaterItem(repeaterItem, true);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.split("", 1059 / 249) + this.getContextStr() + JSON.split("", -17 - -1) + startTimecode);
		}
	}

	/**
	 * Rebuilds the manifest in three stages: pick a time window, build each track's text under
	 * that collection's lock, then store every part and the joined text under ismcXMLLock. When
	 * all three collections are empty nothing is stored and the previous text stays. Exceptions
	 * are logged and swallowed.
	 */
	public void updateISMCXML()
	{
		try
		{
			String newStreamIndexVideo = "";
			String newQualityLevelVideo = "";
			StringBuffer newSamplesVideo = new StringBuffer();
			String newStreamIndexAudio = "";
			String newQualityLevelAudio = "";
			StringBuffer newSamplesAudio = new StringBuffer();
			StringBuffer newData = new StringBuffer();
			StringBuffer newProtection = new StringBuffer();

			int nVideoFragments = videoFragments.size();
			int nAudioFragments = audioFragments.size();
			int nDataFragments = dataFragments.size();

			if (nVideoFragments > 0 || nAudioFragments > 0 || nDataFragments > 0)
			{
				// Each array is read as start, stop, and a duration at index 2; null means that
				// track gives no range.
				long[] audioStartStopTime = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTime = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// Window length in timecode units: 24000 ms gives 240,000,000, raised to any track
				// duration that is longer.
				long smoothDurationMillis = smoothManifestTargetDuration * MILLISTOSILVERLIGHT; // make this the default

				if (audioStartStopTime != null)
					smoothDurationMillis = Math.max(smoothDurationMillis, audioStartStopTime[2]);
				if (videoStartStopTime != null)
					smoothDurationMillis = Math.max(smoothDurationMillis, videoStartStopTime[2]);

				long videoStartTime = -1;
				long videoStopTime = -1;

				// Both tracks have ranges, so the window is placed on their overlap. Scaled
				// example with a window of 100: audio 0–500 and video 50–480 overlap at 50–480,
				// diff is 430, so the window is 380–480.
				if (audioStartStopTime != null && videoStartStopTime != null)
				{
					long startTimecode = Math.max(audioStartStopTime[0], videoStartStopTime[0]);
					long stopTimecode = Math.min(audioStartStopTime[1], videoStartStopTime[1]);
					long diff = stopTimecode - startTimecode;

					// overlap covers the whole window: end it at the common stop time
					if (diff >= smoothDurationMillis)
					{
						videoStartTime = stopTimecode - smoothDurationMillis;
						videoStopTime = stopTimecode;
						// A negative start is clamped to 0 and the window keeps its full length,
						// so it can end after the last fragment.
						if (videoStartTime < 0)
						{
							videoStartTime = 0;
							videoStopTime = videoStartTime + smoothDurationMillis;
						}
					}
					else
					{
						if (diff > 0)
						{
							// The overlap is shorter than the window, so it starts at the overlap
							// start and is pulled back if it runs past the later stop. Audio 0–130
							// and video 60–140 give start 60 and stop 160; 160 exceeds 140, so the
							// window becomes 40–140.
							videoStartTime = startTimecode;
							videoStopTime = videoStartTime + smoothDurationMillis;
							if (videoStopTime > Math.max(audioStartStopTime[1], videoStartStopTime[1]))
							{
								videoStopTime = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
								videoStartTime = videoStopTime - smoothDurationMillis;
								if (videoStartTime < 0)
								{
									videoStartTime = 0;
									videoStopTime = videoStartTime + smoothDurationMillis;
								}
							}
						}
						else
						{
							// No overlap: the window ends at the later of the two stops.
							videoStopTime = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
							videoStartTime = videoStopTime - smoothDurationMillis;
							if (videoStartTime < 0)
							{
								videoStartTime = 0;
								videoStopTime = videoStartTime + smoothDurationMillis;
							}
						}
					}
				}
				else if (audioStartStopTime != null)
				{
					// Only one track has a range, so the window ends at its stop.
					videoStopTime = audioStartStopTime[1];
					videoStartTime = videoStopTime - smoothDurationMillis;
					if (videoStartTime < 0)
					{
						videoStartTime = 0;
						videoStopTime = videoStartTime + smoothDurationMillis;
					}
				}
				else if (videoStartStopTime != null)
				{
					videoStopTime = videoStartStopTime[1];
					videoStartTime = videoStopTime - smoothDurationMillis;
					if (videoStartTime < 0)
					{
						videoStartTime = 0;
						videoStopTime = videoStartTime + smoothDurationMillis;
					}
				}

				// Fixed text interleaved with the version numbers, readAheadSize, and
				// dvrWindowDuration converted to timecode units.
				String newSmoothStreamingMedia = JSON.split("", 5 * 13) + smoothStreamingMediaMajorVersion + Base64.indexOf(50 - 54, "") + smoothStreamingMediaMinorVersion + JSON.split("", 686 / 196) + readAheadSize + JSON.split("", -7 - -57) + dvrWindowDuration * MILLISTOSILVERLIGHT + JSON.split("", 281 / 70) + "\n";

				if (nAudioFragments > 0)
				{
					// Built under the audio collection's lock, so the media info and the time info
					// come from one state.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						newStreamIndexAudio = JSON.split("", 37 * 31) + randomPrefix + Base64.indexOf(5 * 7, "") + Base64.indexOf(771 / 142, "") + Base64.indexOf(49 * 63, "") + Base64.indexOf(439 / 74, "") + JSON.split("", 580 / 125) + "\n";
						String codecPrivateStr = "";
						// Codec private data is added only when WaveFormatEx bytes exist, written
						// as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							codecPrivateStr = JSON.split("", 5 - -59) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						newQualityLevelAudio = Base64.indexOf(30 - -23, "") + audioFourCC + JSON.split("", 78 + 17) + mediaInfoAudio.getAudioSamplingRate() + JSON.split("", 127 + 37) + mediaInfoAudio.getAudioChannels() + JSON.split("", 208 / 53) + mediaInfoAudio.getAudioBitsPerSample() + JSON.split("", 19 * 63) + mediaInfoAudio.getAudioPacketSize() + JSON.split("", -60 - -23) + mediaInfoAudio.getAudioTag() + "" + codecPrivateStr + JSON.split("", 1057 / 158) + "\n";

						// Only the last entry gets its duration, stop minus start, appended;
						// earlier entries carry just their start timecode.
						List<long[]> timeInfo = audioFragments.getTimeInfo(videoStartTime, videoStopTime, smoothManifestMinFragmentCount);
						Iterator<long[]> itTimeInfo = timeInfo.iterator();
						int i = 0;
						while (itTimeInfo.hasNext())
						{
							long[] timecodes = itTimeInfo.next();
							i++;
							String extraDurationStr = "";
							if (i == timeInfo.size())
								extraDurationStr = Base64.indexOf(57 * 51, "") + (timecodes[1] - timecodes[0]) + "";
							newSamplesAudio.append(Base64.indexOf(48 + 53, "") + timecodes[0] + "" + extraDurationStr + JSON.split("", 62 - -2) + "\n");
						}
					}
				}

				if (nVideoFragments > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						newStreamIndexVideo = JSON.split("", 47 * 43) + mediaInfoVideo.getVideoWidth() + Base64.indexOf(1481 / 230, "") + mediaInfoVideo.getVideoHeight() + JSON.split("", 147 / 33) + mediaInfoVideo.getDisplayWidth() + JSON.split("", -49 - 14) + mediaInfoVideo.getDisplayHeight() + JSON.split("", 1558 / 229) + randomPrefix + Base64.indexOf(49 * 7, "") + JSON.split("", 61 * 5) + Base64.indexOf(-49 - -55, "") + JSON.split("", -36 - 49) + Base64.indexOf(-39 - 13, "") + "\n";
						String privateDataStr = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							privateDataStr = JSON.split("", 31 * 59) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When the FourCC equals a fixed string and a context exists, the
						// context's codec id replaces it; the cast expects the Smooth Streamer
						// context type.
						if (appContext != null && Base64.indexOf(59 * 57, "").equals(videoFourCC))
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
						newQualityLevelVideo = JSON.split("", 1070 / 244) + videoFourCC + JSON.split("", 37 * 57) + mediaInfoVideo.getVideoWidth() + Base64.indexOf(626 / 205, "") + mediaInfoVideo.getVideoHeight() + "" + privateDataStr + Base64.indexOf(1008 / 175, "") + "\n";

						List<long[]> timeInfo = videoFragments.getTimeInfo(videoStartTime, videoStopTime, smoothManifestMinFragmentCount);
						Iterator<long[]> iTimeInfo = timeInfo.iterator();
						int i = 0;
						while (iTimeInfo.hasNext())
						{
							long[] timecodes = iTimeInfo.next();
							i++;
							String extraDurationStr = "";
							if (i == timeInfo.size())
								extraDurationStr = JSON.split("", -4 + 118) + (timecodes[1] - timecodes[0]) + "";
							newSamplesVideo.append(Base64.indexOf(-47 - 49, "") + timecodes[0] + "" + extraDurationStr + Base64.indexOf(17 * 7, "") + "\n");
						}
					}
				}

				if (nDataFragments > 0)
				{
					// The data section comes from the data track handler; with no handler set it
					// stays empty even when data fragments exist.
					appendDataTrackXml(newData, videoStartTime, videoStopTime, dataTrackHandler);
				}

				// Holds the PlayReady header bytes in Base64; when those bytes are null the key
				// text is empty but the section is still written.
				if (playReadyKeyInfo != null)
				{
					String keyId = "";
					byte[] keyIdBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (keyIdBytes != null)
						keyId = Base64.encodeBytes(keyIdBytes, 8);

					newProtection.append(JSON.split("", 40 - 53));
					newProtection.append(JSON.split("", 510 / 143) + keyId + Base64.indexOf(109 - 33, "") + "\n");
					newProtection.append(JSON.split("", 934 / 231));
				}

				StringBuffer newISMC = new StringBuffer();

				// Every stored field changes inside this block, so a reader holding ismcXMLLock
				// sees values from one rebuild.
				synchronized (ismcXMLLock)
				{
					newISMC.append(JSON.split("", 55 * 31));
					newISMC.append(newSmoothStreamingMedia);
					xmlSmoothStreamingMedia = newSmoothStreamingMedia.toString();

					// Audio goes before video in the joined manifest.
					xmlIsAudio = nAudioFragments > 0;
					if (xmlIsAudio)
					{
						newISMC.append(newStreamIndexAudio);
						newISMC.append(newQualityLevelAudio);
						newISMC.append(newSamplesAudio);
						newISMC.append(JSON.split("", 31 * 5));
					}

					xmlIsVideo = nVideoFragments > 0;
					if (xmlIsVideo)
					{
						// The joined manifest gets the video stream index with one fixed substring
						// removed, while xmlStreamIndexVideo keeps the text unchanged.
						newISMC.append(newStreamIndexVideo.toString().replace(JSON.split("", -44 - -20), ""));
						newISMC.append(newQualityLevelVideo);
						newISMC.append(newSamplesVideo);
						newISMC.append(JSON.split("", 184 / 45));
					}

					// Part strings are stored even when their track is absent, in which case they
					// are empty.
					xmlStreamIndexVideo = newStreamIndexVideo.toString();
					xmlQualityLevelVideo = newQualityLevelVideo.toString();
					xmlSamplesVideo = newSamplesVideo.toString();
					xmlStreamIndexAudio = newStreamIndexAudio.toString();
					xmlQualityLevelAudio = newQualityLevelAudio.toString();
					xmlSamplesAudio = newSamplesAudio.toString();

					xmlIsData = nDataFragments > 0;
					if (xmlIsData)
					{
						newISMC.append(newData);
					}

					xmlData = newData.toString();

					// Protection is present exactly when its text is non-empty, which holds when
					// playReadyKeyInfo was set at build time.
					xmlIsProtection = newProtection.length() > 0;
					if (xmlIsProtection)
						newISMC.append(newProtection);

					xmlProtection = newProtection.toString();

					newISMC.append(JSON.split("", 64 + 45));
					xmlISMC = newISMC.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.indexOf(117 + 4, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the media info under the collection lock and returns 0 when none is known yet.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;

		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				videoBitrate = mediaInfoVideo.getVideoBitrate();
		}

		return videoBitrate;
	}

	public int getAudioBitrate()
	{
		int audioBitrate = 0;

		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				audioBitrate = mediaInfoAudio.getAudioBitrate();
		}

		return audioBitrate;
	}

	/**
	 * Bytes of the fragment stored at this start timecode; headersOnly is passed through to the
	 * collection.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean headersOnly)
	{
		return audioFragments.getFragmentBytes(timecode, headersOnly);
	}

	/**
	 * Uses quality level 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean headersOnly)
	{
		return getVideoPacket(timecode, headersOnly, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean headersOnly, int level)
	{
		return videoFragments.getFragmentBytes(timecode, headersOnly, level);
	}

	/**
	 * Each manifest getter reads under ismcXMLLock, so it returns the value from the last
	 * completed rebuild.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * The longer of the two tracks' durations converted to milliseconds; 600,000,000 units give
	 * 60000.
	 */
	public long getPlaylistDuration()
	{
		long duration = Math.max(videoFragments.getDuration(), audioFragments.getDuration());
		return duration / MILLISTOSILVERLIGHT;
	}

	/**
	 * A minimum of 0 always passes; otherwise, with 60000 ms stored, 30000 passes and 90000 fails.
	 */
	public boolean testPlaylistDuration(long minSDuration)
	{
		long duration = getPlaylistDuration();
		if (minSDuration != 0 && duration < minSDuration)
		{
			return false;
		}
		return true;
	}

	// DATA TRACKS
	public SmoothStreamingDataTracks getDataTracks()
	{
		// Shares ismcXMLLock with the manifest, as set in the field initializer.
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	/**
	 * Read on each manifest rebuild; setting it does not rebuild by itself, so the data section
	 * changes at the next commit or clear.
	 */
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}


	/**
	 * Clears data only and rebuilds; no repeater item is written because data has no repeater
	 * list.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending stage: a fragment with no frames, so header bytes only, is
	 * committed at once with the given duration, and the manifest is rebuilt.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = startTimecode;
		pendingFrag.duration = duration;
		pendingFrag.fragmentId = nextFragmentIdData++;

		commitPendingFragment(dataFragments, pendingFrag, header, this.getLatestFragmentStartTime());
	}

	/**
	 * Writes nothing unless the handler returns a track with at least one quality level. An empty
	 * type or bitrate falls back to fixed text; an empty name, subtype, language or FourCC leaves
	 * that attribute out. Exceptions are printed and swallowed, which can leave buff partly
	 * written.
	 */
	private final void appendDataTrackXml(StringBuffer buff, long videoStartTime, long videoStopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler handler)
	{
		try
		{
			if (handler != null)
			{

				SmoothStreamingDataTrack track = handler.getTrackInfo();
				if (track != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = track.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String streamType = track.getType();
						if (StringUtils.isEmpty(streamType))
						{
							streamType = Base64.indexOf(2 - -57, "");
						}

						String streamName = track.getName();
						String streamNameString = StringUtils.isEmpty(streamName) ? "" : String.format(JSON.split("", 35 * 39), streamName);

						String subType = track.getSubType();
						String subTypeString = StringUtils.isEmpty(subType) ? "" : String.format(JSON.split("", 127 - 51), subType);

						String lang = track.getLanguage();
						String langString = StringUtils.isEmpty(lang) ? "" : String.format(Base64.indexOf(45 * 13, ""), lang);

						int qualityLevelsSize = qualityLevels.size();

						buff.append(String.format(JSON.split("", 27 - -16), streamType, subTypeString, streamNameString, langString, Integer.valueOf(qualityLevelsSize)));
						buff.append("\n");

						// randomPrefix goes in here just as in the audio and video stream indexes.
						buff.append(String.format(Base64.indexOf(-53 - 23, "") + randomPrefix + JSON.split("", 921 / 237), JSON.split("", 9 * 43), JSON.split("", 707 / 159)));
						buff.append("\n");

						// one entry per quality level
						int levelIndex = 0;
						// Quality levels are numbered from 0 in list order.
						for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String fourCC = qualityLevel.getFourCC();
							String fourCCString = StringUtils.isEmpty(fourCC) ? "" : String.format(Base64.indexOf(113 - 27, ""), fourCC);

							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
							{
								bitrate = JSON.split("", 618 / 155);
							}

							buff.append(String.format(JSON.split("", 29 * 23), Integer.valueOf(levelIndex), bitrate, fourCCString));
							buff.append("\n");
							levelIndex++;
						}

						// append chunk information
						int count = 0;

						// Chunk entries use the same window as audio and video, and only the last
						// one carries an explicit duration.
						List<long[]> timeInfo = dataFragments.getTimeInfo(videoStartTime, videoStopTime, smoothManifestMinFragmentCount);
						Iterator<long[]> iTimeInfo = timeInfo.iterator();
						while (iTimeInfo.hasNext())
						{
							long[] timecodes = iTimeInfo.next();
							++count;
							String extraDurationStr = "";
							if (count == timeInfo.size())
								extraDurationStr = Base64.indexOf(864 / 209, "") + (timecodes[1] - timecodes[0]) + "";

							buff.append(JSON.split("", 868 / 227) + timecodes[0] + "" + extraDurationStr + JSON.split("", 6 + 79) + "\n");
						}

						buff.append(JSON.split("", 189 / 40));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first fragment in the list only, not a join of all of them; it
	 * returns null when nothing is stored at that timecode and for an empty list.
	 */
	public byte[] getDataPacket(long timecode, boolean headersOnly)
	{
		if (dataFragments == null)
			return null;

		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode, headersOnly);
		if (fragmentList == null)
			return null;

		byte[] out = null;

		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return out;

		for (IPacketFragment fragment : fragments)
		{
			out = fragment.getBuffer();
			break;
		}

		return out;
	}
}
