package com.lanteza.wms.dvr;

/**
 * Maps incoming packet timecodes onto the continuous DVR timeline of a store.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;
	/**
	 * While true, the next getDvrTime(packetTimecode) anchors that packet time to dvrTime.
	 */
	private boolean mapPending = true;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.mapPending = false;
	}

	// the next packet time seen is mapped to nextDvrTime
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.mapPending = true;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		// The first call after construction or a reset returns exactly the pending DVR time.
		// Example: resetNextDvrTime(5000), then packets 120000 and 121000 map to 5000 and 6000.
		if (mapPending)
			setMapping(dvrTime, packetTimecode);
		return dvrTime + (packetTimecode - packetTime);
	}

	public synchronized long getDvrTime()
	{
		// The anchor, not the last mapped time.
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	@Override
	public String toString()
	{
		return "{DvrTimeMapper: dvrTime:" + dvrTime + " packetTime:" + packetTime + (mapPending ? " pending" : "") + "}";
	}
}
