/*
 * Tracks the progress of one response. Queued bytes add to both the total and the remaining count,
 * sent bytes take away from the remaining count, and a packet count rises and falls alongside. A
 * send time, a completion time and a key/value info map travel with the tracker. Every method
 * takes the instance lock.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 in either time means it has not been set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(long bytes)
	{
		totalSize += bytes;
		// Example: queueing 1000 bytes and then 500 bytes, then sending 600, leaves remaining at
		// 900 and total at 1500, so getSent gives 600.
		remaining += bytes;
		return totalSize;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	// the bytes of the response that the socket has taken so far
	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
