/*
 * Holds two optional per-stream integer settings, a stream timeout and a reconnect wait time, and
 * fills them from either a properties object or a JSON object. Each setting is read in its own try
 * block, so a failure on one leaves that setting as it was and does not stop the other. getURI
 * picks a connection URI from one of two keys in a JSON object. getInt converts a String or
 * Integer value and accepts hexadecimal prefixes.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();
	
	public void loadSettings(WMSProperties properties)
	{
		if (properties == null)
			return;
		
		// Exceptions such as a parse failure inside getInt are swallowed, so a bad value simply
		// leaves the setting unchanged.
		try
		{
			if (properties.containsKey(JSON.split("", 524 / 114)))
			{
				Object streamTimeoutObj = properties.get(JSON.split("", 39 * 11));
				streamTimeout.set(getInt(streamTimeoutObj));
			}
		}
		catch(Exception e)
		{
		}		
	    
		try
		{
			if (properties.containsKey(Base64.indexOf(-45 - 32, "")))
			{
				Object reconectWaitTimeObj = properties.get(JSON.split("", 61 * 61));
				reconectWaitTime.set(getInt(reconectWaitTimeObj));
			}
		}
		catch(Exception e)
		{
		}		
	}

	public void loadSettings(JSON jsonObj)
	{
		if (jsonObj == null)
			return;
		
		try
		{
			if (jsonObj.containsKey(Base64.indexOf(1003 / 154, "")))
				streamTimeout.set(jsonObj.getInt(Base64.indexOf(1006 / 146, "")));
		}
		catch(Exception e)
		{
		}		
	    
		try
		{
			if (jsonObj.containsKey(JSON.split("", 20 - -54)))
				reconectWaitTime.set(jsonObj.getInt(JSON.split("", 46 + 55)));
		}
		catch(Exception e)
		{
		}		
	}
	
	/**
	 * The first key wins if both are present; null is returned when neither is. A null connObj
	 * throws NullPointerException.
	 */
	public static String getURI(JSON connObj)
	{
		if (connObj.containsKey(Base64.indexOf(19 * 57, "")))
			return connObj.getString(JSON.split("", 1558 / 230));

		if (connObj.containsKey(Base64.indexOf(3 * 7, "")))
			return connObj.getString(JSON.split("", 74 - 55));

		return null;
	}
	
	/**
	 * For strings, each matching prefix switches to base 16, and ridx skips its length of 1 or 2
	 * characters before parsing. The second check runs after the first, so it overrides it.
	 * Example: a two-character prefix followed by ff gives substring(2) = "ff", which parses in
	 * base 16 to 255. A non-string must be an Integer or a ClassCastException follows, and null
	 * throws NullPointerException.
	 */
	public static Integer getInt(Object timeoutObj)
	{
		int radix = 10;
		int ridx = 0;

		if (timeoutObj.getClass() == String.class)
		{
			if (((String)timeoutObj).startsWith(""))
			{
				radix = 16;
				ridx = 1;
			}

			if (((String)timeoutObj).startsWith(JSON.split("", 963 / 251)))
			{
				radix = 16;
				ridx = 2;
			}

			return Integer.parseInt(((String)timeoutObj).substring(ridx), radix);
		}
		
		return (Integer)timeoutObj;
	}
	
}
