/*
 * Caches DvrChunk objects by their chunk manifest entry, bound to a store by init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStreamStore);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
}
