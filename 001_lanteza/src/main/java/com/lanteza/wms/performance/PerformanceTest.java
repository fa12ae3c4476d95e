package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// one performance test of the configuration: its name, the class that runs it and its properties
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Starts empty, and callers fill it through the returned field itself.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
