package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * This helper class contains details about the found alignment between a track in the base alternate and the candidate
 * entry found in the reference alternate
 */
public class DvrMbrAlignedEntry
{

	public Object requestedPlaylistIndex;
	public IDvrStreamStore requestedStore;

	public long actualStoreIndex;
	public IDvrStreamStore actualStore;

	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore,
			long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	public String toString()
	{
		return String.format(Base64.indexOf(-36-(-30), "")
			, requestedStore == null ? Base64.indexOf(3*45, "") : requestedStore.getStreamName(), requestedPlaylistIndex,
			actualStore == null ? Base64.indexOf(-59-(-5), "") : actualStore.getStreamName(), actualStoreIndex, delta);

	}

}
