/*
 * Tracks the lifetime of one cast stream: the id and settings it was initialised with, the
 * IMediaCaster created for it on demand, its registered players, a lock count and the time of last
 * activity. The private lock object guards the caster, players, lock count, activity time and
 * valid flag. Callers call init first and then acquire or register players, which creates the
 * caster; release and unregisterPlayer stamp the activity time. doWatchdog shuts the item down
 * once it has no locks or players and has been idle longer than the keep-alive time; otherwise it
 * defers to the caster's own watchdog.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.indexOf(1311 / 190, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * acquire increments and release decrements this count without clamping. doWatchdog only
	 * expires the item when the count is exactly 0.
	 */
	private int lockCount = 0;
	/**
	 * Zero until the first release, unregisterPlayer or acquireAndRelease. doWatchdog never
	 * expires an item while this is still zero.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return this.valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			mc = mediaCaster;
		}
		return mc;
	}

	/**
	 * Only callers passing true create the caster. The factory call and the create notification
	 * run inside the lock, so two threads cannot both create one. With false, the current caster
	 * is returned as it is, possibly null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean notifyOfNewCaster)
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			if (mediaCaster == null && notifyOfNewCaster)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			mc = mediaCaster;
		}
		return mc;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mc = getOrCreateMediaCaster(true);
		if (mc == null)
			return;
		
		synchronized(lock)
		{
			// A repeated registration is not added to the list twice, but mc.registerPlayer and
			// the notification still run each time.
			if (!players.contains(player))
				players.add(player);
		}
		mc.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mc, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);

			// Stamping the time here starts the keep-alive countdown from the moment the last
			// player leaves.
			lastActivityTime = System.currentTimeMillis();
		}
		
		mc.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mc, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return false;

		boolean doDeath = false;
		long nowTime = System.currentTimeMillis();
		// Example: keepAlive 2000, no locks or players, lastActivityTime 10000 and now 12500.
		// Since 2500 > 2000, the item is marked invalid and shut down, and true is returned. At
		// now 11500 the caster's own watchdog result is returned instead.
		int keepAlive = mediaCasterItem.getKeepAliveTime();

		synchronized(lock)
		{
			if (lockCount == 0 && players.size() == 0)
			{
				if (keepAlive > 0)
				{
					if (lastActivityTime > 0 && nowTime - lastActivityTime > keepAlive)
					{
						doDeath = true;
						valid = false;
					}
				}
			}
		}

		if (doDeath)
		{
			// shutdown is called outside the lock because it calls into the caster and the
			// application instance.
			shutdown(false);
			return doDeath;
		}

		return mc.doWatchdog();
	}

	public void reset()
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;

		mc.forceReset();
	}

	public void shutdown(boolean sendStatus)
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;

		// The item is invalidated and its players dropped before the caster shuts down. Errors
		// from the caster shutdown are swallowed so that the destroy notification is still
		// attempted.
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			mc.shutdown(sendStatus);
		}
		catch (Exception e)
		{
		}

		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mc);
		}
		catch (Exception e)
		{
		}
	}

	public int getPlayerCount()
	{
		int playerCount = 0;
		synchronized(lock)
		{
			playerCount = players.size();
		}
		return playerCount;
	}
	
	public int getLockCount()
	{
		int lockCountTemp = 0;
		synchronized(lock)
		{
			lockCountTemp = lockCount;
		}
		return lockCountTemp;
	}

	/**
	 * Touches the idle clock without holding a lock count, so unless something else uses the item,
	 * it becomes eligible for expiry once the keep-alive time passes.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		
		getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
		
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	/**
	 * Only stored and returned here, without taking the lock.
	 */
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRecorder)
	{
		this.liveStreamRepeater = liveStreamRecorder;
	}

}
