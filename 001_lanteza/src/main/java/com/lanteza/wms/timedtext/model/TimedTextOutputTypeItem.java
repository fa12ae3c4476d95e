package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

// an output of timed text: a name, the streaming protocol it serves and the timed text type (format) it uses
public class TimedTextOutputTypeItem
{
	private String name = null;
	private String streamProtocol = null;
	private String timedTextType = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * All three values are stored as given. None is checked, and none can be changed later.
	 */
	public TimedTextOutputTypeItem(String name, String streamProtocol, String timedTextType)
	{
		this.name = name;
		this.streamProtocol = streamProtocol;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public String getStreamProtocol()
	{
		return streamProtocol;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "{TimedTextOutputTypeItem: name:" + name + " protocol:" + streamProtocol + " type:" + timedTextType + "}";
	}
}
