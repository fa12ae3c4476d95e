/*
 * Records what one write pass did. Callers increment a counter for each audio, video or data
 * packet, report each packet's timecode through setLastTC and set hitEnd when the media runs out.
 * Both timecodes start at -1, meaning nothing was written yet, until the first call to setLastTC.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader did: packets written, first and last timecode, bytes, end of file.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;
	private long totalSize = 0;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * The first call while firstTC is still negative also copies the value into firstTC. For
	 * example, calls with 100 and then 140 leave first 100 and last 140. A negative argument
	 * leaves firstTC open, so the next call sets it.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}
