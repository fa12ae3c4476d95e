package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

/**
 * A style that corresponds with xml:id="id" from the TTML timed text file
 */
public class TimedTextStyle
{

	private static final Class<TimedTextStyle> loggerClass = TimedTextStyle.class;

	// the object to use for synchronized code blocks
	protected Object lock = new Object();

	// the id of the style from the timed text file
	protected String id;

	// the style id if the style has a style reference.
	protected String styleRef = null;

	// set of properties
	protected WMSProperties properties = new WMSProperties();

	/**
	 * @param value
	 *            The xml:id of the new style
	 */
	public TimedTextStyle(String value)
	{
		this.id = value;
	}

	/**
	 * @return The lock to use for synchronized blocks of code
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * @return The properties of this style
	 */
	public WMSProperties getProperties()
	{
		WMSProperties val;
		synchronized (lock)
		{
			val = properties;
		}
		return val;
	}

	/**
	 * @return The id of this style
	 */
	public String getId()
	{
		String val;
		synchronized (lock)
		{
			val = id;
		}
		return val;
	}

	/**
	 * @param value
	 *            The new id for this style
	 */
	public void setId(String value)
	{
		synchronized (lock)
		{
			id = value;
		}
	}

	/**
	 * @return The style id if this style references a style
	 */
	public String getStyleRef()
	{
		return styleRef;
	}

	/**
	 * @param value
	 *            The style id to reference this style
	 */
	public void setStyleRef(String value)
	{
		styleRef = value;
	}

	// write out some description of the style
	public String toString()
	{
		return String.format(JSON.split("",-11 - -51), JSON.split("",374/97), id, StringUtils.toStringList(properties));
	}

}
