/*
 * Holds the reference tables for reading one AMF message. Objects go into separate AMF0 and AMF3
 * lists, chosen by the current encoding, while strings and traits form single lists. Readers add
 * each value as they meet it and later references look it up by index, so the add order must
 * follow the stream order.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading state of one AMF message: current encoding and the reference tables (AMF0 objects, AMF3 objects,
 * strings and traits).
 */
public class AMFDataContextDeserialize
{
	protected int objectEncoding = 0;
	protected List<Object> objectsAMF0 = new ArrayList<Object>();
	protected List<Object> objectsAMF3 = new ArrayList<Object>();
	protected List<String> strings = new ArrayList<String>();
	protected List<AMF3Traits> traits = new ArrayList<AMF3Traits>();
	/**
	 * One-shot slot that lets a caller pass an already-read integer, such as an object header, to
	 * the next reader; clearIntData resets the flag and returns the value.
	 */
	protected boolean intData = false;
	protected int intDataValue = 0;

	public AMFDataContextDeserialize()
	{
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(Object obj)
	{
		if (isAMF0())
			objectsAMF0.add(obj);
		else
			objectsAMF3.add(obj);
	}

	public Object getObject(int index)
	{
		// The list is picked by the encoding in force at lookup time, so a reference resolves only
		// against objects added under that same encoding.
		List<Object> objects = isAMF0()?objectsAMF0:objectsAMF3;
		if (index < 0 || index >= objects.size())
			throw new IllegalArgumentException("AMF object reference out of range: " + index);
		return objects.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + index);
		return strings.get(index);
	}

	public void addTraits(AMF3Traits trait)
	{
		traits.add(trait);
	}

	public AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + index);
		return traits.get(index);
	}

	public void setIntData(int value)
	{
		intData = true;
		intDataValue = value;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}
