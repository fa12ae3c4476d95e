/*
 * Holds a value where null means unset: get substitutes the caller's default, and toString prints
 * fixed text or the value's class and text.
 */
package com.lanteza.util;

public class Unitialized<T>
{
	private T value = null;
	
	public Unitialized()
	{
	}

	public Unitialized(T value)
	{
		this.value = value;
	}

	public void set(T value)
	{
		this.value = value;
	}
	
	public T get(T valueDefault)
	{
		return (value == null) ? valueDefault : value;
	}

	@Override
	public String toString()
	{
		return (value == null) ? JSON.split("", -58 - -61) : (value.getClass().toString() + JSON.split("", 53 + 50) + value.toString());
	}
}
