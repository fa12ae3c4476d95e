/*
 * Construction builds a fresh channel manifest for each type in CHANNEL_TYPES and wraps the 998
 * channel in the time map. Entries come in through addToManifest, importManifest or deserialize,
 * and all three go through addEntries. For each entry, addEntries picks the channel by type and
 * raises the matching next index to one past the highest index seen; when asked to and a persister
 * is set, it then hands the batch to the persister. Reads go to the channel for the type and fall
 * back to null, an empty list, zero, -1 or the given time when there is no channel. Two locks are
 * used: the channels map guards its own lookups, rebuilds and serialization, and the instance lock
 * guards adding, purging and the next-index counters.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR store: one channel of entries per type (0 onMetadata, 8 audio, 9 video, 18 data,
 * 998 time map, 999 codec), the next index of each kind, and (when a persister is set) the copy kept in storage.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * The array order only sets the order in which channels are created and imported; the channels
	 * map is a TreeMap, so channels are iterated and serialized in ascending type order.
	 */
	public static final int[] CHANNEL_TYPES = {0, IVHost.CONTENTTYPE_AUDIO, IVHost.CONTENTTYPE_VIDEO, IVHost.CONTENTTYPE_DATA, 998, 999};

	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;
	protected boolean refreshDisabled = false;
	/**
	 * Both values are passed to each channel manifest when it is built, including the temporary
	 * channels in deserialize; changing them later has no effect on channels that already exist.
	 */
	protected int windowSize = 10;
	protected int shortenCount = 2;

	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected DvrTimeMap timeMap = null;

	/**
	 * Each next index is one past the highest index added of its kind; the chunk index is shared
	 * by audio, video and data entries.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * With no store, the channels get no context string.
	 */
	public DvrManifestBase()
	{
		createChannels();
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		createChannels();
	}

	protected void createChannels()
	{
		// Holding the map lock keeps getManifestChannel from seeing the map half rebuilt; a
		// rebuild replaces every channel and the time map but leaves the next-index counters as
		// they were.
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
			{
				DvrChannelManifest channel = new DvrChannelManifest(type, false, windowSize, shortenCount);
				if (store != null)
					channel.setContextStr(store.getContextStr());
				channels.put(type, channel);
			}
			// The time map reads from the 998 channel built just above, so it must be created
			// after the loop.
			timeMap = new DvrTimeMap(channels.get(998));
		}
	}

	public void setPersister(IDvrManifestPersister persister)
	{
		this.persister = persister;
	}

	public IDvrManifestPersister getPersister()
	{
		return persister;
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public void initialize()
	{
		// Passes false here and true in refreshManifest; both calls are skipped when refresh is
		// disabled or no persister is set.
		if (persister != null && !refreshDisabled)
			persister.persistMainManifest(false);
	}

	public void refreshManifest()
	{
		if (persister != null && !refreshDisabled)
			persister.persistMainManifest(true);
	}

	public void importManifest(IDvrManifest source, boolean persist)
	{
		// A null source imports nothing.
		if (source == null)
			return;
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> entries = source.getRecordedEntries(type);
			// Entries are added one type at a time, so with persist set the persister gets a
			// separate batch for each non-empty type.
			if (entries != null && !entries.isEmpty())
				addEntries(entries, persist);
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries, true);
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean persist)
	{
		if (entries == null || entries.isEmpty())
			return;

		// The instance lock covers the whole batch, so the synchronized next-index getters see
		// either none of it or all of it.
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				DvrChannelManifest channel = getManifestChannel(entry.getType());
				// Entries whose type has no channel are logged and skipped, and they move no
				// index.
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addEntries: no channel for type " + entry.getType() + ": " + entry);
					continue;
				}
				channel.addToManifest(entry);
				// Example: a video entry with index 41 raises nextChunkIndex from 40 to 42; a
				// later entry with index 10 leaves it at 42 because of max.
				int next = entry.getIndex() + 1;
				switch (entry.getType())
				{
				case 0:
					nextMetadataIndex = Math.max(nextMetadataIndex, next);
					break;
				case 998:
					nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
					break;
				case 999:
					nextCodecIndex = Math.max(nextCodecIndex, next);
					break;
				default:
					nextChunkIndex = Math.max(nextChunkIndex, next);
					break;
				}
			}
		}

		// Persisting happens outside the lock and is given the list exactly as passed in,
		// including any null entries or entries skipped for having no channel.
		if (persist && persister != null)
			persister.persistManifestRecord(entries);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeTarget)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// A null target or a null range list gives an empty result.
		if (purgeTarget == null || purgeTarget.ranges == null)
			return purged;

		synchronized (this)
		{
			// Walks a copy of the range list rather than the group's own list.
			for (DvrManifestEntryRange range : new ArrayList<DvrManifestEntryRange>(purgeTarget.ranges))
			{
				DvrChannelManifest channel = getManifestChannel(range.getType());
				// Ranges for types with no channel are skipped, and purging never lowers a next
				// index.
				if (channel != null)
					purged.addAll(channel.remove(range));
			}
		}
		return purged;
	}

	// the entries of every channel that start before the given DVR time (but the entries still in force)
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				DvrManifestEntry first = channel.getFirstEntry();
				DvrManifestEntry last = channel.getRecordedEntryStartingBeforeTime(time, false);
				// onMetadata, time map and codec entries stay in force until the next one: keep the last one before the time
				int type = channel.getType();
				if (last != null && (type == 0 || type == 998 || type == 999))
					last = channel.getRecordedEntryStartingBeforeTime(last.getStartTimecode(), false);
				// Example: first index 3 and last index 7 give the range 3..7; a channel with no
				// earlier entry, or whose last index is below its first, adds no range.
				if (first != null && last != null && last.getIndex() >= first.getIndex())
					group.addRange(new DvrManifestEntryRange(channel.getType(), first.getIndex(), last.getIndex()));
			}
		}
		return group;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		// Every channel lookup takes the map lock, so it never sees the map while createChannels
		// is part way through a rebuild.
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(IVHost.CONTENTTYPE_VIDEO);
	}

	public boolean hasAudio()
	{
		return hasEntries(IVHost.CONTENTTYPE_AUDIO);
	}

	public boolean hasData()
	{
		return hasEntries(IVHost.CONTENTTYPE_DATA);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// -1 signals a type with no channel.
		return channel == null ? -1 : channel.getDvrTime();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryForTime(999, dvrTime);
		// Also returns null when the entry found is not a codec entry.
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestEntry getMetadataEntryForTime(long dvrTime)
	{
		return getEntryForTime(0, dvrTime);
	}

	// the entry of the channel that starts at or before the time
	private final DvrManifestEntry getEntryForTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTime);
	}

	public long getClosestStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel for the type, the given time comes back unchanged; the two expand
		// methods do the same.
		return channel == null ? startTime : channel.getClosestStartTime(startTime);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel for the type, each of these list getters returns a new empty list rather
		// than null.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A type with no channel counts as zero entries, here and in getNumberRecordedEntries.
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	// channel count, then each channel's serialized form (length first)
	public byte[] serialize(boolean headerOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			synchronized (channels)
			{
				// The count is written inside the map lock, so it matches the number of channel
				// blocks that follow it.
				dos.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					byte[] data = channel.serialize(headerOnly);
					dos.writeInt(data.length);
					dos.write(data);
				}
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// On an I/O error, the bytes written so far are still returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		// Fewer than 4 bytes cannot hold the channel count, so the call does nothing.
		if (data == null || data.length < 4)
			return;
		ByteBuffer bb = ByteBuffer.wrap(data);
		int count = bb.getInt();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// The loop stops once fewer than 4 bytes remain for a length, so a short buffer yields the
		// whole channels read up to that point; a length larger than what remains makes get throw
		// BufferUnderflowException.
		for (int i = 0; i < count && bb.remaining() >= 4; i++)
		{
			int len = bb.getInt();
			byte[] chData = new byte[len];
			bb.get(chData, 0, len);
			// Each block is read into a temporary channel; only its type and its recorded entries
			// are used, and the entries reach the matching channel of this manifest through
			// addEntries.
			DvrChannelManifest loaded = new DvrChannelManifest(0, false, windowSize, shortenCount);
			loaded.deserialize(chData);
			DvrChannelManifest channel = getManifestChannel(loaded.getType());
			// Blocks whose type has no channel in this manifest are dropped.
			if (channel == null)
				continue;
			entries.addAll(loaded.getRecordedEntries());
		}
		// Added without persisting, and the next indexes are raised as they are for any other add.
		addEntries(entries, false);
	}

	@Override
	public String toString()
	{
		return "{DvrManifestBase: video:" + hasVideo() + " audio:" + hasAudio() + " data:" + hasData() + " nextChunkIndex:" + nextChunkIndex + "}";
	}
}
