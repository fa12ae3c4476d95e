/*
 * Holds CEA-608 captions in a sorted map keyed by start time, and the list constructor adds each
 * element in turn.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.TreeMap;

// CEA-608 captions by start time
public class TimedTextCEA608Set
{
	private TreeMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set()
	{
	}

	public TimedTextCEA608Set(List<TimedTextCEA608> list)
	{
		if (list == null)
			return;
		for(TimedTextCEA608 caption : list)
			add(caption);
	}

	public void add(TimedTextCEA608 caption)
	{
		// Null captions are skipped, and a caption with the same start time as an earlier one
		// replaces it.
		if (caption != null)
			captions.put(caption.getStartTime(), caption);
	}

	public TreeMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return captions;
	}

	public int size()
	{
		return captions.size();
	}
}
