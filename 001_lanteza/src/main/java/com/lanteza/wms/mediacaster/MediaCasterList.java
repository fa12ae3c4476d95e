package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

/**
 * The media caster types of a virtual host (MediaCasters.xml), by name.
 */
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		// The live map, not a copy; changes made through it change the list.
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name gives null without a map lookup.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}
