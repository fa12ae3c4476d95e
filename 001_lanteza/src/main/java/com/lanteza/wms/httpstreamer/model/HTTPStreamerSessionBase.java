/*
 * Holds the per-client state of an HTTP streaming session: request details taken from the HTTP
 * request, activity times and timeout rules, the media stream being played, file info,
 * stream-domain strings and redirect settings. Most flags are read and written under the shared
 * lock object. Stream-name parts and stream-domain strings are guarded by their own collections'
 * monitors instead. A session is filled by extractHTTPRequestInfo, kept alive by touch and judged
 * by isTimeout, then torn down by shutdown and shutdownLocked. Those release the stream, the
 * repeater locks, the adapter and the application's registration. updateLoggingValues and
 * clearLoggingValues bracket log calls by putting and then removing global log values that
 * describe the session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses inherit all fields directly; validated is private, so they change it only through
 * setValidated, which takes the lock.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession {
	public static final String DATEFORMAT = "";

	/**
	 * Formats dates in the GMT time zone with the default locale; getHTTPDate uses it for the date
	 * header of redirect responses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.split("", 96 + 62), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * While false, isTimeout never reports a timeout, however long the session has been idle.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the time values passed to touch and isTimeout, so it must
	 * use the same unit as those callers.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has not been called yet; isTimeout then measures idle time from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call, whether or not timeouts are enabled, and never reset
	 * afterwards.
	 */
	protected long firstCheck = -1;

	/**
	 * Monitor for the flags, timeout fields, user headers, file info map and the stream snapshot
	 * taken in shutdown.
	 */
	protected Object lock = new Object();

	protected boolean isActive = true;
	protected boolean acceptSession = true;

	protected IMediaStream stream = null;

	protected boolean isPlayLogged = false;
	/**
	 * Baseline for addIOPerformance; addIOPerformance2 keeps its own baseline, so the two callers
	 * take deltas independently.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;

	/**
	 * Guarded by synchronizing on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	/**
	 * Records the repeater streams locked through lockRepeaterStreams; shutdown releases them
	 * through unlockRepeaters.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;

	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;

	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect as the response code; the one-argument redirectSession keeps
	 * whatever value is already set.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;

	/**
	 * Starts true, so exactly one call to getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	/**
	 * Concatenates the vhost name, the application context string and the stream name; appInstance
	 * and its vhost must be non-null. addStreamDomainStrs stores keys built this way, and
	 * isValidStreamDomainStr matches against them.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Passes this session's appInstance, so setAppInstance must have been called before repeater
	 * streams are locked.
	 */
	public void lockRepeaterStreams(List<String> domainList, String liveIndexNarrowband, String liveIndex, String fileExtentionLocal) {
		mediaCasterStreamLock.lockRepeaterStreams(domainList, appInstance, liveIndexNarrowband, liveIndex, fileExtentionLocal);
	}

	/**
	 * Called only from shutdown, which catches and logs any exception it throws.
	 */
	private final void unlockRepeaters() {
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public Object getLock() {
		return lock;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		this.sessionId = id;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Once this has run, lastRequest is 0 or more and isTimeout measures idle time from it instead
	 * of from firstCheck.
	 */
	public void touch(long time) {
		synchronized (lock) {
			lastRequest = time;
		}
	}

	public long getLastRequest() {
		return lastRequest;
	}

	/**
	 * The test is strictly greater-than. For example, with timeouts on, sessionTimeout 20000 and
	 * lastRequest 1000, time 21000 gives false and 21001 gives true. If touch was never called,
	 * the first call at 5000 sets firstCheck and returns false, and a later call at 25001 returns
	 * true.
	 */
	public boolean isTimeout(long time) {
		boolean result = false;
		synchronized (lock) {
			if (firstCheck == -1)
				firstCheck = time;
			if (timeoutSession) {
				if (lastRequest >= 0) {
					if (time - lastRequest > sessionTimeout)
						result = true;
				} else {
					if (time - firstCheck > sessionTimeout)
						result = true;
				}
			}
		}
		return result;
	}

	public void setActive(boolean value) {
		synchronized (lock) {
			isActive = value;
		}
	}

	public boolean isActive() {
		boolean result = true;
		synchronized (lock) {
			result = isActive;
		}
		return result;
	}

	/**
	 * Only worker threads carry an application context; on any other thread this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Snapshots appInstance under the lock, then calls the adapter and the application without
	 * holding it. Unlike shutdown, it does not touch the stream or the repeater locks.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;

		synchronized (lock) {
			appInstance = this.appInstance;
		}

		if (appInstance != null) {
			setThreadContext(appInstance);
		}

		// The session is marked inactive before the adapter is told, so isActive already reports
		// false during adapter shutdown.
		setActive(false);

		// The adapter and removal steps each have their own try block, so an adapter failure still
		// lets the session be removed from the application.
		try {
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", 39 * 7));
		}

		if (appInstance != null) {
			try {
				appInstance.removeHTTPStreamerSession(this);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", -66 - 2));
			}
		}

	}

	/**
	 * Snapshots the stream and appInstance under the lock, then works outside it in this order:
	 * unlock repeaters, write the play-end log entry, clear the stream field, close the stream,
	 * remove it from the application's stream map, detach this session from it. Each step catches
	 * its own exceptions, so one failure does not skip the rest.
	 */
	public void shutdown()
	{
		IMediaStream tmpStream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;

		synchronized (lock) {
			tmpStream = stream;
			appInstance = this.appInstance;
		}

		// With a null appInstance, streams stays null and the map-removal step below is skipped,
		// but the stream is still closed and detached.
		if (appInstance != null) {
			streams = appInstance.getStreams();

			setThreadContext(appInstance);
		}

		try {
			unlockRepeaters();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(318 / 60, ""));
		}

		try {
			// The play flag is set through checkAndSetPlayLogged. A closing entry with status 200
			// and the stream name is written, then the flag is cleared so a repeated shutdown does
			// not log again.
			if (tmpStream != null && isPlayLogged()) {
				// Throws if sessionId is not numeric or appInstance is null; the catch below logs
				// that, and the play flag then stays set.
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, tmpStream, JSON.split("", 45 * 61), "", 200, tmpStream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(200 / 62, ""));
		}

		// Cleared before the close, so getStream and addIOPerformance no longer see the stream
		// while it shuts down.
		synchronized (lock) {
			stream = null;
		}

		if (tmpStream != null) {
			try {
				tmpStream.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", 104 - 96));
			}
		}

		if (tmpStream != null) {
			if (streams != null) {
				try {
					// Session log values are put before removeStream and cleared after it, the
					// same bracketing used for the play-end entry.
					updateLoggingValues();
					streams.removeStream(tmpStream.getSrc());
					clearLoggingValues();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.indexOf(25 * 47, ""));
				}
			}
			// Runs even when the map removal failed or was skipped, so the stream never keeps a
			// reference back to this session.
			tmpStream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}

	public boolean isTimeoutSession() {
		boolean result = false;
		synchronized (lock) {
			result = timeoutSession;
		}
		return result;
	}

	public void setTimeoutSession(boolean value) {
		synchronized (lock) {
			timeoutSession = value;
		}
	}

	public int getSessionTimeout() {
		int result = 0;
		synchronized (lock) {
			result = sessionTimeout;
		}
		return result;
	}

	public void setSessionTimeout(int timeout) {
		synchronized (lock) {
			sessionTimeout = timeout;
		}
	}

	public boolean isValidated() {
		boolean result = false;
		synchronized (lock) {
			result = validated;
		}
		return result;
	}

	protected void setValidated(boolean value) {
		synchronized (lock) {
			validated = value;
		}
	}

	/**
	 * Reads the flag and sets it in one locked step. The first caller gets false and should write
	 * the play entry; every later caller gets true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged() {
		boolean result = false;
		synchronized (lock) {
			result = isPlayLogged;
			if (!result)
				isPlayLogged = true;
		}
		return result;
	}

	public boolean isPlayLogged() {
		boolean result = false;
		synchronized (lock) {
			result = isPlayLogged;
		}
		return result;
	}

	public void setPlayLogged(boolean value) {
		synchronized (lock) {
			isPlayLogged = value;
		}
	}

	/**
	 * Does nothing while no stream is attached. Otherwise it passes the stream's current counter
	 * snapshot and the previous baseline to perf.addDifference, then keeps the snapshot as the
	 * baseline for the next call.
	 */
	public void addIOPerformance(IOPerformanceCounter perf) {
		if (stream != null) {
			IOPerformanceCounter temp = stream.getMediaIOPerformance().clone();
			perf.addDifference(temp, totalIOPerformanceLast);
			totalIOPerformanceLast = temp;
		}
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so calls to one method do not change the
	 * deltas the other reports.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf) {
		if (stream != null) {
			IOPerformanceCounter temp = stream.getMediaIOPerformance().clone();
			perf.addDifference(temp, totalIOPerformance2Last);
			totalIOPerformance2Last = temp;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int value) {
		sessionType = value;
	}

	public String getLiveStreamingPacketizer() {
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String value) {
		liveStreamingPacketizer = value;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String value) {
		ipAddress = value;
	}

	/**
	 * Puts session fields into global log values under keys from helper lookups. It requires a
	 * numeric sessionId, a non-null appInstance with an application, and a non-null vhost, or it
	 * throws.
	 */
	public void updateLoggingValues() {
		// Integer.parseInt throws NumberFormatException for a null or non-numeric sessionId, which
		// aborts every later put in this method.
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 868 / 202), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(3 * 25, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 864 / 148), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(29 - 13, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 37 * 11), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 101 + 73), getVHost().getName());
		// The query string is appended only when it is non-null and non-empty; otherwise the
		// request value is the bare URI.
		String streamRequest = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			streamRequest += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.indexOf(1242 / 191, ""));
		// Built from serverIp and serverPort. Two entries pair it with the full request including
		// the query, and two with the URI alone.
		String host = Base64.indexOf(33 + 100, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 1299 / 193), host + streamRequest);
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -37 - 61), host + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -52 - -4), host + streamRequest);
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 41 + 33), host + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 21 * 47), streamName);
		// With a query string, three entries receive it; with none, three entries are removed
		// instead of being set.
		if (queryStr != null) {
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 1091 / 173), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 14 + 2), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 815 / 244), queryStr);
		} else {
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(352 / 77, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(117 - 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(63 * 41, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -31 - -38), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(25 + 124, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 121 - 54), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-11 - 32, ""), serverPort);

		// File details are added only when file info was stored under the current stream name
		// through putFileInfo.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null) {
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(127 - 43, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 257 / 62), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-46 - 21, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 125 + 69), new Double(fileInfo.getFileLength()));
		}

		// Byte counts come from this session's own counter. The elapsed time is divided by 1000 as
		// a double, so 12500 becomes 12.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-17 - -8, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 29 * 37), new Long(ioPerformanceCounter.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(81 - 31, ""), new Double(((double) elapsedTime.getTime()) / 1000));
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -65 - -48), new Long(streamPosition));
	}

	/**
	 * Called after updateLoggingValues in shutdown to drop the global log entries once the log
	 * call is done. Removing a key that is absent is part of the normal flow.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 16 + 88));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -57 + 116));

		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 91 - 87));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1503 / 225, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(9 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 994 / 220));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(59 - -63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(27 + 122, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 1209 / 220));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 247 / 78));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 45 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 519 / 100));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 127 + 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(258 / 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(115 + 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(16 - -54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(11 * 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(67 + 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-24 - 52, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 49 * 57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(22 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 36 - 8));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 45 * 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1419 / 213, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(33 - -46, ""));
	}

	public int getSessionProtocol() {
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * acceptSession is read and written without the lock, unlike the other flags.
	 */
	public void rejectSession() {
		acceptSession = false;
	}

	public void acceptSession() {
		acceptSession = true;
	}

	public boolean isAcceptSession() {
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession) {
		this.acceptSession = acceptSession;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills referrer, server host and port, URI, query string, user agent, cookie, client address
	 * and the header map from the request. The referrer comes from one header, falling back to a
	 * second one.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req) {
		String referrer = req.getHeader(Base64.indexOf(47 * 25, ""));
		if (referrer == null)
			referrer = req.getHeader(Base64.indexOf(831 / 218, ""));
		setReferrer(referrer);

		String host = req.getHeader(JSON.split("", 41 - 30));
		int port = req.getServerPort();
		// Without a host header, serverIp becomes null and the port is the request's server port.
		if (host != null) {
			int pos = host.indexOf("");
			if (pos >= 0) {
				try {
					// A port that fails to parse is ignored, and the port stays the one reported
					// by req.getServerPort.
					port = Integer.parseInt(host.substring(pos + 1));
				} catch (Exception e) {
				}
				host = host.substring(0, pos);
			}
		}
		setServerIp(host);
		setServerPort(port);

		String uri = req.getHeader(JSON.split("", 58 + 66));
		String queryStr = null;
		if (uri != null) {
			// Decoded before it is split, so the stored URI and query string are both decoded
			// text.
			uri = HTTPStreamerUtils.urlDecode(uri);

			int pos = uri.indexOf("");
			// A match at position 0 is not split, so the whole decoded string stays as the URI and
			// the query string stays null.
			if (pos > 0) {
				queryStr = uri.substring(pos + 1);
				uri = uri.substring(0, pos);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(req.getHeader(Base64.indexOf(15 * 23, "")));
		setCookieStr(req.getHeader(Base64.indexOf(18 + 84, "")));
		setIpAddress(req.getRemoteAddr());

		// Merges rather than replaces, so repeated calls add or overwrite headers but never remove
		// old ones.
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Iterates while holding the lock, so a concurrent setUserHTTPHeader cannot change the map
	 * during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp) {
		synchronized (lock) {
			if (userHTTPHeaders.size() > 0) {
				for (String name : userHTTPHeaders.keySet()) {
					resp.setHeader(name, userHTTPHeaders.get(name));
				}
			}
		}
	}

	public void setUserHTTPHeader(String name, String value) {
		synchronized (lock) {
			userHTTPHeaders.put(name, value);
		}
	}

	/**
	 * Returns a copy made under the lock; changes to the returned map do not reach the session.
	 */
	public Map<String, String> getUserHTTPHeaders() {
		Map<String, String> httpHeaders = null;
		synchronized (lock) {
			httpHeaders = new HashMap<String, String>();
			httpHeaders.putAll(this.userHTTPHeaders);
		}
		return httpHeaders;
	}

	/**
	 * Returns a copy; it reads httpHeaders without any lock.
	 */
	public Map<String, String> getHTTPHeaderMap() {
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(this.httpHeaders);
		return headerMap;
	}

	public String getHTTPHeader(String name) {
		return this.httpHeaders.get(name);
	}

	/**
	 * Lowercases the name, unlike getHTTPHeader, and returns 0 for a missing header, a non-numeric
	 * value or a null name. For example "42" gives 42 and "abc" gives 0, so 0 is ambiguous.
	 */
	public int getHTTPIntHeader(String name) {
		try {
			String headerStr = this.httpHeaders.get(name.toLowerCase());
			if (headerStr == null)
				return 0;
			return Integer.parseInt(headerStr);
		} catch (Exception e) {
		}
		return 0;
	}

	public Set<String> getHTTPHeaderNames() {
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(this.httpHeaders.keySet());
		return headerNames;
	}

	/**
	 * All stream-name-part methods synchronize on the map itself, not on lock.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String name) {
		synchronized (streamNamePartMap) {
			return streamNamePartMap.get(name);
		}
	}

	public boolean containsStreamNameParts(String name) {
		synchronized (streamNamePartMap) {
			return streamNamePartMap.containsKey(name);
		}
	}

	public void putStreamNameParts(String name, HTTPStreamerStreamNameParts parts) {
		synchronized (streamNamePartMap) {
			streamNamePartMap.put(name, parts);
		}
	}

	public long getStreamPosition() {
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition) {
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * File info methods use lock, so puts and reads from different threads see one map state.
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileName) {
		synchronized (lock) {
			return fileInfoMap.get(fileName);
		}
	}

	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo) {
		synchronized (lock) {
			fileInfoMap.put(fileName, fileInfo);
		}
	}

	public boolean isFileInfo(String fileName) {
		synchronized (lock) {
			return fileInfoMap.containsKey(fileName);
		}
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String value) {
		streamExt = value;
	}

	public boolean isValidStreamDomainStr(String streamStr) {
		synchronized (streamDomainStrSet) {
			return streamDomainStrSet.contains(streamStr);
		}
	}

	/**
	 * Copies the set under its monitor, then joins the entries outside it. The order follows
	 * HashSet iteration, and an empty set gives an empty string.
	 */
	public String validStreamDomainToString() {
		String outStr = "";

		List<String> streamDomainList = new ArrayList<String>();

		synchronized (streamDomainStrSet) {
			streamDomainList.addAll(streamDomainStrSet);
		}

		for (String s : streamDomainList) {
			if (outStr.length() > 0)
				outStr += "";
			outStr += s;
		}

		return outStr;
	}

	public boolean containsStreamDomainStr(String streamStr) {
		synchronized (streamDomainStrSet) {
			return streamDomainStrSet.contains(streamStr);
		}
	}

	public void removeStreamDomainStr(String streamStr) {
		synchronized (streamDomainStrSet) {
			streamDomainStrSet.remove(streamStr);
		}
	}

	public List<String> getStreamDomainStrList() {
		List<String> streamDomainList = new ArrayList<String>();

		synchronized (streamDomainStrSet) {
			streamDomainList.addAll(streamDomainStrSet);
		}

		return streamDomainList;
	}

	/**
	 * Each name is turned into a key with getStreamDomainStr using this session's appInstance,
	 * which must be set. Duplicate keys collapse in the set.
	 */
	public void addStreamDomainStrs(List<String> streamList) {
		synchronized (streamDomainStrSet) {
			for (String streamName : streamList) {
				String streamStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamStr);
			}
		}
	}

	/**
	 * Stores the string as given, so callers must pass a key already built the way
	 * getStreamDomainStr builds it for lookups to match.
	 */
	public void addStreamDomainStr(String streamStr) {
		synchronized (streamDomainStrSet) {
			streamDomainStrSet.add(streamStr);
		}
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getUserQueryStr() {
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr) {
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) {
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo() {
		return dvrSessionInfo;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession() {
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession) {
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode() {
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode) {
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL() {
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL) {
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirectSessionCode, which is 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode) {
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Current time formatted in GMT by fastDateFormat, followed by a fixed suffix from a helper
	 * lookup.
	 */
	public String getHTTPDate() {
		return fastDateFormat.format(new Date()) + Base64.indexOf(35 * 19, "");
	}

	public byte[] getRedirectSessionBody() {
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] sessionBody) {
		this.redirectSessionBody = sessionBody;
	}

	public String getRedirectSessionContentType() {
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String contentType) {
		this.redirectSessionContentType = contentType;
	}

	/**
	 * Sets the redirect URL header and the content type only when each is non-null. It then adds
	 * the user headers, the date and the response code before writing the optional body. Any
	 * exception is logged with its text, which can leave a partly written response.
	 */
	public void doSessionRedirect(IHTTPResponse resp) {
		try {
			String redirectSessionURL = getRedirectSessionURL();
			if (redirectSessionURL != null)
				resp.setHeader(Base64.indexOf(-32 - -18, ""), redirectSessionURL);

			String redirectSessionContentType = getRedirectSessionContentType();
			if (redirectSessionContentType != null)
				resp.setHeader(Base64.indexOf(59 - -10, ""), redirectSessionContentType);
			addUserHTTPHeaders(resp);
			resp.setHeader(JSON.split("", 300 / 78), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.split("", 272 / 44) + e.toString());
		}
	}

	public boolean isHTTPOrigin() {
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin) {
		this.isHTTPOrigin = isHTTPOrigin;
	}

	/**
	 * getAndSet makes the check and the clear one atomic step, so among concurrent callers only
	 * one receives true.
	 */
	public boolean getAndClearNotifyCreate() {
		return notifyCreate.getAndSet(false);
	}
}
