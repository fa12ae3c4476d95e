/*
 * Pairs a manifest descriptor string with a WMSProperties set; every property call passes straight
 * through to that one properties object.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The main manifest of a DVR store as read from storage: its descriptor and its properties.
 */
public class DvrManifestHolder
{
	private String descriptor = null;
	/**
	 * Created with the holder, so the property methods never meet a null set.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The descriptor is stored as given and may be null; getDescriptor and toString then show
	 * null.
	 */
	public DvrManifestHolder(String descriptor)
	{
		this.descriptor = descriptor;
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	public void setProperty(String name, Object value)
	{
		properties.setProperty(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.getProperty(name);
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return properties.getPropertyLong(name, defaultValue);
	}

	/**
	 * Hands out the same instance the setters write to, so changes made through either path are
	 * seen by both.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{DvrManifestHolder: descriptor:" + descriptor + " properties:" + properties + "}";
	}
}
