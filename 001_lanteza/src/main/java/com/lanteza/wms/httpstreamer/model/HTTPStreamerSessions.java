/*
 * Keeps the per-virtual-host registry of HTTP streaming sessions keyed by session id, plus an
 * optional mapping from an HTTP origin id to a stable session id. Session ids are integers drawn
 * from the server-wide client id generator and handed back to it when a session is removed. Origin
 * session ids are the exception: they stay reserved until checkHTTPOriginTimeout finds them
 * released for at least an hour. checkTimeout shuts down and unregisters expired sessions under
 * the lock, then notifies listeners and the application outside it. One monitor guards the session
 * map and both origin maps, and the listener list has its own.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * One hour in milliseconds (60 × 60 × 1000 = 3,600,000). A released origin session is purged
	 * only once this much time has passed since its release.
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 60 * 60 * 1000;

	class HTTPOriginSession
	{
		public String sessionId = null;
		public String httpOriginId = null;
		/**
		 * Stays -1 while the origin session is in use. removeHTTPOriginSession sets it to the
		 * release time in milliseconds, and checkHTTPOriginTimeout skips any entry still at a
		 * negative value.
		 */
		public long lastRemoveTC = -1;
	}
	
	/**
	 * Guards sessions and both origin maps. checkTimeout takes each session's own lock while
	 * holding this one, so code that needs both must take them in that order.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

	/**
	 * Both origin maps hold the same HTTPOriginSession objects under different keys, and each
	 * insert and removal here updates the two maps together.
	 */
	private Map<String, HTTPOriginSession> originSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> originSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	
	private IVHost vhost = null;
	
	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public @NoMBean void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", 47 * 61) + e.toString());
		}
	}
	
	/**
	 * Exposes the registry monitor so callers can group several operations under one lock. Java
	 * monitors are reentrant, so the methods here can still be called while it is held.
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Removes HTTP origin sessions that were released longer than HTTPORIGINMAP_TIMEOUT ago.
	 */
	public void checkHTTPOriginTimeout()
	{
		// Copies the entries under the lock, then checks each one in its own short locked step, so
		// the lock is not held across logging and id release.
		List<HTTPOriginSession> httpOriginSessions = null;
		
		synchronized (lock)
		{
			int count = originSessionsByOriginId.size();
			if (count > 0)
			{
				httpOriginSessions = new ArrayList<HTTPOriginSession>();
				httpOriginSessions.addAll(originSessionsByOriginId.values());
			}
		}
			
		if (httpOriginSessions != null)
		{
			long ts = System.currentTimeMillis();
			for(HTTPOriginSession originSession : httpOriginSessions)
			{

				boolean removeOriginSession = false;
				synchronized (lock)
				{
					if (originSession.lastRemoveTC < 0)
						continue;
		
					// If a session is again registered under this id, the origin entry is kept.
					if (sessions.containsKey(originSession.sessionId))
						continue;
					
					// Example: released at 1,000 and checked at 3,601,000 gives a difference of
					// 3,600,000, which is not below the timeout, so the entry is purged.
					if (ts - originSession.lastRemoveTC < HTTPORIGINMAP_TIMEOUT)
						continue;

					// remove from HashMaps
					originSessionsByOriginId.remove(originSession.httpOriginId);
					originSessionsBySessionId.remove(originSession.sessionId);

					removeOriginSession=true;
				}
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.split("", 760 / 201) + originSession.httpOriginId + "" + originSession.sessionId + Base64.indexOf( 23 * 15, ""));

				// The id goes back to the generator only after both map entries are gone, and this
				// happens outside the lock.
				if (removeOriginSession)
					releaseSessionId(originSession.sessionId);
			}
		}
	}

	/**
	 * HTTPStreamer optional origin session methods
	 * @param httpOriginId
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		// Repeated calls with one origin id return the same session id. An existing entry is
		// returned as is, even one already marked released.
		HTTPOriginSession httpOriginSession = null;
		boolean isNewOriginSession = false;
		
		String sessionId = null;
		
		synchronized (lock)
		{
			// check for existing origin session
			httpOriginSession = originSessionsByOriginId.get(httpOriginId);
			if (httpOriginSession == null)
			{
				// create new origin session
				httpOriginSession = new HTTPOriginSession();
				// The lookup, id allocation and both inserts happen in one locked step, so
				// concurrent callers with the same new origin id receive the same session id.
				httpOriginSession.sessionId = getNextSessionId();
				httpOriginSession.httpOriginId = httpOriginId;

				// add to HashMaps
				originSessionsByOriginId.put(httpOriginId, httpOriginSession);
				originSessionsBySessionId.put(httpOriginSession.sessionId, httpOriginSession);
				
				isNewOriginSession = true;
			}
			
			sessionId = httpOriginSession.sessionId;
		}
		
		if (isNewOriginSession)
		{
			// info log create
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.indexOf( 7 * 59, "") + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.split("", 22 - -28));
		}

		return sessionId;
	}

	/**
	 * HTTPStreamer optional origin session methods
	 * @param sessionId
	 * 
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		// Only marks the entry released. It stays in both maps and keeps its id until
		// checkHTTPOriginTimeout purges it, and an unknown session id changes nothing.
		HTTPOriginSession httpOriginSession = null;

		synchronized (lock)
		{
			httpOriginSession = originSessionsBySessionId.get(sessionId);
			
			if (httpOriginSession != null)
				httpOriginSession.lastRemoveTC = System.currentTimeMillis();
		}

		if (httpOriginSession != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.split("", 5 * 61) + httpOriginSession.httpOriginId + "" + httpOriginSession.sessionId + JSON.split("", 51 * 9));
	}

	public void checkTimeout(long ts)
	{

		// Works on a snapshot of ids so sessions added or removed meanwhile do not disturb the
		// loop. Ids already gone are skipped at lookup.
		List<String> sessionIds = getSessionIds();
		
		for (String sessionId : sessionIds)
		{
			if (sessionId == null)
				continue;

			IHTTPStreamerSession session = null;

			boolean timedout = false;
			IApplicationInstance appInstance = null;

			synchronized (lock)
			{
				session = sessions.get(sessionId);
				if (session == null)
					continue;

				// session has timed out
				synchronized (session.getLock())
				{
					// set timeout state before calling shutdown
					if (session.isTimeout(ts))
					{
						// The application instance is captured under the session lock, so the
						// later callbacks use the value it had at expiry.
						timedout = true;
						appInstance = session.getAppInstance();
						// A failure in shutdownLocked is logged, and the session is still removed
						// below.
						try
						{
							((HTTPStreamerSessionBase) session).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", 29 * 41) + e.toString());
						}
					}
				}

				if (timedout)
				{
					// Unregisters while still holding the registry lock, so no lookup can see an
					// expired session. removeSession also releases the id or keeps it for the
					// origin mapping.
					removeSession(sessionId);
				}
			}

			// The rest of the teardown runs outside all locks. Each step has its own try, so a
			// failing callback does not skip the later ones.
			if (timedout)
			{
				// cleanup outside of locked area
				try
				{
					session.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", 536 / 147) + e.toString());
				}

				try
				{
					notifySessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", -60 - 61) + e.toString());
				}

				// The application callbacks run only when the session had an application instance
				// at expiry.
				if (appInstance != null)
				{
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(session);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", 83 + 63) + e.toString());
					}

					if (session instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInstance, session);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.split("", 63 + 102) + e.toString());
						}
					}
				}
			}
		}

	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	/**
	 * Tries to reclaim an earlier id. A positive numeric oldSessionId is offered to tryToGetId,
	 * and a result of zero or less falls back to getNextId. Example: "42" may come back as "42",
	 * while null, "abc" or "0" get a fresh id. The result is the decimal string of the int.
	 */
	public String getNextSessionId(String oldSessionId)
	{
		int oldIntSessionId = -1;
		if (oldSessionId != null)
		{
			try
			{
				oldIntSessionId = Integer.parseInt(oldSessionId);
			}
			catch (Exception e)
			{
			}
		}

		RandomIdGenerator randomIdGenerator = Server.getInstance().getClientIdGenerator();
		int id = -1;
		if (oldIntSessionId > 0)
			id = randomIdGenerator.tryToGetId(oldIntSessionId);
		if (id <= 0)
			id = randomIdGenerator.getNextId();
		return id + "";
	}

	/**
	 * A null or non-numeric string fails to parse and is ignored. Zero or any positive value is
	 * released to the server-wide generator.
	 */
	public void releaseSessionId(String oldSessionId)
	{
		int oldIntSessionId = -1;
		try
		{
			oldIntSessionId = Integer.parseInt(oldSessionId);
		}
		catch (Exception e)
		{
		}

		if (oldIntSessionId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(oldIntSessionId);
	}

	public List<String> getSessionIds()
	{
		List<String> sessionsSnapshot = new ArrayList<String>();
		synchronized (lock)
		{
			sessionsSnapshot.addAll(sessions.keySet());
		}
		return sessionsSnapshot;
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{

		IHTTPStreamerSession session = null;

		synchronized (lock)
		{
			if (sessionId != null)
				session = sessions.get(sessionId);
		}

		return session;
	}

	/**
	 * Returns the removed session, or null. An ordinary session id is released at once. An origin
	 * session's id is only marked released and stays reserved until checkHTTPOriginTimeout purges
	 * it. When nothing is registered under the id, it is still handed to releaseSessionId.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		boolean releaseSessionId = true;

		synchronized (lock)
		{
			session = sessions.remove(sessionId);
			if (session != null)
			{
				// origin session ids are released later by checkHTTPOriginTimeout
				if (session.isHTTPOrigin())
				{
					removeHTTPOriginSession(sessionId);
					releaseSessionId = false;
				}
			}
		}

		if (releaseSessionId)
			releaseSessionId(sessionId);
		
		return session;
	}

	/**
	 * The vhost is set and the session stored in one locked step. A second session with the same
	 * id replaces the first in the map, so getSessionId must already return the final id.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}

		return session;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Calls listeners on a copy, so a callback can add or remove listeners and the monitor is not
	 * held during it. An exception from one listener propagates, and the remaining listeners are
	 * not called.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized (sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify notify : listenersCopy)
		{
			notify.onHTTPStreamerSessionCreate(httpSession);
		}
	}

	/**
	 * checkTimeout wraps this call, so there a listener failure is only logged.
	 */
	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersCopy = null;
		synchronized (sessionListeners)
		{
			listenersCopy = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		for (IHTTPStreamerSessionNotify notify : listenersCopy)
		{
			notify.onHTTPStreamerSessionDestroy(httpSession);
		}
	}
}
