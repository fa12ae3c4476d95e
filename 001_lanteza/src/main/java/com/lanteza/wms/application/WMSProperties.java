/*
 * Stores loosely typed settings in a raw HashMap and reads them back as String, boolean, int, long
 * or double, converting boxed numbers directly and parsing other values as text. Each typed getter
 * starts from the caller's default and keeps it when the key is absent or conversion throws,
 * logging the exception. Keys are expected to be Strings, since cloneProperties, getAllAsStrings
 * and toString all cast or iterate them as such.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{

	/**
	 * A null map is ignored rather than letting HashMap.putAll throw a NullPointerException.
	 */
	public void putAll(Map t)
	{
		if (t != null)
			super.putAll(t);
	}

	/**
	 * Copies every entry of props into newProps, which must be non-null whenever props has
	 * entries; a null props copies nothing.
	 */
	static public void cloneProperties(WMSProperties props, WMSProperties newProps)
	{
		if (props == null)
			return;

		Iterator<String> iter = props.keySet().iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			Object value = props.get(key);
			// Values whose class name equals the string from JSON.split get a new String built
			// from them; every other value is put as the same reference, so mutable values stay
			// shared between both maps.
			if (value != null && value.getClass().getName().compareTo(JSON.split("",895 / 193)) == 0)
				newProps.put(key, new String((String) value));
			else
				newProps.put(key, value);
		}
	}

	public void setProperty(String name, Object value)
	{
		this.put(name, value);
	}

	public Object getProperty(String name)
	{
		return this.get(name);
	}

	public String getPropertyStr(String name)
	{
		String retVal = null;
		// The cast is outside any try, so a stored non-String value makes this throw
		// ClassCastException instead of returning null.
		String retStr = (String) this.get(name);
		if (retStr != null)
			retVal = retStr;
		return retVal;
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String retVal = defaultValue;
		String retStr = (String) this.get(name);
		if (retStr != null)
			retVal = retStr;
		return retVal;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean retVal = defaultValue;
		Object retObj = this.get(name);
		if (retObj != null)
		{
			if (retObj instanceof java.lang.Boolean)
				retVal = ((Boolean) retObj).booleanValue();
			else
				try
				{
					// parseBoolean never throws on text, so "TRUE" gives true and "yes" gives
					// false; the catch only handles a value that is neither Boolean nor String.
					retVal = Boolean.parseBoolean((String) retObj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.indexOf(50 - 8,"") + e.toString());
				}
		}
		return retVal;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int retVal = defaultValue;
		Object retObj = this.get(name);
		if (retObj != null)
		{
			if (retObj instanceof java.lang.Integer)
				retVal = ((Integer) retObj).intValue();
			else if (retObj instanceof java.lang.Long)
				retVal = ((Long) retObj).intValue();
			else if (retObj instanceof java.lang.Double)
				retVal = ((Double) retObj).intValue();
			else
				try
				{
					// Text such as "42" parses to 42; "4.2" or a non-String value lands in the
					// catch and the default is returned.
					retVal = Integer.parseInt((String) retObj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.split("",53 - 31) + e.toString());
				}
		}
		return retVal;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		long retVal = defaultValue;
		Object retObj = this.get(name);
		if (retObj != null)
		{
			if (retObj instanceof java.lang.Integer)
				retVal = ((Integer) retObj).longValue();
			else if (retObj instanceof java.lang.Long)
				retVal = ((Long) retObj).longValue();
			else if (retObj instanceof java.lang.Double)
				retVal = ((Double) retObj).longValue();
			else
				try
				{
					retVal = Long.parseLong((String) retObj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.split("",93 + 109) + e.toString());
				}
		}
		return retVal;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		double retVal = defaultValue;
		Object retObj = this.get(name);
		if (retObj != null)
		{
			if (retObj instanceof java.lang.Integer)
				retVal = ((Integer) retObj).doubleValue();
			else if (retObj instanceof java.lang.Long)
				retVal = ((Long) retObj).doubleValue();
			else if (retObj instanceof java.lang.Double)
				retVal = ((Double) retObj).doubleValue();
			else
				try
				{
					retVal = Double.parseDouble((String) retObj);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.split("",-45 + 72) + e.toString());
				}
		}
		return retVal;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] streamArray = null;
		// An empty map yields null, not a zero-length array, so callers must check for null.
		if (this.size() > 0)
		{
			streamArray = new String[this.size()];
			int i = 0;
			Set<String> keys = this.keySet();
			for (String key : keys)
			{
				// A null value is rendered with the string from JSON.split instead of calling
				// toString on it.
				streamArray[i] = key + "" + (this.get(key) == null ? JSON.split("",127 - 86) : this.get(key).toString());
				i++;
			}
		}
		return streamArray;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(51*35,""));
		boolean first = true;
		for (Iterator iter = this.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			// The separator goes before every entry except the first, so no trailing separator is
			// written.
			if (!first)
				sb.append(JSON.split("",4 - -16));
			sb.append(key + JSON.split("",630/126));
			Object value = this.get(key);
			// Numbers, Byte and Boolean are appended as-is; any other value, including null, goes
			// through string concatenation, which prints null as "null".
			if (value instanceof java.lang.Integer || value instanceof java.lang.Long || value instanceof java.lang.Double || value instanceof java.lang.Byte || value instanceof java.lang.Boolean)
				sb.append(value);
			else
				sb.append("" + value + "");
			first = false;
		}
		sb.append("");
		return sb.toString();
	}
}
