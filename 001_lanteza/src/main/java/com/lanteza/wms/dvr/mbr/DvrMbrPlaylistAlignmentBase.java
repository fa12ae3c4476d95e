/*
 * Maps a playlist position or start time on one bitrate rendition of a multi-bitrate DVR recording
 * to an entry that really exists in some rendition's store, returning the store, store index and
 * offset found. It keeps one alignment entry per rendition, keyed by stream name and by bitrate,
 * and subclasses supply recalculateAlignment to rebuild them. Lookups first try the requested
 * rendition's own alignment; when that rendition cannot answer, they search lower bitrates from
 * nearest downward and then higher bitrates upward. Before answering, lookups may trigger a soft
 * or full recalculation, and a timeReset event from any registered store does the same.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Default gap sizes; both can be overridden from the DVR properties in the constructor, and
	 * getMinimumGapSize picks one by time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	/**
	 * streamMap and sortedMap hold the same alignment entries, by stream name and by ascending
	 * bitrate; both are changed only inside synchronized methods.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Stores keyed by bitrate, filled once in the constructor, so iteration order is ascending
	 * bitrate.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Manifest channel used for every lookup; the constructor switches it to 8 when any store has
	 * no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * bitRates and storeList are paired by position, so storeList needs at least as many elements;
	 * a repeated bitrate keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> storeList)
	{
		int i = 0;
		for (Long bitRate : bitRates)
		{
			orderedStores.put(bitRate, storeList.get(i++));
		}
		// The id is derived from the stores in ascending bitrate order.
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		for (IDvrStreamStore store : storeList)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}

		// Properties come from the first store that reports a non-null application instance, while
		// the channel check looks at every store.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : storeList)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (!store.hasVideo())
				alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties props = appInstance.getDvrProperties();
			properties.putAll(props);
		}

		// Each read uses the current field value as its default, so a missing property leaves the
		// built-in value.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.indexOf(735 / 111, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.split("", 1282 / 237), minimumUtcTimeGapSize);
		// This is read before doDebug is loaded, so its fallback is doDebug's initial false, not
		// the configured debug value.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.split("", 124 - 17), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.indexOf(121 + 12, ""), doDebug);

		// A true value for this property forces UTC time; otherwise the time scale is chosen from
		// the stores themselves.
		if(properties.getPropertyBoolean(Base64.indexOf(43 - 32, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * An entry whose bitrate is already present replaces the older one in sortedMap only;
	 * streamMap keeps the older entry under its own stream name.
	 */
	public synchronized void add(DvrPlaylistAlignmentEntry info)
	{
		streamMap.put(info.getStreamName(), info);
		sortedMap.put(info.getBitRate(), info);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Collects alignments with lower bitrate than the store, stopping at the store's own entry; if
	 * the store has no entry, every alignment is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry align : sortedMap.values())
		{
			if (align.getStreamName().equals(store.getStreamName()))
				break;
			result.add(align);
		}
		return result;
	}

	/**
	 * Collects alignments after the store's own entry in bitrate order; if the store has no entry,
	 * the result is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		boolean reached = false;
		for (DvrPlaylistAlignmentEntry align : sortedMap.values())
		{
			if (align.getStreamName().equals(store.getStreamName()))
				reached = true;
			else if (reached)
				result.add(align);
		}
		return result;
	}

	/**
	 * The store must already have an alignment entry, since the result is read straight from
	 * get().
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index)
	{
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(17 * 55, ""), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry align : sortedMap.values())
				{
					logStoreManifest(align.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(124 - 69, "") + align);
				}
			}
		}
		return get(store.getStreamName()).getPlaylistIndex(index);
	}

	/**
	 * Resolves a playlist index to a store, store index and delta. With no alignment for the
	 * store, it returns the requested index with no store and zero delta.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		long thisIndex = index;
		long delta = 0l;
		IDvrStreamStore thisStore = null;
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(19 * 51, ""), store.getStreamName(), index));
				for (DvrPlaylistAlignmentEntry align : sortedMap.values())
				{
					logStoreManifest(align.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(4 - -37, "") + align);
				}
			}
		}

		// Rebuilds first when some rendition has not yet mapped an index beyond its last playlist
		// index.
		recalculateIfIndexMissing(index);

		DvrPlaylistAlignmentEntry alignment = get(store.getStreamName());
		if (alignment != null)
		{
			// hasAlternative indicates if there will be an accurate stream/index returned for this index
			boolean hasAlternative = alignment.hasAlternative(index);

			if (!hasAlternative)
			{
				// The store's own mapping is used only if the mapped index is non-negative and the
				// entry exists; a negative mapped index is returned as is with this store.
				thisIndex = alignment.getStoreIndex(index);
				delta = alignment.getStoreDelta(index);
				thisStore = store;
				if (thisIndex >= 0)
				{
					DvrManifestEntry entry = thisStore.getRecordedEntryByIndex(alignmentType, (int) thisIndex);
					if (entry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 59 - 26), index, store.getStreamName(), thisIndex));
						hasAlternative = true; // we couldn't find entry index that was supposed to align
						// A mapped entry that is missing means the alignment is stale, so a soft
						// rebuild runs and the search falls through to other renditions.
						recalculateAlignment(false);
						thisIndex = -1;
						thisStore = null;
						delta = 0;
					}
				}
			}

			if (hasAlternative)
			{
				DvrPlaylistAlignmentEntry foundAlign = findAlignmentByIndex(store, index);
				if (foundAlign != null)
				{
					thisStore = foundAlign.getStore();
					thisIndex = foundAlign.getStoreIndex(index);
					delta = foundAlign.getStoreDelta(index);
					DvrManifestEntry entry = thisStore.getRecordedEntryByIndex(alignmentType, (int) thisIndex);
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(577 / 127, ""), index, thisStore, thisIndex, delta,
								entry));
					// The fallback rendition's mapping is also checked against its manifest; a
					// missing entry yields no store, index -1 and delta 0.
					if (entry == null)
					{
						thisStore = null;
						thisIndex = -1;
						delta = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(835 / 156, ""), store, index));
				}
			}
		}
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, index, thisStore, thisIndex, delta);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 3 * 33), store.getStreamName(), index, alignedEntry));
		}
		return alignedEntry;
	}

	/**
	 * Resolves a start time the same way as getAlignedEntryByIndex, but always runs the highwater
	 * check first and reports the delta as startTime minus the adjusted store time.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long startTime)
	{
		int storeIndex = -1;
		IDvrStreamStore thisStore = null;
		long thisTime = startTime;
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(59 * 9, ""), store.getStreamName(), startTime));
				for (DvrPlaylistAlignmentEntry align : sortedMap.values())
				{
					logStoreManifest(align.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(27 - -11, "") + align);
				}
			}
		}

		recalculateHighwater();

		DvrPlaylistAlignmentEntry alignment = get(store.getStreamName());
		if (alignment != null)
		{
			// hasAlternative indicates if there will be an accurate stream/index returned for this time
			boolean hasAlternative = alignment.hasAlternativeByTime(startTime);

			if (!hasAlternative)
			{
				thisTime = alignment.getStoreAdjustedTime(startTime);
				DvrManifestEntry entry = store.getRecordedEntryByTime(alignmentType, thisTime);
				if (entry == null)
				{
					long closest = store.getClosestStartTime(alignmentType, thisTime);
					// Accepts a nearby entry when the adjusted time falls between entries: for an
					// adjusted time of 10000, a closest start of 10320 (off by 320) is used, one
					// at 10600 (off by 600) is not.
					if (Math.abs(closest - thisTime) < 500)
						entry = store.getRecordedEntryByTime(alignmentType, closest);
				}
				if (entry != null)
				{
					storeIndex = entry.getIndex();
					thisStore = store;
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 1 + 75), startTime, store.getStreamName(), thisTime));
					// we couldn't find entry index that was supposed to align
					hasAlternative = true;
					// A missing entry triggers a soft rebuild, then the search moves on to the
					// other renditions.
					recalculateAlignment(false);
					thisStore = null;
				}
			}
			if (hasAlternative)
			{
				DvrPlaylistAlignmentEntry foundAlign = findAlignmentByTime(store, startTime);
				if (foundAlign != null)
				{
					thisTime = foundAlign.getStoreAdjustedTime(startTime);
					thisStore = foundAlign.getStore();
					DvrManifestEntry entry = thisStore.getRecordedEntryByTime(alignmentType, thisTime);
					if (entry != null)
						storeIndex = entry.getIndex();
					else
					{
						thisStore = null;
						storeIndex = -1;
					}
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 59 * 7), startTime, thisStore, thisTime, entry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", -35 - -21), store, startTime));
				}
			}
		}
		// When nothing is found, storeIndex stays -1 and thisStore is null, but the delta still
		// reflects any time adjustment already applied.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, startTime, thisStore, storeIndex, startTime - thisTime);
		if (doAlignmentResolutionDebug || doDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 17 * 11), store.getStreamName(), startTime, alignedEntry));
		}
		return alignedEntry;
	}

	/**
	 * Logs the first and last recorded entries of channel 9 in the store's manifest, only when
	 * debug logging is on.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry begin = manifest.getFirstEntry();
			DvrManifestEntry end = manifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(114 + 122, ""), store.getStreamName(),
					begin.getIndex(), end.getIndex(), begin, end));
		}
	}

	private final void recalculateIfIndexMissing(long index)
	{
		DvrPlaylistAlignmentEntry entries[];
		boolean need = false;
		boolean hard = false;
		synchronized (this)
		{
			// The entries are copied under the lock so the checks below can run without holding
			// it.
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				// Only with two or more renditions: one rendition that has neither mapped nor
				// recorded the requested index is enough to start a soft rebuild.
				if ((index > entry.getLastPlaylistIndex()) && !entry.hasEntry(index))
				{
					need = true;
					break;
				}
			}
		}
		if (need)
			recalculateAlignment(hard);
	}

	/**
	 * A full rebuild takes priority; the soft check runs only when no full rebuild is needed.
	 */
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true /* hardReset */);
		else if (needsRecalculated())
			recalculateAlignment(false /* softReset */);
	}

	public abstract void recalculateAlignment(boolean full);

	/**
	 * Check for gaps in an alignment and position matching the gap
	 * 
	 * @return true if the mappings need to be recalculated. false otherwise
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry entries[] = null;

		boolean hadGap = false;
		boolean hadPacketTimeDiff = false;

		synchronized (this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

			if (entries.length <= 1)
				return false;
		}

		// The gap and large-delta flags add up across renditions, so a gap in one and a delta over
		// 500 in another together force a rebuild.
		for (int i = 0; i < entries.length; i++)
		{
			DvrPlaylistAlignmentEntry current = entries[i];

			if (current.endedOnGap())
				hadGap = true;

			long diff = current.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(diff) > 500)
				hadPacketTimeDiff = true;

			if (hadGap && hadPacketTimeDiff)
				return true;

			// Any two renditions whose deltas since the last alignment differ by more than 100
			// force a rebuild, e.g. 40 and 180 differ by 140.
			for (int j = i + 1; j < entries.length; j++)
			{
				DvrPlaylistAlignmentEntry nextEntry = entries[j];
				long nextDiff = nextEntry.getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(diff - nextDiff) > 100)
					return true;
			}

		}
		return false;
	}

	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry entries[] = null;
		synchronized (this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);

			if (entries.length <= 1)
				return false;
		}

		// A full rebuild is needed once any rendition's last aligned store index is no longer in
		// its manifest; a rendition whose manifest lookup throws is skipped.
		for (int i = 0; i < entries.length; i++)
		{
			DvrPlaylistAlignmentEntry current = entries[i];

			long baseIndex = current.getLastAlignmentStoreIndex();
			try
			{
				DvrChannelManifest manifest = current.getStore().getManifest().getManifestChannel(alignmentType);
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex((int) baseIndex);
				if (entry == null)
					return true;
			}
			catch (Exception e)
			{
				continue;
			}
		}
		return false;
	}

	/**
	 * Lower bitrates are reversed so the nearest lower rendition is tried first; higher bitrates
	 * are tried only if none of them has the index.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry foundAlign = null;
		List<DvrPlaylistAlignmentEntry> entriesSorted = getAlignmentsBefore(store);
		if (!entriesSorted.isEmpty())
		{
			Collections.reverse(entriesSorted);
			foundAlign = findEntryByIndex(index, entriesSorted);
		}
		if (foundAlign == null)
		{
			entriesSorted = getAlignmentsAfter(store);
			if (!entriesSorted.isEmpty())
				foundAlign = findEntryByIndex(index, entriesSorted);
		}
		return foundAlign;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry foundAlign = null;
		List<DvrPlaylistAlignmentEntry> entriesSorted = getAlignmentsBefore(store);
		if (!entriesSorted.isEmpty())
		{
			Collections.reverse(entriesSorted);
			foundAlign = findEntryByTime(time, entriesSorted);
		}
		if (foundAlign == null)
		{
			entriesSorted = getAlignmentsAfter(store);
			if (!entriesSorted.isEmpty())
				foundAlign = findEntryByTime(time, entriesSorted);
		}
		return foundAlign;
	}

	/**
	 * Returns the first alignment in list order that has an entry at the time, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long requestedTime, List<DvrPlaylistAlignmentEntry> entriesSorted)
	{
		DvrPlaylistAlignmentEntry result = null;
		for (DvrPlaylistAlignmentEntry align : entriesSorted)
		{
			if (align.hasEntryByTime(requestedTime))
			{
				result = align;
				break;
			}
		}
		return result;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long requestedIndex, List<DvrPlaylistAlignmentEntry> entriesSorted)
	{
		DvrPlaylistAlignmentEntry result = null;
		for (DvrPlaylistAlignmentEntry align : entriesSorted)
		{
			if (align.hasEntry(requestedIndex))
			{
				result = align;
				break;
			}
		}
		return result;
	}

	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the key set of orderedStores directly as a view, not a copy.
	 */
	public synchronized Set<Long> getBitRates()
	{
		Set<Long> rates = orderedStores.keySet();
		return rates;
	}

	/**
	 * headMap excludes the given bitrate: for rates 300, 800 and 1500, asking with 800 gives
	 * {300}, and with 1000 gives {300, 800}.
	 */
	public synchronized Set<Long> getLowerBitRates(Long bitrate)
	{
		Set<Long> rates = orderedStores.headMap(bitrate).keySet();
		TreeSet<Long> lower = new TreeSet<Long>();
		lower.addAll(rates);
		return lower;
	}

	public synchronized Set<Long> getHigherBitRates(Long bitrate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards: for rates 300, 800 and
		// 1500, asking with 800 gives {1500}.
		Set<Long> rates = orderedStores.tailMap(bitrate).keySet();
		TreeSet<Long> higher = new TreeSet<Long>();
		higher.addAll(rates);
		higher.remove(bitrate);
		return higher;
	}

	public synchronized IDvrStreamStore getStore(Long bitrate)
	{
		return orderedStores.get(bitrate);
	}

	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		DvrPlaylistAlignmentEntry align = sortedMap.get(bitrate);
		return align;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}

	public int getMinimumGapSize()
	{
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	/**
	 * Any store's time reset re-runs the highwater check; the other recording events do nothing.
	 */
	public void timeReset(IDvrStreamStore store, long sourceTime, long packetTime, TimeMapRecord timeMap)
	{
		recalculateHighwater();
	}

	public void recordingResumed(IDvrStreamStore store)
	{
	}

	public void recordingStarted(IDvrStreamStore store)
	{
	}

	public void recordingStopped(IDvrStreamStore store)
	{
	}

	public void recordingPaused(IDvrStreamStore store)
	{
	}

	public void recordingReset(IDvrStreamStore store)
	{
	}

}
