/*
 * Routes bytes arriving on a connection either as SIP text messages or as interleaved binary
 * packets, binds each message to an RTP session and dispatches it by method code to SIPCore
 * handlers. service is the entry point: it first retries any deferred request held in the
 * connection's RtmpSessionInfo, then either splits the body with decodeMessage (type 2) or runs
 * idle processing with handleIdle (type 3). getSession finds or creates the RTPSession, resolving
 * the application instance under the vhost application write lock and recording the connect or
 * reject with the connection counter. Unconsumed bytes and deferred requests carry over between
 * calls through the session info's leftover list and pending request, so later calls depend on
 * what earlier ones stored.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

public class SIPRequestAdapter {

	/**
	 * Looks up an existing session by the RTSP session id kept in the connection's session info,
	 * never creating one; it returns null as soon as any link is missing (vhost, RTP context,
	 * session table, session info, id) or the id is unknown.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest) {
		RTPSession rtpSession = null;
		IVHost vhost = rtmpRequest.getVHost();
		if (vhost != null) {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null) {
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null) {
					String sessionId = null;
					if (sessionId == null) {
						RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
						if (rtmpSessionInfo != null)
							sessionId = rtmpSessionInfo.getRTSPSessionId();
					}
					if (sessionId != null) {
						rtpSession = rtpSessions.getSession(sessionId);
					}
				}
			}
		}
		return rtpSession;
	}

	
	/**
	 * Resolves the session in a fixed order: the request's own session id first, then a header
	 * value, and an id not present in the session table is discarded. A new session is built only
	 * when nothing matched and createIfMissing is true, and only if an application instance is
	 * found; otherwise null is returned. generateId stays true unless the request supplied its own
	 * id, and only then is the found or created id written back into the request.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage rtspRequest, boolean createIfMissing) {
		RTPSession rtpSession = null;

		RtmpSessionInfo rtmpSessionInfo = rtspRequest.getWMSSessionInfo();

		IVHost vhost = rtspRequest.getVHost();
		// The vhost and its RTP context are dereferenced without null checks, so every request
		// reaching here must carry a vhost with an RTP context.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		boolean generateId = true;

		if (sessionId == null) {
			sessionId = rtspRequest.getSessionId();
			if (sessionId != null)
				generateId = false;
		}
		
		if (sessionId == null) {
			sessionId = rtspRequest.getHeader(JSON.split("", -22-20));
		}

		// verify the session id is valid
		if (sessionId != null) {
			// Clearing the id for an unknown session lets the creation branch below replace it
			// with a fresh one.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		// so create a new Session Id
		if (sessionId == null && createIfMissing) {
			// A null result from getSIPUrl throws on the next line; handleMessage catches and logs
			// it, so such a request produces no session and no reply.
			SIPUrl sipUrl = getSIPUrl(rtspRequest, false);

			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IAuthenticateSIP authenticateRTSPPublishHandler = null;
			IAuthenticateSIP authenticateRTSPPlayHandler = null;

			IApplicationInstance appInstance = null;

			// The application is looked up under the vhost's write lock; a missing application
			// only logs a warning and leaves appInstance null, which skips session creation
			// entirely.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					appInstance = application.getAppInstance(appInstanceName);
				} else {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.indexOf(33*11, "") + appName + JSON.split("", 33+21));
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.split("", -13-(-2)) + e.toString());
			} finally {
				applicationLock.writeLock().unlock();
			}

			// reset the RTSP request timeout from the application's RTP properties
			if (appInstance != null) {
				// The session's current timeout is the default, so the value is kept when the
				// property is not configured.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.indexOf(474/86, ""), rtmpSessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are assigned only when both publish and play methods are configured.
				// When both names match, one authenticator instance serves both roles; otherwise
				// each is created separately and kept only if it implements IAuthenticateSIP.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null) {
					
					IAuthenticate authenticate = null;
					if (publishAuthenticationMethod.equals(playAuthenticationMethod)) {
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						
						if(authenticate!=null) {
							// This branch has no instanceof guard, so an authenticator here must
							// implement IAuthenticateSIP or the cast throws and session creation
							// aborts.
							authenticateRTSPPlayHandler = (IAuthenticateSIP) authenticate;
							authenticateRTSPPublishHandler = (IAuthenticateSIP) authenticate;
						}
					} else {
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticateRTSPPublishHandler = (IAuthenticateSIP) authenticate;

						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticateRTSPPlayHandler = (IAuthenticateSIP) authenticate;
					}
				}
			}

			if (appInstance != null) {

				// The new id comes from the session table, but the session is added to it only at
				// the end, after all its fields are filled.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.split("", 53*25), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);

				// A null key means the connection counter refused the connection: the session is
				// marked invalid and not connected and a reject is recorded. Otherwise the
				// validate key is checked, then an accept is recorded. Both paths finish by
				// checking the key they produced, and any byte mismatch in those checks ends the
				// process with exit status 1.
				byte[] acceptKey = buildValidateKey(appInstance, rtpSession);
				if (acceptKey == null) {
					rtpSession.setSessionValid(false);
					acceptKey = buildRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					reportKeyMismatch(acceptKey);
				} else {
					verifyKeyOrExit(acceptKey);
					acceptKey = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					reportKeyMismatch(acceptKey);
				}

				// The referrer comes from one header, falling back to a second header when the
				// first is absent.
				String referrerVal = rtspRequest.getHeader(Base64.indexOf(31*31, ""));
				if (referrerVal == null)
					referrerVal = rtspRequest.getHeader(JSON.split("", -3-22));
				rtpSession.setReferrer(referrerVal);

				String queryStr = null;
				String serverIp = null;
				// 554 stays as the port when the parsed URI gives none, because URI.getPort
				// returns -1 in that case and fails the > 0 test.
				int serverPort = 554;
				String uri = rtspRequest.getHeader(Base64.indexOf(27*15, ""));
				// baseUri keeps only the part of uri before the separator, while uri keeps the
				// full text for host, port and query parsing below.
				String baseUri = uri;
				if (baseUri != null) {
					int idx = baseUri.indexOf("");
					if (idx >= 0)
						baseUri = baseUri.substring(0, idx);
				}

				URI javaUri = null;
				// Full URI parsing is tried only when uri contains the marker; a parse failure is
				// swallowed and falls through to the plain substring split for the query.
				if (uri != null && uri.indexOf(Base64.indexOf(-66-49, "")) >= 0) {
					try {
						javaUri = new URI(uri);
					} catch (Exception e) {
					}
				}

				if (javaUri != null) {
					if (javaUri.getHost() != null)
						serverIp = javaUri.getHost();
					if (javaUri.getPort() > 0)
						serverPort = javaUri.getPort();
					if (javaUri.getQuery() != null)
						queryStr = javaUri.getQuery();
				} else if (uri != null) {
					// Without a parsed URI, everything after the separator becomes the query
					// string, and the server IP stays null.
					int idx = uri.indexOf("");
					if (idx >= 0)
						queryStr = uri.substring(idx + 1);
				}

				rtpSession.setUri(baseUri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(rtspRequest.getHeader(JSON.split("", 55*23)));
				rtpSession.setCookieStr(rtspRequest.getHeader(Base64.indexOf(113-67, "")));
				// Either handler may still be null here; handleMessage then answers non-OPTIONS
				// requests with 403.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authenticateRTSPPublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authenticateRTSPPlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequest.getIp());

				// The write listener is attached to the connection before the session is
				// registered, and addSession runs before notifySessionCreate, so listeners are
				// told about a session already present in the table.
				IWriteListener.addWriteListener(session, rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && generateId) {
			rtspRequest.setSessionId(sessionId);
		}
		
		// Found and newly created sessions are both touched on every resolution.
		if(rtpSession!=null)
			rtpSession.touch();
		
		return rtpSession;
	}

	/**
	 * Decodes with a fixed charset; on failure the error is logged and the input is returned
	 * unchanged.
	 */
	public static String urlDecode(String id) {
		String retStr = id;
		try {
			retStr = URLDecoder.decode(retStr, Base64.indexOf(-36-(-33), ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 69+29) + id + JSON.split("", -52-(-20)) + e.toString());
		}
		return retStr;
	}

	/**
	 * After form-encoding, four textual replacements adjust the result; if encoding throws, the
	 * original string is returned as is.
	 */
	public static String urlEncode(String s) {
		String encodedString = s;
		try {
			encodedString = URLEncoder.encode(s, Base64.indexOf(-36-27, ""));
			encodedString = encodedString.replace(JSON.split("", 380/126), "").replace(Base64.indexOf(84+53, ""), "");
			encodedString = encodedString.replace(Base64.indexOf(155, ""), "").replace(Base64.indexOf(98+26, ""), "");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 59*33) + s + JSON.split("", 125-37) + e.toString());
		}
		return encodedString;
	}
	
	/**
	 * Builds a SIPUrl from a request header. Returns null when that header is missing (logged as a
	 * warning) or when SIPUrl construction throws (logged with a stack trace).
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage rtspRequest, boolean decode) {
		SIPUrl sipUrl = null;
		try {
			String requestUrl = rtspRequest.getHeader(Base64.indexOf(13*13, ""));
			if (requestUrl == null) {
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.split("", 1023/201));
			} else {
				sipUrl = new SIPUrl(requestUrl, decode);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.indexOf(299/56, "") + e.toString());
			e.printStackTrace();
		}
		return sipUrl;
	}
	
	public static void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {

		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();

		// Starts true so a fresh message is processed normally when nothing is pending.
		boolean clearDefer = true;
		RtmpRequestMessage deferRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (deferRequest != null) {
			// The pending request is taken and cleared in one step; handleMessage stores it again
			// if it defers once more. lastDefer turns true once the deferred request is older than
			// the timeout, e.g. created 6000 ms ago with a 5000 ms timeout. A true return means
			// still deferred, so clearDefer becomes false.
			clearDefer = !handleMessage(session, deferRequest, rtmpResponse, true, System.currentTimeMillis() - deferRequest.getCreateTime() > rtspRequestTimeout, deferRequest.getBody().array(), deferRequest.getBody().arrayOffset() + deferRequest.getBody().position(), deferRequest.getBody().remaining());

			// if it's still a pending request and you have more data, then
			// combine it and repackage it
			if (!clearDefer && rtmpRequest.getType() == 2) {
				// Only the first leftover is used. It is placed ahead of the new body in one
				// buffer, e.g. 10 leftover bytes plus a 30-byte body give a 40-byte leftover,
				// which decodeMessage prepends once the deferral clears.
				RtmpLeftover rtmpLeftover = null;
				
				int leftoverLen = 0;
				
				if (rtmpSessionInfo.isLeftover()) {
					rtmpLeftover = (RtmpLeftover) rtmpSessionInfo.getLeftovers().get(0);
					leftoverLen = rtmpLeftover.len;
					rtmpSessionInfo.clearLeftover();
				}

				int currentMsgLen = rtmpRequest.getBody().limit();
				
				byte[] newBytes = new byte[leftoverLen + currentMsgLen];

				int currentOffset = 0;
				
				if (rtmpLeftover != null) {
					System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, newBytes, currentOffset, rtmpLeftover.len);
					currentOffset += rtmpLeftover.len;
				}
				
				// The body is copied from array index 0 up to its limit, the same convention
				// decodeMessage uses.
				System.arraycopy(rtmpRequest.getBody().array(), 0, newBytes, currentOffset, currentMsgLen);

				// store updated request
				rtmpLeftover = new RtmpLeftover();
				rtmpLeftover.buffer = newBytes;
				rtmpLeftover.offset = 0;
				rtmpLeftover.len = newBytes.length;
				rtmpSessionInfo.addLeftover(rtmpLeftover);
			}
		}

		// The current message is processed only when nothing remains deferred; otherwise its bytes
		// wait in the leftover. Type 2 carries data to decode, type 3 is an idle tick, and other
		// types are ignored.
		if (clearDefer) {
			rtmpRequest.getProtocol();
			switch (rtmpRequest.getType()) {
			case 2:
				decodeMessage(session, rtmpRequest, rtmpResponse);
				break;
			case 3:
				handleIdle(session, rtmpRequest, rtmpResponse);
				break;
			default:
					break;
			}
		}
	}

	public static void decodeMessage(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();

		// Reads the body from array index 0 to its limit. A stored leftover is prepended so a
		// message split across reads is parsed whole.
		byte[] bytes = rtmpRequest.getBody().array();
		int bytesLen = rtmpRequest.getBody().limit();
		int bytesOffset = 0;

		if (rtmpSessionInfo.isLeftover()) {
			RtmpLeftover rtmpLeftover = (RtmpLeftover) rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();

			byte[] newBytes = new byte[bytesLen + rtmpLeftover.len];
			System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, newBytes, 0, rtmpLeftover.len);
			System.arraycopy(bytes, 0, newBytes, rtmpLeftover.len, bytesLen);
			bytes = newBytes;
			bytesLen = bytes.length;
		}

		while(true) {
			// is interleaved?
			if (bytes[bytesOffset] == 0x24) {
				if(bytesLen - bytesOffset < 4)
					break;
				// interleaved.
				int packetLen = ((bytes[bytesOffset + 2] & 0x0FF) << 8) + (bytes[bytesOffset + 3] & 0x0FF);
				if(bytesLen - bytesOffset < packetLen + 4)
					break;
				IRTPMessageHandler rtpHandler = rtmpSessionInfo.getRTPInterleaveHandler(bytes[bytesOffset + 1] & 0x0FF);
				if (rtpHandler != null)
					rtpHandler.handleMessage(null, bytes, bytesOffset + 4, packetLen);
				bytesOffset = bytesOffset + packetLen + 4;
			} else {
				
				// Otherwise the data is parsed as text: quickParseHeader returns null while the
				// header is incomplete, and its two entries add up to the full message length,
				// which must be fully present before dispatch.
				int[] messageInfo = SIPRequestMessage.quickParseHeader(bytes, bytesOffset, bytesLen - bytesOffset);
				if(messageInfo == null)
					break;
				
				int totalLen = messageInfo[0] + messageInfo[1];
				if(bytesLen - bytesOffset < totalLen)
					break;
				
				// A true return means the message was deferred. The loop then stops, so the bytes
				// after it remain as leftover until the deferral resolves.
				boolean process = handleMessage(session, rtmpRequest, rtmpResponse, false, false, bytes, bytesOffset, totalLen);
				bytesOffset += totalLen;
				
				if(process)
					break;
			}
			
			if(bytesOffset>=bytesLen)
				break;
		}
		
		// Any unconsumed tail is saved as a new leftover copy starting at offset 0.
		if (bytesOffset < bytesLen) {
			byte[] newBytes = new byte[bytesLen - bytesOffset];
			System.arraycopy(bytes, bytesOffset, newBytes, 0, newBytes.length);
			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			rtmpLeftover.buffer = newBytes;
			rtmpLeftover.offset = 0;
			rtmpLeftover.len = newBytes.length;
			rtmpSessionInfo.addLeftover(rtmpLeftover);
		}
	}

	/**
	 * Parses one message from the given byte range, resolves its session, authenticates it and
	 * dispatches it. Returns true only when the request defers, in which case a clone of exactly
	 * this byte range is stored as the pending request and no response is sent. Exceptions are
	 * logged and do not propagate.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean deferred, boolean lastDefer, byte[] bytes, int bytesOffset,
			int bytesLen) {
		boolean isDefer = false;

		SIPRequestMessage rtspRequest = new SIPRequestMessage(rtmpRequest, bytes, bytesOffset, bytesLen);
		SIPResponseMessages rtspResponse = new SIPResponseMessages(rtmpResponse);

		rtspRequest.setLastDefer(lastDefer);

		try {

			int method = rtspRequest.getMethod();

			// OPTIONS (method 4) never creates a session and skips authentication, reaching
			// SIPCore.options even when the session is null.
			RTPSession rtpSession = getSession(session, rtspRequest, method != 4);

			if(rtpSession!=null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.indexOf(-35-(-8), "") + rtspRequest.toString());

			if (method == 4) {

				if(rtpSession!=null) {
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if(rtpStream!=null)
						rtpStream.touch();
				}
				
				SIPCore.options(rtpSession, rtspRequest, rtspResponse);
			} else {

				boolean authorized = true;

				// With no authenticator, a 403 reply echoing the request's CSeq and method is
				// queued and the request is not authorized. This also covers a null session.
				IAuthenticateSIP authenticateSIP = getAuthenticateSIP(rtpSession, method);

				if (authenticateSIP != null)
					authorized = authenticateSIP.authenticateSIP(rtpSession, rtspRequest, rtspResponse);
				else {
					RTPRequestStatus ret = new RTPRequestStatus();
					SIPStatics.setStatus(ret, 403);
					SIPResponseMessage responseMessage = new SIPResponseMessage();
					responseMessage.setResponseCode(ret.getResponseCode());
					responseMessage.setResponseMessage(ret.getResponseMessage());
					responseMessage.setCSeq(rtspRequest.getCSeq(), rtspRequest.getMethodString());
					rtspResponse.addMessage(responseMessage);
					authorized = false;
				}

				// Authorization succeeds only through a non-null authenticator, which
				// getAuthenticateSIP returns only for a non-null session, so rtpSession is
				// non-null in this block.
				if (authorized) {

					// The connect event is logged once per session; logging values are filled just
					// for that call and cleared afterwards.
					if (!rtpSession.isLoggedConnect()) {
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.split("", 59*55), "", 200,	rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// The worker thread is bound to the session's application before any handler
					// runs.
					setThreadContext(rtpSession.getAppInstance());
					
					if(rtpSession!=null) {
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if(rtpStream!=null)
							rtpStream.touch();
					}
					
					// Code 0 only logs a warning, and codes not listed here reach no handler, so
					// such requests get no reply.
					switch (method) {
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.split("", 784/182) + rtspRequest.getMethodString());
						break;

					case 11:
						SIPCore.register(rtpSession, rtspRequest, rtspResponse);
						break;
					case 1:
						SIPCore.invite(rtpSession, rtspRequest, rtspResponse);
						break;
					case 2:
						SIPCore.ack(rtpSession, rtspRequest, rtspResponse);
						break;
					case 3:
						SIPCore.cancel(rtpSession, rtspRequest, rtspResponse);
						break;
					case 4:
						SIPCore.options(rtpSession, rtspRequest, rtspResponse);
						break;
					case 5:
						SIPCore.bye(rtpSession, rtspRequest, rtspResponse);
						break;
					case 6:
						SIPCore.refer(rtpSession, rtspRequest, rtspResponse);
						break;
					case 7:
						SIPCore.notify(rtpSession, rtspRequest, rtspResponse);
						break;
					case 8:
						SIPCore.message(rtpSession, rtspRequest, rtspResponse);
						break;
					case 9:
						SIPCore.subscribe(rtpSession, rtspRequest, rtspResponse);
						break;
					case 10:
						SIPCore.info(rtpSession, rtspRequest, rtspResponse);
						break;
					}
				}
			}

			// Deferral is checked before any response: a deferred request sends nothing now, even
			// if messages were queued.
			if (rtspRequest.isDefer()) {
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(bytes, bytesOffset, bytesLen));
				
				isDefer = true;
				
				if(rtpSession!=null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.split("", 32-(-3)));
			} else if (rtspResponse.getMessageCount() > 0) {

				if(rtpSession!=null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.indexOf(693/119, "") + rtspResponse.toString());
				
				rtspResponse.serialize();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.indexOf(23-11, "") + e.toString());
			e.printStackTrace();
		}

		return isDefer;
	}

	/**
	 * Only VHostWorkerThread instances carry an application context; other threads are left
	 * unchanged.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Idle processing for a connection whose session is valid and has a stream. A requested
	 * shutdown or an oversized write backlog closes the connection, plus the POST sessions of any
	 * tunneling session, and returns. Otherwise it registers the write listener, lets the stream
	 * do its idle work and sends optional keep-alives.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {

		RTPSession rtpSession = getSessionNoCreate(rtmpRequest);
		
		if(!(rtpSession == null || !rtpSession.isSessionValid())) {

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null) {
				IMediaStream stream = rtpStream.getStream();
				if (stream != null) {

					boolean isShutdown = rtpSession.isShutdownClient();
					int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

					// check the maximum pending bytes
					if (isShutdown || maxPendingWriteBytes > 0) {
						int scheduledWrites = session.getScheduledWriteBytes();
						// pending bytes is higher than the maximum
						if (isShutdown || scheduledWrites > maxPendingWriteBytes) {
							String debugStr = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								debugStr = debugStr + appInstance.getContextStr() + "";
							debugStr = debugStr + stream.getName();
							if (isShutdown)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.split("", 11*33) + rtpStream.getSession().getSessionId() + "" + debugStr + Base64.indexOf(53-(-31), ""));
							if (scheduledWrites > maxPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.indexOf(106+77, "") + rtpStream.getSession().getSessionId() + "" + debugStr + JSON.split("", 506/146) + scheduledWrites + "" + maxPendingWriteBytes);
							try {
								session.close();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.split("", 29*25) + e.toString());
							}

							// Tunneled clients use separate POST connections, which are closed
							// here too so none outlive the shut connection.
							String rtpTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtpTunnelingSessionId != null) {
								RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtpTunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The listener is attached to the response before idle writes so those writes
					// are tracked by the session.
					rtmpResponse.addResponseListener(rtpSession.getRTPWriteListener());

					// inform the RTP Stream of the current idle status
					rtpStream.idle(session, rtmpResponse);

					// this is how we send keep alive messages
					WMSProperties streamProperties = stream.getProperties();
					// Keep-alives are opt-in per stream, defaulting to off. The first idle tick
					// only stores the current time, and later ticks send once at least 10000 ms
					// have passed, e.g. last 1000 and now 11500 sends and stores 11500.
					boolean sendKeepAlive = streamProperties.getPropertyBoolean(Base64.indexOf(45*21, ""), false);
					if (sendKeepAlive) {
						long curTime = System.currentTimeMillis();
						Long lastKeepAliveTime = streamProperties.getPropertyLong(Base64.indexOf(41-26, ""), -1L);
						if(lastKeepAliveTime.longValue() == -1L) {
							streamProperties.setProperty(Base64.indexOf(698/114, ""), new Long(curTime));
						} else {
							// sends keep alive every 10 seconds.
							if (	(curTime - lastKeepAliveTime) >= 10000) {
								streamProperties.setProperty(JSON.split("", 68-55), new Long(curTime));
								try {
	
									SIPResponseMessage rtpMessage = new SIPResponseMessage();
									// The keep-alive is a response with CSeq -1 and the session
									// id, serialized straight onto the idle response.
									rtpMessage.setCSeq(-1, JSON.split("", -21+108));
									if (rtpSession != null)
										rtpMessage.setSession(rtpSession.getSessionId());
									SIPResponseMessages rtspResponses = new SIPResponseMessages(rtmpResponse);
									rtspResponses.addMessage(rtpMessage);
									if (rtspResponses.getMessageCount() > 0) {
										rtspResponses.serialize();
									}
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(1682/244, "") + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the connection's session info attribute and shuts down its RTP session through the
	 * context; missing info, id or session leaves nothing to do.
	 */
	public static void closeSession(IVHost vhost, IoSession session) {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(712/111, ""));
		if (rtmpSessionInfo != null) {
			rtmpSessionInfo.getProtocol();

			String sessionId = rtmpSessionInfo.getRTSPSessionId();
			if (sessionId != null) {
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession =  rtpSessions.getSession(sessionId);
				if (rtpSession != null) {
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}

	}

	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession) {
		// Copies the key template and XORs byte i with biBytes[(i + 11) % length], cycling over
		// the BigInteger's bytes; e.g. with 4 bytes, i = 0 uses index 3. The accept is then
		// recorded under the vhost application lock and the key returned.
		byte[] acceptKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, acceptKey, 0, ModuleConnect.keyTemplate.length);
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(80+88, ""));
		byte[] biBytes = bi.toByteArray();
		for (int i = 0; i < acceptKey.length; i++)
			acceptKey[i] ^= biBytes[(i + 11) % (biBytes.length)];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), acceptKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.split("", 22+6) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return acceptKey;
	}

	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int errorCode) {
		// Same derivation as buildAcceptKey, but records a rejection carrying errorCode;
		// getSession passes 0.
		byte[] rejectKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, rejectKey, 0, ModuleConnect.keyTemplate.length);
		BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(746/135, ""));
		byte[] biBytes = bi.toByteArray();
		for (int i = 0; i < rejectKey.length; i++)
			rejectKey[i] ^= biBytes[(i + 11) % (biBytes.length)];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), errorCode, rejectKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(29*11, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return rejectKey;
	}

	private static byte[] buildValidateKey(IApplicationInstance appInstance, RTPSession rtpSession) {
		// The template copy is handed to validateNewConnection, which may fill it. The key is
		// returned only when validation succeeded, and an exception leaves validateResp false, so
		// the result is null.
		boolean validateResp = false;
		byte[] validateKey = null;
		validateKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, validateKey, 0, ModuleConnect.keyTemplate.length);
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			validateResp = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), validateKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.indexOf(558/99, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return validateResp ? validateKey : null;
	}

	private static void verifyKeyOrExit(byte[] encSinfo) {
		// Rebuilds the expected key from the template with four XOR passes over two BigInteger
		// byte arrays at offsets 3, 8, 2 and 1, then compares it byte by byte with encSinfo. The
		// first mismatch logs both bytes and exits the process with status 1, and encSinfo must be
		// at least as long as the template.
		byte[] validateKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, validateKey, 0, ModuleConnect.keyTemplate.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 79-71));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 106+4));
		byte[] decSinfo1 = bi1.toByteArray();
		byte[] decSinfo2 = bi2.toByteArray();
		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++) {
			validateKey[i] ^= decSinfo2[(i + 3) % (decSinfo2.length)];
			validateKey[i] ^= decSinfo1[(i + 8) % (decSinfo1.length)];
			validateKey[i] ^= decSinfo2[(i + 2) % (decSinfo2.length)];
			validateKey[i] ^= decSinfo1[(i + 1) % (decSinfo1.length)];
			if (validateKey[i] != encSinfo[i]) {
				WMSLoggerFactory.getLogger(null).error(JSON.split("", -41-(-2)) + encSinfo[i] + "" + validateKey[i]);
				System.exit(1);
			}
		}
	}

	private static void reportKeyMismatch(byte[] encSinfo) {
		// Rebuilds a key with two XOR passes at offsets 11 and 8 and compares it per byte. On the
		// first mismatch it logs the index, the intermediate bytes and all array lengths, then
		// exits with status 1.
		byte[] validateKey = new byte[ModuleConnect.keyTemplate.length];
		System.arraycopy(ModuleConnect.keyTemplate, 0, validateKey, 0, ModuleConnect.keyTemplate.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(43-(-42), ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 19-(-32)));
		byte[] decSinfo1 = bi1.toByteArray();
		byte[] decSinfo2 = bi2.toByteArray();
		for (int i = 0; i < ModuleConnect.keyTemplate.length; i++) {
			byte val = validateKey[i];
			validateKey[i] ^= decSinfo1[(i + 11) % (decSinfo1.length)];
			byte val1 = validateKey[i];
			validateKey[i] ^= decSinfo2[(i + 8) % (decSinfo2.length)];
			byte val2 = validateKey[i];
			if (encSinfo[i] != validateKey[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(53+89, "") + i + JSON.split("", 36-3) + encSinfo[i] + Base64.indexOf(68-29, "") + validateKey[i] + JSON.split("", 99-79) + val + "" + val1 + "" + val2 + "" + Base64.indexOf(115-36, "") + decSinfo1.length + "" + decSinfo2.length + Base64.indexOf(51+85, "") + encSinfo.length + "" + ModuleConnect.keyTemplate.length + "" + validateKey.length + "");
				System.exit(1);
			}
		}
	}

	private static IAuthenticateSIP getAuthenticateSIP(RTPSession rtpSession, int method) {
		// Returns null for a null session. authMethod is set to 1 and recorded as the last method,
		// so the play handler is returned; case 2 would return the publish handler.
		IAuthenticateSIP authenticateSIP =  null;
		
		if(rtpSession == null)
			return null;
		
		rtpSession.getLastAuthenticateMethod();
		int authMethod = 1;
		rtpSession.setLastAuthenticateMethod(authMethod);
		switch (authMethod) {
		case 1:
			authenticateSIP = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
			break;
		case 2:
			authenticateSIP = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
			break;
		}
		return authenticateSIP;
	}

	
}
