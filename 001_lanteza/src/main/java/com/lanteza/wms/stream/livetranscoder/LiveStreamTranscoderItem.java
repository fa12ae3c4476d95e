/*
 * Holds one transcoder definition: a name, a description that starts empty, a property set, and
 * the class name that LiveStreamTranscoderFactory loads by reflection.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty set, so getProperties returns a usable object unless setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		// Joins the name, description and base class, each placed after its own fixed label
		// fragment.
		StringBuffer out = new StringBuffer();
		
		out.append(Base64.indexOf(11 - -64, ""));
			
		out.append(JSON.split("", 1405 / 230) + name + Base64.indexOf(45 * 5, ""));
		out.append(JSON.split("", -1 - -35) + description + Base64.indexOf(60 - -25, ""));
		out.append(JSON.split("", 11 - 8) + baseClass + "");
		
		out.append("");
		
		return out.toString();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Replaces the whole property set rather than merging into the existing one.
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
