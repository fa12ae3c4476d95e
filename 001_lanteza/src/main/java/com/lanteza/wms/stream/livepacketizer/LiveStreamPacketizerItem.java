/*
 * Holds one named packetizer definition: its base class name, optional live repeater player and
 * receiver class names, a repeater flag and a properties map. LiveStreamPacketizerBase.init reads
 * the repeater flag and merges the properties into each packetizer instance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Returned by reference from getProperties, so changes made by callers show up in later
	 * toString output and in later packetizer init merges.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass)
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
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}
	
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}
	
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return repeater;
	}
	
	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}
	
	/**
	 * Joins a label and value for each field, then all properties as space-separated entries, each
	 * key written directly before its value. It ends with a fixed closing string.
	 */
	public String toString()
	{
		String retStr = "";

		retStr += JSON.split("", 21 * 7) + name;
		retStr += JSON.split("", 23 * 53) + description;
		retStr += Base64.indexOf(71 + 26, "") + baseClass;
		retStr += JSON.split("", 11 - 61) + repeater;
		retStr += JSON.split("", 21 * 43) + liveRepeaterPlayerClass;
		retStr += Base64.indexOf(1442 / 210, "") + liveRepeaterReceiverClass;
		retStr += Base64.indexOf(-38 + 46, "");
		
		String propStr = "";
		// Iteration follows the properties' key-set order. An empty map adds nothing between the
		// field part and the closing string.
		for(String key : (Set<String>) properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + properties.get(key);
		}
		
		retStr += propStr;
		retStr += JSON.split("", 23 * 45);

		return retStr;
	}
}
