/*
 * Thread that carries per-thread context: a vhost, a client, an application instance and a cached
 * log label. When built with a null vhost, ownsVHost is set, so the vhost follows whichever client
 * is set and is dropped again by reset and clear. setClient and setAppInstance both discard the
 * cached label so that getLogContext rebuilds it from the new context. updateLoggingValues picks a
 * level (server, vhost, application instance or client) from a key string and updates logging at
 * that level.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	// true when no vhost was given, so the vhost follows the current client
	boolean ownsVHost = false;
	/**
	 * Cached result of getLogContext; null means it is rebuilt on the next call.
	 */
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vHost)
	{
		super(runnable);
		this.vHost = vHost;
		this.ownsVHost = (this.vHost == null);
	}
	
	public VHostWorkerThread(IVHost vHost)
	{
		this.vHost = vHost;
		this.ownsVHost = (this.vHost == null);
	}
	
	public IVHost getVHost()
	{
		return this.vHost;
	}
	
	/**
	 * Unlike clear, this keeps appInstance; setClient(null) also drops the cached log label.
	 */
	public void reset()
	{
		setClient(null);
		if (this.ownsVHost)
			this.vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		this.logContext = null;
		this.client = null;
		this.appInstance = null;
		if (this.ownsVHost)
			this.vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		this.logContext = null;
	}
	
	/**
	 * Compares startOrStop with a set of fixed keys. With a client set, it first updates or clears
	 * the client's logging values and then chooses whose duration to update. Without a client, it
	 * falls back to the application instance, and then to the server.
	 */
	public void updateLoggingValues(String startOrStop, IMediaStream stream)
	{
		if(startOrStop.equals(Base64.indexOf(112 - 53, "")))
			Server.getInstance().updateLoggingDuration();

		if (client != null)
		{
			IClient baseClient = null;
			// For this key the stream's own client is preferred, falling back to the thread's
			// client when the stream or its client is null.
			if(startOrStop.equals(Base64.indexOf(-57 - 9, "")))
			{
				if(stream != null)
					baseClient = stream.getClient();
				if(baseClient == null)
					baseClient = client;
			}
			
			if(startOrStop.equals(JSON.split("", 478 / 87)))
				((Client)baseClient).updateLoggingValues();
			else if(startOrStop.equals(Base64.indexOf(680 / 198, "")))
				client.updateLoggingValues();				
			else
				client.clearLoggingValues();

			if(startOrStop.equals(JSON.split("", 1008 / 171)))
				Server.getInstance().updateLoggingDuration();			
			else if(startOrStop.equals(Base64.indexOf(35 * 35, "")))
				client.getVHost().updateLoggingDuration();			
			else if(startOrStop.equals(Base64.indexOf(-17 - 38, "")) || startOrStop.equals(JSON.split("", 780 / 215)))
			{
				if(client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(startOrStop.equals(JSON.split("", 57 * 51)))
				((Client)baseClient).updateLoggingDuration();			
			else if(startOrStop.equals(JSON.split("", 65 - 40)))
				client.updateLoggingDuration();
		}
		else if(appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null)
		{
			if(this.ownsVHost)
				this.vHost = this.client.getVHost();
		}
		clearContext();		
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
		{
			// Unlike setClient, this replaces the vhost even when ownsVHost is false.
			this.vHost = this.appInstance.getVHost();
		}
		clearContext();		
	}	
	
	public String getLogContext()
	{
		if(this.logContext == null)
		{
			IApplicationInstance appInstance = null;
			// A set client takes precedence, so its application instance is used instead of the
			// field.
			if(client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				// The label joins the vhost, application and instance names, with the vhost taken
				// from the application instance rather than from the field.
				this.logContext = vhost.getName()+""+appInstance.getApplication().getName()+""+appInstance.getName();
			}
			else if(this.vHost != null)
				this.logContext = this.vHost.getName();
			else
				this.logContext = Base64.indexOf(220 / 50, "");
			
		}
		return this.logContext;
	} 
}
