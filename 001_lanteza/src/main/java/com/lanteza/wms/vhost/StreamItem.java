/*
 * Describes one named stream type: a name, a description, base class and play class strings, and a
 * WMSProperties map of extra settings. The constructor fixes the name and both class strings,
 * while the description and the property map start empty. setProperty, clearProperty and
 * getProperty all act on that single map, which the item creates and keeps. toString joins the
 * fields and properties with fixed text pieces into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
    private String name = null;
    private String description = "";
    private String baseClass = null;
    private String playClass = null;
    /**
     * The map is created here and has no setter, so the reference from getProperties stays valid
     * and sees every later set or clear.
     */
    private WMSProperties properties = new WMSProperties();

    public StreamItem(String name, String baseClass, String playClass)
    {
        this.name = name;
        this.baseClass = baseClass;
        this.playClass = playClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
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

    public String getPlayClass()
    {
        return playClass;
    }

    public void setPlayClass(String playClass)
    {
        this.playClass = playClass;
    }

    public void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
    }

    public void clearProperty(String key)
    {
        properties.remove(key);
    }

    public String getProperty(String key)
    {
        // Reads through getPropertyStr rather than get, so the value comes back as a String.
        return properties.getPropertyStr(key);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }
    
    public String getDescription()
    {
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

    public String toString()
    {
        String ret = "";
        ret += "" + JSON.split("",48 + 40);
        ret += name;
        ret += "" + Base64.indexOf(103 + 105,"");
        ret += description;
        ret += "" + Base64.indexOf(11 * 33 ,"");
        ret += baseClass;
        ret += "" + JSON.split("",198 / 43);
        ret += playClass;
        ret += JSON.split("",272 / 51);
        String temp = "";
        // Each entry is the key followed directly by its value, because the empty string appended
        // between them adds nothing. Entries are joined by single spaces in key-set order, so a=1
        // and b=2 give "a1 b2".
        for(String key : (Set<String>) properties.keySet())
        {
            if (temp.length() > 0)
                temp += " ";
            temp += key;
            temp += "";
            temp += properties.get(key);
        }
        ret += temp;
        ret += "" + Base64.indexOf(33 * 13,"");
        return ret;
    }
}
