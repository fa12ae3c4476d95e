/*
 * Holds one bitrate's mapping between a store's chunk indexes and DVR times and the shared
 * playlist indexes and times. Each AlignerItem marks the start of a run, and three TreeMaps index
 * the items by playlist index, DVR start and store index. Lookups take the floor key and offset
 * linearly from it. Items that carry an alternate entry mark gaps rather than store chunks.
 * markLastAlignment records where the next alignment pass resumes, and removeAlternatesOnEnd can
 * rewind that point.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;

	/**
	 * Keyed by each run's first playlist index; holds both span items and alternate (gap) items.
	 */
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> dvrStartToPlaylistIndex = new TreeMap<Long, Long>();
	/**
	 * Reverse lookup from a store index to a playlist index; only addSpan fills it, so gap items
	 * never resolve here.
	 */
	private final TreeMap<Long, Long> storeIndexToPlaylistIndex = new TreeMap<Long, Long>();
	
	private IDvrMbrPlaylistAlignment alignment;
	
	/**
	 * Stop timecode and index of the store's last recorded entry when markLastAlignment last ran.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}

	/**
	 * Returns a copy in playlist-index order, so callers can iterate it without holding this
	 * object's lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> items = new ArrayList<AlignerItem>();
		items.addAll(this.alignerItems.values());
		
		return items;
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long dvrStartDelta)
	{
		AlignerItem item = new AlignerItem(playlistIndex, storeIndex, dvrStart, dvrStartDelta, null);
		
		this.alignerItems.put(playlistIndex, item);
		this.dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
		// The absolute store index is the key, and an item added with the same playlist index, DVR
		// start or store index replaces the earlier mapping.
		this.storeIndexToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
		
	}

	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry item, long storeIndex, long dvrStart, long dvrStartDelta)
	{
		AlignerItem alignerItem = new AlignerItem(playlistIndex, storeIndex, dvrStart, dvrStartDelta, item);
		
		this.alignerItems.put(playlistIndex, alignerItem);
		this.dvrStartToPlaylistIndex.put(dvrStart, playlistIndex);
		
	}

	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStart = item.dvrStart;
		long storeIndex = item.storeIndex;
		
		this.alignerItems.remove(playlistIndex);
		this.dvrStartToPlaylistIndex.remove(dvrStart);
		// Store indexes below zero are not removed from the store-index map.
		if (storeIndex >= 0)
			this.storeIndexToPlaylistIndex.remove(storeIndex);
	}

	/**
	 * Pops alternate items off the end until a regular item or an empty map is reached, rewinding
	 * the next playlist index and time to the earliest item removed.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!alignerItems.isEmpty()) 
		{
			Long aliPlaylistIndex = this.alignerItems.lastKey();
			AlignerItem item = alignerItems.get(aliPlaylistIndex);
			
			if (item == null || item.altEntry == null)
				break;
			
			nextPlaylistDvrTime = item.dvrStart;
			nextPlaylistIndex = item.playlistIndex;

			removeItem(item);
		}
	}
	
	/**
	 * True when the run covering this index, found by floor lookup, is a regular span item rather
	 * than an alternate.
	 */
	public synchronized boolean hasEntry(long playlistIndex)
	{
		boolean rc = false;
		
		AlignerItem item = CollectionUtils.floorValue(this.alignerItems, playlistIndex);
		if (item != null)
			rc = item.altEntry == null;
		
		return rc;
	}

	/**
	 * Unlike hasEntry, this needs an item that starts exactly at playlistIndex.
	 */
	public synchronized boolean hasAlternative(long playlistIndex)
	{
		boolean rc = false;
		
		AlignerItem item = this.alignerItems.get(playlistIndex);
		if (item != null)
			rc = item.altEntry != null;
		
		return rc;
	}
	
	/**
	 * Finds the run whose DVR start is at or before dvrTime, then checks whether that run is a
	 * regular item.
	 */
	public synchronized boolean hasEntryByTime(long dvrTime)
	{
		boolean rc = false;
		
		Long dvrStart = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return rc;

		Long playlistIndex = this.dvrStartToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return rc;

		AlignerItem item = this.alignerItems.get(playlistIndex);
		if (item != null)
			rc = item.altEntry == null;
		
		return rc;
	}

	public synchronized boolean hasAlternativeByTime(long dvrTime)
	{
		boolean rc = false;
		
		Long dvrStart = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return rc;

		Long playlistIndex = this.dvrStartToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return rc;

		AlignerItem item = this.alignerItems.get(playlistIndex);
		if (item != null)
			rc = item.altEntry != null;
		
		return rc;
	}
	
	public synchronized long getStoreIndex(long playlistIndex)
	{
		Long aliPlaylistIndex = CollectionUtils.floorKey(this.alignerItems, playlistIndex);
		if (aliPlaylistIndex == null)
			return playlistIndex;
		
		AlignerItem item = this.alignerItems.get(aliPlaylistIndex);
		// For example, an item at playlist index 100 with store index 40 maps playlist index 105
		// to store index 45. An index before the first item is returned unchanged.
		return playlistIndex - (aliPlaylistIndex - item.storeIndex);
	}

	/**
	 * The reverse of getStoreIndex, using the same linear offset. It returns -1 for a store index
	 * before the first mapped one.
	 */
	public synchronized long getPlaylistIndex(long storeIndex)
	{
		Long aliStoreIndex = CollectionUtils.floorKey(this.storeIndexToPlaylistIndex, storeIndex);
		if (aliStoreIndex == null)
			return -1;
		
		Long playlistIndex = this.storeIndexToPlaylistIndex.get(aliStoreIndex);
		if (playlistIndex == null)
			return -1;
		
		long index = playlistIndex + (storeIndex - aliStoreIndex);
		
		return index;
	}
	
	public synchronized long getStoreAdjustedTime(long dvrTime)
	{
		Long aliDvrTime = CollectionUtils.floorKey(this.dvrStartToPlaylistIndex, dvrTime);
		if (aliDvrTime == null)
			return dvrTime;
		
		Long aliPlaylistIndex = this.dvrStartToPlaylistIndex.get(aliDvrTime);
		if (aliPlaylistIndex == null)
			return dvrTime;
		
		AlignerItem item = this.alignerItems.get(aliPlaylistIndex);
		
		// For example, a run with delta -5000 maps playlist time 2000 to store time 7000. A time
		// before the first run is returned unchanged.
		return dvrTime - item.delta;
	}
	
	/**
	 * Returns 0 when no run starts at or before playlistIndex.
	 */
	public synchronized long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(this.alignerItems, playlistIndex);
		
		if (item == null)
			return 0;
		
		return item.delta;
		
	}
	
	/**
	 * Store-side time elapsed between the last aligned stop timecode and the given chunk.
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		return this.store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
	}
	
	/**
	 * A null lastSpan keeps the previously stored span; an empty manifest leaves the last
	 * alignment time and index as they were.
	 */
	public void markLastAlignment(long endPlaylistIndex, long endPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		
		nextPlaylistIndex = endPlaylistIndex;
		nextPlaylistDvrTime = endPlaylistDvrTime;
		
		DvrManifestEntry entry = this.store.getManifest().getLastRecordedEntry(this.alignment.getAlignmentType());
		if (entry != null)
		{
			lastAlignmentTime = entry.getStopTimecode();
			lastAlignmentStoreIndex = entry.getIndex();
		}
		
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	/**
	 * Returns -1 when there are no items, otherwise the playlist index of the last run's start.
	 */
	public synchronized long getLastPlaylistIndex()
	{
		if (this.alignerItems.isEmpty())
			return -1;
		
		return this.alignerItems.lastKey();
		
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.alignment.getTimeScale();
	}
	
	@Override
	public synchronized String toString()
	{
		String str = Base64.indexOf(33 + 94, "") + bitRate + Base64.indexOf(35 * 51, "") + streamName + JSON.split("", 84 + 67);
		if (this.alignerItems != null && !this.alignerItems.isEmpty())
		{
			Set<Long> keySet = this.alignerItems.keySet();
			for (Long key : keySet)
			{
				AlignerItem item = alignerItems.get(key);
				str = str + String.format(JSON.split("", 11 * 59), key, item);
			}
		}
		
		return str;
	}

	/**
	 * Records where one run begins in both index spaces, its DVR start and its time delta.
	 * altEntry is non-null only for items added through addGaps.
	 */
	public class AlignerItem
	{
		public long playlistIndex = 0;
		public long storeIndex;
		public long dvrStart;
		public long delta = 0;
		public DvrMbrAlternateEntry altEntry = null;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long dvrStartDelta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = dvrStartDelta;
			this.altEntry = altEntry;
		}
		
		public String toString()
		{
			if (altEntry == null)
				return String.format(JSON.split("", 23 * 47), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.indexOf(45 * 7, ""), playlistIndex, dvrStart, delta, altEntry);

		}
	}

}
