/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id. Ids come from the
 * server-wide client id generator and are released when a session is removed. Every map access
 * locks the map. Create and destroy listeners sit in a separately locked list that is copied
 * before dispatch, so callbacks run without the lock and may add or remove listeners themselves.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Ids are decimal strings of the generator's numbers, which is what lets releaseSessionId
	 * parse them back.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public List<String> getSessionIds()
	{
		// Returns a copy, so callers can iterate while sessions are added or removed.
		List<String> ids = new ArrayList<String>();
		synchronized(sessions)
		{
			ids.addAll(sessions.keySet());
		}
		
		return ids;
	}

	/**
	 * A non-numeric or negative id is ignored. For example, "abc" leaves id at -1, so nothing is
	 * released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e){}
		
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		
		return session;
	}
	
	/**
	 * The id is released even when no session was stored under it.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession s = null;
		synchronized(sessions)
		{
			s = sessions.remove(session.getSessionId());
		}
		
		releaseSessionId(session.getSessionId());
		return s;
	}
	
	
	/**
	 * The virtual host is set before the session becomes visible in the map; an existing entry
	 * with the same id is replaced.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(this.sessionNotifiers)
		{
			this.sessionNotifiers.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(this.sessionNotifiers)
		{
			this.sessionNotifiers.remove(listener);
		}
	}

	/**
	 * The two steps are guarded separately, so a throwing listener does not stop the application
	 * module callback. It does stop the remaining listeners in that loop.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			this.notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(-53 - 37, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.split("", 21 * 39) + e.toString());
		}
	}

	/**
	 * Same order and error handling as notifySessionCreate: listeners first, then the module
	 * callback.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			this.notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.split("", 99 + 50) + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(55 - 4, "") + e.toString());
		}
	}

	
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> notifiers = null;
		synchronized(this.sessionNotifiers)
		{
			// The copy is taken under the lock and iterated outside it, so a listener that
			// unregisters itself does not disturb this loop.
			notifiers = new ArrayList<IRTPSessionNotify>(this.sessionNotifiers);
		}
		
		for(IRTPSessionNotify notifier : notifiers)
		{
			notifier.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> notifiers = null;
		synchronized(this.sessionNotifiers)
		{
			notifiers = new ArrayList<IRTPSessionNotify>(this.sessionNotifiers);
		}
		
		for(IRTPSessionNotify notifier : notifiers)
		{
			notifier.onRTPSessionDestroy(rtpSession);
		}
	}

}
