package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	// greatest key less than or equal to key, or null
	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		// A null map or key gives null rather than an exception.
		return (map == null || key == null) ? null : map.floorKey(key);
	}

	// value of the greatest key less than or equal to key, or null
	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// A null return can also mean the floor key maps to a null value.
		return entry == null ? null : entry.getValue();
	}
}
