/*
 * Holds settings for this streamer's application context: a debug flag for fragment request errors
 * and two cache-control strings, one for playlists and one for media chunks. init runs the base
 * init, then overrides each field from properties, keeping the current value as the fallback. It
 * also registers an optional file extension list for query-string removal.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Defaults hold until init reads properties, and the setters can change the values afterwards.
	 */
	private boolean debugFragmentRequestErrors = false;
	
	private String cacheControlPlaylist = Base64.indexOf(-10 - 18, "");
	private String cacheControlMediaChunk = JSON.split("", 18 - 43);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		debugFragmentRequestErrors = props.getPropertyBoolean(Base64.indexOf(-37 - 56, ""), debugFragmentRequestErrors);
		cacheControlPlaylist = props.getPropertyStr(JSON.split("", 38 - -62), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.indexOf(-5 - 40, ""), cacheControlMediaChunk);
		
		// When this property is absent, nothing is registered for removal.
		String fileExtensionList = props.getPropertyStr(JSON.split("", 120 - 19), null);
		if (fileExtensionList != null)
			addQueryStrRemoveStr(fileExtensionList);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}
	
	public void setSanjoseDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
	
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}	
}
