/*
 * Holds media reader definitions keyed by name in a HashMap. getMediaReaderDefs hands out the live
 * map, so entries are added and removed through it.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> defs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return defs;
	}

	public List<String> getMediaReaderNames()
	{
		// Returns a fresh list, so editing it leaves the map alone; its order is the HashMap's,
		// not insertion order.
		return new ArrayList<String>(defs.keySet());
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsMediaReaderDef(String name)
	{
		return defs.containsKey(name);
	}
}
