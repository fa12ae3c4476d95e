/*
 * Keeps authentication items in a map guarded by the instance lock, with names folded to lower
 * case so that every lookup ignores case.
 */
package com.lanteza.wms.authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		// A null name counts as absent, and lookups with one return null.
		return name != null && items.containsKey(name.toLowerCase());
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		if (name == null)
			return null;
		return items.get(name.toLowerCase());
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		// Unlike the lookups, put and remove do not check for null, so a null name throws
		// NullPointerException.
		items.put(name.toLowerCase(), item);
	}

	public synchronized AuthenticationItem remove(String name)
	{
		return items.remove(name.toLowerCase());
	}

	public synchronized List<String> getNames()
	{
		// Returns a copy, which callers can walk without holding the lock; the names come back in
		// lower case.
		return new ArrayList<String>(items.keySet());
	}
}
