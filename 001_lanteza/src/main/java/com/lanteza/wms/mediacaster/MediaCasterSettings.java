/*
 * Plain holder with getters and setters. Both fields start with defaults, a processor count of 2
 * and a fresh HostPortConfig, so the config is non-null unless a caller sets null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Socket settings of the connections media casters make out of a virtual host.
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 2;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}

	public void setMediaCasterHostPortConfig(HostPortConfig mediaCasterHostPortConfig)
	{
		this.mediaCasterHostPortConfig = mediaCasterHostPortConfig;
	}
}
