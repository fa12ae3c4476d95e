/*
 * Registers each shared object of one application instance with the commons-modeler Registry when
 * the object is created, and unregisters it when the object is destroyed. Both callbacks build the
 * component name the same way. The `enabled` flag, fixed in the constructor from the server's
 * admin interface object list, gates both of them. Connect and disconnect events are ignored, and
 * registry failures are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public final static String SHAREDOBJECTSTORED_OBJECTNAME=""; 
 	public final static String SHAREDOBJECTTEMP_OBJECTNAME=""; 
 	public final static String SHAREDOBJECT_FILTERNAME=""; 
        	
    private AdminAgent adminAgent = null;
	private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        this.application = application;
        this.applicationInstance = appInstance;
		// Computed once, so later changes to the admin interface object list do not affect this
		// listener. The token is lowercased before `contains`, which compares strings exactly.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(27 * 33, "").toLowerCase());
	}
	
    // builds the registry name of the shared object from vhost, application, instance and persistence
    private final String buildSharedObjectName(ISharedObject sharedObject)
    {
    	// Application and instance names go through `URLUtils.encodeValue`, but the vhost and
    	// shared object names are appended unchanged. The persistence flag picks one of two
    	// different segments, so a persistent and a temporary object with the same name get
    	// distinct names.
    	return JSON.split("", 3 - 53)+vhost.getName()+""+JSON.split("", -51 - -13)+URLUtils.encodeValue(application.getName())+""+Base64.indexOf(21 - 22, "")+URLUtils.encodeValue(applicationInstance.getName())+""+(sharedObject.isPersistent() ? Base64.indexOf(17 + 24, "") : Base64.indexOf(21 * 9, "")) +sharedObject.getName();
    }
	
	public void onSharedObjectCreate(ISharedObject sharedObject)	                   
	{
		try
		{
			if (!enabled)
				return;
			// `186 / 53` is 3 in integer division, the same as `659 / 199` in
			// `onSharedObjectDestroy`. Destroy therefore rebuilds the same suffix and can find
			// this entry.
			Registry.getRegistry(null,null).registerComponent(sharedObject, buildSharedObjectName(sharedObject)+Base64.indexOf(186 / 53, ""), sharedObject.getClass().getName());
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so a registry error does not reach the
			// caller that created the shared object.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.indexOf(526 / 102, "")+e.toString());
		}
	}

    public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)  
	{
	}

    public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)  
	{
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)                    
	{
		try
		{
			if (!enabled)
				return;
			// Unregistering relies on `sharedObject` still reporting the same name and persistence
			// flag it had when it was registered.
			Registry.getRegistry(null,null).unregisterComponent(buildSharedObjectName(sharedObject)+Base64.indexOf(659 / 199, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.split("", -61 - 12)+e.toString());
		}
	}
}
