/*
 * Maps bitrate keys to playlist entries in a LinkedHashMap, so insertion order is the playlist
 * order, and stamps each entry with its position as it is added. Every access to the map goes
 * through a synchronized method. The audio stream, audio bitrate and entry bitrate and type
 * settings are plain fields outside that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// a live multi-bitrate playlist: its entries by bitrate key, in playlist order, and its audio stream
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The index is the map size before insertion. Re-putting an existing key keeps its
		// position but still sets the current size as its index; e.g. with three entries,
		// re-putting the first key gives it index 3 while it stays at position 0.
		entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Copies the values into a list on each call, so a lookup by position costs linear time;
		// an out-of-range index gives null.
		return index >= 0 && index < entries.size() ? new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index) : null;
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			names.add(entry.getStreamName());
		// The audio stream is appended only when it is set and not already one of the entries'
		// stream names.
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// renames the bitrate keys (old key -> new key), keeping the playlist order
	public synchronized void remapBitrates(Map<String, String> remap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Keys missing from remap keep their old name. If two keys map to the same new name,
			// the later value replaces the earlier one at the earlier position. Entry indexes are
			// left as they were.
			String key = remap.get(entry.getKey());
			remapped.put(key == null ? entry.getKey() : key, entry.getValue());
		}
		// The whole map is swapped at once, so readers under the lock see either all old keys or
		// all new keys.
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
