/*
 * Stores one language's captions sorted by start time. Every caption method synchronizes on the
 * instance, and list results are returned as new lists.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

// the captions of one language, in start time order
public class TimedTextLanguageRendition
{
	protected String languageID = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Keyed by start time, so adding a caption whose start time already exists replaces the
	 * earlier caption.
	 */
	private TreeMap<Long, TimedTextEntry> captions = new TreeMap<Long, TimedTextEntry>();

	public TimedTextLanguageRendition(String languageId)
	{
		this.languageID = languageId;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized int getNumberCaptions()
	{
		return captions.size();
	}

	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry != null)
			captions.put(entry.getStartTime(), entry);
	}

	/**
	 * Java locks are reentrant, which lets this method call the single-entry add while it already
	 * holds the same lock.
	 */
	public synchronized void addTimedText(Collection<? extends TimedTextEntry> entries)
	{
		if (entries == null)
			return;
		for(TimedTextEntry entry : entries)
			addTimedText(entry);
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(captions.values());
	}

	// the captions that start from timecodeStart to timecodeEnd, both included
	public synchronized List<TimedTextEntry> getTimedText(long timecodeStart, long timecodeEnd)
	{
		// A reversed range returns an empty list here, because subMap throws
		// IllegalArgumentException when the low key is above the high key.
		if (timecodeEnd < timecodeStart)
			return new ArrayList<TimedTextEntry>();
		return new ArrayList<TimedTextEntry>(captions.subMap(timecodeStart, true, timecodeEnd, true).values());
	}

	public synchronized TimedTextEntry getTimedText(long timecode)
	{
		return captions.get(timecode);
	}

	public synchronized void removeTimedText(long timecode)
	{
		captions.remove(timecode);
	}

	public synchronized void clearTimedText()
	{
		captions.clear();
	}

	public synchronized long getDuration()
	{
		if (captions.isEmpty())
			return 0;
		// Takes the end of the caption with the latest start, which can be earlier than another
		// caption's end when captions overlap.
		return captions.lastEntry().getValue().getEndTime();
	}

	public String toString()
	{
		return "{TimedTextLanguageRendition: " + languageID + " captions:" + getNumberCaptions() + "}";
	}
}
