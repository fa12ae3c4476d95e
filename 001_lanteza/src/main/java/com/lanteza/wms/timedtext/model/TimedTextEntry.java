/*
 * Holds one caption's start and end in milliseconds, its text, optional region and style
 * references and a properties object, with setters for all but the properties.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

import java.nio.charset.Charset;

// one caption: its start and end time in milliseconds, its text and where it is shown
public class TimedTextEntry
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected String text = null;
	protected String regionRef = null;
	protected String styleRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getDuration()
	{
		// An end before the start gives a negative value, because nothing here checks the order.
		return endTime - startTime;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// size of the caption as a 3GPP text sample: 16 bit length then the UTF-8 text
	public long getSampleSize()
	{
		// Counts UTF-8 bytes and not characters: text "é" gives 2 + 2 = 4, and null text gives 2.
		return 2 + (text == null ? 0 : text.getBytes(Charset.forName("UTF-8")).length);
	}

	public String toString()
	{
		return "{TimedTextEntry: " + startTime + "-" + endTime + (regionRef == null ? "" : " region:" + regionRef) + " text:" + text + "}";
	}
}
