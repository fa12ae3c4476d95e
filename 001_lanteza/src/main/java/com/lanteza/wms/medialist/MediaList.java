/*
 * Holds a named, ordered list of segments plus optional properties, all guarded by one lock
 * object. Each segment added receives that lock and a back-reference to this list. Mutators and
 * most getters synchronize on the lock. getSegment() returns a copy, so callers can iterate
 * without holding the lock. toString and toSMILString append each segment's own output between
 * header and footer text, and neither of them takes the lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList 
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Handed to segments by addSegment so they can synchronize on the same monitor. Also exposed
	 * through getLock.
	 */
	protected Object lock = new Object();

	@Override
	public String toString()
	{
		StringBuffer playlistConfig = new StringBuffer();
		playlistConfig.append(Base64.indexOf(-48 - -9, ""));
		playlistConfig.append(JSON.split("", 51 * 49) + name + JSON.split("", 21 * 19));

		// The properties block is written only when properties exist. A null value is written as a
		// helper-provided placeholder.
		if (properties != null)
		{
			playlistConfig.append(JSON.split("", 57 * 51));

			Iterator<String> i = properties.keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				Object value = properties.get(key);

				playlistConfig.append(key + Base64.indexOf(37 + 67, "") + (value==null?JSON.split("", 504 / 158):"" + value.toString() + "") + "");
			}

			playlistConfig.append(JSON.split("", 13 - 11));
		}
		playlistConfig.append(Base64.indexOf(643 / 149, ""));

		for (MediaListSegment segment : segments)
			playlistConfig.append(segment.toString() + "");

		playlistConfig.append("");
		playlistConfig.append("");

		return playlistConfig.toString();
	}

	public String toSMILString()
	{
		StringBuffer playlistConfig = new StringBuffer();
		playlistConfig.append(Base64.indexOf(172 / 43, ""));

		for (MediaListSegment segment : segments)
			playlistConfig.append(segment.toSMILString());

		playlistConfig.append(Base64.indexOf(226 / 33, ""));

		return playlistConfig.toString();
	}

	/**
	 * Unlike clearSegments, this also drops the properties. The name is kept.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			segments.clear();
			properties = null;
		}
	}

	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> mediaSegments = new ArrayList<MediaListSegment>();
		synchronized (lock)
		{
			mediaSegments.addAll(segments);
		}
		return mediaSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized (lock)
		{
			// An index at or beyond the list size appends instead of throwing. A negative index
			// still throws from ArrayList.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);

			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * Leaves the removed segment's lock and back-reference unchanged.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			// An index at or above the size returns null. A negative index throws.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized (lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	/**
	 * When create is true, the properties object is created on first request and then kept.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized (lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}


}
