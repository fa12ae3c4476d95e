/*
 * Pulls an HTTP/ICY audio stream from a remote server and republishes it as a live stream inside
 * an application instance. init reads settings, creates and publishes a clientless live stream,
 * then resolveSource turns the stream alias into a URL and schedules a Reconnector on the vhost
 * thread pool, which opens the connection through the vhost's MediaCasterConnection. Received
 * bytes reach onData, are fed to a ShoutCastDecoder, and come back through FrameReceiver, which
 * derives timecodes from sample counts and writes AAC, MP3 and metadata packets into the stream.
 * The `lock` monitor guards URL, session, decoder and metadata state, while `reconnectLock` guards
 * the reconnect and watchdog flags so that at most one Reconnector is pending and it holds off
 * while a watchdog pass runs. doWatchdog watches the play packet sequence and forces a reconnect
 * once the stream has stalled for longer than streamTimeout.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class<ShoutCastReceiver> loggerClass = ShoutCastReceiver.class; //$NON-NLS-1$
	/**
	 * Keeps the low 40 bits of the wall clock in milliseconds when timecodes follow the system
	 * clock; 2^40 ms is roughly 34.8 years, and 2^40 times a 48000 Hz rate is about 5.3e16, so the
	 * sample-count arithmetic stays well inside a long.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xFFFFFFFFFFL;
	
	/**
	 * Built lazily by onData and set to null by openConnection, so each new connection starts with
	 * a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the per-stream timecode and format state; resetStream drops it, and a new one is
	 * created when onData next builds a decoder.
	 */
	private FrameReceiver frameReceiver = null;
	
	/**
	 * Parsed source URL from resolveSource; openConnection prefers redirectUrl when doRedirect has
	 * set one, and disconnectStream clears both.
	 */
	private ShoutCastURL url = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Whether a source is still wanted; sessionClosed, resetConnection and the Reconnector loop
	 * only reconnect while it is true.
	 */
	private boolean hasUrl = false;
	/**
	 * Set by scheduleReconnect and cleared only by Reconnector when its loop ends, so repeated
	 * reconnect requests while one is pending are dropped.
	 */
	private boolean reconnectScheduled = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	/**
	 * Atomic so MetaDataProvider can read the header packet before it takes `lock`.
	 */
	private AtomicReference<AMFPacket> headerMetaDataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Timed metadata packets kept for players that join later; onStreamStart stops at the first
	 * packet later than the join time, so entries must be appended in timecode order.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = Base64.indexOf(101+113, "");
	/**
	 * When greater than 1, this many MP3 frames are joined into one audio packet by PacketBuffer.
	 */
	private int mp3GroupCount = 4;
	private int aacGroupCount = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * Gates both the listener-independent metadata packets and the header packet built by
	 * FrameReceiver.
	 */
	private boolean sendOnMetaDataEvents = true;
	/**
	 * When true the first frame takes the masked wall-clock time as its timecode instead of 0.
	 */
	private boolean setTimecodesBasedOnSystemClock = false;
	/**
	 * Passed to the session handler on every connect; init lets a property override the default.
	 */
	private boolean icyMetaData = true;
	
	public ShoutCastReceiver()
	{
		super();

		this.mediaCasterType = 2;
		// One session handler serves every connection; openConnection only updates its ICY flag,
		// path and authority before each connect.
		this.sessionHandler = new ShoutCastSessionHandler(this, this);

	    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
    	logger.debug(Base64.indexOf(339/54, "")); //$NON-NLS-1$
	}

	/**
	 * Order matters: super.init must run first so getProperties and the stream type are available,
	 * and the stream must be set before resolveSource because scheduleReconnect and openConnection
	 * reach the vhost through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String mediaCasterStreamID, String ext)
	{
		super.init(mediaCasterStreamItem, mediaCaster, appInstance, mediaCasterStreamID, ext);

		// Settings from the caster properties become the defaults; resolveSource may later apply
		// settings from a JSON source over them.
		ShoutCastStreamContext ctx = new ShoutCastStreamContext();
		ctx.loadSettings(this.getProperties());
		applySettings(ctx);

		icyMetaData = getProperties().getPropertyBoolean(JSON.split("", 17 * 23), icyMetaData); 
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// Creates a clientless stream at the next free index; disconnectStream removes it again by
		// its source ID.
		int srcID = streamMap.getNextStreamIndex();
		IMediaStream liveStream = streamMap.getStreamClientless(srcID, mediaCaster.getStreamType());
		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(null, liveStream, JSON.split("", -28-22), "", 200, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		String streamID = mediaCaster.idStringToName(mediaCasterStreamID);
		
	    // The stream is never recorded, and the append flag is kept from what the new stream
	    // already reports.
	    boolean isRecord = false;
	    boolean isAppend = liveStream.isAppend();
	    
		liveStream.setOpen(true);
		liveStream.setPlay(false);
		liveStream.setRecord(isRecord);
		liveStream.setAppend(isAppend);
		liveStream.setName(mediaCasterStreamID);
		liveStream.setExt(ext);
		liveStream.setQueryStr(""); //$NON-NLS-1$
		// Lets players that join mid-stream receive the stored header and latest timed metadata
		// through onStreamStart.
		liveStream.setMetaDataProvider(new MetaDataProvider());
		
		streamMap.notifyPlayPublish(liveStream);
		liveStream.startPublishing();
	    
		// Stores the vhost, application and instance names as global log values before the publish
		// log entry is written.
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -9-(-40)), appInstance.getVHost().getName()); //$NON-NLS-1$ //$NON-NLS-2$
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(27*33, ""), appInstance.getApplication().getName()); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-38-14, ""), appInstance.getName()); //$NON-NLS-1$
	    
		logger = WMSLoggerFactory.getLogger(ModuleCore.class);
		logger.info(null, liveStream, JSON.split("", 45*19), "", 200, mediaCasterStreamID); //$NON-NLS-1$ //$NON-NLS-2$
		liveStream.notifyActionPublish(mediaCasterStreamID, isRecord, isAppend);
		
		this.setStream(liveStream);

	    logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
    	logger.info(Base64.indexOf(-38-34, "") + mp3GroupCount); //$NON-NLS-1$

    	
		// Resolves the URL and, when one parses, schedules the first connection attempt.
		resolveSource(streamID);
	}
	
	/**
	 * Each setting is read with the receiver's current value as its fallback, so the timeout and
	 * reconnect wait go through the base-class setters.
	 */
	private final void applySettings(ShoutCastStreamContext ctx)
	{
		this.setCharacterEncoding(ctx.characterEncoding.get(this.getCharacterEncoding()));
		this.mp3GroupCount = ctx.mp3GroupCount.get(this.mp3GroupCount);
		this.aacGroupCount = ctx.aacGroupCount.get(this.aacGroupCount);
		this.setTimecodesBasedOnSystemClock = ctx.setTimecodesBasedOnSystemClock.get(this.setTimecodesBasedOnSystemClock);
		this.setStreamTimeout(ctx.streamTimeout.get(this.streamTimeout));
		this.setReconnectWaitTime(ctx.reconectWaitTime.get(this.reconnectWaitTime)); 
	}
	
	/**
	 * Returns null when no URL is set or the connect throws; Reconnector treats null as a failed
	 * attempt and tries again after its delay.
	 */
	private final IoSession openConnection()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			// A redirect, once recorded by doRedirect, replaces the original URL for every
			// following connect until disconnectStream clears it.
			ShoutCastURL newUrl = redirectUrl == null ? url : redirectUrl;
			
		    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
	    	logger.info(Base64.indexOf(62-(-51), "") + newUrl.toString()); //$NON-NLS-1$

			// Metadata from a previous connection is dropped so late joiners are not given stale
			// titles.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(newUrl.getPathWithQuery());
			sessionHandler.setAuthority(newUrl.getAuthority());
			
			// Forces onData to build a new decoder for the new byte stream, so no partial frame
			// carries over from the old connection.
			decoder = null;
			
			// The connect timeout comes from the media caster definition, not from the stream
			// settings.
			int timeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
	        try
	        {
	            session = mediaCasterConnection.connect(sessionHandler, newUrl.getIp(), newUrl.getPort(), timeout);
	
	        }
	        catch (Exception e)
	        {
		        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
		        wlogger.error(String.format(JSON.split("", -5 - (-39)), Base64.indexOf(21 - 17, ""), contextStr, e.toString())); //$NON-NLS-1$
	        }
	        
	        return session;
		}
	}

	private final ShoutCastURL parseUrl(String urlString)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String userInfo = null;
		
		try
		{
			URI uri = new URI(urlString); 
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
			
			String authority = uri.getAuthority();
			if (authority != null)
			{
				int separatorIndex = authority.indexOf("");
				if (separatorIndex >= 0)
					userInfo = authority.substring(0, separatorIndex);
			}
		}
		catch (Exception e) 
		{
	        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
	        wlogger.error(String.format(JSON.split("", 1448/235), Base64.indexOf(23+71, ""), contextStr, urlString, e.toString())); //$NON-NLS-1$
			host = null;
		}
		
		if (port == -1)
			port = 80; // default to port 80 for http
		
		if (path == null)
			path = ""; //$NON-NLS-1$
		else if (path.length() == 0)
			path = ""; //$NON-NLS-1$
	    
	    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
    	logger.debug(Base64.indexOf(50+26, "") + urlString + JSON.split("", -57-60) + host + JSON.split("", 104-55) + port + Base64.indexOf(296/45, "") + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
	    // The query is attached only when present, so the path sent on connect carries no empty
	    // query part.
	    if (host != null)
	    {
	    	ShoutCastURL url = new ShoutCastURL(host, port, path, userInfo);
	    	
	    	if (query != null)
	    		url.setQuery(query);
	    	
	    	return url;
	    }
	    else
			return null;
	}

	/**
	 * The flag is tested and set under reconnectLock, while the task is submitted outside it so
	 * the thread pool never runs while that lock is held.
	 */
	private final void scheduleReconnect()
	{
		boolean newSchedile = false;
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				newSchedile = true;
			}
		}

		// The Reconnector runs on the vhost thread pool, which is reached through the current
		// stream, so the stream must already be set.
		if (newSchedile)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Returns true only when a URL was parsed, and only then schedules a reconnect; a value that
	 * does not parse clears hasUrl.
	 */
	private final boolean resolveSource(String mediaCasterStreamName)
	{
		boolean isSourceReady = false;
		String srcVal = null;
		synchronized(lock)
		{
			String oldStreamName = mediaCasterStreamName;
			
			// The application instance maps the stream name to its source, which may be a plain
			// URL or a JSON description.
			srcVal = ((ApplicationInstance) appInstance).internalResolveStreamAlias(mediaCasterStreamName, this);
	 
			if (srcVal.trim().startsWith("")) //$NON-NLS-1$
			{
				// On this branch the value is parsed as JSON, the URI is taken from it and its
				// settings are applied over the current ones; a missing URI or a parse failure is
				// logged and leaves srcVal null or unchanged.
				try
				{
					String oldSrcVal = srcVal;
					JSON json = new JSON(srcVal);
					srcVal = ShoutCastStreamContext.getURI(json);
	
					if (srcVal == null)
					{
				        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
				        wlogger.error(String.format(JSON.split("", -14 - (-27)), Base64.indexOf(271/55, ""), contextStr, oldSrcVal)); //$NON-NLS-1$
					}
					else
					{
						ShoutCastStreamContext ctx = new ShoutCastStreamContext();
						ctx.loadSettings(json);
						applySettings(ctx);
					}				
				}
				catch (Exception e)
				{
			        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
			        wlogger.error(String.format(Base64.indexOf(11*11, ""), JSON.split("", 7 + 50), contextStr, e.toString())); //$NON-NLS-1$
				}
			}

			// A null value here logs a warning and sets hasUrl to true without parsing a URL or
			// scheduling a connection.
			if (srcVal != null)
			{
				url = parseUrl(srcVal);
				if (url != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			    	logger.debug(Base64.indexOf(-7-59, "") + srcVal + "" + url.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					hasUrl = true;
					isSourceReady = true;
					scheduleReconnect();
				}
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			    	logger.debug(Base64.indexOf(3-29, "") ); //$NON-NLS-1$
					hasUrl = false;
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		    	logger.warn(Base64.indexOf(25*15, "") + oldStreamName); //$NON-NLS-1$
				hasUrl = true;
			}
		}
			
		return isSourceReady;
	}
	
	/**
	 * Tears down both the connection and the published stream; url and hasUrl are cleared first so
	 * that the Reconnector loop exits and sessionClosed does not reconnect.
	 */
	private final void disconnectStream()
	{
		synchronized(lock)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
	    	logger.debug(Base64.indexOf(-45-43, "") + url); //$NON-NLS-1$
			
			url = null;
			redirectUrl = null;
			hasUrl = false;
			setStreamRunning(false);

			IoSession session = getLastSession();
			
			// The session is removed before it is closed, so the sessionClosed callback no longer
			// sees it as current and schedules no reconnect.
			if (session != null)
			{
				removeSession(session);
		    	logger.debug(Base64.indexOf(1165/241, "")); //$NON-NLS-1$
				session.close();
			}
				
			IMediaStream stream = this.getStream();
			if (stream == null)
				return;
			
			MediaStreamMap streamMap = getAppInstance().getStreams();
			int srcID = getStream().getSrc();
	
			try
			{
				IApplicationInstance appInstance = getAppInstance();
		        if (appInstance != null)
		        {
			        WMSLoggerFactory.putGlobalLogValue(JSON.split("", 58-18), appInstance.getVHost().getName()); //$NON-NLS-1$
			        WMSLoggerFactory.putGlobalLogValue(JSON.split("", 94+33), appInstance.getApplication().getName()); //$NON-NLS-1$
			        WMSLoggerFactory.putGlobalLogValue(JSON.split("", 13*3), appInstance.getName()); //$NON-NLS-1$
		        }
		        
				logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				logger.info(null, stream, Base64.indexOf(37*45, ""), "", 200, stream.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				
				// Closes, publishes, stops publishing and notifies unpublish in that order; an
				// exception is only logged, so the stream is still removed below.
				stream.close();
				stream.publish();
				stream.stopPublishing();
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
			}
			catch (Exception e)
			{
		        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
		        wlogger.error(String.format(JSON.split("", 7*33), Base64.indexOf(101-22, ""), contextStr, e.toString())); //$NON-NLS-1$
			}
			
			// Frees the stream index taken in init and detaches the stream so that later frames
			// are dropped by the null checks.
			streamMap.removeStream(srcID);
			
			this.setStream(null);
		}
	}
	
	/**
	 * Every chunk is decoded under `lock`, so frame callbacks into FrameReceiver never interleave
	 * with reconnect or teardown code.
	 */
	public void onData(ByteBuffer buf)
	{
		synchronized(lock)
		{
			// A null decoder means a new connection, or the first data; the frame receiver is kept
			// unless resetStream has dropped it.
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			int size = buf.limit();
			byte[] buffer = null;
			// array() fails for buffers without an accessible backing array; that case copies
			// limit() bytes instead.
			try
			{
				buffer = buf.array();
			}
			catch (Exception e) {}
			
			if (buffer == null)
			{
				buffer = new byte[buf.limit()];
				buf.get(buffer);
			}
			
			// Passes the data to the decoder from index 0 with buf.limit() as its length.
			decoder.addData(buffer, 0, size);
			
			IMediaStream stream = this.getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(size, 1);

	        IApplicationInstance appInstance = this.getAppInstance();
	        if (appInstance != null)
	        	appInstance.getIOPerformanceCounter().incrementMessagesIn(size, 1);
		}
	}
	
	public void sessionOpened(IoSession session)
	{
		
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can restart their timecodes; any other
	 * stream type only logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
				logger.debug(JSON.split("", -18-4)); //$NON-NLS-1$
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
				logger.warn(JSON.split("", 50-40)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The dropped frame receiver is replaced only when a new decoder is built, which happens after
	 * openConnection clears the decoder. The two stall-tracking values are reset so that the
	 * watchdog starts over.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		frameReceiver = null;

		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	/**
	 * A reconnect follows only when the closed session was the current one and a source is still
	 * wanted; teardown paths remove their session first to avoid this.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
	    logger.info(JSON.split("", 298/52)); //$NON-NLS-1$
		
		synchronized(lock)
		{
			boolean active = isCurrentSession(session);
			removeSession(session);
			
        	logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
        	logger.info(Base64.indexOf(-41-55, "") + active + Base64.indexOf(244/66, "") + hasUrl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (active && hasUrl)
			{
				this.scheduleReconnect();
			}
		}
	}

	public void shutdown(boolean isAppShutdown)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
    	logger.debug(JSON.split("", 21-51) + url); //$NON-NLS-1$
    	
    	disconnectStream();
	}

	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		
	}
	
	/**
	 * Closes the current session and, while a source is still wanted, schedules a reconnect
	 * itself, because removing the session first stops sessionClosed from doing so.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			
			IoSession session = getLastSession();
        	WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
        	logger.info(JSON.split("", -28+34) + session); //$NON-NLS-1$
        	
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			if (hasUrl)
			{
	        	scheduleReconnect();
			}
		}
	}
	
	/**
	 * The watchdog's timeout path ends here.
	 */
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
    /**
     * Only records the target, and a string that does not parse stores null so that the original
     * URL is used again; the redirect takes effect at the next openConnection.
     */
    public void doRedirect(String url) 
    {
		synchronized(lock)
		{
			redirectUrl = parseUrl(url);
		}
	    
	    WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
    	logger.info(JSON.split("", 125+7) + redirectUrl); //$NON-NLS-1$
    }

	/**
	 * A pending reconnect skips the check, and watchdogRunning makes a sleeping Reconnector
	 * postpone its attempt until the check ends; the result from doWatchdogInternal is returned
	 * unchanged.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
	
		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e) 
		{
	        WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
	        wlogger.error(String.format(Base64.indexOf(11+70, ""), JSON.split("", 85-1), contextStr, e.toString())); //$NON-NLS-1$
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return ret;
	}

	/**
	 * Detects a stall when the stream has no play packets or the newest packet's sequence is the
	 * same as on the previous pass. For example, with streamTimeout 12000 a stall first seen at
	 * t=1000 sets streamMissingTime; at t=14000 the gap of 13000 exceeds it, so a reset is tried.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;

		int timeoutReason = 0;
		
		boolean reset = false;
		boolean stalled = false;
		long t = System.currentTimeMillis();

		// The reason value records which branch ended the check: 1 for no timeout, 2 for no
		// session, 4 for no stream, 100 for a checked stream and 101 for a stall.
		if (streamTimeout <= 0)
			timeoutReason = 1;
		else
		{
			synchronized(lock)
			{
				if (getLastSession() == null)
					timeoutReason = 2;
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
						timeoutReason = 4;
					else
					{
						timeoutReason = 100;
						
						List<AMFPacket> playPackets = stream.getPlayPackets();
						if (playPackets.size() == 0)
							stalled = true;
						else
						{
							// Sequence numbers of the newest packet are compared between passes;
							// any change counts as progress and stores the new value.
							long seq = playPackets.get(playPackets.size() - 1).getSeq();
							if (seq != streamLastSeq)
								streamLastSeq = seq;
							else
								stalled = true;
						}
						
						if (stalled)
						{
							timeoutReason = 101;
							
							// The first stalled pass only records the time, and any pass that sees
							// progress clears it, so a reset needs an unbroken stall longer than
							// streamTimeout.
							if (streamMissingTime == -1)
								streamMissingTime = t;
							else if ((t - streamMissingTime) > streamTimeout)
								reset = true;
						}
						else
							streamMissingTime = -1;
						
						// resetMediaCaster may refuse, for example by its own limits, in which
						// case the stall keeps counting.
						if (reset)
						{
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(t);
								
								WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
								logger.info(JSON.split("", 51+113) +url + JSON.split("", 25*11)); //$NON-NLS-1$ //$NON-NLS-2$
								forceReset();
							}
						}
						else if (!stalled)
							setStreamRunning(true);
					}
				}
			}
		}

		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(t);

		// Always returns false, whichever branch was taken.
		return false;
	}
    	    
 	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String encoding)
	{
		this.characterEncoding = encoding;
	}
	
	public void addMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(notify);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		boolean success = false;
		synchronized(metaDataListeners)
		{
			success = metaDataListeners.remove(notify);
		}
		
		return success;
	}

	/**
	 * Listeners are copied under the set's lock and called outside it, so a callback may add or
	 * remove listeners without a concurrent modification; the three notify methods below work the
	 * same way.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> map)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onHeaderData(this, map);
	}
	
	public void notifyMetaDataMetaData(Map<String, String> map)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMetaData(this, map);
	}

	public void notifyAACEncodeInfo(int rate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onAACEncodeInfo(this, rate, channels, samplesPerFrame);
	}

	public void notifyMP3EncodeInfo(int rate, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listeners)
			listener.onMP3EncodeInfo(this, rate, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Stored packets are later read by MetaDataProvider.onStreamStart under the same lock.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet) 
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket headerMetaDataPacket) 
	{
		synchronized(lock)
		{
			this.headerMetaDataPacket.set(headerMetaDataPacket);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemTime) {
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemTime;
	}
	
	/**
	 * Supplies the metadata a player needs when it joins the live stream.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Adds the header packet, then the newest timed packet at or before the join timecode.
		 * Packets at 0, 300000 and 700000 ms with a join at 800000 select the 700000 one; pruning
		 * then removes the 0 packet (800000 ms old) and stops at 300000 (500000 ms, within ten
		 * minutes).
		 */
		public void onStreamStart(List metaDataPacketList, long timecode)
		{
			// Read before taking `lock`, which the AtomicReference allows.
			AMFPacket headerPacket = headerMetaDataPacket.get();
			if (headerPacket != null)
				metaDataPacketList.add(headerPacket);

			synchronized(lock)
			{
				AMFPacket metaData = null; 
				long metaDataTimecode = -1;
	
				for (Iterator<AMFPacket> iter = metaDataPackets.iterator(); iter.hasNext();)
				{
					AMFPacket packet = (AMFPacket) iter.next();
					long packetTimecode = packet.getAbsTimecode();
					if (timecode < packetTimecode)
						break;
					
					metaData = packet;
					metaDataTimecode = packetTimecode;
				}
				
				// Pruning runs only when a packet was chosen, and never passes the chosen packet,
				// so it always stays available.
				if (metaData != null)
				{
					metaDataPacketList.add(metaData);
		
					for (Iterator<AMFPacket> iter = metaDataPackets.iterator(); iter.hasNext();)
					{
						AMFPacket packet = (AMFPacket) iter.next();
						long packetTimecode = packet.getAbsTimecode();
						long delta = timecode - packetTimecode;
						// remove items over 10 minutes old
						if (packetTimecode == metaDataTimecode || delta <= (10*60*1000))
							break;
						
						iter.remove();
					}
				}
			}
		}
	}
	
	// pass on stream data to the stream interface
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * firstFrame, timecode and totalSamples are shared by the AAC and MP3 paths; timecode is
		 * the absolute millisecond time of the latest frame.
		 */
		boolean firstFrame = true;
		long timecodeOffset = 0;
		long totalSamples = 0;
		long timecode = 0;

		int reserved = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0L;
		
		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0L;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}
		
		/**
		 * Converts a cumulative sample count, so rounding does not add up; 1152 samples at 44100
		 * Hz gives 1152000/44100 = 26 ms by integer division.
		 */
		private final long samplesToMillis(long sampleCount, int sampleRate)
		{
			long tcMillis = (sampleCount * 1000L) / sampleRate;
			return tcMillis;
		}

		/**
		 * Builds an AMF data list holding the event name followed by a mixed array of the map
		 * entries, in a packet of type 0x12.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> map, String name, int streamId)
		{
			AMFDataList dataReset = new AMFDataList();
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			
			WMSLogger l = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				l = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
	        if (l != null)
	        	l.debug(Base64.indexOf(46-41, "")); //$NON-NLS-1$
			
			for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();)
			{
				String key = iter.next();
				String val = map.get(key);
				
		        if (l != null)
		        	l.debug(JSON.split("", 301/50) + key + Base64.indexOf(15*27, "") + val); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$				
		        
				// Four keys are converted to numbers; a value that fails Integer.parseInt is
				// stored as 0, and every other key is stored as a string.
				if (key.equals(JSON.split("", -64-32)))
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(val);
					}
					catch (Exception e) {}
					mixedArray.put(key, new AMFDataItem((double)i));
				}
				else if (key.equals(Base64.indexOf(274/57, "")))
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(val);
					}
					catch (Exception e) {}
					mixedArray.put(key, new AMFDataItem((double)i));
				}
				else if (key.equals(Base64.indexOf(42-27, "")))
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(val);
					}
					catch (Exception e) {}
					mixedArray.put(key, new AMFDataItem((double)i));
				}
				else if (key.equals(JSON.split("", 109-82)))
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(val);
					}
					catch (Exception e) {}
					mixedArray.put(key, new AMFDataItem((double)i));
				}
				else
				{
					mixedArray.put(key, new AMFDataItem(val));
				}
			}
			
			dataReset.add(new AMFDataItem(name));
			dataReset.add(mixedArray);
			
			byte[] inBytes = dataReset.serialize();
			int inLen = inBytes.length;
			
			// The type and size are fixed from the serialized bytes before they are copied into
			// the packet.
			AMFPacket packet = new AMFPacket(0x12, streamId, inLen);
			packet.addData(inBytes, 0, inLen);
			
			return packet;
		}
		
		/**
		 * Listeners are notified first with their exceptions caught, so a failing listener does
		 * not stop the stream from getting the metadata.
		 */
		public void onMetaData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataMetaData(map);
			}
	        catch (Exception e) {
	        	WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
	            wlogger.error(String.format(Base64.indexOf(90 - 24, ""), JSON.split("", 54 + 111), getContextStr(), e.toString())); //$NON-NLS-1$ //$NON-NLS-2$
	        }
			
			synchronized(lock)
			{
				IMediaStream out = getStream();
				
				if (sendOnMetaDataEvents && out != null)
				{
					// One packet, stamped with the current frame timecode, is kept for players
					// that join later.
					AMFPacket packet = buildMetaDataPacket(map, Base64.indexOf(-55-1, ""), out.getSrc()); //$NON-NLS-1$
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);

					// A second packet under a different event name is written into the live stream
					// as a data packet at the current timecode.
					AMFPacket newMetaDataPacket = buildMetaDataPacket(map, Base64.indexOf(123-12, ""), out.getSrc()); //$NON-NLS-1$
					AMFDataList dataReset = new AMFDataList(newMetaDataPacket.getData());
					
					out.setDataType(0x12);
					out.setDataTC(timecode, true);
					out.setDataSize(newMetaDataPacket.getSize());
					out.startDataPacket();
					out.addDataData(newMetaDataPacket.getData(), 0, newMetaDataPacket.getSize());
				}
			}
		}

		/**
		 * Replaces any earlier header packet; openConnection clears it on each new connection.
		 */
		public void onHeaderData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataHeaderData(map);
			}
	        catch (Exception e) {
	        	WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
	            wlogger.error(String.format(Base64.indexOf(37*63, ""), Base64.indexOf(37*31, ""), getContextStr(), e.toString())); //$NON-NLS-1$ //$NON-NLS-2$
	        }
			
			synchronized(lock)
			{
				IMediaStream out = getStream();
				
				if (sendOnMetaDataEvents && out != null)
					headerMetaDataPacket.set(buildMetaDataPacket(map, Base64.indexOf(37*55, ""), out.getSrc())); //$NON-NLS-1$
			}
		}

		/**
		 * Writes a 4-byte audio packet whose first two bytes are 0xAF and 0x00, the FLV AAC
		 * sequence-header marker, followed by two codec-config bytes that AACUtils encodes at
		 * offset 2. The audio timecode is restarted at absolute 0 first.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] payload, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream out = getStream();
				if (out == null)
					return;

				out.setAudioTC(0, true);
				
				int rateIndex = frame.getRateIndex();
				int channelIndex = frame.getChannelIndex();
				
				byte[] audioBuffer = new byte[2 + 2];
				audioBuffer[0] = (byte)0xAF;
				audioBuffer[1] = (byte)0x00;
				AACUtils.encodeAACCodecConfig(frame, audioBuffer, 2);

				out.setAudioSize(audioBuffer.length);
				out.startAudioPacket();
				out.addAudioData(audioBuffer, 0, audioBuffer.length);
			}
		}

		/**
		 * The first frame takes timecode 0 or the masked clock; later frames derive it from the
		 * total sample count. At 44100 Hz and 1024 samples per frame the timecodes run 0, 23, 46,
		 * 69 ms, each delta being 23.
		 */
		public void onFrameAAC(AACFrame frame, byte[] payload, long offset)
		{
			synchronized(lock)
			{
				IMediaStream out = getStream();
				if (out == null)
					return;

				int samplesPerFrame = frame.getSampleCount();
				int sampleRate = frame.getSampleRate();
				int channels = frame.getChannels();
				
				// The first frame only records the format and notifies listeners, so the change
				// check below does not fire for it.
				if (aacSampleRate == -1)
				{
					aacSampleRate = sampleRate;
					aacChannels = channels;
					aacSamplesPerFrame = samplesPerFrame;
					notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
				}
				
				// A format change rebases timing: the current timecode becomes the base and the
				// sample count restarts, so the next frame lands one frame after it at the new
				// rate.
				if (aacSampleRate != sampleRate || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
				{
					aacSampleRate = sampleRate;
					aacSamplesPerFrame = samplesPerFrame;
					aacChannels = channels;
					notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
					aacTimecodeBase = timecode;
					totalSamples = 0;
				}
				
				long deltaTimecode = 0;
				// The count is primed so that samplesToMillis of it matches the starting timecode,
				// which keeps later frames continuous with a clock-based start.
				if (firstFrame)
				{
					long timecode = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0;
					totalSamples = (timecode * aacSampleRate) / 1000L;
					this.timecode = timecode;
					deltaTimecode = timecode;
				}
				else
				{
					totalSamples += samplesPerFrame;

					long newTimecode = aacTimecodeBase + samplesToMillis(totalSamples, sampleRate);
					deltaTimecode = newTimecode - timecode;
					timecode += deltaTimecode;
				}
				// The first frame's value is absolute and the later ones are deltas, as signalled
				// by the second argument.
				out.setAudioTC(deltaTimecode, firstFrame);

				// 0xAF with 0x01 marks raw AAC frame data, in contrast with the 0x00 config
				// packet.
				byte[] audioBuffer = new byte[2];
				audioBuffer[0] = (byte)0xAF;
				audioBuffer[1] = (byte)0x01;

				// skip the 7 byte ADTS header
				out.setAudioSize(audioBuffer.length + frame.getSize() - 7);
				out.startAudioPacket();
				out.addAudioData(audioBuffer, 0, audioBuffer.length);
				out.addAudioData(payload, (int)(offset + 7), frame.getSize() - 7);

				// Cleared only after a frame is written, so a frame dropped for lack of a stream
				// leaves the next one as the first.
				firstFrame = false;
			}
		}

		/**
		 * `id` is used as the sample rate both in the format check and in samplesToMillis. Format
		 * tracking and listener notification run before the stream null check, so they happen even
		 * with no stream attached.
		 */
		public void onFrameMP3(int id, int samplesPerFrame, int channelCount,  byte[] mp3Header, byte[] mp3Payload, byte[] mp3Extra)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = id;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channelCount;
					notifyMP3EncodeInfo(id, channelCount, samplesPerFrame);
				}
				if (mp3Frequency != id || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channelCount)
				{
					mp3Frequency = id;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channelCount;
					notifyMP3EncodeInfo(id, channelCount, samplesPerFrame);
					mp3TimecodeBase = timecode;
					totalSamples = 0;
				}
	
				IMediaStream out = getStream();
				if (out == null)
					return;

				// Timecodes use the same scheme as the AAC path, with mp3TimecodeBase as the base
				// after a format change.
				long deltaTimecode = 0;
				if (firstFrame)
				{
					long timecode = setTimecodesBasedOnSystemClock ? System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK : 0; 
					totalSamples = (timecode * mp3Frequency) / 1000L;
					this.timecode = timecode;
					deltaTimecode = timecode;
				}
				else
				{
					totalSamples += samplesPerFrame;
		
					long newTimecode = mp3TimecodeBase + samplesToMillis(totalSamples, id);
					deltaTimecode = newTimecode - timecode;
					timecode += deltaTimecode;
				}
				
				// Grouped mode: with mp3GroupCount 4 and 1152 samples at 44100 Hz, frames one to
				// four are buffered and sent as one packet of header plus four payloads, and the
				// groups start at 0, 104 and 208 ms.
				if (mp3GroupCount > 1)
				{
					if (packetBuffer == null)
						packetBuffer = new PacketBuffer(mp3GroupCount);
					
					// A format change sends the frames buffered so far before the new frame is
					// added, so no group mixes formats.
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						packetBuffer.flush(out, mp3Header);
		
					// Only the first frame of a group sets the group's timecode, because flush
					// resets pendingTimecode to -1.
					packetBuffer.setTimecode(timecode);
					packetBuffer.setSize(mp3Payload.length + mp3Extra.length);

					packetBuffer.add(mp3Payload, 0, mp3Payload.length);
					packetBuffer.add(mp3Extra, 0, mp3Extra.length);
					packetBuffer.inc();
					
					// Reaching the group size sends the packet with the current frame's header in
					// front of all buffered payloads.
					if (packetBuffer.packetCount >= (mp3GroupCount)) 
						packetBuffer.flush(out, mp3Header);

					
					// The format is recorded after the frame is added, so the next frame is
					// compared against this one.
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
				}
				else
				{
					// Ungrouped frames are written one per packet with the header, payload and
					// extra bytes in that order.
					out.setAudioTC(deltaTimecode, firstFrame);
					out.setAudioSize(mp3Payload.length + mp3Header.length + mp3Extra.length);
					out.startAudioPacket();
					out.addAudioData(mp3Header, 0, mp3Header.length);
					out.addAudioData(mp3Payload, 0, mp3Payload.length);
					out.addAudioData(mp3Extra, 0, mp3Extra.length);
				}

				firstFrame = false;
			}
		}
		
		/**
		 * The stream is read outside `lock`; only the trim itself runs under it.
		 */
		public void onTrim()
		{
			IMediaStream out = getStream();
			if (out == null)
				return;

			synchronized(lock)
			{
				out.trim();
			}

		}
	}
	
	/**
	 * Collects MP3 payloads for one grouped audio packet and tracks timecodes between the groups
	 * it sends.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int bufferLength = 0;
		/**
		 * Incremented once per frame by inc and compared with mp3GroupCount by the caller.
		 */
		int packetCount = 0;
		long timecode = 0;
		int sizeMultiplier = 0;
		/**
		 * First-frame timecode of the group being filled, or -1 when empty; lastTimecode is that
		 * of the last group sent, and is -1 before the first flush.
		 */
		long pendingTimecode = -1;
		long lastTimecode = -1;

		
		public PacketBuffer(int sizeMultiplier)
		{
			this.sizeMultiplier = sizeMultiplier;
		}
		
		/**
		 * Sends nothing when the buffer is empty, but always resets the length and count; the
		 * allocated buffer is kept for reuse.
		 */
		public void flush(IMediaStream out, byte[] mp3Header)
		{
			if (buffer != null && bufferLength > 0)
			{
				// The first group sent uses absolute timecode 0, and each later group uses the gap
				// between its first frame and that of the previous group.
				if (lastTimecode < 0)
					out.setAudioTC(0, true);
				else
					out.setAudioTC(pendingTimecode - lastTimecode, false);

				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				out.setAudioSize(mp3Header.length + bufferLength);
				out.startAudioPacket();
				out.addAudioData(mp3Header, 0, mp3Header.length);
				out.addAudioData(buffer, 0, bufferLength);
			}

			bufferLength = 0;
			packetCount = 0;
		}

		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		/**
		 * Allocates once, at max(length, 512) times sizeMultiplier doubled, since * binds before
		 * <<; 417-byte frames with a multiplier of 4 give 512*4*2 = 4096 bytes.
		 */
		public void setSize(int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length,512) * sizeMultiplier << 1];
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		/**
		 * Copies at the current length into a buffer whose size is fixed at first allocation; add
		 * never grows it.
		 */
		public void add(byte[] data, int offset, int length)
		{
			if (buffer == null)
				buffer = new byte[Math.max(length,512) * sizeMultiplier << 1];
			System.arraycopy(data, offset, buffer, bufferLength, length);
			bufferLength += length;
		}
		
	}

	/**
	 * Records the last MP3 format put into a group so that onFrameMP3 can detect a change.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * Stays false until a format has been recorded, so the first frame never triggers a flush.
		 */
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels; 
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels; 
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	/**
	 * Runs on the vhost thread pool and retries the connection until it succeeds or the source is
	 * no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Stream and timecode state are reset once, before the loop, so every attempt starts from
		 * a fresh decoder and timeline.
		 */
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				
				synchronized (reconnectLock)
				{
					setStreamRunning(false);
				}
				
				while (true)
				{
					long currTime = System.currentTimeMillis();
					// Each attempt waits at least 100 ms whatever getReconnectDelay returns.
					int reconnectDelay = Math.max(getReconnectDelay(currTime), 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(82+105, "")+reconnectDelay); //$NON-NLS-1$
					
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					// While a watchdog pass runs, the attempt is skipped and the loop sleeps
					// again, so the two never act on the session at the same time.
					synchronized(reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}

					// Read before `lock` is taken; an invalid stream item ends the loop below.
					boolean isValid = getMediaCasterStreamItem().isValid();

					long connectStart = System.currentTimeMillis();
					setConnectLastAttempt(connectStart); 
					resetStreamTimeout();
					
					// Giving up clears reconnectScheduled so that a later request can schedule a
					// new Reconnector.
					synchronized(lock)
					{
						if (url == null || !hasUrl || !isValid)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);

						// A successful session is registered and the flag is cleared before the
						// loop exits; a failure is reported and the loop retries after the next
						// delay.
						IoSession session = openConnection();
						if (session != null)
						{
							setConnectLastSuccess(connectStart);
							addSession(session);
							
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
	        catch (Exception e) {
	        	WMSLogger wlogger = WMSLoggerFactory.getLogger(loggerClass);
	            wlogger.error(String.format(Base64.indexOf(21 + 102, ""), Base64.indexOf(15 + 1, ""), getContextStr(), e.toString())); //$NON-NLS-1$ //$NON-NLS-2$
	        }
		}
		
	}
}
