/*
 * Pulls a live stream from a remote media server over an AMF-based network connection and
 * republishes it into a local application instance as a clientless stream. init creates and opens
 * the local stream, then connect resolves the stream alias into a list of candidate URLs and
 * starts one Reconnector task on the virtual host's thread pool. Once a session opens, callbacks
 * run in a fixed order: HandshakeResult sends the connect call, ConnectResult requests a stream,
 * StreamCreateResult starts playback, and StreamOnStatus tracks publish and unpublish. The
 * watchdog and IdleHandler pings detect stalled data or dead links and call resetConnection, which
 * closes the session and restarts the Reconnector at a chosen URL index. URL list, index and
 * session state are guarded by the inherited lock, while the reconnector flags are guarded by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * Whether reconnecting is allowed at all; connect sets it when URLs decode, and disconnect
	 * clears it so that the Reconnector exits and a session close does not restart it.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from; it is reduced modulo the URL count when the
	 * run begins, so an out-of-range value still selects a valid entry.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Set under lockReconnector by startReconnector so that at most one Reconnector is submitted
	 * at a time; the Reconnector clears it when it connects or gives up.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog is running; the Reconnector loop skips its attempt and sleeps again
	 * while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate source URLs tried round-robin; null means there is nothing to connect to, and the
	 * Reconnector and watchdog both check for that.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL currently in use; HandshakeResult, StreamCreateResult and StreamOnStatus
	 * read the entry at this index to build their calls.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	protected long streamTimecodeOffset = 0;
	/**
	 * Becomes true once notifyPlayPublish has been sent for the current stream, so that exactly
	 * one matching notifyPlayUnpublish follows; every path that sends the unpublish clears it.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Label used in log messages; the Reconnector overwrites it with the application, instance and
	 * stream name of the URL being tried.
	 */
	protected String contextStr = Base64.indexOf(29 + 24, "");
	protected boolean resetOnStreamNotFound = false;
	
	protected String originSharedSecret = null;
	
	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", 15 * 55));
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance applicationInstance, String streamName, String streamExtension)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, applicationInstance, streamName, streamExtension);
		
		LiveMediaStreamContext lmsContext = new LiveMediaStreamContext();
		
		lmsContext.loadAppSettings(applicationInstance.getProperties());
		lmsContext.loadSettings(getProperties());
		
		applySettings(lmsContext);
		MediaStreamMap streams = applicationInstance.getStreams();
		// Creates a local stream that has no client behind it, using the next free stream index
		// and the stream type from the caster definition.
		IMediaStream mediaStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, mediaStream, JSON.split("", 115 + 122), "", 200, null);
    	// The stream is neither playing nor recording; it is only opened and fed from the remote
    	// source, and the same flag is reported in notifyActionPublish below.
    	boolean playOnly = false;
		boolean append = mediaStream.isAppend();
		mediaStream.setOpen(true);
		mediaStream.setPlay(playOnly);
		mediaStream.setRecord(playOnly);
		mediaStream.setAppend(append);
		mediaStream.setName(streamName);
		mediaStream.setExt(streamExtension);
		mediaStream.setQueryStr("");
		// Links the stream to the packetizer and repeater configured on the caster item; the
		// watchdog later uses the repeater to decide how it checks for fresh data.
		mediaStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		setStream(mediaStream);
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(121 - 66, "") + streamName + Base64.indexOf(5 - -11, "") + mediaStream.getName());
		String lowerStreamName = streamName.toLowerCase();
						
		// Only logs a warning for certain stream name prefixes; initialisation continues either
		// way.
		if (lowerStreamName.startsWith(JSON.split("", -14 - 45)) || lowerStreamName.startsWith(JSON.split("", 1109 / 172)) || lowerStreamName.startsWith(JSON.split("", 286 / 44)) || lowerStreamName.startsWith(JSON.split("", 17 * 39)))
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.split("", 45 - 43) + streamName + JSON.split("", 103 + 37));

		mediaStream.notifyActionPublish(streamName, playOnly, append);
		// The caster id is mapped back to a name and parsed as an id string, and only its name
		// part is passed to connect as the encoded URL.
		String uri = mediaCasterDef.idStringToName(streamName);
		MediaCasterItem mcitem = MediaCasterItem.parseIdString(uri);
		String streamNameStr = mcitem.getName();
		connect(streamNameStr);
	}
	
	/**
	 * Each setting's get call falls back to the current value when the context does not supply
	 * one, so calling this again with a partial context changes only the keys that context
	 * contains.
	 */
	private final void applySettings(LiveMediaStreamContext lmsContext)
	{
		if (lmsContext == null)
			return;
		
		setStreamTimeout(lmsContext.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(lmsContext.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = lmsContext.setStreamType.get(setStreamType);
		callFCSubscribe = lmsContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = lmsContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = lmsContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = lmsContext.secureTokenOriginSharedSecret.get(originSharedSecret);
	}
	
	/**
	 * Moves the start index for the next reconnect to the URL after the current one; with 3 URLs
	 * and current index 2 it yields (2 + 1) % 3 = 0. Callers then close the session so that
	 * sessionClosed restarts the Reconnector from this index.
	 */
	private final void advanceUrlIndex()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Returns true only when the resolved string decodes to a URL list; in that case it also
	 * resets the start index to 0 and starts the Reconnector.
	 */
	public boolean connect(String encodedURL)
	{
		boolean ret=false;
		ApplicationInstance appInstance= (ApplicationInstance)this.appInstance;
		// Aliases are resolved first, and the result is then handled as a JSON context that
		// carries the URI plus optional per-stream settings.
		encodedURL = appInstance.internalResolveStreamAlias(encodedURL, this);
		if(encodedURL.trim().startsWith(""))
		{
			try
			{
				String contextJson = encodedURL;
				JSON jsonObj = new JSON(encodedURL);
				// If the context has no URI, the error is logged and the settings are not applied,
				// so the null URL then reaches decodeURL below.
				encodedURL = LiveMediaStreamContext.getURI(jsonObj);
				if(encodedURL==null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.indexOf(349 / 114, ""), Base64.indexOf(69 - 51, ""), this.contextStr, contextJson));
				else
				{
					LiveMediaStreamContext lmsContext = new LiveMediaStreamContext();
					lmsContext.loadSettings(jsonObj);
				    applySettings(lmsContext);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.indexOf(31 * 59, ""), Base64.indexOf(70 + 72, ""), this.contextStr, ex.toString()));
				// A JSON parse failure is logged and the URL is nulled, so no connection is
				// attempted with a malformed context.
				encodedURL=null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(encodedURL);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 19 + 8) + encodedURL+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				ret=true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(7 * 43, "") + encodedURL);
				tryConnect = false;
			}
		}
		return ret;
	}
	
	/**
	 * Repeats the alias and JSON resolution done by connect, but only replaces the URL list; it
	 * neither changes tryConnect nor starts the Reconnector, and it applies none of the JSON
	 * settings.
	 */
	public void resolveURL()
	{
		String uri = mediaCasterDef.idStringToName(mediaCasterId);
		String streamNameStr = MediaCasterItem.parseIdString(uri).getName();
		
		String encodedURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamNameStr, this);
		if (encodedURL.trim().startsWith(""))
		{
			JSON json=null;
			try
			{
				json = new JSON(encodedURL);
				String contextJson = encodedURL;
				encodedURL = LiveMediaStreamContext.getURI(json);
				if (encodedURL == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.split("", 7 * 49), JSON.split("", 312 / 52), this.contextStr, contextJson));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.split("", 35 * 35), JSON.split("", 41 + 86), this.contextStr, ex.toString()));
				encodedURL = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(encodedURL);
		}
	}
	
	private final void startReconnector()
	{
		// The flag is checked and set inside the lock, and the task is submitted outside it, so
		// two concurrent callers cannot both start a Reconnector.
		boolean isStartting = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning == false)
			{
				isReconnectorRunning = true;
				isStartting = true;
			}
		}

		if (isStartting)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects to the domain and port at the current URL index using the caster's connection
	 * timeout, and returns the new session, or null when the connect throws.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", 956 / 174)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;
		
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		IoSession ioSession = null;
		String serverDomain = null;
		int serverPort = -1;
		try
		{
			synchronized(lock)
			{
				serverDomain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				serverPort = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// A fresh HandshakeResult is passed for this attempt; it runs once the
				// connection's handshake finishes and starts the connect call.
				netConnection.connect(serverDomain, serverPort, connectTimeout, new HandshakeResult(this));
				ioSession = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the Reconnector sees a null session and moves
			// on to the next URL.
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(47 - 32, "")+serverDomain+""+serverPort+JSON.split("", 21 * 25) + e.toString());
		}

		return ioSession;
	}

	
	/**
	 * Drops the current session and restarts the Reconnector at the given URL index; the watchdog
	 * and StreamOnStatus pass the next index, while forceReset and the ping check pass 0.
	 */
	public void resetConnection(int tryConnectStart)                 
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;

			setStreamRunning(false);

			IoSession ioSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(961 / 228, "")+ioSession);
			if (ioSession != null)
			{
				// The session is taken out of the tracked sessions before it is closed.
				removeSession(ioSession);
				ioSession.close();
			}
			resetStreamTimecodes();
			MediaStreamMap mediaStreams=this.getAppInstance().getStreams();						
			
				// Sends the pending unpublish exactly once, if a publish was reported, before any
				// reconnection begins.
				if (notifyUnpublish)
				{
					mediaStreams.notifyPlayUnpublish(getStream());
					notifyUnpublish = false;
				}
			// startReconnector does nothing if a Reconnector is already running, so calling it
			// here is safe even from inside the reconnect path.
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(25 * 43, ""));
				((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(21 - 47, ""));
			}
		}
	}
	
	/**
	 * Clears per-connection state (timecode offset, pending unpublish, missing-data time, last
	 * sequence) and closes and reopens the local stream under its own monitor. The Reconnector
	 * calls it before building each new connection.
	 */
	public void resetStream()
	{
		IMediaStream mediaStream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		
		if (mediaStream != null)
		{
			synchronized(mediaStream)
			{
				mediaStream.close();
				mediaStream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(1076 / 238, "")+mediaStream.getName());
			}
		}
	}
	
	/**
	 * Tears everything down for good: the URL list and tryConnect are cleared first, so a running
	 * Reconnector exits at its next check and the session close cannot restart it.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession ioSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 13 + 16)+ioSession);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}

			IMediaStream mediaStream = getStream();
			
			if (mediaStream != null)
			{
				MediaStreamMap mediaStreams=this.getAppInstance().getStreams();
				int streamID=this.getStream().getSrc();
				try
				{
					// Closes the stream and then cycles publish and stopPublishing before
					// notifying unpublish; any exception is logged, and the stream is still
					// removed from the map and detached below.
					mediaStream.close();
					mediaStream.publish();
					mediaStream.stopPublishing();
					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.indexOf(33 * 53, ""), Base64.indexOf(633 / 121, ""), this.contextStr, ex.toString()));
				}
				mediaStreams.removeStream(streamID);
				setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(230 / 35, ""));
	}
	
	/**
	 * Called through IdleHandler when a session closes; it reconnects only if the closed session
	 * was the current one and reconnecting is still allowed, which is how ConnectResult's session
	 * close leads to a retry.
	 */
	public void sessionClosed(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(48 - -50, ""));
		synchronized(lock)
		{
			boolean wasCurrentSession = isCurrentSession(ioSession);
			removeSession(ioSession);
			WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 1482 / 221)+wasCurrentSession+JSON.split("", 25 + 43)+tryConnect);
			if (wasCurrentSession && tryConnect)
				startReconnector();
		}
	}
	
	public void shutdown(boolean appShutdown)
	{
		// The app-shutdown flag is not used; every shutdown is a full disconnect.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(104 - 60, "")+liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		synchronized(lock)
		{
			nc = netConnection;
		}
		return nc;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	
	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when there is no connection, so callers can tell "no connection" apart from a
	 * real timestamp. The field is read once into a local without taking the lock.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2;
	}

	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean ret = false;
		
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.indexOf(35 * 21, ""), JSON.split("", 1513 / 217), this.contextStr, e.toString()),e);
		}
	
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return ret;
	}
	
	/**
	 * Adds this connection's IO figures to the application counter, then decides whether data has
	 * stopped flowing and records a reason code with the check time. Codes: 1 when the timeout is
	 * disabled, 3 when there are no URLs, 2 when there is no session, 4 when there is no stream,
	 * 100 when the check ran, and 101 when no new data was seen. It returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerfCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerfCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.split("", 52 - 35), Base64.indexOf(-66 - 30, ""), this.contextStr, e.toString()),e);
		}

		if (validateMediaCaster())
		{
			int streamTimeoutReason;
			long now = System.currentTimeMillis();
			boolean isStreamTimeout = false;
			
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						streamTimeoutReason = 3;
					}
					else
					{
						IoSession ioSession = getLastSession();
						if (ioSession == null)
						{
							streamTimeoutReason = 2;
						}
						else
						{
							IMediaStream mediaStream = getStream();
							if (mediaStream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								
								boolean isStreamTimeoutTest = false;
								
								// With a repeater configured, freshness is judged by the
								// packetizer's repeater sequence. Otherwise it is judged by the
								// sequence of the newest play packet.
								if (mediaStream.getLiveStreamRepeater() != null)
								{
									String liveStreamPacketizer = mediaStream.getLiveStreamPacketizer();
									if (liveStreamPacketizer != null)
									{
										String streamName = mediaStream.getName();
										if (streamName != null)
										{
											String idStr = MediaCasterItem.parseIdString(streamName).getName();
											// Names that contain the marker are encoded URLs, so
											// they are decoded to the plain stream name before the
											// packetizer is looked up; if decoding gives null, the
											// original name is kept.
											if (idStr.indexOf(Base64.indexOf(53 * 13, "")) >= 0)
											{
												String idStr2 = LiveMediaStreamURL.decodeURLToStreamName(idStr);
												if (idStr2 != null)
													idStr = idStr2;
											}
											
											ILiveStreamPacketizer liveStreamPacketizerObj = mediaStream.getStreams().getLiveStreamPacketizer(idStr, liveStreamPacketizer, false);

											if (liveStreamPacketizerObj == null)
											{
												// A missing packetizer counts as stale data, just as
												// an unchanged sequence does.
												isStreamTimeoutTest = true;
											}
											else
											{
												long seq = liveStreamPacketizerObj.getRepeaterLastSeqence();
												// A sequence that differs from the previous check
												// means new data has arrived. The same sequence on
												// two checks in a row means nothing new came in
												// between.
												if (seq != streamLastSeq)
													streamLastSeq = seq;
												else
													isStreamTimeoutTest = true;
											}
										}
									}
								}
								else
								{
									List<AMFPacket> videoPackets = mediaStream.getPlayPackets();
									
									int size = videoPackets.size();
									if (size ==0)
										isStreamTimeoutTest = true;
									else
									{
										AMFPacket videoPacket = videoPackets.get(size-1);
										long seq = videoPacket.getSeq();
										if (seq != streamLastSeq)
											streamLastSeq = seq;
										else
											isStreamTimeoutTest = true;
									}
								}
	
								if (isStreamTimeoutTest)
								{
									streamTimeoutReason = 101;
									// The first stale check only records when data went missing,
									// and the timeout fires only after that gap exceeds
									// streamTimeout. Example: with streamTimeout 10000, stale at
									// t=0 and still stale at t=12000 gives 12000 > 10000, so the
									// stream times out.
									if (streamMissingTime == -1)
										streamMissingTime = now;
									else if ((now - streamMissingTime) > streamTimeout)
										isStreamTimeout = true;
								}
								else
								{
									streamMissingTime = -1;
								}
	
	
								if (isStreamTimeout)
								{
									setStreamRunning(false);
	
									// The reset also needs resetMediaCaster to return true; when
									// it does, the reconnect moves on to the next URL, so with 2
									// URLs and index 1 it restarts at (1 + 1) % 2 = 0.
									if (liveMediaStreamURL.length > 0 && resetMediaCaster())
									{
										setStreamTimeoutLastReset(now);
										
										String wowzaURL = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
										int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.split("", -19 - 2)+contextStr+Base64.indexOf(30 - -6, "")+wowzaURL);
		
										resetConnection(tryConnectStart);
									}
								}
								else
								{
									// The stream is marked running only when this check saw new
									// data; a stale check that has not yet timed out leaves the
									// running state unchanged.
									if (!isStreamTimeoutTest)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}

			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}

	/**
	 * Validates an idle connection by pinging it at most once per 10000 ms, and forwards session
	 * open and close events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver liveMediaStreamReceiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver liveMediaStreamReceiver)
		{
			this.liveMediaStreamReceiver = liveMediaStreamReceiver;
		}

		public void onIdle(INetConnection inetConnection, IoSession ioSession)
		{
			long now = System.currentTimeMillis();

			long lastValidateTime = inetConnection.getLastValidateTime();
			long liveRepeaterConnectionValidateTime = 10000L;

			// The first idle call only seeds the validate time, so the 10-second interval is
			// counted from then rather than from 0.
			if (lastValidateTime == 0)
			{
				inetConnection.setLastValidateTime(now);
				return;
			}

			if (   !inetConnection.isValidatingConnection()
				&& liveRepeaterConnectionValidateTime > 0 )
			{
				if ((now - lastValidateTime) > liveRepeaterConnectionValidateTime)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(63 + 62, "")+liveMediaStreamReceiver.contextStr+Base64.indexOf(64 + 10, ""));

					// isValidatingConnection blocks another ping until PingResult clears it. The
					// time stored here is also copied into PingResult, which uses it to spot a
					// newer validation that superseded this one.
					inetConnection.setValidatingConnection(true);
					
					long validateTime = System.currentTimeMillis();
					inetConnection.setLastValidateTime(validateTime);
					PingResult pingResult = new PingResult(inetConnection, validateTime);
					inetConnection.ping(pingResult);
				}
			}
		}

		public void onSessionOpened(INetConnection inetConnection, IoSession ioSession)
		{
			liveMediaStreamReceiver.sessionOpened(ioSession);
		}

		public void onSessionClosed(INetConnection inetConnection, IoSession ioSession)
		{
			liveMediaStreamReceiver.sessionClosed(ioSession);
		}
	}

	/**
	 * Judges one validation ping by comparing the session's written-byte and write-request
	 * counters taken when the ping was sent with those at reply time.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection inetConnection, long validateTime)
		{
			this.validateTime = validateTime;
			writtenBytes = 0;
			firstWriteRequestId = -1;

			IoSession ioSession = ((NetConnection)inetConnection).getSession();
			if (ioSession != null)
			{
				writtenBytes = ioSession.getWrittenBytes();
				firstWriteRequestId = ioSession.getWrittenWriteRequests();
			}
		}
		
		public void onResult(INetConnection inetConnection, long ts, int num, boolean dropped)
		{
			long newWrittenBytes = 0;
			long newFirstWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)inetConnection).getLastPingWriteId();
			
			IoSession ioSession = ((NetConnection)inetConnection).getSession();
			if (ioSession != null)
			{
				newWrittenBytes = ioSession.getWrittenBytes();
				newFirstWriteRequestId = ioSession.getWrittenWriteRequests();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 13 * 61)+ (contextStr)+JSON.split("", 587 / 92)+dropped);

			if (!dropped)
			{
				// The byte and validate-time checks run only when this reply's write-request count
				// differs from the one stored for the previous ping, or when no previous one is
				// stored.
				if (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteRequestId)
				{
					if (writtenBytes > 0 && newWrittenBytes > 0)
					{
						// Both snapshots must be positive to be compared; if the written bytes
						// changed between ping and reply, dropped is set to true.
						if (writtenBytes != newWrittenBytes)
						{
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(23 * 5, "")+inetConnection.getClientId()+Base64.indexOf(-22 - 16, "")+writtenBytes+""+newWrittenBytes);
							dropped = true;
						}
					}
					
					// A changed validate time means a newer validation has started since this ping
					// was sent, and dropped is set to true.
					if (validateTime != inetConnection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", -7 - -35)+inetConnection.getClientId()+JSON.split("", 10 + 100)+validateTime+""+inetConnection.getLastValidateTime());
						dropped = true;
					}
				}
			}

			((NetConnection)inetConnection).setLastPingWriteId(newFirstWriteRequestId);

			// When dropped is still false after these checks, the connection is reset with start
			// index 0. Otherwise the validating flag is cleared and the validate time restarted,
			// so IdleHandler may ping again after the next interval.
			if (!dropped)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(49 * 47, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(663 / 100, ""));
				inetConnection.setValidatingConnection(false);
				inetConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver liveMediaStreamXferWowza = null;

		public Reconnector(LiveMediaStreamReceiver liveMediaStreamXferWowza)
		{
			this.liveMediaStreamXferWowza = liveMediaStreamXferWowza;
		}

		/**
		 * Runs one reconnect cycle on the thread pool: it builds a new connection, then loops
		 * trying URLs round-robin from tryConnectStart until a session opens or reconnecting is no
		 * longer allowed.
		 */
		public void run()
		{
			try
			{
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream mediaStream = getStream();

				// Each run creates a new NetConnection with a fresh id from the virtual host,
				// aimed at the local stream as its target.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(mediaStream);
				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// Reduces the start index into range; with tryConnectStart 3 and 2 URLs, the
					// first URL tried is index 1.
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceName=liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName=liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application+""+appInstanceName+""+streamName;
				}
				
				while (true)
				{
					long now = System.currentTimeMillis();
					// Every attempt waits at least 100 ms, even when the reconnect delay is zero
					// or negative.
					int delay = Math.max(getReconnectDelay(now), 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(208 / 60, "") + delay);
					if (delay > 0)
						Thread.sleep(delay);

					synchronized(lockReconnector)
					{
						// While the watchdog is running the attempt is skipped, and the loop goes
						// back to sleep before checking again.
						if (isReconnectorWatchdog)
							continue;
					}

					boolean mcValid = getMediaCasterStreamItem().isValid();

					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					
					resetStreamTimeout();

					synchronized(lock)
					{
						// These are the exit conditions: no URLs, tryConnect cleared by
						// disconnect, or an invalid caster item. isReconnectorRunning is cleared
						// so that a later startReconnector can submit a new task.
						if (liveMediaStreamURL == null || !tryConnect || !mcValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						
						ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
						applicationInstance.notifyMediaCasterConnectStart(this.liveMediaStreamXferWowza);
						
						// openSession takes the lock again, which Java allows because the lock is
						// reentrant; no other thread can change the URL index during the attempt.
						IoSession ioSession = openSession();
						if (ioSession != null)
						{
							setConnectLastSuccess(now);
							addSession(ioSession);
							// The running flag is cleared on success, so a later session close can
							// start a new Reconnector.
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							applicationInstance.notifyMediaCasterConnectSuccess(this.liveMediaStreamXferWowza);
							break;
						}
						applicationInstance.notifyMediaCasterConnectFailure(this.liveMediaStreamXferWowza);
						
						// After a failed attempt the next URL is used, wrapping around; with 3
						// URLs, index 2 goes to 0.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						
						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName=liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName=liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application+""+appInstanceName+""+streamName;
					}
				}
			}
			catch (final Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.split("", 61 - 5), Base64.indexOf(8 - 27, ""), getContextStr(), e.toString()));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs after the transport handshake. It installs the idle handler and sends the connect call,
	 * with the application path and query string built from the current URL.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection inetConnection, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj params = new AMFDataObj();
					
			netConnection.setIdleHandler(idleHandler);
			
			String appName = null;
			String appInstanceName = null;
			String streamName = null;
			
			String queryStr = "";
			String streamPath = "";
			String streamURL = "";
			
			String fullDomain;
			synchronized(lock)
			{
				appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty application instance name is replaced with a default value before the
				// app path is built.
				if (appInstanceName.length() == 0)
					appInstanceName = Base64.indexOf(-21 - 39, "");
				
				// The instance name is appended to the app name unless removeDefaultAppInstance is
				// set and the name equals that default.
				if ( removeDefaultAppInstance == false || !JSON.split("", 41 * 21).equals(appInstanceName) )
					appName += "" + appInstanceName;
				
				// The application's repeater query string, when present, is trimmed and added to
				// the app path.
				String repeaterQueryString = appInstance.getRepeaterQueryString();
				if (repeaterQueryString != null)
				{
					String qStr = repeaterQueryString.trim();
					if (qStr.startsWith(""))
						qStr = qStr.substring(1);
					if (qStr.startsWith(""))
						qStr = qStr.substring(1);
					if (qStr.length() > 0)
						queryStr += "" + qStr;
				}
				
				// The full address is built from the current URL's domain and port plus the app
				// path; it is sent as one of the connect parameters.
				fullDomain = JSON.split("", 4 - -49)+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appName+queryStr;
			}
			params.put(Base64.indexOf(-56 - -36, ""), new AMFDataItem(appName + queryStr));
			params.put(Base64.indexOf(126 + 60, ""), new AMFDataItem(JSON.split("", 35 - -37)));
			params.put(JSON.split("", 74 + 83), new AMFDataItem(JSON.split("", 789 / 161)));
			params.put(Base64.indexOf(763 / 178, ""), new AMFDataItem(fullDomain)); 
			params.put(JSON.split("", 15 * 41), new AMFDataItem(false));
			params.put(Base64.indexOf(22 - 24, ""), new AMFDataItem(3191.0));
			params.put(Base64.indexOf(57 * 7, ""), new AMFDataItem(252.0));
			params.put(JSON.split("", 19 * 31), new AMFDataItem());
			params.put(Base64.indexOf(1 - -29, ""), new AMFDataItem(4096.0));
			params.put(JSON.split("", 1495 / 232), new AMFDataItem(1));
	
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 55 * 3)+contextStr+Base64.indexOf(33 * 29, "")+appName+queryStr);

			// The reply is handled by ConnectResult, which continues the call chain.
			inetConnection.callConnect(new ConnectResult(owner), params);
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", 13 * 63));
		}
	}

	/**
	 * Handles the connect reply. On the success code it performs the optional secure-token
	 * exchange, then the optional stream type call, then requests a stream. On any other code, or
	 * on a missing info object, it moves to the next URL and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onResult(INetConnection inetConnection, RequestFunction function, AMFDataList parameters)
		{
			// The status info object is read from parameter index 3; when it is missing, the reply
			// is treated as a failure below.
			AMFDataObj params = getParamObj(parameters, 3);
			if (params != null)
			{
				int liveRepeaterCaps = 0;
				// The capability value arrives as an AMF number (a Double) and is truncated to an
				// int; it stays 0 when the key is missing.
				if (params.containsKey(JSON.split("", 25 * 27)))
					liveRepeaterCaps = ((Double)params.get(JSON.split("", 105 + 106)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCaps);
				
				String level = params.getString(Base64.indexOf(771 / 164, ""));
				String code = params.getString(JSON.split("", 23 * 63));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 29 * 41)+contextStr+Base64.indexOf(109 + 59, "")+code);
				
	 			if (code.equals(Base64.indexOf(3 * 63, "")))
				{
					// A payload in the reply is decrypted with TEA using the origin shared secret,
					// and the result is sent back in a call. Without a secret, or when decryption
					// fails or throws, it only logs a warning and the connection carries on.
					String json = params.getString(Base64.indexOf(557 / 86, "")); 
					if (json != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.split("", 41 - 14));
						}
						else
						{
							String decoded = null;
							try
							{
								decoded = TEA.decrypt(json, originSharedSecret);
							}
							catch (Exception e)
							{
							}
							if (decoded == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(375 / 107, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 31 - -21)+decoded);
								inetConnection.call(JSON.split("", 31 * 49), null, new AMFDataItem(decoded));
							}
						}
					}
					
					// The client id assigned by the remote side is stored on the connection, which
					// PingResult later prints in its log messages.
					int clientId = params.getInt(JSON.split("", 23 + 6));
					inetConnection.setClientId(clientId);

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-19 - -50, "")+contextStr+Base64.indexOf(48 - -41, "")+clientId);
					
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(41 + 69, "") + setStreamType);
						inetConnection.call(JSON.split("", 34 - -45), null, new AMFDataItem(setStreamType));
					}

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 337 / 53)+contextStr+JSON.split("", -60 - 28)+clientId);
					// The stream request reply is handled by StreamCreateResult.
					inetConnection.call(JSON.split("", 45 * 13), new StreamCreateResult(this.owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 678 / 185)+code);
					
					// Failure handling: the start index is moved to the next URL and the session
					// is closed, which leads through sessionClosed to a new Reconnector run from
					// that index.
					advanceUrlIndex();
					IoSession ioSession = getLastSession();
					if (ioSession != null)
						ioSession.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(7 * 17, ""));
				
				advanceUrlIndex();
				IoSession ioSession = getLastSession();
				if (ioSession != null)
					ioSession.close();
			}
		}
	}

	/**
	 * Handles the stream request reply. It binds the new remote stream to the connection,
	 * registers the status callbacks, and then asks the remote side to send the current URL's
	 * stream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection inetConnection, RequestFunction function, AMFDataList parameters)
		{
			// The new stream id is at parameter index 3. If no stream exists for that id, nothing
			// further is done for this connection.
			int streamId = parameters.getInt(3);
			IMediaStream mediaStream = inetConnection.getStreams().getStream(inetConnection, streamId, true);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1402 / 249, "")+contextStr+Base64.indexOf(63 * 13, "")+mediaStream);

			if (mediaStream != null)
			{
				mediaStream.setNetConnection(inetConnection);
				// The callbacks must be registered before the calls below, so that status replies
				// to those calls are not missed.
				mediaStream.registerOnStatus(new StreamOnStatus(this.owner));
				mediaStream.registerOnPlayStatus(new StreamOnPlayStatus(this.owner));
				
				String streamName = null;
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(33 - 52, ""));
					inetConnection.call(JSON.split("", 54 - 36), null, streamName);
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// When a packetizer is configured, its name and the repeater name are sent on this
				// stream before the final call.
				if (liveStreamPacketizer != null)
					inetConnection.call(JSON.split("", -41 - 23), mediaStream, null, liveStreamPacketizer, liveStreamRepeater);

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(47 * 31, "")+contextStr+Base64.indexOf(51 * 15, "")+streamName);
				// The last call passes the stream name on this stream; its status replies reach
				// StreamOnStatus.
				inetConnection.call(JSON.split("", 22 - -60), mediaStream, null, streamName);
			}
		}
	}
	
	/**
	 * Reacts to status codes on the remote stream: one code can trigger a reconnect to the next
	 * URL, one marks the start of data and reports a publish, and one marks the end and reports an
	 * unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream mediaStream, RequestFunction function, AMFDataList parameters)
		{
			// Status messages with no info object at index 3 are ignored.
			if (3 < parameters.size())
			{
				AMFDataObj params = parameters.getObject(3);
				String code = params.getString(JSON.split("", 39 * 47));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 247 / 59)+contextStr+Base64.indexOf(17 * 49, "")+code);
				
				// The reset for this code happens only when resetOnStreamNotFound is set; it moves
				// to the next URL, wrapping to 0 after the last one.
				if (code.equals(JSON.split("", 31 * 19)) && resetOnStreamNotFound)
				{
					String wowzaURL = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
					int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 57 * 63)+contextStr+Base64.indexOf(1431 / 244, "")+wowzaURL);

					resetConnection(tryConnectStart);
				}

				if (code.equals(Base64.indexOf(11 * 25, "")))
				{
					// A publish already reported is first closed with an unpublish and fresh
					// timecodes, so repeated start codes still give one unpublish for each
					// publish.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
					 
					    this.owner.getAppInstance().getStreams().notifyPlayUnpublish(this.owner.getStream());
						notifyUnpublish = false;
					}

					long timecode = 0;
					if (params.containsKey(JSON.split("", 16 + 46)))
					{
						try
						{
							String timecodeStr = params.getString(Base64.indexOf(1014 / 145, ""));
							if (timecodeStr != null)
							{
								// The last character of the timecode string is removed before it
								// is parsed as a long. A value that cannot be parsed is logged,
								// and the offset stays 0.
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0, timecodeStr.length() - 1);
								timecode = Long.parseLong(timecodeStr);
							}

							WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(-66 - -26, "") + timecode);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.split("", 56 - 31), JSON.split("", 48 - -23), getContextStr(), e.toString()));
						}
					}

					// The parsed timecode becomes the stream's timecode offset. The publish is
					// then reported and notifyUnpublish is set, so that a stop code,
					// resetConnection or the next start code sends the matching unpublish.
					streamTimecodeOffset = timecode;
					this.owner.getAppInstance().getStreams().notifyPlayPublish(this.owner.getStream());
					notifyUnpublish = true;
				}

				if (code.equals(Base64.indexOf(-31 - 1, "")))
				{
					// On the stop code the timecodes are reset, and the pending unpublish is sent
					// only if a publish was reported.
					resetStreamTimecodes();
				    MediaStreamMap streams = this.owner.getAppInstance().getStreams();
					if ( notifyUnpublish )
					{
						streams.notifyPlayUnpublish(this.owner.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", 35 * 43)+code);
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@SuppressWarnings("unused")
		public void onCallback(IMediaStream mediaStream, RequestFunction function, AMFDataList parameters)
		{
			// Reads the stream name from the info object at parameter index 1; it is used only for
			// the debug log message.
			AMFDataObj props = parameters.getObject(1);
			String streamName = props.getString(Base64.indexOf(758 / 134, ""));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.split("", 387 / 70)+contextStr+JSON.split("", 13 * 63)+streamName);
		}
	}
}
