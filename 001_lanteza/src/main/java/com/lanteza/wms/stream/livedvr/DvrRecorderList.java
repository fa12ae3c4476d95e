/*
 * Holds DVR recorder definitions keyed by name in a HashMap. getDvrRecorderDefs returns the live
 * map, so callers add or remove definitions through it.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> defs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return defs;
	}

	public List<String> getDvrRecorderNames()
	{
		return new ArrayList<String>(defs.keySet());
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return defs.containsKey(name);
	}
}
