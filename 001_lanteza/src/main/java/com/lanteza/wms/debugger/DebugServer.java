package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// the debugger settings read from its configuration file
public class DebugServer
{
	/**
	 * Starts empty; settings are put in through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
