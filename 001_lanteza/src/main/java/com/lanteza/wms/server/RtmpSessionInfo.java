/*
 * Holds the state of one connection; the response encoder reads it from a session attribute to
 * check the SSL flag. It tracks the request being parsed (header and content lengths, path, user
 * agent and chunked-message info), and resetHeader clears that state between requests. It also
 * keeps a message queue with collapsed null markers, leftover data, RTP interleave handlers keyed
 * by id, HTTP streamer sessions and one pending request. Locking is used only for httpSessions and
 * rtpInterleaveHandlers, and pendingRequest is atomic; the other fields have no locking of their
 * own.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	/**
	 * Protocol codes stored in the int protocol field; gotHeader compares it against the two RTSP
	 * tunneling values.
	 */
	public final static byte PROTOCOL_UNKNOWN = 0;
	public final static byte PROTOCOL_RTMP = 1;
	public final static byte PROTOCOL_RTMPT = 3;
	public final static byte PROTOCOL_WOWZ = 4;
	public final static byte PROTOCOL_MEDIACASTER = 16;
	public final static byte PROTOCOL_NETCONNECTION = 17;
	public final static byte PROTOCOL_UNKNOWNHTTP = 32;
	public final static byte PROTOCOL_HTTP = 33;
	public final static byte PROTOCOL_RTSP = 34;
	public final static byte PROTOCOL_RTSPHTTP = 35;
	public final static byte PROTOCOL_MMSH = 36;
	public final static byte PROTOCOL_HTTPSTREAMER = 37;
	public final static byte PROTOCOL_RTSPTUNNELINGGET = 38;
	public final static byte PROTOCOL_RTSPTUNNELINGPOST = 39;
	public final static byte PROTOCOL_SIP = 40;
	
	private boolean open = false;
	private boolean closed = false;
	private int reqIndex = 0;
	private int clientId = -1;
	/**
	 * Holds one of the PROTOCOL_ codes; the initial 0 matches PROTOCOL_UNKNOWN.
	 */
	private int protocol = 0;
	/**
	 * headerLength and contentLength describe the request being parsed; resetHeader sets both to
	 * zero.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private boolean idleRunning = false;
	/**
	 * Set at construction; the response encoder reads it through isSSL to pick its single-buffer
	 * path.
	 */
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	
	/**
	 * A plain int with no locking; incInHandler and decInHandler return the new count.
	 */
	private int inHandlerCount = 0;
	
	/**
	 * A raw list that may hold null markers; addMessageQueue never appends two nulls in a row.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = Base64.indexOf(25 * 11, "");
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	
	private IVHost vhost = null;

	// HTTPStreamer properties
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	private boolean closeOnIdle = false;

	/**
	 * Atomic, so setting, reading and taking the pending request need no lock.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	
	/**
	 * These byte counters and the timecode start at -1 until a caller sets them.
	 */
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	
	/**
	 * Starts at 10000 and changes only through setRTSPRequestTimeout.
	 */
	private int rtspRequestTimeout = 10000;

	private int lowLevelIsSending = 0;
	
	/**
	 * Non-null while a chunked message is in progress; resetHeader keeps it unless chunkedMsgDone
	 * was set.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	public RtmpSessionInfo(boolean ssl, String ipAddress)
	{
		super();
		this.ssl = ssl;
		this.ipAddress = ipAddress;
	}
	
	public void addHTTPSession(IHTTPStreamerSession s)
	{
		synchronized(httpSessions)
		{
			httpSessions.add(s);
		}
	}

	/**
	 * Returns a snapshot copied under the lock, so callers can iterate over it while other threads
	 * add sessions.
	 */
	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		Set<IHTTPStreamerSession> l = new HashSet<IHTTPStreamerSession>();
		synchronized(httpSessions)
		{
			l.addAll(httpSessions);
		}
		return l;
	}

	/**
	 * getAndSet makes the take atomic: if two threads race, only one receives the request and the
	 * other gets null.
	 */
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		return pendingRequest.getAndSet(null);
	}

	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}
	
	public void setPendingRequest(RtmpRequestMessage message)
	{
		pendingRequest.set(message);
	}
	
	public boolean isPendingRequest()
	{
		return pendingRequest.get() != null;
	}
	
	/**
	 * Clears per-request parse state. For example, with chunkedMsgDone true, chunkedInfo becomes
	 * null and the flag becomes false; with it false, chunkedInfo survives the reset and the flag
	 * stays false.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		if (chunkedMsgDone)
			chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getReqIndex()
	{
		return reqIndex;
	}

	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}

	/**
	 * Pre-increments, so the first call from 0 returns 1.
	 */
	public int incReqIndex()
	{
		reqIndex++;
		return reqIndex;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * True once a header length is known, and always true for the two RTSP tunneling protocols
	 * whatever headerLength is.
	 */
	public boolean gotHeader()
	{
		if (headerLength>0 || protocol == PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST)
			return true;
		return false;
	}

	/**
	 * For example, a 200-byte header and a 1000-byte body give 1200.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler() {
		return inHandlerCount;
	}

	public int incInHandler() {
		return ++inHandlerCount;
	}

	public int decInHandler() {
		return --inHandlerCount;
	}
	
	/**
	 * Removes and returns the oldest entry, which may be a null marker; on an empty queue
	 * ArrayList throws IndexOutOfBoundsException, so check isMessageQueueEmpty first.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.size()==0 ;
	}

	public void addMessageQueue(Object o)
	{
		boolean doAdd = true;
		
		// a null marker is not queued twice in a row
		if (o==null)
		{
			// A null is added when the queue is empty or its last entry is non-null: [a] plus null
			// gives [a, null], while [a, null] plus null stays unchanged.
			if (messageQueue.size() > 0)
				doAdd = messageQueue.get(messageQueue.size()-1) != null;
		}
		if (doAdd)
			messageQueue.add(o);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}
	
	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}
	
	/**
	 * Returns the live list rather than a copy, so the caller's changes affect the session
	 * directly and are not locked.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	/**
	 * Keys are boxed Integers compared by value, so a new Integer for the same id finds the stored
	 * handler.
	 */
	public IRTPMessageHandler getRTPInterleaveHandler(int interleavedId)
	{
		synchronized(rtpInterleaveHandlers)
		{
			return rtpInterleaveHandlers.get(new Integer(interleavedId));
		}
	}

	public void addRTPInterleaveHandler(int interleavedId, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.put(new Integer(interleavedId), handler);
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();			
		}
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}
	
	/**
	 * True from a non-null setChunkedInfo until resetHeader clears it after a finished message or
	 * setChunkedInfo(null) is called.
	 */
	public boolean inChunkedMessage()
	{
		return (chunkedInfo != null);
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}	
	
}
