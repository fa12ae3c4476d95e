/*
 * LRU cache of a store's chunks. init sets up an access-ordered map that drops the least recently
 * used entry past maxChunks. Until init has run, add is ignored and retrieve returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used chunks of a store in memory, keyed by chunk type and index.
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	public static final int DEFAULT_MAX_CHUNKS = 64;

	protected IDvrStreamStore store = null;
	protected int maxChunks = DEFAULT_MAX_CHUNKS;
	protected Map<String, DvrChunk> chunks = null;

	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.store = dvrStreamStore;
		// The limit is read once here; changing maxChunks later doesn't resize the map.
		final int max = maxChunks;
		chunks = new LinkedHashMap<String, DvrChunk>(max + 1, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<String, DvrChunk> eldest)
			{
				// With 64 allowed, the 65th put evicts the entry least recently put or fetched.
				return size() > max;
			}
		};
	}

	private final String key(DvrManifestChunkEntry chunkEntry)
	{
		// The start timecode keeps entries with the same type and index apart: type T, index 5 and
		// start 30000 give "T:5:30000".
		return chunkEntry.getType() + ":" + chunkEntry.getIndex() + ":" + chunkEntry.getStartTimecode();
	}

	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		if (chunkEntry == null || chunk == null || chunks == null)
			return;
		synchronized (chunks)
		{
			chunks.put(key(chunkEntry), chunk);
		}
	}

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null || chunks == null)
			return null;
		synchronized (chunks)
		{
			return chunks.get(key(chunkEntry));
		}
	}
}
