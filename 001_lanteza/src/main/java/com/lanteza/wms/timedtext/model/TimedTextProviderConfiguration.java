/*
 * Keeps three name-keyed maps of definitions: timed text types, output types and VOD providers.
 * The map getters return the maps themselves so callers can add to them, and the single lookups
 * return null for a null or unknown name.
 */
package com.lanteza.wms.timedtext.model;

import java.util.HashMap;
import java.util.Map;

// the timed text types, output types and VOD timed text providers a virtual host knows
public class TimedTextProviderConfiguration
{
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		// Checking for null first means a null name never matches, even if a definition was stored
		// under the null key.
		return name == null ? null : timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return name == null ? null : timedTextOutputTypeDefs.get(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return name == null ? null : vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		// Returns false for a null name even when the map holds a null key, because containsKey
		// alone would report it.
		return name != null && vodTimedTextProviderDefs.containsKey(name);
	}
}
