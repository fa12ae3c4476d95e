package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data-track fragment waiting for its header: start time and duration in 100 ns units, and its payload
public class SmoothStreamingPendingDataFragment
{
	public long startTime = 0;
	public long duration = 0;
	/**
	 * Payload text of this fragment; null while none has been set.
	 */
	public String dataPayload = null;
}
