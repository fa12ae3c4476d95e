/*
 * Contract the resolver and the alignment entries use to reach a multi-bitrate alignment. It
 * exposes the alignment type, time scale and properties, plus the set of bitrates with a store and
 * an alignment entry for each. The resolver walks getBitRates, looks up each store, builds entries
 * and registers them with add. Entries call back for the alignment type and time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
	public WMSProperties getProperties();

	public Set<Long> getBitRates();
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public void add(DvrPlaylistAlignmentEntry entry);
	public String getId();
	public int size();

	public DvrPlaylistAlignmentEntry get(String flavor);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);
	
	public int getMinimumGapSize();

	public Set<Long> getHigherBitRates(Long bitRate);
	public Set<Long> getLowerBitRates(Long bitRate);
	
	public void recalculateHighwater();

}
