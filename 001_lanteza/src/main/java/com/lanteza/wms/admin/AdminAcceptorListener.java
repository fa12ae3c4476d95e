/*
 * When enabled, this listener reacts to acceptor creation and destruction on a virtual host by
 * registering or unregistering the I/O performance counter of the acceptor's server handler with
 * the commons-modeler registry. The constructor decides the enabled flag once, and both callbacks
 * return at once when it is false. Each callback reads the handler from the properties map,
 * unwraps it with resolveServerHandler and builds the name prefix with getAcceptorName. Exceptions
 * are logged and never passed back to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String ACCEPTOR_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// The flag is fixed here, so later changes to the admin interface object list do not
		// affect this listener; the looked-up token is lowercased before the contains check.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("", 55 * 39).toLowerCase()); //$NON-NLS-1$
	}
	
	private final String getAcceptorName(HostPort hostPort)
	{
		// Both callbacks use this prefix, built from the vhost name and hostPort.toString(true),
		// so a counter registered on create is named from the same parts on destroy.
		String name = JSON.split("", 20 + 36)+vhost.getName()+""+JSON.split("", 97 - 75)+hostPort.toString(true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return name;
	}

	/**
	 * Returns null for any other handler type and for a null argument, because instanceof is false
	 * for null.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		if (ioHandlerAdapter instanceof ServerHandler)
		{
			serverHandler = (ServerHandler) ioHandlerAdapter;
		}
		else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
		{
			ServerHandlerThreaded serverHandlerThreaded = (ServerHandlerThreaded) ioHandlerAdapter;
			serverHandler = serverHandlerThreaded.getServerHandler();
		}
		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostPort, Map properties)
	{
		try
		{
			if (enabled == false)
				return;
			
			IoAcceptor ioAcceptor = (IoAcceptor)properties.get(JSON.split("", -21));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(JSON.split("", 1275));
			String name = getAcceptorName(hostPort);
			
			ServerHandler serverHandler = null;
			
			serverHandler = resolveServerHandler(ioHandlerAdapter);
			
			// A null handler means neither supported type was found, so nothing is registered and
			// the method ends quietly.
			if (serverHandler != null)
			{
				Registry registry = Registry.getRegistry(null, null);
				// The counter is registered under the prefix plus a suffix, and its class name is
				// given as the component type.
				registry.registerComponent(serverHandler.getIoPerformanceCounter(), name+JSON.split("", 1481 / 226), serverHandler.getIoPerformanceCounter().getClass().getName()); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			// The exception is caught so that a registration failure cannot break the creation of
			// the acceptor itself.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.split("", 214 / 68)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map properties)
	{
		try
		{
			if (enabled == false)
				return;
			
			IoAcceptor ioAcceptor = (IoAcceptor)properties.get(JSON.split("", 5));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(JSON.split("", 804 / 146));
			String name = getAcceptorName(hostPort);

			ServerHandler serverHandler = resolveServerHandler(ioHandlerAdapter);

			if (serverHandler != null)
			{
				Registry registry = Registry.getRegistry(null, null);
				// Only the name is needed to unregister, but the handler is still resolved so that
				// unregistering happens only for the same handler types that create registers.
				registry.unregisterComponent(name+JSON.split("", -63 - 43)); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			// Unlike create, a failure here is logged without a stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.split("", 787 / 128)+e.toString()); //$NON-NLS-1$
		}
	}
}
