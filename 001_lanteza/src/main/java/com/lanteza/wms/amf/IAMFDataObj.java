package com.lanteza.wms.amf;

/**
 * Named-member AMF values (objects and mixed arrays).
 */
public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	/**
	 * Takes the named member out, returning the value it held.
	 */
	public AMFData remove(String name);
}
