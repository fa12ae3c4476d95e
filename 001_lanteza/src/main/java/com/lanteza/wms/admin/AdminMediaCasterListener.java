/*
 * Publishes the media casters of one application instance, and the source stream each one is
 * currently fed from, to the Commons Modeler registry. Like the other admin listeners, it is
 * switched on or off once at construction from the server's admin interface object list. Creating
 * a caster registers the caster and its stream item. onSetSourceStream swaps the registered source
 * stream and records it in streamsByCaster. Destroying a caster unregisters all of these.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MEDIACASTERLISTENER_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean enabled = true;
	/**
	 * Maps each caster to the source stream currently registered for it. Having an entry is how
	 * the listener knows a stream entry needs unregistering.
	 */
	private Map streamsByCaster = new HashMap();

	public AdminMediaCasterListener( AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance )
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		// Read once: if the lowercased key is not in the admin interface object list, every
		// handler is a no-op.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.split("",-64-27).toLowerCase());
	}
	
	private final String buildCasterName(IMediaCaster inCaster)
	{
		// The base name ends with the URL-encoded caster id, so each caster in the same
		// application instance gets its own name.
		return Base64.indexOf(285,"") + vhost.getName() + "" +
				JSON.split("",258/82) +
				URLUtils.encodeValue(application.getName()) + "" +
				Base64.indexOf(17*59,"") +
				URLUtils.encodeValue(appInstance.getName()) + "" +
				Base64.indexOf(52-37,"") +
				URLUtils.encodeValue(inCaster.getMediaCasterId());
	}
	
	public void onMediaCasterCreate(IMediaCaster inCaster)
	{
		try
		{
			if (enabled)
			{
				// The caster and its stream item are registered under the same base name with
				// different suffixes.
				Registry.getRegistry(null, null).registerComponent(inCaster, buildCasterName(inCaster)+JSON.split("",41*49), inCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(inCaster.getMediaCasterStreamItem(), buildCasterName(inCaster)+Base64.indexOf(43*5,""), inCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown, so a failed registration does not stop
			// caster creation.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.indexOf(65-50,"") + e.toString());
		}
	}


	public void onMediaCasterDestroy(IMediaCaster inCaster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(inCaster)+JSON.split("",-10-19));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(inCaster)+JSON.split("",92+26));
				// The stream entry is unregistered only if a source stream was recorded. remove
				// also drops the map entry, so the caster is not kept in the map after destroy.
				if (streamsByCaster.remove(inCaster) != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(inCaster)+JSON.split("",248/40));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.split("",-5-17) + e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
	
	/**
	 * Example: setting stream A and then stream B unregisters A's entry and registers B's. Then
	 * passing null unregisters B and leaves the caster with no map entry.
	 */
	public void onSetSourceStream(IMediaCaster inCaster, IMediaStream inStream)
	{
		try
		{
			if (enabled)
			{
				// Any earlier source stream is removed first, so at most one stream entry is
				// registered per caster.
				if (streamsByCaster.remove(inCaster) != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(inCaster)+Base64.indexOf(230/59,""));
				
				if (inStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(inStream, buildCasterName(inCaster)+Base64.indexOf(78-22,""), inStream.getClass().getName());
					// The stream is recorded only after registration succeeds. If
					// registerComponent throws, no entry is added and destroy will not try to
					// unregister it.
					streamsByCaster.put(inCaster, inStream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.split("",-1-42) + e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
		
	}
	
}
