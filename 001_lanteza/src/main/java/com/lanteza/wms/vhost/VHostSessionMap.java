/*
 * Tracks a vhost's network sessions and attaches a protocol-specific idle handler to each one.
 * addSession creates a holder keyed by the session. notifySessionOpen picks a handler from the
 * protocol code and registers it with the vhost's idle workers, and does nothing for a session not
 * yet added. removeSession drops the holder and unregisters its handler. The remaining methods
 * total or rank the sessions' write queues, working from a snapshot of the keys taken under the
 * map's lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;

	/**
	 * Keyed by the session object itself. Every access to it is made under this map's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The session must be a MINA BaseIoSession; otherwise the cast throws and nothing is
		// stored. Adding the same session again replaces its holder.
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = vhost;
		sessionHolders.put(session, sessionHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		// Unregistering stops the idle workers from calling a handler whose session is gone.
		if (sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		// Returns for an unknown session. Once a handler is set, later calls change nothing, so
		// each session gets at most one idle handler.
		if (sessionHolder == null || sessionHolder.idleNotify != null)
			return;

		IIdleNotify idleClient = null;
		switch (protocol)
		{
			case 1:
			case 4:
				idleClient = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 37:
				idleClient = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleClient = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 34:
			case 38:
				idleClient = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 40:
				idleClient = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 17:
				idleClient = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 16:
				idleClient = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			// Any other code leaves idleClient null. The client and protocol are still recorded
			// and nothing is registered, so a later call may still attach a handler.
			default:
				break;
		}

		synchronized (sessionHolder)
		{
			// The cast needs a Client instance or null.
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleClient;
		}

		if (idleClient != null)
			vhost.getIdleWorkers().registerIdleClient(idleClient);
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			// Copying the keys under the lock lets the loop read each session's queue without
			// holding the map. Each key is read as a MINA IoSession.
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swBytes = 0;
		long swBytesMax = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				swBytes = session.getScheduledWriteBytes();
				if (swBytes > swBytesMax)
					swBytesMax = swBytes;
			}
		}

		return swBytesMax;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		int swClientId = 0;
		long swBytes = 0;
		long swBytesMax = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				swBytes = session.getScheduledWriteBytes();
				// The strict greater-than keeps the first of equal maxima. The result is 0 when
				// there are no sessions, when every queue is empty, or when the top session has no
				// session info.
				if (swBytes > swBytesMax)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.split("", 63*5));
					if (info != null)
						swClientId = info.getClientId();
					else
						swClientId = 0;
					swBytesMax = swBytes;
				}
			}
		}

		return swClientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swBytes = 0;
		long swBytesMax = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				swBytes = session.getScheduledWriteBytes();
				if (swBytes > swBytesMax)
					swBytesMax = swBytes;
			}
		}

		return swBytesMax;
	}

	public long getScheduledWriteSessions()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swCount = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				// Counts the sessions that have at least one queued write, not the requests
				// themselves.
				if (session.getScheduledWriteRequests() > 0)
					swCount++;
			}
		}

		return swCount;
	}

	public long getScheduledWriteRequests()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swCount = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
				swCount += session.getScheduledWriteRequests();
		}

		return swCount;
	}

	public long getScheduledWriteBytes()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swBytes = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				swBytes += session.getScheduledWriteBytes();
			}
		}

		return swBytes;
	}

	public long getWaitingReadBytes()
	{
		List<IoSession> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}

		long swBytes = 0;

		if (sessions != null)
		{
			for (IoSession session : sessions)
				swBytes += session.getScheduledWriteBytes();
		}

		return swBytes;
	}

}
