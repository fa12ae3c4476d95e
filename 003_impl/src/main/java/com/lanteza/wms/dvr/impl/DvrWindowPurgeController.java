package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Keeps a store within its DVR window: as the current DVR time moves, entries that start before
 * (current time - window) are purged. A window of 0 keeps everything.
 */
public class DvrWindowPurgeController implements IDvrPurgeController
{
	protected IDvrStreamStore store = null;
	protected long currentTime = 0;
	protected long lastPurgeTime = 0;

	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.store = dvrStreamStore;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		// The current time is kept even when no purge follows.
		this.currentTime = currentDvrTime;
		if (store == null)
			return;
		int windowSeconds = store.getDvrStorageWindowSeconds();
		if (windowSeconds <= 0)
			return;
		// Window seconds become milliseconds as a long: 600000 with a 300 s window gives a cut-off
		// of 300000.
		long purgeTime = currentDvrTime - windowSeconds * 1000L;
		// Purges only when the cut-off moves forward. Since lastPurgeTime starts at 0, cut-offs at
		// or below 0 never purge.
		if (purgeTime <= lastPurgeTime)
			return;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTime);
		// The cut-off advances even when nothing is found to purge.
		lastPurgeTime = purgeTime;
		if (group != null && !group.isEmpty())
			store.purgeEntries(group);
	}
}
