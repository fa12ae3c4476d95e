/*
 * Declares callbacks before and after a chunk is added to a store and before and after a purge;
 * the post-purge callback also receives the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore dvrStore);
	public void postChunkAdded(IDvrStreamStore dvrStore);
	public void preChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup purgeTarget);
	public void postChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup purgeTarget, List<DvrManifestEntry> purgedEntries);
}
