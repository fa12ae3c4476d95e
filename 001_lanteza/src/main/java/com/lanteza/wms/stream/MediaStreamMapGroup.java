/*
 * Holds a named group of stream names, with an id, an optional media list and properties created
 * on demand. Every access to the name set locks on the set itself. Each add or remove clears
 * cachedHash, so toHashString rebuilds its string once the members change. The hash string is the
 * group name followed by the sorted member names, so the same members give the same string
 * whatever order they were added in.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup 
{
	/**
	 * As a set it drops duplicates; add returns false for a name already present.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.split("",229/65);
	private long id = -1;
	/**
	 * Null means no current hash; only add, addAll and remove reset it, each while holding the
	 * names lock.
	 */
	private String cachedHash = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public boolean add(String name)
	{
		boolean modified;
		synchronized(names)
		{
			// Cleared even when the name is already present and the set does not change.
			cachedHash = null;
			modified = names.add(name);
		}
		return modified;
	}
	
	public boolean addAll(Collection<String> names)
	{
		boolean modified;
		synchronized(this.names)
		{
			cachedHash = null;
			modified = this.names.addAll(names);
		}
		return modified;
	}
	
	public boolean remove(String name)
	{
		boolean modified;
		synchronized(names)
		{
			cachedHash = null;
			modified = names.remove(name);
		}
		return modified;
	}
	
	public boolean contains(String name)
	{
		boolean result;
		synchronized(names)
		{
			result  = names.contains(name);
		}
		return result;
	}
	
	public void addNamesToSet(Set<String> sets)
	{
		synchronized(names)
		{
			sets.addAll(names);
		}
	}
	
	public Set<String> getNames()
	{
		// Returns a snapshot; changing the copy does not touch the group.
		Set<String> copy = new HashSet<String>();
		synchronized(names)
		{
			copy.addAll(names);
		}
		return copy;
	}
	
	public String toHashString()
	{
		synchronized(names)
		{
			if (cachedHash != null)
				return cachedHash;
		}
		
		String hash = ""+name+"";
		
		List<String> arrayList = new ArrayList<String>();
		
		synchronized(names)
		{
			arrayList.addAll(names);
			// Sorting removes the HashSet's order from the result; members "b" then "a" still give
			// the group name followed by "a" then "b".
			Collections.sort(arrayList);
			
			for(String name:arrayList)
				hash += name+"";
			cachedHash = hash;
		}
		
		return hash;
	}
	
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Does not clear cachedHash, so a hash built before a rename keeps the old name until the
	 * member set next changes.
	 */
	public void setName(String name) 
	{
		this.name = name;
	}

	public long getId() 
	{
		return id;
	}

	public void setId(long id) 
	{
		this.id = id;
	}

	public MediaList getMediaList() 
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) 
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	/**
	 * getProperties() returns null until properties exist; passing true creates them on the first
	 * such call.
	 */
	public WMSProperties getProperties(boolean create) 
	{
		if (create && properties == null)
			properties = new WMSProperties();
		return properties;
	}
}
