/*
 * Base stream object that holds one stream's state (source id, name, per-channel packet sizes and
 * timecodes, play/record flags), builds the status and control replies a player receives, and
 * routes inbound data messages to named callbacks and listener objects. Each reply method either
 * queues its messages on the client's response list when no output stream is given, returning 0,
 * or writes them to the stream and returns the summed written size. Direct messages are queued by
 * the sendDirect family and handed to callbacks by processSendDirectMessages only between data
 * packets. Scalar state is guarded by `lock`; listener sets, the direct queue and the DVR and
 * transcoder maps each use their own monitor. Subclasses supply publish and trim and may override
 * the empty hooks such as reset and startDataPacket.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract: concrete streams must implement publish and trim; the many no-op or constant-returning
 * methods here are defaults a subclass may override.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	/**
	 * Codes accepted by sendControlBytes; each is passed unchanged to
	 * ResponseFunction.encodeUserControl together with src, and code 3 also carries bufferTime.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	// stream source
	protected int src = 0;
	protected String name = "";

	/**
	 * Declared byte length of the packet currently arriving on each channel; the add*Data methods
	 * compare their running counters against these to detect a finished packet.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	
	/**
	 * Last timecode per channel; the setters either replace it or add to it depending on the
	 * absolute flag.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;

	/**
	 * Message type for data packets; processSendDirectMessages overwrites it with 18 or 15 for
	 * each message it delivers.
	 */
	protected int dataType = 18;
	
	/**
	 * Owning stream map; setName and shutdown register and clear the name through it for non-play
	 * streams, and the file, cache-name and context helpers reach the application instance through
	 * it.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Set together with name, ext, playTransition and queryStr inside setName's lock block.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = JSON.split("", 592 / 98);
	protected int playTransition = 0;
	/**
	 * Starts true; only setIsPlaying changes it within this class.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false; 
	protected int bufferTime = 0;
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init, first from the connection properties and then from the application
	 * instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.indexOf(-3 - 15, "");
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Raw map from callback name to IMediaStreamCallback, read by handleCallback; it is not
	 * synchronized, unlike the listener sets.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Holds listeners of all three action-notify interfaces in one set; the notify methods copy it
	 * under its own monitor and call listeners outside it.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes counted so far for the current packet on each channel; reset to 0 when the count
	 * reaches the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";
	
	/**
	 * Read by updateLoggingDuration, which divides its value by 1000.0 before logging it.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages; null means none pending, and the list is created lazily and dropped
	 * after each drain, always under sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * Guards transcoderMap, which stays null until the first putLiveStreamTranscoder.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	/**
	 * Guards dvrMap, which stays null until the first putDvrRecorder.
	 */
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0L;		
	
	/**
	 * Monitor for names, sizes, timecodes, byte counters and the record, play and append flags.
	 */
	protected Object lock = new Object();
	
	/**
	 * One queued direct message: the serialized bytes and the encoding used, where encoding above
	 * 0 later selects message type 15 instead of 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}	
	}

	/**
	 * Hook run at the end of close; empty here.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Must run before use: it binds the parent map and source id, then copies properties so that
	 * the append flag can be read from either source.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties connectionProperties)
	{
		this.parent = streams;
		this.src = src;
		
		WMSProperties.cloneProperties(connectionProperties, this.properties);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		// A map without an application instance contributes only the connection properties.
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		// Read after both copies, with the current isAppend as the default when the property is
		// absent.
		isAppend = this.properties.getPropertyBoolean(Base64.indexOf(-24 - 62, ""), isAppend);
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * The new value is stored first so that a later SEND_CONTROL3 carries it, and is also pushed
	 * to an attached player.
	 */
	public void setBufferTime(int value)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = value;
		if (player != null)
			player.setBufferTime(value);
	}
	
	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * The size getters and setters take `lock` so they stay consistent with the add*Data counters
	 * that also run under it.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Per-packet start hooks, empty here; processSendDirectMessages calls startDataPacket before
	 * counting a message's bytes.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			this.audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			this.videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			this.dataSize = size;
		}
	}

	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int value)
	{
		src = value;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates to the full setName with a null alternate name, an empty query string, playStart
	 * -2, playLen -1 and transition 1.
	 */
	public void setName(String streamName)
	{
		setName(streamName, null, JSON.split("", 590 / 135), "", -2, -1, 1);
	}
	

	/**
	 * Same defaults as the one-argument form, with the caller's extension.
	 */
	public void setName(String streamName, String ext)
	{
		setName(streamName, null, ext, "", -2, -1, 1);
	}
	

	/**
	 * Changes only the stored name: no map registration and no forwarding to the player, unlike
	 * setName.
	 */
	public void setJustName(String streamName)
	{
		synchronized(lock)
		{
			this.name = streamName;
		}
	}
	
	/**
	 * Only forwards to the player; no local field changes, and nothing happens when no player is
	 * attached.
	 */
	public void switchName(String streamName, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, altName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * Like switchName, this is a pure forward to the player, if one is attached.
	 */
	public void stopName(String streamName, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(streamName, altName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * For non-play streams the name is registered with the parent map first, so parent must be set
	 * by init; the six fields are then replaced in one locked block so readers never see a
	 * half-updated set, and the player call runs outside the lock.
	 */
	public void setName(String streamName, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, streamName);
		
		synchronized(lock)
		{
			this.name = streamName;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
		
		if (player != null)
			player.setName(streamName, altName, ext, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * Order matters: the stream is removed from the application instance, the player is shut down
	 * and detached, and only then is the name cleared from the map for non-play streams.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		
		// Detaching the player makes later setName, switchName and similar calls skip forwarding.
		player = null;
			
		if (!isPlay)
			parent.clearStreamName(name, this);
	}
	
	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long value)
	{
		synchronized(lock)
		{
			audioTC = value;
		}
	}

	/**
	 * Relative mode adds to the stored value: audioTC 1000 with (40, false) becomes 1040, while
	 * (40, true) sets 40.
	 */
	public void setAudioTC(long value, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				audioTC = value;
			else
				audioTC += value;
		}
	}
	
	public int getDataType()
	{
		return dataType;	
	}
	
	public void setDataType(int dataType)
	{		
		this.dataType = dataType;
	}
	
	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same absolute-or-relative rule as setAudioTC, applied to the data timecode.
	 */
	public void setDataTC(long value, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				dataTC = value;
			else
				dataTC += value;
		}
	}

	public void setDataTC(long value)
	{
		synchronized(lock)
		{
			dataTC = value;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	/**
	 * Same absolute-or-relative rule, applied to the video timecode.
	 */
	public void setVideoTC(long value, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				videoTC = value;
			else
				videoTC += value;
		}
	}

	public void setVideoTC(long value)
	{
		synchronized(lock)
		{
			videoTC = value;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean state)
	{
		synchronized(lock)
		{
			isRecord = state;
		}
	}


	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean state)
	{
		synchronized(lock)
		{
			isPlay = state;
		}
	}

	/**
	 * Base streams always report idle.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null?-1:client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}
	
	public int sendPlayReset(String extendedStreamName)
	{
		return sendPlayReset(null, extendedStreamName);
	}

	/**
	 * Needs an attached client, since getClient is dereferenced at once. Builds one default
	 * message with a four-entry object whose third value wraps extendedStreamName in fixed text;
	 * with a null stream it is queued and 0 is returned, otherwise it is written with the flag
	 * true and the client's chunk size.
	 */
	public int sendPlayReset(OutputStream outputStream, String extendedStreamName)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 637 / 107), 0);
		resp.setSrc(src);

		obj = new AMFDataObj();
		obj.put(Base64.indexOf(49 * 55, ""), new AMFDataItem(JSON.split("", 250 / 38)));
		obj.put(Base64.indexOf(37 * 47, ""), new AMFDataItem(JSON.split("", 450 / 81)));
		obj.put(JSON.split("", 81 + 101), new AMFDataItem(Base64.indexOf(129 / 31, "")+extendedStreamName+""));
		obj.put(JSON.split("", 17 * 49), new AMFDataItem(clientId));
		resp.addBody(obj);
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		return wireSize;
	}
	
	/**
	 * Encodes user control code 32 for start or 31 for stop, together with src, and returns the
	 * raw bytes without sending them.
	 */
	public byte[] getBurstStartStop(boolean start)
	{
		int notifyCode = 0;
		if (start)
			notifyCode = 32;
		else
			notifyCode = 31;
		
		byte[] burstStartStop = ResponseFunction.encodeUserControl(notifyCode, src);
		
		return burstStartStop;
	}
	
	/**
	 * Codes other than the four constants produce no bytes and return 0. With a null stream the
	 * message is queued only if a client exists; a write casts the client to Client for its chunk
	 * size.
	 */
	public int sendControlBytes(int controlCode, OutputStream outputStream)
	{
		int wireSize = 0;
		byte[] buf = null;

		switch (controlCode)
		{
			case SEND_CONTROL0:
				buf = ResponseFunction.encodeUserControl(0, src);
				break;
			case SEND_CONTROL1:
				buf = ResponseFunction.encodeUserControl(1, src);
				break;
			case SEND_CONTROL3:
				buf = ResponseFunction.encodeUserControl(3, src, bufferTime);
				break;
			case SEND_CONTROL4:
				buf = ResponseFunction.encodeUserControl(4, src);
				break;
			default:
				break;
		}
		
		if (buf != null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());
			resp.addBytes(buf);
			if (outputStream == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else
			{
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
			}
		}
		
		return wireSize;
	}
	
	public int sendStreamNotFound(String extendedStreamName)
	{
		return sendStreamNotFound(null, extendedStreamName);
	}

	/**
	 * The stream name appears twice in the body, inside a composed description and as its own
	 * entry; a write here passes no flag, unlike sendPlayReset.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String extendedStreamName)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.indexOf(57 * 55, ""), 0);
		resp.setSrc(src);
		obj = new AMFDataObj();
		obj.put(Base64.indexOf(27 + 46, ""), new AMFDataItem(JSON.split("", 205 / 53)));
		obj.put(Base64.indexOf(5 - -40, ""), new AMFDataItem(Base64.indexOf(524 / 106, "")));
		obj.put(JSON.split("", 72 + 61), new AMFDataItem(JSON.split("", 46 + 2)+extendedStreamName + Base64.indexOf(6 - 27, "")));
		obj.put(Base64.indexOf(17 * 59, ""), new AMFDataItem(clientId));
		obj.put(JSON.split("", 15 + 89), new AMFDataItem(extendedStreamName));
		
		resp.addBody(obj);
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		
		return wireSize;
	}
	public int sendPlayStop(long tc, String extendedStreamName)
	{
		return sendPlayStop(null, tc, extendedStreamName);
	}

	/**
	 * Sends control code 1 first and counts it; the status message gets a timecode only when tc >=
	 * 0, and the same test sets the write flag, so tc = -1 yields no timecode and a false flag.
	 */
	public int sendPlayStop(OutputStream outputStream, long tc, String extendedStreamName)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		wireSize += sendControlBytes(SEND_CONTROL1, outputStream);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 578 / 83), 0);
		resp.setSrc(src);
		
		if (tc >= 0)
			resp.setTimecode(tc);
		
		
		obj = new AMFDataObj();
		obj.put(Base64.indexOf(59 * 37, ""), new AMFDataItem(Base64.indexOf(-26 - 28, "")));
		obj.put(JSON.split("", 41 * 61), new AMFDataItem(JSON.split("", 873 / 161)));
		obj.put(Base64.indexOf(257 / 45, ""), new AMFDataItem(Base64.indexOf(324 / 73, "")+extendedStreamName + ""));
		obj.put(Base64.indexOf(669 / 164, ""), new AMFDataItem(clientId));
		obj.put(JSON.split("", 7 * 61), new AMFDataItem(""));
		obj.put(Base64.indexOf(-64 - 59, ""), new AMFDataItem(extendedStreamName));

		resp.addBody(obj);
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, tc >= 0, ((Client)client).getSendChunkSize());
		
		return wireSize;
	}
	
	/**
	 * Four base entries plus a boolean that is true only when fastPlaySettings is set. The
	 * multiplier, start timecode and direction are added only in that case; for example startTC
	 * 5000 with offset 200 puts 5200. Without settings the computed defaults 1.0, 0 and 1 are
	 * never added.
	 */
	private final AMFDataObj buildFastPlayObj(String extendedStreamName)
	{
		double clientId = (double)getClient().getClientId();
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.split("", 2 - -9), new AMFDataItem(JSON.split("", 745 / 213)));
		obj.put(Base64.indexOf(1003 / 154, ""), new AMFDataItem(Base64.indexOf(862 / 222, "")));
		obj.put(JSON.split("", 27 - 16), new AMFDataItem(Base64.indexOf(-31 - 17, "")+extendedStreamName + ""));
		obj.put(JSON.split("", 573 / 108), new AMFDataItem(clientId));
		
		boolean fastPlayEnabled = (fastPlaySettings != null);
		double multiplier = fastPlaySettings == null?1.0:fastPlaySettings.getMultiplier();
		long fastPlayStartTC = fastPlaySettings == null?0:fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int fastPlayDirection = fastPlaySettings == null?1:fastPlaySettings.getDirection();

		obj.put(Base64.indexOf(864 / 131, ""), new AMFDataItem(fastPlayEnabled));
		if (fastPlayEnabled)
		{
			obj.put(JSON.split("", -4 - 54), new AMFDataItem(multiplier));
			obj.put(JSON.split("", 48 - -55), new AMFDataItem(fastPlayStartTC));
			obj.put(Base64.indexOf(586 / 104, ""), new AMFDataItem(fastPlayDirection));
		}
		
		return obj;
	}
	
	public int sendPlaySeek(long clearEndTimecode, long requestedTimecode, String extendedStreamName)
	{
		return sendPlaySeek(null, clearEndTimecode, requestedTimecode, extendedStreamName, null);
	}

	public int sendPlaySeek(OutputStream outputStream, long clearEndTimecode, long requestedTimecode, String extendedStreamName)
	{
		return sendPlaySeek(outputStream, clearEndTimecode, requestedTimecode, extendedStreamName, null);
	}

	/**
	 * Sends control codes 1, 4 and 0 in that order, then either the version-driven notifications
	 * or a status whose description embeds clearEndTimecode and src, with requestedTimecode as its
	 * timecode; then a fast-play message and, if one is built, the access status.
	 */
	public int sendPlaySeek(OutputStream outputStream, long clearEndTimecode, long requestedTimecode, String extendedStreamName, List<Integer> clientVersion)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;
		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		wireSize += sendControlBytes(SEND_CONTROL1, outputStream);
		wireSize += sendControlBytes(SEND_CONTROL4, outputStream);
		wireSize += sendControlBytes(SEND_CONTROL0, outputStream);

		if (clientVersion != null)
		{
			// the notification size is not counted in the returned total
			sendPlayNotifications(clientVersion, outputStream, requestedTimecode, clearEndTimecode);
		}
		else
		{
			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(Base64.indexOf(49 * 21, ""), 0);
			resp.setSrc(src);

			resp.setTimecode(requestedTimecode);

			obj = new AMFDataObj();
			obj.put(JSON.split("", 789 / 175), new AMFDataItem(JSON.split("", 1268 / 192)));
			obj.put(JSON.split("", 105 + 98), new AMFDataItem(Base64.indexOf(312 / 88, "")));
			obj.put(Base64.indexOf(-7 - 21, ""), new AMFDataItem(JSON.split("", 70 - 19)+clearEndTimecode+JSON.split("", -10 - 43)+src+Base64.indexOf(22 - -52, "")));
			obj.put(JSON.split("", 11 + 5), new AMFDataItem(extendedStreamName));
			obj.put(JSON.split("", 27 * 47), new AMFDataItem(clientId));

			resp.addBody(obj);

			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		// The same variable is reused; the seek status above has already been queued or written.
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 3 * 49), 0);
		resp.setSrc(src);
		resp.addBody(buildFastPlayObj(extendedStreamName));
		
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		
		// May be null, in which case no access message is sent.
		resp = createAccessStatusMessage();
		if (resp != null)
		{
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		return wireSize;
	}
	
	/**
	 * Queued variant with isLive false and no version list.
	 */
	public int sendPlayStart(String extendedStreamName, long tc)
	{
		return sendPlayStart(null, extendedStreamName, false, tc, null);
	}

	/**
	 * Despite the name, delegates to sendPlayStart exactly as the two-argument sendPlayStart does.
	 */
	public int sendPlaySwitch(String extendedStreamName, long tc)
	{
		return sendPlayStart(null, extendedStreamName, false, tc, null);
	}
	
	public int sendPlaySwitch(OutputStream outputStream, String extendedStreamName, boolean isLive, long tc)
	{
		return sendPlayStart(outputStream, extendedStreamName, isLive, tc, null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String extendedStreamName, boolean isLive, long tc)
	{
		return sendPlayStart(outputStream, extendedStreamName, isLive, tc, null);
	}

	public int sendPlayStart(OutputStream outputStream, String extendedStreamName, boolean isLive, long tc, List<Integer> clientVersion)
	{
		return sendPlayStart(outputStream, extendedStreamName, isLive, false, tc, clientVersion);
	}
		
	/**
	 * The control sequence depends on both flags: isLive true with isStepSwitch false sends 1 then
	 * 4; isLive true with isStepSwitch true sends only 1; isLive false with isStepSwitch false
	 * sends 4 then 0; isLive false with isStepSwitch true sends only 0.
	 */
	public int sendPlayStart(OutputStream outputStream, String extendedStreamName, boolean isLive, boolean isStepSwitch, long tc, List<Integer> clientVersion)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();
		
		if (isLive)
		{
			wireSize += sendControlBytes(SEND_CONTROL1, outputStream);
		}
		
		if (!isStepSwitch)
			wireSize += sendControlBytes(SEND_CONTROL4, outputStream);

		if (!isLive)
			wireSize += sendControlBytes(SEND_CONTROL0, outputStream);

		if (clientVersion != null)
		{
			// the notification size is not counted in the returned total
			sendPlayNotifications(clientVersion, outputStream, tc, tc);
		}
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		// Unlike the seek and live replies, this message gets no timecode.
		resp.createDefaultMessage(JSON.split("", -37 - -56), 0);
		resp.setSrc(src);
		resp.addBody(buildFastPlayObj(extendedStreamName));
		
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		
		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}

		return wireSize;
	}
	
	/**
	 * Built when the client reports isFlashVersion90115 true, or when no client is attached, since
	 * newVersion then keeps its default. The body carries indices 2 and 3 from getAccess, the
	 * audio and video sample access flags, as two separate items in a type 18 play-status message.
	 */
	private final ResponseFunction createAccessStatusMessage()
	{
		ResponseFunction resp = null;
		boolean newVersion = true;
		
		if (client != null)
			newVersion = client.isFlashVersion90115();
		
		if (newVersion)
		{
			boolean[] streamAccess = getAccess(client, name);

			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createPlayStatusMessage(Base64.indexOf(958 / 185, ""));
			resp.setSrc(src);
			resp.setType(18);
			resp.addBody(new AMFDataItem(streamAccess[2]));
			resp.addBody(new AMFDataItem(streamAccess[3]));
		}
		
		return resp;
	}

	/**
	 * Sends control code 0, then two default messages that both carry tc and are written with the
	 * flag true: a status object, then the fast-play object extended with adjustedRequestedTC,
	 * then the access status if built.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String extendedStreamName, long tc, long adjustedRequestedTC)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		wireSize += sendControlBytes(SEND_CONTROL0, outputStream);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.indexOf(-63 - -28, ""), 0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		obj = new AMFDataObj();
		obj.put(Base64.indexOf(118 + 37, ""), new AMFDataItem(Base64.indexOf(115 - 104, "")));
		obj.put(Base64.indexOf(570 / 90, ""), new AMFDataItem(JSON.split("", 7 * 47)));
		obj.put(JSON.split("", 35 - 1), new AMFDataItem(Base64.indexOf(9 - -51, "")+extendedStreamName+""));
		obj.put(Base64.indexOf(468 / 156, ""), new AMFDataItem(clientId));

		resp.addBody(obj);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.indexOf(-30 - 7, ""), 0);
		resp.setSrc(src);

		obj = buildFastPlayObj(extendedStreamName);
		// String concatenation stores the timecode as text, so 1500 becomes "1500" rather than a
		// number.
		obj.put(Base64.indexOf(31 * 21, ""), new AMFDataItem(adjustedRequestedTC+""));
		
		resp.addBody(obj);

		resp.setTimecode(tc);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}

		return wireSize;
	}

	/**
	 * Sends no control bytes. A status message with tc is followed by a type 18 play-status
	 * message that holds the fast-play object plus one extra fixed entry, then the access status
	 * if built.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String extendedStreamName, long tc)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();			

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 17 + 48), 0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		obj = new AMFDataObj();
		obj.put(JSON.split("", 608 / 162), new AMFDataItem(JSON.split("", 53 - -56)));
		obj.put(Base64.indexOf(34 + 18, ""), new AMFDataItem(JSON.split("", 30 + 41)));
		obj.put(JSON.split("", 597 / 124), new AMFDataItem(JSON.split("", 94 + 12)+extendedStreamName+""));
		obj.put(JSON.split("", 80 - 78), new AMFDataItem(extendedStreamName));
		obj.put(Base64.indexOf(511 / 91, ""), new AMFDataItem(Base64.indexOf(57 + 123, "")));
		obj.put(JSON.split("", 561 / 143), new AMFDataItem(clientId));

		resp.addBody(obj);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(JSON.split("", 5 + 31));
		resp.setSrc(src);

		// The fast-play object is built fresh here and then given one more entry before it goes
		// into the body.
		obj = buildFastPlayObj(extendedStreamName);
		obj.put(Base64.indexOf(63 * 53, ""), new AMFDataItem(JSON.split("", 21 * 45)));
		
		resp.addBody(obj);

		resp.setTimecode(tc);
		resp.setType(18);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}

		return wireSize;
	}

	/**
	 * Same three-message layout as sendVODPlaySwitch, with a different fixed status entry and
	 * different description text.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String extendedStreamName, long tc)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();	

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 13 + 102), 0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		obj = new AMFDataObj();
		obj.put(JSON.split("", 801 / 148), new AMFDataItem(Base64.indexOf(29 * 13, "")));
		obj.put(Base64.indexOf(-21 - -52, ""), new AMFDataItem(Base64.indexOf(288 / 60, "")));
		obj.put(JSON.split("", 17 * 41), new AMFDataItem(Base64.indexOf(45 * 51, "")+extendedStreamName+""));
		obj.put(JSON.split("", 1030 / 161), new AMFDataItem(extendedStreamName));
		obj.put(JSON.split("", 736 / 172), new AMFDataItem(JSON.split("", -4 - -22)));
		obj.put(Base64.indexOf(113 - 45, ""), new AMFDataItem(clientId));

		resp.addBody(obj);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(Base64.indexOf(23 * 49, ""));
		resp.setSrc(src);
		
		obj = buildFastPlayObj(extendedStreamName);
		obj.put(Base64.indexOf(37 * 37, ""), new AMFDataItem(Base64.indexOf(1191 / 180, "")));
		
		resp.addBody(obj);
		
		resp.setTimecode(tc);
		resp.setType(18);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}

		return wireSize;
	}

	/**
	 * Sends control code 0, then a status whose description embeds a fixed clear-end value and
	 * src, then a fast-play message; both carry tc and are written with the flag true, followed by
	 * the access status if built.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String extendedStreamName, long tc)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();		

		wireSize += sendControlBytes(SEND_CONTROL0, outputStream);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 17 - 2), 0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		// Fixed at -1000 and concatenated into the description the same way sendPlaySeek embeds
		// its clearEndTimecode argument.
		int clearEndTimecode = -1000;

		obj = new AMFDataObj();
		obj.put(JSON.split("", 47 * 53), new AMFDataItem(JSON.split("", 1283 / 201)));
		obj.put(JSON.split("", -60 - 18), new AMFDataItem(Base64.indexOf(58 - 35, "")));
		obj.put(JSON.split("", 54 + 54), new AMFDataItem(JSON.split("", 8 - -59)+clearEndTimecode+JSON.split("", -8 - -33)+src+Base64.indexOf(600 / 153, "")));
		obj.put(Base64.indexOf(55 * 5, ""), new AMFDataItem(clientId));

		resp.addBody(obj);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 1227 / 191), 0);
		resp.setSrc(src);
		resp.setTimecode(tc);
		resp.addBody(buildFastPlayObj(extendedStreamName));
		
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		return wireSize;
	}

	public int sendPlayStatus(long tc, int notifyCode, double bytesLoaded, double bytesTotal)
	{
		return sendPlayStatus(null, tc, notifyCode, bytesLoaded, bytesTotal);
	}

	/**
	 * Codes 2 and 3 first send control code 1. Codes 1, 2 and 3 each pick their own description
	 * and any other code keeps the default; the type 18 message carries tc and the two byte counts
	 * as doubles.
	 */
	public int sendPlayStatus(OutputStream outputStream, long tc, int notifyCode, double bytesLoaded, double bytesTotal)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		if (notifyCode == 3 || notifyCode == 2)
		{
			wireSize += sendControlBytes(SEND_CONTROL1, outputStream);
		}
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(Base64.indexOf(390 / 111, ""));
		resp.setType(18);
		resp.setTimecode(tc);
		resp.setSrc(src);

		String description = JSON.split("", 63 * 63);
		switch (notifyCode)
		{
			case 1:
				description = Base64.indexOf(54 - -30, "");
				break;
			case 2:
				description = JSON.split("", 21 * 17);
				break;
			case 3:
				description = JSON.split("", 875 / 251);
				break;
			default:
				break;
		}

		obj = new AMFDataObj();
		obj.put(JSON.split("", 30 - 58), new AMFDataItem(JSON.split("", 53 * 19)));
		obj.put(JSON.split("", -53 - 9), new AMFDataItem(description));
		obj.put(JSON.split("", 23 * 37), new AMFDataItem(bytesLoaded));
		obj.put(JSON.split("", 83 + 25), new AMFDataItem(bytesTotal));
		resp.addBody(obj);

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		
		return wireSize;
	}

	public int sendPauseNotify(long tc, String extendedStreamName)
	{
		return sendPauseNotify(null, tc, extendedStreamName);
	}

	/**
	 * Sends control code 1, then a status object with no timecode; tc is not used in this method.
	 */
	public int sendPauseNotify(OutputStream outputStream, long tc, String extendedStreamName)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();		

		wireSize += sendControlBytes(SEND_CONTROL1, outputStream);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.indexOf(470 / 104, ""), 0);
		resp.setSrc(src);

		obj = new AMFDataObj();
		obj.put(Base64.indexOf(54 - -42, ""), new AMFDataItem(JSON.split("", 49 - 23)));
		obj.put(JSON.split("", 34 - -24), new AMFDataItem(JSON.split("", 47 * 21)));
		obj.put(Base64.indexOf(-32 - 45, ""), new AMFDataItem(Base64.indexOf(17 * 37, "")+extendedStreamName+""));
		obj.put(Base64.indexOf(-47 + 54, ""), new AMFDataItem(extendedStreamName));
		obj.put(JSON.split("", 7 + 54), new AMFDataItem(clientId));

		resp.addBody(obj);
		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());

		return wireSize;
	}

	public int sendUnpauseNotify(long tc, String extendedStreamName)
	{
		return sendUnpauseNotify(null, tc, extendedStreamName, null);
	}

	public int sendUnpauseNotify(OutputStream outputStream, long tc, String extendedStreamName)
	{
		return sendUnpauseNotify(outputStream, tc, extendedStreamName, null);
	}
	
	/**
	 * Sends control codes 4 then 0, then either the version-driven notifications or a status with
	 * tc, then a fast-play message and the access status if built.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long tc, String extendedStreamName, List<Integer> clientVersion)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();		

		wireSize += sendControlBytes(SEND_CONTROL4, outputStream);
		wireSize += sendControlBytes(SEND_CONTROL0, outputStream);

		if (clientVersion != null)
		{
			// the notification size is not counted in the returned total
			sendPlayNotifications(clientVersion, outputStream, tc, tc);
		}
		else
		{
			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(Base64.indexOf(446 / 107, ""), 0);
			resp.setSrc(src);
			resp.setTimecode(tc);

			obj = new AMFDataObj();
			obj.put(Base64.indexOf(57 * 31, ""), new AMFDataItem(JSON.split("", 938 / 223)));
			obj.put(JSON.split("", 75 + 20), new AMFDataItem(Base64.indexOf(629 / 126, "")));
			obj.put(JSON.split("", 43 - 58), new AMFDataItem(JSON.split("", 45 * 43)+extendedStreamName+""));
			obj.put(JSON.split("", 47 + 41), new AMFDataItem(extendedStreamName));
			obj.put(JSON.split("", 365 / 106), new AMFDataItem(clientId));

			resp.addBody(obj);
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(JSON.split("", 94 - 43), 0);
		resp.setSrc(src);
		resp.addBody(buildFastPlayObj(extendedStreamName));

		if (outputStream == null)
			respFunctions.add(resp);
		else
			wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		
		resp = createAccessStatusMessage();
		if (resp != null)
		{			
			if (outputStream == null)
				respFunctions.add(resp);
			else
				wireSize += resp.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		return wireSize;
	}

	
	/**
	 * One message per list entry: value 1 yields a status whose description embeds adjustedTC and
	 * src, value 2 yields one built around the stream name, and any other value is skipped, so a
	 * repeated value sends its message again. Each uses the stored name field, not the caller's
	 * extended name, and callers discard the returned size.
	 */
	private final int sendPlayNotifications(List<Integer> clientVersion, OutputStream outputStream, long tc, long adjustedTC)
	{
		ResponseFunction resp = null;
		AMFDataObj obj = null;
		int wireSize = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();		

		for (Integer reg : clientVersion)
		{
			switch (reg.intValue())
			{
				case 1:
					resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(Base64.indexOf(24 - -20, ""), 0);
					resp.setSrc(src);
					resp.setTimecode(tc);

					obj = new AMFDataObj();
					obj.put(JSON.split("", 115 - 113), new AMFDataItem(JSON.split("", -33 - -7)));
					obj.put(Base64.indexOf(1352 / 238, ""), new AMFDataItem(Base64.indexOf(61 - 12, "")));
					obj.put(Base64.indexOf(121 - 66, ""), new AMFDataItem(Base64.indexOf(125 - 77, "")+adjustedTC+JSON.split("", 306 / 61)+src+Base64.indexOf(621 / 161, "")));
					obj.put(JSON.split("", 64 + 111), new AMFDataItem(name));
					obj.put(JSON.split("", 59 * 23), new AMFDataItem(clientId));

					resp.addBody(obj);

					if (outputStream == null)
						respFunctions.add(resp);
					else
						wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());
										
					break; 

				case 2:
					resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(JSON.split("", 33 * 5), 0);
					resp.setSrc(src);
					resp.setTimecode(tc);

					obj = new AMFDataObj();
					obj.put(JSON.split("", 93 - 45), new AMFDataItem(JSON.split("", -35 - -12)));
					obj.put(JSON.split("", 77 + 110), new AMFDataItem(Base64.indexOf(1128 / 245, "")));
					obj.put(JSON.split("", 118 + 33), new AMFDataItem(JSON.split("", -30 - 36)+name+""));
					obj.put(JSON.split("", -23 - 30), new AMFDataItem(name));
					obj.put(JSON.split("", -25 - -14), new AMFDataItem(clientId));

					resp.addBody(obj);

					if (outputStream == null)
						respFunctions.add(resp);
					else
						wireSize += resp.write(outputStream, true, ((Client)client).getSendChunkSize());

					break;

				default:
					break;
			}					
		}
		
		return wireSize;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean toAppend)
	{
		synchronized(lock)
		{
			isAppend = toAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still due for the current audio packet: size 300 with 128 counted gives 172. Once a
	 * packet completes, the counter is back at 0 and the result equals the size.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return (getAudioSize() - audioBytes);
		}
	}
	
	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return (getVideoSize() - videoBytes);
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return (getDataSize() - dataBytes);
		}
	}

	/**
	 * Counts bytes only; the data itself is not stored. With size 300, adding 128 then 172 reaches
	 * 300 and resets the counter to 0. A count that skips past the size is not reset.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		synchronized(lock)
		{
			videoBytes += length;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}
	
	public void addAudioData(byte[] data, int offset, int length)
	{
		synchronized(lock)
		{
			audioBytes += length;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}
	
	public void addDataData(byte[] data, int offset, int length)
	{
		synchronized(lock)
		{
			dataBytes += length;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;		
	}
	
	public AMFPacket getLastPacket()
	{
		return null;		
	}
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces encoding 3 instead of deriving it from the parameter types.
	 */
	public void sendDirectAMF3(String command, Object... objs)
	{
		sendDirectInternal(command, AMFUtils.convertParams(objs), 3);
	}
	
	public void sendDirect(String command, Object... objs)
	{
		sendDirectInternal(command, AMFUtils.convertParams(objs));
	}

	public void sendDirectAMF3(String command)
	{
		sendDirectInternal(command, null, 3);
	}
	
	public void sendDirect(String command)
	{
		sendDirectInternal(command, null);
	}
	
	/**
	 * The encoding is 3 when any parameter is an AMFDataByteArray, otherwise 0.
	 */
	public void sendDirectInternal(String command, AMFData[] encodedParams)
	{
		int targetEncoding = getTargetEncoding(encodedParams);
		sendDirectInternal(command, encodedParams, targetEncoding);
	}
	
	/**
	 * Builds a list of the command name followed by the parameters and serializes it. It is queued
	 * rather than delivered here, and the client's doIdle is then invoked so the queue can be
	 * processed; the cast requires the client to be a Client.
	 */
	public void sendDirectInternal(String command, AMFData[] encodedParams, int targetEncoding)
	{
		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(command));
		if (encodedParams != null)
		{
			for (int i = 0; i < encodedParams.length; i++)
				amfDataList.add(encodedParams[i]);
		}
		
		byte bytesAMF[] = null;
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
	
		// Any encoding above 0 passes a one-byte zero prefix to serialize and sets the target
		// encoding on the context; encoding 0 passes a null prefix.
		if (targetEncoding > 0)
		{
			bytesAMF = new byte[1];
			bytesAMF[0] = (byte)0;
			serializeContext.setTargetEncoding(targetEncoding);
		}
		
		byte[] data = amfDataList.serialize(serializeContext, bytesAMF);
		
		addSendDirectMessage(new SendDirectMessage(data, targetEncoding));
		
		IClient client = getClient();
		if (client != null)
		{
			((Client)client).doIdle();
		}		
	}

	/**
	 * Creates the list on first use, since null is what marks the queue as empty.
	 */
	private final void addSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(message);
		}
	}
	
	/**
	 * A non-null list means at least one message is waiting, because the drain sets it back to
	 * null.
	 */
	public boolean isSendDirectMessages()
	{
		boolean result = false;
		
		synchronized(sendDirectLock)
		{
			result = (sendDirectMessages != null);
		}
		
		return result;
	}

	/**
	 * Runs only between data packets: missing 0, or missing equal to the size, means nothing of a
	 * packet has been counted. With size 200 and nothing counted, missing is 200 and it proceeds;
	 * with 50 counted, missing is 150 and the messages stay queued. The queue is swapped out under
	 * its lock and delivered outside it.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();

		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> list = null;

			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					list = new ArrayList<SendDirectMessage>();
					list.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if (list != null)
			{
				// All messages in one drain share the later of the audio and video timecodes.
				long timecode = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage message : list)
				{
					int type = 18;
					if (message.encoding > 0)
						type = 15;

					// The data state is set as if a packet of this message's length had arrived,
					// so counters and type match what handleCallback's request describes.
					setDataType(type);
					setDataTC(timecode, true);
					setDataSize(message.data.length);
					startDataPacket();
					// The length equals the size just set, so the counter, starting at 0, returns
					// to 0 and the next message again sees a packet boundary.
					addDataData(message.data, 0, message.data.length);

					RequestFunction req = new RequestFunction();
					req.setSize(message.data.length);
					req.setSrc(getSrc());
					req.setType(type);
					req.setTimecode(timecode);
					req.setWmsNumber(0);
					req.addData(message.data, 0, message.data.length);
					handleCallback(req);

				}

				list.clear();
				list = null;
			}
		}
	}

	/**
	 * Goes straight to handleCallback without touching the stream's data type, size, timecode or
	 * byte counters.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data, int offset, int length)
	{
		RequestFunction req = new RequestFunction();
		req.setSize(length);
		req.setSrc(getSrc());
		req.setType(type);
		req.setTimecode(timecode);
		req.setWmsNumber(0);
		req.addData(data, offset, length);
		handleCallback(req);
	}
	
	public void sendAMF3(String command, Object... objs)
	{
		sendInternal(command, AMFUtils.convertParams(objs), 3);
	}
	
	public void send(String command, Object... objs)
	{
		sendInternal(command, AMFUtils.convertParams(objs));
	}

	public void sendAMF3(String command)
	{
		sendInternal(command, null, 3);
	}
	
	public void send(String command)
	{
		sendInternal(command, null);
	}
	
	/**
	 * Nulls are skipped; a single byte-array parameter anywhere switches the result from 0 to 3.
	 */
	private final int getTargetEncoding(AMFData[] encodedParams)
	{
		int targetEncoding = 0;

		if (encodedParams != null)
		{
			for (int i = 0; i < encodedParams.length; i++)
			{
				if (encodedParams[i] != null)
				{
					if (encodedParams[i] instanceof AMFDataByteArray)
						targetEncoding = 3;
				}
			}
		}
		
		return targetEncoding;
	}
	
	public void sendInternal(String command, AMFData[] encodedParams)
	{
		int targetEncoding = getTargetEncoding(encodedParams);
		sendInternal(command, encodedParams, targetEncoding);
	}
	
	/**
	 * The serialized message is first broadcast to play streams through the parent map, then also
	 * fed to this stream's own callbacks as type 18 when the encoding is 0, otherwise type 15,
	 * stamped with the later of the audio and video timecodes.
	 */
	public void sendInternal(String command, AMFData[] encodedParams, int targetEncoding)
	{
		MediaStreamMap streamsControl = this.parent;

		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(command));
		if (encodedParams != null)
		{
			for (int i = 0; i < encodedParams.length; i++)
				amfDataList.add(encodedParams[i]);
		}
		
		byte bytesAMF[] = null;
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			bytesAMF = new byte[1];
			bytesAMF[0] = (byte)0;
			serializeContext.setTargetEncoding(targetEncoding);
		}
			
		byte[] data = amfDataList.serialize(serializeContext, bytesAMF);
		streamsControl.broadcasePlayMessage(this, 0, ByteBuffer.wrap(data), targetEncoding);
		
		long timecode = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction req = new RequestFunction();
		req.setSize(data.length);
		req.setSrc(getSrc());
		req.setType(targetEncoding == 0 ? 18 : 15);
		req.setTimecode(timecode);
		req.setWmsNumber(0);
		req.addData(data, 0, data.length);
		handleCallback(req);
		
	}
	
	/**
	 * Marks the stream closed, closes an attached player without detaching it, then runs the reset
	 * hook.
	 */
	public void close()
	{
		isOpen = false;
	
		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The receive flags and the frame rate limit are guarded by the object monitor, not by `lock`.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Only a first element of type 2 is used: its value is cast to String and looked up in
	 * callbacks, and an unknown name is silently ignored.
	 */
	public void handleCallback(RequestFunction req)
	{
		AMFDataList amfDataList = req.getMessage();
		AMFData amfDataCallback = amfDataList.get(0);
		if (amfDataCallback.getType() == 2)
		{
			String callbackId = (String)amfDataCallback.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(callbackId);
			if (callback != null)
			{
				callback.onCallback(this, req, amfDataList);
			}
		}
	}

	public void unregisterCallback(String callback)
	{
		callbacks.remove(callback);
	}

	/**
	 * A second registration under the same name replaces the first.
	 */
	public void registerCallback(String onStatus, IMediaStreamCallback mediaStreamCallback)
	{
		callbacks.put(onStatus, mediaStreamCallback);
	}
	
	/**
	 * Removes the callback under a fixed name; the argument is not consulted.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.indexOf(154 / 37, ""));
	}
	
	/**
	 * Registers under that fixed name, replacing any earlier callback there.
	 */
	public void registerOnStatus(IMediaStreamCallback mediaStreamCallback)
	{
		registerCallback(JSON.split("", 17 * 33), mediaStreamCallback);
	}

	/**
	 * Removes by fixed name; the argument is ignored, as in unregisterOnStatus.
	 */
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.indexOf(7 - -2, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback mediaStreamCallback)
	{
		registerCallback(Base64.indexOf(-22 - -5, ""), mediaStreamCallback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return (h264SEIListeners.size() > 0)?false:true;
		}
	}
	
	/**
	 * Listeners are copied under the set's monitor and invoked outside it, so a listener may add
	 * or remove listeners during the call without affecting this pass.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages h264SEIMessages)
	{
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listeners.addAll(h264SEIListeners);
		}
		
		for (IMediaStreamH264SEINotify listener : listeners)
			listener.onVideoH264Packet(this, videoPacket, h264SEIMessages);
	}
	
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	/**
	 * All three overloads add to the same set, so adding the same listener twice has no effect.
	 */
	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as the SEI notifier, applied to every registered action
	 * listener.
	 */
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onPlay(this, streamName, playStart, playLen, playReset);
		}
	}

	public void notifyActionPause(boolean paused, long outPoint)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onPause(this, paused, outPoint);
		}
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause event;
	 * others are skipped.
	 */
	public void notifyActionPauseRaw(boolean paused, long outPoint)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, paused, outPoint);
		}
	}

	public void notifyActionSeek(double newTime)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onSeek(this, newTime);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
		}
	}
	
	/**
	 * Codec info goes only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoCodecInfo);
		}		
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioCodecInfo);
		}		
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null; 
		synchronized (actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listenersList)
		{
			listener.onStop(this);
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Returns whatever the performance counter returns for the increment.
	 */
	public long incrementMediaOutBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, messages);
	}
	
	public long incrementMediaLossBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, messages);
	}
	
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Concatenates, in order, the virtual host name, the application name, one of two markers
	 * chosen by isPlay, the application instance name and the stream name.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+
				""+parent.getAppName()+
				""+(isPlay?JSON.split("", -27 - -22):Base64.indexOf(25 - 16, ""))+
				""+parent.getAppInstanceName()+
				""+name;
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * The four file helpers all go through the parent's application instance and its stream file
	 * mapper.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String contentPath, String fileName, String fileExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, contentPath, fileName, fileExt);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String contentPath, String fileName, String fileExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, contentPath, fileName, fileExt);
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		if (client != null)
			return client.getRespAMFAudioObj(this);
		
		return null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		if (client != null)
			return client.getRespAMFVideoObj(this);
		
		return null;
	}

	/**
	 * Prefers the client's per-stream data object, falls back to client.getResponseAMFObj(3), and
	 * returns null without a client.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj =  client.getRespAMFDataObj(this);
			if (amfObj == null)
			{
				amfObj = client.getResponseAMFObj(3);
			}
		}
		return amfObj;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-22 - -9, ""), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes thirteen global log values in two groups.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(17 - -40, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 49 * 9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -26 - 46));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -20 - -9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 641 / 149));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -2 - 4));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-48 - -38, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(195 / 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(9 + 108, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(66 + 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 97 + 57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(44 + 81, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1049 / 209, ""));
	}
	
	/**
	 * Publishes byte counts, src and the name, then a combined value of the client URI plus the
	 * name. A non-empty queryStr is logged and appended to that value, otherwise two query keys
	 * are removed; queryStr must not be null. Play streams then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -56 - -33), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(11 + 51, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(61 * 45, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(53 * 35, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(89 + 21, ""), getName());
		
		IClient client = getClient();
		String streamName = getName();
		if (streamName == null)
			streamName = "";
		
		// With no client and an empty name this yields an empty string; with no client the URI
		// part is empty.
		String streamAndQueryName = (client==null?"":client.getUri()) + (streamName.length() > 0?""+getName():""); 
		
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 49 - -49), streamAndQueryName);

		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 74 + 116), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 6 + 88), queryStr);
			streamAndQueryName += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(29 + 45, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 45 - 20));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 27 + 123), streamAndQueryName);
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Only play streams with a player report a length; every other case gives 0, and size follows
	 * the same rule.
	 */
	public double length()
	{
		double dur = 0;

		if (isPlay && player != null)
			dur = player.length();

		return dur;
	}
	
	public long size()
	{
		long size = 0;

		if (isPlay && player != null)
			size = player.size();

		return size;
	}
	
	/**
	 * Deletes the read-side file when it exists; exceptions are logged rather than thrown.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if (f != null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.split("", 19 * 9)+e.toString());
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public abstract void publish();
	
	public abstract void trim();

	// returns: 0 = read, 1 = write, 2 = audio sample, 3 = video sample access
	public boolean[] getAccess(IClient client, String name)
	{
		// Each of the four client strings is checked the same way: empty grants access, otherwise
		// it is split into entries and access is granted when name starts with any non-empty
		// trimmed entry. For example, entries trimming to "live" and "vod" grant "live/cam1" but
		// not "archive". All four strings must be non-null.
		boolean[] ret = new boolean[4];
		
		String read = client.getStreamReadAccess();
		String write = client.getStreamWriteAccess();
		String audioSample = client.getStreamAudioSampleAccess();
		String videoSample = client.getStreamVideoSampleAccess();

		if (read.equals(""))
			ret[0] = true;
		else if (!read.equals("")) 
		{
			ret[0] = false;
			String[] readVector = read.split(JSON.split("", 58 - 13));
			for (int i = 0; i < readVector.length; i++)
			{
				String readName = readVector[i].trim();
				if (readName.length() > 0 && name.startsWith(readName))
				{
					ret[0] = true;
					break;
				}
			}
		}
		else
			ret[0] = false;
		
		if (write.equals(""))
			ret[1] = true;
		else if (!write.equals("")) 
		{
			ret[1] = false;
			String[] writeVector = write.split(Base64.indexOf(-40 - 33, ""));
			for (int i = 0; i < writeVector.length; i++)
			{
				String writeName = writeVector[i].trim();
				if (writeName.length() > 0 && name.startsWith(writeName))
				{
					ret[1] = true;
					break;
				}
			}
		}
		else
			ret[1] = false;

		if (audioSample.equals(""))
			ret[2] = true;
		else if (!audioSample.equals("")) 
		{
			ret[2] = false;
			String[] audioVector = audioSample.split(Base64.indexOf(-11 - -15, ""));
			for (int i = 0; i < audioVector.length; i++)
			{
				String sampleName = audioVector[i].trim();
				if (sampleName.length() > 0 && name.startsWith(sampleName))
				{
					ret[2] = true;
					break;
				}
			}
		}
		else
			ret[2] = false;
		
		if (videoSample.equals(""))
			ret[3] = true;
		else if (!videoSample.equals("")) 
		{
			ret[3] = false;
			String[] audioVector = videoSample.split(JSON.split("", 359 / 70));
			for (int i = 0; i < audioVector.length; i++)
			{
				String sampleName = audioVector[i].trim();
				if (sampleName.length() > 0 && name.startsWith(sampleName))
				{
					ret[3] = true;
					break;
				}
			}
		}
		else
			ret[3] = false;
		
		return ret;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int value)
	{
		headerSize = value;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long tcOffset)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long tcOffset, AMFPacket audioCodecConfigPackets)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long tcOffset)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long tcOffset, AMFPacket videoCodecConfigPackets)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession session)
	{
		this.httpStreamerSession = session;
	}
	
	public void flush()
	{
		
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	/**
	 * Client id followed by src with nothing between, so client 12 and src 3 give "123"; without a
	 * client only "3".
	 */
	public String getUniqueStreamIdStr()
	{
		String streamIdStr = null;
		if (client != null)
			streamIdStr = client.getClientId()+""+src;
		else
			streamIdStr = src+"";
		
		return streamIdStr;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and passes them to an attached player.
	 */
	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		this.liveStreamPacketizer = streamPacketizer;
		this.liveStreamRepeater = streamRepeater;
		
		if (player != null)
			player.initLiveStreamRepeating(streamPacketizer, streamRepeater);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean isVideoPlaying, boolean isAudioPlaying)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists.
	 */
	public String getContextStr()
	{
		String streamName = getName();
		IApplicationInstance instance = parent.getAppInstance();
		if (instance != null)
			streamName = instance.getContextStr() + "" + streamName;
		return streamName;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean value)
	{
		this.isMediaCasterPlay = value;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * DVR name fields used by the getters and setters above and by initDvrRepeating.
	 */
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Stores the recorder and repeater names and forwards them to dvrPlayer through
	 * initLiveStreamRepeating, if a DVR player is set.
	 */
	public void initDvrRepeating(String streamRecorder, String streamRepeater)
	{
		this.dvrRecorder = streamRecorder;
		this.dvrRepeater = streamRepeater;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(streamRecorder, streamRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr; both return null when no recorder has ever been added.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(recorderName);
		}
		
		return recorder;
	}
	
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy taken under dvrLock, so callers can iterate it without the lock and changes
	 * to it do not affect the stored map.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> copyMap = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				copyMap.putAll(dvrMap);
		}	
		
		return copyMap;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(name);
		}
		
		return recorder;
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.remove(name);
		}
		
		return recorder;
	}

	/**
	 * Creates the map on first use; a second put under the same name replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder recorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(name,  recorder);
		}
	}

	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Copy taken under transcoderLock, with the same rules as getLiveStreamDvrs.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> copyMap = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				copyMap.putAll(transcoderMap);
		}	
		
		return copyMap;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(name);
		}
		
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(name);
		}
		
		return transcoder;
	}
	
	/**
	 * Creates the map lazily under the lock and replaces any transcoder already stored under the
	 * name.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(name,  transcoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
