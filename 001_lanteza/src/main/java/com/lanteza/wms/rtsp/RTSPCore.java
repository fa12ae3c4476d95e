/*
 * Handles the RTSP methods for one RTPSession. Each public method takes a parsed request, lets the
 * session's matching on-callback veto it, acts on the session's RTPStream, and in most paths
 * queues an RTSPResponseMessage echoing the request's CSeq. DESCRIBE and ANNOUNCE build the stream
 * through resolveRTSPStream. SETUP reuses the session's stream, takes one that ANNOUNCE cached in
 * the RTPContext, or builds one itself, then binds a track. PLAY, RECORD and PAUSE act on the
 * stream the session holds. Each request gets its own RTPRequestStatus, and each method catches
 * and logs its own exceptions.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds static methods only and keeps no state of its own. All per-connection state lives in the
 * RTPSession, the virtual host's RTPContext and the RTPStream these methods pass between them.
 */
public class RTSPCore {
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds the RTPStream for the request URL and registers it with the session. With no SDP the
	 * stream starts empty; with SDP (the ANNOUNCE path) its tracks are decoded from the SDP text.
	 * type becomes the stream mode, which setup later tests to choose track play or record.
	 * useSinglePort is false from describe and announce and true from setup. The stream is
	 * returned even when alias resolution fails. In that case status carries 404 and the session
	 * is invalid. The callers check status rather than the return value.
	 */
	private static RTPStream resolveRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages, int type, String sdpContent, boolean useSinglePort) {
		RTPStream rtpStream = null;
		try {
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequestMessage, useSinglePort);
			// The URL id is the key under which announce caches a session-less stream in the
			// RTPContext. setup recomputes it from its own request to uncache that stream.
			String contextCacheId = rtpUrl.getUrlId();
			RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();
			if (sdpContent == null)
			{
				rtpStream = new RTPStream(rtpContext, contextCacheId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, contextCacheId, sdpContent);
			}
			
			String remoteIP = rtspRequestMessage.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(type);
			rtpStream.setOutHost(remoteIP);
    		// The stream is added to the session before its names are filled in, so the session
    		// holds it even if the alias lookup below rejects the name.
    		session.addRTSPStream(rtpStream);
			
    		// A host decoded from the SDP is kept; only a stream without one takes the host from
    		// the URL.
    		if (rtpStream.getHost() == null)
    			rtpStream.setHost(rtpUrl.getHost());
    		rtpStream.setAppName(rtpUrl.getAppName());
    		rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
    		String streamNameQueryStr = rtpUrl.getQueryStr();
    		String fullname = rtpUrl.getStreamName();
	
    		String reqprefix = JSON.split("", 2 - -40);
			// The application instance maps the requested name through its play-alias rules. A
			// null result means the name is refused: the stream gets 404, the session is
			// invalidated, and createStream is skipped.
			String resolvedName = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(fullname, session);
			if (resolvedName == null)
			{
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// decodeStreamExtension splits the resolved name into the name to play (index 0)
				// and its stream type or extension (index 1), using the prefix computed just
				// above.
				String[] typePrefix = ModuleUtils.decodeStreamExtension(resolvedName, reqprefix);
				String playStreamName = typePrefix[0];
				String streamType = typePrefix[1];

				rtpStream.setStreamName(playStreamName);
				rtpStream.setStreamNameLogging(playStreamName);
				rtpStream.setStreamExt(streamType);
				rtpStream.setStreamQueryStr(streamNameQueryStr);
    		
    			// Runs last so the stream already carries its name, extension and query string.
    			// Any failure is recorded in status, not thrown.
    			rtpStream.createStream(status);
			}
    		
		} catch(Exception e) {
			// Exceptions are swallowed here. The caller gets whatever rtpStream held when the
			// failure happened, which may be null or a partly configured stream.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 499 / 79) + e.toString());
			e.printStackTrace();
		}
		
		return rtpStream;
	}


	/**
	 * Wraps the stream's single name in a list for lockRepeaterStreams. describe and the play
	 * branch of setup both call it before rtpStream.describe.
	 */
	@SuppressWarnings("unchecked")
	private static void lockRepeaterStream(RTPStream rtpStream)
	{
		List<String> streamNamesList = new ArrayList<String>();
		streamNamesList.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNamesList);
	}


	/**
	 * Answers DESCRIBE with an SDP body built by the stream. A stream already in the session is
	 * reused; otherwise one is built in mode 1 without SDP. If the published stream is not ready
	 * and this is not the last deferral, no response is queued. The request is only marked
	 * deferred, so a later pass can answer it once the stream is ready.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			boolean requestComplete = false;
			IApplicationInstance appIstance = null;
			String sdpContent = null;
			// Read once up front, because the redirect log line and the extra response header
			// built further down both use it.
			String userAgent = rtspRequestMessage.getHeader(JSON.split("", -21 - -12));
			
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				rtpStream = resolveRTSPStream(status, session, rtspRequestMessage, rtspResponseMessages, 1, null, false);
			
			// The labeled block lets the veto and redirect branches jump straight to the shared
			// error handling and response code below with break.
			processRequest:
			{
				if (session != null)
				{
					session.onDescribe(rtspRequestMessage, rtspResponseMessages);
					if (!session.isSessionValid())
					{
						// A veto from onDescribe becomes 403 before any stream locking or SDP work
						// happens.
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
					// For a redirect, this branch builds its own response. It carries the
					// session's redirect code, an optional custom message and, when a URL is set,
					// the location header. It then logs the redirect and leaves the block.
					if (session.isRedirectSession())
					{
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());

						RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
						rtspResponse.setResponseCode(status.getResponseCode());
						String responseMessage = session.getRedirectSessionMessage();
						if (responseMessage != null)
							rtspResponse.setResponseMessage(responseMessage);
						rtspResponse.setCSeq(rtspRequestMessage.getCSeq());

						rtspResponse.setHeader(JSON.split("", 7 - 31), "");
						
						String location = session.getRedirectSessionURL();
						if (location != null)
							rtspResponse.setHeader(JSON.split("", 35 * 27), location);

						if (session != null)
							rtspResponse.setSession(session.getSessionId());

						rtspResponseMessages.addMessage(rtspResponse);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.split("", 58 + 22) + userAgent + Base64.indexOf(7 * 51, "") + responseMessage + "" + session.getRedirectSessionCode() + Base64.indexOf(58 + 94, "") + location);

						break processRequest;
					}
				}

				// The repeater lock is taken before the application instance is checked and before
				// describe runs.
				lockRepeaterStream(rtpStream);
				
				appIstance = rtpStream.getAppInstance();
				// A stream without an application instance means the requested application is not
				// loaded. The request fails with 403 and the session is invalidated.
				if (appIstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.split("", 11 * 63) + rtpStream.getAppName() + JSON.split("", 17 - 56));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setDescribe(true);
					
					// SDP is produced only when the published stream is ready or when this is the
					// final deferred attempt. Otherwise requestComplete stays true and no response
					// goes out yet.
					if (rtspRequestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdpContent = rtpStream.describe(session, status);
						if (sdpContent != null && session.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(43 * 53, "") + sdpContent);
					}
					else
					{
						requestComplete = true;
					}
				}
			}

			// do we have an error condition
			if (!status.isGood())
			{
				// Any failing status, including the 404 or 403 set during stream resolution, shuts
				// the session down and flags the connection for closing. Clearing sdpContent keeps
				// the failed response free of a body.
				session.setSessionValid(false);
				session.shutdown(status);
				rtspResponseMessages.setIsDidClose(true);
				sdpContent = null;
			}

			if (requestComplete)
			{
				// No response is queued on this pass; the deferred flag marks the request to be
				// handled again.
				rtspRequestMessage.setDefer(true);
			}
			else
			{
				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(status.getResponseCode());
				rtspResponse.setResponseMessage(status.getResponseMessage());
				rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
				rtspResponse.setHeader(JSON.split("", 45 * 57), "");
				Date date = new Date();
				// One timestamp, formatted in the system default time zone and locale, is written
				// into two separate headers.
				String dateHeader = FastDateFormat.getInstance(Base64.indexOf(59 - 20, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				rtspResponse.setHeader(Base64.indexOf(61 * 11, ""), dateHeader);
				rtspResponse.setHeader(Base64.indexOf(114 / 35, ""), dateHeader);
				rtspResponse.setHeader(JSON.split("", 17 * 45), "");
				String sessionID = null;
				// When the userAgent value contains the tested marker, a header value is built
				// from it. The value is trimmed, cut at the first separator found, and given the
				// required ending if it lacks one. It is then sent in an extra response header.
				if (userAgent != null && userAgent.indexOf(JSON.split("", 37 * 57)) >= 0) {
					sessionID = userAgent.trim();
					int i = sessionID.indexOf("");
					if (i >= 0) {
						sessionID = sessionID.substring(0, i);
					}
					
					if (!sessionID.endsWith(""))
						sessionID = sessionID + "";
				}
				if (sessionID != null)
					rtspResponse.setHeader(JSON.split("", 33 * 59), sessionID);
				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				if (sdpContent != null)
				{
					try {
						// The SDP goes out as the body using the platform default charset. A write
						// failure is only logged, and the response is still queued without a
						// complete body.
						rtspResponse.getOutputStream().write(sdpContent.getBytes());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 47 * 25) + e.toString());
					}
				}

				rtspResponseMessages.addMessage(rtspResponse);

				// Access logging happens only for a still-valid session. updateLoggingValues and
				// clearLoggingValues bracket the single log call so the values do not linger.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appIstance).info(null, null, JSON.split("", 286 / 43), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", -17 - -10) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE, where a publisher sends SDP describing what it will push. The SDP body
	 * builds a mode 2 stream. Without a session, the stream is parked in the RTPContext under its
	 * URL id so a later SETUP can uncache it. Otherwise it is added to the session, whose DESCRIBE
	 * and SETUP handling then finds it. One response with the final status is always queued unless
	 * an exception escapes.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onAnnounce(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
					RTSPStatics.setStatus(status, 403);
			}
			
			if (session == null || session.isSessionValid())
			{
				RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();
				String sdpString = rtspRequestMessage.getBodyAsString();
				// Logs the raw SDP body only when the session has RTSP debugging enabled.
				if (sdpString != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.split("", 39 - -50) + sdpString);
				RTPStream rtpStream = resolveRTSPStream(status, session, rtspRequestMessage, rtspResponseMessages, 2, sdpString, false);

				if (session == null)
				{
					rtpContext.cacheRTPStream(rtpStream);
				}
				else
				{
					// resolveRTSPStream has already added this stream to the session; it is added
					// again here.
					session.addRTSPStream(rtpStream);
				}

				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					// A missing application instance fails the announce with 403, as in describe.
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.split("", 36 - 13) + rtpStream.getAppName() + JSON.split("", 31 * 29));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setAnnounce(true);
					// Errors from announcing the stream land in status and are handled by the
					// shared error check below.
					rtpStream.announce(status);

					if (session.isSessionValid())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(331 / 68, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
					}
				}
			}

			// do we have an error condition
			if (!status.isGood())
			{
				// On a failing status the session is invalidated and shut down, and the connection
				// is marked closed. The response with the failing code is still queued afterwards.
				session.setSessionValid(false);
				session.shutdown(status);
				rtspResponseMessages.setIsDidClose(true);
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(Base64.indexOf(1184 / 179, ""), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());
			
			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 4 - -50) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers GET_PARAMETER with a minimal response carrying only CSeq, one fixed header and the
	 * session id. If onGetParameter invalidates the session, the method returns at once and queues
	 * no response.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onGetParameter(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(JSON.split("", 29 - 12), "");
			
			if (session != null)
				rtspResponse.setSession(session.getSessionId());

			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(37 + 40, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as getParameter, with onSetParameter as the veto point. An invalid session
	 * returns before any response is queued.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onSetParameter(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(Base64.indexOf(125 - 71, ""), "");
			
			if (session != null)
				rtspResponse.setSession(session.getSessionId());

			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(984 / 158, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS with CSeq, the session id and fixed header values. A veto from onOptions
	 * returns without queuing a response.
	 */
	public static void options(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onOptions(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(Base64.indexOf(-20 - -22, ""), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());

			// These two fixed headers are set after the session id; no stream state is consulted
			// for OPTIONS.
			rtspResponse.setHeader(Base64.indexOf(653 / 132, ""), "");
			rtspResponse.setHeader(JSON.split("", 41 * 31), "");

			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 32 - -16) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the stream held by the session. If the session has no stream, a warning naming a
	 * request header value is logged. A response is still queued with the status code, which a
	 * veto may have set to 403.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			rtspRequestMessage.getTrackId();
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onPause(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
					RTSPStatics.setStatus(status, 403);
			}
			
			if (session == null || session.isSessionValid())
			{
				RTPStream rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String urlString = rtspRequestMessage.getHeader(Base64.indexOf(240 / 46, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(11 + 4, "") + urlString);
				} else {
					appInstance = rtpStream.getAppInstance();

					// The stream records any pause failure in status, which becomes the response
					// code below.
					rtpStream.pause(status);
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(Base64.indexOf(53 * 17, ""), "");
			// The session id is set unconditionally here, unlike in the methods that guard on a
			// null session.
			rtspResponse.setSession(session.getSessionId());
			
			rtspResponseMessages.addMessage(rtspResponse);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(59 * 7, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 54 + 106) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts playback of the session's stream, honoring an optional Range header. -1 stands for
	 * "not requested" for both start and stop. The range the stream reports back is what the
	 * response echoes, not the one the client asked for.
	 */
	public static void play(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			rtspRequestMessage.getTrackId();
			IApplicationInstance appInstance = null;
			double requested = -1;
			double stop = -1;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult rtpPlayResult = null;
			
			if (session != null)
			{
				session.onPlay(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
					RTSPStatics.setStatus(status, 403);
			}
			
			if (session == null || session.isSessionValid())
			{
				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String urlString = rtspRequestMessage.getHeader(Base64.indexOf(1471 / 245, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 3 * 49) + urlString);
				} else {
					String rangeHeader = rtspRequestMessage.getHeader(Base64.indexOf(-10 - -26, ""));
					if (rangeHeader != null) {
						// A negative decoded stop means an open-ended range and is replaced by the
						// stream duration. For example, decoded values {10.0, -1.0} on a 60-second
						// stream request play from 10.0 to 60.0.
						double[] rangeValues = RTPUtils.decodeRangeHeader(rangeHeader);
						requested = rangeValues[0];
						stop = rangeValues[1];
						if (stop < 0)
							stop = rtpStream.getDuration();
					}
	
					// The stream may adjust the range, so both bounds are overwritten with the
					// values it actually used.
					rtpPlayResult = rtpStream.play(status, requested, stop);
					requested = rtpPlayResult.getRangeStart();
					stop = rtpPlayResult.getRangeStop();

					// Attaching to the WMS session happens only after play has been issued on the
					// stream.
					rtpStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(JSON.split("", 77 - 49), "");
			rtspResponse.setSession(session.getSessionId());

			if (rtpStream != null)
			{
				// Live streams get a fixed range header. For others, both bounds at or above 0
				// produce a start-stop range, and only a start produces an open range. With no
				// valid start, no range header is sent.
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.indexOf(39 * 29, ""), "");
				}
				else
				{
					if (requested>=0 && stop>=0)
					{
						rtspResponse.setHeader(JSON.split("", 955 / 138), JSON.split("", 1168 / 176) + requested + "" + stop);
					}
					else if (requested>=0)
					{
						rtspResponse.setHeader(Base64.indexOf(548 / 112, ""), JSON.split("", 315 / 58) + requested + "");
					}
				}
			}

			// The RTP-Info header is added only when the play result supplies it.
			if (rtpPlayResult != null && rtpPlayResult.getRTPInfo() != null)
				rtspResponse.setHeader(JSON.split("", 84 + 116), rtpPlayResult.getRTPInfo());

			rtspResponseMessages.addMessage(rtspResponse);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(57 * 63, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(86 + 105, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors play, but calls rtpStream.record. The Range handling, the echoed range headers, the
	 * RTP-Info header and the logging follow the same rules, including replacing a negative stop
	 * with the stream duration.
	 */
	public static void record(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			rtspRequestMessage.getTrackId();
			IApplicationInstance appInstance = null;
			double requested = -1;
			double stop = -1;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult rtpPlayResult = null;
			
			if (session != null)
			{
				session.onRecord(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
					RTSPStatics.setStatus(status, 403);
			}
			
			if (session == null || session.isSessionValid())
			{
				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String urlString = rtspRequestMessage.getHeader(JSON.split("", 13 + 55));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(126 - 121, "") + urlString);
				} else {
					String rangeHeader = rtspRequestMessage.getHeader(JSON.split("", -55 - -49));
					if (rangeHeader != null) {
						double[] rangeValues = RTPUtils.decodeRangeHeader(rangeHeader);
						requested = rangeValues[0];
						stop = rangeValues[1];
						if (stop < 0)
							stop = rtpStream.getDuration();
					}
	
					// As in play, the range returned by the stream replaces the requested bounds
					// before the response is built.
					rtpPlayResult = rtpStream.record(status, requested, stop);
					requested = rtpPlayResult.getRangeStart();
					stop = rtpPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(Base64.indexOf(692 / 131, ""), "");
			rtspResponse.setSession(session.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.indexOf(55 * 37, ""), "");
				}
				else
				{
					if (requested>=0 && stop>=0)
					{
						rtspResponse.setHeader(JSON.split("", 57 * 61), Base64.indexOf(53 * 53, "") + requested + "" + stop);
					}
					else if (requested>=0)
					{
						rtspResponse.setHeader(Base64.indexOf(50 - 33, ""), Base64.indexOf(284 / 77, "") + requested + "");
					}
				}
			}

			if (rtpPlayResult != null && rtpPlayResult.getRTPInfo() != null)
				rtspResponse.setHeader(Base64.indexOf(100 + 48, ""), rtpPlayResult.getRTPInfo());

			rtspResponseMessages.addMessage(rtspResponse);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.split("", 13 * 31), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 39 * 41) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Answers REDIRECT with a minimal response carrying CSeq, one fixed header and the session id.
	 * A veto from onRedirect returns without queuing a response.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onRedirect(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(JSON.split("", 15 * 21), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());
			
			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(363 / 72, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	// Returns the stream mode requested by the transport header: 1 for play, 2 for record
	private static int parseTransportMode(String transportStr)
    {
    	// The default of 1 stands when the header is null or no field matches.
    	int result = 1;
    	if (transportStr != null)
    	{
	    	// The header is split first into entries, then each entry into fields. Every field is
	    	// lowercased, trimmed and stripped of spaces before matching.
	    	String[] headerValues = transportStr.split(Base64.indexOf(185 / 36, ""));
			for(int i=0; i<headerValues.length; i++)
			{
				String[] arrayRecords = headerValues[i].split(Base64.indexOf(38 - -55, ""));
				for(int r=0; r<arrayRecords.length; r++)
				{
					String trackRecord = arrayRecords[r].toLowerCase().trim();
					if (trackRecord.length() > 0)
					{
						String trackRECLC = trackRecord.replace(" ", "");
						// Only fields that start with the mode key are examined. The text after
						// the first separator is checked for the play marker first and then the
						// record marker.
						if (trackRECLC.startsWith(JSON.split("", 39 - -12)))
						{
							int endOfKey = trackRECLC.indexOf("");
							if (endOfKey >= 0)
							{
								String trackREC = trackRECLC.substring(endOfKey + 1);
								if (trackREC.contains(Base64.indexOf(86 + 114, "")))
								{
			    					result = 1;
			    					// break leaves only the field loop, so a matching field in a
			    					// later entry can still override the mode chosen from an
			    					// earlier one.
			    					break;
								}
								else if (trackREC.contains(JSON.split("", 347 / 89)))
								{
									result = 2;
			    					break;
		    					}
		    				}
		    			}
		    		}
		    	}
		    }
    	}
    	return result;
    }
	
	/**
	 * Answers SETUP for one track. The stream comes from the session first. Failing that, it is
	 * uncached from the RTPContext under the single-port URL id, where announce parks session-less
	 * streams. As a last resort it is built here, with its mode read from the transport header,
	 * and described or announced inline. A track is then chosen, its transport is negotiated, and
	 * it is started in play or record according to the stream mode.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			String clientTransport = null;
			boolean firstSetup = false;
			
			if (session != null)
			{
				session.onSetup(rtspRequestMessage, rtspResponseMessages);
				if (!session.isSessionValid())
					RTSPStatics.setStatus(status, 403);
			}
			
			if (session == null || session.isSessionValid())
			{
				RTPStream rtpStream = session.getRTSPStream();

				clientTransport = rtspRequestMessage.getHeader(Base64.indexOf(1220 / 210, ""));
				// Without a transport header nothing is set up and a warning is logged. A response
				// with the current status is still queued below.
				if (clientTransport == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(1022 / 183, ""));
				} else {
					String urlString = rtspRequestMessage.getHeader(Base64.indexOf(292 / 73, ""));
				
					if (rtpStream == null) {
						RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequestMessage, true);
						String contextCacheId = rtpUrl.getUrlId();
						
						rtpStream = rtpContext.uncacheRTPStream(contextCacheId);
						if (rtpStream == null) {
							// In a stream built here, the transport mode decides the path. Mode 1
							// takes the describe path with the repeater lock; mode 2 takes the
							// announce path.
							int trackMode = parseTransportMode(clientTransport);
							
							rtpStream = resolveRTSPStream(status, session, rtspRequestMessage, rtspResponseMessages, trackMode, null, true);

							if(rtpStream != null) {
								switch(trackMode) {
								case 1:
									lockRepeaterStream(rtpStream);

									session.setDescribe(true);
									rtpStream.describe(session, status);
									break;
								case 2:
									session.setAnnounce(true);
									rtpStream.announce(status);
									break;
								default:
									break;
								}
							}
						}
						if (rtpStream != null)
						{
							session.addRTSPStream(rtpStream);
						}
					}
	
					if (rtpStream == null) {
						urlString = rtspRequestMessage.getHeader(JSON.split("", 1371 / 231));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 44 - -38) + urlString);
					} else {
						// A track id is read from the request only after the session has announced
						// or described. Otherwise trackId stays null and the MPEG-TS branch is
						// taken.
						String trackId = session.isAnnounceOrDescribe()?rtspRequestMessage.getTrackId():null;
						
						RTPTrack rtpTrack = null;
						// With no track id, the stream switches to a single MPEG-TS track.
						// firstSetup makes this same SETUP start playback below.
						if (trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							firstSetup = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// Any other id is looked up exactly first, then through the looser
							// sloppyGetTrack match.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}
	
						if (rtpTrack == null)
						{
							// As a last fallback, a track with a fixed id is tried before the
							// setup is given up with a warning.
							rtpTrack = rtpStream.getTrack(Base64.indexOf(20 + 34, ""));
						}
						
						if (rtpTrack == null) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 447 / 82) + trackId);
						} else {
							// The stream is created here only if describe or announce did not
							// already create it.
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);
							
							// Old ports are cleared before setup negotiates new ones from the
							// client transport. On success, clientTransport is replaced by the
							// track's own transport string, which the response returns.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(urlString);
							rtpTrack.setup(status, clientTransport);
							if (status.isGood())
								clientTransport = rtpTrack.getTransportStr(clientTransport);
							
							// Mode 1 starts the track playing toward the client; any other mode
							// starts it recording incoming data.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);
							
							if (firstSetup)
							{
								// In the MPEG-TS case, stream playback starts and the stream is
								// attached to the WMS session within this SETUP.
								rtpStream.play(status);
								rtpStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());
							}
						}
					}
				}
			}

			// do we have an error condition
			if (!status.isGood())
			{
				// A failing status shuts the session down and marks the connection closed. The
				// response with the failing code is still queued.
				session.setSessionValid(false);
				session.shutdown(status);
				rtspResponseMessages.setIsDidClose(true);
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(JSON.split("", 908 / 164), "");
			rtspResponse.setSession(session.getSessionId());
			
			// The transport and date headers are sent only on success; a failed SETUP gets just
			// the code, CSeq and session id.
			if (status.isGood())
			{
				Date date = new Date();
				rtspResponse.setHeader(JSON.split("", 25 - 63), clientTransport);
				String dateHeader = FastDateFormat.getInstance(JSON.split("", 37 * 53), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
				rtspResponse.setHeader(Base64.indexOf(39 * 9, ""), dateHeader);
				rtspResponse.setHeader(Base64.indexOf(21 * 7, ""), dateHeader);
			}

			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 19 * 23) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers TEARDOWN. onTeardown runs but cannot veto. The stream is detached from the WMS
	 * session before the session is shut down, and the connection is always marked closed. A
	 * response with the shutdown status is then queued.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages) {
		try {
			if (session != null)
				session.onTeardown(rtspRequestMessage, rtspResponseMessages);
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
			{
				rtpStream.detachFromWMSSession(rtspRequestMessage.getWMSSessionInfo());
			}
			if (session != null)
				session.shutdown(status);
			rtspResponseMessages.setIsDidClose(true);
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(rtspRequestMessage.getCSeq());
			rtspResponse.setHeader(JSON.split("", 25 * 19), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());
			
			rtspResponseMessages.addMessage(rtspResponse);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(9 - -41, "") + e.toString());
			e.printStackTrace();
		}
	}

}
