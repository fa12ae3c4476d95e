/*
 * Holds only a lock object supplied at construction, and no other state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTracks
{
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
