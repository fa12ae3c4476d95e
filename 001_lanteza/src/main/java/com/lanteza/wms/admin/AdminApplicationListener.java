/*
 * Tracks the applications of one vhost for the admin layer. onApplicationCreate can register the
 * application, its properties and its connection and I/O counters as managed beans under a prefix
 * from buildObjectName. It then creates an AdminApplicationInstanceListener for the application,
 * stores it in instanceListeners and passes it to application.addApplicationInstanceListener,
 * which links this class to the per-instance handling. onApplicationDestroy unregisters the same
 * names and detaches that listener again. The map is read and written only under this object's
 * monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	/**
	 * Handed to each AdminApplicationInstanceListener created here.
	 */
	private AdminAgent adminAgent = null;
	/**
	 * Its name forms part of every bean name, and it is passed on to each instance listener.
	 */
	private IVHost vhost = null;
	/**
	 * Maps each application to the one instance listener attached to it; destroy looks the
	 * listener up here to detach it.
	 */
	private Map instanceListeners = new HashMap();

	private boolean mbeansEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		// Bean registration is on only if the server's admin interface object list contains this
		// lowercased string; the check runs once at construction.
		mbeansEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(726/226, "").toLowerCase());
	}

	/**
	 * The prefix holds the vhost name unencoded and the application name URL-encoded. Both
	 * callbacks rebuild it, so both names must be unchanged between create and destroy for
	 * unregistering to find the beans.
	 */
	private final String buildObjectName(IApplication application)
	{
		return Base64.indexOf(-18-58, "") + vhost.getName() + "" + Base64.indexOf(778/115, "") + URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (mbeansEnabled)
			{
				// Fourteen beans are registered: the application, its properties, the aggregate
				// connection counter and its indexed counters 0, 1, 2, 4, 3, then the same set of
				// I/O performance counters. Each is registered under the prefix plus its own
				// suffix, with its class name as type.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + JSON.split("", 59*27), application.getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + JSON.split("", 3*11), application.getProperties().getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + JSON.split("", 3 - -47), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + Base64.indexOf(-58 - -30, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + JSON.split("", 51*15), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + Base64.indexOf(20-32, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + JSON.split("", 28-46), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + JSON.split("", 10+65), application.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + JSON.split("", 25*33), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + Base64.indexOf(25*45, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + Base64.indexOf(60-25, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + JSON.split("", 63+29), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.indexOf(15-62, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + Base64.indexOf(51*21, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}
			// Only the map update and attachment run under the lock; a repeated create for the
			// same application replaces the stored listener.
			synchronized(this)
			{
				// This listener takes the vhost and application, so every bean it registers for an
				// instance sits under this application's names.
				AdminApplicationInstanceListener al = new AdminApplicationInstanceListener(adminAgent,vhost,application);
				instanceListeners.put(application, al);
				application.addApplicationInstanceListener(al);
			}
		}
		catch (Exception e)
		{
			// An exception ends the method after logging, leaving earlier registrations in place
			// and the instance listener unattached.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.split("", 121+1) + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (mbeansEnabled)
			{
				// Unregisters fourteen names, matching the count registered on create.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(61*7, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(7*5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(59*35, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(894/155, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.split("", 776/233));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.split("", 113-99));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(92+16, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.split("", 1066/251));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.split("", 41*63));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(752/170, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.split("", 4-47));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(14 - -13, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(24 - -28, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.indexOf(783/136, ""));
			}
			// The listener is removed from the map under the lock but detached after the lock is
			// released; for an application never created here the removal returns null and nothing
			// is detached.
			AdminApplicationInstanceListener ain = null;
			synchronized(this)
			{
				ain = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}

			if (ain != null)
				application.removeApplicationInstanceListener(ain);
		}
		catch (Exception e)
		{
			// If an unregister call throws, the instance listener is neither removed from the map
			// nor detached.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.indexOf(-38 - -44, "") + e.toString());
		}
	}
}
