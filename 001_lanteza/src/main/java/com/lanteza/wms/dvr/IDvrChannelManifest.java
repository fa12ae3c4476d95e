/*
 * Declares one channel's manifest: a list of entries that can be added, purged or removed, then
 * queried by index, time key or time range. It splits recorded from live entries and can be
 * written to or read from bytes. Most time queries come as a set of forms taking only a start
 * time, a start and end time, or a start time with an entry limit.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public void setContextStr(String contextStr);
	public void addToManifest(DvrManifestEntry entry);
	/**
	 * purge takes an index and remove takes a DvrManifestEntryRange; both return a list of
	 * entries.
	 */
	public List<DvrManifestEntry> purge(int index);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange purgeRange);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long timecode);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	/**
	 * DvrTimeMap.getRecordedEntryStartingBeforeTime passes inclEntry to this method unchanged.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclEntry);
	public List<DvrManifestEntry> getRecordedEntries(long startTime);
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long startTime);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public int getNumberLiveEntries(long startTime);
	public int getNumberLiveEntries(long startTime, long endTime);
	public int getNumberRecordedEntries(long startTime);
	public int getNumberRecordedEntries(long startTime, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int limit);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean inclLastEntry);
	/**
	 * Serialization writes either to a DataOutputStream or to a new byte array, and both forms
	 * take headerOnly. deserialize accepts either a byte array or a ByteBuffer.
	 */
	public void serialize(DataOutputStream outputStream, boolean headerOnly);
	public byte[] serialize(boolean headerOnly);
	public void deserialize(byte[] bytesValue);
	public void deserialize(ByteBuffer bytesValue);
	public long expandStartTime(long startTime);
	public long expandEndTime(long endTime);
}
