/*
 * Contract pairing the creation of an object with its later disposal.
 */
package com.lanteza.util;

public interface IGenericPoolFactory
{
	public Object createInstance();
	public void destroyInstance(Object obj);
}
