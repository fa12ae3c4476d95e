/*
 * Keeps the virtual host items keyed by name and tells registered listeners when items are
 * created, updated or destroyed. reloadConfig runs a mark and sweep: it clears every visited flag,
 * loads the configuration again, then destroys and removes each item still unmarked. vHostMap is
 * guarded by synchronizing on the map itself, and the listener list by synchronizing on that list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> notifyListeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String vHostsXMLURL = Bootstrap.getVHostsXMLURL();
		if (vHostsXMLURL != null)
		{
			VHostListUtils.loadConfigFile(this, vHostsXMLURL);
		}
		else
		{
			// Nothing is loaded on this path, so inside reloadConfig every item stays unvisited,
			// and the sweep removes all of them with one destroy notice each.
			System.out.println(Base64.indexOf( -62 - 31,""));
		}
	}

	public void reloadConfig()
	{
		// Order matters: flags must be cleared before the load, so only items the load marks as
		// visited survive the sweep that follows.
		clearVisitedFlags();
		loadConfig();
		removeUnvisitedItems();
	}

	final private void clearVisitedFlags()
	{
		synchronized(vHostMap)
		{
			Collection<VHostItem> list = vHostMap.values();
			for (VHostItem vHostItem : list)
			{
				vHostItem.setVisited(false);
			}
		}
	}

	final private void removeUnvisitedItems()
	{
		synchronized(vHostMap)
		{
			// Keys are copied first because removing from a HashMap while iterating its own key
			// set would throw ConcurrentModificationException.
			List<String> keysList = new ArrayList<String>(vHostMap.keySet());
			for (String vhostName : keysList)
			{
				VHostItem vHostItem = vHostMap.get(vhostName);
				if (!vHostItem.isVisited())
				{
					// Listeners hear of the destroy while the item is still in the map and while
					// the map lock is held.
					notifyVHostItemDestroy(vHostItem);
					vHostMap.remove(vhostName);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the map itself, so callers that iterate over it or change it should synchronize
		// on it as this class does.
		return vHostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify vHostItemListener)
	{
		synchronized(notifyListeners)
		{
			notifyListeners.add(vHostItemListener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify vHostItemListener)
	{
		synchronized(notifyListeners)
		{
			notifyListeners.remove(vHostItemListener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vHostItem)
	{
		Object info[] = null;
		ArrayList<IVHostItemNotify>listenerList = null;
		synchronized(notifyListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during its callback without disturbing this loop.
			listenerList = new ArrayList<IVHostItemNotify>(notifyListeners);
		}
		for (IVHostItemNotify listener : listenerList)
		{
			listener.onVHostItemCreate(vHostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vHostItem)
	{
		Object info[] = null;
		ArrayList<IVHostItemNotify>listenerList = null;
		synchronized(notifyListeners)
		{
			listenerList = new ArrayList<IVHostItemNotify>(notifyListeners);
		}
		for (IVHostItemNotify listener : listenerList)
		{
			listener.onVHostItemUpdate(vHostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vHostItem)
	{
		Object info[] = null;
		ArrayList<IVHostItemNotify>listenerList = null;
		synchronized(notifyListeners)
		{
			listenerList = new ArrayList<IVHostItemNotify>(notifyListeners);
		}
		for (IVHostItemNotify listener : listenerList)
		{
			listener.onVHostItemDestroy(vHostItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		synchronized(vHostMap)
		{
			// Returns a new list, so later changes to the map do not affect it.
			return new ArrayList<String>(vHostMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}
	}
}
