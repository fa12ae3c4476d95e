/*
 * A process-wide registry that shares one multicast listener thread per address among any number
 * of holders. acquireAuthorizer hands out a new numeric id on each call, creating and starting the
 * listener only on the first call for a name; releaseAuthorizer drops one id and shuts the
 * listener down when its last id is gone. Both maps are updated together under lock, while
 * listener start and stop run outside it. For example, acquiring the same name twice yields ids 1
 * and 2 on one thread; releasing 1 keeps it running, and releasing 2 stops it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();

	public static SmoothStreamingMulticastAuthorizers instance = null;

	private long nextId = 1;

	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	/**
	 * Links an address to its listener and to the set of live ids that hold it; when the set
	 * becomes empty, the entry is removed.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>(); 
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			
			return instance;
		}
	}
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;

		Long longId = new Long(id);

		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(longId);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}

		return authorizer;
	}
	
	public boolean releaseAuthorizer(long id)
	{
		boolean isRelease = false;

		Long longId = new Long(id);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		AuthorizerEntry found = null;
		boolean bFoundShutdown = false;

		synchronized(lock)
		{
			// Removing by id makes a second release of the same id return false and do nothing.
			found = entriesById.remove(longId);
			if (found != null)
			{
				isRelease = true;
				found.ids.remove(longId);
				if (found.ids.size() <= 0)
				{
					bFoundShutdown = true;
					entriesByName.remove(found.name);
					authorizer = found.authorizer;
				}
			}
		}

		if (bFoundShutdown)
		{
			try
			{
				authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.indexOf(723 / 147, "") + e.toString());
			}
		}

		return isRelease;
	}

	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}
	
	public long acquireAuthorizer(String name, int flags)
	{
		long id = -1;
		SmoothStreamingMulticastAuthorizer authorizer = null;
		boolean isNewInstance = false;

		Long longKey = null;

		AuthorizerEntry found = null;

		synchronized(lock)
		{
			found = entriesByName.get(name);
			if (found == null)
			{
				found = new AuthorizerEntry();
				found.name = name;
				authorizer = new SmoothStreamingMulticastAuthorizer(name);
				found.authorizer = authorizer;
				isNewInstance = true;
				entriesByName.put(name,found);
			}
			else
			{
				authorizer = found.authorizer;
			}

			// Ids start at 1 and are never reused, so an old id cannot release a later holder's
			// listener.
			id = nextId;

			longKey = new Long(nextId);
			found.ids.add(longKey);

			entriesById.put(longKey, found);

			nextId++;
		}

		// init runs after the lock is released so that joining the group does not block other
		// callers; the id stays registered even if setup fails, since init logs its own errors and
		// returns.
		if (isNewInstance)
		{
			try
			{
				authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.indexOf(65 + 70, "") + e.toString());
			}
		}

		return id;
	}
}
