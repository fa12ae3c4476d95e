/*
 * Declares a manifest spanning several channels, each chosen by an int type. It offers per-type
 * entry queries like a single channel's, next-index counters for chunks, codecs, metadata and time
 * maps, codec and metadata lookup by DVR time, and byte serialization. getTimeMap supplies the
 * IDvrTimeMap that DvrTimeScaleUtils uses to convert playlist requests.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest source, boolean persist);
	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * purgeEntries takes the same DvrManifestEntryRangeGroup type that getEntriesToPurge returns
	 * for a time, and returns a list of entries.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeTarget);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time);

	/**
	 * getManifestChannel returns the concrete DvrChannelManifest type, the type DvrTimeMap wraps.
	 */
	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public long getDvrTime(int type);
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime);
	public long getClosestStartTime(int type, long startTime);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public byte[] serialize(boolean headerOnly);
	public void deserialize(byte[] data);
}
