/*
 * Public mutable record of a store, one of its manifest entries, an index and a start and stop
 * value; toString needs both store and entry to be non-null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	public long index;
	public long start;
	public long stop;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.split("", 88 - 20), index, start, stop, store.getStreamName(), entry.getManifestRepresentation());
	}
}
