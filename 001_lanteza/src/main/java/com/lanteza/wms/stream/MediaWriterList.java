/*
 * Holds media writer definitions keyed by name in a HashMap. getMediaWriterDefs hands out the live
 * map, so entries are added and removed through it.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> defs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return defs;
	}

	public List<String> getMediaWriterNames()
	{
		// Returns a fresh list, so editing it leaves the map alone; its order is the HashMap's,
		// not insertion order.
		return new ArrayList<String>(defs.keySet());
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsMediaWriterDef(String name)
	{
		return defs.containsKey(name);
	}
}
