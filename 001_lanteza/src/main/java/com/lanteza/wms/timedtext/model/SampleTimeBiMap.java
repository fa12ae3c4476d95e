/*
 * Keeps a sample-to-time map and a time-to-sample map in step so that either can be looked up, and
 * every method synchronizes on the instance.
 */
package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

// a two way map between sample numbers and sample times
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	private TreeMap<S, T> timeBySample = new TreeMap<S, T>();
	private TreeMap<T, S> sampleByTime = new TreeMap<T, S>();

	/**
	 * Keeps both maps one-to-one. Putting sample 5 at time 200 when sample 5 had time 100 drops
	 * time 100, and if time 200 belonged to sample 3, sample 3 is dropped.
	 */
	public synchronized void put(S sample, T time)
	{
		T oldTime = timeBySample.put(sample, time);
		if (oldTime != null)
			sampleByTime.remove(oldTime);
		S oldSample = sampleByTime.put(time, sample);
		if (oldSample != null && !oldSample.equals(sample))
			timeBySample.remove(oldSample);
	}

	public synchronized T getTime(S sample)
	{
		return timeBySample.get(sample);
	}

	public synchronized S getSample(T time)
	{
		return sampleByTime.get(time);
	}

	// time to sample entries at or before the given time
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		return new TreeMap<T, S>(sampleByTime.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		return sampleByTime.isEmpty() ? null : sampleByTime.lastKey();
	}

	public synchronized S lastSample()
	{
		return timeBySample.isEmpty() ? null : timeBySample.lastKey();
	}

	public synchronized int size()
	{
		return timeBySample.size();
	}
}
