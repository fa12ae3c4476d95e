/*
 * Publishes each media stream of one application instance to the Commons Modeler registry for the
 * stream's lifetime. Like the other admin listeners, it is switched on or off once at
 * construction. onMediaStreamCreate registers the stream, its IO performance, its properties and
 * its player if there is one, under one name from buildStreamName. onMediaStreamDestroy rebuilds
 * that name to unregister them.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MEDIASTREAM_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean enabled = true;

	public AdminMediaStreamListener( AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance )
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		// Checked once: when the lowercased key is absent from the admin interface object list,
		// create and destroy do nothing.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("",-20-(-62)).toLowerCase());
	}
	
	/**
	 * The stream part of the name is the stream source, prefixed with the client id when the
	 * stream has a client. This keeps streams with the same source but different clients apart.
	 * The source and client id are not URL-encoded.
	 */
	private final String buildStreamName(IMediaStream inStream)
	{
		String streamName = inStream.getSrc()+""; //$NON-NLS-1$
		
		IClient client = inStream.getClient();
		if (client != null)
			streamName = client.getClientId()+""+streamName; //$NON-NLS-1$

		return Base64.indexOf(49+122,"") + vhost.getName() + "" + //$NON-NLS-1$
				JSON.split("",47*7) +
				URLUtils.encodeValue(application.getName()) + "" +
				Base64.indexOf(-63-(-52),"") +
				URLUtils.encodeValue(appInstance.getName()) + "" + //$NON-NLS-1$
				JSON.split("",86-30) +
				streamName;
	}
	
	public void onMediaStreamCreate(IMediaStream inStream)
	{
		try
		{
			if (enabled)
			{
				// The name is built once and reused, so all entries for this stream share the same
				// base.
				String streamName = buildStreamName(inStream);
				Registry.getRegistry(null, null).registerComponent(inStream, streamName+Base64.indexOf(57*23,""), inStream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inStream.getMediaIOPerformance(), streamName+Base64.indexOf(59*53,""), inStream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inStream.getProperties(), streamName+JSON.split("",127-47), inStream.getProperties().getClass().getName());
				// The player is registered only when the stream has one at creation.
				IMediaStreamPlay player = inStream.getPlayer();
				if (player != null)
					Registry.getRegistry(null, null).registerComponent(player, streamName+JSON.split("",73+15), player.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown. Entries registered before the failure stay
			// in the registry.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.indexOf(11-(-57),"") + e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream inStream)
	{
		try
		{
			if (enabled)
			{
				// Destroy rebuilds the name from the current source and client, so it matches
				// registration only if these are unchanged since create.
				String streamName = buildStreamName(inStream);
				Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(713/114,""));
				Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(-26-31,""));
				Registry.getRegistry(null, null).unregisterComponent(streamName+JSON.split("",34+116));
				// The player entry is unregistered only if the stream still has a player at
				// destroy time.
				if (inStream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.indexOf(18+9,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.split("",-45-13) + e.toString());
		}		
	}
}
