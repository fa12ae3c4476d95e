package com.lanteza.wms.amf;

import java.util.Date;
import java.util.List;

/**
 * Named-member AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public int size();

	public List<String> getKeys();

	public boolean containsKey(String name);

	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	public void put(String name, double value);

	public void put(String name, int value);

	public void put(String name, long value);

	public void put(String name, boolean value);

	public void put(String name, Date value);

	public AMFData remove(String name);

	public String getString(String name);

	public int getInt(String name);

	public long getLong(String name);

	public double getDouble(String name);

	public boolean getBoolean(String name);

	public AMFDataObj getObject(String name);

	public AMFDataArray getArray(String name);
}
