/*
 * Contract that grants a byte count for a requested byte count.
 */
package com.lanteza.util;

public interface IBandwidthThrottler
{
	public long getByteAllocation(long requestedBytes);
}
