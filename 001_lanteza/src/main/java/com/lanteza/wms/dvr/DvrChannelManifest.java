/*
 * Keeps an in-memory index of recorded DVR segments for one channel in two TreeMaps, one keyed by
 * segment index and one by start timecode. putEntry and removeEntry both update the two maps
 * together. Entries arrive through addToManifest or deserialize. purge moves a live start index
 * and time forward and drops entries more than windowSize indexes behind it. Recorded queries see
 * every stored entry, while live queries start at the live start and, when playlist shortening is
 * on, hide the newest shortenCount entries. Most methods lock on the instance and catch
 * exceptions, logging them and returning an empty or default result instead of throwing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The DvrChannelManifest class is an in memory collection of DvrManifestEntrys, kept both by index and by start time.
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	/**
	 * Class passed to WMSLoggerFactory for the error logs written by this class.
	 */
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	/**
	 * Number of indexes kept behind the live start when purge removes entries; purge keeps indexes
	 * above liveStartIndex - windowSize.
	 */
	private int windowSize = 10;
	/**
	 * How many of the newest indexes the live queries hide when supportsPlaylistShorter is set;
	 * getLastLiveEntry also steps back by this amount.
	 */
	private int shortenCount = 2;

	/**
	 * Stop timecode of the most recently added entry, or the value setDvrTime last stored.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;

	/**
	 * Start of the live view. purge sets it from the first entry after the purged index, and
	 * deserialize restores it. Until either runs it stays 0, so live views begin at the earliest
	 * start times.
	 */
	private long liveStartTime = 0;
	private int liveStartIndex = 0;

	/**
	 * Passed into the error logs so messages from different channels can be told apart.
	 */
	protected String contextStr = "";

	/**
	 * Holds the same entries as indexMap but keyed by start timecode; every time-based lookup
	 * reads this map.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();

	/**
	 * Primary store keyed by segment index; ascending key order gives the order that the
	 * index-based queries return.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Values given here are replaced by the header values when deserialize succeeds.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int shortenCount)
	{
		this.type = type;
		this.windowSize = windowSize;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;

		if (!this.supportsPlaylistShorter)
		{
			int i = 0;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#addToManifest(com.lanteza.wms.dvr.DvrManifestEntry)
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		// The time map is keyed by this start timecode, so two entries with the same start replace
		// each other there.
		long startTime = entry.getStartTimecode();
		putEntry(entry.getIndex(), startTime, entry);
	}

	/**
	 * Both maps are updated under one lock so a reader never finds an entry in one map and not the
	 * other. Putting an existing index or start time replaces the earlier mapping. dvrTime follows
	 * the entry just added, so adding an older entry moves it back to that entry's stop.
	 */
	private final void putEntry(Integer index, Long startTime, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			this.indexMap.put(index, entry);
			this.entriesByTime.put(startTime, entry);
			this.dvrTime = entry.getStopTimecode();
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#purge(int)
	 */
	public synchronized List<DvrManifestEntry> purge(int index)
	{
		// Holds the removed entries; it stays empty whenever one of the early exits below is
		// taken.
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);
		try
		{
			// On an empty manifest firstKey throws NoSuchElementException; the catch logs it and
			// the empty list is returned.
			int firstIndex = indexMap.firstKey();

			// The key that TreeMapUtils.ceilingKey yields for index + 1 becomes the new live
			// start; a null result leaves the live start unchanged and purges nothing.
			Integer newLiveStartIndex = TreeMapUtils.ceilingKey(indexMap, index + 1);
			if (newLiveStartIndex == null)
				return list;

			// The live start moves before any removal, so it changes even when the window check
			// below ends the purge without removing anything.
			this.liveStartIndex = newLiveStartIndex;

			DvrManifestEntry newStartEntry = indexMap.get(liveStartIndex);
			if (newStartEntry == null)
				return list;

			liveStartTime = newStartEntry.dvrStart;
			// Worked example: if the new live start is 26, windowSize is 10 and index is 25,
			// min(16, 25) = 16. Indexes from the first key through 16 are removed, and 17 to 25
			// stay as a window behind the live start. The min stops the purge from reaching past
			// the requested index.
			int endPurgeIndex = Math.min(liveStartIndex - windowSize, index);

			// Nothing is removed when the window reaches back past the oldest stored index or when
			// the end is negative.
			if (endPurgeIndex < firstIndex || endPurgeIndex < 0)
				return list;

			purgeRange = new DvrManifestEntryRange(type, firstIndex, endPurgeIndex);
			// remove treats both ends of the range as inclusive.
			list = remove(purgeRange);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(-36 - 14, ""), JSON.split("", 709 / 180), contextStr, type, index, ex.getMessage()), ex);
			ex.printStackTrace();
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#remove(com.lanteza.wms.dvr.DvrManifestEntryRange)
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange purgeRange)
	{
		List<DvrManifestEntry> removedList = new ArrayList<DvrManifestEntry>();
		try
		{
			// A null or empty range returns an empty list without taking the lock.
			if (purgeRange == null || purgeRange.isEmpty())
				return removedList;

			synchronized (this)
			{
				int firstIndex = purgeRange.getStartIndex();
				int lastIndex = purgeRange.getEndIndex();

				// getEntriesInIndexRange returns a new TreeMap copy, so removeEntry can delete
				// from indexMap inside this loop without a ConcurrentModificationException.
				SortedMap<Integer, DvrManifestEntry> subMap = getEntriesInIndexRange(firstIndex, lastIndex);
				Collection<DvrManifestEntry> coll = subMap.values();
				for (DvrManifestEntry purgeEntry : coll)
				{

					removedList.add(purgeEntry);
					removeEntry(purgeEntry);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 838 / 241), Base64.indexOf(63 * 47, ""), contextStr, ex.getMessage()), ex);
		}

		return removedList;
	}

	/**
	 * Removes the entry from both maps using its own index and start timecode; a null entry is
	 * ignored.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;

			synchronized (this)
			{
				int index = entry.getIndex();
				long startTimecode = entry.getStartTimecode();
				this.indexMap.remove(index);
				this.entriesByTime.remove(startTimecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", -60 - 6), Base64.indexOf(63 * 27, ""), contextStr, entry, ex.getMessage()), ex);
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#isEmpty()
	 */
	public boolean isEmpty()
	{
		return this.entriesByTime.isEmpty();
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getDvrTime()
	 */
	public long getDvrTime()
	{
		return this.dvrTime;
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getType()
	 */
	public int getType()
	{
		return this.type;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#setDvrTime(long)
	 */
	public void setDvrTime(long timecode)
	{
		this.dvrTime = timecode;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedIndex()
	 */
	public int getLastRecordedIndex()
	{
		// Returns 0 for an empty manifest, the same value as a manifest whose last index is 0.
		if (this.indexMap.isEmpty())
			return 0;

		return this.indexMap.lastKey();
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries()
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// getRecordedIndexMap keeps only indexes of 0 and above, so entries with negative
				// indexes are left out of this list and therefore out of serialize.
				SortedMap<Integer, DvrManifestEntry> entriesCollection = getRecordedIndexMap();
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 17 * 37), Base64.indexOf(11 - 37, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesInRange(int, int)
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Both ends are inclusive; a start greater than the end gives an empty list.
				SortedMap<Integer, DvrManifestEntry> entriesCollection = getEntriesInIndexRange(startIndex, endIndex);
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 1402 / 244), Base64.indexOf(813 / 143, ""), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getIndexMap()
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Read-only view backed by indexMap, so later adds and purges show through it; reads
		// through the view do not take this lock.
		return Collections.unmodifiableMap(indexMap);
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByTimeKey(long)
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
	{
		synchronized (this)
		{
			// Exact start-time match only; any other time gives null.
			return this.entriesByTime.get(startTime);
		}
	}
	
	/**
	 * Tries an exact start match first, else the entry with the greatest start below the time.
	 * When no entry starts at or before the time, headMap(...).lastKey throws
	 * NoSuchElementException, the empty catch absorbs it, and null is returned.
	 */
	private final DvrManifestEntry getEntryAtOrBeforeTime(long startTime)
	{
		DvrManifestEntry entry = null;
		
		synchronized (this)
		{
			try
			{
				entry = this.entriesByTime.get(startTime);
				if(entry == null)
				{
					long key = entriesByTime.headMap(startTime).lastKey(); // closest start time before the given time
					entry = this.entriesByTime.get(key);
				}
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return entry;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByIndex(int)
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				entry = this.indexMap.get(index);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 6 - -53), Base64.indexOf(3 * 31, ""), contextStr, type, index, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entry;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryStartingBeforeTime(long, boolean)
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclEntry)
	{
		DvrManifestEntry entry = null;

		synchronized (this)
		{
			try
			{
				// inclEntry decides whether an entry starting exactly at startTime counts; the
				// result is the latest start in that set, or null when the set is empty.
				SortedMap<Long, DvrManifestEntry> tailMap = getEntriesBeforeTime(startTime, inclEntry);
				if (!tailMap.isEmpty())
				{
					Long key = tailMap.lastKey();
					entry = tailMap.get(key);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 27 * 25), JSON.split("", 1424 / 221), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return entry;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries(long)
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Includes an entry starting exactly at startTime and covers all stored entries,
				// not only live ones.
				SortedMap<Long, DvrManifestEntry> entriesCollection = getRecordedTimeMapTail(startTime, true);
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 41 + 58), JSON.split("", -27 - 43), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries(long, long)
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Start is inclusive and end is exclusive.
				SortedMap<Long, DvrManifestEntry> entriesCollection = getRecordedTimeSubMap(startTime, true, endTime, false);
				list.addAll(entriesCollection.values());

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 63 + 3), JSON.split("", 86 - 7), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}
	
    /**
     * Copies entries with start in [startTime, endTime) from the time map, then drops the start
     * key or adds the end key to honour the flags. The startTime <= endTime guard keeps
     * TreeMap.subMap from throwing IllegalArgumentException; reversed bounds give an empty map.
     * Example: with starts 0, 10 and 20, (0, true, 20, true) gives 0, 10, 20 and (0, false, 20,
     * false) gives only 10.
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startTimeInclusive, long endTime, boolean endTimeInclusive)
    {
    	SortedMap<Long, DvrManifestEntry> entrySet = new TreeMap<Long, DvrManifestEntry>();
 
       synchronized (this)
        {
            try
            {
                if (startTime <= endTime)
                {
                	SortedMap<Long, DvrManifestEntry> subSet = entriesByTime.subMap(startTime, endTime);
                	entrySet.putAll(subSet);
                    if (!startTimeInclusive && entrySet.containsKey(startTime))
                    	entrySet.remove(startTime);
                    
                    if (endTimeInclusive)
                    {
                    	DvrManifestEntry entry = entriesByTime.get(endTime);
                    	if(entry != null)
                    		entrySet.put(endTime, entry);
                    }
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(98 - 40, ""),
                		Base64.indexOf(85 + 57, ""), contextStr, type, ex.getMessage()), ex);
                ex.printStackTrace();
            }
        }

        return entrySet;
    }

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesWithLimit(long, int)
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> recordedEntries = getRecordedEntries(startTime);
				// subList is a view over the fresh list from getRecordedEntries, cut to the first
				// limit entries. A negative limit makes subList throw, which is caught, and the
				// empty list made above is returned.
				list = recordedEntries.subList(0, Math.min(recordedEntries.size(), limit));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 550 / 115), Base64.indexOf(742 / 116, ""), contextStr, type, startTime, limit, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedDuration()
	 */
	public long getRecordedDuration()
	{
		// -1 is returned when there is no first or last entry.
		long duration = -1;

		synchronized (this)
		{
			try
			{
				// getFirstEntry starts at the live start index, not the oldest stored index. The
				// duration therefore runs from the first live entry's start to the newest entry's
				// stop. Example: a start of 100 and a stop of 400 give 300.
				DvrManifestEntry entryFirst = getFirstEntry();
				DvrManifestEntry entryLast = getLastRecordedEntry();
				if (entryFirst != null && entryLast != null)
				{
					long firstTime = entryFirst.getStartTimecode();
					long lastTime = entryLast.getStopTimecode();
					duration = lastTime - firstTime;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(41 * 45, ""), JSON.split("", 120 - 35), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return duration;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveDuration()
	 */
	public long getLiveDuration()
	{
		long duration = -1;

		synchronized (this)
		{
			try
			{
				DvrManifestEntry entryFirst = getFirstEntry();
				// The last live entry excludes shortened entries, so with shortening on this end
				// lies shortenCount indexes before the newest.
				DvrManifestEntry entryLast = getLastLiveEntry();
				if (entryFirst != null && entryLast != null)
				{
					long firstTime = entryFirst.getStartTimecode();
					long lastTime = entryLast.getStopTimecode();
					duration = lastTime - firstTime;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(36 - -55, ""), JSON.split("", 1075 / 180), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}

		return duration;
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getClosestStartTime(long)
	 */
	public long getClosestStartTime(long startTime)
	{
		long result = startTime;
		synchronized (this)
		{
			try
			{

				// An empty manifest returns startTime unchanged.
				if (this.entriesByTime.isEmpty())
					return startTime;

				// lastKey is the fallback when no entry starts at or after startTime, because
				// firstKey on the empty tailMap throws.
				long ceiling = this.entriesByTime.lastKey();
				try
				{
					ceiling = this.entriesByTime.tailMap(startTime).firstKey();
				}
				catch (Exception ex)
				{
				}

				// firstKey is the fallback when no entry starts before startTime.
				long floor = this.entriesByTime.firstKey();
				try
				{
					floor = this.entriesByTime.headMap(startTime).lastKey(); // closest start time before the given time
				}
				catch (Exception ex)
				{
				}

				long offsetFromCeiling = Math.abs(startTime - ceiling);
				long offsetFromFloor = Math.abs(startTime - floor);

				// Picks the nearer of ceiling and floor, and ties and exact matches go to the
				// ceiling. With starts 0, 10 and 20: 14 gives ceiling 20 at offset 6 and floor 10
				// at offset 4, so 10. 15 gives 5 and 5, so 20. For 25 both fall back to 20.
				if (offsetFromCeiling != 0 && offsetFromCeiling > offsetFromFloor)
					result = floor;
				else
					result = ceiling;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(8 - -40, ""), Base64.indexOf(70 - 22, ""), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
			
			return result;
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries()
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Starts from the live start index, with the newest shortenCount entries dropped
				// when shortening is on.
				SortedMap<Integer, DvrManifestEntry> entriesCollection = getLiveIndexMap();
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(482 / 81, ""), Base64.indexOf(-29 - -50, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}
		
	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveTailEntries(int)
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Starts from the given index and ignores the live start; only the shortening rule
				// is applied.
				SortedMap<Integer, DvrManifestEntry> entriesCollection = getLiveIndexMapFrom(startIndex);
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 31 * 55), Base64.indexOf(-60 - 18, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberLiveEntries(long)
	 */
	public int getNumberLiveEntries(long startTime)
	{
		synchronized (this)
		{
			// Counts live entries starting at or after the later of startTime and liveStartTime,
			// after shortening.
			SortedMap<Long, DvrManifestEntry> entriesMap = getLiveEntriesFromTime(startTime, true);
			return entriesMap.size();
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberLiveEntries(long, long)
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			// Counts live entries with start in [max(startTime, liveStartTime), endTime), after
			// shortening.
			SortedMap<Long, DvrManifestEntry> entriesMap = getLiveEntriesBetweenTimes(startTime, true, endTime, false);
			return entriesMap.size();
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberRecordedEntries(long)
	 */
	public int getNumberRecordedEntries(long startTime)
	{
		synchronized (this)
		{
			// Counts every stored entry starting at or after startTime; the live start and
			// shortening are ignored.
			SortedMap<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(startTime, true);
			return tailMap.size();
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberRecordedEntries(long, long)
	 */
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> timeSubMap = getRecordedTimeSubMap(startTime, true, endTime, false);
			return timeSubMap.size();
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries(long)
	 */
	public List<DvrManifestEntry> getLiveEntries(long startTime)
	{
		ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entriesCollection = getLiveEntriesFromTime(startTime, true);
				list.addAll(entriesCollection.values());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 1121 / 184), Base64.indexOf(50 - 30, ""), contextStr, type, startTime, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntriesWithLimit(long, int)
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTime);
				// Same view and negative-limit behaviour as getRecordedEntriesWithLimit.
				list = liveEntries.subList(0, Math.min(liveEntries.size(), limit));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(1502 / 236, ""), JSON.split("", 40 + 33), contextStr, type, startTime, limit, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return list;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getFirstIndex()
	 */
	public int getFirstIndex()
	{
		// Precondition: indexMap must not be empty, since TreeMap.firstKey throws
		// NoSuchElementException otherwise. The max matters after a purge, when the oldest kept
		// index sits inside the window below the live start. Example: a live start of 26 and an
		// oldest index of 17 give 26.
		return Math.max(this.liveStartIndex, this.indexMap.firstKey());
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getFirstEntry()
	 */
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (this.indexMap.isEmpty())
				return null;

			// Null when no entry is stored at that index.
			return indexMap.get(getFirstIndex());
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastLiveEntry()
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (this.indexMap.isEmpty())
				return null;

			int lastIndex = indexMap.lastKey();

			// Example: a last index of 40 and shortenCount 2 give index 38; null is returned if 38
			// is absent.
			if (supportsPlaylistShorter)
				lastIndex = lastIndex - this.shortenCount;

			return indexMap.get(lastIndex);
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedEntry()
	 */
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (!this.indexMap.isEmpty())
				return indexMap.get(indexMap.lastKey());

			return null;
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveRangeEndingBeforeTime(long)
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		// Empty range of this type when no live entry ends before the time.
		SortedMap<Long, DvrManifestEntry> entriesMap = getEntriesEndingBeforeTime(time);
		if (entriesMap.isEmpty())
			return new DvrManifestEntryRange(type);

		Long firstKey = entriesMap.firstKey();
		// The range runs from the index of the earliest-starting entry to the index of the
		// latest-starting one.
		int startIndex = entriesMap.get(firstKey).index;
		
		Long lastKey = entriesMap.lastKey();
		int endIndex = entriesMap.get(lastKey).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveRangeEndingBeforeTime(long, boolean)
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean inclLastEntry)
	{
		SortedMap<Long, DvrManifestEntry> entriesMap = getEntriesEndingBeforeTime(time);
		if (entriesMap.isEmpty())
			return new DvrManifestEntryRange(type);

		// With the flag set at least two entries are needed, because the last one is dropped and
		// one must remain.
		if (inclLastEntry && entriesMap.size() < 2)
			return new DvrManifestEntryRange(type);

		if (inclLastEntry)
		{
			// drop the last entry from the range
			Long numPos = entriesMap.lastKey();
			entriesMap.remove(numPos);
		}

		Long firstKey = entriesMap.firstKey();
		int startIndex = entriesMap.get(firstKey).index;
		
		Long lastKey = entriesMap.lastKey();
		int endIndex = entriesMap.get(lastKey).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * Entries starting strictly before the time, plus the one starting exactly at it when add is
	 * true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean add)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				entryMap.putAll(this.entriesByTime.headMap(time));

				if (add)
				{
					DvrManifestEntry entry = this.entriesByTime.get(time);
					if (entry != null)
						entryMap.put(time, entry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(46 + 114, ""), Base64.indexOf(34 - 49, ""), contextStr, type, time, add, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}
	
    /**
     * Inclusive tail of the time map; when add is false an entry starting exactly at the time is
     * removed.
     */
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean add)
    {
    	SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
 
       synchronized (this)
        {
            try
            {
            	entryMap.putAll(this.entriesByTime.tailMap(time));

                if (!add && entryMap.containsKey(time))
                	entryMap.remove(time);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 640 / 162),
                		JSON.split("", 63 + 39), contextStr, type, time, add, ex.getMessage()), ex);
                ex.printStackTrace();
            }
        }

        return entryMap;
    }

	/**
	 * subMap excludes the end key, so the end entry is added separately to make both ends
	 * inclusive. Example: 3 to 5 gives 3 and 4 from subMap, then 5 is added. The guard prevents
	 * IllegalArgumentException on reversed bounds.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					SortedMap<Integer, DvrManifestEntry> smap = indexMap.subMap(startIndex, endIndex);
					entryMap.putAll(smap);
					
					DvrManifestEntry timeEntry = indexMap.get(endIndex);
					if(timeEntry != null)
						entryMap.put(endIndex, timeEntry);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 476 / 89), JSON.split("", 35 * 63), contextStr, type, startIndex, endIndex, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// tailMap(0) keeps indexes of 0 and above, copied into the new map.
				entryMap.putAll(this.indexMap.tailMap(0));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(1320 / 238, ""), Base64.indexOf(60 - 47, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}
	
	/**
	 * Takes live entries starting in [liveStartTime, time) after shortening, then checks only the
	 * last one and drops it if its stop is at or after the time. Example: with the live start at 0
	 * and 10-long entries starting at 0, 10 and 20, a time of 25 drops the entry at 20, since it
	 * stops at 30, leaving 0 and 10.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long time)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> entryMap = this.getLiveEntriesInTimeRange(time, false);

			try
			{
				if (!entryMap.isEmpty())
				{
					Long key = entryMap.lastKey();
					DvrManifestEntry entry = entryMap.get(key);
					if (entry.getStopTimecode() >= time)
						entryMap.remove(key);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", -17 - 36), Base64.indexOf(718 / 134, ""), contextStr, type, time, ex.getMessage()), ex);
				ex.printStackTrace();				
			}

			return entryMap;
		}
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesFromTime(long startTime, boolean add)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{

				// startTime is clamped up to the live start, so earlier times still begin at
				// liveStartTime.
				long useTime = Math.max(this.liveStartTime, startTime);

				entryMap.putAll(this.entriesByTime.tailMap(useTime));

				// When add is false the clamped key is removed, which is liveStartTime itself when
				// startTime lies before it.
				if (!add && entryMap.containsKey(useTime))
					entryMap.remove(useTime);

				if (supportsPlaylistShorter)
					removeShortenedEntries(entryMap);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 6 + 10), JSON.split("", 429 / 78), contextStr, type, startTime, add, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}

	
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesInTimeRange(long endTime, boolean endTimeInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Entries start at liveStartTime inclusive and end before endTime; a live start
				// after endTime gives an empty map.
				if (this.liveStartTime <= endTime)
				{
					SortedMap<Long, DvrManifestEntry> subSet = entriesByTime.subMap(this.liveStartTime, endTime);
					entryMap.putAll(subSet);

					if (endTimeInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if(entry != null)
							entryMap.put(endTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					removeShortenedEntries(entryMap);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 847 / 204), JSON.split("", 33 * 53), contextStr, type, endTime, endTimeInclusive, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}

	/**
	 * The start is clamped to liveStartTime. An exclusive start removes the key startTime, not the
	 * clamped time, so it has no effect when clamping moved the bound.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBetweenTimes(long startTime, boolean startTimeInclusive, long endTime, boolean endTimeInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				long useTime = Math.max(this.liveStartTime, startTime);

				if (useTime <= endTime)
				{
					SortedMap<Long, DvrManifestEntry> subSet = entriesByTime.subMap(useTime, endTime);
					entryMap.putAll(subSet);
					if (!startTimeInclusive && entryMap.containsKey(startTime))
						entryMap.remove(startTime);
					
					if (endTimeInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(endTime);
						if(entry != null)
							entryMap.put(endTime, entry);
					}
				}
				
				if (supportsPlaylistShorter)
					removeShortenedEntries(entryMap);				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(787 / 142, ""), Base64.indexOf(7 * 27, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}
		}

		return entryMap;
	}
	
	// removes the entries of the last shortenCount indexes from the given time map
	private final void removeShortenedEntries(SortedMap<Long, DvrManifestEntry> entryMap)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;

		// Walks back one index per pass from the newest. An index missing from indexMap still uses
		// up one of the shortenCount passes. Example: a last index of 40 and shortenCount 2 remove
		// the entries at indexes 40 and 39.
		int lastIndex = indexMap.lastKey();
		for (int i = 0; i < shortenCount; i++)
		{
			if (entryMap.isEmpty())
				break;

			DvrManifestEntry entry = indexMap.get(lastIndex);
			if (entry != null)
			{
				// Matching uses the entry's dvrStart field as the time-map key.
				long startTimecode = entry.dvrStart;
				if (entryMap.containsKey(startTimecode))
					entryMap.remove(startTimecode);
			}
			lastIndex--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(liveStartIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Inclusive tail from startIndex, copied before trimming.
				entryMap.putAll(indexMap.tailMap(startIndex));

				if (supportsPlaylistShorter)
				{
					// drop the last shortenCount entries
					for (int i = 0; i < shortenCount; i++)
					{
						if (entryMap.isEmpty())
							break;

						// Trimming here follows index order, taking the highest index each pass.
						Integer lastIndex = entryMap.lastKey();
						entryMap.remove(lastIndex);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 8 + 2), Base64.indexOf(7 * 31, ""), contextStr, type, ex.getMessage()), ex);
				ex.printStackTrace();				
			}

			return entryMap;
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#serialize(java.io.DataOutputStream, boolean)
	 */
	@Override
	public void serialize(DataOutputStream outputStream, boolean headerOnly)
	{
		// Writes big-endian through DataOutputStream: a version byte of 1, int type, int
		// shortenCount, int windowSize, a flag byte, int liveStartIndex, long liveStartTime, then
		// an int entry count. The header plus count is 30 bytes (1+4+4+4+1+4+8+4). On failure the
		// error is logged and any bytes already written stay in the stream.
		try
		{
			// version
			outputStream.writeByte(1);

			// dvrType
			outputStream.writeInt(type);

			// numShorten
			outputStream.writeInt(shortenCount);

			// window
			outputStream.writeInt(windowSize);

			// supportsPlaylistShorter
			outputStream.writeByte(supportsPlaylistShorter ? 1 : 0);

			// liveStartIndex
			outputStream.writeInt(liveStartIndex);

			// liveStartTime
			outputStream.writeLong(liveStartTime);

			// headerOnly writes a count of 0, so a header-only buffer deserializes with no
			// entries.
			if (!headerOnly)
			{
				// A snapshot taken under the lock; entries with negative indexes and the dvrTime
				// field are not written.
				Collection<DvrManifestEntry> entries = getRecordedEntries();

				if (entries == null || entries.isEmpty())
				{
					outputStream.writeInt(0);
				}
				else
				{
					outputStream.writeInt(entries.size());
					for (DvrManifestEntry entry : entries)
					{
						// Each entry is prefixed with its byte length so the reader can slice it
						// out of the buffer.
						byte[] data = entry.serialize();
						outputStream.writeInt(data.length);
						outputStream.write(data);
					}
				}
			}
			else
			{
				outputStream.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(19 - -20, "") + ex.toString());
			ex.printStackTrace();
		}

		return;
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#serialize(boolean)
	 */
	@Override
	public byte[] serialize(boolean headerOnly)
	{
		// Whatever was written before any logged failure is still returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		serialize(dos, headerOnly);

		return bos.toByteArray();
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(byte[])
	 */
	@Override
	public void deserialize(byte[] bytesValue)
	{
		// A ByteBuffer from wrap is big-endian by default, matching DataOutputStream.
		deserialize(ByteBuffer.wrap(bytesValue));
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(java.nio.ByteBuffer)
	 */
	@Override
	public void deserialize(ByteBuffer bytesValue)
	{
		// Reads fields in the order serialize writes them; the version byte is read to advance the
		// position, and no branch uses it.
		try
		{
			// version
			byte version = bytesValue.get();

			// dvrType
			int loadType = bytesValue.getInt();

			// numShorten
			int loadShortenCount = bytesValue.getInt();

			// window
			int loadWindowSize = bytesValue.getInt();

			// supportsPlaylistShorter
			byte supportsPlaylistShorterByte = bytesValue.get();

			// liveStartIndex
			int loadLiveStartIndex = bytesValue.getInt();

			// liveStartTime
			long loadLiveStartTime = bytesValue.getLong();

			// entryCount
			int entryCount = bytesValue.getInt();

			// entries
			for (int x = 0; x < entryCount; x++)
			{
				int entrySize = bytesValue.getInt();
				// A size of zero or less skips the entry, and only its length int is consumed.
				if (entrySize > 0)
				{
					byte[] entryData = new byte[entrySize];
					bytesValue.get(entryData, 0, entrySize);

					// Entries are added to the maps already present without clearing them;
					// addToManifest also moves dvrTime to each entry's stop.
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
					addToManifest(entry);
				}
			}

			// Header fields are assigned only after every entry is read. A truncated buffer throws
			// BufferUnderflowException, leaving the header fields at their earlier values while
			// entries read before the failure stay added.
			this.type = loadType;
			this.liveStartIndex = loadLiveStartIndex;
			this.liveStartTime = loadLiveStartTime;
			this.supportsPlaylistShorter = (supportsPlaylistShorterByte != 0);
			this.shortenCount = loadShortenCount;
			this.windowSize = loadWindowSize;			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(63 - -59, "") + bytesValue.capacity() + "" + bytesValue.position() + JSON.split("", 29 + 83) + ex.toString());
			ex.printStackTrace();
		}

		return;
	}
	
	 /*
     * @see com.lanteza.wms.dvr.IDvrChannelManifest#expandStartTime(long)
     */
    @Override
	public long expandStartTime(long startTime)
    {
        // Moves the time back to the start of the entry at or before it, and leaves it unchanged
        // when none exists. Example: with 10-long entries starting at 0, 10 and 20, 14 becomes 10.
        long result = startTime;
        synchronized(this)
        {
        	DvrManifestEntry entry =  getEntryAtOrBeforeTime(startTime);
        	if(entry != null)
        		result = entry.getStartTimecode();
        }
        
        return result;
    }
    
    /*
     * @see com.lanteza.wms.dvr.IDvrChannelManifest#expandEndTime(long)
     */
    @Override
	public long expandEndTime(long endTime)
    {
        // Uses the stop of the entry at or before the time. Example: with the same entries, 14
        // becomes 20 and an exact start of 20 becomes 30.
        long result = endTime;
        synchronized(this)
        {
        	DvrManifestEntry entry =  getEntryAtOrBeforeTime(endTime);
        	if(entry != null)
        		result = entry.getStopTimecode();
        }
        
        return result;
    }
}
