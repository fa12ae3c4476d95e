/*
 * Converts packet or UTC timecodes to DVR time through the time mappings in one channel manifest,
 * and passes entry queries through to that channel. Each conversion rebuilds the mapping list from
 * the channel's recorded entries. When lookup finds no span holding the result, toDvr extrapolates
 * from the first mapping.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

/**
 * The time map of a manifest: its time map entries (channel 998) used to turn packet or UTC times into DVR time.
 */
public class DvrTimeMap implements IDvrTimeMap
{
	private DvrChannelManifest channel;

	public DvrTimeMap(DvrChannelManifest channel)
	{
		this.channel = channel;
	}

	private final long recordTime(TimeMapRecord rec, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return rec.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return rec.utcTimecode;
		return rec.dvrTime;
	}

	private final List<TimeMapRecord> getRecords()
	{
		List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		for (DvrManifestEntry entry : channel.getRecordedEntries())
		{
			if (entry instanceof DvrManifestTimeMapEntry && ((DvrManifestTimeMapEntry)entry).getTimeMapping() != null)
				records.add(((DvrManifestTimeMapEntry)entry).getTimeMapping());
		}
		return records;
	}

	// the DVR time of timecode, from the latest mapping whose segment holds it; -1 when none does
	private final long lookup(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		// DVR-scale or null-scale timecodes pass through unchanged, so containsTime then only
		// tests the sign.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return timecode;
		List<TimeMapRecord> records = getRecords();
		for (int i = records.size() - 1; i >= 0; i--)
		{
			TimeMapRecord rec = records.get(i);
			// Example: mappings A (dvr 0, packet 1000) and B (dvr 5000, packet 20000). Packet 3000
			// gives -12000 from B, which is rejected, then 2000 from A, which is below B's start
			// and so returned. Packet 9000 gives 8000 from A, past B's start, so the result is -1.
			// The last mapping has no upper bound.
			long dvr = rec.dvrTime + (timecode - recordTime(rec, timeScale));
			if (dvr < rec.dvrTime)
				continue;
			if (i + 1 < records.size() && dvr >= records.get(i + 1).dvrTime)
				continue;
			return dvr;
		}
		return -1;
	}

	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		return lookup(timecode, timeScale) >= 0;
	}

	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale)
	{
		long dvr = lookup(timecode, timeScale);
		if (dvr >= 0)
			return dvr;
		// before the first mapping: map through the first record
		List<TimeMapRecord> records = getRecords();
		// Times in a gap land here too: packet 9000 from the example above becomes 0 + (9000 -
		// 1000) = 8000. With no mappings the timecode is returned unchanged.
		if (records.isEmpty())
			return timecode;
		TimeMapRecord rec = records.get(0);
		return rec.dvrTime + (timecode - recordTime(rec, timeScale));
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		return channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclEntry)
	{
		return channel.getRecordedEntryStartingBeforeTime(startTime, inclEntry);
	}

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestTimeMapEntry> ret = new ArrayList<DvrManifestTimeMapEntry>();
		List<DvrManifestEntry> entries = channel.getRecordedEntriesInRange(startIndex, endIndex);
		if (entries != null)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry instanceof DvrManifestTimeMapEntry)
					ret.add((DvrManifestTimeMapEntry)entry);
			}
		}
		return ret;
	}
}
