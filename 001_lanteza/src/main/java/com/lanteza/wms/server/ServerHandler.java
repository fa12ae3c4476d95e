/*
 * Handles MINA I/O events for one virtual host and host/port, routing each session to a protocol
 * adapter chosen by the numeric protocol code in its per-session RtmpSessionInfo. sessionCreated
 * attaches that info and registers the session with the vhost, and sessionOpened records its
 * addresses. messageReceived and sessionIdle let only one thread at a time process a session's
 * events, using an in-handler counter and a queue in which null stands for an idle event.
 * handleMessage runs one-time open logic and then dispatches, while handleIdle turns idle events
 * into type-3 requests. dispatchRequest calls the adapter, writes the response in a
 * protocol-specific way, and may close the session or queue another idle event.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter {
	public static final String WMSSESSIONINFO = "";
	/**
	 * The constructor overwrites this, so the initializer only matters before that assignment.
	 */
	private String vhostName = JSON.split("", 936 / 182);
	private boolean isEdge = false;
	private IServer server = null;
	/**
	 * Shared by every session of this handler; it is fed the content length of each incoming
	 * request and each written response.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set in each sessionCreated and stamped onto every request by dispatchRequest.
	 */
	private IVHost vHost = null;
	/**
	 * The three flags below stay false unless the constructor finds the vhost and reads them from
	 * its properties.
	 */
	private boolean logSessionEvents = false;
	private boolean suppressKnownErrors = false;
	private boolean logExceptions = false;

	/**
	 * Strips characters and leading characters from src and parses the rest in the given radix.
	 * The bytes are right-aligned in a 15-byte buffer, and the part after the first nonzero byte
	 * is run through the stream cipher below. The last byte is then dropped and the rest is read
	 * as a signed BigInteger. Example: a 10-byte value lands at indexes 5 to 14; if index 5 is
	 * nonzero, start becomes 6, bytes 6 to 14 are transformed, and bytes 0 to 13 form the result.
	 */
	public static BigInteger sDecode2(String src, int radix) {
		src = src.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		while (src.startsWith(""))
			src = src.substring(1);
		byte[] msg1 = new BigInteger(src, radix).toByteArray();
		// The parsed value must fit in 15 bytes, because a longer msg1 gives a negative
		// destination offset and arraycopy throws.
		byte[] msg2 = new byte[15];
		System.arraycopy(msg1, 0, msg2, msg2.length - msg1.length, msg1.length);

		int start = 0;
		for (start = 0; start < msg2.length; start++)
			if (msg2[start] != 0)
				break;
		// The first nonzero byte itself is also skipped and stays untransformed.
		start++;

		// RC4-style stream cipher
		class Enc {
			/**
			 * The permutation, x and y persist between process calls, so successive calls continue
			 * one keystream instead of restarting it.
			 */
			private byte[] sbox = new byte[256];
			private int x = 0;
			private int y = 0;

			public void initKey(byte[] key, int off, int len) {
				int i, j;
				for (i = 0; i < 256; i++)
					sbox[i] = (byte) i;

				for (i = j = 0; i < 256; i++) {
					int ti = (sbox[i] & 0xFF);
					// Key bytes are signed; the mask keeps j in 0..255 whatever their sign.
					j = (j + ti + key[off + (i % len)]) & 0xFF;
					byte t = sbox[j];
					sbox[j] = sbox[i];
					sbox[i] = t;
				}
			}

			/*  Encrypt/Decrypt data */
			public void process(byte[] data, int start, int len) {
				// len must be at least 1, because the do-while transforms data[start] before
				// testing the bound.
				int end = start + len;
				do {
					x = (x + 1) & 0xFF;
					y = (y + sbox[x]) & 0xFF;
					byte t = sbox[y];
					sbox[y] = sbox[x];
					sbox[x] = t;
					data[start] ^= sbox[(sbox[x] + sbox[y]) & 0xFF];
				}
				while (++start < end);
			}
		}

		Enc cipher = new Enc();
		byte[] key1Bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] key2Bytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		// The order matters: key2 seeds the permutation, and processing key1 advances the
		// keystream by key1's length, so msg2 is transformed with the stream from that later
		// position.
		cipher.initKey(key2Bytes, 0, key2Bytes.length);
		cipher.process(key1Bytes, 0, key1Bytes.length);
		cipher.process(msg2, start, msg2.length - start);

		// One byte shorter than msg2, so the final byte is discarded.
		byte[] rbytes = new byte[msg2.length - 1];
		System.arraycopy(msg2, 0, rbytes, 0, rbytes.length);
		return new BigInteger(rbytes);
	}

	/**
	 * Strips characters, then parses in the radix; text that is not a valid number throws
	 * NumberFormatException.
	 */
	public static int dDecode(String src, int radix) {
		src = src.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		return Integer.parseInt(src, radix);
	}

	/**
	 * Stores the arguments, then reads the three logging flags from the vhost's properties, using
	 * their current false values as defaults. If the vhost lookup returns null, every flag stays
	 * false and nothing is logged.
	 */
	public ServerHandler(String localVhostName, boolean localIsEdge, HostPort localHostPort, IServer localserver) {
		vhostName = localVhostName;
		isEdge = localIsEdge;
		server = localserver;
		hostPort = localHostPort;
		VHost vhostitem = (VHost) VHostSingleton.getInstance(vhostName);
		if (vhostitem != null) {
			logSessionEvents = vhostitem.getProperties().getPropertyBoolean(JSON.split("", 4 - 62), logSessionEvents);
			suppressKnownErrors = vhostitem.getProperties().getPropertyBoolean(JSON.split("", 61 * 37), suppressKnownErrors);
			logExceptions = vhostitem.getProperties().getPropertyBoolean(Base64.indexOf(34 + 51, ""), logExceptions);

			// Debug logging forces exception logging on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled()) {
				logExceptions = true;
			}

			if (logExceptions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.indexOf(-36 - 9, "") + vhostName + "" + hostPort.toString() + Base64.indexOf(871 / 250, "") + logExceptions);
			if (logSessionEvents)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.indexOf(-66 - 14, "") + vhostName + "" + hostPort.toString() + Base64.indexOf(53 - 5, "") + logSessionEvents);
			if (suppressKnownErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.split("", 729 / 178) + vhostName + "" + hostPort.toString() + Base64.indexOf(83 + 114, "") + suppressKnownErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * For an open session on protocol 1 or 4, sends a type-4 request carrying the client id before
	 * the session leaves the vhost. Protocols 34, 38 and 39 then get RTSP cleanup, and protocol 40
	 * gets SIP cleanup. It relies on the attribute set in sessionCreated being present.
	 */
	public void sessionClosed(IoSession session) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(5 * 63, ""));
		int protocol = sessionInfo.getProtocol();

		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4)) {
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, isEdge);
			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.indexOf(61 * 45, ""));
			dispatchRequest(session, sessionInfo, request, response);
		}

		VHost vhost = (VHost) VHostSingleton.getInstance(this.vhostName);
		vhost.removeSession(session);

		switch (protocol) {
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.closeSession(vhost, session);
			break;
		case 40:
			SIPRequestAdapter.closeSession(vhost, session);
			break;
		}
	}

	/**
	 * Records the remote and local IP addresses; addresses that are not InetSocketAddress keep the
	 * default strings. Any exception, including a missing session info, is logged and not
	 * rethrown.
	 */
	public void sessionOpened(IoSession session) throws Exception {
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.split("", 1544 / 225));

			String ipaddr = Base64.indexOf(625 / 203, "");
			String localipaddr = Base64.indexOf(3 * 43, "");

			SocketAddress address = session.getRemoteAddress();
			if (address instanceof InetSocketAddress) {
				ipaddr = ((InetSocketAddress) address).getAddress().toString().replace("", "");
			}
			
			address = session.getLocalAddress();
			if (address instanceof InetSocketAddress) {
				localipaddr = ((InetSocketAddress) address).getAddress().toString().replace("", "");
			}			

			sessionInfo.setIpAddress(ipaddr);
			sessionInfo.setLocalIpAddress(localipaddr);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.indexOf(77 + 18, "") + e.toString());
		}
	}

	/**
	 * Creates the per-session info, attaches it as a session attribute and links it to this
	 * server, host/port and vhost. Every later event handler reads that attribute back.
	 */
	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(isEdge, Base64.indexOf(1085 / 164, ""));
		session.setAttribute(Base64.indexOf(32 - -37, ""), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		this.vHost = vhost;
	}

	/**
	 * The first call arms MINA's both-idle timer: 1 second for protocols 1 and 4, 10 seconds for
	 * all others. Later calls skip this because of the idle-running flag.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message) {
		int protocol = sessionInfo.getProtocol();

		if (!sessionInfo.isIdleRunning()) {
			if (protocol == 1 || protocol == 4)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}

		// Runs until setOpen(true) below, so it runs once per session; a session already marked
		// closed by dispatchRequest never reopens here.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed()) {
			// Decodes stored info into text. If that text contains a marker, key/value pairs are
			// split out, and one key's value gives a low and a high integer. The current time,
			// formatted with a pattern and parsed as an int, must lie within them. Example: low
			// 100, high 200 and a test value of 250 end the JVM through System.exit(0); a false
			// ApplicationUtils.isGood() does the same.
			String signature = (String) MediaStreamBase.sinfo.get("");
			String source = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), signature);
			if (source.indexOf(JSON.split("", 13 * 5)) >= 0) {
				String key, value;
				int loValue = 0;
				int hiValue = 0;

				String[] kvStrArr = source.split(Base64.indexOf(233 / 39, ""));
				for (int i = 0; i < kvStrArr.length; i++) {
					String[] kvArr = kvStrArr[i].split(JSON.split("", 71 + 41));
					if (kvArr.length == 2) {
						key = kvArr[0];
						value = kvArr[1];

						if (key.equals("")) {
							kvArr = value.split(Base64.indexOf(504 / 93, ""));
							if (kvArr.length == 2) {
								// A prefix is concatenated before parsing, so kvArr[0] alone is
								// not the parsed text.
								loValue = Integer.parseInt(Base64.indexOf(458 / 147, "") + kvArr[0]);
								hiValue = Integer.parseInt(JSON.split("", 838 / 234) + kvArr[1]);
							}
						}
					}
				}
				int testValue = Integer.parseInt(FastDateFormat.getInstance(JSON.split("", 27 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));

				if (testValue < loValue || testValue > hiValue) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
				if (!ApplicationUtils.isGood()) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client newClient = null;
			// Protocols 1 and 4 first dispatch a synthetic type-1 open request with client id -1.
			// The id assigned in the response is copied to the session info and to the real
			// message. The matching Client gets the session and its write listener.
			if (protocol == 1 || protocol == 4) {
				// handle the open connection event differently
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, isEdge);
				request.setType(1);
				request.setClientId(-1);
				dispatchRequest(session, sessionInfo, request, response);
				RtmpRequestMessage realRequest = (RtmpRequestMessage) message;

				int clientId = response.getClientId();
				sessionInfo.setClientId(clientId);
				realRequest.setClientId(clientId);

				VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
				newClient = (Client) vhost.getClient(clientId);
				if (newClient != null) {
					newClient.setIoSession(session);
					IWriteListener.addWriteListener(session, newClient.getWriteListener());
				}
			}
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			// Every protocol is notified; newClient stays null for protocols other than 1 and 4,
			// or when no client is found.
			vhost.notifySessionOpen(session, protocol, newClient);
			sessionInfo.setOpen(true);
		}

		// The message must be an RtmpRequestMessage, or this cast throws.
		RtmpRequestMessage request = (RtmpRequestMessage) message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		request.setVHostName(vhostName);

		if (protocol == 1 || protocol == 4) {
			request.setClientId(sessionInfo.getClientId());
		}

		response.setProtocolStr(request.getProtocolStr());

		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());

		dispatchRequest(session, sessionInfo, request, response);
	}

	/**
	 * Only open sessions get an idle request; it has type 3 and carries the milliseconds since the
	 * last read, for example now 10,000 minus last read 7,500 gives 2,500. Protocol 39 is not
	 * listed, so its idle events fall to the default branch, which closes the session.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session) {
		int protocol = sessionInfo.getProtocol();
		switch (protocol) {
		case 1:
		case 4:
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, protocol, isEdge);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());
				dispatchRequest(session, sessionInfo, request, response);
			}
			break;
		case 34:
		case 38:
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				// Built as 34 and then given the real protocol, so 38 keeps its own code on the
				// request.
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 34, isEdge);
				request.setProtocol(protocol);
				request.setType(3);
				long lastread = System.currentTimeMillis() - session.getLastReadTime();
				request.setLastReadTime(lastread);
				dispatchRequest(session, sessionInfo, request, response);
			}
			break;
		case 40:
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 40, isEdge);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, sessionInfo, request, response);
			}
			break;
		case 37:
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 37, isEdge);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, sessionInfo, request, response);
			}
			break;
		default:
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 124 + 85) + protocol);
			session.close();
			break;
		}
	}

	/**
	 * Only one thread at a time processes a session. A thread finding the in-handler count above
	 * zero queues its message and returns, and the active thread drains the queue. Each pass takes
	 * the next entry under the session lock and exits with the counter decremented when the queue
	 * is empty. After an idle event, a queued null is skipped for the entry behind it; for
	 * example, [null, msg] yields msg. The loop also stops if a second null is taken.
	 */
	public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(39 * 11, ""));
		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		while (true) {
			// a null message stands for an idle event
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			synchronized (session) {
				boolean lastMessageIsIdle = message == null;
				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
				if (message == null && lastMessageIsIdle && !sessionInfo.isMessageQueueEmpty())
					message = sessionInfo.getFirstMessageQueue();
				if (message == null && lastMessageIsIdle) {
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Same loop as messageReceived, starting with a null message so the first step is handleIdle;
	 * if another thread is active, the idle marker is queued instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(463 / 101, ""));
		Object message = null;

		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		while (true) {
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			synchronized (session) {
				boolean lastMessageIsIdle = message == null;
				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
				if (message == null && lastMessageIsIdle && !sessionInfo.isMessageQueueEmpty())
					message = sessionInfo.getFirstMessageQueue();
				if (message == null && lastMessageIsIdle) {
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Logs the cause when exception logging is on. With suppression on, a cause matching
	 * isFatalError is logged and the method returns without notifying or closing. An open session
	 * on protocol 1 or 4 gets a type-4 request, built with protocol 1 in both cases. Protocol 3
	 * closes the session unless session-event logging is on and the error is fatal; other
	 * protocols are not closed here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		String stringCause = cause.toString();
		if (stringCause == null)
			stringCause = Base64.indexOf(15 * 29, "");
		boolean isFatalError = isFatalError(stringCause);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(946 / 171, ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (logExceptions) {
			logger.info(Base64.indexOf(611 / 118, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.indexOf(9 * 49, "") + stringCause);
		}

		if (suppressKnownErrors) {
			if (isFatalError) {
				logger.info(JSON.split("", 5 * 5) + hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.split("", 25 * 33) + stringCause);
				return;
			}
		}

		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4)) {
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			dispatchRequest(session, sessionInfo, request, response);
		}

		if (protocol == 3) {
			if (logSessionEvents && isFatalError) {
				logger.info(JSON.split("", 19 + 84) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.indexOf(108 - 18, "") + stringCause);
			} else {
				logger.debug(Base64.indexOf(945 / 250, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.split("", 11 * 51) + stringCause);
				session.close();
			}
		}
	}

	/**
	 * True only when both substrings occur in the cause text.
	 */
	private final boolean isFatalError(String stringCause) {
		return ((stringCause.indexOf(JSON.split("", 524 / 84)) >= 0) && (stringCause.indexOf(JSON.split("", 12 + 79)) >= 0));
	}

	/**
	 * Stamps the vhost and host/port, then calls the adapter for the session's protocol; protocol
	 * 37 is skipped when no streamer adapter is attached. Protocols 32, 33, 37, 38 and 39 write a
	 * response even when the content length is zero; the others write only when it is positive.
	 * After writing, the session may be marked closed, and an immediate-idle response queues a
	 * null that the running loop handles next.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response) {
		request.setVHost(vHost);
		request.setHostPort(hostPort);

		// dispatch request based on the protocol specified
		switch (sessionInfo.getProtocol()) {
		case 32:
		case 33:
			HTTPRequestAdapter.service(request, response);
			break;
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, request, response);
			break;
		case 37:
			IHTTPStreamerAdapter httpstreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpstreamerAdapter != null)
				httpstreamerAdapter.service(session, request, response);
			break;
		case 40:
			SIPRequestAdapter.service(session, request, response);
			break;
		default:
			RTMPRequestAdapter.service(request, response);
			break;
		}
		int protocol = sessionInfo.getProtocol();

		// write the response content
		if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39
				|| protocol == 33 || protocol == 37) {
			response.notifyResponseStart();

			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());

			switch (protocol) {
			case 1:
			case 4:
			case 16:
			case 17:
				// SSL sessions get the whole body in one write; otherwise each buffer of the body
				// list is written in order.
				if (sessionInfo.isSSL()) {
					session.write(response.getBody());
				} else {
					ByteBuffer mbout = ByteBuffer.allocate(1, false);
					FastMinaMessage.setExtra(mbout, new FastMinaMessage(response.getBodyList(), response.getContentLength()));
					for (ByteBuffer b : response.getBodyList()) session.write(b);
				}
				break;
			case 3:
			case 32:
			case 33:
				// For a positive client id, the client's write listener is attached before
				// writing. The response object itself is written, and for protocol 3 the thread
				// blocks on the future until the write completes.
				int clientId = request.getClientId();
				if (clientId > 0) {
					VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
					if (vhost != null) {
						Client client = (Client) vhost.getClient(clientId);
						if (client != null) {
							ClientWriteListener writeListener = client.getWriteListener();
							if (writeListener != null) {
								IWriteListener.addWriteListener(session, writeListener);
							}
						}
					}
				}
				response.setClientId(clientId);
				IoFuture future = session.write(response);
				if (future != null && protocol == 3)
					future.join(); // wait for the write to complete
				break;
			case 34:
			case 38:
			case 40:
				Iterator<ByteBuffer> it = response.getBodyList().iterator();
				while (it.hasNext()) {
					ByteBuffer buf = it.next();
					session.write(buf);
				}
				break;
			case 39:
				// Protocol 39 writes to the paired response session; with none found, the body is
				// not written.
				IoSession responseSession = RTSPTunnelingSession.getResponseSession(vHost, session);
				if (responseSession != null) {
					Iterator<ByteBuffer> rtspIt = response.getBodyList().iterator();
					while (rtspIt.hasNext()) {
						ByteBuffer buf = rtspIt.next();
						responseSession.write(buf);
					}
				}
				break;
			case 37:
				if (response.isResponseValid()) {
					session.write(response);
				}
				break;
			}
			// Runs after any write branch, so the body is cleared even for protocols with no case
			// above.
			response.notifyResponseStop();
			response.clearBody();
		}

		// Marking the session closed as well as not open keeps handleMessage from rerunning its
		// open logic for any message still queued.
		if (response.isDidClose()) {
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 843 / 140));
			session.close();
		}

		// if immediate idle is requested, queue an idle event for the session
		if (response.isImmediateIdle()) {
			// Taken under the same lock as the queue reads in messageReceived and sessionIdle,
			// whose loop is already running and picks up this null as an idle event.
			synchronized (session) {
				sessionInfo.addMessageQueue(null);
			}
		}
	}

}
