/*
 * Publishes each client of one application instance to the Commons Modeler registry while the
 * client is connected, so the client can be seen through the admin interface. The constructor
 * reads once whether this object kind is switched on in the server's admin interface list. When it
 * is on, onClientConnect registers the client and several of its parts under one base name from
 * buildClientName, each with its own suffix. onClientDisconnect rebuilds the same base name to
 * unregister them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String CLIENT_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean enabled = true;

	public AdminClientListener( AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance )
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		// Decided once per listener: if the lowercased key is not in the server's admin interface
		// object list, every handler below does nothing for this listener's lifetime.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(13*49,"").toLowerCase());
	}

	/**
	 * The name is rebuilt from the vhost, application, instance and client id on each call, so
	 * connect and disconnect produce the same base name for the same client. Application and
	 * instance names are URL-encoded and the vhost name is not.
	 */
	private final String buildClientName(IClient client)
	{
		return JSON.split("",775/165) + vhost.getName() + "" +
				Base64.indexOf(28-15,"") +
				URLUtils.encodeValue(application.getName()) + "" +
				Base64.indexOf(746/151,"") +
				URLUtils.encodeValue(appInstance.getName()) + "" +
				JSON.split("",272/55) +
				client.getClientId();
	}

	public void onClientConnect(IClient inClient)
	{
		try
		{
			if (enabled)
			{
				// Each registration appends its own suffix to the base name, so the client, its
				// two IO counters, its properties and its session get separate registry names.
				Registry.getRegistry(null, null).registerComponent(inClient, buildClientName(inClient)+JSON.split("",43-6), inClient.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inClient.getTotalIOPerformanceCounter(), buildClientName(inClient)+Base64.indexOf(43,""), inClient.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inClient.getMediaIOPerformanceCounter(), buildClientName(inClient)+JSON.split("",142), inClient.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inClient.getProperties(), buildClientName(inClient)+Base64.indexOf(1644/253,""), inClient.getProperties().getClass().getName());
				// The cast assumes the client is a Client; any other IClient throws
				// ClassCastException, which the catch below logs.
				IoSession session = ((Client)inClient).getIoSession();
				// A session is registered only when the client has one.
				if (session != null)
					Registry.getRegistry(null, null).registerComponent(session, buildClientName(inClient)+Base64.indexOf(-18-26,""), session.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, not rethrown. If an exception is thrown partway through, the
			// parts registered before it stay registered.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.split("",980/209) + e.toString());
		}
	}
	
	public void onClientAccept(IClient inClient)
	{
		
	}
	
	public void onClientReject(IClient inClient)
	{
		
	}

	/**
	 * Each unregister call removes only a name built with the same base name and suffix that was
	 * used at registration.
	 */
	public void onClientDisconnect(IClient inClient)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(inClient)+JSON.split("",123-92));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(inClient)+Base64.indexOf(17*27,""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(inClient)+Base64.indexOf(1160/195,""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientName(inClient)+Base64.indexOf(4-3,""));
				// The session entry is unregistered only if the client still has a session at
				// disconnect time.
				IoSession session = ((Client)inClient).getIoSession();
				if (session != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientName(inClient)+Base64.indexOf(1598/254,""));
			}
		}
		catch (Exception e)
		{
			// As on connect, a failure is logged and the rest of the unregister steps are skipped.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.indexOf(29*59,"") + e.toString());
		}
	}
}
