/*
 * Declares conversion of timecodes into DVR time plus access to time map entries; DvrTimeMap
 * implements it and DvrTimeScaleUtils calls its toDvr.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclEntry);
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
}
