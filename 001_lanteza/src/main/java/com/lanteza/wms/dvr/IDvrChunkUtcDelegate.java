/*
 * Chooses a chunk's UTC time from a given time and the audio and video first-packet times and
 * packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore dvrStreamStore);
	public long determineUtcTime(long utcTime, long aUtcTime, long aFirstPacketUtcTime, AMFPacket aFirstPacket, long vUtcTime, long vFirstPacketUtcTime, AMFPacket vFirstPacket);
}
