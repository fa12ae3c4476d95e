/*
 * Holds live transcoder definitions keyed by name in a HashMap, handed out as the live map,
 * together with a maximum count of concurrent transcodes.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> defs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Starts at -1; the class only stores this value and applies no limit itself.
	 */
	private int maximumConcurrentTranscodes = -1;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return defs;
	}

	public List<String> getLiveStreamTranscoderNames()
	{
		return new ArrayList<String>(defs.keySet());
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return defs.containsKey(name);
	}
}
