/*
 * Null-tolerant helpers: a null array has length 0 and counts as empty, so callers need no
 * separate null check.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static int length(Object[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}
}
