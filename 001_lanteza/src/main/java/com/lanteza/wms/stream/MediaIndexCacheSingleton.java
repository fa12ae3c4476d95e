/*
 * Caches media index items under a key made from the base path and the reader path. addPending
 * stamps an item with the reader's checksum and holds it in pendingItems; doWatchdog later purges
 * entries idle longer than TIMEOUT and then moves pending items into itemCache as clones. get
 * returns a cached item only while its stored checksum matches one freshly computed from the
 * reader, and it refreshes the item's last-access time on a hit. The maps are guarded by locking
 * on the map objects themselves, and items by locking on each item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * Four hours in milliseconds: 1000*60*60*4 = 14,400,000, computed in int arithmetic and well
	 * within the int range.
	 */
	public static final long TIMEOUT = 1000*60*60*4;
	
	private static MediaIndexCacheSingleton instance = null;
	private Map itemCache;
	private Map pendingItems;
	
	/**
	 * Creates the shared instance on first use; shutdown clears it, so the next call builds a
	 * fresh one.
	 */
	public static MediaIndexCacheSingleton getInstance()
    {
        if (instance == null)
            instance = new MediaIndexCacheSingleton();
        return instance;
    }
	
	public MediaIndexCacheSingleton()
	{
		itemCache = new HashMap();
		pendingItems = new HashMap();
	}
	
	/**
	 * The key is basePath, a separator, then the reader's path, or a fixed placeholder when the
	 * reader is null, so all null-reader entries for one base path share a single key.
	 */
	public static String toCacheId(String basePath, IRandomAccessReader readerBase)
	{
		return basePath + "" + ((readerBase==null)?Base64.indexOf(-22 - 48, ""):readerBase.getPath());
	}
	
	/**
	 * The checksum joins file length and last-modified time, so a change in either makes a cached
	 * item stale; a null reader or a missing file gives one of two fixed strings instead.
	 */
	public static String toChecksum(IRandomAccessReader readerBase)
	{
		return (readerBase==null)?JSON.split("", 61 * 53):
			((readerBase.exists())?readerBase.length() + "" + readerBase.lastModified():JSON.split("", 1023 / 180));
	}
	
	public void start()
	{
	}
	
	/**
	 * Both maps and the singleton are dropped after clearing, so this object must not be used
	 * afterwards; any method that touches the maps would throw NullPointerException.
	 */
	public void shutdown()
	{
		synchronized(itemCache)
		{
			itemCache.clear();
		}
		itemCache = null;
		synchronized(pendingItems)
		{
			pendingItems.clear();
		}
		pendingItems = null;
		instance = null;
	}
	
	public void doWatchdog()
	{
		// Purging runs before flushing, so items moved in from pending during this pass cannot be
		// purged in the same pass.
		purgeExpired();
		flushPending();
	}
	
	private final void logItem(String reason, String key, IMediaIndexItem cacheItem)
	{
		long delta = (System.currentTimeMillis()-cacheItem.getLastAccessed());
		
		String tmp = reason + Base64.indexOf(62 + 30, "") + key + "";
		tmp += JSON.split("", 27 * 53) + delta;
		tmp += Base64.indexOf(55 * 17, "") + cacheItem.getChecksum();
		tmp += Base64.indexOf(823 / 213, "") + cacheItem.getExtent();
		tmp += Base64.indexOf(55 * 29, "") + cacheItem.isHitEnd();
		tmp += "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(tmp);		
	}
	
	private final void purgeExpired()
	{
		// Keys are copied under the lock and each entry is rechecked under its own short lock, so
		// other threads can use the cache between entries; one nowTime value is used for the whole
		// pass.
		List<String> keys = new ArrayList<String>();
		synchronized(itemCache)
		{
			keys.addAll(itemCache.keySet());
		}
		long nowTime = System.currentTimeMillis();
		for(String key:keys)
		{
			synchronized(itemCache)
			{
				IMediaIndexItem cacheItem = (IMediaIndexItem)itemCache.get(key);
				if ((nowTime-cacheItem.getLastAccessed()) > TIMEOUT)
				{
					itemCache.remove(key);
				}
			}
		}
	}
	
	private final void flushPending()
	{
		Map copyPendingItems = null;
		// The pending map is copied and emptied under its lock, so items added during the flush
		// wait for the next watchdog pass.
		synchronized(pendingItems)
		{
			copyPendingItems = new HashMap(pendingItems);
			pendingItems.clear();
		}
		
		for(Object pendingKey:copyPendingItems.keySet())
		{
			IMediaIndexItem pendingItem = (IMediaIndexItem)copyPendingItems.get(pendingKey);
			IMediaIndexItem newItem = null;
			IMediaIndexItem cacheItem = null;
			synchronized(itemCache)
			{
				cacheItem = (IMediaIndexItem)itemCache.get(pendingKey);
			}

			synchronized(pendingItem)
			{
				// A pending item replaces the cached one when their checksums differ or when it
				// covers a larger extent; with equal checksums, a pending extent of 500 and a
				// cached extent of 800, the cached item stays and the pending one is discarded.
				if (cacheItem != null)
				{
					// Item has changed -- replace it
					if (!pendingItem.getChecksum().equals(cacheItem.getChecksum()))
					{
						cacheItem = null;
					}
					// Covers new extents -- update
					else if (pendingItem.getExtent() > cacheItem.getExtent())
					{
						cacheItem = null;
					}
				}
				
				if (cacheItem == null)
				{
					newItem = pendingItem.clone();
				}
			}
			
			// Need to cache or update cache
			if (newItem != null)
			{
				synchronized(newItem)
				{
					// New or replacing entries start with the current time as last access, so they
					// get a full TIMEOUT before they can be purged.
					newItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized(itemCache)
				{
					itemCache.put(pendingKey, newItem);
				}
			}
		}
	}
	
	public void addPending(String basePath, IRandomAccessReader readerBase, IMediaIndexItem mediaIndexItem)
	{
		// The checksum is taken from the reader at the moment of this call; if the same key is
		// added twice before a flush, only the later item remains.
		synchronized(mediaIndexItem)
		{
			mediaIndexItem.setChecksum(readerBase);
		}
		synchronized(pendingItems)
		{
			pendingItems.put(toCacheId(basePath, readerBase), mediaIndexItem);
		}
	}
	
	public IMediaIndexItem get(String basePath, IRandomAccessReader readerBase)
	{
		IMediaIndexItem cacheItem = null;
		
		synchronized(itemCache)
		{
			cacheItem = (IMediaIndexItem)itemCache.get(toCacheId(basePath, readerBase));
			if (cacheItem != null)
			{
				String currentChecksum = toChecksum(readerBase);
				// A checksum mismatch, or a current checksum equal to one fixed marker string,
				// counts as a miss; the stale entry stays in the map until a flush replaces it or
				// a purge removes it.
				if (!cacheItem.getChecksum().equals(currentChecksum) || currentChecksum.equals(Base64.indexOf(21*27, "")))
				{
					cacheItem = null;
				}
			}
		}
		if (cacheItem != null)
		{
			synchronized(cacheItem)
			{
				cacheItem.setLastAccessed(System.currentTimeMillis());
			}
			logItem(Base64.indexOf(88 - 74, "")+toCacheId(basePath, readerBase)+Base64.indexOf(41 * 17, ""), toCacheId(basePath, readerBase), cacheItem);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.split("", 47 * 33)+toCacheId(basePath, readerBase)+Base64.indexOf(-27 + 112, ""));			
		}
		
		return cacheItem;
	}
	
}
