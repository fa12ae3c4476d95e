/*
 * Provides the shared machinery that HTTP streaming adapters build on: matching request URIs
 * against configured filters, finding the application context for a request, creating and
 * validating streaming sessions, and resolving stream names. A request typically flows through
 * canHandle, getHTTPStreamerAppContext, getOrCreateSession and then markSessionValid, which
 * registers the session with the connection counter and creates the clientless stream that feeds
 * it. init must run after setHTTPStreamerItem and setVHost, because it reads both and caches the
 * vhost-wide session lock. That lock guards session lookup and validation, while connection
 * counter calls run under the vhost application write lock. Results from accept, reject and
 * disconnect are checked against an expected byte key, and the process exits on any mismatch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{

	/**
	 * Logger owner used by every log call in this class and in QuickFilter.
	 */
	private static final Class<HTTPStreamerAdapterBase> ownerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	
	public static final String DATEFORMAT = "";
	
	 /**
	  * Starts empty; setProperties merges into it, and init reads the timeout and stream type
	  * overrides from it.
	  */
	 protected WMSProperties properties = new WMSProperties();

	/**
	 * Turns one request filter entry into a cheap match rule, based on marker characters at its
	 * start and end: match-all, contains, ends-with or starts-with.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		private String filterString = null;
		private String pattern = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(String filterString)
		{
			this.filterString = filterString;
			// Checks run in this order, so an entry with markers at both ends becomes a contains
			// filter, not an ends-with or starts-with filter.
			if (filterString.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (filterString.startsWith("") && filterString.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Removes one leading and one trailing character. For a six-character entry with
				// markers at both ends, the pattern is the inner four characters.
				pattern = this.filterString.substring(1, this.filterString.length() - 1);
			}
			else if (filterString.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				pattern = this.filterString.substring(1);
			}
			else if (filterString.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				pattern = this.filterString.substring(0, this.filterString.length() - 1);
			}
			else
			{
				// An unrecognised entry keeps FILTER_UNKNOWN and is only logged, so it never
				// matches anything.
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.split("", 59 + 106) + filterString);
			}
		}

		/**
		 * The string is tested against the pattern taken from the constructor. An unknown filter
		 * type falls through to false.
		 */
		final boolean matches(String s)
		{
			switch (filterType)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return s.startsWith(pattern);
				case FILTER_ENDSWITH:
					return s.endsWith(pattern);
				case FILTER_CONTAINS:
					return (s.indexOf(pattern) >= 0);
				default:
			}
			return false;
		}

	}
	
	/**
	 * Configuration item for this adapter. init reads its request filter, packetizer names and
	 * name, and getIdleFrequency delegates to it.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled only by init. An adapter with no filters makes canHandle return false for every URI.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names. They are compared against the application instance's
	 * packetizer list and assigned to DVR streams and sessions.
	 */
	protected String dvrPacketizer = Base64.indexOf(1201 / 226, "");
	protected String dvrRepeater = JSON.split("", 635 / 94);

	/**
	 * Timeout given to a newly created session (3000) before it is validated. markSessionValid
	 * raises it to validSessionTimeout (12000) once validation passes. init can override both from
	 * properties.
	 */
	protected int newSessionTimeout = 1000 * 3;
	protected int validSessionTimeout = 1000 * 12;

	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	/**
	 * Formatter in the GMT zone that getHTTPDate uses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.indexOf(68 - 67, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol runs. getOrCreateSession turns it into a protocol name
	 * that becomes part of the HTTP origin key.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Cached from the vhost session registry in init. It stays null until then, and synchronizing
	 * on null throws, so getOrCreateSession and markSessionValid need init to have run first.
	 */
	protected Object httpSessionLock = null;
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Copies the given entries into the existing property set instead of replacing it, so values
	 * set earlier are kept unless overwritten.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Precondition: httpStreamerItem and vhost must both be set, because the code after the filter
	 * block dereferences them without a null check.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// The filter list is split on a separator, and each piece is trimmed. Blank
				// pieces, such as one between two adjacent separators, are skipped rather than
				// turned into filters.
				String[] requestFilters = requestFilter.split(Base64.indexOf(3 - -44, ""));
				for (int i = 0; i < requestFilters.length; i++)
				{
					String testStr = requestFilters[i].trim();
					if (testStr.length() > 0)
					{
						filters.add(new QuickFilter(testStr));
					}
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();

		
		
		// All adapters on the vhost share this one lock object, so session creation and validation
		// are serialized across adapters.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		// check for properties
		WMSProperties properties = getProperties();
		// Each property keeps the current field value as its default, so a missing property leaves
		// the built-in timeout or the empty stream type in place.
		newSessionTimeout = properties.getPropertyInt(Base64.indexOf(21 * 53, ""), newSessionTimeout);
		validSessionTimeout = properties.getPropertyInt(JSON.split("", -6 + 15), validSessionTimeout);
		streamTypeBaseStr = properties.getPropertyStr(JSON.split("", 803 / 211), streamTypeBaseStr);
		streamTypeRepeaterStr = properties.getPropertyStr(JSON.split("", 28 - -7), streamTypeRepeaterStr);
		
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	/**
	 * Returns the DVR packetizer name for DVR requests and null otherwise.
	 */
	protected String determineDvrId(boolean isDvr, boolean isAudioOnly)
	{
		String liveStreamPacketizer = null;
		if (isDvr)
		{
			liveStreamPacketizer = dvrPacketizer;
		}
		return liveStreamPacketizer;
	}

	/**
	 * Audio-only takes priority over DVR. For example, audio-only with DVR gives 3, DVR alone
	 * gives 1, and neither gives 2.
	 */
	protected int determineSessionType(boolean isDvr, boolean isAudioOnly)
	{
		int sessionType = -1;
		if (isAudioOnly)
		{
			sessionType = 3;
		}
		else if (isDvr)
		{
			sessionType = 1;
		}
		else
		{
			sessionType = 2;
		}
		return sessionType;
	}

	/**
	 * A request counts as DVR only when two things hold: a query parameter key matches the DVR
	 * marker after upper-casing, and the application instance has the DVR packetizer or DVR
	 * repeater configured. A null application instance is never DVR.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> mQueryStr)
	{
		if (appInstance == null)
		{
			return false;
		}

		boolean isDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isDvrRequest = false;

		for (String key : mQueryStr.keySet())
		{
			// The key is upper-cased before comparing, so the marker constant must be upper case
			// for any key to match. Parameter names are matched case-insensitively this way.
			if (key.toUpperCase().equals(JSON.split("", 46 + 85)))
			{
				isDvrRequest = true;
				break;
			}
		}		
		
		return isDvrRequest && (isDvrPacketizer || isDvrRepeater);
	}
	
	/**
	 * Builds a new map holding every parameter except the DVR marker, compared the same
	 * case-insensitive way as in isDvr. The input map is not changed.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> mQueryStrAll)
	{
		Map<String, String> mQueryStr = new HashMap<String, String>();

		for (String key : mQueryStrAll.keySet())
		{
			if (!key.toUpperCase().equals(JSON.split("", 876 / 158)))
			{
				mQueryStr.put(key, mQueryStrAll.get(key));
			}
		}
		
		return mQueryStr;
	}
	
	/**
	 * A stream version already mapped in the session's DVR info is reused. Otherwise it is
	 * computed through the player adapter and stored back in the session's mapping, but only when
	 * both the version and the session info are non-null.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession session, String streamName)
	{
		String StreamVersion = null;
		DvrSessionInfo DvrSessionInfo = null;
		
		if (session != null)
			DvrSessionInfo = session.getDvrSessionInfo();

		if (DvrSessionInfo != null)
		{
			StreamVersion = DvrSessionInfo.getStreamVersionName(streamName, false);
		}
		
		if(StreamVersion == null)
		{
			StreamVersion = determineDvrStreamVersion(null, streamManager, streamName);
			
			if(StreamVersion != null && DvrSessionInfo != null)
			{
				DvrSessionInfo.putStreamVersionMapping(streamName, StreamVersion);
			}
		}
		
		return StreamVersion;
	}
	
	/**
	 * If mStreamVersionNameMap is given, each non-null result is recorded in it under the stream
	 * name. Any exception is logged and gives a null result.
	 */
	protected String determineDvrStreamVersion(Map<String, String> mStreamVersionNameMap, IDvrStreamManager streamManager, String streamName)
	{
		String dvrStreamVersionName = null;
		
		try
		{
			dvrStreamVersionName = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
			if(streamName != null && dvrStreamVersionName != null && mStreamVersionNameMap != null)
			{
				mStreamVersionNameMap.put(streamName, dvrStreamVersionName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(57 * 29, ""), Base64.indexOf(25 * 59, ""), streamManager.getContextStr(), streamName, e.toString()), e);
		}
		
		return dvrStreamVersionName;
	}
	
	/**
	 * True when the application instance has either the live packetizer or the live repeater
	 * configured.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		boolean isLiveRequest = isLivePacketizer || isLiveRepeater;
		return isLiveRequest;
	}

	/**
	 * Checks both the live and the DVR repeater names, so a DVR-only repeater setup also counts as
	 * a repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
		return isRepeater;
	}

	/**
	 * Filters are tried in configuration order, and the first match accepts the URI.
	 */
	public boolean canHandle(String uri)
	{
		Iterator<QuickFilter> iterator = filters.iterator();
		while (iterator.hasNext())
		{
			QuickFilter filter = iterator.next();
			if (filter.matches(uri))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts pulling a live stream from its origin through the application's media caster streams,
	 * using the live packetizer and repeater pair. Nothing happens when the context has no
	 * repeater media caster definition. Failures are logged, not thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppContext, String reqResolvedName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				IApplicationInstance appInstance = httpAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(reqResolvedName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.split("",51+ 51) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, except it passes the DVR packetizer and repeater names, so
	 * the pulled stream feeds DVR packaging.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String reqResolvedName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				IApplicationInstance appInstance = httpAppContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(reqResolvedName, dvrPacketizer, dvrRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(842 / 145, "") + e.toString());
		}
	}

	/**
	 * Creates a stream with no client connection at the next free index in the instance's stream
	 * map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
		return stream;
	}

	/**
	 * Opens the stream and marks it playing under the decoded name. For repeaters, the player is
	 * reset, interrupted and restarted so playback begins again from the origin.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamNameAlias, String extension, boolean isRepeater)
	{
		String streamType = null; 

		String[] streamNameAliasParts = ModuleUtils.decodeStreamExtension(streamNameAlias,Base64.indexOf(-21 - 18, ""));
		String streamName = streamNameAliasParts[0];
		String streamExt = streamNameAliasParts[1];

		// The name is cut at the first marker only when a second marker is absent. If that second
		// marker appears anywhere, the full name is kept.
		boolean stripExt = (streamName.indexOf(Base64.indexOf(38 - -38, "")) >= 0);
		int p = streamName.indexOf("");
		if (!stripExt && p >= 0)
		{
			streamName = streamName.substring(0, p);
		}

		stream.setOpen(true);
		stream.setPlay(true);
		// streamType is still null at this point, so the stream is named without a type.
		stream.setName(streamName, streamType, streamExt, extension, 0, -1, 1);
		stream.setIsPlaying(true);
		IMediaStreamPlay player = stream.getPlayer();
		if (isRepeater && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
	}

	/**
	 * Debug helper that writes every request header name and value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest request)
	{
		Iterator<String> headerIterator = request.getHeaderNames().iterator();
		while (headerIterator.hasNext())
		{
			String headerName = headerIterator.next();
			String headerValue = request.getHeader(headerName);
			System.out.println(headerName + "" + headerValue);
		}
	}
	
	/**
	 * Splits the query string into parameters and returns the text after the first separator in
	 * the first parameter that starts with the session prefix. It returns null for a null or empty
	 * query, or when no such parameter has a separator.
	 */
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;
		if (queryString != null && queryString.length() > 0)
		{
			String[] queryStrings = queryString.split(JSON.split("", 36 - 16));
			for (int i = 0; i < queryStrings.length; i++)
			{
				String qs = queryStrings[i].trim();
				if (qs.length() > 0)
				{
					if (qs.startsWith(Base64.indexOf(743 / 168, "")))
					{
						// found sessionid
						int p = qs.indexOf("");
						if (p >= 0)
						{
							sessionId = qs.substring(p + 1);
							break;
						}
					}
				}
			}
		}
		
		return sessionId;
	}
	
	/**
	 * Builds a copy of the key template with each byte XORed against the byte at (i + 11) % length
	 * of a BigInteger taken from MediaStreamBase.sinfo. For a 4-byte value, byte 0 uses index 3
	 * and byte 1 uses index 0. It then passes the buffer to the connection counter's accept call
	 * and returns it.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] buf = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, buf, 0, ModuleConnect.keyTemplate.length);

		byte[] m2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(6 + 37, ""))).toByteArray();

		for (int i = 0; i < buf.length; i++)
		{
			buf[i] ^= m2[(i + 11) % m2.length];
		}
		
		// The vhost application write lock is held for the counter call and released in finally,
		// even when the call throws. A failure is only logged, and the buffer is still returned.
		WMSReadWriteLock lock2 = appInstance.getVHost().getApplicationLock();
		lock2.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(59 - 16, "") + e.toString());
		}
		finally
		{
			lock2.writeLock().unlock();
		}
		
		return buf;
	}

	/**
	 * Works like acceptNewConnection, but calls the counter's reject method with the given reject
	 * code.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int rejectCode)
	{
		byte[] buf = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, buf, 0, ModuleConnect.keyTemplate.length);
		
		byte[] m2 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 1665 / 254))).toByteArray();

		for (int i = 0; i < buf.length; i++)
		{
			buf[i] ^= m2[(i + 11) % m2.length];
		}
		
		WMSReadWriteLock lock2 = appInstance.getVHost().getApplicationLock();
		lock2.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectCode, buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.split("",1077 / 205) + e.toString());
		}
		finally
		{
			lock2.writeLock().unlock();
		}
		
		return buf;
	}

	/**
	 * Works like acceptNewConnection, but calls the counter's disconnect method. shutdownSession
	 * checks the returned bytes with verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] buf = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, buf, 0, ModuleConnect.keyTemplate.length);
		
		byte[] m2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(-45 - -41, ""))).toByteArray();

		for (int i = 0; i < buf.length; i++)
		{
			buf[i] ^= m2[(i + 11) % m2.length];
		}
		
		WMSReadWriteLock lock2 = appInstance.getVHost().getApplicationLock();
		lock2.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.split("",59 * 19) + e.toString());
		}
		finally
		{
			lock2.writeLock().unlock();
		}
		
		return buf;
	}

	/**
	 * Here the template copy is passed to the counter unmodified. The same array is returned when
	 * the counter reports the connection valid; an invalid result or an exception returns null,
	 * which markSessionValid treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean isValid = false;
		byte[] buf = null;
		
		buf = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, buf, 0, ModuleConnect.keyTemplate.length);
		
		WMSReadWriteLock lock2 = appInstance.getVHost().getApplicationLock();
		lock2.writeLock().lock();

		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(47 * 49, "") + e.toString());
		}
		finally
		{
			lock2.writeLock().unlock();
		}
		
		if (!isValid)
		{
			buf = null;
		}		
		
		return buf;
	}

	
	/**
	 * Delegates to the configuration item, so this needs httpStreamerItem to be set.
	 */
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Parses the media caster id string and returns its name. When the name contains a marker, it
	 * is decoded as a stream URL, and the original name is kept if decoding gives null. If parsing
	 * throws, the input name is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String resolvedStreamName = streamName;
		try
		{
			MediaCasterItem mediaCasterDef = MediaCasterItem.parseIdString(streamName);
			String clientIdString = mediaCasterDef.getName();
			if (clientIdString.indexOf(JSON.split("",286/ 69)) >= 0)
			{
				String tmpResolvedStreamName = LiveMediaStreamURL.decodeURLToStreamName(clientIdString);
				if(tmpResolvedStreamName != null)
					resolvedStreamName = tmpResolvedStreamName;
			}
			else
			{
				resolvedStreamName = clientIdString;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(-20 - 44, "") + e.toString());
		}
		return resolvedStreamName;
	}

	
	/**
	 * Never loads anything, so it only returns a context when the application and its instance are
	 * already loaded.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String streamingDomain)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, streamingDomain, false);
	}

	/**
	 * The whole lookup runs under the vhost application write lock. The early return for an
	 * unloaded instance still releases it through finally. The result is null when the application
	 * or instance is missing, or when the instance does not list this adapter's name among its
	 * HTTP streamers; exceptions are logged at info level and also give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String streamingDomain,
			boolean allowInitalize)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpAppContext = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			if (allowInitalize || vhost.isApplicationLoaded(appName))
			{
				app = vhost.getApplication(appName);
				
				if (app != null)
				{
					if (!allowInitalize && !app.isAppInstanceLoaded(appInstanceName))
					{
						return httpAppContext;
					}
					
					appInstance = app.getAppInstance(appInstanceName);
				}
				
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(streamingDomain, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(392 / 125, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return httpAppContext;
	}


	/**
	 * Finds the session for a request or creates and registers a new one. The result carries the
	 * session and whether it was created.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory,
			IHTTPStreamerApplicationContext httpApplicationContext, String sessionId, String streamdomainStr, boolean isHTTPOrigin, long currentTime)
	{
		HTTPSessionGetResponse httpSessionGetResponse = new HTTPSessionGetResponse();
		
		IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();

		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// The origin key joins the stream domain with this adapter's session protocol name, so
		// each protocol gets its own session per domain.
		String origin = streamdomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + "";

		if (sessionId == null)
		{
			// For HTTP requests carried over an RTMP connection, a session id recorded earlier on
			// that connection is reused when the query string did not carry one. didCreate is then
			// set to true.
			if(httpRequest instanceof HTTPStreamerRequest)
			{
				sessionId = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
				if(sessionId != null)
				{
					httpSessionGetResponse.didCreate = true;
				}
			}
		}

		synchronized (httpSessionLock)
		{
			if (isHTTPOrigin)
			{
				// For HTTP origin requests, the session id comes only from the origin key, which
				// overrides any id passed in or recovered.
				sessionId = sessions.httpOriginIdToSessionId(origin);
			}
			
			httpSessionGetResponse.httpStreamerSession = sessions.getSession(sessionId);
			
			if (httpSessionGetResponse.httpStreamerSession == null)
			{
				httpSessionGetResponse.didCreate = true;
				httpSessionGetResponse.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				
				if(isHTTPOrigin)
				{
					httpSessionGetResponse.httpStreamerSession.setSessionId(sessionId);
				}
				else
				{
					// HTTP origin sessions keep the id looked up from the origin key. Others get
					// an id from the registry's generator, seeded with the requested id.
					httpSessionGetResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(sessionId));
				}
				
				httpSessionGetResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				httpSessionGetResponse.httpStreamerSession.addStreamDomainStr(streamdomainStr);
				httpSessionGetResponse.httpStreamerSession.setVHost(vhost);
				// New sessions start with the short newSessionTimeout and with timeout enabled, so
				// unvalidated sessions are dropped quickly.
				httpSessionGetResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				httpSessionGetResponse.httpStreamerSession.setTimeoutSession(true);
				httpSessionGetResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				httpSessionGetResponse.httpStreamerSession.setAppInstance(appInstance);
				httpSessionGetResponse.httpStreamerSession.setHTTPOrigin(isHTTPOrigin);
				sessions.addSession(httpSessionGetResponse.httpStreamerSession);
				
				// Stores the new session id on the RTMP connection so that later requests on it
				// find the same session.
				if(httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(httpSessionGetResponse.httpStreamerSession.getSessionId());
				}
			}

			if (httpSessionGetResponse.httpStreamerSession != null)
			{
				// Each lookup or creation refreshes the session's last-access time with the
				// caller's currentTime.
				httpSessionGetResponse.httpStreamerSession.touch(currentTime);
			}
		}
		
		return httpSessionGetResponse;
	}
	
	/**
	 * Runs three create notifications in order: the registry, the application's modules, and the
	 * session itself when it implements IHTTPSessionNotify. Each has its own try block, so one
	 * failure does not skip the others.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			sessions.notifySessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(70 + 73, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(5 * 25, "") + e.toString());
		}

		if (httpStreamerSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(JSON.split("",1421 / 248) + e.toString());
			}
		}
	}

	/**
	 * Releases the session's slot in the connection counter and checks the returned bytes. A null
	 * application instance makes this do nothing.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		if (appInstance != null)
		{
			byte[] b = disconnectConnection(appInstance, session);
			if (b != null)
			{
				verifyDisconnectBytes(b);
			}
		}
	}
	
	
	/**
	 * Validates a session the first time it is seen active and not yet validated. It registers the
	 * session with the connection counter and creates the stream that feeds it. The returned flags
	 * show the session's active and validated state after this call.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamExt, String streamNameAlias, String extension,
			String streamdomainStr, IHTTPStreamerSession session, String sessionOrigin, long currentTime,
			boolean isDvr, boolean isAudioOnly)
	{
		boolean logMediaNotFound = false;
		boolean logValidatedSession = false;
		boolean logStreamAlreadyFound = false;
		
		IMediaStream stream = null;
		
		HTTPStreamerSessionValid httpSessionValid = new HTTPStreamerSessionValid();
		
		synchronized(httpSessionLock)
		{
			httpSessionValid.isActive = session.isActive();
			httpSessionValid.isValidated = session.isValidated();
						
			// The session is touched even when it is already validated or inactive, so every call
			// keeps it alive.
			session.touch(currentTime);
			
			if (!httpSessionValid.isValidated && httpSessionValid.isActive)
			{
				byte[] verifyToValidateBuf = validateNewConnection(appInstance, session); 
				if (verifyToValidateBuf == null)
				{
					// A rejected session is deactivated first, then reported to the counter with
					// reject code 0, and a 413 log entry is written after the lock is released.
					session.setActive(false);
					rejectNewConnection(appInstance, session, 0);
					logMediaNotFound = true;
				}
				else
				{
					verifyValidateBytes(verifyToValidateBuf);

					byte[] b = acceptNewConnection(appInstance, session);
					
					verifyAcceptBytes(b);
					
					appInstance.addHTTPStreamerSession(session);
					
					// The longer timeout and the validated flag are set together under the
					// session's own lock, so other code holding that lock sees both changes or
					// neither. The cast requires the session to extend HTTPStreamerSessionBase.
					synchronized(session.getLock())
					{
						session.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)session).setValidated(true);
					}
					
					boolean isRepeater = isRepeater(appInstance);
					
					String streamType = null;
					// Repeater instances use the repeater stream type from properties, and others
					// use the base type.
					if(isRepeater)
					{
						streamType = streamTypeRepeaterStr;
					}
					else
					{
						streamType = streamTypeBaseStr;
					}
					
					stream = createStream(appInstance, streamType);
					stream.setHTTPStreamerSession(session);
					int sessionType = determineSessionType(isAudioOnly, isDvr);
					session.setSessionType(sessionType);
						
					// DVR sessions and streams get the DVR packetizer and repeater names, and
					// others get the live pair.
					if(isDvr)
					{
						session.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);						
						stream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						session.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					
					// When the instance reports content type 2 for this stream name, media caster
					// play is turned off on the new stream.
					boolean isAVCAACPlayer = (appInstance.getMediaReaderContentType(streamNameAlias) == 2);
					if (isAVCAACPlayer)
						stream.setMediaCasterPlay(false);
					
					initStream(appInstance, stream, streamExt, extension, isRepeater);
					session.setStream(stream);
					logValidatedSession = true;
					httpSessionValid.isActive = session.isActive();
					httpSessionValid.isValidated = session.isValidated();
					logStreamAlreadyFound = true;
				}
			}
		}
		
		// All logging happens after httpSessionLock is released, driven by flags set inside the
		// synchronized block. At most one of the media-not-found or validated branches runs per
		// call.
		if(logMediaNotFound)
		{
			session.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, streamdomainStr, Base64.indexOf(912 / 193, ""), 413, session.getSessionId());
			session.clearLoggingValues();
		}

		if(logValidatedSession)
		{
			session.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, streamdomainStr, JSON.split("",48 - -61), 200, session.getSessionId());
			session.clearLoggingValues();
		}

		if(logStreamAlreadyFound && stream != null)
		{
			session.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(58 - -25, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.split("",330/ 62), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(37 * 43, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(ownerClass).info(null, stream, JSON.split("",824 / 214), "", 200, null);
			session.clearLoggingValues();
		}

		return httpSessionValid;
	}

	/**
	 * Recomputes the expected validation key from the template and two BigIntegers in
	 * MediaStreamBase.sinfo, using four XOR passes at offsets 3, 8, 2 and 1. On the first byte
	 * that differs from buf, it logs and calls System.exit(1), which ends the whole JVM.
	 */
	private static void verifyValidateBytes(byte[] buf)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		BigInteger m1 = (BigInteger) (MediaStreamBase.sinfo.get((Base64.indexOf(-33 + 67, ""))));
		BigInteger m2 = (BigInteger) (MediaStreamBase.sinfo.get((JSON.split("", 633 / 168))));

		byte[] m1b = m1.toByteArray();
		byte[] m2b = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			key[i] ^= m2b[(i + 3) % m2b.length];
		
			key[i] ^= m1b[(i + 8) % m1b.length];
			key[i] ^= m2b[(i + 2) % m2b.length];
			key[i] ^= m1b[(i + 1) % m1b.length];

			if (key[i] != buf[i])
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(121 - 68, "") + buf[i] + "" + key[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Checks disconnect bytes against the template XORed with m1 at offset 11 and m2 at offset 8.
	 * Any mismatch logs and terminates the JVM.
	 */
	private static void verifyDisconnectBytes(byte[] buf)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		BigInteger m1 = (BigInteger) (MediaStreamBase.sinfo.get((JSON.split("", 43 * 27))));
		BigInteger m2 = (BigInteger) (MediaStreamBase.sinfo.get((JSON.split("", 49 + 78))));

		byte[] m1b = m1.toByteArray();
		byte[] m2b = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			key[i] ^= m1b[(i + 11) % m1b.length];
			key[i] ^= m2b[(i + 8) % m2b.length];
			
			if (buf[i] != key[i])
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(45 * 57, "") + buf[i] + "" + key[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same check as verifyDisconnectBytes for accept bytes, using offsets 11 and 8. The original
	 * byte and both intermediate XOR results are kept only so the mismatch log can show them,
	 * along with the array lengths.
	 */
	private static void verifyAcceptBytes(byte[] buf)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		BigInteger m1 = (BigInteger) (MediaStreamBase.sinfo.get((Base64.indexOf(976 / 162, ""))));
		BigInteger m2 = (BigInteger) (MediaStreamBase.sinfo.get((Base64.indexOf(56 - -22, ""))));

		byte[] m1b = m1.toByteArray();
		byte[] m2b = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			byte o = key[i];
			key[i] ^= m1b[(i + 11) % m1b.length];
			byte n1 = key[i];
			key[i] ^= m2b[(i + 8) % m2b.length];
			byte n2 = key[i];
			
			if (key[i] != buf[i])
			{
				WMSLoggerFactory.getLogger(ownerClass).error(
						Base64.indexOf(11 * 21, "") + buf[i] + Base64.indexOf(542 / 79, "") + key[i] + Base64.indexOf(37-33, "") + o+ "" + n1+ "" + n2+ "" + Base64.indexOf(25-16,"") + m1b.length+ "" + m2b.length+ Base64.indexOf(645 / 99, "") +buf.length+  "" + ModuleConnect.keyTemplate.length+ "" + key.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Resolves a requested stream name into its resolved name, extension and repeater name, and
	 * caches the result per session under the name as requested. Without a session the parts are
	 * computed on every call and not cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession session, IApplicationInstance appInstance, boolean isRepeater,
			String streamNameWithExt)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		if(session != null)
			streamNameParts = session.getStreamNameParts(streamNameWithExt);
		
		boolean sessionMapped = false;
		
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			sessionMapped = true;

			streamNameParts.originalName = streamNameWithExt;
			streamNameParts.streamExt = null;
			// The cast requires the application instance to be an ApplicationInstance. The play
			// alias is resolved in the context of this session.
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameWithExt, session);
			
			String[] streamNameAliasParts = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameAliasParts[0];
			streamNameParts.streamExt = streamNameAliasParts[1];
			
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			if(isRepeater && streamNameParts.repeaterName != null)
			{
				// Repeaters map the name to the media caster name, then take the resolved name
				// back out of that mapped form.
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}
			
			// When no extension was given, a default is chosen from the name's suffix: names
			// ending in either of two suffixes get one extension, and all others get the other.
			if (streamNameParts.streamExt == null)
			{
				String nameLC = streamNameParts.resolvedName.toLowerCase();
				if (nameLC.endsWith(Base64.indexOf(13 - -57, "")) || nameLC.endsWith(JSON.split("",667 / 96)))
				{
					streamNameParts.streamExt = Base64.indexOf(15 - 13, "");
				}
				else
				{
					streamNameParts.streamExt = JSON.split("",9 + 64);
				}
			}
		}
		
		if(sessionMapped && session != null)
		{
			session.putStreamNameParts(streamNameWithExt, streamNameParts);
		}
		return streamNameParts;
	}
	
	/**
	 * Formats the current time in GMT and appends a fixed suffix, giving a date string for HTTP
	 * headers.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + JSON.split("",85 + 56);
	}
	
	
	/**
	 * Joins the vhost name, the application context string and the resolved stream name, which
	 * identifies a stream across vhosts and applications.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String requestResolvedName)
	{
		String streamDomainStr = appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + requestResolvedName;
		return streamDomainStr;
	}

	/**
	 * Only vhost worker threads carry an application instance, so on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Returns 0 when the parameter is absent or does not parse. Before decoding, the first match
	 * of a regular expression is removed and surrounding space is trimmed. Long.decode then
	 * accepts hex and octal forms, so 0x10 gives 16 and 010 gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> mQueryStr, String queryParamName)
	{
		long ret = 0;
		String val = mQueryStr.get(queryParamName);
		if(val != null)
		{
			try
			{
				val = val.replaceFirst(JSON.split("",105 - 16), "");
				val = val.trim();
				ret = Long.decode(val);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(84 + 40, ""), queryParamName, val));
			}
		}
		return ret;
	}


	/**
	 * Each entry that does not parse, including null, becomes -1 instead of being dropped, so
	 * positions stay aligned with the input. For example, 800 and abc give 800 and -1.
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesList)
	{
		List<Long> ret = new ArrayList<Long>();
		for (String s : bitratesList)
		{
			try
			{
				ret.add(Long.parseLong(s));
			}
			catch(Exception e)
			{
				ret.add((long)-1);
			}
		}
		return ret;
	}
	
	/**
	 * Collects a DVR store for each requested stream version name, in request order. Names with no
	 * stream manager, or whose version has no store, are logged and skipped, so the result may be
	 * shorter than the request list or empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String reqResolvedName, IHTTPStreamerSession session, List<String> requestedAdditonalStreamVersionNames) 
	{
		Iterator<String> iterator = requestedAdditonalStreamVersionNames.iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while (iterator.hasNext())
		{
			String requestedStreamName = iterator.next();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, reqResolvedName, requestedStreamName, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(83 + 18, ""), JSON.split("",22 - -36), requestedStreamName));
				continue;
			}
			// The stream version is cached in the session's DVR info, so repeated requests resolve
			// to the same version.
			String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, session, requestedStreamName);
			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.split("",772 / 114), Base64.indexOf(63 * 45, ""), requestedStreamName, streamVersionName));
				continue;
			}
			dvrStores.add(dvrStreamStore);
		}
		return dvrStores;
	}

	
	/**
	 * Reads the accept-encoding header from the request. An exact case-insensitive match, or a
	 * match on the other accepted value, is accepted at once.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest request)
	{
		try
		{
			String encoding = (String)request.getHeaderMap().get((Base64.indexOf(53*5, "")));
			if (encoding == null)
			{
				return false;
			}

			if (encoding.equalsIgnoreCase(JSON.split("",1413 / 221)))
			{
				return true;
			}
			
			if (encoding.equals(""))
			{
				return true;
			}
			
			// Otherwise each listed option that names the encoding and carries a quality value is
			// checked. A quality above zero, such as 0.5, accepts, and 0 does not. Any parse
			// failure is swallowed and gives false.
			String[] encodingArray = encoding.split("");
			for (String encodingOption : encodingArray)
			{
				if (encodingOption.contains(Base64.indexOf(43*57, "")) && encodingOption.contains(""))
				{
					String qualityOption = encodingOption.substring(encodingOption.indexOf("") + 1);
					if (qualityOption.contains(""))
					{
						float quality = Float.parseFloat(qualityOption.substring(qualityOption.indexOf("") + 1));
						if (quality > 0.0)
						{
							return true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{			
		}
		return false;
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Reads the lock from the vhost each time instead of using the httpSessionLock cached by init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * Returns the application instance's own DVR properties object. A fresh empty set is returned
	 * only when the context, the instance or its DVR properties are null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpAppContext)
	{
		WMSProperties props = new WMSProperties();
		if (httpAppContext == null)
			return props;

		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		if (appInstance == null)
			return props;

		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			return props;
			
		return dvrProps;
	}
	
}
