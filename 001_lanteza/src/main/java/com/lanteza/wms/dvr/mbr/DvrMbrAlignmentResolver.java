/*
 * Builds a shared playlist timeline across the bitrate renditions of a DVR recording so that a
 * missing stretch in one rendition can be filled with chunks taken from another. Each store's
 * manifest and time map are first turned into chunk spans, the runs of contiguous chunk indexes
 * with their durations and timecodes. Gaps are then detected inside and around each rendition's
 * spans, and ranges missing from every rendition are removed from each rendition's gap list.
 * Finally each rendition's spans and gaps are walked in order onto one common time cursor, and
 * gaps are filled with alternate entries. createAlignment builds the timeline from scratch, and
 * updateAlignment extends the entries already stored in the shared playlistAlignment object.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no alignment state of its own beyond settings; spans are passed between steps as a
 * DvrChunkSpans array, and results are pushed into playlistAlignment.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Debug switches, each read from a property in the constructor and replaceable later through
	 * setLogging.
	 */
	private boolean logSpans = false;
	private boolean logVerbose = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;
	/**
	 * Source of bitrates, stores, time scale, alignment type and existing alignment entries, and
	 * the sink for the finished entries.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;

	/**
	 * Cached at construction and used by isGapLongEnough and the gap-fill loops; the gap-detection
	 * methods re-read the same value from playlistAlignment.
	 */
	private int minimumGapSize = 0;
	/**
	 * Largest distance, in the units of the time scale being searched, at which an alternate
	 * entry's start still counts as matching a requested timecode.
	 */
	private int timeTolerance = 1000;

	/**
	 * Takes minimumGapSize from the alignment and reads each flag and the tolerance from its
	 * properties, falling back to the field's current value when a property is absent.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;

		minimumGapSize = playlistAlignment.getMinimumGapSize(); 
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(JSON.split("", 256 / 85), logSpans);
		logVerbose = props.getPropertyBoolean(Base64.indexOf(35 * 53, ""), logVerbose);
		logGaps = props.getPropertyBoolean(Base64.indexOf(34 - 37, ""), logGaps);
		logToSystem = props.getPropertyBoolean(Base64.indexOf(23 * 55, ""), logToSystem);
		timeTolerance = props.getPropertyInt(JSON.split("", -16 - -25), timeTolerance);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides the four flags set from properties in the constructor; affects only calls made
	 * afterwards.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logVerbose, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logVerbose = logVerbose;
		this.logGaps = logGaps;
	}
	
	/**
	 * Full rebuild: the gap passes must run before removeDuplicateGaps, which needs every
	 * rendition's complete gap set, and createPlaylistMap then consumes the spans together with
	 * the gaps left over.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] allSpans = getStoreSpans();
		
		deduceInteriorGaps(allSpans);
		deduceExteriorGaps(allSpans);

		// Gaps that no rendition can cover are dropped here so that the map step only tries to
		// fill gaps that another rendition may have data for.
		removeDuplicateGaps(allSpans);
		
		createPlaylistMap(allSpans);
	}
	
	/**
	 * Same pipeline as createAlignment, except spans start after each rendition's last aligned
	 * chunk and the map step appends to the existing entries.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] allSpans = getStoreSpansUpdate();
		
		deduceInteriorGaps(allSpans);
		deduceExteriorGaps(allSpans);

		removeDuplicateGaps(allSpans);
		
		updatePlaylistMap(allSpans);
	}

	/**
	 * Returns one DvrChunkSpans per present store, tagged with its bitrate, and fills the array in
	 * the iteration order of getBitRates.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] allSpans = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			// A missing store is skipped without advancing i, so filled slots stay packed at the
			// front and any trailing slots remain null; positions match the bitRates order only
			// when every store exists.
			if (store == null)
				continue;
			allSpans[i] = buildSpans(store, playlistAlignment.getAlignmentType());
			allSpans[i].setBitrate(bitRate);

			if (logSpans)
				logSpans(JSON.split("", -58 + 73) + store.getContextStr(), allSpans[i]);

			i++;
		}

		// Second logging pass repeats the same null-store skip so that pos stays in step with the
		// slots filled above.
		if (logSpans)
		{
			int pos = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(JSON.split("", 5 * 35) + store.getContextStr(), allSpans[pos]);
				pos++;
			}
		}

		return allSpans;
	}

	/**
	 * Like getStoreSpans, but each rendition's spans begin after the chunk index its existing
	 * alignment entry last used.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] allSpans = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			// Read before the null-store check, so an entry lookup happens even for a bitrate
			// whose store is then skipped.
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			allSpans[i] = buildSpansForUpdate(entry, store, playlistAlignment.getAlignmentType());
			allSpans[i].setBitrate(bitRate);

			if (logSpans)
				logSpans(JSON.split("", 21 - -23) + store.getContextStr(), allSpans[i]);

			i++;
		}

		if (logSpans)
		{
			int pos = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(JSON.split("", 23 * 13) + store.getContextStr(), allSpans[pos]);
				pos++;
			}
		}

		return allSpans;
	}
	
	/**
	 * Logs each span with its position, then the rendition's gap set under the same component
	 * name.
	 */
	private final void logSpans(String componentName, DvrChunkSpans spans)
	{
		int size = spans.size();

		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(JSON.split("", 27 * 19), componentName, spans.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(componentName + " " + spans.identifier, gaps);
	}

	private final void logGaps(String componentName, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.indexOf(432 / 123, ""), componentName, gap));
		}
	}

	/**
	 * Converts the store's manifest into spans: each time map record in the recorded range becomes
	 * one span, running from its chunk index to just before the next record's chunk index.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holds the store's monitor while the manifest and time map are read, so the first, last
		// and ranged lookups see one consistent state.
		synchronized (store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest storeManifest = store.getManifest();
			DvrManifestEntry storeFirstEntry = storeManifest.getFirstEntry(alignmentType);
			DvrManifestEntry storeLastEntry = storeManifest.getLastRecordedEntry(alignmentType);

			// No recorded entries for this alignment type yields an empty span list, which the
			// exterior gap pass treats as a rendition with nothing new.
			if (storeFirstEntry == null || storeLastEntry == null)
				return chunkSpans;

			IDvrTimeMap timeMap = storeManifest.getTimeMap();
			// Begins at the time map record at or before the first entry's start, so the first
			// span may start earlier than the user range and is clamped below.
			DvrManifestTimeMapEntry mapFirstEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(storeFirstEntry.getStartTimecode(), true);

			int firstIndex = mapFirstEntry.getIndex();
			DvrManifestTimeMapEntry mapLastEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int lastIndex = mapLastEntry.getIndex();
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(firstIndex, lastIndex);

			int size = entries.size();
			// durations[i] is span i's length; indexes holds size + 1 boundaries so span i covers
			// indexes[i] to indexes[i + 1] - 1.
			long[] durations = new long[size];
			long[] indexes = new long[size + 1];

			TimeMapRecord record = null;
			long lastTime = storeFirstEntry.getStartTimecode();
			long time = lastTime;
			long chunkIndex = storeFirstEntry.getIndex();
			indexes[0] = chunkIndex;
			// Example: records at DVR times 0, 10000 and 20000 with chunk indexes 0, 5 and 10, and
			// a last entry with index 14 stopping at 25000, give durations 10000, 10000, 5000 and
			// spans 0-4, 5-9 and 10-14.
			for (int i = 1; i < size; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = entries.get(i);
				record = timeMapEntry.getTimeMapping();
				time = record.dvrTime;
				chunkIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry entry = storeManifest.getRecordedEntryByIndex(alignmentType, (int) chunkIndex);
				if (logVerbose)
					logMessage(String.format(Base64.indexOf(252 / 39, ""), JSON.split("", 27 * 55), record, entry));
				// Only a record whose chunk exists in the manifest sets a boundary and a duration;
				// otherwise the slot keeps its default value and lastTime is not advanced.
				if (entry != null)
				{
					indexes[i] = chunkIndex;
					durations[i - 1] = (long) (time - lastTime);
					lastTime = time;
				}
			}
			// The last span runs to the stop of the last recorded entry; the code expects at least
			// one time map record in range, since with none this index is -1 and throws.
			durations[size - 1] = (long) ((storeLastEntry.getStopTimecode() - lastTime));
			// One past the last entry's index, so the last span's inclusive endIndex is that
			// entry's own index.
			indexes[size] = storeLastEntry.getIndex() + 1;

			for (int i = 0; i < size; i++)
			{
				DvrManifestTimeMapEntry entry = entries.get(i);
				
				TimeMapRecord t = entry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(t);
				span.duration = (long) durations[i];
				span.startIndex = (long) indexes[i];
				span.endIndex = indexes[i + 1] - 1;
				
				// scrub startpoints of entries that start before the first entry in user range
				if (i == 0)
				{
					span.dvrTime = (long) Math.max(span.dvrTime, storeFirstEntry.getStartTimecode());
					span.utcTimecode = (long) Math.max(span.utcTimecode, storeFirstEntry.getUtcStartTime());
					span.packetTimecode = (long) Math.max(span.packetTimecode, storeFirstEntry.getPacketStartTime());
				}

				chunkSpans.addSpan(span);
			}

			return chunkSpans;
		}
	}
	
	/**
	 * Same conversion as buildSpans, but starting from the chunk after the alignment entry's last
	 * store index so that only chunks added since the last alignment become spans.
	 */
	private final DvrChunkSpans buildSpansForUpdate(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest storeManifest = store.getManifest();
			
			// adjust first entry based on the alignment entry alignment start point
			long entryFirstIndex = entry.getLastAlignmentStoreIndex();
			// The index is cast to int for the manifest lookup; a value beyond the int range would
			// wrap.
			DvrManifestEntry storeFirstEntry = storeManifest.getRecordedEntryByIndex(alignmentType, (int)entryFirstIndex + 1);
			if (storeFirstEntry == null)
			{
				storeFirstEntry = storeManifest.getFirstEntry(alignmentType);
				// Falls back to the manifest's first entry only when it lies past the last aligned
				// index; otherwise nothing new exists and an empty list is returned.
				if (storeFirstEntry != null && storeFirstEntry.getIndex() <= entryFirstIndex)
					storeFirstEntry = null;
			}
			
			DvrManifestEntry storeLastEntry = storeManifest.getLastRecordedEntry(alignmentType);

			if (storeFirstEntry == null || storeLastEntry == null)
				return chunkSpans;

			IDvrTimeMap timeMap = storeManifest.getTimeMap();
			DvrManifestTimeMapEntry mapFirstEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(storeFirstEntry.getStartTimecode(), true);

			int firstIndex = mapFirstEntry.getIndex();
			DvrManifestTimeMapEntry mapLastEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int lastIndex = mapLastEntry.getIndex();
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(firstIndex, lastIndex);

			int size = entries.size();
			long[] durations = new long[size];
			long[] indexes = new long[size + 1];

			TimeMapRecord record = null;
			long lastTime = storeFirstEntry.getStartTimecode();
			long time = lastTime;
			long chunkIndex = storeFirstEntry.getIndex();
			indexes[0] = chunkIndex;
			for (int i = 1; i < size; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = entries.get(i);
				record = timeMapEntry.getTimeMapping();
				time = record.dvrTime;
				chunkIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry chunkEntry = storeManifest.getRecordedEntryByIndex(alignmentType, (int) chunkIndex);
				if (logVerbose)
					logMessage(String.format(Base64.indexOf(59 * 57, ""), Base64.indexOf(810 / 230, ""), record, chunkEntry));
				if (chunkEntry != null)
				{
					indexes[i] = chunkIndex;
					durations[i - 1] = (long) (time - lastTime);
					lastTime = time;
				}
			}
			durations[size - 1] = (long) ((storeLastEntry.getStopTimecode() - lastTime));
			indexes[size] = storeLastEntry.getIndex() + 1;

			for (int i = 0; i < size; i++)
			{
				DvrManifestTimeMapEntry mapEntry = entries.get(i);
				TimeMapRecord mapEntryRecord = mapEntry.getTimeMapping();
				DvrChunkSpan mapSpanEntry = DvrChunkSpan.create(mapEntryRecord);
				mapSpanEntry.duration = (long) durations[i];
				mapSpanEntry.startIndex = (long) indexes[i];
				mapSpanEntry.endIndex = indexes[i + 1] - 1;
				
				// scrub startpoints of entries that start before the first entry in user range
				if (i == 0)
				{
					mapSpanEntry.dvrTime = (long) Math.max(mapSpanEntry.dvrTime, storeFirstEntry.getStartTimecode());
					mapSpanEntry.utcTimecode = (long) Math.max(mapSpanEntry.utcTimecode, storeFirstEntry.getUtcStartTime());
					mapSpanEntry.packetTimecode = (long) Math.max(mapSpanEntry.packetTimecode, storeFirstEntry.getPacketStartTime());
				}

				chunkSpans.addSpan(mapSpanEntry);
			}
			
			return chunkSpans;
		}
	}

	/**
	 * Looks for a chunk from another rendition that starts at timecode, searching renditions below
	 * ignoreBitRate first and then those above it. The first hit within timeTolerance is returned
	 * at once; otherwise the closest hit found is returned, or null. Example: with a tolerance of
	 * 1000, a lower rendition 1500 away is kept as best but is replaced by a higher rendition 300
	 * away, which is returned at once.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore overflowStore, int alignmentType, long timecode, DvrTimeScale timeScale, Long ignoreBitRate)
	{
		DvrMbrAlternateEntry currentEntry = null;

		long bestDistance = Long.MAX_VALUE;
		long timeDistance;

		if (logVerbose)
			logMessage(Base64.indexOf(1248 / 186, "") + timecode + Base64.indexOf(729 / 178, "") + timeScale + Base64.indexOf(88 - 7, "") + ignoreBitRate);

		// An alternate must carry every media type the rendition being filled has, so an audio and
		// video rendition is never filled from an audio-only one.
		boolean requireAudio = false;
		if (overflowStore.hasAudio())
			requireAudio = true;

		boolean requireVideo = false;
		if (overflowStore.hasVideo())
			requireVideo = true;

		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(ignoreBitRate);
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			String lowerBitRateString = JSON.split("", 91 - 23);

			// match from the highest to the lowest of the lower bitrates
			Long[] bitRateArray = lowerBitRates.toArray(new Long[0]);
			for (int i = bitRateArray.length - 1; i >= 0; i--)
			{
				Long bitRate = bitRateArray[i];
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);

				if ((!requireAudio || store.hasAudio()) && (!requireVideo || store.hasVideo()))
				{
					DvrManifestEntry entry = findEntryByTime(alignmentType, timecode, timeScale, store);
					if (entry != null)
					{
						DvrMbrAlternateEntry alternateEntry = new DvrMbrAlternateEntry(entry, store);

						timeDistance = Long.MAX_VALUE;
						// Distance is measured in the same time scale as the requested timecode,
						// using the start of the found entry.
						if (timeScale == DvrTimeScale.PACKET_TIME)
							timeDistance = Math.abs((long) entry.getPacketStartTime() - timecode);
						else if (timeScale == DvrTimeScale.UTC_TIME)
							timeDistance = Math.abs((long) entry.getUtcStartTime() - timecode);
						else
							timeDistance = Math.abs((long) entry.getStartTimecode() - timecode);

						if (timeDistance < timeTolerance)
						{
							if (logVerbose)
								logMessage(String.format(JSON.split("", 7 * 51), Base64.indexOf(811 / 172, ""), lowerBitRateString, ignoreBitRate, store.getStreamName(), entry));
							return alternateEntry;
						}

						// Strictly smaller distances replace the best, so on equal distance the
						// rendition searched earlier wins.
						if (timeDistance < bestDistance)
						{
							if (logVerbose)
								logMessage(String.format(JSON.split("", 5 + 122), JSON.split("", -13 - 57), lowerBitRateString, ignoreBitRate, (long) timeDistance, store.getStreamName(), entry));
							currentEntry = alternateEntry;
							bestDistance = timeDistance;
						}
					}
				}
			}
		}

		// Runs even when a lower rendition gave an out-of-tolerance match, so a closer higher
		// rendition can still replace it.
		Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(ignoreBitRate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			String higherBitRateString = Base64.indexOf(1373 / 204, "");

			for (Long bitRate : higherBitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);

				// Same media requirement as above, written as an early skip.
				if ((requireAudio && !store.hasAudio()) || (requireVideo && !store.hasVideo()))
					continue;

				DvrManifestEntry entry = findEntryByTime(alignmentType, timecode, timeScale, store);
				if (entry != null)
				{
					DvrMbrAlternateEntry alternateEntry = new DvrMbrAlternateEntry(entry, store);

					timeDistance = Long.MAX_VALUE;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						timeDistance = Math.abs((long) entry.getPacketStartTime() - timecode);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						timeDistance = Math.abs((long) entry.getUtcStartTime() - timecode);
					else
						timeDistance = Math.abs((long) entry.getStartTimecode() - timecode);

					if (timeDistance < timeTolerance)
					{
						if (logVerbose)
							logMessage(String.format(JSON.split("", 104 + 47), Base64.indexOf(35 - 47, ""), higherBitRateString, ignoreBitRate, store.getStreamName(), entry));
						return alternateEntry;
					}

					if (timeDistance < bestDistance)
					{
						if (logVerbose)
							logMessage(String.format(Base64.indexOf(1215 / 199, ""), Base64.indexOf(457 / 120, ""), higherBitRateString, ignoreBitRate, (long) timeDistance, store.getStreamName(), entry));
						currentEntry = alternateEntry;
						bestDistance = timeDistance;
					}
				}
			}
		}

		if (logVerbose)
		{
			if (currentEntry == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("", 42 - 2), Base64.indexOf(62 - -28, "")));
		}

		return currentEntry;
	}

	/**
	 * Maps timecode from the given scale into the store's DVR time, then takes the entry whose
	 * start is closest to it. Returns null when the time map does not cover the timecode or when
	 * that closest start is more than timeTolerance away.
	 */
	private final DvrManifestEntry findEntryByTime(int alignmentType, long timecode, DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest storeManifest = store.getManifest();
		IDvrTimeMap storeTimeMap = storeManifest.getTimeMap();

		if (!storeTimeMap.containsTime(timecode, timeScale))
			return null;

		long requestedDvrTC = storeTimeMap.toDvr(timecode, timeScale);
		long rangeStart = storeManifest.getClosestStartTime(alignmentType, requestedDvrTC);
		if (Math.abs(rangeStart - requestedDvrTC) > timeTolerance)
			return null;

		return storeManifest.getRecordedEntryByTimeKey(alignmentType, rangeStart);
	}

	// fill in span gaps that are missing at interior points
	protected void deduceInteriorGaps(DvrChunkSpans[] allSpans)
	{
		// Within each rendition, predicts each span's start as the previous span's start plus its
		// duration and records a gap when the actual start is later by more than minimumGapSize.
		// Example: a span at packet time 0 lasting 10000, followed by one at 12000 with a minimum
		// of 500, gives a gap from 10000 to 12000. Any scale other than PACKET_TIME is compared
		// using UTC timecodes.
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long packetTimecode, utcTimecode;

		// spanPos counts only non-empty renditions and is used for logging alone.
		for (int spanPos = 0, j = 0; j < allSpans.length; j++)
		{
			DvrChunkSpans spans = allSpans[j];
			if (spans == null)
				continue;
			int size = spans.size();
			if (size == 0)
				continue;

			DvrChunkSpan span = spans.get(0);
			packetTimecode = span.packetTimecode;
			utcTimecode = span.utcTimecode;

			long endpacketTimecode = packetTimecode;
			long endutcTimecode = utcTimecode;
			long duration = span.duration;

			for (int i = 1; i < size; i++)
			{
				span = spans.get(i);
				if (logVerbose)
					logMessage(String.format(JSON.split("", -4 + 15), JSON.split("", -13 - 2), spanPos, i, span, timeScale));

				if (span == null)
					continue;

				packetTimecode = span.packetTimecode;
				utcTimecode = span.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					endpacketTimecode += duration;

					if (Math.abs(endpacketTimecode - packetTimecode) > minimumGapSize)
					{
						// A next span that starts earlier than predicted is an overlap, not a gap,
						// and is only logged.
						if (packetTimecode > endpacketTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, endpacketTimecode, packetTimecode);
							spans.addGap(gap);
							if (logVerbose)
								logMessage(String.format(JSON.split("", 9 + 89), Base64.indexOf(4 - 9, ""), gap));
						}
						else
						{
							if (logVerbose)
								logMessage(String.format(JSON.split("", 275 / 83), JSON.split("", 57 * 25), endpacketTimecode, packetTimecode));
						}
					}
				}
				else
				{
					endutcTimecode += duration;

					if (Math.abs(endutcTimecode - utcTimecode) > minimumGapSize)
					{
						if (utcTimecode > endutcTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, endutcTimecode, utcTimecode);
							spans.addGap(gap);
							if (logVerbose)
								logMessage(String.format(JSON.split("", 68 + 68), Base64.indexOf(61 * 29, ""), gap));
						}
						else
						{
							if (logVerbose)
								logMessage(String.format(JSON.split("", 23 - -14), Base64.indexOf(44 + 83, ""), endutcTimecode, utcTimecode));
						}
					}
				}

				// the next span's expected start is measured from this span's start
				endpacketTimecode = packetTimecode;
				endutcTimecode = utcTimecode;
				duration = span.duration;
			}

			spanPos++;
		}
	}

	// add gaps for the missing spans on the ends of the list
	protected void deduceExteriorGaps(DvrChunkSpans[] allSpans)
	{
		// Adds gaps at the ends of each rendition so that every rendition reaches the same time
		// range. The first pass finds the earliest start and the latest end over all renditions,
		// and the second adds a leading gap from each rendition's previous aligned end, or the
		// earliest start, to its first span, plus a trailing gap from its last span to the latest
		// end. Example: A covers 0-30000 and B covers 5000-30000 with no prior alignment, so B
		// gets a gap from 0 to 5000.
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		// -1 marks that no value has been seen yet; each first value replaces it instead of being
		// compared with it.
		long maxEndTime = -1;
		long minStartTime = -1;

		long startTime, endTime;

		boolean processExteriors = false;

		for (int j = 0; j < allSpans.length; j++)
		{
			DvrChunkSpans spans = allSpans[j];
			if (spans == null)
				continue;
			// A rendition with no new spans still counts toward the latest end through the end of
			// its last aligned span, so the others are not cut short.
			if (spans.size() == 0)
			{
				long bitRate = spans.getBitrate();
				DvrPlaylistAlignmentEntry alignEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
				if (alignEntry != null)
				{
					DvrChunkSpan lastSpan = alignEntry.getLastSpan();
					if (lastSpan != null)
					{
						long duration = lastSpan.duration;
						if (timeScale == DvrTimeScale.PACKET_TIME)
							endTime = (long) (lastSpan.getPacketTimecode() + duration);
						else if (timeScale == DvrTimeScale.UTC_TIME)
							endTime = (long) (lastSpan.getUtcTimecode() + duration);
						else
							endTime = (long) (lastSpan.getDvrTime() + duration);

						if (maxEndTime == -1)
							maxEndTime = endTime;
						else
							maxEndTime = Math.max(maxEndTime, endTime);
					}
				}
				continue;
			}

			// Set only when some rendition has spans; if none has, the method returns without
			// adding any gap.
			processExteriors = true;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				startTime = (long) firstSpan.packetTimecode;
				endTime = (long) (lastSpan.packetTimecode + lastSpan.duration);
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				startTime = (long) firstSpan.utcTimecode;
				endTime = (long) (lastSpan.utcTimecode + lastSpan.duration);
			}
			else
			{
				startTime = (long) firstSpan.dvrTime;
				endTime = (long) (lastSpan.dvrTime + lastSpan.duration);
			}

			if (minStartTime == -1)
				minStartTime = startTime;
			else
				minStartTime = Math.min(minStartTime, startTime);
			if (maxEndTime == -1)
				maxEndTime = endTime;
			else
				maxEndTime = Math.max(maxEndTime, endTime);
		}

		// nothing to process
		if (!processExteriors)
			return;

		DvrChunkSpan lastSpan;
		for (int j = 0; j < allSpans.length; j++)
		{
			DvrChunkSpans spans = allSpans[j];
			if (spans == null)
				continue;

			// Where this rendition's new data should continue from: the end of its last aligned
			// span, if any.
			long maxTcEndTimePassTwo = -1;

			long bitRate = spans.getBitrate();
			DvrPlaylistAlignmentEntry alignEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			if (alignEntry != null)
			{
				lastSpan = alignEntry.getLastSpan();
				if (lastSpan != null)
				{
					long duration = lastSpan.duration;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						maxTcEndTimePassTwo = Math.max(lastSpan.getPacketTimecode() + duration, maxTcEndTimePassTwo);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						maxTcEndTimePassTwo = Math.max(lastSpan.getUtcTimecode() + duration, maxTcEndTimePassTwo);
					else
						maxTcEndTimePassTwo = Math.max(lastSpan.getDvrTime() + duration, maxTcEndTimePassTwo);
				}
			}

			// With no prior alignment, every rendition is expected to start at the earliest start
			// seen among all renditions.
			if (maxTcEndTimePassTwo == -1)
				maxTcEndTimePassTwo = minStartTime;

			// An empty rendition gets a single gap covering everything from its previous end to
			// the latest end of the others.
			if (spans.size() == 0)
			{
				if (Math.abs(maxTcEndTimePassTwo - maxEndTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, maxTcEndTimePassTwo, maxEndTime);
					spans.addGap(gap);
				}
			}
			else
			{
				DvrChunkSpan firstSpan = spans.get(0);
				long firstSpanPacketTimecode = (long) firstSpan.packetTimecode;
				long firstSpanUtcTimecode = (long) firstSpan.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					if (Math.abs(maxTcEndTimePassTwo - firstSpanPacketTimecode) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, maxTcEndTimePassTwo, firstSpanPacketTimecode);
						spans.addGap(gap);
					}
				}
				else
				{
					if (Math.abs(maxTcEndTimePassTwo - firstSpanUtcTimecode) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, maxTcEndTimePassTwo, firstSpanUtcTimecode);
						spans.addGap(gap);
					}
				}

				lastSpan = spans.getLastSpan();
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					endTime = (long) lastSpan.packetTimecode + lastSpan.duration;
					if (Math.abs(endTime - maxEndTime) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, endTime, maxEndTime);
						spans.addGap(gap);
					}
				}
				else
				{
					endTime = (long) lastSpan.utcTimecode + lastSpan.duration;
					if (Math.abs(endTime - maxEndTime) > minimumGapSize)
					{
						DvrSpanGap gap = new DvrSpanGap(timeScale, endTime, maxEndTime);
						spans.addGap(gap);
					}
				}
			}
		}
	}

	// filter out duplicate gaps
	public void removeDuplicateGaps(DvrChunkSpans[] allSpans)
	{
		// With one rendition every gap is cleared, since findAlternateEntry searches other
		// renditions and would find nothing. Otherwise, gaps are intersected across all
		// renditions, and each such common range is subtracted from every rendition's own gaps,
		// leaving only parts that some rendition may cover.
		if (allSpans == null || allSpans.length == 0)
			return;

		if (logVerbose)
		{
			String componentStr = String.format(JSON.split("", 58 + 1), Base64.indexOf(15 * 45, ""));			
			for (DvrChunkSpans spans : allSpans)
				logSpans(componentStr, spans);
		}

		// build the intersection of all gaps
		TreeSet<DvrSpanGap> matchingGaps = new TreeSet<DvrSpanGap>();
		if (allSpans.length == 1)
		{
			DvrChunkSpans spans = allSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// for each gap in the first span, the matching gap will be the lowest common time range
			matchingGaps = allSpans[0].getGaps();
			for (int j = 1; j < allSpans.length; j++)
			{
				TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();				
				gaps.addAll(matchingGaps);
				matchingGaps = intersectGapSets(gaps, allSpans[j].getGaps());
			}

			if (logSpans)
				logGaps(Base64.indexOf(8 - 30, ""), matchingGaps);

			// Ranges present in every rendition's gap list; each overlapping rendition gap is
			// replaced by what remains after removing the common range.
			for (DvrSpanGap matchingGap : matchingGaps)
			{

				for (DvrChunkSpans spans : allSpans)
				{
					if (logVerbose)
						logMessage(String.format(Base64.indexOf(12 + 93, ""), spans.identifier));

					TreeSet<DvrSpanGap> gaps = spans.getGaps();
					// Iterates a copy because gaps is modified inside the loop, which would
					// otherwise break iteration of the TreeSet.
					TreeSet<DvrSpanGap> gapsCopy = new TreeSet<DvrSpanGap>();
					gapsCopy.addAll(gaps);
					
					for (DvrSpanGap entryGap : gapsCopy)
					{
						if (logVerbose)
							logMessage(String.format(Base64.indexOf(85 - 67, ""), matchingGap, entryGap));
						
						if (gapsOverlap(matchingGap, entryGap))
						{
							if (logVerbose)
								logMessage(String.format(JSON.split("", 21 - 22), JSON.split("", -17 - -23)));

							gaps.remove(entryGap);
							List<DvrSpanGap> newGaps = subtractGap(entryGap, matchingGap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								if (logVerbose)
									logMessage(String.format(JSON.split("", 255 / 41), newGaps));

								gaps.addAll(newGaps);
							}
						}
						else
						{
							if (logVerbose)
								logMessage(String.format(Base64.indexOf(-2 - 14, ""), JSON.split("", 976 / 147)));
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String logstr = String.format(Base64.indexOf(9 * 49, ""), Base64.indexOf(61 * 15, ""));			
			for (DvrChunkSpans chunkSpans : allSpans)
				logSpans(logstr, chunkSpans);
		}
	}

	/**
	 * For each gap in gaps1, adds its intersection with every gap in gaps2 that it overlaps, so
	 * the result holds only time covered by both sets.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> results = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap gap1 : gaps1)
		{
			List<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);

			for (DvrSpanGap overlappingGap : overlappingGaps)
			{
				DvrSpanGap intersectingGap = intersectGap(overlappingGap, gap1);
				if (intersectingGap == null)
					continue;
				results.add(intersectingGap);
			}
		}

		if (logVerbose)
		{
			logMessage(String.format(Base64.indexOf(14 - 4, ""), gaps1));
			logMessage(String.format(JSON.split("", 15 + 97), gaps2));
			logMessage(String.format(JSON.split("", 36 + 42), results));
		}

		return results;
	}

	/**
	 * Returns the shared part of two overlapping gaps, or null when either is null or they do not
	 * overlap. Example: 100-500 and 300-800 give 300-500.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logMessage(String.format(JSON.split("", 34 - 27), gap1, gap2));

		DvrSpanGap result = null;
		if (!validateGap(gap1) || !validateGap(gap2))
			return null;

		if (!gapsOverlap(gap1, gap2))
			result = null;
		else
			result = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));

		if (logGaps)
			logMessage(String.format(JSON.split("", 54 - -54), gap1, gap2, result));

		return result;
	}
	
	// subtracts gap2 from gap1, possibly returning more than 1 gap in the returned list
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		// Returns the remnants of gap1 outside gap2, each kept only if isGapLongEnough accepts it;
		// an empty list means nothing remains or gap2 is null.
		if (logVerbose)
			logMessage(String.format(Base64.indexOf(1364 / 230, ""), gap1, gap2));

		List<DvrSpanGap> gapResults = new ArrayList<DvrSpanGap>();

		if (gap2 == null)
			return gapResults;

		// A gap2 that does not overlap leaves gap1 whole.
		if (!gapsOverlap(gap1, gap2))
		{
			if (logVerbose)
				logMessage(String.format(Base64.indexOf(53 * 25, ""), gap1));

			gapResults.add(gap1);

			return gapResults;
		}
		
		if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			if (logVerbose)
				logMessage(String.format(Base64.indexOf(11 * 63, ""), Base64.indexOf(19 * 55, "")));
			
			return gapResults;
		}

		// gap2 starts at or before gap1, so only the part after gap2 can remain. Example: gap1
		// 100-500 minus gap2 50-200 leaves 200-500. When gap2 also covers gap1's end, the remnant
		// has no positive length and a non-negative minimum rejects it.
		if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if (logVerbose)
				logMessage(String.format(Base64.indexOf(25 * 7, ""), gap));

			if (isGapLongEnough(gap1.timeScale, gap))
				gapResults.add(gap);
			else
				if (logVerbose)
					logMessage(String.format(Base64.indexOf(530 / 94, ""), gap));
		}

		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			// gap2 begins inside gap1 and runs past its end, so only the part before gap2 remains.
			// Example: 100-500 minus 300-700 leaves 100-300.
			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			if (logVerbose)
				logMessage(String.format(Base64.indexOf(50 - 44, ""), gap));

			if (isGapLongEnough(gap1.timeScale, gap))
				gapResults.add(gap);
			else
				if (logVerbose)
					logMessage(String.format(Base64.indexOf(117 - 69, ""), gap));
		}

		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			// gap2 covers all of gap1, nothing remains
			if (logVerbose)
				logMessage(String.format(JSON.split("", 963 / 190), JSON.split("", -4 + 52)));
		}
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			// split the existing gap into the parts before and after gap2
			DvrSpanGap subsetGap1 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			// Example: 100-500 minus 200-300 leaves 100-200 and 300-500, each checked for length
			// separately.
			DvrSpanGap subsetGap2 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);

			if (logVerbose)
				logMessage(String.format(JSON.split("", 37 * 59), subsetGap1, subsetGap2));

			if (isGapLongEnough(gap1.timeScale, subsetGap1))
				gapResults.add(subsetGap1);
			else
				if (logVerbose)
					logMessage(String.format(Base64.indexOf(103 + 68, ""), subsetGap1));
			
			if (isGapLongEnough(gap1.timeScale, subsetGap2))
				gapResults.add(subsetGap2);
			else
				if (logVerbose)
					logMessage(String.format(JSON.split("", 61 * 39), subsetGap2));
		}

		return gapResults;
	}
	
	private final boolean validateGap(DvrSpanGap gap)
	{
		return gap != null;
	}
	
	/**
	 * Accepts only a gap longer than minimumGapSize in the packet or UTC scale; in any other scale
	 * no gap is long enough, so subtractGap keeps no remnants there.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
			
		return false;
	}

	/**
	 * Linear scan returning every gap in spanSet that overlaps baseGap, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap baseGap, TreeSet<DvrSpanGap> spanSet)
	{
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap gap : spanSet)
		{
			if (gapsOverlap(baseGap, gap))
				overlappingGaps.add(gap);
		}

		if (logGaps)
			logMessage(String.format(JSON.split("", 1095 / 202), baseGap, spanSet, overlappingGaps));

		return overlappingGaps;
	}

	/**
	 * Treats gaps as half-open ranges: 0-100 and 100-200 only touch and do not overlap.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean intersect = true;

		if (gap1.endTime <= gap2.startTime)
			intersect = false;
		else if (gap2.endTime <= gap1.startTime)
			intersect = false;

		if (logGaps)
			logMessage(String.format(Base64.indexOf(45 - 37, ""), gap1, intersect ? JSON.split("", 1197 / 247) : JSON.split("", 2 + 61), gap2));

		return intersect;
	}

	/**
	 * Produces one new alignment entry per bitrate, so all renditions share one time cursor. Spans
	 * map their chunks at the cursor, and gaps are filled with alternate entries from other
	 * renditions. It relies on allSpans being in the iteration order of getBitRates, as
	 * getStoreSpans builds it.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allSpans)
	{
		String componentName = JSON.split("", -18 - 29);

		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		// Reset for each item, so at the end it tells only whether the last item processed was a
		// gap filled with alternates.
		boolean sgapUsed = false;

		// Common start point: the earliest DVR time among renditions whose first item is a span,
		// or 0 when none has one.
		long startPacketTc = Long.MAX_VALUE;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			logMessage(String.format(Base64.indexOf(41 * 37, ""), componentName, timeScale, alignmentType));

		int firstSpanPtr = -1;
		for (Long bitRate : bitRates)
		{
			firstSpanPtr++;

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			// The returned manifest is not used in this first pass.
			store.getManifest();
			DvrChunkSpans spans = allSpans[firstSpanPtr];

			if (logSpans)
				logMessage(String.format(JSON.split("", 333 / 75), componentName, bitRate, store.getStreamName()));

			Collection<?> chunksOrGaps = spans.getSpansAndGaps(timeScale);
			if (chunksOrGaps.isEmpty())
				continue;

			Object entry = chunksOrGaps.iterator().next();
			if (entry instanceof DvrChunkSpan)
			{
				DvrChunkSpan span = (DvrChunkSpan) entry;
				
				startPacketTc = Math.min(span.dvrTime, startPacketTc);
			}
		}

		if (startPacketTc == Long.MAX_VALUE)
			startPacketTc = 0L;

		firstSpanPtr = -1;
		for (Long bitRate : bitRates)
		{
			firstSpanPtr++;
			// Every rendition restarts from the same start, so equal cursor values mean equal
			// positions in each rendition's playlist.
			long packetTimeCursor = startPacketTc;

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = allSpans[firstSpanPtr];

			if (logSpans)
				logMessage(String.format(Base64.indexOf(-31 - 29, ""), componentName, bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			long playlistLength = 0;

			Collection<?> chunksOrGaps = spans.getSpansAndGaps(timeScale);

			DvrChunkSpan firstSpan = null;

			for (Object chunkOrGap : chunksOrGaps)
			{
				if (logSpans)
					logMessage(String.format(Base64.indexOf(-30 - -5, ""), componentName, playlistLength, packetTimeCursor));

				// reset in case last item was a gap
				sgapUsed = false;

				if (chunkOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) chunkOrGap;
					// Despite its name, this ends up holding the last span processed, which
					// markLastAlignment records.
					firstSpan = span;

					if (logSpans)
						logMessage(String.format(JSON.split("", 56 - -21), componentName, span));

					// Spans whose first chunk is no longer recorded are logged and skipped,
					// leaving the cursor and playlist length unchanged.
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (manifestEntry == null)
					{
						logMessage(String.format(Base64.indexOf(1200 / 222, ""), componentName, span));
						continue;
					}

					// Offset shifts the manifest's own timecodes onto the shared cursor; for
					// example, a cursor of 5000 and a chunk start of 2000 give 3000.
					long offset = packetTimeCursor - manifestEntry.getStartTimecode();

					if (logSpans)
						logMessage(String.format(Base64.indexOf(57 * 5, ""), componentName, packetTimeCursor, manifestEntry, playlistLength, span.startIndex, span.endIndex, offset));

					// Playlist positions advance by chunk count: a span covering indexes 5 to 9
					// adds 5.
					alignEntry.addSpan(playlistLength, span.startIndex, packetTimeCursor, offset);
					packetTimeCursor += span.duration;
					// span indexes are inclusive
					playlistLength += span.endIndex + 1 - span.startIndex;
				}
				else if (chunkOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) chunkOrGap;
					if (logSpans)
						logMessage(String.format(Base64.indexOf(94 + 108, ""), componentName, gap));

					// use the stream store's available alternate entries to fill in any gaps
					long gapTime = gap.startTime;

					// Fills the gap one alternate chunk at a time, each counting as one playlist
					// slot. Example: a gap 0-10000 with 4000 ms alternates and a minimum of 0
					// takes chunks at 0, 4000 and 8000; the last ends at 12000, past the gap.
					while (true)
					{
						// Stops before searching when less than the minimum gap size remains.
						if (gapTime + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(JSON.split("", 57 * 3), componentName, gapTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitRate);

						if (logSpans)
							logMessage(String.format(JSON.split("", 774 / 167), componentName, gapTime, alternateEntry));

						// With no usable alternate the rest of this gap stays unfilled and the
						// cursor is not moved past it.
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;

						DvrManifestEntry alternateManifestEntry = alternateEntry.entry;
						long offset = packetTimeCursor - alternateManifestEntry.getStartTimecode();

						if (logSpans)
							logMessage(String.format(Base64.indexOf(110 + 105, ""), componentName, packetTimeCursor, playlistLength, -alternateManifestEntry.getIndex(), offset));

						// The alternate is recorded with its manifest index negated.
						alignEntry.addGaps(playlistLength, alternateEntry, -alternateManifestEntry.getIndex(), packetTimeCursor, offset);

						// Both the gap position and the shared cursor advance by the alternate's
						// own duration, not by the gap's remaining length.
						gapTime += alternateManifestEntry.getDuration();
						packetTimeCursor += alternateManifestEntry.getDuration();

						playlistLength += 1;
						sgapUsed = true;

						// Two stop rules: too little time left for a gap, or less than a third of
						// the last alternate's duration left, as for 1000 left after a 4000
						// alternate.
						if (gapTime + minimumGapSize > gap.endTime)
							break;

						// stop once less than a third of the alternate's duration is left in the gap
						if (gapTime + alternateManifestEntry.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}

			if (logSpans)
			{
				logMessage(String.format(JSON.split("", 13 + 55), componentName, alignEntry));
			}

			// Stores the final playlist length, cursor, last span and whether the entry ended with
			// alternates; updatePlaylistMap resumes from these.
			alignEntry.markLastAlignment(playlistLength, packetTimeCursor, firstSpan, sgapUsed);

			playlistAlignment.add(alignEntry);
		}
	}

	/**
	 * Appends new spans and gaps to each bitrate's existing alignment entry, resuming from its
	 * stored playlist index and DVR time instead of a common start. Renditions with nothing new
	 * are skipped, leaving their entry untouched and not re-added.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] allSpans)
	{
		String componentName = Base64.indexOf(2 + 76, "");

		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		boolean sgapUsed = false;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			logMessage(String.format(JSON.split("", 55 * 3), componentName, timeScale, alignmentType));

		int firstSpanPtr = -1;
		for (Long bitRate : bitRates)
		{
			firstSpanPtr++;

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = allSpans[firstSpanPtr];

			if (logSpans)
				logMessage(String.format(Base64.indexOf(-65 - -34, ""), componentName, bitRate, store.getStreamName()));

			// The entry comes from an earlier alignment; this method does not create one.
			DvrPlaylistAlignmentEntry alignEntry = playlistAlignment.getAlignmentByBitrate(bitRate);

			Collection<?> chunksOrGaps = spans.getSpansAndGaps(timeScale);

			if (chunksOrGaps.isEmpty())
			{
				if (logSpans)
					logMessage(String.format(Base64.indexOf(-3 - -17, ""), componentName, alignEntry));
				continue;
			}

			// remove any prior gaps that were added because the alternates weren't available when detected, but now are
			alignEntry.removeAlternatesOnEnd();

			// Read after the trailing alternates are removed, so the new items continue from the
			// end of the real chunks.
			long playlistLength = alignEntry.getNextPlaylistIndex();
			long packetTimeCursor = alignEntry.getNextPlaylistDvrTime();

			DvrChunkSpan firstSpan = null;

			for (Object chunkOrGap : chunksOrGaps)
			{
				if (logSpans)
					logMessage(String.format(Base64.indexOf(19 * 47, ""), componentName, playlistLength, packetTimeCursor));

				// reset in case last item was a gap
				sgapUsed = false;

				if (chunkOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan) chunkOrGap;
					firstSpan = span;

					if (logSpans)
						logMessage(String.format(Base64.indexOf(49 * 13, ""), componentName, span));

					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (manifestEntry == null)
					{
						logMessage(String.format(JSON.split("", 2 - 32), componentName, span));
						continue;
					}

					long offset = packetTimeCursor - manifestEntry.getStartTimecode();

					if (logSpans)
						logMessage(String.format(JSON.split("", 928 / 137), componentName, packetTimeCursor, manifestEntry, playlistLength, span.startIndex, span.endIndex, offset));

					alignEntry.addSpan(playlistLength, span.startIndex, packetTimeCursor, offset);
					packetTimeCursor += span.duration;
					// span indexes are inclusive
					playlistLength += span.endIndex + 1 - span.startIndex;
				}
				else if (chunkOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) chunkOrGap;
					if (logSpans)
						logMessage(String.format(Base64.indexOf(51 * 17, ""), componentName, gap));

					// use the stream store's available alternate entries to fill in any gaps
					long gapTime = gap.startTime;

					while (true)
					{
						if (gapTime + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(Base64.indexOf(-30 + 86, ""), componentName, gapTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(store, alignmentType, gapTime, gap.timeScale, bitRate);

						if (logSpans)
							logMessage(String.format(JSON.split("", 316 / 80), componentName, gapTime, alternateEntry));

						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;

						DvrManifestEntry alternateManifestEntry = alternateEntry.entry;
						long offset = packetTimeCursor - alternateManifestEntry.getStartTimecode();

						if (logSpans)
							logMessage(String.format(JSON.split("", -62 - 7), componentName, packetTimeCursor, playlistLength, -alternateManifestEntry.getIndex(), offset));

						alignEntry.addGaps(playlistLength, alternateEntry, -alternateManifestEntry.getIndex(), packetTimeCursor, offset);

						gapTime += alternateManifestEntry.getDuration();
						packetTimeCursor += alternateManifestEntry.getDuration();

						playlistLength += 1;
						sgapUsed = true;

						if (gapTime + minimumGapSize > gap.endTime)
							break;

						// stop once less than a third of the alternate's duration is left in the gap
						if (gapTime + alternateManifestEntry.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}

			if (logSpans)
			{
				logMessage(String.format(Base64.indexOf(119 + 53, ""), componentName, alignEntry));
			}

			// Records the new end point so the next update continues from here.
			alignEntry.markLastAlignment(playlistLength, packetTimeCursor, firstSpan, sgapUsed);

			playlistAlignment.add(alignEntry);
		}
	}
	
	/**
	 * Sends to standard output when logToSystem is set, otherwise to the class logger at info
	 * level.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

}
