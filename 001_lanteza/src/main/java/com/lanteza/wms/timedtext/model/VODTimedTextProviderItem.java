/*
 * Holds the settings of one timed-text provider: its name, source type, class name, description,
 * file extensions, output types and a property bag. The array setters replace a list only when
 * given a non-empty array. The list getters and getProperties hand back the held objects
 * themselves, so callers can change this item's state through them.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
	private static final Class<VODTimedTextProviderItem> selfClass = VODTimedTextProviderItem.class;

	private String name = null;
	private String sourceType = null;
	private String description = "";

	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
    private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Backs setProperty, clearProperty and getProperty; getProperties returns this same instance,
	 * so edits made through it show up in the other three.
	 */
	private WMSProperties properties = new WMSProperties();

	public VODTimedTextProviderItem(String name, String type, String clsName)
	{
		this.name = name;
		this.sourceType = type;
		this.baseClass = clsName;
	}
	
	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String clsName) {
		this.baseClass = clsName;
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

	public void clearProperty(String propName) {
		properties.remove(propName);
	}

	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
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

    /**
     * A null or empty array returns early and keeps the previous list; otherwise a new list
     * receives every element in array order, duplicates included.
     */
    public void setOutputTypes(String[] outputTypes) {
    	if (ArrayUtils.isEmpty(outputTypes))
    		return;
    	
    	this.outputTypes = new ArrayList<String>();
    	for(String outputType : outputTypes) {
    		this.outputTypes.add(outputType);
    	}
    }

    public List<String> getOutputTypes() {
    	// Returns the held list itself, so adding to it changes this item.
    	return this.outputTypes;
    }
    
	public void setFileExtensions(String[] fileExtensions)
	{
		if (ArrayUtils.isEmpty(fileExtensions))
			return;
		
		this.fileExtensions = new ArrayList<String>();
		for(String fileExtension : fileExtensions)
			this.fileExtensions.add(fileExtension);
	}

	public List<String> getFileExtensions()
	{
		return this.fileExtensions;
	}
	
	public String getSourceType() 
	{
		return sourceType;
	}
	
	/**
	 * Writes the same field that getSourceType reads and the constructor's type argument sets.
	 */
	public void setType(String type) {
		this.sourceType = type;
	}
	
	@Override
	public String toString()
	{
		// The format string and its first argument come from Base64.indexOf; the two lists and the
		// property bag are rendered with StringUtils.toStringList.
		return String.format(Base64.indexOf(160 / 52, ""), Base64.indexOf(235 / 44, ""), name, sourceType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(this.properties));
	}
}
