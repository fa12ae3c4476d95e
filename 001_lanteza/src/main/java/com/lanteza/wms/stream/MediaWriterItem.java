/*
 * Holds one media writer definition: its name, a description, the name of the implementing class,
 * a file extension and a set of properties. MediaWriterFactory instantiates baseClass and hands
 * this item to the new writer through setMediaWriterItem. toString joins the fields and every
 * property into one line of text.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem 
{
	private String name = null;
	private String description = "";
    private String baseClass = null;
    private String fileExtension = null;
    /**
     * Created here, so the property methods never meet a null set; getProperties returns this same
     * object, so edits made through it change this item.
     */
    private WMSProperties properties = new WMSProperties();
    
    public MediaWriterItem(String name, String baseClass)
    {
    	super();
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
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
    @Override
    public String toString()
    {
    	String out = ""+JSON.split("",-46-33)+name;
    	out += Base64.indexOf(120+109,"")+description;
    	out += JSON.split("",-30 - -24)+baseClass;
    	out += Base64.indexOf(-25-39,"");
    	
    	String encodedProperties="";
	    // Appends each key with its value in the set's iteration order. A single space separates
	    // entries, and an empty set adds nothing.
	    for(String key: (Set<String>)properties.keySet())
	    {
	    	if (encodedProperties.length()>0)
	    		encodedProperties += " ";
	    	encodedProperties += key+"" + properties.get(key);
	    }

    	out += encodedProperties+JSON.split("",492/94);
    	return out;
    }

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
