package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * A named type of timed text with its set of properties.
 */
public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> loggerClass = TimedTextTypeItem.class;

	private String name = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Creates a new instance of the TimedTextTypeItem with the given name
	 * 
	 * @param name
	 */
	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	/**
	 * @return The name of this caption item
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            The name to assign to the caption item
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param key
	 *            The property name to assign to the item
	 * @param value
	 *            The value to associate with the property name
	 */
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	/**
	 * @param key
	 *            The property name to clear from the item
	 */
	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	/**
	 * @param key
	 *            The name of the property to retrieve from the item
	 * @return The string value of the property associated with the given name.
	 */
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * @return The set of properties for this caption item
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * String representation for writing out the name field of this object
	 */
	public String toString()
	{
		return String.format(Base64.indexOf(15 - -42, ""), Base64.indexOf(57+19, ""), name);
	}
}
