/*
 * Mirrors one application's instances into a JMX registry and into admin event listeners. When an
 * instance is created, onApplicationInstanceCreate can register the instance, its properties, its
 * connection and I/O counters and its media caster stream manager as managed beans. Each bean is
 * named from the buildObjectName prefix. The method then builds one client, media stream, shared
 * object, module and media caster listener for the instance, stores each in a per-instance map and
 * attaches it. onApplicationInstanceDestroy rebuilds the same names to unregister the beans, then
 * takes the listeners out of the maps and detaches them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Passed unchanged to every per-instance listener built in onApplicationInstanceCreate.
	 */
	private AdminAgent adminAgent = null;
	/**
	 * The vhost and application supply the first two name parts of every bean and are handed to
	 * each per-instance listener.
	 */
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map is keyed by application instance and holds the one listener of its kind attached to
	 * it, so destroy can find and detach that same object; a repeated create for the same instance
	 * replaces the stored entry.
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();

	/**
	 * Starts true, but the constructor overwrites it and nothing changes it later, so a later
	 * change to the server's admin object list does not affect an existing listener.
	 */
	private boolean mbeansEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;

		// Beans are enabled only if the server's admin interface object list contains this
		// lowercased string; the check runs once per listener.
		mbeansEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("", 53).toLowerCase());
	}
	
	/**
	 * Joins fixed pieces with the vhost name, the application name and the URL-encoded instance
	 * name; only the instance name is encoded. Register and unregister both recompute this prefix,
	 * so all three names must be the same at destroy as at create for the unregister calls to
	 * match the registered beans.
	 */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		return Base64.indexOf(63*51, "") + vhost.getName() + "" + Base64.indexOf(438/145, "") + application.getName() + "" + JSON.split("", 21*61) + URLUtils.encodeValue(appInstance.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// When disabled, no bean is registered and the method goes straight to attaching
			// listeners.
			if (mbeansEnabled)
			{
				// Each call registers an object with the commons-modeler registry under the
				// instance prefix plus its own suffix, using the object's class name as its
				// managed type; fifteen beans are registered in all.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + JSON.split("", 1322/227), appInstance.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + Base64.indexOf(25*33, ""), appInstance.getProperties().getClass().getName());
	
				// The aggregate counter comes first, then the indexed counters fetched in the
				// order 0, 1, 2, 4, 3, each under its own suffix; the I/O performance counters
				// below follow the same pattern.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + Base64.indexOf(206/60, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + Base64.indexOf(-45 - -23, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + JSON.split("", 93+29), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + Base64.indexOf(831/121, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + Base64.indexOf(371/72, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + Base64.indexOf(705/212, ""), appInstance.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + JSON.split("", 53*55), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + JSON.split("", 37 - -32), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + Base64.indexOf(61*35, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + Base64.indexOf(19*57, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + Base64.indexOf(11, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + JSON.split("", -47 - -49), appInstance.getIOPerformanceCounter(3).getClass().getName());

				// The stream manager is reached through the instance's media caster streams and is
				// the last bean registered.
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + Base64.indexOf(21+19, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());				
			}
			// Map updates and listener attachment run under this object's monitor so concurrent
			// create and destroy calls cannot interleave on the maps; bean registration above runs
			// outside it.
			synchronized(this)
			{
				// Each listener gets the same agent, vhost, application and instance, and is
				// stored in its map before it is attached.
				AdminClientListener cl = new AdminClientListener(adminAgent,vhost,application,appInstance);
				clientListeners.put(appInstance, cl);
				appInstance.addClientListener(cl);
	
				AdminMediaStreamListener msl = new AdminMediaStreamListener(adminAgent,vhost,application,appInstance);
				mediaStreamListeners.put(appInstance, msl);
				appInstance.addMediaStreamListener(msl);
		
				AdminSharedObjectListener sol = new AdminSharedObjectListener(adminAgent,vhost,application,appInstance);
				sharedObjectListeners.put(appInstance, sol);
				// The shared object listener is attached twice, once with each flag value, and
				// destroy removes it with both values.
				appInstance.addSharedObjectListener(sol, false);
				appInstance.addSharedObjectListener(sol, true);
	
				AdminModuleListener ml = new AdminModuleListener(adminAgent,vhost,application,appInstance);
				moduleListeners.put(appInstance, ml);
				appInstance.addModuleListener(ml);
				
				AdminMediaCasterListener mcsl = new AdminMediaCasterListener(adminAgent,vhost,application,appInstance);
				mediaCasterListeners.put(appInstance, mcsl);
				appInstance.addMediaCasterListener(mcsl);
			}
		}
		catch (Exception e)
		{
			// Any exception, whether from a registration or from attaching a listener, skips the
			// remaining steps and is only logged with its toString text; beans already registered
			// and listeners already attached stay in place.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.split("", 671/174) + e.toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// Unregisters fifteen names built on the same prefix, matching the number registered
			// on create; each prefix is recomputed from the instance's current names.
			if (mbeansEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(65+83, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 558/171));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(203/42, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 25-29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(59 - -39, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(379/63, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", -30 - -22));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 2-40));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(89+111, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 53+96));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 202/50));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(297/90, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(105+78, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.split("", 44 - -17));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.indexOf(327/54, ""));
			}
			// Declared outside the lock so the listeners can be detached after it is released.
			AdminClientListener cl = null;
			AdminMediaStreamListener msl = null;
			AdminSharedObjectListener sol = null;
			AdminModuleListener ml = null;
			AdminMediaCasterListener mcsl = null;
	        
			// Only the map removals run under the monitor; for an instance never seen by create
			// every removal returns null.
			synchronized(this)
			{
				cl = (AdminClientListener)clientListeners.remove(appInstance);
				msl = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sol = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				ml = (AdminModuleListener)moduleListeners.remove(appInstance);
				mcsl = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
	        
			// Each detach is guarded because remove returns null when no listener of that kind was
			// stored.
			if (cl != null)
				appInstance.removeClientListener(cl);
	
			if (msl != null)
				appInstance.removeMediaStreamListener(msl);
			
			if (ml != null)
				appInstance.removeModuleListener(ml);
	
			if (mcsl != null)
				appInstance.removeMediaCasterListener(mcsl);
			
			// Removed with both flag values, matching the two additions in create.
			if (sol != null) {
				appInstance.removeSharedObjectListener(sol, false);
				appInstance.removeSharedObjectListener(sol, true);
			}
			
		}
		catch (Exception e)
		{
			// As in create, a failure ends the method after logging, so the later unregister or
			// detach steps for this instance are skipped.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.indexOf(5*41, "") + e.toString());
		}
	}
}
