/*
 * Tracks the lifecycle of each vhost for the admin interface. On create it attaches an idle-worker
 * listener. On init it registers the vhost and its internal components with the commons-modeler
 * Registry and attaches application and acceptor listeners. On shutdown completion it unregisters
 * the same names and detaches all three listeners. The three listener maps, keyed by vhost and
 * guarded by `synchronized(this)`, hold the shared state between these callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public final static String VHOST_OBJECTNAME="";
	public final static String VHOST_FILTERNAME="";
        	
    private AdminAgent adminAgent = null;
	/**
	 * One child listener per vhost is kept in each map, so shutdown can detach exactly the
	 * instance that was attached. Every read and write of these maps happens inside
	 * `synchronized(this)`.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		// This flag gates only the Registry calls in this class. Child listeners are still created
		// and check their own flags.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(65 + 108, "").toLowerCase());
	}

    private final String buildVHostName(IVHost vhost)
	{
		return Base64.indexOf(15 * 27, "")+vhost.getName();
	}

    public void onVHostCreate(IVHost vhost)                   
	{
		try
		{
			// The idle-worker listener is created here regardless of `enabled`, and the map is
			// updated under the lock that shutdown uses for removal.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.split("", 42 - -37)+e.toString());
		}
    }

    public void onVHostInit(IVHost vhost) 
	{
		try
		{
			// Every registration below shares one try block. If any call throws, the remaining
			// registrations and the listener setup further down are skipped, and only the log
			// entry remains.
			if (enabled)
			{
				String baseName = buildVHostName(vhost);
			    Registry.getRegistry(null,null).registerComponent(vhost, baseName+Base64.indexOf(55 - -62, ""), vhost.getClass().getName());
			    // The cast requires the concrete class to be `VHost`. Any other `IVHost`
			    // implementation throws `ClassCastException` here, which is caught below.
			    Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(), baseName+JSON.split("", 125 - 107), ((VHost)vhost).getWatchDogThread().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(), baseName+Base64.indexOf(1141 / 166, ""), vhost.getIOScheduler().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(), baseName+Base64.indexOf(1050 / 205, ""), vhost.getHandlerThreadPool().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(), baseName+Base64.indexOf(122 + 18, ""), vhost.getTransportThreadPool().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(), baseName+JSON.split("", 22 + 39), vhost.getIoPerformanceCounter().getClass().getName());
			    // Indexed counters are registered in the order 0, 1, 2, 4, 3, each under its own
			    // name segment. Together with the other entries this gives 18 fixed names per
			    // vhost, and shutdown unregisters 18 names.
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0), baseName+Base64.indexOf(644 / 151, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1), baseName+JSON.split("", 15 * 63), vhost.getIoPerformanceCounter(1).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2), baseName+JSON.split("", -43 - 22), vhost.getIoPerformanceCounter(2).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4), baseName+JSON.split("", 49 * 59), vhost.getIoPerformanceCounter(4).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3), baseName+JSON.split("", 60 - 51), vhost.getIoPerformanceCounter(3).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getProperties(), baseName+JSON.split("", 386 / 71), vhost.getProperties().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(), baseName+JSON.split("", 15 * 25), vhost.getConnectionCounter().getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0), baseName+Base64.indexOf(446 / 68, ""), vhost.getConnectionCounter(0).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1), baseName+JSON.split("", 23 * 57), vhost.getConnectionCounter(1).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2), baseName+JSON.split("", 31 * 23), vhost.getConnectionCounter(2).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4), baseName+JSON.split("", 21 * 3), vhost.getConnectionCounter(4).getClass().getName());
			    Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3), baseName+JSON.split("", 31 * 31), vhost.getConnectionCounter(3).getClass().getName());
			    
				// With no stream type list, no stream entries are registered. Otherwise each
				// stream type adds two entries, its definition and its properties, so a vhost with
				// 2 stream types ends up with 18 + 4 = 22 registrations.
				StreamList streamTypeList = vhost.getStreamTypes();
				if (streamTypeList != null)
				{
					Iterator iter = streamTypeList.getStreamTypeNames().iterator();
					while(iter.hasNext())
					{
						String streamTypeName = (String)iter.next();
					    StreamItem streamItem = streamTypeList.getStreamDef(streamTypeName);
					    Registry.getRegistry(null,null).registerComponent(streamItem, baseName+JSON.split("", 306 / 78)+streamTypeName+Base64.indexOf(951 / 136, ""), streamItem.getClass().getName());
					    Registry.getRegistry(null,null).registerComponent(streamItem.getProperties(), baseName+JSON.split("", -6 - -38)+streamTypeName+Base64.indexOf(2 + 93, ""), streamItem.getProperties().getClass().getName());
					}
				}
			}
			
			// This block runs even when `enabled` is false, so application and acceptor listeners
			// are attached either way. They are skipped only if an earlier registration threw.
			synchronized(this)
			{
				AdminApplicationListener appListener = new AdminApplicationListener(adminAgent, vhost);
				applicationListeners.put(vhost, appListener);
				vhost.addApplicationListener(appListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.split("", 177 / 44)+e.toString());
		}
	}


	/**
	 * No cleanup happens at shutdown start; unregistering and detaching are left until
	 * `onVHostShutdownComplete`.
	 */
	public void onVHostShutdownStart(IVHost vhost)                    
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)                    
	{
		try
		{
			
			if (enabled)
			{
				// Each unregistered name must equal one built in `onVHostInit` for the Registry to
				// find it.
				String baseName = buildVHostName(vhost);
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(43 + 109, ""));
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 114 + 117));
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 886 / 138));
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 52 - -13));
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 123 + 101));
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 72 + 55));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 49 * 3));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 25 * 5));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 122 + 53));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", 47 * 59));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(471 / 145, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(97 + 58, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(11 * 57, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(104 + 114, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(18 - 4, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(1275 / 183, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(64 + 25, ""));			    
			    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(19 * 21, ""));			    

				// Stream entry names are rebuilt from the stream type list as it stands at
				// shutdown. A type added after init is looked up under a name that was never
				// registered, and a removed type is not unregistered.
				StreamList streamTypeList = vhost.getStreamTypes();
				if (streamTypeList != null)
				{
					Iterator iter = streamTypeList.getStreamTypeNames().iterator();
					while(iter.hasNext())
					{
						String streamTypeName = (String)iter.next();
					    Registry.getRegistry(null,null).unregisterComponent(baseName+JSON.split("", -34 - -21)+streamTypeName+JSON.split("", 43 - -63));
					    Registry.getRegistry(null,null).unregisterComponent(baseName+Base64.indexOf(-50 - 26, "")+streamTypeName+JSON.split("", 59 * 3));
					}
				}
			}

			AdminApplicationListener appListener=null;
			AdminAcceptorListener acceptorListener=null;
			AdminVHostIdleWorkerListener idleWorkerListener=null;
			// Entries are removed under the lock, and the listeners are detached afterwards,
			// outside it. `remove` yields null when create or init did not store a listener, for
			// example after an earlier exception, which is why each detach is guarded.
			synchronized (this)
			{
				appListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			if (appListener != null)
				vhost.removeApplicationListener(appListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.split("", 925 / 142)+e.toString());
		}
	}

	/**
	 * Client connections to the vhost are ignored by this listener.
	 */
	public void onVHostClientConnect(IVHost vhostItem, IClient client, RequestFunction function, AMFDataList params)                    
	{
	}

}
