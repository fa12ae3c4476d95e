/*
 * Declares one HTTP streaming client session: its id, vhost and application, timeout check, lock
 * and shutdown. It also covers request details such as headers, IP, user agent, referrer and query
 * strings, plus stream name, parts and position, allowed stream domains, redirect settings and
 * play logging. HTTPStreamerSessions uses getSessionId as the registry key and sets the vhost when
 * registering. In checkTimeout it holds getLock while calling isTimeout, and calls shutdown once
 * the session is unregistered. isHTTPOrigin decides whether the id is released on removal or kept
 * for its origin mapping.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	/**
	 * Values for getSessionType and setSessionType.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;
	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_LIVEDVR = 3;

	/**
	 * SESSIONPROTOCOL_UNKNOWN is -1, below the protocol values 0 to 5.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	public static final int SESSIONPROTOCOL_MPEGDASHSTREAMING = 4;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;

	/**
	 * Equals the number of protocol values from 0 to 5, so each of them indexes an array of this
	 * length, while UNKNOWN at -1 does not.
	 */
	public static final int SESSIONPROTOCOL_COUNT = 6;

	
	/**
	 * HTTPStreamerSessions registers the session under the value this returns at addSession.
	 * Changing the id afterwards leaves the map entry under the old id.
	 */
	public String getSessionId();
	public void setSessionId(String sessionId);

	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	
	public void touch(long ts);
	
	/**
	 * checkTimeout passes its own timestamp here while holding both the registry lock and this
	 * session's lock.
	 */
	public boolean isTimeout(long ts);
	
	/**
	 * Taken inside the registry lock in checkTimeout. Taking the registry lock while holding this
	 * one would reverse that order.
	 */
	public Object getLock();
	
	/**
	 * In checkTimeout this runs after the session is unregistered and outside both locks, and any
	 * exception is logged.
	 */
	public void shutdown();

	public boolean isActive();
	public void setActive(boolean state);
	
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();
	public void setTimeoutSession(boolean state);
	
	public int getSessionTimeout();
	public void setSessionTimeout(int timeout);
	
	public boolean isValidated();

	public boolean checkAndSetPlayLogged();
	public boolean isPlayLogged();
	public void setPlayLogged(boolean state);

	public void addIOPerformance(IOPerformanceCounter ioPerformance);
	public void addIOPerformance2(IOPerformanceCounter ioPerformance);

	public ConnectionHolder getConnectionHolder();
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);
	
	/**
	 * A session with no application instance at expiry gets no onHTTPSessionDestroy callback from
	 * checkTimeout.
	 */
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();
	public void setSessionType(int sessionType);
	
	public String getLiveStreamingPacketizer();
	public void setLiveStreamingPacketizer(String name);
		
	public String getIpAddress();
	public void setIpAddress(String ipAddress);
	
	public void updateLoggingValues();
	public void clearLoggingValues();
	
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	
	public String getServerIp();
	public void setServerIp(String serverIp);

	public int getServerPort();
	public void setServerPort(int serverPort);

	public String getUserAgent();
	public void setUserAgent(String userAgent);

	public String getUri();
	public void setUri(String uri);

	public String getReferrer();
	public void setReferrer(String referrer);

	public String getQueryStr();
	public void setQueryStr(String queryStr);

	public void lockRepeaterStreams(List<String> streamList, String domainStr, String streamName, String streamDomain);
	
	public void rejectSession();
	public void acceptSession();
	public boolean isAcceptSession();
	public void setAcceptSession(boolean state);

	public String getCookieStr();
	public void setCookieStr(String cookieStr);

	public String getStreamName();
	public void setStreamName(String streamName);
	
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);
	public boolean containsStreamNameParts(String streamName);
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);
	
	public long getStreamPosition();
	public void setStreamPosition(long position);
	
	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String fileName);
	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo);
	public boolean isFileInfo(String fileName);

	public boolean isValidStreamDomainStr(String domainStr);
	public String validStreamDomainToString();
	public boolean containsStreamDomainStr(String domainStr);
	public void removeStreamDomainStr(String domainStr);
	public void addStreamDomainStr(String domainStr);
	public void addStreamDomainStrs(List<String> domainList);
	
	public ElapsedTimer getElapsedTime();
	public String getTimeRunning();
	public double getTimeRunningSeconds();

	public WMSProperties getProperties();
	
	public String getUserQueryStr();
	public void setUserQueryStr(String queryStr);
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	public DvrSessionInfo getDvrSessionInfo();
	
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);
	public Map<String, String> getHTTPHeaderMap();
	public String getHTTPHeader(String key);
	public int getHTTPIntHeader(String key);
	public Set<String> getHTTPHeaderNames();

	public long getPlayStart();
	public void setPlayStart(long start);

	public long getPlayDuration();
	public void setPlayDuration(long duration);

	public void setUserHTTPHeader(String key, String value);
	public Map<String, String> getUserHTTPHeaders();
	public void addUserHTTPHeaders(IHTTPResponse httpResp);

	public void doSessionRedirect(IHTTPResponse httpResp);
	
	public boolean isRedirectSession();
	public void setRedirectSession(boolean state);
	
	public int getRedirectSessionCode();
	public void setRedirectSessionCode(int code);

	public String getRedirectSessionURL();
	public void setRedirectSessionURL(String url);

	public void redirectSession(String url);
	public void redirectSession(String url, int code);
	
	public byte[] getRedirectSessionBody();
	public void setRedirectSessionBody(byte[] redirectSessionBody);
	
	public String getRedirectSessionContentType();
	public void setRedirectSessionContentType(String redirectSessionContentType);

	public long getLastRequest();
	
	/**
	 * When true, HTTPStreamerSessions.removeSession keeps the session id reserved for its origin
	 * mapping instead of releasing it.
	 */
	public boolean isHTTPOrigin();
	public void setHTTPOrigin(boolean state);
	
	public boolean getAndClearNotifyCreate();
	

}
