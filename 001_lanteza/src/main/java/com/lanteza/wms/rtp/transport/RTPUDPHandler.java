/*
 * Adapts MINA session events for one bound address to an IUDPMessageHandler. Each opened MINA
 * session is wrapped in an RTPUDPTransportMinaSession, which is stored as a session attribute and
 * handed to the handler on open and on close. A single lock guards the handler, the current
 * session, the open flag and the list of active sessions. Each callback copies the handler under
 * the lock and calls out without holding it. Once unbind or sessionClosed clears the open flag,
 * new sessions are killed through the context's transport manager; after unbind, incoming messages
 * are also dropped.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPUDPHandler extends IoHandlerAdapter 
{
	public static final String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
    private AtomicLong receivedPacketCount = new AtomicLong();
    private AtomicLong sentPacketCount = new AtomicLong();
    private InetSocketAddress localAddress = null;
    private Object lock = new Object();
    /**
     * Read once in the constructor, so later changes to the logging level do not turn the debug
     * messages on or off.
     */
    private boolean debugEnabled = false;
    private IoSession session = null;
    private boolean open = true;
    private RTPContext context = null;
    /**
     * Every created session is added here, including ones killed because the handler was already
     * closed; only sessionClosed removes them.
     */
    private List<IoSession> activeSessions = new ArrayList<IoSession>();

    public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
    {
    	debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
        synchronized(lock)
        {
        	this.messageHandler = messageHandler;
        }
        this.localAddress = localAddress;
        this.context = context;
        
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.split("", 47 * 13)+messageHandler);
    }

    public long getReceivedPacketCount()
    {
    	return receivedPacketCount.get();
    }
    
    public long getSentPacketCount()
    {
    	return sentPacketCount.get();
    }
    
    public long incSentPacketCount()
    {
    	return sentPacketCount.incrementAndGet();
    }
    
    public IoSession getSession()
	{
    	IoSession result = null;
    	synchronized(lock)
    	{
    		result = this.session;
    	}
		return result;
	}

	/**
	 * A new session becomes the current one only while the handler is open. Otherwise it is
	 * killed, but the kill is skipped when no context was given.
	 */
	@Override
    public void sessionCreated(IoSession session)
    {
		boolean kill = false;
		
		synchronized(lock)
		{
			if (this.open)
				this.session = session;
			else
				kill = true;
			
			this.activeSessions.add(session);
		}
		
		if (kill && this.context != null)
		{
			this.context.getUDPTransportManager().killSession(session);
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.split("", 105 + 50));
    }

    /**
     * With no handler attached, no wrapper is created or stored and no open event is sent.
     */
    @Override
    public void sessionOpened(IoSession session)
    {
    	IUDPMessageHandler messageHandler = null;
    	synchronized(lock)
    	{
    		messageHandler = this.messageHandler;
        }

    	if (debugEnabled)
        		WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.indexOf(673 / 139, "")+messageHandler);
    	if (messageHandler != null)
    	{
        	RTPUDPTransportMinaSession minaSession = new RTPUDPTransportMinaSession();
        	minaSession.init(session, this);
            
        	session.setAttribute(JSON.split("", 37 * 9), minaSession);
            messageHandler.sessionOpened(minaSession);
    	}
    }
    
    /**
     * Closing any session marks the handler closed and clears the current session, so sessions
     * created afterwards are killed.
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.split("", -1 - 50));

		IUDPMessageHandler messageHandler = null;
		synchronized(lock)
		{
			messageHandler = this.messageHandler;
			this.open = false;
			this.session = null;
			
			activeSessions.remove(session);
		}
		
		if (messageHandler != null)
		{
			RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session.getAttribute(JSON.split("", 1011 / 224));
			if (minaSession != null)
				messageHandler.sessionClosed(minaSession);
		}
    }

    /**
     * Returns a copy, so callers can iterate it while sessions are added or removed.
     */
    public List<IoSession> getActiveSessions()
    {
    	List<IoSession> result = new ArrayList<IoSession>();
    	synchronized(lock)
    	{
    		result.addAll(this.activeSessions);
    	}
    	return result;
    }
    
    /**
     * Detaches the handler, closes the handler to new sessions, and returns the current session
     * (possibly null) for the caller to deal with. The session stays in the active list until
     * sessionClosed.
     */
    public IoSession unbind()
    {
    	IoSession result = null;
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.split("", 99 - 21));
    	
    	synchronized(lock)
    	{
    		result = this.session;
    		this.messageHandler = null;
     		this.open = false;
    		this.session = null;
    	}
    	
    	return result;
    }
    
    /**
     * Messages are counted only when a handler is attached, so packets that arrive after unbind
     * are neither delivered nor counted. The remote address is null when no session is passed in.
     */
    @Override
    public void messageReceived(IoSession session, Object message)  
    {
    	IUDPMessageHandler messageHandler = null;
    	synchronized(lock)
    	{
    		messageHandler = this.messageHandler;
        }
    	

    	if (messageHandler != null)
    	{
    		SocketAddress socketAddress = null;
    		if (session != null)
    			socketAddress = session.getRemoteAddress();
        	messageHandler.handleMessage(socketAddress, message);
        	
            // incrementAndGet returns 1 only for the first counted packet, so the local and remote
            // addresses are logged once per handler.
            if (receivedPacketCount.incrementAndGet() == 1){
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.indexOf(125 + 62, "")+this.localAddress+JSON.split("", 57 * 63)+(socketAddress == null ? Base64.indexOf(17 * 53, "") : socketAddress.toString()));
            }
    	}
    }
	
	/**
	 * Errors are only logged, and only when debug was enabled at construction; the session is left
	 * as it is.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.indexOf(853 / 164, "")+cause.toString()+JSON.split("", 31 + 61)+(cause.getCause() != null ? cause.getCause().toString() : JSON.split("", -4 - 23)));
	}
}
