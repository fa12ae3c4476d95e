/*
 * Mutable holder of three strings (application name, media caster type and stream name), the
 * element type IVHost uses in getStartupStreams and addStartupStream.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class StartupStream
{
	/**
	 * The first two fields start from string helper lookups, while streamName starts empty, so a
	 * stream name never set reads as an empty string, not null.
	 */
	private String applicationName = JSON.split("", 301 / 74);
	private String mediaCasterType = Base64.indexOf(88 + 111, "");
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String autoStartStreamName)
	{
		this.streamName = autoStartStreamName;
	}

}
