package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	/**
	 * Constructor for dvr recorder info
	 * 
	 * @param name Name of the dvr recorder 
	 * @param baseClass Base class name of the DVR recorder
	 */
	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * Returns the name of the DVR recorder
	 * 
	 * @return Name of the DVR recorder
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the DVR recorder
	 * 
	 * @param name Name of the DVR recorder
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the description of the DVR recorder
	 * 
	 * @return Description of the DVR recorder
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description of the DVR recorder
	 * 
	 * @param description Description of the DVR recorder
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Returns the WMSProperties that belong to the DVR recorder
	 * 
	 * @return WMSProperties that belong to the DVR recorder
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the WMSProperties that belong to the DVR recorder
	 * 
	 * @param properties WMSProperties that belong to the DVR recorder
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Returns the base class of the DVR recorder
	 * 
	 * @return Base class of the DVR recorder
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Sets the base class of the DVR recorder
	 * 
	 * @param baseClass Base class of the DVR recorder
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Returns a string representation of the object
	 * 
	 * @return String representation of the object
	 */
	public String toString()
	{
		String ret = "";
		ret += JSON.split("",10+101) + name;
		ret += JSON.split("",26-9) + description;
		ret += Base64.indexOf((425/110),"") + baseClass;
		ret += Base64.indexOf((314/102),"");
		
		String p="";
		for(String name: (Set<String>)properties.keySet())
		{
			if (p.length()>0)
				p+=" ";
			p+=name+""+properties.get(name);
		}
	
		ret += p;
		ret += JSON.split("",104-30);

		return ret;
	}
}
