/*
 * Routes RTSP traffic arriving on a connection to RTSP method handlers, HTTP-tunnelling handlers
 * or idle housekeeping. service is the entry point: it first replays any deferred request, then
 * dispatches by request type and protocol. For plain RTSP, decodeMessage splits the raw bytes into
 * interleaved RTP frames and RTSP messages. Each message goes to handleMessage, which resolves or
 * creates an RTPSession through getSession, picks an authentication handler and calls the matching
 * RTSPCore operation. Bytes that do not yet form a whole message, and deferred requests, are kept
 * in the shared RtmpSessionInfo and picked up by the next service call.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IWriteListener;

public class RTSPRequestAdapter
{

	/**
	 * Looks up an existing RTPSession by the RTSP session id stored in the connection's
	 * RtmpSessionInfo and never creates one; it returns null when the vhost, RTP context,
	 * sessions, session info or id is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
						if (rtmpSessionInfo != null)
							sessionId = rtmpSessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the RTPSession for an RTSP request, first by the id the request carries, then by a
	 * header value. A new session is built only when none is found and createSession is true. The
	 * application instance must resolve, or no session is made and null is returned. A session
	 * that is found or created is touched before returning.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean createSession, boolean failOnUrlFormat)
	{
		RTPSession session = null;

		RtmpSessionInfo wmsSessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		// Records whether the id came from the request itself, so that only an id found elsewhere
		// or newly generated is written back into the request at the end.
		boolean sessionIdWasNull = true;
		String sessionId = null;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				sessionIdWasNull = false;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.indexOf(16 + 29, ""));

		// An id that names no known session is dropped, which makes the request eligible for a new
		// session below.
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if (session == null)
				sessionId = null;
		}

		// Session creation resolves the application instance under the vhost application write
		// lock. A missing application only logs a warning and leaves inst null, so no session is
		// created.
		if (sessionId == null && createSession == true)
		{
			RTPUrl url = getRTPUrl(request, failOnUrlFormat);
			String appName = url.getAppName();
			String instanceName = url.getAppInstanceName();

			IAuthenticateRTSP authenticateHandler = null;

			IApplicationInstance inst = null;

			IAuthenticateRTSP authenticateHandlerPublish = null;
			IAuthenticateRTSP authenticateHandlerPlay = null;

			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();

			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					inst = app.getAppInstance(instanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.split("", 31 * 5) + appName + JSON.split("", -30 - -26));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(36 - 29, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			if (inst != null)
			{
				// A request-timeout property on the application overrides the connection's
				// timeout, with the current value as the default. service uses it to decide when a
				// deferred request is on its last try.
				wmsSessionInfo.setRTSPRequestTimeout(inst.getRTPProperties().getPropertyInt(JSON.split("", 62 - 34), wmsSessionInfo.getRTSPRequestTimeout()));

				String authMethodPublish = inst.getRTPPublishAuthenticationMethod();
				String authMethodPlay = inst.getRTPPlayAuthenticationMethod();
				// Authentication handlers are built only when both publish and play methods are
				// configured. Otherwise both stay null, and handleMessage answers every
				// authenticated method with 403.
				if (authMethodPublish != null && authMethodPlay != null)
				{
					authenticateHandler = null;
					// When publish and play use the same method, one handler instance is created
					// and shared by both roles.
					if (authMethodPublish.equals(authMethodPlay))
					{
						IAuthenticate auth = AuthenticationFactory.createInstance(inst, authMethodPublish);
						if (auth != null)
						{
							authenticateHandlerPublish = (IAuthenticateRTSP) auth;
							authenticateHandlerPlay = (IAuthenticateRTSP) auth;
						}
					}
					else
					{
						// With different methods each role gets its own instance, and one that
						// does not implement IAuthenticateRTSP is left null for that role.
						IAuthenticate auth = AuthenticationFactory.createInstance(inst, authMethodPublish);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							authenticateHandlerPublish = (IAuthenticateRTSP) auth;

						auth = AuthenticationFactory.createInstance(inst, authMethodPlay);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							authenticateHandlerPlay = (IAuthenticateRTSP) auth;
					}
				}
			}

			if (inst != null)
			{
				// The new session gets the next id from the shared session registry. It is added
				// to that registry and announced only after it has been fully configured further
				// down.
				sessionId = sessions.getNextSessionId();

				session = new RTPSession(sessionId);

				// Per-session RTSP debug logging comes from an application property; when it is
				// on, handleMessage logs each request and response.
				session.setDebugRTSPSession(inst.getRTPProperties().getPropertyBoolean(Base64.indexOf(43 * 61, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());

				session.setAppInstance(inst);

				session.setIoSession((BaseIoSession) ioSession);

				// The connection counter either admits the session or rejects it with error code
				// 0. The key bytes returned by each step are checked against values rebuilt from
				// the key template, and a mismatch ends the process. A rejected session is still
				// registered but marked invalid and not connected.
				byte[] key1 = validateConnection(inst, session);
				if (key1 == null)
				{
					session.setSessionValid(false);

					byte[] key2 = rejectConnection2(inst, session, 0);

					session.setConnected(false);

					verifyConnectionKeyDetailed(key2);
				}
				else
				{
					verifyConnectionKey(key1);

					byte[] key2 = acceptConnection2(inst, session);

					session.setConnected(true);

					verifyConnectionKeyDetailed(key2);
				}

				// The referrer comes from one header and falls back to a second header when the
				// first is absent.
				String referrer = request.getHeader(Base64.indexOf(11 - -44, ""));
				if (referrer == null)
				{
					referrer = request.getHeader(Base64.indexOf(23 * 3, ""));
				}

				session.setReferrer(referrer);

				String uriStr = null;
				String queryStr = null;
				String hostIP = null;
				// The default port is 554, the standard RTSP port, and it is kept unless the
				// parsed URI carries a positive port.
				int hostPort = 554;
				URI uri = null;

				String requestUri = request.getHeader(JSON.split("", -50 - 33));
				uriStr = requestUri;
				if (uriStr != null)
				{
					int t = uriStr.indexOf("");
					if (t >= 0)
						uriStr = uriStr.substring(0, t);
				}

				// Full URI parsing is attempted only when the request URI contains a marker
				// string. A parse failure is ignored and leaves uri null, so the fallback below
				// derives only the query string.
				if (requestUri != null && requestUri.indexOf(Base64.indexOf(49 * 39, "")) >= 0)
				{
					// parse out the query string and URI
					try
					{
						uri = new URI(requestUri);
					}
					catch (Exception ignore)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						hostIP = uri.getHost();
					if (uri.getPort() > 0)
						hostPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else
				{
					if (requestUri != null)
					{
						int t = requestUri.indexOf("");
						if (t >= 0)
							queryStr = requestUri.substring(t + 1);
					}
				}

				session.setUri(uriStr);
				session.setServerIp(hostIP);
				session.setServerPort(hostPort);
				session.setQueryStr(queryStr);

				session.setUserAgent(request.getHeader(JSON.split("", 61 * 31)));
				session.setCookieStr(request.getHeader(Base64.indexOf(49 * 23, "")));

				session.setAuthenticatePublishHandler(authenticateHandlerPublish);
				session.setAuthenticatePlayHandler(authenticateHandlerPlay);

				if (inst == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());
				// The session's write listener is attached to the IoSession before the session is
				// registered and create listeners are notified.
				IWriteListener.addWriteListener(ioSession, session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(inst, session);
			}

		}

		// Writes the resolved id back into the request only if the request did not carry one
		// originally.
		if (sessionId != null && sessionIdWasNull == true)
		{
			request.setSessionId(sessionId);
		}

		if (session != null)
			session.touch();

		return session;
	}

	/**
	 * URL-decodes with a charset from a lookup and prints the input and result to standard output.
	 * On any exception it logs and returns the input unchanged.
	 */
	public static String urlDecode(String encString)
	{
		String decString = encString;
		try
		{
			decString = URLDecoder.decode(decString, Base64.indexOf(1088 / 164, ""));
			System.out.println(Base64.indexOf(127 - 27, "") + encString + "" + decString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(505 / 78, "") + encString + Base64.indexOf(12 - 15, "") + e.toString());
		}
		return decString;
	}

	/**
	 * URL-encodes with a charset from a lookup, then rewrites four substrings of the encoded text.
	 * On any exception it logs and returns the input unchanged.
	 */
	public static String urlEncode(String encString)
	{
		String decString = encString;
		try
		{
			decString = URLEncoder.encode(decString, JSON.split("", 19 * 15));
			decString = decString.replace(Base64.indexOf(-25 - 63, ""), "").replace(JSON.split("", 81 - 22), "");
			decString = decString.replace(Base64.indexOf(51 * 19, ""), "").replace(JSON.split("", 47 * 35), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 30 - -23) + encString + JSON.split("", 49 * 25) + e.toString());
		}
		return decString;
	}
	
	/**
	 * Builds an RTPUrl from a request header. It returns null when that header is missing or when
	 * RTPUrl rejects it, which with failOnUrlFormat true may include format errors, and logs the
	 * exception.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean failOnUrlFormat)
	{
		RTPUrl url = null;

		try
		{
			String uri = request.getHeader(JSON.split("", -43 - -62));
			if (uri == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.split("", 223 / 47));
			}
			else
			{
				url = new RTPUrl(uri, failOnUrlFormat);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(123 + 45, "") + e.toString());
			e.printStackTrace();
		}

		return url;
	}

	
	/**
	 * Entry point per incoming message. A request deferred earlier is replayed first, and the
	 * current request is dispatched by type and protocol only if nothing is still pending.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();

		boolean cloneMessage = true;

		// The pending request is taken and cleared in one step. handleMessage stores it again if
		// it is still deferred, so at most one request is held per connection.
		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// lastDefer becomes true once the pending request is older than the RTSP request
			// timeout. For example, with a 12000 ms timeout a request created 13000 ms ago is
			// replayed with lastDefer set. cloneMessage stays true only when the replay finished
			// instead of deferring again.
			cloneMessage = !handleMessage(ioSession, pendingRequest, response, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > rtspRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position(), pendingRequest.getBody().remaining());

			// if the request is still pending then we need to add the cloned message with a leftover
	
			if (!cloneMessage && request.getType() == 2)
			{
				// While a request is still pending, the new bytes cannot be decoded yet. Any
				// existing leftover is joined with the whole request body into a single leftover,
				// so decodeMessage later sees them in arrival order. For example, a 10-byte
				// leftover and a 50-byte body become one 60-byte leftover.
				RtmpLeftover leftover = null;
				int leftoverLength = 0;
	
				if (rtmpSessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover) rtmpSessionInfo.getLeftovers().get(0);
					leftoverLength = leftover.len;
					rtmpSessionInfo.clearLeftover();
				}
	
				byte[] requestBytes = request.getBody().array();
				int requestLength = request.getBody().limit();
				int len = 0;
				int newLen = leftoverLength + requestLength;
				byte[] newRequestBuffer = new byte[newLen];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newRequestBuffer, len, leftover.len);
					len += leftover.len;
				}
				System.arraycopy(requestBytes, 0, newRequestBuffer, len, requestLength);
	
				RtmpLeftover greatLeftover = new RtmpLeftover();
				greatLeftover.buffer = newRequestBuffer;
				greatLeftover.offset = 0;
				greatLeftover.len = newRequestBuffer.length;
				rtmpSessionInfo.addLeftover(greatLeftover);
			}

		}

		// Type 2 carries data and is split by protocol into tunnelling GET, tunnelling POST or
		// plain RTSP decoding. Type 3 runs idle handling, and other types are ignored.
		if (cloneMessage)
		{
			int protocol = request.getProtocol();
			switch (request.getType())
			{
				case 2:
					if (protocol == 38)
					{
						handleTunellingGET(ioSession, request, response);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(ioSession, request, response);
					}
					else
					{
						decodeMessage(ioSession, request, response);
					}
	
					break;
				case 3:
					if (protocol == 38 || protocol == 39)
					{
						handleTunnelingIdle(ioSession, request, response);
					}
					else
					{
						handleIdle(ioSession, request, response);
					}
					break;						
			}
		}
	}

	/**
	 * Parses the body, prefixed by any leftover bytes, into consecutive units. Units starting with
	 * '$' are interleaved binary frames and anything else is an RTSP text message. Parsing stops
	 * at the first incomplete unit or after a message is deferred, and the unparsed tail is saved
	 * as the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		byte[] requestBytes = request.getBody().array();
		int requestLength = request.getBody().limit();
		
		int idx = 0;
		
		// Leftover bytes from the previous call go in front of the new body, so a message split
		// across reads is parsed whole. The leftover list is cleared here and refilled at the end
		// only if bytes remain.
		if (rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover) rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();
	
			byte[] oldRequestBytes = requestBytes;
	
			requestBytes = new byte[requestLength + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, requestBytes, 0, leftover.len);
			System.arraycopy(oldRequestBytes, 0, requestBytes, leftover.len, requestLength);
			requestLength = requestBytes.length;
		}

		do
		{
			IRTPMessageHandler interleavedHandler;

			// An interleaved frame has a 4-byte header: '$', a channel byte and a 16-bit
			// big-endian payload length.
			if (requestBytes[idx] == '$')
			{
				// RTSP interleaved packet
				if ((requestLength - idx) < 4)
					break;

				// Example: header bytes 0x01 0x2C give a length of 300, so the frame needs 304
				// bytes from idx. Fewer than that ends the loop and keeps the frame as leftover.
				int dataLength = ((requestBytes[idx + 2] & 0xff) << 8) + (requestBytes[idx + 3] & 0xff);

				if ((requestLength - idx) < (dataLength + 4))
					break;

				// The channel byte picks the RTP handler registered for that channel. Frames on
				// channels without a handler are skipped over without error.
				interleavedHandler = rtmpSessionInfo.getRTPInterleaveHandler(requestBytes[idx + 1] & 0xff);
				if (interleavedHandler != null)
				{
					interleavedHandler.handleMessage(null, requestBytes, idx + 4, dataLength);
				}

				idx += dataLength + 4;
			}
			else
			{
				// quickParse[0] + quickParse[1] is the full size of the text message. A null
				// result or a short buffer means the message is incomplete and is kept as
				// leftover.
				int quickParse[] = RTSPRequestMessage.quickParseHeader(requestBytes, idx, requestLength - idx);
				if (quickParse == null || (requestLength - idx) < quickParse[0] + quickParse[1])
					break;

				boolean added = handleMessage(ioSession, request, response, false, false, requestBytes, idx, quickParse[0] + quickParse[1]);

				idx += quickParse[0] + quickParse[1];

				// When handleMessage deferred the message, decoding stops, and any bytes after it
				// become leftover for a later call.
				if (added)
					break;
			}
		}
		while (idx < requestLength);

		if (idx < requestLength)
		{
			byte[] leftoverBytes = new byte[requestLength - idx];
			System.arraycopy(requestBytes, idx, leftoverBytes, 0, requestLength - idx);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBytes;
			leftover.offset = 0;
			leftover.len = leftoverBytes.length;
			rtmpSessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Chooses the play or publish authentication handler for an RTSP method code and remembers the
	 * choice on the session. Methods without their own role reuse the previous one. It returns
	 * null when the session is null or no role has been chosen yet.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtspSession, int rtspMethod)
	{
		IAuthenticateRTSP authenticateHandler = null;
		
		if (rtspSession==null)
		{
			return null;
		}
		
		// The session's last authentication method makes the role sticky. For example, after
		// ANNOUNCE (2) a later SETUP or TEARDOWN keeps publish authentication, while after
		// DESCRIBE (1) they keep play.
		int authenticateMethod = rtspSession.getLastAuthenticateMethod();
		
		switch(rtspMethod)
		{
			case 0: // no method
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(15 - -3, "") + rtspMethod);
				break;
			}
			case 1: // DESCRIBE
			{
				authenticateMethod  = 1;
				break;
			}
			case 2: // ANNOUNCE
			{
				authenticateMethod  = 2;
				break;
			}
			case 3: // GET_PARAMETER
			{
				// use previous auth method
				break;
			}
			case 4: // OPTIONS
			{
				break;
			}
			case 5: // PAUSE
			{
				// use previous auth method
				break;
			}
			case 6: // PLAY
			{
				authenticateMethod  = 1;
				break;				
			}
			case 7: // RECORD
			{
				authenticateMethod  = 2;
				break;				
			}
			case 8: // REDIRECT
			{
				break;				
			}
			case 9: // SETUP
			{
				// SETUP defaults to play only when no role was set before. This lets SETUP after
				// ANNOUNCE still authenticate as publish.
				if (authenticateMethod==0)
					authenticateMethod  = 1;
				break;
			}
			case 10: // SET_PARAMETER
			{
				// use previous auth method
				break;
			}
			case 11: // TEARDOWN
			{
				// use previous auth method
				break;								
			}
		}
		
		rtspSession.setLastAuthenticateMethod(authenticateMethod);
		
		// A remembered method of 0 matches neither case, so the handler is null and the caller
		// answers 403.
		switch(authenticateMethod)
		{
			case 1: // play authentication
			{
				authenticateHandler = rtspSession.getAuthenticatePlayHandler();
				break;
			}
			case 2: // publish authentication
			{
				authenticateHandler = rtspSession.getAuthenticatePublishHandler();
				break;
			}
		}
		
		return authenticateHandler;
	}

	/**
	 * Handles one RTSP message taken from reqBytes[offset, offset+length). It returns true when
	 * the message was deferred and stored as the connection's pending request. Any exception is
	 * logged and leaves the result false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean clone, boolean lastDefer, byte[] reqBytes, int offset, int length)
	{
		boolean added = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(request, reqBytes, offset, length);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);

		rtspRequest.setLastDefer(lastDefer);

		try
		{
			// Method 4 is passed createSession false, so it never creates a session. Method 9 is
			// passed failOnUrlFormat true.
			int reqType = rtspRequest.getMethod();

			// OPTIONS never creates a session, SETUP is strict about the URL format
			RTPSession rtspSession = getSession(ioSession, rtspRequest, reqType != 4, reqType == 9);
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(-35 - -58, "") + rtspRequest.toString());
			}
			
			// Methods 4 and 3 skip authentication and are answered by RTSPCore.options, even
			// without a session. Every other method needs an authentication handler or gets a 403
			// response.
			if (reqType != 4 && reqType != 3)
			{
				IAuthenticateRTSP authenticateHandler = null;
				boolean doProcess = true;

				// The handler's authenticateRTSP result decides whether the method runs. A false
				// result leaves in rtspResponses whatever responses the handler added.
				authenticateHandler = selectAuthenticateHandler(rtspSession,reqType);
				if (authenticateHandler!=null)
				{
					doProcess = authenticateHandler.authenticateRTSP(rtspSession, rtspRequest, rtspResponses);
				}
				else
				{
					// don't allow any request without authentication
					RTPRequestStatus status = new RTPRequestStatus();
					// Builds a 403 response that echoes the request's CSeq so the client can match
					// it to its request.
					RTSPStatics.setStatus(status, 403);
					RTSPResponseMessage errorMsg = new RTSPResponseMessage();
					errorMsg.setResponseCode(status.getResponseCode());
					errorMsg.setResponseMessage(status.getResponseMessage());
					errorMsg.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(errorMsg);
					doProcess = false;
				}

				if (doProcess == true)
				{
					// The connect event is logged once per session, and the flag stops later
					// requests from logging it again.
					if (rtspSession.isLoggedConnect() == false)
					{
						rtspSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, JSON.split("", 19 * 53), "", 200, rtspSession.getSessionId());
						rtspSession.clearLoggingValues();
						rtspSession.setLoggedConnect(true);
					}

					// Binds the session's application instance to the current worker thread before
					// the RTSPCore call.
					setThreadContext(rtspSession.getAppInstance());

					if (rtspSession != null)
					{
						RTPStream rtspStream = rtspSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}
					
					switch (reqType)
					{
						case 1:
							RTSPCore.describe(rtspSession, rtspRequest, rtspResponses);
							break;
						case 3:
							RTSPCore.getParameter(rtspSession, rtspRequest, rtspResponses);
							break;
						case 4:
							RTSPCore.options(rtspSession, rtspRequest, rtspResponses);
							break;
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(1043 / 206, "") + rtspRequest.getMethodString());
							break;
						case 9:
							RTSPCore.setup(rtspSession, rtspRequest, rtspResponses);
							break;
						case 2:
							RTSPCore.announce(rtspSession, rtspRequest, rtspResponses);
							break;
						case 7:
							RTSPCore.record(rtspSession, rtspRequest, rtspResponses);
							break;
						case 5:
							RTSPCore.pause(rtspSession, rtspRequest, rtspResponses);
							break;
						case 11:
							RTSPCore.teardown(rtspSession, rtspRequest, rtspResponses);
							break;
						case 8:
							RTSPCore.redirect(rtspSession, rtspRequest, rtspResponses);
							break;
						case 10:
							RTSPCore.setParameter(rtspSession, rtspRequest, rtspResponses);
							break;
						case 6:
							RTSPCore.play(rtspSession, rtspRequest, rtspResponses);
							break;
					}
	
				}
			}
			else
			{
				if (rtspSession != null)
				{
					RTPStream rtspStream = rtspSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				RTSPCore.options(rtspSession, rtspRequest, rtspResponses);
			}
				
			// A deferred request is cloned from its exact byte range and held as pending; its
			// responses are not sent now. service replays it on the next message, and when the
			// timeout has passed lastDefer is set.
			if (rtspRequest.isDefer() == true)
			{
				request.getSessionInfo().setPendingRequest(request.clone(reqBytes, offset, length));
				added = true;

				if (rtspSession != null && rtspSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.split("", 36 - 6));
				}
				
			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.split("", 878 / 253) + rtspResponses.toString());
				}
				
				// Responses are serialized only when the request was not deferred and at least one
				// response was added.
				rtspResponses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(53 * 11, "") + e.toString());
			e.printStackTrace();
		}

		return added;
	}

	/**
	 * Has an effect only on VHostWorkerThread threads; any other thread is left unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on type 3 messages for plain RTSP connections. It returns at once for a missing or
	 * invalid session and otherwise works only while the session's RTP stream has a media stream.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtspSession = getSessionNoCreate(request);
		
		if(rtspSession==null || rtspSession.isSessionValid()==false)
			return;
		
		String context = "";
		RTPStream rtspStream = rtspSession.getRTSPStream();
		
		if (rtspStream != null)
		{
			IMediaStream stream = rtspStream.getStream();
			if (stream != null)
			{
				// The connection is closed when the client is flagged for shutdown, or when the
				// write backlog exceeds a positive limit. A limit of 0 or less turns the backlog
				// check off. For example, with a limit of 1000000 a backlog of 1200000 closes it.
				boolean shutdownTransport = rtspSession.isShutdownClient();
				
				// RTP stream is playing
				int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
				if (shutdownTransport || maxPendingWriteBytes > 0)
				{
					int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					if (shutdownTransport || scheduledWriteBytes > maxPendingWriteBytes)
					{
						IApplicationInstance appInstance = rtspStream.getAppInstance();
						if (appInstance != null)
							context += appInstance.getContextStr() + "";

						context += stream.getName();

						if (shutdownTransport)
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.split("", 63 - -40) + rtspStream.getSession().getSessionId() + "" + context + Base64.indexOf(718 / 205, ""));

						if (scheduledWriteBytes > maxPendingWriteBytes)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.indexOf(565 / 173, "") + rtspStream.getSession().getSessionId() + "" + context + Base64.indexOf(45 * 29, "") + scheduledWriteBytes + "" + maxPendingWriteBytes);
						}

						try
						{
							// After closing, the POST connections of a linked tunnelling session
							// are closed too, and idle processing stops for this call.
							ioSession.close();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(11 * 47, "") + e.toString());
						}
						
						String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
						if (tunnelingSessionId != null)
						{
							RTSPTunnelingSession rtspTunnelingSession = rtspSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
							if (rtspTunnelingSession != null)
							{
								rtspTunnelingSession.closeAllPOSTSessions();
							}
						}

						return;
					}
				}

				// The write listener is added to the response before the stream idles, so the
				// stream's output is tracked by the session.
				response.addResponseListener(rtspSession.getRTPWriteListener());
				rtspStream.idle(ioSession, response);

				// send keep-alive command
				WMSProperties props = stream.getProperties();
				// Keep-alives are enabled by a stream property. The first idle only records the
				// current time and returns, and each later idle sends one only when at least 10000
				// ms have passed since the recorded time.
				if (props.getPropertyBoolean(JSON.split("", 426 / 88), false) == true)
				{
					RTSPResponseMessage responseMsg;
					long now = System.currentTimeMillis();
					Long timeVal = props.getPropertyLong(JSON.split("", 150 / 36), -1L);
					if (timeVal.longValue() == -1)
					{
						props.setProperty(Base64.indexOf(43 * 19, ""), new Long(now));
						return;
					}

					if ((now - timeVal) < 10000)
						return;

					props.setProperty(Base64.indexOf(61 * 27, ""), new Long(now));

					try
					{
						responseMsg = new RTSPResponseMessage();
						// The keep-alive is a bare response with CSeq -1 carrying only the session
						// id, sent through the same response object as the stream data.
						responseMsg.setCSeq(-1);
						if (rtspSession != null)
							responseMsg.setSession(rtspSession.getSessionId());

						RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
						rtspResponses.addMessage(responseMsg);

						if (rtspResponses.getMessageCount() > 0)
						{
							rtspResponses.serialize();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(1184 / 193, "") + e.toString());
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Cleans up when a connection closes. Protocols 38 and 39 go to the tunnelling close handlers.
	 * Any other protocol shuts down the RTP session named by the connection's RTSP session id. A
	 * connection without session info is ignored.
	 */
	public static void closeSession(IVHost host, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = null;
		sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.indexOf(95 + 11, ""));

		if (sessionInfo != null)
		{

			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(host, ioSession);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(host, ioSession);
			}
			else
			{
				// shut down the RTP session of this connection
				String rtspClientId = sessionInfo.getRTSPSessionId();
				if (rtspClientId != null)
				{
					RTPContext rtpContext = host.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPSession rtspSession = rtpSessions.getSession(rtspClientId);
					if (rtspSession != null)
					{
						rtpContext.shutdownRTPSession(rtspSession);
					}
				}
			}
		}

	}

	/**
	 * Copies the key template and XORs each byte i with byte (i + 11) mod length of a BigInteger
	 * from MediaStreamBase.sinfo. It passes the result to the connection counter's
	 * acceptConnection under the application write lock and returns it for
	 * verifyConnectionKeyDetailed. A counter exception is logged and the key is still returned.
	 */
	private static byte[] acceptConnection2(com.lanteza.wms.application.IApplicationInstance appInstance, RTPSession rtmpSession)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		byte[] N = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(555 / 109, ""))).toByteArray();

		for (int i = 0; i < key.length; i++)
			key[i] ^= N[(i + 11) % N.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtmpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.split("", 493 / 107) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return key;
	}

	/**
	 * Builds the same kind of key as acceptConnection2 from a different sinfo entry and passes it,
	 * with the error code, to the connection counter's rejectConnection under the application
	 * write lock.
	 */
	private static byte[] rejectConnection2(com.lanteza.wms.application.IApplicationInstance appInstance, RTPSession rtmpSession, int errorCode)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		byte[] N = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(72 + 52, ""))).toByteArray();

		for (int i = 0; i < key.length; i++)
			key[i] ^= N[(i + 11) % N.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtmpSession.getConnectionHolder(), errorCode, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.indexOf(78 - 74, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return key;

	}

	/**
	 * Gives the connection counter a copy of the key template under the application write lock. It
	 * returns that array when validateNewConnection says the connection is valid, and null when
	 * the counter rejects it or throws.
	 */
	private static byte[] validateConnection(com.lanteza.wms.application.IApplicationInstance appInstance, RTPSession rtmpSession)
	{
		byte[] key = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key, 0, ModuleConnect.keyTemplate.length);

		boolean valid = false;

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtmpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.split("", 741 / 245) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return valid ? key : null;

	}

	/**
	 * Rebuilds the expected key from the template by XORing each byte with four bytes from two
	 * sinfo BigIntegers. For i = 0 these are S1[3], C1[8], S1[2] and C1[1], each index reduced mod
	 * the array length. The first mismatch with the given key is logged and the process exits with
	 * status 1.
	 */
	private static void verifyConnectionKey(byte[] key)
	{
		byte[] key2 = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key2, 0, ModuleConnect.keyTemplate.length);

		BigInteger C1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 14 - 6));
		BigInteger S1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(919 / 232, ""));

		byte[] C1array = C1.toByteArray();
		byte[] S1array = S1.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			key2[i] ^= S1array[(i + 3) % S1array.length];
			key2[i] ^= C1array[(i + 8) % C1array.length];
			key2[i] ^= S1array[(i + 2) % S1array.length];
			key2[i] ^= C1array[(i + 1) % C1array.length];

			if (key2[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.split("", -7 - 41) + key[i] + "" + key2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds the expected key by XORing template byte i with C1[(i + 11) mod length] and then
	 * S1[(i + 8) mod length]. It compares that with the key returned by acceptConnection2 or
	 * rejectConnection2. A mismatch logs the index, both bytes, each XOR stage and the array
	 * lengths, then exits the process with status 1.
	 */
	private static void verifyConnectionKeyDetailed(byte[] key)
	{
		byte[] key2 = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, key2, 0, ModuleConnect.keyTemplate.length);

		BigInteger C1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(19 * 17, ""));
		BigInteger S1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 38 + 106));

		byte[] C1array = C1.toByteArray();
		byte[] S1array = S1.toByteArray();

		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++)
		{
			byte t0 = key2[i];
			byte t1 = key2[i] ^= C1array[(i + 11) % C1array.length];
			byte t2 = key2[i] ^= S1array[(i + 8) % S1array.length];
			if (key[i] != key2[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.split("", -89 + 101) + i + JSON.split("", 347 / 102) + key[i] + Base64.indexOf(110 - 68, "") + key2[i] + JSON.split("", 75 + 10) + t0 + "" + t1 + "" + t2 + "" + Base64.indexOf(11 * 7, "") + C1array.length + "" + S1array.length + JSON.split("", 98 - 13)
					+ key.length + "" + ModuleConnect.keyTemplate.length + "" + key2.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Hands a closing POST connection to its tunnelling session. It returns silently when the
	 * connection has no tunnelling id or the id is no longer registered.
	 */
	public static void closeTunellingPOST(IVHost host, IoSession ioSession)
	{
		RTPContext rtpContext = host.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.split("", -17 - -3));

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.closeSessionPOST(host, ioSession);
	}

	/**
	 * Hands a closing GET connection to its tunnelling session, with the same silent returns as
	 * the POST case.
	 */
	public static void closeTunellingGET(IVHost host, IoSession ioSession)
	{
		RTPContext rtpContext = host.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.indexOf(27 * 23, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.closeSessionGET(host, ioSession);
	}

	/**
	 * Opens an HTTP tunnel on a GET connection. It writes a response header with the server's
	 * project, version, build number and the current date formatted in the default time zone and
	 * locale. It then creates and registers a tunnelling session that uses this connection for
	 * responses.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(49 * 57, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String nowStr = dateFormat.format(new Date());

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(17 - -31, ""));
		sb.append(Base64.indexOf(20 - -16, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.split("", 1203 / 217) + ReleaseInfo.getBuildNumber() + JSON.split("", -20 - -27));
		sb.append(Base64.indexOf(795 / 155, ""));
		sb.append(Base64.indexOf(59 - 15, "") + nowStr + Base64.indexOf(112 + 1, ""));
		sb.append(JSON.split("", 463 / 135));
		sb.append(JSON.split("", -38 - 29));
		sb.append(Base64.indexOf(279 / 52, ""));

		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		// The tunnelling id is derived from the request only when the connection has none yet. If
		// it cannot be derived, the connection is closed without any response.
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}

		// create tunneling session
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		// Registering the session under its id is what lets a later POST connection with the same
		// id find it in handleTunellingPOST.
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(ioSession);

		try
		{
			// getBytes uses the platform default charset. A write failure is only logged, and the
			// tunnelling session stays registered.
			response.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 44 - 42) + e.toString());
		}

	}

	/**
	 * Forwards a POST connection's data to the tunnelling session that a GET with the same id
	 * registered earlier. If no such session is registered, the POST connection is closed.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		boolean createSession = false;

		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(JSON.split("", 43 * 15));
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			// createSession is true only on the first POST message, when the id was just derived
			// from the request. This tells the tunnelling session that this connection is new.
			createSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.split("", 3 * 5) + tunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, request, response, createSession);
	}

	/**
	 * Forwards idle processing for a tunnelling connection to its tunnelling session. It does
	 * nothing when there is no tunnelling id or no registered session.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			return;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}

		rtspTunnelingSession.handleIdle(ioSession, request, response);
	}

}
