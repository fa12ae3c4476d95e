/*
 * Holds the settings of one module: its name, description, base class name, optional component
 * name, the object created for it and a set of string properties, with accessors for each and a
 * one-line text form.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * setProperty, clearProperty and getProperty all act on this one object, and getProperties
	 * returns it directly, so changes made through that reference show here too.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	/**
	 * Builds labelled fields, then the properties, each key written directly before its value with
	 * no separator and pairs joined by single spaces.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.indexOf(21 - -48, "") + name;
		ret += JSON.split("", 51*49) + description;
		ret += JSON.split("", 20 - -3) + baseClass;
		ret += Base64.indexOf(43*25, "") + instance;
		ret += Base64.indexOf(89 + 52, "") + component;
		ret += JSON.split("", -51 - 20);
		String properties2 = "";
		// The raw key set is cast to Set<String>, so a key that is not a String fails here with
		// ClassCastException.
		for(String n2 : (Set<String>)properties.keySet())
		{
			if (properties2.length()>0)
				properties2 += " ";
			properties2 += n2+"" + properties.get(n2);
		}
		ret += properties2;
		ret += JSON.split("", 43*59);
		return ret;
	}
}
