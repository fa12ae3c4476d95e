/*
 * Maps packet start times to chunk group identifiers and times, with a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long packetStartTime);
	public long calculateChunkGroupTime(long packetStartTime);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int duration);
}
