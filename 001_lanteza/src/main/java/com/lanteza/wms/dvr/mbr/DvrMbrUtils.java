/*
 * Decides which time scale lines up the stores of several bitrates. Each store's recorded time map
 * entries are checked for packet times that never go backwards. If any store fails that check, UTC
 * time is chosen for all of them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	// true when the packet times of the store's time map only move forward (no timecode reset of the source)
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest or entry list counts as increasing, so it never forces UTC
		// time.
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;
		List<DvrManifestEntry> entries = manifest.getRecordedEntries(998);
		if (entries == null)
			return true;
		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : entries)
		{
			// Only time map entries are checked; other entry kinds are skipped.
			if (!(entry instanceof DvrManifestTimeMapEntry))
				continue;
			TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			// Takes the mapping's packet timecode, or the entry's packet start time when the entry
			// has no mapping.
			long packetTime = rec != null ? rec.packetTimecode : entry.getPacketStartTime();
			// Equal neighbours still pass. Example: 0, 500, 500, 1000 is increasing, but 0, 500,
			// 200 fails at 200.
			if (packetTime < lastPacketTime)
				return false;
			lastPacketTime = packetTime;
		}
		return true;
	}

	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// Packet time by default; a null list or null stores keep it.
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		if (stores == null)
			return timeScale;
		for (IDvrStreamStore store : stores)
		{
			// The loop does not stop at the first failing store, but the result is the same: one
			// failure is enough for UTC time.
			if (store != null && !arePacketTimesIncreasing(store))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}
}
