/*
 * Holds the state of one RTP/RTSP stream: its tracks, the server-side media stream it feeds or
 * plays from, the VOD reader, transport choices and the RTSP/SDP settings. A successful
 * application lookup loads the settings once. createStream attaches an IMediaStream and, for VOD,
 * opens the reader that describe and getRTPInfo read from. describe builds the SDP and creates the
 * tracks as it goes, play or record starts the stream, idle drives playback and inactivity
 * timeouts, and shutdown tears everything down. Most mutable state is guarded by streamLock, which
 * createStream also hands to the internal RTP player. Timeout counters use their own lock, and
 * repeater acquisition uses the repeaterLock list as its monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
	/**
	 * Targets for putRTSPSessionExtraLine. describe writes each extra line into the session part,
	 * the audio media section or the video media section according to this value; the MPEG-TS
	 * media section also takes the VIDEO lines.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Set by the first play or record call, because startPlayback only replaces MODE_UNKNOWN, or
	 * set directly through setMode.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Audio/video sync strategies. avSyncNameToId maps names onto these values, and isAVSyncNonSR
	 * is true for the system-clock and RTP-timecode methods.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Tracks keyed by track id; these are the ones described, paused, announced and shut down.
	 * When internalTracks is non-empty, getMetadataPacket reads it in place of this map.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a name to a track id; it is filled and read only through addTrackId and getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Main monitor for the tracks, stream, reader, play state and the setters that synchronize.
	 * createStream passes it to the internal RTP player, so the player and this object lock on the
	 * same object.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids that have had metadata sent since the last resetSentMetadataFlag;
	 * checkSendMetadata sends at most once per id.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the decision describe makes each
	 * time, which the requested mode or an RTP destination can force on or off.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean forceRTSPInterleaved = false;
	private boolean mpegtsOut = false;

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = JSON.split("", 120 + 5);
	private String appInstanceName = JSON.split("", 7 * 57);
	private String streamName = Base64.indexOf(1 + 61, "");
	private String streamNameLogging = JSON.split("", -50 - -13);
	private String streamExt = JSON.split("", 723 / 201);
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.split("", -35 - -24);
	private String rtspConnectionAddressType = Base64.indexOf(25 * 15, "");
	private String rtspOriginIpAddress = JSON.split("", 35 * 5);
	private String rtspOriginAddressType = Base64.indexOf(-13 + 40, "");
	
	private boolean rtspAlwaysUseSDPPorts = false;

	private long streamSessionId = -1L;
	private long streamSessionVersion = -1L;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	private IUDPTransport udpTransport = null;
	/**
	 * Starts as sender-report sync. createStream replaces it with the application's value, and
	 * startPlayback switches to system clock when the stream has at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	private int mode = MODE_UNKNOWN;
	
	private String transportMode = null;

	/**
	 * Wall-clock base for getNormalizedNTPTimecode, taken when this object is constructed.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Stays -1 until the first getNormalizedNTPTimecode call stores the first timecode it sees.
	 */
	private long firstTimecode = -1;
	
	/**
	 * Used only as a monitor, so locking and unlocking repeater streams cannot interleave. While
	 * repeaterLocked is true, a second lock call does nothing.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	
	/**
	 * Guards the one-time load in initProperties, which getAppInstance triggers after every
	 * successful lookup.
	 */
	private boolean propertiesInitialized = false;
	
	/**
	 * Milliseconds after which a live media-caster stream counts as ready even without the
	 * required packets; a value of zero or less disables this shortcut.
	 */
	private int streamReadyTimeout = 10000;
	private String metadataProviderClass = null;
	
	private boolean requireAudio = true;
	private boolean requireVideo = true;

	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	
	/**
	 * One extra SDP line together with the section (an SDPLOCATION_* value) it is written into.
	 */
	class RTSPExtraLine {
		String line = null;
		int target = SDPLOCATION_STREAM;

		public RTSPExtraLine(int target, String line) {
			this.target = target;
			this.line = line;
		}
		
	}
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	
	/**
	 * Next interleave channel handed out by getAutoAllocateInterleavePorts; it advances by two on
	 * each call.
	 */
	private int nextInterleavePort = 0;

	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD = true;
	private int rtspSessionTimeout = 90000;
	
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Timeout bookkeeping guarded by timeoutLock. touch increments touchCount, and isTimeout
	 * compares it with the count it saw last to tell activity from silence.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastSeenTouchCount = -1;
	private long lastTimeoutCheckMillis = -1;
	
	/**
	 * True until the first play or record call; pause sets it back to true.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when a stream that has already started is played again at a new
	 * position, and not when it joins the live edge.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds: the start reached by the last seek, the last timecode (reset
	 * to the start on each play), and a play length that is set only when the requested stop
	 * matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes hosts, ports, TTL and the MPEG-TS decision from it, startPlayback
	 * skips its play-specific setup, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = Base64.indexOf(645 / 119, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream overrides that initProperties applies after the application-level settings.
	 */
	private RTPStreamContext streamContext = null;

	public RTPStream(RTPContext rtpContext, String streamId) {
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public Object getStreamLock() {
		return streamLock;
	}

	/**
	 * Binds the track to this stream before storing it; a track with the same id replaces the
	 * earlier one.
	 */
	public void addTrack(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Internal tracks are kept apart from the public map; only getMetadataPacket reads them.
	 */
	public void addTrackInternal(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Clears only the public map; internalTracks is left as it is.
	 */
	public void clearTracks() {
		synchronized (streamLock) {
			tracks.clear();
		}
	}
	
	public void incrementMediaInBytes(long inc) {
		synchronized (streamLock) {
			if (stream != null)
				stream.incrementMediaInBytes(inc);
		}
	}

	/**
	 * Returns the first track whose id is a suffix of trackId or equals it ignoring case, so a
	 * full setup URL that ends in the id also matches. When several tracks match, HashMap
	 * iteration order decides which one is returned.
	 */
	public RTPTrack sloppyGetTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			for (RTPTrack trackTemp : tracks.values()) {
				if (trackId.endsWith(trackTemp.getTrackId()))
					track = trackTemp;
				else if (trackId.equalsIgnoreCase(trackTemp.getTrackId()))
					track = trackTemp;
				
				if (track != null)
					break;
			}
		}
		return track;
	}

	public RTPTrack getTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String name, String trackId) {
		synchronized (streamLock) {
			trackIds.put(name, trackId);
		}
	}
	
	public String getTrackId(String name) {
		String trackId = null;
		synchronized (streamLock) {
			trackId = trackIds.get(name);
		}
		return trackId;
	}

	/**
	 * Returns a copy of the keys, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames() {
		List<String> names = new ArrayList<String>();
		synchronized (streamLock) {
			names.addAll(tracks.keySet());
		}
		return names;
	}

	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}

	public IMediaStream getStream() {
		IMediaStream stream = null;
		synchronized (streamLock) {
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null when there is none; getVideoTrack
	 * and getStreamTrack follow the same pattern.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack audioTrack = null;
		synchronized (streamLock) {
			for(RTPTrack track : tracks.values()) {
				if (track.isAudio()) {
					audioTrack = track;
					break;
				}
			}
		}
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack() {
		RTPTrack videoTrack = null;
		synchronized (streamLock) {
			for(RTPTrack track : tracks.values()) {
				if (track.isVideo()) {
					videoTrack = track;
					break;
				}
			}
		}
		return videoTrack;
	}
	
	public RTPTrack getStreamTrack() {
		RTPTrack streamTrack = null;
		synchronized (streamLock) {
			for(RTPTrack track : tracks.values()) {
				if (track.isStreamTrack()) {
					streamTrack = track;
					break;
				}
			}
		}
		return streamTrack;
	}
	
	public void addStreamInfo(String name, String value) {
		synchronized (streamLock) {
			streamInfo.put(name, value);
		}
	}

	public String getStreamInfo(String name) {
		String value = null;
		synchronized (streamLock) {
			value = streamInfo.get(name);
		}
		return value;
	}

	public void addStreamAttribute(String name, String value) {
		synchronized (streamLock) {
			streamAttributes.put(name, value);
		}
	}

	/**
	 * Reads the session reference under streamLock and returns null when no session is attached.
	 */
	public IVHost getVHost() {
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock) {
			session = this.session;
		}
		if (session != null) {
			vhost = session.getVHost();
		}
		return vhost;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public boolean streamExists() {
		return stream != null;
	}

	/**
	 * Decides whether a published stream is ready. Without a media-caster type, or for VOD, it is
	 * ready at once; a missing app instance gives false. For live input the named stream must
	 * exist. It is then ready once its elapsed time passes streamReadyTimeout, or when it reports
	 * ready and the newest packets required by requireAudio and requireVideo are found. Example:
	 * with requireVideo false, one audio frame is enough even if no video has arrived.
	 */
	public boolean isPublishStreamReady()
	{
		boolean isReady = false;
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			isReady = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean bLive = this.isLive();
				if (bLive == false)
				{
					isReady = true;
				}
				else
				{
					IMediaStream stream = null;
					
					if (bLive)
					{
						stream = appInstance.getStreams().getStream(this.getStreamName());
						if (stream == null)
							return isReady;
					}
					else
					{
						if (mediaReader == null)
							return isReady;
					}

					// Example: with streamReadyTimeout 10000 and 12000 ms elapsed, the stream is
					// ready whatever packets it holds.
					if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
					{
						isReady = true;
					}
					else if (stream.isPublishStreamReady(requireAudio, requireVideo))
					{
						// make sure the required audio and video packets are present
						AMFPacket[] amfpackets = getLastPacketsByType(stream);
						
						AMFPacket audioPacket = amfpackets[0];
						AMFPacket videoPacket = amfpackets[1];

						isReady = (!requireAudio || audioPacket != null) && (!requireVideo || videoPacket != null);
					}
				}
			}
		}
		
		return isReady;
	}
	
	/**
	 * Acquires media-caster streams for the given names, once. repeaterLocked is set before any
	 * other check, so later calls return at once even when no caster type applies.
	 */
	public void lockRepeaterStreams(List<String> mediaStreamNames)
	{
		synchronized(repeaterLock)
		{
			if (repeaterLocked)
				return;
			repeaterLocked = true;
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

				WMSProperties caProps = null;
				// strict comes from the caster definition's properties and is false when the
				// definition is missing.
				boolean strict = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(Base64.indexOf(19 + 117, ""), false);
				
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.split("", 35 - -9) + mediaCasterType);
				}
				else
				{
					// Each requirement is overridden first by the caster definition and then by
					// the application's media-caster properties, so the application value wins
					// when both set it.
					requireAudio = mediaCasterItem.getProperties().getPropertyBoolean(JSON.split("", 96 - 47), requireAudio);
					requireAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.split("", 5 - -58), requireAudio);
					requireVideo = mediaCasterItem.getProperties().getPropertyBoolean(JSON.split("", 45 + 32), requireVideo);
					requireVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.split("", 23 * 7), requireVideo);

					WMSReadWriteLock mediaCasterStreamsLock = mediaCasterStreams.getLock();
					// Items are acquired under the caster map's write lock. The lock is released
					// in finally, so an exception cannot leave it held, and logging happens only
					// after release.
					mediaCasterStreamsLock.writeLock().lock();
					try 
					{
						for (String mediaStreamName : mediaStreamNames)
						{
							// In strict mode each name is mapped first and also stored as this
							// stream's name; with several names, the last mapping is kept.
							if (strict)
							{
								mediaStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaStreamName);
								setStreamName(mediaStreamName);
							}
							
							MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.acquire(mediaStreamName, mediaCasterItem);
							// Only items that were actually acquired are remembered, and only
							// those are released later.
							if (mediaCasterStream != null) {
								mediaCasterStreamItems.add(mediaCasterStream);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", 74 + 103) + e.toString());
					}
					finally
					{
						mediaCasterStreamsLock.writeLock().unlock();
					}	

					for (String mediaStreamName : mediaStreamNames) {
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.split("", 380 / 122) + mediaStreamName);
					}
					
				}
			}
		}
	}
	
	/**
	 * Releases every acquired caster item under the caster map's write lock, then clears the list
	 * and the locked flag. It returns early when nothing was acquired or no application instance
	 * resolves.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			if (!repeaterLocked || mediaCasterStreamItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> mediaCasterIds = new ArrayList<String>();
			
			WMSReadWriteLock mediaCasterStreamsLock = appInstance.getMediaCasterStreams().getLock();
			mediaCasterStreamsLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
				{
					if (mediaCasterStreamItem == null)
						continue;
					
					mediaCasterStreamItem.release();
					mediaCasterIds.add(mediaCasterStreamItem.getMediaCasterId());
				}
				mediaCasterStreamItems.clear();
				repeaterLocked = false;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(1072 / 200, "") + e.toString());
			}
			finally
			{
				mediaCasterStreamsLock.writeLock().unlock();
			}		
			
			// The ids are logged after the write lock has been released.
			for (String mediaCasterId : mediaCasterIds) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.split("", 7 * 63) + mediaCasterId);
			}
			
		}
	}
	
	/**
	 * The stream's own type, or the application's type when unset, selects a stream-type
	 * definition. A property of that definition gives the caster type, and the application's
	 * stream properties can override it. Returns null when no app instance or definition exists.
	 */
	public String getMediaCasterType() {

		String mediaCasterType = null;		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeItem != null) {
				mediaCasterType = streamTypeItem.getProperties().getPropertyStr(JSON.split("", 57 * 63), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.indexOf(47 * 57, ""), mediaCasterType);
			}
		}
		return mediaCasterType;
	}


	/**
	 * Gets a reader for the extension from the factory and initializes it with the storage path
	 * and stream name. It opens the file only when initPlayStream is true. Any exception is
	 * logged, and whatever reader was created (or null) is returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean initPlayStream) {
		IMediaReader mediaReader = null;

		try {
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, storagePath, streamName);
				if (initPlayStream)
					mediaReader.open(storagePath, streamName);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(55 + 54, "") + e.toString());
		}
		return mediaReader;
	}
	
	/**
	 * Creates the server-side stream once; it returns false if one already exists or no app
	 * instance resolves. It copies the application's AV-sync settings, takes a clientless stream
	 * at the next index (non-publish modes use a fixed type), links it back to this object and
	 * logs the creation. For VOD with RTSP VOD enabled it also opens the media reader. Exceptions
	 * are logged and give false.
	 */
	public boolean createStream(RTPRequestStatus status) {

		boolean ok = false;
		try {
			synchronized (streamLock) {
				if (stream == null) {
					IApplicationInstance appInstance = getAppInstance();
					
					if (appInstance != null) {
						
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int streamIdx = streams.getNextStreamIndex();
						String streamType = this.getStreamType();
						if (streamType == null) {
							streamType = appInstance.getStreamType();
						}
						if (!this.isModePublish())
							streamType = Base64.indexOf(458 / 66, "");
						
						// A null stream from the map leaves ok false and no reader is opened.
						stream = streams.getStreamClientless(streamIdx, streamType);
						if (stream != null) {
							stream.setRTPStream(this);

							// set internal player lock
							RTPPlayer player = getRTPPlayer();
							if (player != null)
								player.setLock(streamLock);
							
							appInstance.getModFunctions();
							
							WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(48 - -1, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1066 / 197, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(42 - 12, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.indexOf(61 * 49, ""), "", 200, Base64.indexOf(-49 - 50, "") + streamType + JSON.split("", -5 - 45) + streamIdx);

							if (enableRTSPVOD && !this.isLive()) {
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}
							ok = true;
						}
					}
				}
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 85 + 14) + e.toString());
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Tears down in a fixed order: repeater streams (outside streamLock), then tracks, reader,
	 * stream and UDP ports. References are captured first and the fields cleared only at the end.
	 * Each step has its own try, so one failure is logged with the captured references and the
	 * remaining steps still run.
	 */
	public void shutdown(RTPRequestStatus statusResult) {

		unlockRepeaterStreams();
		
		try {
			synchronized (streamLock) {

				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());

				// capture references which will be cleared
				IMediaReader mediaReaderTmp = mediaReader;
				IMediaStream streamTmp = stream;
				IUDPTransport udpTransportTmp = udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				// errStr collects the captured references once, so every failure message below
				// reports the same state.
				String errStr = Base64.indexOf(25 * 59, "");
				errStr += mediaReaderTmp;
				errStr += JSON.split("", 79 - 33);
				errStr += streamTmp;
				errStr += JSON.split("", 858 / 167);
				errStr += udpTransportTmp;
				errStr += JSON.split("", 21 - 54);
				errStr += appInstance;
				errStr += "";
				
				// shutdown tracks
				for (RTPTrack track : tracks) {
					try {
						track.shutdown(statusResult);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 7 * 5) + errStr + Base64.indexOf(359 / 80, "") + e.toString());
					}
				}
				// shutdown reader
				if (mediaReaderTmp != null) {
					try {
						mediaReaderTmp.close();
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 59 * 13) + errStr + JSON.split("", -2 - 39) + e.toString());
					}
				}
				// shutdown stream
				if (streamTmp != null) {
					try {
						if (appInstance != null) {
							WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(77 - 58, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.split("", 9 * 59), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(88 + 73, ""), appInstance.getName());
						}
						
						if (streamTmp.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamTmp, JSON.split("", 597 / 163), "", 200, streamTmp.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamTmp, Base64.indexOf(-48 - 14, ""), "", 200, streamTmp.getName());								
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(52 + 28, "") + errStr + JSON.split("", 7 * 11) + e.toString());
					}

					try {
						streamTmp.close();
						
						// A published stream is put through publish and stopPublishing after
						// close; a played stream is removed from the app instance's list of play
						// streams instead.
						if (!streamTmp.isPlay()) {
							streamTmp.publish();
							streamTmp.stopPublishing();
						}
						else {
							if (appInstance != null) 
								appInstance.removePlayStreamByName(streamTmp);
						}
						
						// The play-stop notification fires once only: the flag set in
						// startPlayback is cleared before notifying.
						if (streamTmp.isPlay()) {
							if(streamTmp.isSendPlayStopLogEvent()){
								streamTmp.setSendPlayStopLogEvent(false);
								streamTmp.notifyActionStop();
							}
						}
						else 
							streamTmp.notifyActionUnPublish(streamTmp.getName(), streamTmp.isRecord(), streamTmp.isAppend());
					}
					catch (Exception e) {
						// Reports the first stack frame of the cause, or of the exception itself,
						// to show where closing failed.
						Throwable t = (e.getCause()!=null?e.getCause():e); 
						String stackLoc = Base64.indexOf(100 + 24, "");
						StackTraceElement[] steArr = t.getStackTrace();
						if (steArr != null && steArr.length > 0) {
			    	    	stackLoc = steArr[0].getClassName() + "" + steArr[0].getMethodName() + "" + steArr[0].getFileName() + "" + steArr[0].getLineNumber() + "";
						}		
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 57 * 59) + errStr + "" + stackLoc + JSON.split("", 87 + 18) + e.toString());
					}
					
					// Removal from the stream map is separate, so it still runs when closing or
					// notifying failed.
					try {
						if (appInstance != null)
							appInstance.getStreams().removeStream(streamTmp.getSrc());
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 62 - 14) + errStr + JSON.split("", 65 - 63) + e.toString());
					}
				}
				
				// unbind ports
				try {
					if (udpTransportTmp != null) {
						udpTransportTmp.unbindAll();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(1308 / 189, "") + errStr + JSON.split("", 41 + 89) + e.toString());
				}

				// Clearing these fields lets a later createStream build a new stream, and makes
				// getStream return null in the meantime.
				mediaReader = null;
				stream = null;
				udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 2 + 20) + e.toString());
		}
	}

	/**
	 * Loads settings once per stream. Application-instance values are gathered into a fresh
	 * context and applied, then this stream's own context (if any) overrides them, and finally the
	 * stream-type definition may set live. The flag is checked again inside streamLock, so two
	 * threads cannot both load.
	 */
	public void initProperties(IApplicationInstance appInstance) {

		IVHost vhost = appInstance.getVHost();
		if (appInstance == null || propertiesInitialized)
			return;
		
		try {
			synchronized (streamLock) {

				if (propertiesInitialized)
					return;

				// collect the application instance settings
				RTPStreamContext streamContext = new RTPStreamContext();
				streamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				streamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				streamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				streamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				streamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				streamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				streamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				streamContext.loadSettings(appInstance.getRTPProperties());
				
				applyContext(streamContext);
				
				// apply the settings assigned to this stream
				applyContext(this.getRTPStreamContext());
				
				String streamType = getStreamType();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if (streamItem != null){ 
					WMSProperties props = streamItem.getProperties();
					// live changes only when the stream type's properties contain the key;
					// otherwise the current value is kept.
					if (props.containsKey(JSON.split("", 1584 / 231)))
						live = props.getPropertyBoolean(Base64.indexOf(43 * 19, ""),live);
				}
				
				propertiesInitialized = true;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(59 * 29, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each context field returns its own value when set and otherwise the current value passed as
	 * default, so a context overrides only what it defines. A null context changes nothing.
	 */
	private final void applyContext(RTPStreamContext context) {
		if (context == null)
			return;
		
		setRTSPBindIpAddress(context.rtspBindIpAddress.get(this.getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(context.rtspConnectionIpAddress.get(this.getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(context.rtspConnectionAddressType.get(this.getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(context.rtspOriginIpAddress.get(this.getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(context.rtspOriginAddressType.get(this.getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(context.rtspMaximumPendingWriteBytes.get(this.getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(context.rtspSessionTimeout.get(this.getRTSPSessionTimeout()));
		streamReadyTimeout = context.streamReadyTimeout.get(streamReadyTimeout);
		metadataProviderClass = context.rtpMetadataProviderPath.get(metadataProviderClass);
		forceMPEGTSOut = context.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = context.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		
		udpManagedDeliveryDelay = context.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = context.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		
		rtspSessionName = context.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = context.rtspSessionDescription.get(rtspSessionDescription);
		
		sendSDESEvents = context.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = context.enableRTSPVOD.get(enableRTSPVOD);
		rtspAlwaysUseSDPPorts = context.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);

		rtpIgnoreProfileLevelId = context.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = context.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);

		resyncAudioVideoOnSR = context.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		
		blockUDPOut = context.blockUDPOut.get(blockUDPOut);
	}
	
	/**
	 * Looks up the application and its instance by name under the vhost's application write lock.
	 * Returns null when there is no vhost, either name is null, the application is missing (this
	 * is logged) or the lookup throws. A found instance triggers initProperties, so the settings
	 * load on the first successful lookup.
	 */
	public IApplicationInstance getAppInstance() {
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost == null || appName == null || appInstanceName == null)
			return appInstance;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			IApplication application = vhost.getApplication(appName);
			if (application != null) {
				appInstance = application.getAppInstance(appInstanceName);
			}
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.indexOf(54 + 51, "") + appName + JSON.split("", 1521 / 248));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.split("", 9 * 45) + e.toString());
		}
		finally {
			lock.writeLock().unlock();
		}
		if (appInstance != null)
			initProperties(appInstance);
		return appInstance;
	}

	public boolean isPaused() {
		boolean pause = false;
		synchronized (streamLock) {
			pause = paused;
		}
		return pause;
	}
	
	/**
	 * Reader duration in seconds, e.g. 125500 ms gives 125.5; the result is -1.0 when there is no
	 * reader or its duration is not positive.
	 */
	public double getDuration() {
		double seconds = -1.0;
		synchronized (streamLock) {
			if (mediaReader != null) {
				long millis = mediaReader.getDuration();
				if (millis > 0)
					seconds = millis / 1000.0D;
			}
		}
		return seconds;
	}

	public boolean isResetPlayStream() {
		boolean resetPS = false;
		synchronized (streamLock) {
			resetPS = resetPlayStream;
		}
		return resetPS;
	}

	public void setResetPlayStream(boolean resetPlayStream) {
		synchronized (streamLock) {
			this.resetPlayStream = resetPlayStream;	
		}
	}
	
	/**
	 * Returns the internal player only when the stream's player is an RTP play; stream must
	 * already be set.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		
		if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay) {
			rtpPlayer = ((MediaStreamRTPPlay)streamPlayer).getInternalPlayer();
		}
		
		return rtpPlayer;
	}

	/**
	 * RTP-Info header text plus the packet sequence numbers that playback should target; -1 means
	 * no target.
	 */
	class RTPInfo {
		String rtpInfoString = null;
		long audioSeq = -1;
		long videoSeq = -1;
	};
	
	/**
	 * Shared path for play and record. It records the mode on first use, unpauses, and settles the
	 * range. For VOD play it seeks the reader and builds RTP-Info. On the first start it opens the
	 * stream for publish or for play; afterwards it logs, notifies listeners and passes target
	 * sequence numbers to the player. Errors are logged, and the result built so far is still
	 * returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int streamMode, double rangeStart, double rangeStop) {
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(rangeStart);
		playResult.setRangeStop(rangeStop);
		
		if (stream == null)
			return playResult;
		
		try {
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;

			synchronized (streamLock) {
				if (mode == MODE_UNKNOWN)
					mode = streamMode;

				// A negative start on a VOD stream means joining at the current edge instead of
				// seeking.
				boolean seekLiveEdge = rangeStart < 0 && !isLive();

				paused = false;
				
				if (streamStarted && !seekLiveEdge) {
					resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession session = getSession();
				// A negative start reuses the range stored on the session; any other start
				// replaces that stored range.
				if (rangeStart < 0) {
					playResult.setRangeStart(session.getRTSPPlayRangeStart());
					playResult.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else {
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				
				String password = null;
				
				// The play-specific setup is skipped entirely when an RTP destination is set.
				if (mode == MODE_PLAY && rtpDestination == null) {
					if (!isLive() && !seekLiveEdge) {
						
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null) {
							if (rangeStart >= 0.0d) {
								long rangeStartMillis = Math.round(rangeStart * 1000);
								long rangeStopMillis = Math.round(rangeStop * 1000);
								
								// The requested stop counts as the end of the file when it lies
								// within 2 ms of the duration. Example: duration 60000 and stop
								// 60.001 s give 60001, a gap of 1, so vodPlayLen becomes 60001.
								if (rangeStopMillis > 0 && Math.abs(mediaReader.getDuration() - rangeStopMillis) <= 2) {
									vodPlayLen = rangeStopMillis;
								}
								
								// A start of zero, or a seek that returns no result, rewinds to
								// the beginning with a start timecode of 0.
								if (rangeStartMillis > 0) {
									PlaylistSeekResult seekResults = mediaReader.seek(rangeStartMillis, 3);
									if (seekResults == null) {
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else {
										long startTimeTC = 0;
										switch (1) {
										case 1:
											// The video seek position is preferred when valid, so
											// playback starts at the video point; otherwise the
											// combined position and its timecode are used.
											if (seekResults.getVideoStreamPos() != null && seekResults.getVideoStreamPos().isValid()) {
												startTimeTC = seekResults.getResultVideoTimecode();
												mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
											}
											else {
												startTimeTC = seekResults.getResultTimecode();
												mediaReader.setStreamPosition(seekResults.getStreamPos());
											}
											break;
										case 3:
											startTimeTC = seekResults.getResultTimecode();
											mediaReader.setStreamPosition(seekResults.getStreamPos());
											break;
										case 4:
											startTimeTC = seekResults.getResultTimecode();
											mediaReader.setStreamPosition(seekResults.getStreamPos());
											break;
										default:
											break;
										}
										vodStartTimeTC = startTimeTC;
									}
								}
								else {
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else {
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// The last timecode restarts from the seek point on every play.
						vodLastTimeTC = vodStartTimeTC;
					}	
					
					int audioSeq = 1;
					int videoSeq = 1;
					
					// Sequence numbers start at 1 unless the internal player already holds next
					// values.
					RTPPlayer player = getRTPPlayer();
					if (player != null) {
						videoSeq = player.getNextVideoSequence();
						audioSeq = player.getNextAudioSequence();
					}
					
					if (seekLiveEdge)
					{
						List<AMFPacket> packets = null;
						long liveRangeStart = -1;
						
						// Peeks ahead with windows growing by one second, from 1000 to 8000 ms,
						// until an audio (8) or video (9) packet gives a timecode. If none is
						// found, the range start and RTP-Info stay unset.
						for (int i = 0; i < 8; i++)
						{
							packets = (List<AMFPacket>) (List) player.peekVODPackets(this, 1000 + i * 1000);
							for(AMFPacket amfP : packets)
							{
								int type = amfP.getType();
								if (type == 8 || type == 9)
								{
									liveRangeStart = amfP.getAbsTimecode();
									break;
								}
							}
							
							if (liveRangeStart >= 0)
								break;
						}
						
						if (liveRangeStart >= 0)
						{
							playResult.setRangeStart(liveRangeStart / 1000.0);
							rtpInfoStr = formatRTPInfo(liveRangeStart, videoSeq, audioSeq);
							player.resetVODThrottling(liveRangeStart);
						}
					}
					else
					{
						rtpInfo = getRTPInfo(rangeStart, videoSeq, audioSeq);
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfoString;
					}
					playResult.setRTPInfo(rtpInfoStr);
				}
				
				// Opening runs once per stream; later calls only log, notify (as a seek for a
				// started VOD stream) and set sequence targets.
				synchronized (stream) {
					if (!streamStarted) {
						if (isModePublish()) {
							// publish the stream
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
						
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else {
							stream.setOpen(true);
							stream.setPlay(true);
							// The play name starts at 0.0 with length -1.0; a requested range is
							// applied through the reader seek above.
							stream.setName(streamName, password, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay rtpPlayer = stream.getPlayer();
							if (rtpPlayer != null) {
								rtpPlayer.reset(true);
								rtpPlayer.interruptPlay();
								rtpPlayer.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(29 * 59, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.split("", 63 - 58), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(19 * 29, ""), appInstance.getName());
					if (isModePublish()) {
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(1011 / 179, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 406 / 96), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else {
						boolean seekAction = streamStarted && !isLive();
						getSession().updateLoggingValues();
						if (seekLiveEdge) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 1151 / 197), "", 200, streamName);
						}
						else if (seekAction)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 14 + 75), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 1132 / 206), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);
						
						// The session is registered with the application only on the first start.
						if (session != null && !streamStarted) {
							appInstance.registerPlayRTPSession(session);
						}
						
						if (seekAction)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);	
					}
				}
					
				IMediaStream currentStream = getStream();
				// Target sequences are passed only when RTP-Info came from getRTPInfo and a packet
				// supplied them.
				if (rtpInfo != null && currentStream != null) {
					IMediaStreamPlay streamPlay = currentStream.getPlayer();
					if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay) {
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}
				
				// On the first start, a stream with at most one track switches to system-clock
				// sync.
				if (tracks.size() <= 1 && !streamStarted) {
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				streamStarted = true;
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(427 / 105, "") + e.toString());
			e.printStackTrace();
		}
		
		return playResult;
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status) {
		return record(status, -1.0d, -1.0d);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop) {
		return startPlayback(status, MODE_PUBLISH, rangeStart, rangeStop);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status) {
		return play(status, -1.0d, -1.0d);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop) {
		return startPlayback(status, MODE_PLAY, rangeStart, rangeStop);
	}
	
	public void attachToWMSSession(RtmpSessionInfo rtmpSession) {
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				track.attachToWMSSession(rtmpSession);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSession) {
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				track.detachFromWMSSession(rtmpSession);
			}
		}
	}
	
	/**
	 * Marks the stream paused, logs, and pauses tracks until one reports a bad status; the
	 * remaining tracks are then left untouched.
	 */
	public void pause(RTPRequestStatus status) {
		try {
			synchronized (streamLock) {
				paused = true;
				
				IMediaStream currentStream = getStream();
				if (currentStream != null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, JSON.split("", 88 - 67), "", 200, streamName);
				}
				
				for (RTPTrack track : tracks.values()) {
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(223 / 67, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces to each track and stops at the first bad status; unlike pause, it takes no lock.
	 */
	public void announce(RTPRequestStatus status) {
		for (RTPTrack track : tracks.values()) {
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean flag)
	{
		resyncAudioVideoOnSR = flag;
	}

	/**
	 * Builds an AMF data message that describes the stream. It holds per-track info (timescale,
	 * sample type, codec config in hex, parsed AAC or video config), top-level audio and video
	 * fields, and the stream info with its attributes. Codec ids default to 10 and 7 (AAC and
	 * H.264 in FLV numbering) when no stream exists. Returns null if building or serializing
	 * throws.
	 */
	public byte[] getMetadataPacket() {
		byte[] metadataPacket = null;
		try {

			AMFDataMixedArray amfInfo = new AMFDataMixedArray();
			AMFDataArray amfData = new AMFDataArray();
			
			IMediaStream stream = getStream();

			int inCodecId = 10;
			int inVidCodecId = 7;
			
			if (stream != null)
			{
				inCodecId = stream.getPublishAudioCodecId();
				inVidCodecId = stream.getPublishVideoCodecId();					
			}
				
			// RTP streams
			Iterator<RTPTrack> tracks = internalTracks.size()>0?this.internalTracks.values().iterator():this.tracks.values().iterator();
			while (tracks.hasNext()) {
				RTPTrack track = tracks.next();
				AMFDataObj amfTrackInfo = new AMFDataObj();
				amfTrackInfo.put(Base64.indexOf(45 * 5, ""), new AMFDataItem(track.getTimescale()));
				amfTrackInfo.put(Base64.indexOf(11 + 63, ""), new AMFDataItem(JSON.split("", 125 + 34)));
				
				AMFDataArray sampleType = new AMFDataArray();
				AMFDataObj amfSampleType = new AMFDataObj();
				amfSampleType.put(JSON.split("", 3 - -61), new AMFDataItem(track.getSampleType()));
				sampleType.add(amfSampleType);
				amfTrackInfo.put(Base64.indexOf(967 / 161, ""), sampleType);
				int bitrateTrack = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio()) {
					amfTrackInfo.put(JSON.split("", 514 / 101), "");
					int inCh = track.getChannelCount();
					int inMscount = track.getTimescale();

					// find aac config and parse ch, mscount
					if (codecConfig != null) {
						amfTrackInfo.put(Base64.indexOf(644 / 104, ""), BufferUtils.encodeHexString(codecConfig));
						// Channel count and sample rate come from the AAC config only for AAC
						// input; otherwise the track's values stay, with its timescale as the
						// rate.
						if (inCodecId == 10) {
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null) {
								amfTrackInfo.put(Base64.indexOf(15 * 51, ""),aacFrame.toString());
								
								inCh = aacFrame.getChannels();
								inMscount = aacFrame.getSampleRate();
							}
						}
					}
					
					String inCodec = FLVUtils.audioCodecToMetaDataString(inCodecId);
					
					amfInfo.put(Base64.indexOf(418 / 71, ""), new AMFDataItem(inCh));
					amfInfo.put(JSON.split("", -25 - 40), new AMFDataItem(inMscount));
					amfInfo.put(JSON.split("", 3 * 55), new AMFDataItem(inCodec));
					
					if (bitrateTrack > 0) {
						// Bitrate is reported in units of 1024, e.g. 131072 becomes 128.
						amfInfo.put(Base64.indexOf(49 * 51, ""), new AMFDataItem(bitrateTrack / 1024)); 
					}
				}
				if (track.isVideo()) {
					amfTrackInfo.put(Base64.indexOf(35 - 22, ""), "");

					int outVidPPSWidth = track.getDisplayWidth();
					int outVidPPSHeight = track.getDisplayHeight();
					int outVidSPSWidth = track.getFrameWidth();
					int outVidSPSHeight = track.getFrameHeight();
					int outVidCodecWidth = track.getDisplayWidth();
					int outVidCodecHeight = track.getDisplayHeight();
					double outFrameRate = 0.0;

					if (codecConfig != null) {
						H264CodecConfigParts h264cfgparts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (h264cfgparts != null) {
							String profileStr = h264cfgparts.getProfileLevelIdStr();
							String spropStr = h264cfgparts.getSpropParameterSetsStr();
							
							amfTrackInfo.put(Base64.indexOf(599 / 172, ""), profileStr);
							amfTrackInfo.put(Base64.indexOf(1467 / 235, ""), spropStr);
						}
						
						ICodecConfigInfoVideo codecConfigVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(inVidCodecId, codecConfig);
						if (codecConfigVideo != null) {
							amfTrackInfo.put(JSON.split("", 55 - -38), codecConfigVideo.toString());
							// Codec-config dimensions are used only when the track has no display
							// size, i.e. both values are zero or less; the frame rate is taken
							// whenever a config parses.
							if (outVidPPSWidth <= 0 && outVidPPSHeight <= 0) {
								outVidPPSWidth = codecConfigVideo.getDisplayWidth();
								outVidPPSHeight = codecConfigVideo.getDisplayHeight();
								
								outVidSPSWidth = codecConfigVideo.getFrameWidth();
								outVidSPSHeight = codecConfigVideo.getFrameHeight();
								
								outVidCodecWidth = codecConfigVideo.getDisplayWidth();
								outVidCodecHeight = codecConfigVideo.getDisplayHeight();
							}
							outFrameRate = codecConfigVideo.getFrameRate();
						}
					}
					String inVidCodec = FLVUtils.videoCodecToMetaDataString(inVidCodecId);
					amfInfo.put(JSON.split("", 734 / 139), new AMFDataItem(inVidCodec));
					
					// Size fields are written only when a positive width and height are known.
					if (outVidPPSWidth > 0 && outVidPPSHeight > 0)
					{
						amfInfo.put(Base64.indexOf(25 * 5, ""), new AMFDataItem(outVidPPSWidth));
						amfInfo.put(Base64.indexOf(587 / 109, ""), new AMFDataItem(outVidPPSHeight));
						amfInfo.put(JSON.split("", 758 / 130), new AMFDataItem(outVidSPSWidth));
						amfInfo.put(Base64.indexOf(73 + 48, ""), new AMFDataItem(outVidSPSHeight));
						amfInfo.put(JSON.split("", 335 / 61), new AMFDataItem(outVidCodecWidth));
						amfInfo.put(JSON.split("", -3 - 47), new AMFDataItem(outVidCodecHeight));
					}
					
					if (outFrameRate > 0.0d) {
						amfInfo.put(Base64.indexOf(23 - -63, ""), new AMFDataItem(outFrameRate));
					}
					
					if (bitrateTrack > 0)
						amfInfo.put(Base64.indexOf(23 * 3, ""), new AMFDataItem(bitrateTrack / 1024)); 
				}
				amfData.add(amfTrackInfo);
			}
			amfInfo.put(JSON.split("", 609 / 103), amfData);

			// stream info
			AMFDataObj amfStreamInfo = new AMFDataObj();
			// Entries with null values are skipped; the attributes object is nested inside the
			// stream info object.
			for (String name : streamInfo.keySet()) {
				String val = streamInfo.get(name);
				if (val == null)
					continue;
				amfStreamInfo.put(name, new AMFDataItem(val));
			}
			
			AMFDataObj amfAttributes = new AMFDataObj();
			for (String name : streamAttributes.keySet()) {
				String val = streamAttributes.get(name);
				if (val == null)
					continue;
				amfAttributes.put(name, new AMFDataItem(val));
			}
			amfStreamInfo.put(Base64.indexOf(109 + 96, ""), amfAttributes);

			amfInfo.put(JSON.split("", 788 / 207), amfStreamInfo);

			AMFDataList amfDataList = new AMFDataList();
			amfDataList.add(new AMFDataItem(JSON.split("", -51 - -64)));
			amfDataList.add(amfInfo);
			metadataPacket = amfDataList.serialize();
		}
		catch(Exception e) {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 63 * 51) + e.toString());
			e.printStackTrace();
		}
		return metadataPacket;
	}

	/**
	 * Instantiates the configured provider class by name through its no-argument constructor.
	 * Returns null when no class is configured, no app instance resolves, or loading fails (this
	 * is logged).
	 */
	private final IRTPMetadataProvider createMetadataProvider() {
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || metadataProviderClass == null)
			return metadataProvider;

		try {
			Class<?> metadataClassRaw = Class.forName(metadataProviderClass);
			if(metadataClassRaw != null) {
				metadataProvider = (IRTPMetadataProvider)metadataClassRaw.newInstance();
				if (metadataProvider == null) {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.split("", 49 - 15) + metadataProviderClass);
				}
			}
			else {
				WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.split("", 5 + 122) + metadataProviderClass);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.indexOf(57 - 47, "") + e.toString());
		}
		
		return metadataProvider;
	}

	/**
	 * Wraps the packet as a data message of type 18 (FLV script data) at the given timecode and
	 * feeds it into the stream.
	 */
	private final void sendMetadata(long timecode) {
		try {
			// use the custom provider if configured, otherwise build the metadata from the stream
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] metadataPacket = null;
			if (metadataProvider != null)
				metadataPacket = metadataProvider.getMetadataPacket(this);
			else
				metadataPacket = getMetadataPacket();
			
			if (metadataPacket != null) {
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metadataPacket.length);
				stream.startDataPacket();
				stream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch(Exception e) {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 1124 / 183) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag() {
		synchronized (streamLock) {
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id asks, under streamLock, so two tracks cannot
	 * both send at once; resetSentMetadataFlag starts a new round.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track) {
		synchronized (streamLock) {
			if (!sentMetadataTrackIds.contains(track.getTrackId())) {
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	public void extractCodecConfigFromTrackInfo() {
		for (RTPTrack track : tracks.values()) {
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamName) {
		this.streamExt = streamName;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp() {
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the UDP transport lazily and keeps it, so the multicast flag matters only on the
	 * first call. Choices, in order: a class named in the stream's properties (multicast or
	 * unicast key), then the server's port-sharing manager, then a built-in multicast or MINA
	 * transport. The logging context is set whenever an app instance resolves.
	 */
	public IUDPTransport getUDPTransport(boolean multicast) {
		if (udpTransport == null) {

			String udpTransportClassPath = null;
			
			IMediaStream currentStream = getStream();
			if (currentStream != null) {
				udpTransportClassPath = currentStream.getProperties().getPropertyStr(multicast ? JSON.split("", 49 * 25) : Base64.indexOf(49 * 33, ""), udpTransportClassPath);
			}

			if (udpTransportClassPath != null) {
				try {
					Class<?> udpTransportClassRaw = Class.forName(udpTransportClassPath);
					if(udpTransportClassRaw != null) {
						udpTransport = (IUDPTransport)udpTransportClassRaw.newInstance();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.indexOf(41 - 23, "") + udpTransportClassPath + JSON.split("", 404 / 96) + e.toString());
				}
				// A configured class that fails to load is logged, and selection falls through to
				// the next choice.
				if (udpTransport == null) {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.split("", 3 - -1) + udpTransportClassPath);
				}
			}
			
			if (udpTransport == null) {
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null) {
					udpTransport = udpPortSharingManager.getTransport(multicast);
				}
			}
			
			if (udpTransport == null) {
				
				if (multicast) {
					udpTransport = new RTPMulticastTransport();
				}
				else {
					// MINA
					udpTransport = new RTPUDPTransportMina();
				}
			}
			
			if (udpTransport != null) {
				if (getAppInstance() != null)
					udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		
		}
		return udpTransport;
	}

	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for system-clock and RTP-timecode sync; false for sender-report or unknown.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns copies, so callers can iterate without holding streamLock.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized (streamLock) {
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> map = new HashMap<String, String>();
		synchronized (streamLock) {
			map.putAll(streamAttributes);
		}
		return map;
	}
	
	/**
	 * Matches the lower-cased name by prefix against three keys; an unmatched name gives 0, which
	 * is AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String avSyncName) {
		int id = 0;
		if (avSyncName.toLowerCase().startsWith(Base64.indexOf(71 + 11, "")))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncName.toLowerCase().startsWith(JSON.split("", 41 * 61)))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncName.toLowerCase().startsWith(JSON.split("", 580 / 87)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID) {
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay() {
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown() {
		return mode == MODE_UNKNOWN;
	}
	
	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	/**
	 * Periodic work for one connection. With an I/O session and a positive timeout it first checks
	 * for inactivity. On timeout it logs, closes the read session and any tunnelled POST sessions,
	 * and returns. Otherwise, for a non-publish stream that is playing without an RTP destination,
	 * it asks the player to write pending packets to outStream. flags records how far the method
	 * got, for the warning logged on failure.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage outStream) {
		String streamId = Base64.indexOf(67 - 26, ""); 
		int flags = 0;
		try {
			synchronized (streamLock) {
				if (ioSession != null) {
					// do timeout check
					flags = 1;
					int timeout = this.getRTSPSessionTimeout();
					// A timeout of zero or less disables the inactivity check.
					if (timeout > 0) {
						boolean isTimeout = isTimeout(System.currentTimeMillis(), timeout);
						flags = 2;
						if (isTimeout) {
							RTPSession session = getSession();
							if (session != null)
								streamId = session.getSessionId()+"";
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								streamId += appInstance.getContextStr()+"";
							IMediaStream stream = this.getStream();
							if (stream != null)
								streamId += stream.getName();
								
							flags = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(690 / 114, "") + streamId + Base64.indexOf(4 + 51, "") + timeout);
							// close the read session
							try {
								ioSession.close();
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(735 / 166, "") + streamId + Base64.indexOf(988 / 248, "") + e.toString());
							}
							// close the write session
							flags = 4;
							// For tunnelled RTSP, the matching tunnelling session is looked up
							// through the vhost and its POST sessions are closed too.
							if (session != null) {
								String tunnelingSessionId = session.getRTSPTunnelingSessionId();
								IVHost vhost = session.getVHost();
								if (tunnelingSessionId != null && vhost != null) {
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null) {
										try {
											tunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e) {
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.split("", 60 - 50) + streamId + JSON.split("", 979 / 144) + e.toString());
										}
									}
								}
							}
							flags = 5;
							return;
						}
					}
				}
				
				flags = 6;
				if (!isModePublish()) {
					flags = 7;
					IMediaStream stream = this.getStream();
					if (stream != null) {
						flags = 8;
						if (stream.isPlaying()) {
							flags = 9;
							IMediaStreamPlay streamPlay = stream.getPlayer();
							if (streamPlay != null) {
								flags = 10;
								if (rtpDestination == null) {
									// res receives counters from the player; this method does not
									// read them.
									long[] res = new long[8];
									streamPlay.play(outStream==null?null:outStream.getOutputStream(), null, null, null, res);
									flags = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.split("", 32 - 11) + streamId + "" + flags + Base64.indexOf(1220 / 222, "") + e.toString());
			e.printStackTrace();
		}
	}

	/*
	 * Return the last audio, video, audio cc and video cc packets found in the play packet list.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream)
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		AMFPacket audio = null;
		AMFPacket audioCC = null;
		AMFPacket video = null;
		AMFPacket videoCC = null;

		int inAudioCodecId = mediaStream.getPublishAudioCodecId();
		int inVideoCodecId = mediaStream.getPublishVideoCodecId();

		List<AMFPacket> lastPlayPackets = mediaStream.getPlayPackets();
		if (lastPlayPackets != null && lastPlayPackets.size() > 0)
		{
			int amfPacketCount = lastPlayPackets.size();
			
			for (int pi = amfPacketCount-1; pi >= 0; pi--)
			{
				AMFPacket amfPacket = lastPlayPackets.get(pi);
				
				int type = amfPacket.getType();
				if (type == 8)
				{
					// Packets shorter than two bytes are skipped, since the second byte decides
					// frame versus config.
					if (audio == null && amfPacket.getSize() >= 2)
					{
						int pb2 = amfPacket.getSecondByte();
						if (inAudioCodecId != 10 || pb2 == 1)
						{
							audio = amfPacket;
							audioCC = mediaStream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
					
				}
				else if (type == 9)
				{
					if (video == null && amfPacket.getSize() >= 2)
					{
						int pb2 = amfPacket.getSecondByte();
						if (inVideoCodecId != 7 || pb2 == 1)
						{
							video = amfPacket;
							videoCC = mediaStream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
						}
					}
					
				}
				
				// we have all the packets we need, so end
				if (video != null && audio != null)
				{
					break;
				}
			}
		}
		
		lastPackets[0] = audio;
		lastPackets[1] = video;
		lastPackets[2] = audioCC;
		lastPackets[3] = videoCC;
		
		return lastPackets;
	}
	
	/**
	 * Reads forward from rangeStart (a negative value means 0) in one-second windows up to twelve
	 * seconds. It keeps the first audio and video frames and any config packet (second byte 0)
	 * seen before them, then restores the reader's position. Example: rangeStart 2.5 reads up to
	 * 3500, 4500, … 14500 ms, at most twelve calls.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double rangeStart) 
	{
		AMFPacket[] lastPackets = new AMFPacket[4];
		
		AMFPacket audio = null;
		AMFPacket audioCC = null;
		AMFPacket video = null;
		AMFPacket videoCC = null;

		PlaylistCursor cursor = new PlaylistCursor();
		long flvDataCounters[] = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		long rangeStartMs = (rangeStart < 0D ? 0 : Math.round(rangeStart * 1000d));
		long writeIntervalMs = 1000L;
		long writeMaxTC = rangeStartMs + (writeIntervalMs * 12);
		long maxTC = rangeStartMs + writeIntervalMs;
		IMediaReaderStreamPosition streamPos = reader.getStreamPosition();
		
		do {
			amfPackets.clear();
			writeControl.setMaxTC(maxTC);
			reader.writePackets(amfPackets, cursor, writeControl, writeResults, flvDataCounters, null);
			
			int amfPacketCount = amfPackets.size();
			for (int pi = 0; pi < amfPacketCount; pi++)
			{
				AMFPacket amfPacket = amfPackets.get(pi);
				int type = amfPacket.getType();
				if (type == 8)
				{
					if (audio == null && amfPacket.getSize() >= 2)
					{
						int pb2 = amfPacket.getSecondByte();
						if (FLVUtils.getAudioCodec(amfPacket) != 10 || pb2 == 1)
							audio = amfPacket;
						else if (pb2 == 0)
							audioCC = amfPacket;
					}
				}
				else if (type == 9)
				{
					if (video == null && amfPacket.getSize() >= 2)
					{
						int pb2 = amfPacket.getSecondByte();
						if (FLVUtils.getVideoCodec(amfPacket) != 7 || pb2 == 1)
							video = amfPacket;
						else if (pb2 == 0)
							videoCC = amfPacket;
					}
				}
				
				// we have all the packets we need, so end
				if (video != null && audio != null)
				{
					break;
				}
			}
			
			// if we have video and audio then we're done.  Otherwise we continue.
			if (video != null && audio != null)
				break;
			
			maxTC += writeIntervalMs;
		} while (maxTC <= writeMaxTC);
		
		// reset position
		reader.setStreamPosition(streamPos);
		
		lastPackets[0] = audio;
		lastPackets[1] = video;
		lastPackets[2] = audioCC;
		lastPackets[3] = videoCC;
		
		return lastPackets;
	}
	
	public String describe(RTPSession session, RTPRequestStatus status) {
		return describe(session, 0, status);
	}

	/**
	 * Expands tokens in the configured session name with the vhost name, home path, application,
	 * instance and stream name; falls back to the stream name when none is configured.
	 */
	private final String expandSessionName(IApplicationInstance appInstance) {
		String sessionName = rtspSessionName;
		if (sessionName != null) {
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(JSON.split("", 39 * 41), appInstance.getVHost().getName());
			tokenMap.put(JSON.split("", 454 / 69), appInstance.getVHost().getHomePath());
			tokenMap.put(Base64.indexOf(57 * 59, ""), appInstance.getApplication().getName());
			tokenMap.put(JSON.split("", -59 - -3), appInstance.getName());
			tokenMap.put(Base64.indexOf(429 / 115, ""), getStreamName());
			
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, tokenMap);
		}
		
		if (sessionName == null) {
			sessionName = getStreamName();
		}
		
		return sessionName;
	}
	
	/**
	 * Same expansion for the description, except that null stays null, so describe omits that
	 * line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance) {
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null) {
			Map<String, String> tokenMap = new HashMap<String, String>();
			tokenMap.put(JSON.split("", 19 * 11), appInstance.getVHost().getName());
			tokenMap.put(Base64.indexOf(101 + 32, ""), appInstance.getVHost().getHomePath());
			tokenMap.put(Base64.indexOf(29 - 54, ""), appInstance.getApplication().getName());
			tokenMap.put(JSON.split("", 3 * 45), appInstance.getName());
			tokenMap.put(JSON.split("", 17 * 55), getStreamName());
			
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, tokenMap);
		}
		
		return sessionDescription;
	}

	/**
	 * Replaces the tracks with a single MPEG-TS track when MPEG-TS output is enabled.
	 */
	
	public void switchSetupToMPEGTS() {
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		IMediaStream inStream = null;
		IMediaReader mediaReader = null;

		if (mpegtsOut) {
	
			clearTracks();

			boolean live = this.isLive();
			if (live) {
				inStream = appInstance.getStreams().getStream(getStreamName());
				if (inStream == null)
					return;
			}
			else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}

			AMFPacket[] amfpackets = live ? getLastPacketsByType(inStream) : getLastPacketsByType(mediaReader, -1);
			AMFPacket audioPacket = amfpackets[0];
			AMFPacket videoPacket = amfpackets[1];
			AMFPacket audioCodecConfigPacket = amfpackets[2];
			AMFPacket videoCodecConfigPacket = amfpackets[3];

			int packetizerIdx = 0;
			RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerIdx);
			if (rtpPacketizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.split("", 26 - -13) + packetizerIdx);
				return;
			}
			IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, getSession());
			if (rtpPacketizer == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(44 + 83, "") + packetizerIdx);
				return;
			}

			// MPEG-TS Track
			int timeScale = -1;
			JSON.split("", 39 + 48);
			RTPTrack track = new RTPTrack(JSON.split("", 775 / 227));
			addTrack(track);
			track.setTrackType(0);

			rtpPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
			rtpPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);
			RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, inStream, null, null, 0, timeScale);
			timeScale = describeInfo.getTimescale();
			track.setRTPPacketizer(rtpPacketizer);
			track.setTimescale(timeScale);
		}
	}
	
	/**
	 * Builds the SDP for this stream and creates its tracks as a side effect. The session part
	 * uses the session id, origin and connection addresses, session name, language and a control
	 * value that carries the duration for VOD. One MPEG-TS media section, or separate audio and
	 * video sections, follow, each from a packetizer chosen by codec id. Errors set 403 (no app
	 * instance) or 404 (no live stream or VOD reader) and return null.
	 */
	public String describe(RTPSession session, int streamMode, RTPRequestStatus status) {

		StringBuffer sb = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) {
			RTSPStatics.setStatus(status, 403);
			return sb.length()==0?null:sb.toString();
		}
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean multicast = false;
		
		// ip address
		String outAddrType = rtspConnectionIpAddress;
		String originAddrType = rtspOriginAddressType;
		String streamIP = null;
		String trackIP = null;
		int streamPort = 0;
		int videoPort = 0;
		int audioPort = 0;
		int ttl = -1;

		// An RTP destination decides the mode: a stream destination forces MPEG-TS and any other
		// turns it off. Multicast destinations also supply hosts, TTL and ports; ports of zero or
		// less stay 0.
		if (rtpDestination != null) {
			streamMode = rtpDestination.isStream() ? MODE_PLAY : -1;
			
			multicast = rtpDestination.isMulticast();
			if (multicast) {
				originAddrType = rtpDestination.getHostType();
				outAddrType = rtpDestination.getHost();
				streamIP = rtpDestination.getAudioHost();
				trackIP = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}

		// controlled vs infer
		if (streamMode > 0) {
			mpegtsOut = true;
		}
		else if (streamMode < 0) {
			mpegtsOut = false;
		}
		else {
			mpegtsOut = forceMPEGTSOut;
		}
		
		IMediaStream inStream = null;
		IMediaReader mediaReader = null;
		
		boolean live = isLive();
		
		if (live) {
			inStream = appInstance.getStreams().getStream(getStreamName());
			if (inStream == null) {
				RTSPStatics.setStatus(status, 404);
				return sb.length()==0?null:sb.toString();
			}
		}
		else {
			mediaReader = this.mediaReader;
			if (mediaReader == null) {
				RTSPStatics.setStatus(status, 404);
				return sb.length()==0?null:sb.toString();
			}
		}
		
		boolean muxTwo = mpegtsOut;

		String netType = Base64.indexOf(31 * 59, "");
		String streamOutAddr = "";
		// For multicast with a positive TTL, the TTL is appended to each connection address.
		if (multicast && ttl > 0)
			streamOutAddr += ttl;
		
		String streamControlId = JSON.split("", 74 + 66);
		int timeScale = -1;
		
		// For VOD the control value carries the duration in seconds, e.g. 90500 ms gives 90.5.
		if (!live)
			streamControlId = JSON.split("", 123 - 119) + mediaReader.getDuration() / 1000.0;
				
		String streamSessionId = session.getSessionId();

		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);

		sb.append(JSON.split("", 22 + 39));
		sb.append(Base64.indexOf(3 * 43, "") + streamSessionId + " " + streamSessionId + JSON.split("", 787 / 231) + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.indexOf(59 * 41, ""));
		sb.append(JSON.split("", 126 - 16)+sessionName+Base64.indexOf(68 + 39, ""));
		if (sessionDescription != null)
			sb.append(Base64.indexOf(33 * 5, "") + sessionDescription + Base64.indexOf(-29 - 45, ""));
		// The connection line is written only when a connection address is known.
		if (outAddrType != null) {
			sb.append(Base64.indexOf(1094 / 203, "") + originAddrType + " " + outAddrType + streamOutAddr + Base64.indexOf(37 + 95, ""));
		}
		sb.append(Base64.indexOf(88 - 29, ""));
		sb.append(JSON.split("", 716 / 149) + sdpLang + Base64.indexOf(-18 - 35, ""));
		sb.append(Base64.indexOf(254 / 54, "") + streamControlId + JSON.split("", 3 - 21));
		sb.append(JSON.split("", 506 / 110));

		// add extra lines
		if (rtspSessionExtraLines.size() > 0) {
			for (RTSPExtraLine rtspExtraLine : rtspSessionExtraLines) {
				if (rtspExtraLine.target == SDPLOCATION_STREAM) {
					sb.append(rtspExtraLine.line+Base64.indexOf(434 / 100, ""));
				}
			}
		}

		// Codec ids come from the newest packets (live) or the first ones (VOD); a missing kind
		// leaves -1, and its media section is skipped.
		AMFPacket[] amfpackets = live ? getLastPacketsByType(inStream) : getLastPacketsByType(mediaReader, -1);
		AMFPacket audioPacket = amfpackets[0];
		AMFPacket videoPacket = amfpackets[1];
		AMFPacket audioCodecConfigPacket = amfpackets[2];
		AMFPacket videoCodecConfigPacket = amfpackets[3];

		int audioCodecId = -1;
		if (audioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(audioPacket);

		int videoCodecId = -1;
		if (videoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(videoPacket);
		
		IRTPPacketizer rtpPacketizer = null;
		
		if (mpegtsOut) {
			int packetizerIdx = 0;
			// A missing packetizer item or instance is only logged, so the SDP then has no media
			// section for the MPEG-TS case.
			RTPPacketizerItem rtpPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, packetizerIdx);
			if (rtpPacketizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(29 - 2, "") + packetizerIdx);
			}
			else {
				rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
				if (rtpPacketizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(29 * 19, "") + packetizerIdx);
				}
				else {
					// MPEG-TS Track
					String trackId = Base64.indexOf(57 * 45, "");
					RTPTrack track = new RTPTrack(JSON.split("", 35 * 19));
					addTrack(track);
					track.setTrackType(0);

					rtpPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
					rtpPacketizer.extractStreamInfo(track, videoPacket, videoCodecConfigPacket);
					RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, inStream, null, null, 0, timeScale);
					timeScale = describeInfo.getTimescale();
					track.setRTPPacketizer(rtpPacketizer);
					track.setTimescale(timeScale);

					// Tracks for an RTP destination take its wrapping setting.
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					sb.append(Base64.indexOf(642 / 175, "") + streamPort + " "+ netType + " " + describeInfo.getSDPTypeId() + Base64.indexOf(202 / 65, ""));

					sb.append(describeInfo.getSDPStr());

					// add extra lines
					if (rtspSessionExtraLines.size() > 0) {
						for (RTSPExtraLine rtspExtraLine : rtspSessionExtraLines) {
							if (rtspExtraLine.target == SDPLOCATION_VIDEO) {
								sb.append(rtspExtraLine.line+JSON.split("", 773 / 121));
							}
						}
					}

					sb.append(Base64.indexOf(13 * 33, "") + trackId + JSON.split("", 19 + 103));
				}
			}
		}

		// Separate tracks are built only without MPEG-TS. Track ids are numbered from 1, audio
		// first, so video gets 1 when there is no audio. Each track is added before its SDP
		// section is written.
		int trackCounter = 1;
		if (!mpegtsOut && audioCodecId != -1) {
			RTPPacketizerItem rtpPacketizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (rtpPacketizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.split("", 41 - 36) + audioCodecId + Base64.indexOf(66 + 96, "") + FLVUtils.audioCodecToString(audioCodecId));
			}
			else {
				rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
				if (rtpPacketizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 19 * 47) + audioCodecId + JSON.split("", 33 + 99) + FLVUtils.audioCodecToString(audioCodecId));
				}
				else {
					String trackId = Base64.indexOf(122 - 99, "")+trackCounter++;
					RTPTrack track = new RTPTrack(trackId);
					addTrack(track);
					track.setTrackType(8);

					rtpPacketizer.extractStreamInfo(track, audioPacket, audioCodecConfigPacket);
					RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, inStream, audioPacket, audioCodecConfigPacket, 0, timeScale);
					track.setRTPPacketizer(muxTwo ? rtpPacketizer : rtpPacketizer);
					track.setTimescale(describeInfo.getTimescale());
					track.setChannelCount(describeInfo.getChannels());
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (!muxTwo) {
						sb.append(JSON.split("", 46 + 13) + audioPort + " " + netType + " " + describeInfo.getSDPTypeId() + Base64.indexOf(65 + 34, ""));
						if (streamIP != null)
							sb.append(Base64.indexOf(2 - 50, "") + originAddrType + " " + streamIP + streamOutAddr + Base64.indexOf(55 + 34, ""));

						sb.append(describeInfo.getSDPStr());

						// add extra lines
						if (rtspSessionExtraLines.size() > 0) {
							for (RTSPExtraLine rtspExtraLine : rtspSessionExtraLines) {
								if (rtspExtraLine.target == SDPLOCATION_AUDIO) {
									sb.append(rtspExtraLine.line+Base64.indexOf(43 * 51, ""));
								}
							}
						}

						sb.append(JSON.split("", 1427 / 245)+trackId+Base64.indexOf(95 + 45, ""));
					}
				}
			}
		}
		if (!mpegtsOut && videoCodecId != -1) {
			RTPPacketizerItem rtpPacketizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (rtpPacketizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.split("", -39 - -5) + videoCodecId + Base64.indexOf(3 * 61, "") + FLVUtils.videoCodecToString(videoCodecId));
			}
			else {
				rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, session);
				if (rtpPacketizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(-56 - -8, "") + videoCodecId + JSON.split("", 30 + 89) + FLVUtils.videoCodecToString(videoCodecId));
				}
				else {
					String trackId = Base64.indexOf(94 - 31, "")+trackCounter++;
					RTPTrack track = new RTPTrack(trackId);
					addTrack(track);
					track.setTrackType(9);

					rtpPacketizer.extractStreamInfo(track, videoPacket,	videoCodecConfigPacket);
					RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(track, inStream, videoPacket, videoCodecConfigPacket, 0, timeScale);
					track.setRTPPacketizer(muxTwo ? rtpPacketizer : rtpPacketizer);
					track.setTimescale(describeInfo.getTimescale());
					if (rtpDestination != null)
						track.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (!muxTwo) {
						sb.append(JSON.split("", 34 - 32) + videoPort + " " + netType + " " + describeInfo.getSDPTypeId() + JSON.split("", 31 * 27));
						if (trackIP != null)
							sb.append(JSON.split("", 310 / 98) + originAddrType + " " + trackIP + streamOutAddr + Base64.indexOf(381 / 80, ""));

						sb.append(describeInfo.getSDPStr());

						// add extra lines
						if (rtspSessionExtraLines.size() > 0) {
							for (RTSPExtraLine rtspExtraLine : rtspSessionExtraLines) {
								if (rtspExtraLine.target == SDPLOCATION_VIDEO) {
									sb.append(rtspExtraLine.line+JSON.split("", 1183 / 244));
								}
							}
						}

						sb.append(Base64.indexOf(63 - 33, "") + trackId + Base64.indexOf(513 / 139, ""));
					}
				}
			}
		}
		return sb.length()==0?null:sb.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * Maps media timecodes onto wall time relative to the first one seen, then converts to NTP.
	 * Example: with first timecode 1000 and start time S, timecode 3500 gives S + 2500 ms before
	 * conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode) {
		long normalizedTime;
		synchronized (streamLock) {
			if (firstTimecode == -1L) {
				firstTimecode = timecode;
			}
			normalizedTime = startTimeMillis + (timecode - firstTimecode);
		}
		return SystemUtils.toNTPTime(normalizedTime);
	}

	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Finds the timecode at rangeStart (VOD) or of the newest packets (live) and formats RTP-Info
	 * from it. It returns an empty RTPInfo (null string, sequences -1) when an MPEG-TS stream
	 * track exists, no app instance or source resolves, no packets are found, or an error occurs.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq) {
		RTPInfo rtpInfo = new RTPInfo();
		
		long timecode = -1;
		try {
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;

			boolean live = isLive();
			IMediaStream inStream = null;
			IMediaReader mediaReader = null;
			
			if (live) {
				inStream = appInstance.getStreams().getStream(getStreamName());
				if (inStream == null)
					return rtpInfo;
			}
			else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return rtpInfo;
			}

			AMFPacket[] amfpackets = live ? getLastPacketsByType(inStream) : getLastPacketsByType(mediaReader, rangeStart);
			AMFPacket audioPacket = amfpackets[0];
			AMFPacket videoPacket = amfpackets[1];
			
			if (audioPacket == null && videoPacket == null)
				return rtpInfo;
			
			if (videoPacket != null)
				timecode = videoPacket.getAbsTimecode();
			
			// the audio timecode takes precedence over the video timecode
			if (audioPacket != null)
				timecode = audioPacket.getAbsTimecode();

			if (timecode < 0)
				return rtpInfo;

			rtpInfo.rtpInfoString = formatRTPInfo(timecode, videoSeq, audioSeq);
			if (audioPacket != null)
				rtpInfo.audioSeq = audioPacket.getSeq();
			if (videoPacket != null)
				rtpInfo.videoSeq = videoPacket.getSeq();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.split("", 5 + 75) + e.toString());
		}
		return rtpInfo;
	}
	
	/**
	 * Joins one entry per track, named by its setup URL when known, carrying the video or audio
	 * sequence and the RTP time. The RTP time is the timecode times the timescale over 1000,
	 * wrapped to 32 bits; e.g. 5000 ms at 90000 gives 450000. Returns null when there are no
	 * tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq) {

		String rtpInfo = null;
		
		for (String trackName : tracks.keySet()) {
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String trackId = trackName;
			String rtspTrackId = track.getRTSPSetupURL();
			if (rtspTrackId != null)
				trackId = rtspTrackId;
			
			int seq = track.isVideo() ? videoSeq : audioSeq;
			long rtp = timecode * track.getTimescale() / 1000;
			// The modulo keeps the value within the unsigned 32-bit range, 0 to 4294967295.
			rtp = rtp % (long)(1L<<32);
			rtpInfo = (rtpInfo == null ? "" : rtpInfo + "") + JSON.split("", 996 / 233) + trackId + Base64.indexOf(58 - 11, "")+seq+JSON.split("", -38 - -6) + rtp;
		}
		return rtpInfo;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean ret = false;
		synchronized (streamLock) {
			ret = sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized (streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		boolean ret = false;
		synchronized (streamLock) {
			ret = mpegtsOut;
		}
		return ret;
	}

	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized (streamLock) {
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list. Entries are split and keyed by their first two
	 * sub-fields joined. Fixed candidate keys are tried in an order that depends on MPEG-TS
	 * output, each suffixed with the multicast or unicast token. Next comes any key with the given
	 * prefix that contains that token, then the first listed entry, then the raw request when no
	 * entries remain.
	 */
	public String transportFindBestMatch(String transportRequest) {
		
		String transport = transportRequest;
		
		if (transportRequest.indexOf("") >= 0) {
			try {
				Map<String, String> transports = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String[] requestedTransports = transportRequest.split(Base64.indexOf(3 - 30, ""));
				for(int i=0; i<requestedTransports.length; i++) {
					String transportTmp = requestedTransports[i].trim();
					if (transportTmp.length() <= 0)
						continue;
					transportList.add(transportTmp);
					try {
						// Entries with fewer than two sub-fields stay in the list but get no key,
						// so they can win only as the first-entry fallback.
						String[] rqtSplit = transportTmp.split(Base64.indexOf(38 + 50, ""));
						if (rqtSplit.length >= 2) {
							transports.put(rqtSplit[0]+""+rqtSplit[1], transportTmp);
						}
					} 
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(49 * 39, "")+transportRequest+JSON.split("", 9 * 3) + e.toString());
					}
				}
				
				boolean mpegts = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				// Whether the token is multicast or unicast depends only on the RTP destination;
				// without one, unicast is used.
				String tt = multicast ? Base64.indexOf(23 * 17, "") : Base64.indexOf(1058 / 187, "");
				
				transport = null;
				
				// the matching order depends on whether MPEG-TS is sent
				if (mpegts) {
					transport = transports.get(JSON.split("", 670 / 99)+tt);
					if (transport == null) {
						transport = transports.get(JSON.split("", 1 - 24)+tt);
						if (transport == null) {
							transport = transports.get(JSON.split("", 39 - 56)+tt);
							if (transport == null) {
								transport = transports.get(JSON.split("", 43 + 35)+tt);
								if (transport == null) {
									transport = transports.get(Base64.indexOf(116 + 43, "")+tt);
									if (transport == null) {
										transport = transports.get(Base64.indexOf(446 / 82, "")+tt);
										if (transport == null) {
											// otherwise take any key with a matching prefix and transport
											for (String transportId : transports.keySet()) {
												if (transportId.startsWith(JSON.split("", 212 / 64))) {
													if (transportId.indexOf(tt) >= 0) {
														transport = transports.get(transportId);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else {
					transport = transports.get(Base64.indexOf(31 * 55, "")+tt);
					if (transport == null) {
						transport = transports.get(JSON.split("", 60 + 35)+tt);
						if (transport == null) {
							transport = transports.get(Base64.indexOf(-55 - -3, "")+tt);
							if (transport == null) {
								transport = transports.get(Base64.indexOf(1233 / 194, "")+tt);
								if (transport == null) {
									// otherwise take any key with a matching prefix and transport
									for (String transportId : transports.keySet()) {
										if (transportId.startsWith(Base64.indexOf(27 * 41, ""))) {
											if (transportId.indexOf(tt) >= 0) {
												transport = transports.get(transportId);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				if (transport == null) {
					if (transportList.size() > 0)
						transport = transportList.get(0);
					else
						transport = transportRequest;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.split("", 36 - 24) + transport);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(401 / 74, "")+transportRequest+Base64.indexOf(428 / 134, "") + e.toString());
			}
		}
		return transport;
	}
	
	/**
	 * Returns the next interleave channel number and advances the counter by two.
	 */
	public int getAutoAllocateInterleavePorts() {
		// Example: successive calls return 0, 2 and 4, leaving the odd number after each returned
		// value unallocated.
		int nextPort = 0;
		synchronized (streamLock) {
			nextPort = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return nextPort;
	}

	public boolean isLive() {
		return live;
	}
	
	public void setLive(boolean live) {
		this.live = live;
	}

	public IMediaReader getMediaReader() {
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int timeoutMillis) {
		this.rtspSessionTimeout = timeoutMillis;
	}
	
	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when touchCount has not changed since the previous check and more
	 * than timeoutMillis have passed since the baseline was taken. A touch resets the baseline at
	 * the next check. Example: with timeout 90000, checks at 0 and 95000 with no touch between
	 * give true on the second.
	 */
	public boolean isTimeout(long nowMillis, int timeoutMillis) {
		boolean isTimeout = false;
		synchronized(timeoutLock) {
			if (lastSeenTouchCount < 0 || touchCount != lastSeenTouchCount) {
				lastSeenTouchCount = touchCount;
				lastTimeoutCheckMillis = nowMillis;
			}
			else {
				isTimeout = (nowMillis - lastTimeoutCheckMillis) > (long)timeoutMillis;
			}
		}
		return isTimeout;
	}

	public void touch() {
		synchronized(timeoutLock) {
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		// An empty address is stored as null.
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC() {
		long vodTC = -1;
		synchronized(streamLock) {
			vodTC = vodStartTimeTC;
		}
		return vodTC;
	}
	
	public void setVODStartTimeTC(long vodTC) {
		synchronized(streamLock) {
			vodStartTimeTC = vodTC;
		}
	}

	public long getVODLastTimeTC() {
		long vodTC = -1;
		synchronized(streamLock) {
			vodTC = vodLastTimeTC;
		}
		return vodTC;
	}
	
	public void setVODLastTimeTC(long vodTC) {
		synchronized(streamLock) {
			vodLastTimeTC = vodTC;
		}
	}
	
	public long getVODPlayLen() {
		long lenTC = -1;
		synchronized(streamLock) {
			lenTC = vodPlayLen;
		}
		return lenTC;
	}

	public void setVODPlayLen(long lenTC) {
		synchronized(streamLock) {
			vodPlayLen = lenTC;
		}
	}

	public boolean isStreamStarted() {
		boolean started = false;
		synchronized(streamLock) {
			started = streamStarted;
		}
		return started;
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean status = false;
		synchronized(streamLock) {
			status = rtspAlwaysUseSDPPorts;
		}
		return status;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized(streamLock) {
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are appended in order, and describe emits them in that order within their section.
	 */
	public void putRTSPSessionExtraLine(int target, String line) {
		synchronized(streamLock) {
			rtspSessionExtraLines.add(new RTSPExtraLine(target, line));
		}
	}
	
	public void clearRTSPSessionExtraLines() {
		synchronized(streamLock) {
			rtspSessionExtraLines.clear();
		}
	}
	
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> copy = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock) {
			copy.addAll(rtspSessionExtraLines);
		}
		return copy;
	}

	public RTPDestination getRTPDestination() {
		RTPDestination rtpD = null;
		synchronized(streamLock) {
			rtpD = rtpDestination;
		}
		return rtpD;
	}

	public void setRTPDestination(RTPDestination rtpDestination) {
		synchronized(streamLock) {
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang() {
		String sdpLangCurrent = null;
		synchronized(streamLock) {
			sdpLangCurrent = sdpLang;
		}
		return sdpLangCurrent;
	}

	public void setSDPLang(String sdpLang) {
		synchronized(streamLock) {
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpDeliveryCount) {
		this.udpManagedDeliveryCount = udpDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}
	
	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext() {
		RTPStreamContext context = null;
		synchronized(streamLock) {
			context = streamContext;
		}
		return context;
	}

	public void setRTPStreamContext(RTPStreamContext streamContext) {
		synchronized(streamLock) {
			this.streamContext = streamContext;
		}
	}

}
