/*
 * Maps store names to DvrStoreItem definitions; every lookup and add locks on the map itself.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public DvrStoreList()
	{
	}

	/**
	 * Returns the live map, not a copy, so callers must lock on it the same way to stay consistent
	 * with the methods below.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A null name returns null at once, without taking the lock.
		if (name == null)
			return null;
		synchronized (dvrStoreDefs)
		{
			return dvrStoreDefs.get(name);
		}
	}

	public boolean containsDvrStoreDef(String name)
	{
		synchronized (dvrStoreDefs)
		{
			return name != null && dvrStoreDefs.containsKey(name);
		}
	}

	public void addDvrStoreDef(DvrStoreItem item)
	{
		synchronized (dvrStoreDefs)
		{
			// Keyed by the item's own name, so a second item with the same name replaces the
			// first.
			dvrStoreDefs.put(item.getName(), item);
		}
	}
}
