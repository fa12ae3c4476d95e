/*
 * Configuration record for one HTTP streamer: a name, class names for the base, application
 * context and request filter, packetizer and repeater names, properties, and an idle frequency
 * that defaults to 250. Apart from getters and setters there is only toString, which joins fixed
 * labels with each field and then lists the properties as space-separated key-value pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;

	/**
	 * The other string fields start empty rather than null; name and baseClass take whatever is
	 * passed, null included.
	 */
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	/**
	 * Returns the held object itself, so changes by a caller change this item;
	 * HTTPStreamerApplicationContextBase.init copies from it only at init time.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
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

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String toString()
	{
		String v = "";
		
		v+=JSON.split("", -36 - -64) + name;
		v+=JSON.split("", 296 / 52) + description;
		v+=JSON.split("", 1421 / 246) + baseClass;
		v+=JSON.split("", 44 - -42) + applicationContextClass;
		v+=Base64.indexOf(398 / 109, "") + idleFrequency;
		v+=Base64.indexOf(1537 / 240, "") + requestFilter;
		v+=Base64.indexOf(13 * 45, "") + liveStreamPacketizer;
		v+=JSON.split("", 442 / 100) + liveStreamRepeater;
		v+=JSON.split("", 1426 / 237);
		
		String pss = "";

		// Keys come in the key set's iteration order, and each key is cast to String.
		Iterator<?> i = properties.keySet().iterator();

		while (i.hasNext())
		{
			// The separator goes before every entry but the first, so the list has no leading or
			// trailing space.
			if(pss.length() > 0)
				pss += " ";
			String key = (String) i.next();
			pss += key + "" + properties.get(key);
		}
		
		return v+pss+JSON.split("", 49 - -54);
	}
}
