/*
 * Keeps packetizer definitions in a HashMap keyed by name, with lookups, a name listing and a
 * formatted dump of the whole map.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		// This is the live map, so callers add or remove definitions through it.
		return this.packetizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// A new list on each call, so changing it leaves the map alone. The order follows HashMap
		// iteration and is not sorted.
		List<String> names = new ArrayList<String>(packetizerDefs.keySet());
		return names;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.containsKey(name);
	}
	
	public String toString()
	{
		return String.format(JSON.split("", 50 - -2), packetizerDefs);
	}
}
