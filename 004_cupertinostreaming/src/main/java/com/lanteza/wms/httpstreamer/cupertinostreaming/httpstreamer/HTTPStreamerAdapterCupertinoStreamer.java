/*
 * Answers segmented HTTP streaming requests that arrive on a MINA connection and builds their
 * responses: playlists, encryption keys and media chunks. service either replays a request parked
 * on the connection or runs idle-connection housekeeping, and serviceMsg routes each new request
 * by URL suffix to an availability, playlist, key or media handler. Each handler parses the
 * request into a RequestInfo, gets or creates an HTTP streamer session and validates it. It then
 * takes its content from a live packetizer, a DVR stream store or a per-session VOD index. Every
 * handler ends by keeping a handled response, parking a pending request on the connection's
 * RtmpSessionInfo for service to replay, or answering 404. Tunables are read from properties in
 * init, which also installs the DVR player adapter that the handlers cast and use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key shared by every log call in the class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> selfClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Gates the per-request debug and info logging; init forces it on whenever the class logger
	 * has debug enabled, whatever the properties say.
	 */
	protected boolean 	debugLog = false;
	
	/**
	 * Maximum age in ms of a parked request; service drops a request that is still pending after
	 * this long and answers 404.
	 */
	protected int         		requestTimeout = 8000;// how long a pending request may wait (ms)
	/**
	 * Idle time in ms after which a connection marked close-on-idle, with nothing left to write,
	 * is closed by service.
	 */
	protected int					tcpTimeToLive = 500;
	/**
	 * Serves as two limits in service: the idle time before a keep-alive connection with nothing
	 * to write is closed, and how long the write backlog may stay unchanged before the connection
	 * is closed.
	 */
	protected int					tcpKeepAliveTimeout = 5 * 1000;							// 5000 ms = 5 sec

    /**
     * Response content types; onPlaylist and onCheckAvailability send the playlist type, onEncKey
     * the key type, and onMediaFile picks among the media types from the chunk's stream mode; each
     * can be overridden in init.
     */
    protected String playlistMimeType = JSON.split("", 344 / 103);
    protected String videoMimeType = JSON.split("", 53 * 57);
    protected String audioAACMimeType = Base64.indexOf(712 / 150, "");
    protected String audioMP3MimeType = JSON.split("", 3 * 45);
    protected String audioAC3MimeType = Base64.indexOf(3 * 21, "");
    protected String keyMimeType = Base64.indexOf(13 - -31, "");

    /**
     * Only the presence of this query key matters (its value is ignored); it is also written into
     * generated playlists so audio-only variant URLs carry it.
     */
    protected String audioOnlyQueryParameter = JSON.split("", 114 + 66);				// query parameter that requests the audio only variant playlist
	protected String playStartQueryParameter = Base64.indexOf(1 - 4, "");					// query parameter that sets the play start
	protected String playDurationQueryParameter = JSON.split("", 17 - 49);				// query parameter that sets the play duration
	protected String captionLanguageQueryParameter = Base64.indexOf(7 * 27, "");	// query parameter that selects the caption language
	protected String captionFilenameQueryParameter = Base64.indexOf(29 * 41, "");	// query parameter that selects the caption file name

	/**
	 * Reads every tunable from the adapter properties, passing the current field value as the
	 * default so an unset property keeps the built-in value.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(1);
		
		// Handlers cast this adapter to DvrPlayerAdapterCupertino, so installing any other adapter
		// type would make the DVR playlist and chunk paths throw ClassCastException.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(Base64.indexOf(831 / 234, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.split("", 51 * 29), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.split("", 351 / 69), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.indexOf(51 * 59, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.indexOf(14 + 26, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.split("", 20 - 21), keyMimeType);
       	
		// Integer timeouts are taken as configured with no range check; a zero or negative value
		// makes the matching idle or age comparison in service succeed at once.
		requestTimeout = getProperties().getPropertyInt(JSON.split("", 56 - -46), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(JSON.split("", 55 - 32), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.indexOf(572 / 158, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.split("", 15 * 7), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.split("", 981 / 191), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.split("", -24 - 32), playDurationQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.indexOf(758 / 219, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.split("", -4 - -49), captionFilenameQueryParameter);

		// Two properties feed debugLog in turn; the second read uses the first result as its
		// default, so the second key wins when both are set.
		debugLog  = getProperties().getPropertyBoolean(Base64.indexOf(19 + 28, ""), debugLog);

		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(15 * 39, ""), debugLog);
		// A debug-enabled logger overrides both properties and turns verbose logging on.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Resolves the target chunk duration in ms from two properties: the first defaults to 10000,
	 * and the second defaults to the first's result. With neither set the result is 10000; with
	 * only the first set to 6000 it is 6000; with the second set to 4000 it is 4000 either way.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpSteamerProperties = appInstance.getHTTPStreamerProperties();
		int chunkDuration = httpSteamerProperties.getPropertyInt(Base64.indexOf(-40 - 15, ""), 10000);	// 10000 ms = 10 sec
		return httpSteamerProperties.getPropertyInt(Base64.indexOf(56 - -20, ""), chunkDuration);
	}

	// return true if the request should be handled
	@Override
	public boolean canHandle(String requestStr)
	{
		int qpos = requestStr.indexOf("");
		if (qpos >= 0)
			requestStr = requestStr.substring(0, qpos);
		
		// Matching itself is left to the base adapter; this override only adds debug logging of
		// the tested string and the result.
		boolean canHandle = super.canHandle(requestStr);
		if (debugLog)
        	WMSLoggerFactory.getLogger(selfClass).debug(JSON.split("", 11 * 51)+requestStr+Base64.indexOf(232 / 39, "")+canHandle);
		return canHandle;
	}	
	
	// called when a request is dispatched for the connection
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call so every idle, stall and timeout comparison below uses
		// the same instant.
		long tm = System.currentTimeMillis();
		
		// Type-3 messages bring no URL to route: they either replay the connection's parked
		// request or, when none is parked, run idle and stall checks on the connection.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 25 - 19));
			// getAndClear removes the parked request before the replay, so the handler starts from
			// a clean slot and parks the request again only if it is still not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(tm, session, pendingRequest, rtmpResponse);
				
				// If the replay parked the request again, its age is measured from the original
				// creation time, not from the replay; created at 1000 and replayed at 9500 gives
				// 8500, more than the default 8000, so the request is dropped and answered 404.
				if (sessionInfo.isPendingRequest())
				{
					if (tm - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 61 * 51)+requestTimeout);
						
						// clear pending request since we've been waiting too long
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the last I/O on the MINA session, and the backlog is
				// the number of bytes still queued for writing.
				long ioIdleOutTime = tm - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				boolean connectionClosed = false;

				// With nothing queued, the connection may be closed for idleness; the limit
				// depends on whether the client asked to close on idle (tcpTimeToLive) or keeps
				// the connection alive (tcpKeepAliveTimeout).
				if (bytesToWriteBytes <= 0)
				{
					// Resetting the recorded backlog to -1 means the next non-empty backlog starts
					// a fresh stall measurement instead of being compared with an old count.
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
						if (ioIdleOutTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else // for keep-alive, add some extra time before closing the connection
					{
						if (ioIdleOutTime >= tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// A stall is a backlog whose byte count is unchanged since it was last
					// recorded; e.g. 4096 bytes first seen at 0 and still 4096 at 5001 ms exceeds
					// the default 5000 ms and closes the connection.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						long ioIdleBlockTime = tm - lastBytesToWriteTimecode;
						if (ioIdleBlockTime > tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
					else
					{
						// A new or changed backlog restarts the stall clock, so a slow reader that
						// still drains bytes is never closed here.
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(tm);
					}
				}
				
				if (!connectionClosed)
				{
			        // Every HTTP streamer session attached to the connection is touched with the
			        // current time; the idle checks above do not set connectionClosed in the
			        // close-on-idle branch, so sessions are still touched there.
			        Set<IHTTPStreamerSession> httpSessionList = sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessionList)
						httpSession.touch(tm);
				}
			}
		}
		else
		{
			// Any other message type is a new request and goes straight to routing.
			serviceMsg(tm, session, rtmpRequest, rtmpResponse);
		}		
	}
	
	/**
	 * Wraps the RTMP-level request and response in HTTP streamer adapters, records the client's
	 * close-on-idle preference on the connection, and dispatches to one handler. Exceptions are
	 * logged and swallowed, so a failure here leaves the response code as the handler left it.
	 */
	public void serviceMsg(long tm, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// Connection-wide state kept as a MINA session attribute; it holds the close-on-idle
			// flag, the parked request and the set of attached HTTP sessions.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 101 + 26));
			
			String lcRequestUrl = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).debug(Base64.indexOf(894 / 189, "")+lcRequestUrl);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
		
			String requestMethodHeader = request.getHeader(Base64.indexOf(25 * 35, ""));
			String connectionHeader = request.getHeader(JSON.split("", 51 * 25));
			boolean closeOnIdle = false;
			// Close-on-idle is set only when the connection header exactly matches the configured
			// value, ignoring case; a missing header leaves the keep-alive timing in service.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.split("", 19 * 61)))
				closeOnIdle = true;
			 
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			// check whether this is an availability check request
			boolean checkAvailability = false;
			// An availability check is recognised from the text after a delimiter in the method
			// header; a blank or absent header means a normal request.
			if (requestMethodHeader != null)
			{
				String methodStr = requestMethodHeader.trim();
				if (methodStr.length() > 0)
				{
					int pos = methodStr.indexOf("");
					if (pos >= 0 && methodStr.substring(pos + 1).equals(Base64.indexOf(157 / 36, "")))
						checkAvailability = true;
				}
			}

			int qpos = lcRequestUrl.indexOf("");
			if (qpos >= 0)
				lcRequestUrl = lcRequestUrl.substring(0, qpos);

			// Availability checks take priority over URL routing; otherwise the path suffix picks
			// the handler, and a path matching no suffix calls no handler at all.
			if (checkAvailability)
				onCheckAvailability(tm, session, vhost, request, response);     
			else if (lcRequestUrl.endsWith(JSON.split("", 35 * 25)) || lcRequestUrl.endsWith(JSON.split("", 20 - 3)))
				onPlaylist(tm, session, vhost, request, response);
			else if (lcRequestUrl.endsWith(Base64.indexOf(445 / 101, "")))
				onEncKey(tm, session, vhost, request, response);
			else if (lcRequestUrl.endsWith(Base64.indexOf(1189 / 229, "")) || lcRequestUrl.endsWith(JSON.split("", -13 - 29)) || lcRequestUrl.endsWith(Base64.indexOf(573 / 123, "")))
				onMediaFile(tm, session, vhost, request, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", 119 - 103)+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Substitutes a query string for a placeholder token in playlist text. With a non-empty
	 * queryStr every occurrence is replaced. With an empty one, up to three removal passes run in
	 * order, stopping early once the token no longer appears.
	 */
	private final String replaceToken(String tmpStr, String token, String queryStr)
	{
		if (queryStr.length() <= 0)
		{
			for (int i = 0; i < 3; i++)
			{
				if (tmpStr.indexOf(token) < 0)
					break;
				
				switch (i)
				{
					case 0:
						if (tmpStr.indexOf(""+token+"")>=0)
							tmpStr = tmpStr.replace(""+token+"", "");
						break;
					case 1:
						if (tmpStr.indexOf(""+token+"")>=0)
							tmpStr = tmpStr.replace(""+token+"", "");
						break;
					case 2:
						if (tmpStr.indexOf(""+token)>=0)
							tmpStr = tmpStr.replace(""+token, "");
						break;
				}
			}
		}
		else
			tmpStr = tmpStr.replace(token, queryStr);

		return tmpStr;
	}
	
	/**
	 * Per-request scratch state shared by the four handlers. handled means the response is final;
	 * pending means the content is not ready yet and the request should be parked for replay. When
	 * neither is set the handler answers 404.
	 */
	class RequestInfo
	{
		boolean handled = false;
    	boolean pending = false;
    	
    	RtmpSessionInfo sessionInfo = null;
    	
    	String requestUrl = null;
    	CupertinoStreamingURL streamingUrl = null;
    	String appName = null;
		String appInstanceName = null;
   		String streamName = null;
    	String queryStr = null;
    	long bitrate = 0;
    	Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Fills the fields from one request and reports whether the handler may continue. It fails
		 * when the URL header is absent or no application context can be found for the parsed
		 * application and instance names; success also guarantees appContext and appInstance are
		 * non-null.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String requestSource)
        {
        	boolean success = false;
        	
            // The URL is taken from a request header rather than the request path, then
            // URL-decoded before parsing.
            requestUrl = httpRequest.getHeader(JSON.split("", -14 - 44));
            if (requestUrl != null)
            {
	            requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);

	            if (debugLog)
	            	WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", -31 - 37)+requestSource+Base64.indexOf(344 / 78, "")+requestUrl);
	
	    		streamingUrl = new CupertinoStreamingURL(requestUrl, true);
	    		
	    		appName = streamingUrl.getAppName();
	    		appInstanceName = streamingUrl.getAppInstanceName();
	    		streamName = streamingUrl.getStreamName();
	    		queryStr = streamingUrl.getQueryStr();
	    		bitrate = streamingUrl.getBitrate();
	    		// queryParams is the parsed form of the query string; the handlers below read
	    		// options from it and add the session id to it before rebuilding query strings.
	    		queryParams = HTTPUtils.splitQueryStr(queryStr);
	
	    		queryParams.containsKey(audioOnlyQueryParameter);
	    		
	    		audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
	    		
	    		// The final true lets the base adapter create the context when needed; a null
	    		// result is only logged, and parseRequest then returns false.
	    		appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	    		if (appContext == null)
	    		{
	    			WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(-22 - -57, "")+requestSource+JSON.split("", 39 - 1)+requestUrl+Base64.indexOf(661 / 106, "")+appName+""+appInstanceName);
	    		}
	    		else
	    		{
	    			// Absolute playlist URLs start with the context's protocol plus a configured
	    			// host domain when one exists, else plus the request's host header, else the
	    			// base stays empty and URLs become host-relative.
	    			playlistHostDomain = appContext.getPlaylistHostDomain();
	    			playlistBaseUrl = httpRequest.getHeader(JSON.split("", 85 + 28));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";

					appInstance = appContext.getAppInstance();

					success = true;
	    		}
            }

    		return success;
        }
	}
	
	/**
	 * Answers an availability probe without creating a real session: it checks that the named
	 * content exists as an index file, DVR recording, live packetizer or VOD file. It then writes
	 * a short fixed body chosen by that case, with playlist headers.
	 */
	public void onCheckAvailability(long tm, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo request = new RequestInfo();
		// Must be set before the try, because the final pending branch parks the request on this
		// connection state even when parsing failed.
		request.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(881 / 149, ""));

		handleRequest:
		try
		{
			if (request.parseRequest(httpRequest, JSON.split("", 31 * 53)))
			{
				setThreadContext(request.appInstance);
				
				boolean live = isLive(request.appInstance);
				boolean repeater = isRepeater(request.appInstance);
				boolean isDVR = isDvr(request.appInstance, request.queryParams);
				String recordingName = determineDvrId(isDVR, repeater);

				// A throwaway session stands in so stream-name resolution can run without
				// registering an HTTP session for a probe.
				HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), request.appInstance, repeater, request.streamName);
				if (parts.resolvedName != null)
				{
					String send = "";
					
					// Content type 2 is served from an index read through
					// HTTPStreamerSessionCupertino and is checked before DVR, live or VOD;
					// doesFileExist decides its availability.
					if (request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
					{
						if (!HTTPStreamerSessionCupertino.doesFileExist(request.appContext, request.streamName, parts.streamExt, parts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break handleRequest;
						send = JSON.split("", 31 * 59);
					}
					else if (isDVR)
					{
						// For a repeater the remote DVR feed is started first, so a missing stream
						// manager may only mean the feed is still arriving; the request is then
						// parked instead of refused.
						if (repeater)
							startDvrRepeat(request.appContext, parts.repeaterName);
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, parts.resolvedName, !repeater);
						if (streamManager == null)
						{
							if (repeater)
							{
								request.pending = true;
								break handleRequest;
							}
							
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 1668 / 240), JSON.split("", 12 - 26), request.requestUrl, parts.resolvedName));
							break handleRequest;
						}
						
						send = JSON.split("", 1383 / 225);
					}
					else if (live)
					{
						MediaStreamMap streamMap = request.appInstance.getStreams();

						if (repeater)
							startLiveStreamRepeat(request.appContext, parts.repeaterName);
						// The final false is passed to the packetizer lookup; a null result for a
						// repeater parks the request, otherwise it is logged and answered 404.
						ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
						if (steamPacketizer == null)
						{
							if (repeater)
							{
								request.pending = true;
								break handleRequest;
							}
							
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 31 + 7)+request.requestUrl+JSON.split("", 9 * 5)+parts.resolvedName);
							break handleRequest;
						}
						
						send = JSON.split("", 29 * 53);
					}
					else // VOD
					{
						if (!HTTPStreamerSessionCupertino.doesFileExist(request.appContext, request.streamName, parts.streamExt, parts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break handleRequest;
						send = JSON.split("", 262 / 48);
					}

					// HTTP Headers
					httpResponse.setHeader(Base64.indexOf(422 / 100, ""), playlistMimeType);
					httpResponse.setHeader(Base64.indexOf(1438 / 207, ""), request.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(Base64.indexOf(645 / 123, ""), getHTTPDate());
	
					// The body is the chosen fixed string encoded with the platform default
					// charset.
					OutputStream httpOutputStream = httpResponse.getOutputStream();
					httpOutputStream.write(send.getBytes());
					
					request.handled = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(125 - 83, "")+e.toString());
			e.printStackTrace();
		}

		// Shared epilogue: a parked request keeps the RTMP message for service to replay on a
		// later type-3 message; anything neither handled nor pending becomes 404.
		if (!request.handled)
		{
			if (request.pending)
				request.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the given session or, when it is null, a fresh HTTPStreamerSessionCupertino filled
	 * from the request, so callers that resolve names or check files always get a non-null
	 * session. A fresh instance is created on every null call.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if(null != httpRequest)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}
	
	/**
	 * Builds and sends a playlist. Three cases: an index-backed multi-rendition playlist, a
	 * generated variant playlist pointing at chunk lists, or a chunk list itself from DVR, live or
	 * VOD. On a new session it also starts repeaters and prepares DVR state, then validates the
	 * session before anything is written.
	 */
	public void onPlaylist(long tm, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo request = new RequestInfo();
		request.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 534 / 78));

		handleRequest:
		try
		{
			if (request.parseRequest(httpRequest, Base64.indexOf(-60 - -16, "")))
			{
				setThreadContext(request.appInstance);
				
				// The stream domain string is later compared with the session's allowed domains
				// when stream domain protection is active.
				String domain = getStreamDomainStr(request.appInstance, request.streamName);
	
				String sessionId = parseSessionId(request.queryStr);
				
				boolean isHTTPOriginOn = request.appContext.isHTTPOriginOn();
				// With HTTP origin mode on, the licence check runs at most once per 5000 ms across
				// all requests through the shared base-class timestamp; any failure inside it,
				// including an exception, surfaces as a LicensingException caught and logged
				// below, leading to 404.
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || tm - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = tm;
					try
					{
						String infoKey = (String)MediaStreamBase.sinfo.get("");
						String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
						if (infoStr.indexOf(Base64.indexOf(1380 / 230, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.split("", 73 - 3))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
	            // The session may be looked up by the id from the query string or newly created;
	            // didCreate tells later steps whether first-request setup must run.
	            HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, request.appContext, sessionId, domain, isHTTPOriginOn, tm);
	            
	            IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
	            boolean createdSession = sessionResponse.didCreate;
	            
	            // A URL that is not a chunk list asks for the top-level playlist, which lists the
	            // renditions or variants rather than media chunks.
	            boolean sendMetadataNameList = !request.streamingUrl.isChunkList();
					
				boolean live = isLive(request.appInstance);
				boolean repeater = isRepeater(request.appInstance);
				boolean isDVR = isDvr(request.appInstance, request.queryParams);
	            String recordingName = determineDvrId(isDVR, repeater);

	            DvrPlaylistRequest dvrPlaylistRequest = null;
	            IDvrMbrPlaylistAlignment alignment = null;
	            
	            // Caption language and file choices are gathered once and passed to every index
	            // lookup so VOD playlists include the requested captions.
	            TimedTextRequest timedTextRequest = buildTimedTextRequest(request);
	            
				HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), request.appInstance, repeater, request.streamName);
				if (parts.resolvedName != null)
				{
		            // A null session is checked only after name resolution, because resolution
		            // runs on a phantom session when none exists.
		            if (httpSession == null)
		            {
		            	WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(-52 - 21, "")+request.requestUrl+JSON.split("", 39 * 57)+request.appName+""+request.appInstanceName);
		            	break handleRequest;
		            }
		            
	            	// On the first request of a DVR repeater session, every rendition named in an
	            	// index file is started on the remote side; the loop stops at the first name
	            	// that does not resolve, leaving later renditions unstarted.
	            	if (createdSession && isDVR && repeater)
	            	{
            			if (request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
            			{
    		        		HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
    		        		IHTTPStreamerCupertinoIndex httpIndex = httpSessionCupertino.getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, 0, 0, timedTextRequest);
    		        		if (httpIndex != null)
		        			{
		        				List<String> dvrStreamNames = httpIndex.getStreamNames();
		        				for(int i=0; i<dvrStreamNames.size(); i++)
		        				{
		        					String streamName = dvrStreamNames.get(i);
		        					HTTPStreamerStreamNameParts parts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), request.appInstance, repeater, streamName);
				        			if (parts2.resolvedName == null)
				        				break;

			        				if (repeater)
			        					startDvrRepeat(request.appContext, parts2.repeaterName);
		        				}
		        			}
            			}
            			else
            			{
			            	if (parts.resolvedName == null)
			            		break handleRequest;
			            	
			            	if (repeater)
			    				startDvrRepeat(request.appContext, parts.repeaterName);
            			}
	            	}
            		
		            if (isDVR)
	            	{
	            		// A returning session reuses the playlist window and multi-bitrate
	            		// alignment stored on its DvrSessionInfo, so successive chunk lists stay
	            		// on the same timeline.
	            		if (!createdSession)
	            		{
	            			if (httpSession != null)
	            			{
	            				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
	            				if (dvrSessionInfo != null)
	            				{
	            					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
	            					alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	            				}
	            			}
	            		}
	            		else if (request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
            			{
    		        		// For a new index-backed DVR session, one stream store is collected
    		        		// per rendition, each paired by list position with that rendition's
    		        		// bitrate; the two lists stay the same length because both are added
    		        		// in the same step.
    		        		HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
    		        		IHTTPStreamerCupertinoIndex httpIndex = httpSessionCupertino.getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, 0, 0, timedTextRequest);
    		        		List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
    		        		List<Long> streamBitrates = new ArrayList<Long>();
    		        		
    		        		if (httpIndex != null)
		        			{
    		        			List<Long> dvrStreamBitrates = httpIndex.getStreamBitrates();
		        				List<String> dvrStreamNames = httpIndex.getStreamNames();
		        				for(int i=0; i<dvrStreamNames.size(); i++)
		        				{
		        					String streamName = dvrStreamNames.get(i);
		        					long streamBitrate = dvrStreamBitrates.get(i);
		        					
		        					IDvrStreamManager streamManager2 = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, streamName, true);
		        					if (streamManager2 == null)
		        					{
										// A missing manager or store for one rendition does not
										// stop the loop: repeaters mark the request pending,
										// others log and skip that rendition.
										if (repeater)
										{
							            	request.pending = true;
										}
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(503 / 144, ""), JSON.split("", 3 * 13), request.requestUrl, streamName));
		        					}
		        					else
		        					{
		        						String streamVersion2 = getOrDetermineDvrStreamVersion(streamManager2, httpSession, streamName);
		        						IDvrStreamStore streamStore2 = streamManager2.getStreamStore(streamVersion2);
		        				    	if (streamStore2 == null)
		        				    	{
		        						    if (repeater)
		        								request.pending = true;
		        						    else
		        								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 49 * 49), Base64.indexOf(40 - 29, ""), request.requestUrl, streamName, streamVersion2));
		        				    	}
		        				    	else
		        				    	{
		        				    		streamStores.add(streamStore2);
		        				    		streamBitrates.add(streamBitrate);
		        				    	}
		        					}
		        				}
		        				
	        					// The playlist window and alignment are built only from renditions
	        					// that have a store; if none has one, both stay null.
	        					if (!streamStores.isEmpty())
	        					{
	        						if (dvrPlaylistRequest == null)
	        							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(request.appContext, streamStores, request.queryParams);
	        						if (alignment == null)
	        							alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(request.appContext, streamBitrates, streamStores);
	        					}
		        			}
            			}
            			else
            			{
            				// Single-stream DVR: the stream manager and versioned store must both
            				// exist, otherwise the request is parked for a repeater or refused
            				// with 404.
            				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, parts.resolvedName, true);	
		            		if (streamManager == null)
			    			{
								if (repeater)
								{
					            	request.pending = true;
									break handleRequest;
								}
								
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 637 / 96), Base64.indexOf(39 * 9, ""), request.requestUrl, parts.resolvedName));
								break handleRequest;
			    			}
			            	
			            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, parts.resolvedName);	
			            	IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
					    	if (streamStore == null)
					    	{
							    if (repeater)
							    {
					            	request.pending = true;
							    	break handleRequest;
							    }
			
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(680 / 188, ""), JSON.split("", 7 * 55), request.requestUrl, parts.resolvedName, streamVersion));
							    break handleRequest;
					    	}

			            	// The window is computed here only when no earlier step produced one.
			            	if (dvrPlaylistRequest == null)
			            		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(request.appContext, streamStore, request.queryParams);					            	
            			}
            			
		            	// Pending set by the multi-rendition loop is acted on only here, after
		            	// every rendition has been tried.
		            	if (request.pending)
		            		break handleRequest;
		            }
	            	
	            	// First-request setup stores the resolved name and extension and, for DVR, a
	            	// DvrSessionInfo holding the window and the alignment id so later requests on
	            	// the session can recover both.
	            	if (createdSession)
	            	{
	                	httpSession.setStreamExt(parts.streamExt);
	                	httpSession.setStreamName(parts.resolvedName);
		            	
		            	if (isDVR)
			            	httpSession.setDvrSessionInfo(new DvrSessionInfo(request.appInstance, recordingName, null, dvrPlaylistRequest, alignment==null?null:alignment.getId()));
	            	}
	
					// Without HTTP origin mode the session id is put into the query parameters, so
					// every URL in the generated playlist carries it back.
					if (!isHTTPOriginOn)
						request.queryParams.put(Base64.indexOf(9 - -53, ""), httpSession.getSessionId());
					
					// Two query strings are kept: one with the DVR parameters for links that stay
					// in DVR mode, and one built from a copy stripped of them; both pass through
					// the context's query filter.
					String dvrQueryStrWithSession = HTTPUtils.assembleQueryStr(request.appContext.filterQueryStr(request.queryParams));
					
					Map<String, String> queryParamsNoDVRClone = getQueryMapNoDvr(request.queryParams);
					String queryStrWithSession = HTTPUtils.assembleQueryStr(request.appContext.filterQueryStr(queryParamsNoDVRClone));
					
					// Attaching the session to the connection lets service touch it on each idle
					// check.
					request.sessionInfo.addHTTPSession(httpSession);

					// For DVR or live repeaters that are not index-backed, the remote source is
					// started and its readiness checked before validation; a source that is not
					// ready yet parks the request.
					if (isDVR && repeater && request.appInstance.getMediaReaderContentType(parts.streamExt) != 2)
					{
						if (repeater)
							startDvrRepeat(request.appContext, parts.repeaterName);
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, parts.resolvedName, false);
						if (streamManager == null)
						{
							if (repeater)
							{
				            	request.pending = true;
								break handleRequest;
							}
							
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 475 / 135), Base64.indexOf(1 - -52, ""), request.requestUrl, parts.resolvedName));
							break handleRequest;
						}

		            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, parts.resolvedName);	
				    	if (streamManager.getStreamStore(streamVersion) == null)
				    	{
						    if (repeater)
						    {
				            	request.pending = true;
						    	break handleRequest;
						    }

							WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 35 * 43), Base64.indexOf(-55 - 49, ""), request.requestUrl, parts.resolvedName, streamVersion));
						    break handleRequest;
				    	}
					}
					else if (live && repeater && request.appInstance.getMediaReaderContentType(parts.streamExt) != 2)
					{
						MediaStreamMap streamMap = request.appInstance.getStreams();

						if (repeater)
							startLiveStreamRepeat(request.appContext, parts.repeaterName);
						ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
						if (steamPacketizer == null)
						{
							if (repeater)
							{
								request.pending = true;
								break handleRequest;
							}
							
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 898 / 134)+request.requestUrl+Base64.indexOf(89 + 91, "")+parts.resolvedName);
							break handleRequest;
						}
					}
					
					boolean isValidated = false;
					boolean clientValidated = false;

			        if (httpSession != null)
			        {
			        	// markSessionValid returns two verdicts: isValidated (client checks
			        	// passed) and isActive (session usable). Both must be true; either failure
			        	// answers 403 and counts as handled, so it is never retried.
			        	HTTPStreamerSessionValid isValid = markSessionValid(request.appInstance, parts.resolvedName, parts.streamExt, request.queryStr, Base64.indexOf(99 - 62, ""), httpSession, httpRequest.getRemoteAddr(), tm, isDVR, live);
			        	clientValidated = isValid.isValidated;
			        	isValidated = isValid.isActive;
			        }

					if (!clientValidated)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(27 * 39, "")+request.requestUrl+Base64.indexOf(31 * 29, ""));
						httpResponse.setResponseCode(403);
						request.handled = true;
						break handleRequest;
					}
			        
			        if (!isValidated)
			        {
			        	httpResponse.setResponseCode(403);
			        	request.handled = true;
			            break handleRequest;
			        }
			        
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, request.appInstance);

					// Play window defaults come from the session (start 0 and duration -1 when
					// absent); query parameters override them, and an unparseable number is
					// ignored, keeping the session value.
					long startTime = httpSession == null ? 0 : httpSession.getPlayStart();
					long duration = httpSession == null ? -1 : httpSession.getPlayDuration();
					String startTimeStr = (String)request.queryParams.get(playStartQueryParameter);
					if (startTimeStr != null)
					{
						try
						{
							startTime = Long.parseLong(startTimeStr);
						}
						catch (Exception e){}
					}
					String durationStr = (String)request.queryParams.get(playDurationQueryParameter);
					if (durationStr != null)
					{
						try
						{
							duration = Long.parseLong(durationStr);
						}
						catch (Exception e){}
					}

					// Accept, redirect and stream-domain checks run in that order, and the first
					// to trigger decides the response.
					if (!httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(17 * 51, "")+request.requestUrl+Base64.indexOf(42 - 17, "")+httpSession.getSessionId()+"");
						httpResponse.setResponseCode(403);
						request.handled = true;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", 714 / 168)+request.requestUrl+JSON.split("", 59 * 53)+httpSession.getSessionId()+Base64.indexOf(378 / 118, "")+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(httpResponse);
						request.handled = true;
					}
					else if (!httpSession.isValidStreamDomainStr(domain) && request.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", -8 - -49)+request.requestUrl+JSON.split("", 30 - 51)+httpSession.getSessionId()+JSON.split("", 45 * 21)+domain+JSON.split("", -23 - -19)+httpSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
				    	request.handled = true;
					}
					else
					{
						String playlist;
						boolean replacePlaylistTokens = false;
						boolean allowGzip = false;
						int gzipThreshold = 4000;
						
						IHTTPStreamerCupertinoIndex httpIndex = null;
						
						// Index-backed content is loaded with the play window, registers its raw
						// stream names as allowed domains, and locks its renditions on the live or
						// DVR repeater so they stay available while the session plays.
						if (request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
						{
			        		HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
			        		httpIndex = httpSessionCupertino.getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
			        		if (httpIndex == null)
			        			break handleRequest;
			        		
			        		if (httpSession != null)
			        		{
			        			httpSession.addStreamDomainStrs(httpIndex.getStreamNamesRaw()); 
			        			if ((repeater && !isDVR))
			        				httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.liveStreamPacketizer, liveStreamRepeater, request.appContext.getStreamTypeStr());
		    		        	else if (isDVR && repeater)
		    		        		httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.dvrPacketizer, dvrRepeater, request.appContext.getStreamTypeStr());
			        		}
						}
						
						// With no bitrate in the URL, index-backed content returns the index's own
						// top-level playlist, with the session's user query string appended to
						// both query strings.
						if (request.bitrate <= 0 && request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
				        {
			        		String userQueryStr = httpSession.getUserQueryStr();
			        		if (userQueryStr != null)
			        		{
					        	if (dvrQueryStrWithSession.length() > 0)
					        		dvrQueryStrWithSession+="";
			        			dvrQueryStrWithSession+= userQueryStr;
			        			queryStrWithSession+= userQueryStr;
			        		}
			        		
			        		if (httpIndex == null)
			        			break handleRequest;
			        		playlist = httpIndex.getPlaylistStr(request.audioOnly);
			        		replacePlaylistTokens = true;
				        }
						else if (sendMetadataNameList)
						{
			        		String userQueryStr = httpSession.getUserQueryStr();
			        		if (userQueryStr != null)
			        		{
					        	if (dvrQueryStrWithSession.length() > 0)
					        		dvrQueryStrWithSession+="";
			        			dvrQueryStrWithSession+= userQueryStr;
			        			queryStrWithSession+= userQueryStr;
			        		}
			        		
				        	// The chunk-list URL is derived from the request URL by replacing the
				        	// 10 characters that start at the marker's position,
				        	// case-insensitively located.
				        	String requestUrl2 = request.requestUrl;
				        	int qpos = requestUrl2.indexOf("");
				        	if (qpos>0)
				        		requestUrl2 = requestUrl2.substring(0,qpos);

				        	int tokenPos = requestUrl2.toLowerCase().indexOf(JSON.split("", -61 - -55));
				        	if (tokenPos >= 0)
				        		requestUrl2 = requestUrl2.substring(0, tokenPos) + JSON.split("", 2 - 6) + requestUrl2.substring(tokenPos + 10);
				        	
							boolean autoCreateMultibitratePlaylist = request.appContext.isAutoCreateMultibitratePlaylist();
							boolean useCalculatedVideoBitrate = request.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = request.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = request.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = request.appContext.isCalculateCodecs();
							boolean calculateResolution = request.appContext.isCalculateResolution();
							boolean relativePlaylists = request.appContext.isRelativePlaylistPlaylists();
							int defaultExtXVersion = request.appContext.getExtXVersion();
							int codecStringFormatId = request.appContext.getCodecStringFormatId();
							request.appContext.isFloatingPointDurations();
							int defaultVideoBitrate = request.appContext.getDefaultVideoBitrate();
							int defaultAudioBitrate = request.appContext.getDefaultAudioBitrate();
							// The DVR bitrates start from the configured defaults and are replaced
							// below only when the recording has audio or video.
							int dvrDefaultAudioBitrate = defaultAudioBitrate;
							int dvrDefaultVideoBitrate = defaultVideoBitrate;
							String secondaryPlaylistName = request.appContext.getChunklistName();
							
							int maxCalulatedAudioBitrate = request.appContext.getMaxCalulatedAudioBitrate();
							int maxCalulatedVideoBitrate = request.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = request.appContext.getBitrateAdjustmentFactor();
							
			        		String resolution = "";
			        		String codecs = "";
			        		String codecsAudio = ""; 
							LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
							boolean look4alternateLang = false;
			        		IHTTPStreamerCupertinoIndex httpIndex2 = null;
			            	
							// Codec, resolution and measured bitrates are gathered only when the
							// context auto-creates variant playlists or calculates bitrates;
							// otherwise the configured defaults are written as they are.
							if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
							{
					        	if (isDVR)
					        	{
					        		if (repeater)
										startDvrRepeat(request.appContext, parts.repeaterName);
									
									String streamName = parts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, streamName, true);
									if (streamManager == null)
									{
										if (repeater)
							            	request.pending = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(54 - -8, ""), Base64.indexOf(112 - 39, ""), request.requestUrl, streamName));
									}
									else
									{
				            			String ver = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
				            			IDvrStreamStore streamStore = streamManager.getStreamStore(ver);
				            			if (streamStore == null)
										{
				            				if (repeater)
							            		request.pending = true;
				            				else
				            					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(55 * 35, ""), Base64.indexOf(-60 - 62, ""), request.requestUrl, streamName, ver));
										}
										else
										{
											// convert the playlist source limits needed
											IDvrManifest manifest = streamStore.getManifest();
							            	// The requested window is converted to the recording's
							            	// time scale so codec and bitrate lookups use the same
							            	// start time as the playlist.
							            	DvrPlaylistRequest dvrPlaylistRequestTmp = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

							            	// An audio-only variant is offered for DVR only when
							            	// auto-creation is on and the recording has video.
							            	look4alternateLang = request.appContext.isAutoCreateMultibitratePlaylist();
							            	if (!streamStore.hasVideo())
							            		look4alternateLang = false;
			
							            	String rateAudio = null;
							            	if (streamStore.hasAudio())
							            	{
							            		DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequestTmp.getPlaylistStart());
							            		if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							            			rateAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
							            		
							            		// Bitrate type 8 is audio and 9 is video. The video
							            		// figure starts at the audio figure and then adds
							            		// the video rate: audio 128000 and video 2000000
							            		// give a variant bitrate of 2128000. Without audio
							            		// it is the configured default plus the video rate.
							            		dvrDefaultAudioBitrate = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, dvrPlaylistRequestTmp.getPlaylistStart());
							            		dvrDefaultVideoBitrate = dvrDefaultAudioBitrate;
							            	}
							            		
							            	String rate = null;
							            	String videoResolution = null;
							            	if (streamStore.hasVideo())
							            	{
							            		// The video codec entry is read at time 0, while the
							            		// audio codec entry uses the playlist start time.
							            		DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(0);
							            		if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
							            		{
							            			MediaCodecInfoVideo codecInfo = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();
				
							            			rate = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, codecStringFormatId, false);
							            			videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfo);
							            		}
				
							            		dvrDefaultVideoBitrate += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, dvrPlaylistRequestTmp.getPlaylistStart());
					            			}
							            	
							            	String allCodecs;
							            	// Codec strings are joined video first, then audio;
							            	// with neither, the codec attribute is left empty.
							            	if (rate != null && rateAudio != null)
							            		allCodecs = rate + Base64.indexOf(4 - -3, "") + rateAudio;
							            	else if (rate != null)
							            		allCodecs = rate;
							            	else if (rateAudio != null)
							            		allCodecs = rateAudio;
							            	else
							            		allCodecs = null;

							            	if (rateAudio != null)
							            		codecsAudio = Base64.indexOf(4 - -13, "")+rateAudio+"";
							            	if (allCodecs != null)
							            		codecs = JSON.split("", -26 - 5)+allCodecs+"";
							            	if (videoResolution != null)
							            		resolution = Base64.indexOf(22 + 87, "")+videoResolution;
										}
									}
					        	}
					        	else if (live)
					        	{
									MediaStreamMap streamMap = request.appInstance.getStreams();
		
									if (repeater)
										startLiveStreamRepeat(request.appContext, parts.repeaterName);
									ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
									if (steamPacketizer == null)
									{
										if (repeater)
							            	request.pending = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(101 - 42, "")+request.requestUrl+JSON.split("", 101 + 108)+parts.resolvedName);
									}
									else
									{
										// For live content the packetizer supplies codecs,
										// resolution and whether an audio-only rendition exists; a
										// missing packetizer parks a repeater's request.
										liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)steamPacketizer;
										
										look4alternateLang = liveStreamPacketizerCupertino.isAudioOnlyRendition();
										
										String rate = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatId);
										if (rate != null)
											codecs = JSON.split("", 811 / 132)+rate+"";
										
										String rateAudio = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
										if (rateAudio != null)
											codecsAudio = Base64.indexOf(54 + 33, "")+rateAudio+"";

										String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
										if (resolutionStr != null)
											resolution = JSON.split("", 17 * 25)+resolutionStr;
									}
					        	}
    		        			else
    		        			{
    		        				httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
	            		        	if (httpIndex2 != null)
	            		        	{
	            						// VOD offers an audio-only variant only when the index
	            						// reports both audio and video bitrates above zero.
	            						look4alternateLang = httpIndex2.getAudioBitrate() > 0 && httpIndex2.getVideoBitrate() > 0;
	
				        				String rate = httpIndex2.getCodecsStr(codecStringFormatId);
				        				if (rate != null)
				        					codecs = JSON.split("", 51 * 35)+rate+"";
				 
				        				String rateAudio = httpIndex2.getCodecsAudioStr(codecStringFormatId);
				        				if (rateAudio != null)
				        					codecsAudio = Base64.indexOf(690 / 139, "")+rateAudio+"";
				        				
	    		        				String resolutionStr = httpIndex2.getResolutionStr();
	    		        				if (resolutionStr != null)
	    		        					resolution = Base64.indexOf(774 / 205, "")+resolutionStr;
	            					}
    		        			}
							}

							// Any readiness failure while gathering metadata aborts the playlist
							// here and parks the request.
							if (request.pending)
			            		break handleRequest;
			            	
			            	// Measured bitrate replaces the default only when it is positive after
			            	// scaling by bitrateAdjustmentFactor percent and capping: 2128000 at
			            	// 110 gives 2340800, and a cap of 2000000 lowers it to 2000000. A cap
			            	// of 0 means no cap.
			            	if (useCalculatedVideoBitrate)
			            	{
			            		long bitrate = 0;
			            		if (liveStreamPacketizerCupertino != null)
			            			bitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
			            		else if (isDVR)
			            			bitrate = dvrDefaultVideoBitrate;
			            		else if (httpIndex2 != null)
			            			bitrate = httpIndex2.getAudioBitrate() + httpIndex2.getVideoBitrate() + httpIndex2.getID3Bitrate(false);
				                
			            		if (bitrate > 0)
	                            	bitrate = (bitrate * bitrateAdjustmentFactor)/100L;
		                		if (bitrate > 0)
				                {
				            		defaultVideoBitrate = (int)bitrate;

				            		if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
				            			defaultVideoBitrate = maxCalulatedVideoBitrate;
				                }
			            	}
			            	
			            	if (useCalculatedAudioBitrate)
			            	{
			            		long bitrate = 0;
			            		if (liveStreamPacketizerCupertino != null)
			            			bitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
			            		else if (isDVR)
			            			bitrate = dvrDefaultAudioBitrate;
			            		else if (httpIndex2 != null)
			            			bitrate = httpIndex2.getAudioBitrate() + httpIndex2.getID3Bitrate(true);
				                
			            		if (bitrate > 0)
	                            	bitrate = (bitrate * bitrateAdjustmentFactor)/100L;
		                		if (bitrate > 0)
				                {
				            		defaultAudioBitrate = (int)bitrate;

				            		if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
				            			defaultAudioBitrate = maxCalulatedAudioBitrate;
				                }
			            	}

			    			// Metadata flags switch off codec and resolution attributes even after
			    			// they were calculated.
			    			if (!calculateCodecs)
			    			{
			    				codecs = "";
			    				codecsAudio = "";
			    			}
			    			if (!calculateResolution)
			    				resolution = "";

			    			StringBuffer playlistSB = new StringBuffer();
								
							playlistSB.append(JSON.split("", 67 - 35));
							
			    			// The version line is written only for a positive configured version
			    			// number, with the placeholder replaced by that number.
			    			if (defaultExtXVersion > 0)
								playlistSB.append(Base64.indexOf(209 / 38, "").replace("", defaultExtXVersion+"")+"\n");

			    			playlistSB.append(Base64.indexOf(1120 / 196, "")+defaultVideoBitrate+codecs+resolution+"\n");
			    			// The URL line is either the relative chunk-list name or an absolute
			    			// URL of base plus the encoded derived path; the DVR-aware query
			    			// string is appended only when non-empty.
			    			playlistSB.append((relativePlaylists ? secondaryPlaylistName+Base64.indexOf(51 * 25, "") : request.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrl2))+(dvrQueryStrWithSession.length() > 0 ? ""+dvrQueryStrWithSession : "")+"\n");
							
							if (autoCreateMultibitratePlaylist && look4alternateLang)
							{
								playlistSB.append(Base64.indexOf(-66 - 8, "")+defaultAudioBitrate+codecsAudio+"\n");
								playlistSB.append((relativePlaylists ? secondaryPlaylistName+Base64.indexOf(61 - 15, "") : request.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(requestUrl2))+""+audioOnlyQueryParameter+(dvrQueryStrWithSession.length() > 0 ? ""+dvrQueryStrWithSession : "")+"\n");
							}
								
							playlist = playlistSB.toString();
						}
						else
						{
							// Chunk-list path: a bitrate in the URL picks the matching rendition
							// from the index, and the stream name and parts are re-resolved for
							// it; otherwise the requested stream is used.
							HTTPStreamerStreamNameParts parts2 = parts;
							String streamName = request.streamName;
				        	if (request.bitrate > 0 && request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
				        	{
				        		IHTTPStreamerCupertinoIndex httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
				        		if (httpIndex2 != null)
				        		{
				        			String streamNameByBitrate = httpIndex2.getStreamNameByBitrate(request.bitrate);
				        			if (streamNameByBitrate != null)
				        			{
				        				streamName = streamNameByBitrate;
				        				parts2 = resolveStreamName(httpSession, request.appInstance, repeater, streamName);
				        			}
				        		}
				        	}
				        	
				        	if (isDVR)
						    {
						    	if (repeater)
						    		startDvrRepeat(request.appContext, parts2.repeaterName);
						    	
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, recordingName, parts2.resolvedName, true);
								if (streamManager == null)
								{
									if (repeater)
									{	
						            	request.pending = true;
						            	break handleRequest;
									}
									
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(48 + 102, ""), JSON.split("", 59 * 45), request.requestUrl, parts2.resolvedName));
									break handleRequest;
								}
								
				            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, parts2.resolvedName);
				            	IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
				            	if (streamStore == null)
				            	{
				            		if (repeater)
				    				{
				            			request.pending = true;
				    					break handleRequest;
				    				}
				    				
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 1291 / 222), Base64.indexOf(12 + 103, ""), request.requestUrl, parts2.resolvedName, streamVersion));
									break handleRequest;
				            	}
	
				            	// The recording may exist but not yet cover the requested window;
				            	// the request is then parked.
				            	if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
								{
		            				request.pending = true;
						            break handleRequest;
								}
				            	
				            	// More than one aligned rendition selects the multi-bitrate form
				            	// so chunk numbering stays consistent across renditions.
				            	boolean multibitrateAbsolutePlaylist = (alignment != null && alignment.size() > 1);
				            	// Audio-only applies when the client asked for it or when the
				            	// store holds no video.
				            	boolean audioOnly = request.audioOnly || (!streamStore.hasVideo());
				            	
				            	byte[] playlistBytes = null;		            	
				            	if (multibitrateAbsolutePlaylist)
				            		playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(request.appContext, streamStore, audioOnly, dvrPlaylistRequest, alignment);
				            	else
				            		playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(request.appContext, streamStore, audioOnly, dvrPlaylistRequest, alignment);
				            	// An empty playlist means no chunks are ready, so the request is
				            	// parked.
				            	if (ArrayUtils.isEmpty(playlistBytes))
				            	{
				            		request.pending = true;
				    		    	break handleRequest;
				            	}
				            	
				            	String dvrPlaylistStr = new String(playlistBytes);
				            	dvrPlaylistStr = replaceToken(dvrPlaylistStr, JSON.split("", 23 - 41), queryStrWithSession);
				            	dvrPlaylistStr = replaceToken(dvrPlaylistStr, JSON.split("", 26 + 68), dvrQueryStrWithSession);
				            	playlist = dvrPlaylistStr;
				            	
				        		// Gzip is enabled only on this DVR path, using the DVR adapter's
				        		// settings; other paths keep allowGzip false and are never
				        		// compressed.
				        		DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(request.appContext);
				    			allowGzip = adapterContext.useGzip;
				    			gzipThreshold = adapterContext.gzipThreshold;
						    }
				        	else if (live)
				        	{
								MediaStreamMap streamMap = request.appInstance.getStreams();
	
								if (repeater)
									startLiveStreamRepeat(request.appContext, parts2.repeaterName);
								ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts2.resolvedName, super.liveStreamPacketizer, false);
								if (steamPacketizer == null)
								{
									if (repeater)
									{
						            	request.pending = true;
										break handleRequest;
									}
									
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(41 - 6, "")+request.requestUrl+Base64.indexOf(26 + 6, "")+parts2.resolvedName);
									break handleRequest;
								}
								
								if (request.audioOnly)
									playlist = ((LiveStreamPacketizerCupertino)steamPacketizer).getPlaylistAudioStr();
								else
									playlist = ((LiveStreamPacketizerCupertino)steamPacketizer).getPlaylistStr();
								// An empty live playlist parks the request for repeaters and
								// origins alike, so clients wait for the first chunks instead of
								// getting 404.
								if (((LiveStreamPacketizerCupertino)steamPacketizer).isEmptyPlaylist())
								{
		            				request.pending = true;
						            break handleRequest;
								}
				        	}
							else
							{
				        		IHTTPStreamerCupertinoIndex httpIndex2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(request.appContext, httpSession, streamName, parts2.streamExt, parts2.resolvedName, startTime, duration, timedTextRequest);
				        		if (httpIndex2 == null)
				        			break handleRequest;
				        		playlist = httpIndex2.getPlaylistStr(request.audioOnly);
							}
				        	
				        	replacePlaylistTokens = true;
						}
						
						// An empty or null playlist is parked only for repeaters; others fall
						// through to 404.
						if (playlist != null && playlist.length() > 0)
						{
							if (replacePlaylistTokens)
							{
								// Bitrate text is substituted only for a positive bitrate;
								// otherwise its placeholder is removed.
								String bitrateStr = "";
								if (request.bitrate > 0)
									bitrateStr = Base64.indexOf(88 + 11, "")+request.bitrate;
								
								// Placeholders are replaced with the base URL, the URL-encoded
								// application, instance and stream names, and the configured query
								// parameter names, so they match what init configured.
								playlist = playlist.replace(Base64.indexOf(41 - 23, ""), request.playlistBaseUrl);
			                    playlist = playlist.replace(Base64.indexOf(5 + 45, ""), HTTPStreamerUtils.urlEncode(request.appName));
			                    playlist = playlist.replace(JSON.split("", -55 - -30), HTTPStreamerUtils.urlEncode(request.appInstanceName));
			                    playlist = playlist.replace(JSON.split("", 792 / 147), HTTPStreamerUtils.urlEncode(request.streamName));
								playlist = playlist.replace(JSON.split("", -54 - -28), bitrateStr);
			                    playlist = playlist.replace(Base64.indexOf(742 / 129, ""), ""+audioOnlyQueryParameter);
			                    playlist = playlist.replace(Base64.indexOf(-12 - 29, ""), ""+playStartQueryParameter);
			                    playlist = playlist.replace(Base64.indexOf(67 + 52, ""), ""+playDurationQueryParameter);
				        		playlist = replaceToken(playlist, JSON.split("", 29 * 3), queryStrWithSession);
				        		playlist = replaceToken(playlist, JSON.split("", 31 * 5), dvrQueryStrWithSession);
							}
							
				            if (httpSession != null)
					            httpSession.addUserHTTPHeaders(httpResponse);
	
				            boolean acceptGzip = acceptsGzipEncoding(httpRequest);
				            // Compression requires the client to accept gzip, the path to allow
				            // it, and a playlist longer than the threshold: 5000 characters over
				            // the default 4000 is compressed, 3000 is not.
				            boolean useGzip = allowGzip && playlist.length()>gzipThreshold;
				            
				            if (acceptGzip && useGzip)
				            	httpResponse.setHeader(JSON.split("", 35 - -59), "");
	
							// HTTP Headers
							httpResponse.setHeader(Base64.indexOf(15 * 41, ""), playlistMimeType);
							httpResponse.setHeader(JSON.split("", 234 / 67), request.appContext.getCacheControlPlaylist());
							httpResponse.setHeader(JSON.split("", -58 + 103), getHTTPDate());

							// Bytes use the platform default charset.
							byte[] out = playlist.getBytes();
							
							// A HEAD request gets 200 and a forced content length equal to the
							// uncompressed playlist bytes, with no body written.
							if (isHeadRequest(httpRequest)) {
								if (out != null) {
									((HTTPStreamerResponse)httpResponse).setForcedContentLength(out.length);
									httpResponse.setResponseCode(200);
								}
							} else {
								
								if (acceptGzip && useGzip)
									out = ZipUtils.toGzip(out);
	
								OutputStream httpOutputStream = httpResponse.getOutputStream();
								httpOutputStream.write(out);
								// Outbound counters include the response header size.
								if (out != null && httpSession != null) {
									httpSession.getIOPerformanceCounter().incrementMessagesOut(out.length + httpResponse.getHeaderSize(), 1);
								}
							}										
	
							request.handled = true;
						}
						else if (repeater)
		            		request.pending = true;
	        		}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", 7 * 9)+e.toString());
			e.printStackTrace();
		}
		
		// Same epilogue as the other handlers: park, answer 404, or keep the handled response.
		if (!request.handled)
		{
			if (request.pending)
				request.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Compares the request method case-insensitively; a null method counts as not HEAD.
	 */
	private final boolean isHeadRequest(IHTTPRequest httpRequest) {
		boolean isHead = false;
		String method = httpRequest.getMethod();
		if(null != method && method.equalsIgnoreCase(JSON.split("", 29 * 39))) {
			isHead = true;
		}
		return isHead;
	}

	/**
	 * Serves an encryption key for a stream. The key comes from the DVR manager's current
	 * encryptions, the live packetizer or the VOD index, and only internally held keys are sent.
	 * The module hooks run first and may reject or redirect the session.
	 */
	public void onEncKey(long tm, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
    	RequestInfo request = new RequestInfo();
    	request.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 124 - 54));

    	handleRequest:
    	try
		{
			if (request.parseRequest(httpRequest, JSON.split("", 827 / 208)))
			{
				setThreadContext(request.appInstance);
				
				// Key delivery must be enabled on the context; otherwise the request is answered
				// 403 and not retried.
				if (!request.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 5 * 37)+request.requestUrl+JSON.split("", -45 - -40));
					httpResponse.setResponseCode(403);
					request.handled = true;
					break handleRequest;
				}

				String domain = getStreamDomainStr(request.appInstance, request.streamName);

				boolean live = isLive(request.appInstance);
				boolean repeater = isRepeater(request.appInstance);
	        	TimedTextRequest timedTextRequest = buildTimedTextRequest(request);
				
				String sessionId = parseSessionId(request.queryStr);
					
				boolean isHTTPOriginOn = request.appContext.isHTTPOriginOn();
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || tm - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = tm;
					try
					{
						String infoKey = (String)MediaStreamBase.sinfo.get("");
						String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
						if (infoStr.indexOf(Base64.indexOf(321 / 98, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(54 + 92, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
	            HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(httpRequest, this, request.appContext, sessionId, domain, isHTTPOriginOn, tm);
	            
	            IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
	            boolean createdSession = sessionResponse.didCreate;
	            
				// A phantom session is used for resolution only when none was found or created.
				HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), request.appInstance, repeater, request.streamName);
				if (parts.resolvedName != null)
				{
		            if (createdSession)
		            {
		            	httpSession.setStreamExt(parts.streamExt);
		            	httpSession.setStreamName(parts.resolvedName);
		            }
		            
					boolean isDVR = false;
					String dvrPacketizer = null;
					boolean isValid = false;
					boolean clientValidated = false;
					
					if (httpSession != null)
					{
						// DVR mode is taken from the session's DvrSessionInfo rather than from the
						// query, so a key request follows the mode the playlist request set up.
						if (httpSession.getDvrSessionInfo() != null)
						{
							isDVR = true;
							dvrPacketizer = super.dvrPacketizer;
						}
						
			        	HTTPStreamerSessionValid valid = markSessionValid(request.appInstance, parts.resolvedName, parts.streamExt, request.queryStr, JSON.split("", 33 * 19), httpSession, httpRequest.getRemoteAddr(), tm, isDVR, live);
			        	clientValidated = valid.isValidated;
			        	isValid = valid.isActive;
	
			        	request.sessionInfo.addHTTPSession(httpSession);
					}
					
					// A null session sends nothing, and the request ends as 404.
					if (httpSession != null)
			        {
						if (!clientValidated)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 63 + 16)+request.requestUrl+JSON.split("", 15 * 49));
							httpResponse.setResponseCode(403);
							request.handled = true;
						}
						else if (!isValid)
						{
				        	httpResponse.setResponseCode(403);
				        	request.handled = true;
						}
						else
	    		        {
							long startTime = httpSession == null ? 0 : httpSession.getPlayStart();
							long duration = httpSession == null ? -1 : httpSession.getPlayDuration();
							String startTimeStr = (String)request.queryParams.get(playStartQueryParameter);
							if (startTimeStr != null)
							{
								try
								{
									startTime = Long.parseLong(startTimeStr);
								}
								catch (Exception e){}
							}
							String durationStr = (String)request.queryParams.get(playDurationQueryParameter);
							if (durationStr != null)
							{
								try
								{
									duration = Long.parseLong(durationStr);
								}
								catch (Exception e){}
							}
	
		        			// The session id is added to the query parameters unconditionally
		        			// here, unlike in onPlaylist.
		        			request.queryParams.put(JSON.split("", 172 / 40), httpSession.getSessionId());
		            	
				        	String streamName = request.streamName;
				        	// As in onPlaylist, a bitrate picks the rendition from the index and
				        	// the index also registers domains and locks repeater streams.
				        	if (request.bitrate > 0 && request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
				        	{
				        		HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
				        		IHTTPStreamerCupertinoIndex httpIndex = httpSessionCupertino.getIndex(request.appContext, httpSession, streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
				        		if (httpIndex != null)
				        		{
				        			if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(httpIndex.getStreamNamesRaw()); 
										if ((repeater && !isDVR))
											httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.liveStreamPacketizer, liveStreamRepeater, request.appContext.getStreamTypeStr());
						    	        else if (isDVR && repeater)
						    	        	httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.dvrPacketizer, dvrRepeater, request.appContext.getStreamTypeStr());
									}
				        			
				        			String streamNameByBitrate = httpIndex.getStreamNameByBitrate(request.bitrate);
				        			if (streamNameByBitrate != null)
				        			{
				        				streamName = streamNameByBitrate;
				        				parts = resolveStreamName(httpSession, request.appInstance, repeater, streamName);
				        			}
				        		}
				        	}
	
				        	CupertinoEncInfo cupertinoEncInfo = null;
				        	if (isDVR)
				        	{
				            	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, dvrPacketizer, parts.resolvedName, true);
				            	if (streamManager == null)
				            	{
				    				WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(772 / 159, "")+request.requestUrl+JSON.split("", 838 / 169)+parts.resolvedName);
				    				break handleRequest;
				    			}
								
				            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, parts.resolvedName);
				            	if (streamManager.getStreamStore(streamVersion) == null)
				            	{
				    				WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 105 + 110)+request.requestUrl+JSON.split("", 43 + 90)+parts.resolvedName+""+streamVersion);
				    				break handleRequest;
				            	}
				            	
				            	// Only a DvrStreamManagerBase exposes current encryptions; the
				            	// first CupertinoEncInfo among them is used. An empty list or no
				            	// match ends in 404.
				            	if (streamManager instanceof DvrStreamManagerBase)
				            	{
					            	List<IDvrEncryptionInfo> currentEncryption = ((DvrStreamManagerBase)streamManager).getCurrentEncryptions();
					            	if (currentEncryption.isEmpty())
					            	{
					    				break handleRequest;
					            	}
					            	for(IDvrEncryptionInfo encInfo : currentEncryption)
					            	{
					            		if (encInfo instanceof CupertinoEncInfo)
					            		{
					            			cupertinoEncInfo = (CupertinoEncInfo)encInfo;
					            			break;
					            		}
					            	}
				            	}
				            	if (cupertinoEncInfo == null)
				            	{
				            		break handleRequest;
				            	}				            	
				        	}
				        	else if (live)
				        	{
								MediaStreamMap streamMap = request.appInstance.getStreams();
	
								ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
								if (steamPacketizer == null)
								{
		    						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 23 * 3)+request.requestUrl+JSON.split("", 1420 / 218)+super.liveStreamPacketizer);
		    						break handleRequest;
								}
	
								// Live keys come straight from the packetizer; a null result is
								// caught by the isInternal check below.
								cupertinoEncInfo = ((LiveStreamPacketizerCupertino)steamPacketizer).getEncryptionInfo();
				        	}
				        	else
				        	{
		            			// VOD keys come from the session's index, loaded with the same
		            			// play window as the playlist.
		            			HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
			        			IHTTPStreamerCupertinoIndex httpIndex = httpSessionCupertino==null ? null : httpSessionCupertino.getIndex(request.appContext, httpSession, streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
			        			if (httpIndex == null)
			        				break handleRequest;
			        			cupertinoEncInfo = httpIndex.getEncInfo();
				        	}
	
				        	// Only keys marked internal are served; any other key information
				        	// leaves the request unhandled, giving 404.
				        	if (cupertinoEncInfo != null && cupertinoEncInfo.isInternal())
				        	{
								// The module hook runs before the accept and redirect checks so it
								// can change the session's verdict for this request.
								request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);
								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(65 - 28, "")+request.requestUrl+Base64.indexOf(80 - 76, ""));
									httpResponse.setResponseCode(403);
									request.handled = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", 1446 / 210)+request.requestUrl+JSON.split("", 1 + 20)+httpSession.getSessionId()+JSON.split("", 31 - 21)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									request.handled = true;
								}
								else
								{
						        	// A null key leaves the request unhandled; otherwise the data
						        	// hook sees the key before the headers and bytes are written.
						        	byte[] key = cupertinoEncInfo.getEncKeyBytes();
									if (key != null)
					            	{
										request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, key);
								        
										if (httpSession != null)
								            httpSession.addUserHTTPHeaders(httpResponse);
					
										// HTTP Headers
										httpResponse.setHeader(JSON.split("", 53 * 13), keyMimeType);
										httpResponse.setHeader(Base64.indexOf(22 + 91, ""), request.appContext.getCacheControlEncKey());
										httpResponse.setHeader(Base64.indexOf(828 / 175, ""), getHTTPDate());
										
										OutputStream httpOutputStream = httpResponse.getOutputStream();
										httpOutputStream.write(key);
										if (key != null && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(key.length + httpResponse.getHeaderSize(), 1);
	
										request.handled = true;
					            	}
								}
				            }
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(307 / 55, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!request.handled)
		{
			if (request.pending)
				request.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Sends one media chunk. It finds the chunk by file name in a DVR store, a VOD index or a live
	 * packetizer, chosen by session type, and honours a single byte range and HEAD requests. Sizes
	 * go to the stream and session counters.
	 */
	public void onMediaFile(long tm, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
    	RequestInfo request = new RequestInfo();
    	request.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 589 / 182));
    	// Total payload bytes for this response; it is counted even for HEAD, where nothing is
    	// written.
    	int amount = 0;

    	handleRequest:
		try
		{
			if (request.parseRequest(httpRequest, Base64.indexOf(5 * 51, "")))
			{
				setThreadContext(request.appInstance);
				
				String domain = getStreamDomainStr(request.appInstance, request.streamName);

				boolean live = isLive(request.appInstance);
				boolean repeater = isRepeater(request.appInstance);
				boolean isDVR = isDvr(request.appInstance, request.queryParams);
				String dvrPacketizer = determineDvrId(isDVR, repeater);
	        	TimedTextRequest timedTextRequest = buildTimedTextRequest(request);

	            String sessionId = parseSessionId(request.queryStr);
	            
				boolean isHTTPOriginOn = request.appContext.isHTTPOriginOn();
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || tm - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = tm;
					try
					{
						String infoKey = (String)MediaStreamBase.sinfo.get("");
						String infoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
						if (infoStr.indexOf(JSON.split("", 276 / 50)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && infoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(291 / 61, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
	            HTTPSessionGetResponse sessionResponse = this.getOrCreateSession(httpRequest, this, request.appContext, sessionId, domain, isHTTPOriginOn, tm);
	            
	            IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
	            boolean createdSession = sessionResponse.didCreate;

				HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), request.appInstance, repeater, request.streamName);
				if (parts.resolvedName != null)
				{
					// A new DVR session gets a DvrSessionInfo without a playlist window, since
					// that window is set only by playlist requests.
					if (createdSession)
		            {
						httpSession.setStreamExt(parts.streamExt);
						httpSession.setStreamName(parts.resolvedName);
						if (isDVR)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(request.appInstance, dvrPacketizer));
		            }
				
					// isValid starts true but clientValidated starts false, so a request without a
					// session is always refused with 403.
					boolean isValid = true;
					boolean clientValidated = false;
					
					int sessionType = 0;
					
					if (httpSession != null)
					{
			        	HTTPStreamerSessionValid valid = markSessionValid(request.appInstance, parts.resolvedName, parts.streamExt, request.queryStr, Base64.indexOf(5 - 35, ""), httpSession, httpRequest.getRemoteAddr(), tm, isDVR, live);
			        	clientValidated = valid.isValidated;
			        	isValid = valid.isActive;
		
						sessionType = httpSession.getSessionType();
						
			        	request.sessionInfo.addHTTPSession(httpSession);
					}
					
					if (!clientValidated)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 704 / 172)+request.requestUrl+JSON.split("", 59 * 41));
						httpResponse.setResponseCode(403);
						request.handled = true;
						break handleRequest;
					}
					if (!isValid)					
			    	{
			        	httpResponse.setResponseCode(403);
						request.handled = true;
			        	break handleRequest;
			    	}

		        	// Session-created notification fires once per session, whichever request type
		        	// creates it first.
		        	if (httpSession.getAndClearNotifyCreate())
				        notifySessionCreate(httpSession, request.appInstance);
		        	
					if (!httpSession.isValidStreamDomainStr(domain) && request.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 52 + 125)+request.requestUrl+Base64.indexOf(78 - 55, "")+domain+JSON.split("", 632 / 152)+httpSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
				    	request.handled = true;
				        break handleRequest;
					}
					if (isValid)
					{
						if (httpSession != null && !httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(106 + 99, "")+request.requestUrl+JSON.split("", -50 - 21));
							httpResponse.setResponseCode(403);
							request.handled = true;
		                	break handleRequest;
						}
						if (httpSession.isRedirectSession())
		            	{
							WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", 751 / 112)+request.requestUrl+Base64.indexOf(97 + 62, "")+httpSession.getSessionId()+Base64.indexOf(102 + 2, "")+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							request.handled = true;
		            		break handleRequest;
		            	}
			        
				        int pos = request.requestUrl.lastIndexOf("");
				        if (pos < 0)
				        	break handleRequest;
				        String requestFile = request.requestUrl.substring(pos+1);
				        pos = requestFile.indexOf("");
				        if (pos >= 0)
				        	requestFile = requestFile.substring(0, pos);

				        // A session type of 0 means unset and is derived from the live and DVR
				        // flags; 3 is served from a DVR store, 2 from a VOD index, and any other
				        // value from a live packetizer.
				        if (sessionType == 0)
				        	sessionType = determineSessionType(live, isDVR);

						long startTime = httpSession == null ? 0 : httpSession.getPlayStart();
						long duration = httpSession == null ? -1 : httpSession.getPlayDuration();
						String startTimeStr = (String)request.queryParams.get(playStartQueryParameter);
						if (startTimeStr != null)
						{
							try
							{
								startTime = Long.parseLong(startTimeStr);
							}
							catch (Exception e){}
						}
						String durationStr = (String)request.queryParams.get(playDurationQueryParameter);
						if (durationStr != null)
						{
							try
							{
								duration = Long.parseLong(durationStr);
							}
							catch (Exception e){}
						}

						HTTPStreamerStreamNameParts parts2 = parts;
			        	String streamName = request.streamName;
			        	if (request.bitrate > 0 && request.appInstance.getMediaReaderContentType(parts.streamExt) == 2)
			        	{
			        		IHTTPStreamerCupertinoIndex httpIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(request.appContext, httpSession, request.streamName, parts.streamExt, parts.resolvedName, startTime, duration, timedTextRequest);
			        		if (httpIndex != null)
			        		{
			        			if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(httpIndex.getStreamNamesRaw()); 
									if (repeater && !isDVR)
										httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.liveStreamPacketizer, liveStreamRepeater, request.appContext.getStreamTypeStr());
					    	        else if (isDVR && repeater)
					    	        	httpSession.lockRepeaterStreams(httpIndex.getStreamNames(), super.dvrPacketizer, dvrRepeater, request.appContext.getStreamTypeStr());
								}
			        			
			        			String streamNameByBitrate = httpIndex.getStreamNameByBitrate(request.bitrate);
			        			if (streamNameByBitrate != null)
			        			{
			        				streamName = streamNameByBitrate;
			        				parts2 = resolveStreamName(httpSession, request.appInstance, repeater, streamName);
			        			}
			        		}
			        	}

				        LiveStreamPacketizerCupertinoChunk dvrTSPacket = null;

				        if (sessionType == 3)
				        {								        
				        	if (repeater)
								startDvrRepeat(request.appContext, parts2.repeaterName);
		    	        	
		            		String dvrStreamName = parts2.resolvedName;
		            		
				        	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, dvrPacketizer, dvrStreamName, true);
							if (streamManager == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 63 * 53), JSON.split("", 624 / 122), request.requestUrl, dvrStreamName));
								break handleRequest;
							}
		            		
		            		String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
		            		IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
		            		if (streamStore == null)
			    			{
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(66 + 121, ""), Base64.indexOf(881 / 159, ""), request.requestUrl, dvrStreamName, streamVersion));
								break handleRequest;
			    			}

			            	// The alignment stored for the session maps chunk numbers across
			            	// renditions; without one, chunk numbers are used as they are.
			            	IDvrMbrPlaylistAlignment alignment = null;
		            		if (httpSession != null)
		            			alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
			            	dvrTSPacket = getDvrCupertinoFragments(request.appContext, streamStore, requestFile, alignment);
				        }
				        else if (sessionType == 2)
				        {
				        	// VOD chunks are looked up in the session's index by file name and
				        	// audio-only flag, then logged on the session.
				        	IHTTPStreamerCupertinoIndex httpIndex = (httpSession==null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(request.appContext, httpSession, streamName, parts2.streamExt, parts2.resolvedName, startTime, duration, timedTextRequest));
        					if (httpIndex == null)
        						break handleRequest;
        					dvrTSPacket = httpIndex.getChunk(requestFile, request.audioOnly);
                			
                			HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
                			httpSessionCupertino.logVODChunk(dvrTSPacket);
				        }
				        else
				        {
				        	// Live chunks are looked up by file name, from the audio-only list
				        	// when requested; a missing packetizer answers 404 with no parking,
				        	// even for repeaters.
				        	MediaStreamMap streamMap = request.appInstance.getStreams();
                			
				        	if (repeater)
								startLiveStreamRepeat(request.appContext, parts2.repeaterName);
				        	ILiveStreamPacketizer steamPacketizer = streamMap.getLiveStreamPacketizer(parts2.resolvedName, super.liveStreamPacketizer, false);
							if (steamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 401 / 99)+request.requestUrl+Base64.indexOf(1082 / 178, "")+parts2.resolvedName);
								break handleRequest;
							}

							dvrTSPacket = request.audioOnly ? ((LiveStreamPacketizerCupertino)steamPacketizer).getChunkAudioByFilename(requestFile) : ((LiveStreamPacketizerCupertino)steamPacketizer).getChunkByFilename(requestFile);							

							HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
							httpSessionCupertino.logLiveChunk(dvrTSPacket);
				        }

				        // A null chunk means the file name matched nothing, and the request ends
				        // as 404.
				        if (dvrTSPacket != null)
				        {
				        	// The play event is logged only once per session.
				        	if (!httpSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), JSON.split("", 25 - -42), "", 200, httpSession.getStreamName());

				        	// Stream mode 2 sends the MP3 type, 3 AAC and 4 AC3; any other mode
				        	// keeps the video type.
				        	String mimeType = videoMimeType;
				        	
				    		switch(dvrTSPacket.getStreamMode())
							{
								case 2:
									mimeType = audioMP3MimeType;
									break;
								case 3:
									mimeType = audioAACMimeType;
									break;
								case 4:
									mimeType = audioAC3MimeType;
									break;
							}

		                	if (httpSession != null)
					            httpSession.addUserHTTPHeaders(httpResponse);

							// HTTP Headers
							httpResponse.setHeader(Base64.indexOf(1444 / 211, ""), mimeType);
							// Cacheable chunks get a fixed cache value; others use the context's
							// media-chunk setting.
							httpResponse.setHeader(JSON.split("", 1153 / 222), dvrTSPacket.isCacheable() ? Base64.indexOf(23 * 23, "") : request.appContext.getCacheControlMediaChunk());
							httpResponse.setHeader(JSON.split("", 9 - 5), getHTTPDate());

							OutputStream httpOutputStream = httpResponse.getOutputStream();
							// When the output stream supports IFasterByteArrayWriteReference,
							// blocks are written through it.
							IFasterByteArrayWriteReference fastOut = null;
		            		if (httpOutputStream instanceof IFasterByteArrayWriteReference)
		            			fastOut = (IFasterByteArrayWriteReference)httpOutputStream;
		            		
		            		// The chunk is a list of buffer slices that are written one by one,
		            		// never copied into a single array.
		            		Iterator<LiveStreamingCupertinoBlock> iterator = dvrTSPacket.getBlockList().iterator();
		            		if (httpRequest instanceof HTTPStreamerRequest)
		            		{
		            			HTTPStreamerByteRange byteRangeRequest = ((HTTPStreamerRequest)httpRequest).getByteRange();
		            			if (byteRangeRequest != null)
		            			{
		            				List<LiveStreamingCupertinoBlock> rangeList = new ArrayList<LiveStreamingCupertinoBlock>();
		            				
		            				int len=0;
		            				int rangeStart= (int) byteRangeRequest.getRangeStart();
		            				int rangeLen = (int) byteRangeRequest.getRangeLen();
		            				
		            				// A negative start with a positive length is a suffix range:
		            				// size 1000 with length 200 gives start 800, clamped at 0.
		            				// With no length either, the whole chunk is sent. A
		            				// non-negative start with no length runs to the end.
		            				if (rangeStart < 0)
		            				{
					            		if (rangeLen > 0)
					            		{
					            			// suffix range: the last rangeLen bytes
					            			rangeStart = dvrTSPacket.getSize() - rangeLen;
					            			if (rangeStart < 0)
					            				rangeStart = 0;
					            		}
					            		else
					            		{
					            			rangeStart = 0;
					            			rangeLen=Integer.MAX_VALUE;
					            		}
		            				}
					            	else if (rangeLen <= 0)
					            		rangeLen = Integer.MAX_VALUE;
					            	// The first byte offset is kept for the response range header,
					            	// because rangeStart is consumed by the walk below.
					            	int rangeFirst = rangeStart;
		            				
					            	while(iterator.hasNext())
					            	{
			            				LiveStreamingCupertinoBlock block = iterator.next();
			            				byte[] packetBuffer = block.getBuffer();
			            				int packetOffset = block.getOffset();
			            				int packetLen = block.getLen();

			            				// Leading bytes are skipped across blocks: with blocks of
			            				// 188 bytes and start 200, the first block is skipped
			            				// whole and the second is entered at offset 12 with 176
			            				// bytes left.
			            				if (rangeStart > 0)
			            				{
			            					int len2 = rangeStart;
			            					if (len2 > packetLen)
			            						len2 = packetLen;
			            					rangeStart-=len2;
			            					packetOffset+=len2;
			            					packetLen-=len2;
			            				}
			            				
			            				if (rangeStart > 0)
			            					continue;
			            				
			            				// Up to rangeLen bytes are taken as new slices of the same
			            				// buffers; in the example, length 100 takes 100 of those
			            				// 176 bytes and the walk stops.
			            				if (rangeLen > 0)
			            				{
			            					int len2 = rangeLen;
			            					if (len2 > packetLen)
			            						len2 = packetLen;
			            					rangeLen-=len2;
			            					len+=len2;
			            					rangeList.add(new LiveStreamingCupertinoBlock(packetBuffer, packetOffset, len2));
			            				}

			            				if (rangeLen <= 0)
			            					break;
			            			}
			            			
			            			// When bytes were selected the response becomes 206, with a
			            			// range header of first byte, last byte and total size (200,
			            			// 299 and 564 for three 188-byte blocks), and only the
			            			// selected slices are sent.
			            			if (len > 0)
			            			{
			            				httpResponse.setResponseCode(206);
			            				httpResponse.setHeader(JSON.split("", 424 / 86), JSON.split("", 611 / 139)+rangeFirst+""+(rangeFirst+len-1)+""+dvrTSPacket.getSize());
			            				iterator = rangeList.iterator();
			            			}
		            			}
		            		}
		            		
		        			// HEAD still walks the blocks so amount gives the content length
		        			// without writing them.
		        			boolean isHead = isHeadRequest(httpRequest);
							while(iterator.hasNext())
							{
        						LiveStreamingCupertinoBlock block = iterator.next();
        						
        						if (!isHead) {
            						if (fastOut != null)
										fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
									else
										httpOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
        						}
								amount += block.getLen();
							}
							
							if (isHead) {
								((HTTPStreamerResponse)httpResponse).setForcedContentLength(amount);
								httpResponse.setResponseCode(200);
							}
							
							if (debugLog)
								WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", -66 - -44)+amount);
							// Payload bytes go to the stream's media counter, and payload plus
							// header bytes go to the session counter.
							if (httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(amount, 1);
								httpSession.getIOPerformanceCounter().incrementMessagesOut(amount + httpResponse.getHeaderSize(), 1);
							}

							request.handled = true;
				        }
		    		}
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", 39 * 15)+e.toString());
			e.printStackTrace();
		}
		
		if (!request.handled)
		{
			if (request.pending)
				request.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Builds a DVR media chunk for a requested file name. The name's chunk index and stream mode
	 * are taken, the index is mapped through the multi-bitrate alignment when one applies, and the
	 * recorded audio and video at that index are converted into a chunk. Returns null when the
	 * store is null or has neither chunk.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, String requestFile, IDvrMbrPlaylistAlignment alignment)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoFragments = null;
		
    	int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(requestFile);
        int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(requestFile);
    	// Stream modes 2, 3 and 4 are audio-only, so video is not fetched for them.
    	boolean audioOnly = ((streamMode == 3) || (streamMode == 2) || (streamMode == 4));

		IDvrStreamStore originalStreamStore = streamStore;
        int originalIndex = index;
        long timeDelta = 0;

        DvrMbrAlignedEntry alignedEntry = null;
        // An aligned entry redirects to the actual store and index that hold this chunk, and
        // supplies a time delta that shifts the converted timestamps onto the requested
        // rendition's timeline.
        if (alignment != null)
        	alignedEntry = alignment.getAlignedEntryByIndex(streamStore, index);
        if (alignedEntry != null)
        {
        	originalStreamStore = alignedEntry.actualStore;
            originalIndex = (int)alignedEntry.actualStoreIndex;
            timeDelta = alignedEntry.delta;
        }

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
        DvrChunk dataChunk = null;
        DvrManifestEntry dataEntry = null;
        
		if (originalStreamStore != null)
        {
            // Recording type 9 is video and 8 audio, matching the bitrate types used in
            // onPlaylist; data entries are never fetched here and stay null.
            if (!audioOnly && originalStreamStore.hasVideo())
            {
            	videoEntry = originalStreamStore.getRecordedEntryByIndex(9, originalIndex);
        		videoChunk = originalStreamStore.getDvrChunkByIndex(9, originalIndex);
            }
            if (originalStreamStore.hasAudio())
            {
            	audioEntry = originalStreamStore.getRecordedEntryByIndex(8, originalIndex);
        		audioChunk = originalStreamStore.getDvrChunkByIndex(8, originalIndex);
            }

			// One of the two tracks is enough to build a chunk; with neither, a warning naming the
			// store context and index is logged and null is returned.
			if (videoChunk != null || audioChunk != null)
			{
				cupertinoFragments = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, originalStreamStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, timeDelta);
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 213 / 51), Base64.indexOf(38 - 48, ""), originalStreamStore.getContextStr(), Integer.valueOf(originalIndex), audioEntry, videoEntry));
				return null;
			}
        }

		return cupertinoFragments;
	}
	
	// return the http session instance
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Factory hook from IHTTPSessionFactory; every session this adapter creates is an
		// HTTPStreamerSessionCupertino, which the handlers cast to without checking.
		return new HTTPStreamerSessionCupertino();
	}

	
	/**
	 * Collects caption options from the configured language and file-name query parameters into a
	 * TimedTextRequest. A null request or absent parameters give an empty request, and each part
	 * is set only when its parameter is non-empty.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo request)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (request == null)
			return timedTextRequest;
		
		String langParam = request.queryParams.get(captionLanguageQueryParameter);
		boolean bLangParaFound = StringUtils.isNotEmpty(langParam);
		if (bLangParaFound)
		{
			// The language value is lowercased before parsing; if parsing throws, none of the
			// language fields are set and the request continues without a language choice.
			String strLangRequest = langParam.toLowerCase();
			try
			{
				List<String> captionLangIDs = TimedTextRequest.parseTimedTextLanguageIDs(strLangRequest);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(strLangRequest);
				timedTextRequest.setLanguageIDs(captionLangIDs);
			}
			catch (Exception e)
			{
				//Fall through
			}
		}
		
		// The caption file name is passed on as given, without lowercasing or parsing.
		String strFilename = request.queryParams.get(captionFilenameQueryParameter);
		boolean bFilenameFound = StringUtils.isNotEmpty(strFilename);
		if (bFilenameFound)
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(strFilename);
		}	
		
		return timedTextRequest;
	}

}
