/*
 * Joins one response connection with any number of request connections that carry a client's RTSP
 * requests as base64 text, so several inbound connections feed one outbound one. handleMessage
 * buffers each request connection's text and decodes it in four-character groups. Once a full RTSP
 * header plus body is decoded, it hands that message to RTSPRequestAdapter against the response
 * connection and remembers the first RTSP session id seen. The connection map, each connection's
 * leftover text and the other fields are changed only under one lock object. Closing the response
 * connection records a close time and shuts down the linked RTP session, while shutdown only
 * forgets the connections.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards the fields below and each RequestSession's pendingBytes. getLock hands it out so
	 * outside code can hold it across several calls.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;	
	/**
	 * One entry per request connection, created on its first message and removed by
	 * closeSessionPOST or cleared by shutdown.
	 */
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	/**
	 * Stays -1 until closeSessionGET drops the response connection, then holds the wall-clock
	 * millisecond time of that close.
	 */
	private long closeTime = -1;	
	
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Encoded text received on this connection that is not yet decoded or not yet part of a
		 * complete message. It is put in front of the next read.
		 */
		byte pendingBytes[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Follows the connection's session-info attribute to its tunneling id, then to the tunneling
	 * session registered in the host's RTP context. A missing link at any step yields null.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("",61-(-15)));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{        	
				RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.lock)
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}
	
    /**
     * Builds the key that ties connections to one tunneling session: the remote IP address text
     * followed by the value of one header parsed from the request body. Without that header, or
     * without a parsable header block, it returns null.
     */
    public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
    {
        String address = JSON.split("",18-52);
    	SocketAddress remoteAddress = session.getRemoteAddress();
    	// A socket address that is not an IP address keeps a fixed default address text.
    	if (remoteAddress instanceof InetSocketAddress)
    		address = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("","");
	    
    	String cookieValue = null;

        byte bytes[] = request.getBody().array();
        if (bytes != null)
        {
        	int offset = 0;
            int headerInfo[] = RTSPRequestMessage.quickParseHeader(bytes,offset,bytes.length-offset);
			// Only a header block with a positive length is fully parsed, and headerInfo[0] is
			// used as that block's byte length.
			if (headerInfo != null && headerInfo[0] > 0)
			{
				Map headers = RTSPRequestMessage.fullParseHeader(bytes,offset,headerInfo[0]);
                if (headers != null)
                {
                	String xsessionCookie = (String)headers.get(Base64.indexOf(17*27,""));
                	if (xsessionCookie != null)
                		cookieValue = xsessionCookie;
                }
			}
        }
		if (cookieValue == null)
			return null;
		return address+""+cookieValue;
    }
	
	public RTSPTunnelingSession(RTPContext rtpContext,String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;		
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		IoSession responseSession = null;
		synchronized(lock)
		{
			responseSession = this.responseSession;
		}
		return responseSession;
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.split("",-59-(-20))+rtspTunnelingSessionId+"");			
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		synchronized(lock)
		{
			rtpContext = this.rtpContext;
		}
		return rtpContext;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		String rtspTunnelingSessionId = null;
		synchronized(lock)
		{
			rtspTunnelingSessionId = this.rtspTunnelingSessionId;
		}
		return rtspTunnelingSessionId;
	}

	/**
	 * The first message from an unknown connection registers it even when no response connection
	 * exists yet. Its body, however, is consumed only while a response connection is set.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response,boolean useHeader)
	{
		synchronized(lock)
		{	
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				WMSLoggerFactory.getLogger(null).info(Base64.indexOf(20-(-3),"")+rtspTunnelingSessionId+"");			
			}
			
			if (responseSession != null)
			{
		        byte messageBytes[] = request.getBody().array();      	
        		int offset = 0;
            	int length = request.getContentLength();
            	
            	// With useHeader the body starts with a header of its own, so the base64 text
            	// begins after it and length drops by the header size. For example, content length
            	// 120 with a 40-byte header leaves 80 characters starting at offset 40.
            	if (useHeader)
            	{
                    int headerInfo[] = RTSPRequestMessage.quickParseHeader(messageBytes,offset,messageBytes.length-offset);
        			if (headerInfo != null)
        			{
                		offset = headerInfo[0];
        				length -= offset; 
        			}
            	}
            	
            	if (length >= 0)
            	{
            		// add in any pending bytes from a previous read
            		if (requestSession.pendingBytes != null)
            		{
            			// Example: 2 leftover characters plus 10 new ones give a 12-character
            			// buffer read from offset 0, and the leftover is then cleared.
            			byte newBytes[] = new byte[length+requestSession.pendingBytes.length];
            			int destPos = 0;
            			System.arraycopy(requestSession.pendingBytes, 0, newBytes, destPos, requestSession.pendingBytes.length);
            			destPos += requestSession.pendingBytes.length;
            			System.arraycopy(messageBytes, offset, newBytes, destPos, length);
            			destPos += length;
            			length = destPos;
            			messageBytes = newBytes;
            			offset = 0;
            			requestSession.pendingBytes = null;
            		}
            		
            		if (length > 0)
            		{
            			// decode full four bytes at a time
            			int decodeLength = length-(length%4);
            			// With 14 characters, decodeLength is 12. The last 2 are not decoded in
            			// this call; the branches below save them for the next one.
            			if (decodeLength > 0)
            			{
            				byte messageBody[] = null;
                			try
                			{
                				messageBody = Base64.decode(new String(messageBytes,offset,decodeLength));
                			}
                			catch(Exception e)
                			{
                				WMSLoggerFactory.getLogger(null).warn(JSON.split("",63*37)+rtspTunnelingSessionId+Base64.indexOf(118-92,"")+e.toString());
                			}
            				
            				if (messageBody != null)
            				{
            					boolean foundCompleteMessage = false;
            					
                				int messageBodyLength = messageBody.length;
                				int messageBodyOffset = 0;
                				
                                // headerInfo[0] is used as the header length and headerInfo[1] as
                                // the body length. Their sum bounds one complete message, and
                                // decoded bytes past it are cut off from this message.
                                int headerInfo[] = RTSPRequestMessage.quickParseHeader(messageBody, 0, messageBodyLength);
                                if (headerInfo != null)
                                {
                                	if (messageBodyLength >= headerInfo[0]+headerInfo[1])
                                	{
                                		foundCompleteMessage = true;
                                		messageBodyLength = headerInfo[0]+headerInfo[1];    
                                	}
                                }
                                
                				// save off any remaining bytes
                                if (foundCompleteMessage)
                                {
                                	// Maps the decoded message length back to the base64
                                	// characters it came from, rounding up to whole four-character
                                	// groups. For example, 50 bytes give 16*4 = 64, plus 4 for the
                                	// remainder of 2, so 68 characters.
                                	int bytesUsed = (messageBodyLength/3)*4;
                                	if (messageBodyLength%3 > 0)
                                		bytesUsed +=4;
                                	
                                	// Characters past that point belong to a later message or are
                                	// a tail under four characters. They wait for the next call
                                	// instead of being parsed now, so only one message is handled
                                	// per call.
                                	if (bytesUsed < length)
                                	{
                                		requestSession.pendingBytes = new byte[length-bytesUsed];
                                		System.arraycopy(messageBytes, offset+bytesUsed, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);               			
                                	}
                                	
                    				try
                    				{
                    					// copy rtsp message and parse
                        				IVHost vhost = rtpContext.getVHost();
                    	    			// The copied message uses the response connection's
                    	    			// session info and is decoded against that connection, not
                    	    			// against the request connection it arrived on.
                    	    			RtmpSessionInfo rtpRequestSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.split("",-54-(-38)));
                    	                RtmpRequestMessage rtspRequestMessage = new RtmpRequestMessage(rtpRequestSessionInfo, vhost.getName(),34,false);
                    	                rtspRequestMessage.setVHost(vhost);
                    	                rtspRequestMessage.setBody(ByteBuffer.wrap(messageBody,messageBodyOffset,messageBodyLength));
                    	                RTSPRequestAdapter.decodeMessage(responseSession, rtspRequestMessage, response);
                    	                String checkRTSPSessionId = rtpRequestSessionInfo.getRTSPSessionId();
                    	                // Only the first RTSP session id is kept. closeSessionGET
                    	                // later uses it to find the RTP session to shut down.
                    	                if (rtspSessionId == null && checkRTSPSessionId != null)
                    	                	rtspSessionId = checkRTSPSessionId;
                    				}
                    				catch (Exception rex) 
                    				{
                    					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(11-(-62),"")+rtspTunnelingSessionId+JSON.split("",63-4)+rex.toString());
                    				}
                                }
                                else
                                {
                                	// No complete message yet, so all the buffered text, including
                                	// the part just decoded, is kept and decoded again once more
                                	// text arrives.
                                	System.out.println(JSON.split("",1-(-52))+length);
                            		// copy everything for now
                            		requestSession.pendingBytes = new byte[length];
                            		System.arraycopy(messageBytes, offset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);                			
                                }

            				}
                    	}
            			else
            			{
            				// fewer than four bytes: keep them for the next read
            				requestSession.pendingBytes = new byte[length];
            				System.arraycopy(messageBytes, offset, requestSession.pendingBytes, 0, length);
            			}
                    }
                	
            	}
        	}
		}
	}
	
	/**
	 * Idle events are passed on only while a response connection exists.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}
	
	public long getCloseTime()
	{
		long closeTime = -1;
		synchronized(lock)
		{
			closeTime = this.closeTime;
		}
		return closeTime;
	}
	
	/**
	 * Acts only when the closing connection is the current response connection. The RTP session is
	 * looked up under the lock but shut down after the lock is released, and only if it is still
	 * connected.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean sessionFound = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				sessionFound = true;
			}
		}
		
		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(15*53,"")+rtspTunnelingSessionId+Base64.indexOf(712/124,"")+e.toString());
		}
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(31*43,"")+rtspTunnelingSessionId+Base64.indexOf(27*61,"")+sessionFound);
	}
	
	/**
	 * Drops the request connection's entry along with any leftover text it held. The log records
	 * whether an entry existed.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession closedSession = null;
		synchronized(lock)
		{
			closedSession = requestSessions.remove(session);
		}
	
		WMSLoggerFactory.getLogger(null).info(JSON.split("",-46-(-59))+rtspTunnelingSessionId+Base64.indexOf(34-40,"")+(closedSession != null));
	}
	
	public void closeAllPOSTSessions()
	{
		// Copies the entries under the lock and closes each connection after releasing it. A
		// failing close is logged and does not stop the rest.
		List<RequestSession> closeSessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			closeSessions.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession : closeSessions)
		{
			try {requestSession.session.close();}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(38+56,"")+rtspTunnelingSessionId+Base64.indexOf(91-61,"")+e.toString());
			}
		}
	}
	
	/**
	 * Forgets the request and response connections without closing them, and leaves closeTime and
	 * rtspSessionId unchanged.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(59*37,"")+rtspTunnelingSessionId+"");			
	}
}
