/*
 * Registers each idle worker of one vhost with the commons-modeler Registry when it is created,
 * and unregisters it on destroy, under a name built from the vhost name and the worker's index.
 * Registration happens only if the constructor found this listener's token in the server's admin
 * interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public final static String VHOSTIDLEWORKER_OBJECTNAME=""; 
	public final static String VHOSTIDLEWORKER_FILTERNAME=""; 
        	
    private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("", 636 / 116).toLowerCase());
	}
	
    private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
	{
    	int idx = idleWorker.getIndex();
		// Workers of the same vhost are told apart only by `getIndex()`. Two live workers with the
		// same index would therefore collide in the registry.
		return JSON.split("", -42 - 40)+vhost.getName()+""+JSON.split("", 53 * 17)+Base64.indexOf(-17 - 45, "") +idx;
	}

	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			// The `enabled` check sits inside the try, so a failing registration is logged rather
			// than thrown to the code creating the worker.
			if (enabled)
			    Registry.getRegistry(null,null).registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.indexOf(329 / 109, "")+e.toString());
		}
	}
    
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			// Destroy rebuilds the name from the current index, so the index must not change
			// between create and destroy.
			if (enabled)
				Registry.getRegistry(null,null).unregisterComponent(buildIdleWorkerName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.indexOf(-45 - -3, "")+e.toString());
		}
	}


}
