/*
 * A counter that hands out connection IDs from a start value. The methods are synchronized, and
 * incNetConnectionID returns the current value before incrementing it.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionId = start;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}

	public synchronized int getNetConnectionID()
	{
		return netConnectionId;
	}
}
