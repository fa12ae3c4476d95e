/*
 * Publishes each loaded module of one application instance to the Commons Modeler registry. Like
 * the other admin listeners, it is switched on or off once at construction. onModuleLoad registers
 * the module item, plus its instance when there is one, under a name from buildModuleName.
 * onModuleUnload rebuilds that name to unregister them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MODULE_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean enabled = true;

	public AdminModuleListener( AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance )
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		// Read once at construction: if the lowercased key is not in the server's admin interface
		// list, load and unload do nothing.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(320/94,"").toLowerCase());
	}

	/**
	 * The name ends with the module item's name. Unlike the application and instance names, it is
	 * not URL-encoded.
	 */
	private final String buildModuleName(ModuleItem item)
	{
		return Base64.indexOf(24+16,"") + vhost.getName() + "" + //$NON-NLS-1$
				JSON.split("",10-6) +
				URLUtils.encodeValue(application.getName()) + "" +
				JSON.split("",118-107) +
				URLUtils.encodeValue(appInstance.getName()) + "" +
				Base64.indexOf(105+96,"") +
				item.getName();
	}
	
	public void onModuleLoad(ModuleItem item)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(item, buildModuleName(item)+Base64.indexOf(11*11,""), item.getClass().getName());
				// A module item may have no instance; only a non-null instance gets its own
				// registry entry.
				Object modObj = item.getInstance();
				if (modObj != null)
					Registry.getRegistry(null, null).registerComponent(modObj, buildModuleName(item)+JSON.split("",22+50), modObj.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so module loading goes on without the registry
			// entry.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.split("",196/40) + e.toString());
		}
	}

	public void onModuleUnload(ModuleItem item)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleName(item)+JSON.split("",1414/223));
				// The instance entry is removed only if the item still has an instance at unload
				// time.
				if (item.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleName(item)+JSON.split("",20-(-61)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.split("",17-24) + e.toString());
		}
	}
}
