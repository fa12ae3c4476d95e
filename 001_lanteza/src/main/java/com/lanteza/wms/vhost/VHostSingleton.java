/*
 * Keeps a static registry of vhosts by name and a list of listeners that are told about each
 * vhost's lifecycle. getInstance can create a vhost, which is then reported to the server and to
 * the listeners. init and shutdown look a vhost up by name, act on it and notify the listeners
 * around that step. Each notify method copies the listener list under its lock and calls the
 * listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = new HashMap();
	private static List vhostListeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String applicationName)
	{
		return getInstance(applicationName, false);
	}
	
	public static IVHost getInstance(String applicationName, boolean createifnotFound)
	{
		// A vhost is created only when the flag is set. Otherwise an unknown name returns null.
		if (vhosts.get(applicationName) == null && createifnotFound)
		{
			VHost vhost = new VHost(applicationName);
			vhosts.put(applicationName, vhost);
			// The server hears of the new vhost before the listeners do.
			if (server != null)
				((Server)server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}			
		
		return (IVHost) vhosts.get(applicationName);
	}

	public static void init(String vhostName, String vhostDir)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		// An unknown name is ignored: there is no init, no logging and no listener call.
		if(vhost != null)
		{
			vhost.init(vhostDir);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.split("rmit|", 638 / 129), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}		
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		// Without a registered vhost, the stop entry goes to this class's logger instead of the
		// vhost's own.
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.split("rmit|", 542 / 117), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.indexOf(5*57,""), "vhost-stop", 200, vhostName);
		// Listeners hear shutdown start and shutdown complete even for an unknown name, in which
		// case they get a null vhost.
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// Removal comes after shutdown, so the vhost can still be found by name while it shuts
		// down.
		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames()
	{
		// Returns a new list, so changes made to it do not touch the registry.
		return new ArrayList( vhosts.keySet() );
	}
	
	public static void remove(String applicationName)
	{
		vhosts.remove(applicationName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		List listeners=null;
		synchronized (vhostListeners)
		{
			// Working on a copy lets a listener add or remove listeners during its callback
			// without disturbing this loop. It also keeps the lock free while the listeners run.
			listeners=new ArrayList(vhostListeners);			
		}
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			((IVHostNotify) iterator.next()).onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		List listeners=null;
		synchronized (vhostListeners)
		{
			listeners=new ArrayList(vhostListeners);			
		}
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			((IVHostNotify) iterator.next()).onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List listeners=null;
		synchronized (vhostListeners)
		{
			listeners=new ArrayList(vhostListeners);			
		}
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			((IVHostNotify) iterator.next()).onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List listeners=null;
		synchronized (vhostListeners)
		{
			listeners=new ArrayList(vhostListeners);			
		}
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			((IVHostNotify) iterator.next()).onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List listeners=null;
		synchronized (vhostListeners)
		{
			listeners=new ArrayList(vhostListeners);			
		}
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			((IVHostNotify) iterator.next()).onVHostShutdownComplete(vhost);
		}
	}

}
