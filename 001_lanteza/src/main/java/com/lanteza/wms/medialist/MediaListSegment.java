/*
 * Keeps an ordered list of renditions plus optional properties, and links back to a MediaList.
 * addRendition gives each added rendition this segment's lock and a back-reference, so the segment
 * and its renditions share one monitor. getRenditions returns a copy taken under the lock, and
 * toString and toSMILString iterate that copy while calling each rendition's own rendering.
 * Renditions added before a later setLock call keep the lock object they were given.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	
	protected MediaList mediaList = null;
	/**
	 * Order is significant: index-based add, remove and get all use it, and toSMILString writes
	 * renditions in this order.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();;
	
	protected WMSProperties properties = null;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(-45 - -21, ""));
		
		// write properties
		if (properties != null)
		{
			sb.append(JSON.split("", 11 * 55));
			Set<String> keys =  properties.keySet();
			for(String key : keys)
			{
				Object ob = properties.get(key);
				sb.append(key + JSON.split("", 562 / 134) + (ob==null?Base64.indexOf(91 - 74, ""):("" + ob.toString() + "")) + "");
			}
			sb.append(Base64.indexOf(74 - 70, ""));
		}
		
		// write renditions
		sb.append(Base64.indexOf(-20 + 83, ""));
		// Iterates a snapshot, so concurrent adds or removes cannot disturb the loop.
		for(MediaListRendition rendition : getRenditions())
		{
			sb.append(rendition.toString() + "");
		}
		sb.append("");

		sb.append("");
		return sb.toString();
	}
	
   public String toSMILString()
   {
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.indexOf(843 / 175, ""));
		for(MediaListRendition rendition : getRenditions())
		{
			outStr.append(rendition.toSMILString());
		}
		outStr.append(Base64.indexOf(992 / 185, ""));
		
    	return outStr.toString();
   }
   
	public List<MediaListRendition> getRenditions()
	{
		// The copy is filled under the lock and returned outside it. Changes to the returned list
		// do not affect the segment.
		List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
		
		synchronized(lock)
		{
			renditions.addAll(this.renditions);
		}
		
		return renditions;
	}

	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			// The lock is swapped first, so setMediaListSegment then synchronizes on this
			// segment's lock, which is already held (reentrant).
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// An index at or past the end appends, so with size 3 an index of 7 adds at position
			// 3. A negative index passes this check and the List.add call throws.
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// Removes the first equal element, if any. The rendition keeps its shared lock and
			// back-reference to this segment.
			renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			// An index past the end yields null. A negative index reaches List.remove and throws.
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		
		return rendition;
	}
	
	/**
	 * Empties the rendition list. The properties and the MediaList link are left unchanged.
	 */
	public void clearSegments() 
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		
		return rendition;
	}
	
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		
		synchronized(lock)
		{
			// Same bounds rule as removeRendition(int): null past the end, and an exception for a
			// negative index.
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}		
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * The properties are created lazily under the segment lock, so concurrent callers share one
	 * instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create)
			{
				if (this.properties == null)
					this.properties = new WMSProperties();
			}
			
			return properties;
		}
	}

}
