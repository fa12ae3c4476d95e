/*
 * Keeps the per-application registry of media caster stream items, keyed by an id built from
 * stream name, packetizer and repeater, plus a second map from a 64-bit stream source key to the
 * id a player is registered with. Callers acquire items or register players through it, and
 * getOrCreateMediaCaster is where new items are made: it replaces any entry that is no longer
 * valid and numbers each new item from a counter. Both maps and the counter are guarded by the
 * application instance's clients read/write lock, which other code also uses. Item watchdog checks
 * and item shutdowns run on snapshot copies, after the lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance    				applicationInstance 	= null;
	/**
	 * Items keyed by the id string from MediaCasterItem.getIdString; when getOrCreateMediaCaster
	 * creates a newer item for the same id, it overwrites the old entry.
	 */
	private Map<String, MediaCasterStreamItem>	 	mediaCasters 		= new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a stream source key (client id in the upper 32 bits, stream source in the lower) to the
	 * media caster id its player is registered with; keys of zero or less are never stored.
	 */
	private Map<Long, String>						mediaCasterIdBySrc 		= new HashMap<Long, String>();
	/**
	 * Taken from the application instance, so holding it also blocks other users of the clients
	 * lock; it guards both maps and uniqueIdCounter.
	 */
	private WMSReadWriteLock						lock 					= null;
	private MediaCasterStreamManager				streamManager 			= new MediaCasterStreamManager(this);
	/**
	 * Incremented under the write lock before each new item is built, so the first item gets 1;
	 * the watchdog uses it to tell a replaced item from the one it checked.
	 */
	private long 									uniqueIdCounter			= 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		// Every map access below locks this object without a null check, so the application
		// instance has to supply it at construction.
		lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch (Exception ex)
		{
			// Any failure is logged rather than rethrown, and the count then stays 0.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(1292 / 192, "")+ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Runs the watchdog on a snapshot of all items, so item.doWatchdog and the validator callbacks
	 * run without the lock held; items that return true are then removed in a single write-locked
	 * pass.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterList = null;
		lock.readLock().lock();
		try
		{
			mediaCasterList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(34 - 59, "")+ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> expiredList = new ArrayList<MediaCasterStreamItem>();
		if(mediaCasterList!=null)
		{
			// When a validator is configured, the whole pass is bracketed by its start and stop
			// callbacks, even if the snapshot is empty.
			IMediaCasterValidateMediaCaster validator = applicationInstance.getMediaCasterValidator();
			if (validator!=null)
				validator.onValidateMediaCastersStart(applicationInstance);
			
			for(MediaCasterStreamItem item : mediaCasterList)
			{
				if (item.doWatchdog())
					expiredList.add(item);
			}
			if (validator!=null)
				validator.onValidateMediaCastersStop(applicationInstance);
		}
		
		// Skips taking the write lock when nothing expired.
		if (expiredList.size()>0)
		{
    		lock.writeLock().lock();
    		try
    		{
    			for(MediaCasterStreamItem item : expiredList)
    			{
    				String mediaCasterId = item.getMediaCasterId();
    				MediaCasterStreamItem actualItem = mediaCasters.get(mediaCasterId);
    				if (actualItem != null)
    				{
    					// Removes the entry only if the map still holds the same item; if
    					// getOrCreateMediaCaster replaced it while the lock was released, the
    					// newer entry survives. For example, the checked item has unique id 4 and
    					// the map now holds id 7, so nothing is removed.
    					if(actualItem.getUniqueId() == item.getUniqueId())
    						mediaCasters.remove(mediaCasterId);
    				}
    			}
    		}
    		catch (Exception ex)
    		{
    			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", 439 / 117)+ex.toString());
    		}
    		finally
    		{
    			lock.writeLock().unlock();
    		}
		}
    }
    
	/**
	 * Empties both maps under the write lock, then shuts each former item down outside it, passing
	 * needsLock through; if one item fails, the error is logged and the loop goes on to the next.
	 */
	public void shutdown(boolean needsLock)
	{
		List<MediaCasterStreamItem> mediaCasterList = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterList.addAll(this.mediaCasters.values());
			// Once the maps are cleared, later lookups miss, and later acquires create fresh
			// items.
			this.mediaCasters.clear();
			this.mediaCasterIdBySrc.clear();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(5 + 10, "")+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (mediaCasterList != null)
		{
			for(MediaCasterStreamItem mediaCaster : mediaCasterList)
			{
				try
				{
					mediaCaster.shutdown(needsLock);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(574 / 123, "")+ex.toString());
				}
			}
		}
	}
	
	/**
	 * The id comes only from the parent stream's name, packetizer and repeater; mediaCasterDef
	 * takes no part in it.
	 */
	private final String getPlayIdString(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = streamPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	
	/**
	 * Uses the same id rule as getMediaCaster, so an acquired item can be found again by name,
	 * packetizer and repeater; the definition argument is not used.
	 */
	private final String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Returns a copy of the current ids, so callers can iterate it without the lock; the list is
	 * empty when no items exist.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			names.addAll(mediaCasters.keySet());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", 53 + 24)+ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return names;
	}
	
	/**
	 * Looks up the id under the write lock and creates a new item when none is stored or the
	 * stored one has been marked invalid; the new item is put under the same id. Any exception is
	 * logged, not rethrown.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
			// An item marked invalid by release with closeIfZero counts as absent here and gets
			// replaced.
			if (mediaCaster!=null && !mediaCaster.isValid())
				mediaCaster = null;
			if (mediaCaster==null)
			{
				// The counter is raised inside the write lock, so unique ids are distinct and
				// increasing.
				uniqueIdCounter++;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(mediaCasterId, streamExt, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", -15 + 82)+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mediaCaster;
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * A lookup only: it never creates an item and returns null for an unknown id. Unlike acquire,
	 * it does not split an extension off streamName.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String streamPacketizer, String streamRepeater)
	{
		String idString = MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(idString);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(-55 - 9, "") + idString+JSON.split("", 9 * 23)+ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCaster;
	}
 
	/**
	 * Resolves which media caster definition serves the stream. streamType (or the application's
	 * default when null) picks a stream definition, a property of that definition names a media
	 * caster id, and that id picks the definition from the vhost's media caster list. A missing
	 * link at any step is logged and returns null; otherwise the item is found or created and
	 * acquired once.
	 */
	public MediaCasterStreamItem acquire(String streamInStr, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCaster = null;

		// parse the stream for the stream name and extension name
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamInStr, JSON.split("", 1267 / 183));
		String streamInName = nameParts[0];
		String streamInExtension = nameParts[1];
		
	 	boolean paramsOnStream = (streamInName.indexOf(Base64.indexOf(-39 - 8, "")) >= 0);
		int paramsIdx = streamInName.indexOf("");
		if (!paramsOnStream && paramsIdx>=0)
		{
			String streamParamStr = streamInName.substring(paramsIdx+1);
			streamInName = streamInName.substring(0, paramsIdx);
		}
		
		IVHost vhost = applicationInstance.getVHost();
		if (streamType == null)
			streamType = applicationInstance.getStreamType();
		
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		
		if (streamDef == null)
		{
			mediaCaster = null;
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", 103 + 72)+streamType);
		}
		else
		{
			// Get media caster associated with this stream type
			String mediaCasterId = null;
			WMSProperties props = streamDef.getProperties();
			if(props!=null)
				mediaCasterId = props.getPropertyStr(JSON.split("", 958 / 190), mediaCasterId);
			if (mediaCasterId == null)
			{
				mediaCaster = null;
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(39 * 11, "")+streamType);
			}
			else
			{
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId); 
				if (mediaCasterDef == null)
				{
					mediaCaster = null;
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(62 + 67, "")+mediaCasterId);
				}
				else
				{
					String id = getIdString(streamInName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
					mediaCaster = getOrCreateMediaCaster(id, streamInExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
					// release(item, true) closes the item only when its lock count is zero after
					// that release.
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}	
		return mediaCaster;
	}
	
	/**
	 * Parses and finds or creates the item like the definition-based acquire, but uses the given
	 * definition directly and calls acquireAndRelease on the item instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamInStr, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;

		// parse the stream for the stream name and extension name
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamInStr, Base64.indexOf(86 + 104, ""));
		String streamInName = nameParts[0];
		String streamInExtension = nameParts[1];
		
	 	boolean paramsOnStream = (streamInName.indexOf(Base64.indexOf(63 * 7, "")) >= 0);
		int paramsIdx = streamInName.indexOf("");
		if (!paramsOnStream && paramsIdx>=0)
		{
			String streamParamStr = streamInName.substring(paramsIdx+1);
			streamInName = streamInName.substring(0, paramsIdx);
		}
		
        String id = getIdString(streamInName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCaster = getOrCreateMediaCaster(id, streamInExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();
		return mediaCaster;
	}
	
	public MediaCasterStreamItem acquire(String streamInStr, String streamType)
	{
		return acquire(streamInStr, null, null, streamType);
	}
	
	public MediaCasterStreamItem acquire(String streamInStr, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The (String) cast picks the stream-type overload, which resolves the definition from the
		// application's default stream type; a bare null would be ambiguous with the
		// MediaCasterItem overload.
		return acquire(streamInStr, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamInStr)
	{
		return acquire(streamInStr, null, null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamInStr, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamInStr, null, null, mediaCasterDef);
	}
	
	/**
	 * Skips the stream-type lookup and uses mediaCasterDef as given, then acquires the found or
	 * newly created item.
	 */
	public MediaCasterStreamItem acquire(String streamInStr, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;

		// parse the stream for the stream name and extension name
		String[] nameParts = ModuleUtils.decodeStreamExtension(streamInStr, JSON.split("", 162 / 48));
		String streamInName = nameParts[0];
		String streamInExtension = nameParts[1];
		
	 	boolean paramsOnStream = (streamInName.indexOf(Base64.indexOf(53 * 33, "")) >= 0);
		int paramsIdx = streamInName.indexOf("");
		if (!paramsOnStream && paramsIdx>=0)
		{
			String streamParamStr = streamInName.substring(paramsIdx+1);
			streamInName = streamInName.substring(0, paramsIdx);
		}
		
        String id = getIdString(streamInName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
        mediaCaster = getOrCreateMediaCaster(id, streamInExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();

		return mediaCaster;
	}
	
	/**
	 * Drops one acquire without touching the map, so the item stays registered even when its count
	 * reaches zero.
	 */
	public void release(MediaCasterStreamItem mediaCaster)
	{
		mediaCaster.release();
	}
	
	/**
	 * Releases under the write lock. If closeIfZero is set and the count reaches zero, the item is
	 * marked invalid and unmapped in the same critical section, so getOrCreateMediaCaster cannot
	 * hand it out again. For example, count 1 drops to 0 and the item is removed. Shutdown runs
	 * after unlocking, with needsLock false.
	 */
	public void release(MediaCasterStreamItem mediaCaster, boolean closeIfZero)
	{
		boolean doClear = false;
		
		lock.writeLock().lock();
		try
		{
			mediaCaster.release();
			if (closeIfZero && mediaCaster.getLockCount()==0)
			{
				mediaCaster.setValid(false);
				mediaCasters.remove(mediaCaster.getMediaCasterId());
				doClear = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(33 - -59, "")+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (doClear)
			mediaCaster.shutdown(false);
	}
	
	/**
	 * Unmaps by id only; the item is not shut down and its valid flag is not changed.
	 */
	public void remove(MediaCasterStreamItem mediaCaster)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", 238 / 37)+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
	}

	/**
	 * A key of zero or less (getStreamSrcKey returns -1 when there is no stream) returns null
	 * without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrcKey)
	{
		if (streamSrcKey <= 0)
			return null;
				
		String id = null;
		lock.readLock().lock();
		try
		{
			id = mediaCasterIdBySrc.get(new Long(streamSrcKey));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(938 / 215, "")+ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return id;
	}
	
	/**
	 * Overwrites any id stored earlier for the key; keys of zero or less are ignored.
	 */
	public void addStreamSrcToMediaCaster(long streamSrcKey, String mediaCasterId)
	{
		if (streamSrcKey <= 0)
			return;
				
		lock.writeLock().lock();
		try
		{
			mediaCasterIdBySrc.put(new Long(streamSrcKey), mediaCasterId);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.split("", 5 + 87)+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrcKey)
	{
		if (streamSrcKey <= 0)
			return;
				
		lock.writeLock().lock();
		try
		{
			mediaCasterIdBySrc.remove(new Long(streamSrcKey));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(226 / 58, "")+ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Puts the stream source in the low bits and adds the client id shifted into the upper 32
	 * bits; for example, client 3 and source 5 give 3·2^32 + 5 = 12884901893. Returns -1 when
	 * there is no play or parent stream, and the map methods then skip the key.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay streamPlay)
	{
		long streamSrcKey = -1;
		
		if (streamPlay!=null)
		{
			IMediaStream stream = streamPlay.getParent();
			if (stream!=null)
			{
				streamSrcKey = stream.getSrc();
	
				// client id goes into the upper 32 bits of the key
				IClient streamClient = stream.getClient();
				if (streamClient!=null)
					streamSrcKey += ((long)streamClient.getClientId()) << 32;
			}
		}
		
		return streamSrcKey;
	}
	
	/**
	 * A null on either side counts as different, so a player with no recorded id is always treated
	 * as changing caster.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1==null) return false;
		if (id2==null) return false;
		
		return id1.equals(id2); 
	}
	
	/**
	 * Moves a player to the caster for its stream's current id. When the recorded id differs, it
	 * unregisters from the old caster, registers with the new one and records the new id under the
	 * source key; calls with an unchanged id do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);
		String currentId = streamSrcToMediaCaster(streamSrcKey);
		String newId = getPlayIdString(streamPlay, mediaCasterDef);
		
		String streamExt = streamPlay.getParent().getExt();
		String liveStreamPacketizer = streamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		if (!isSameId(currentId, newId))
		{
			MediaCasterStreamItem mediaCaster = null;
			if (currentId!=null)
			{
				// This goes through getOrCreate rather than a lookup, so if the old id's item is
				// gone, a fresh one is made just to unregister from.
				mediaCaster = getOrCreateMediaCaster(currentId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCaster!=null)
					mediaCaster.unregisterPlayer(streamPlay);
			}

			mediaCaster = getOrCreateMediaCaster(newId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCaster!=null)
				mediaCaster.registerPlayer(streamPlay);
			
			// addStreamSrcToMediaCaster ignores a key of zero or less, so the move is not recorded
			// for such players.
			addStreamSrcToMediaCaster(streamSrcKey, newId);
		}
	}
	
	/**
	 * Unregisters from the caster for the stream's current id, not the recorded one, creating it
	 * if absent, then forgets the source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);
		String newId = getPlayIdString(streamPlay, mediaCasterDef);
		String streamExt = streamPlay.getParent().getExt();
		String liveStreamPacketizer = streamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(newId, streamExt, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster!=null)
			mediaCaster.unregisterPlayer(streamPlay);
		clearStreamSrcToMediaCaster(streamSrcKey);
	}
    
}
