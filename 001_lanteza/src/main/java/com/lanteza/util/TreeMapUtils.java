/*
 * TreeMap helpers: copy a key range with chosen inclusive ends, and find the smallest key at or
 * above a given key.
 */
package com.lanteza.util;

import java.util.SortedMap;
import java.util.TreeMap;

public class TreeMapUtils {
	/**
	 * subMap includes the start and excludes the end, so an exclusive start is removed and an
	 * inclusive end is looked up and added. An end key mapped to null is skipped.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K rangeStart, boolean isStartInclusive, K rangeEnd, boolean isEndInclusive) {
		TreeMap<K, V> rangeMap = new TreeMap<K, V>();
		rangeMap.putAll(map.subMap(rangeStart, rangeEnd));
		if (!isStartInclusive && rangeMap.containsKey(rangeStart))
			rangeMap.remove(rangeStart);
		if (isEndInclusive) {
			V o = map.get(rangeEnd);
			if (o != null)
				rangeMap.put(rangeEnd, o);
		}
		return rangeMap;
	}
	
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key) {
		SortedMap<K, V> tail = map.tailMap(key);
		if(tail.isEmpty())
			return null;
		else
			return tail.firstKey();
	}

}
