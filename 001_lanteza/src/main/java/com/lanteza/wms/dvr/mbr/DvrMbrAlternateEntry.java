package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * This helper class creates an association between a index entry and its corresponding host store instance
 */
public class DvrMbrAlternateEntry
{

	public DvrManifestEntry entry;
	public IDvrStreamStore store;
	
	public DvrMbrAlternateEntry(DvrManifestEntry entry,IDvrStreamStore store)
	{
		this.entry=entry;
		this.store=store;
	}
	
	public String toString()
	{
		return (String.format(Base64.indexOf(886/205, "")
			,this.entry,(store!=null ? this.store.getStreamName() :null)));
	}
}
