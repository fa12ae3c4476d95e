package com.lanteza.wms.dvr;

/**
 * Where a stored chunk group landed: its index (-1 when nothing was stored) and, per channel, its DVR, packet and UTC start times.
 */
public class DvrChunkStorageInfo
{
	public int index = -1;
	/**
	 * Each time stays -1 until it is set.
	 */
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;
	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;
	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	/**
	 * The long index is narrowed to int; values outside the int range wrap.
	 */
	public DvrChunkStorageInfo(long index)
	{
		this.index = (int)index;
	}

	@Override
	public String toString()
	{
		return "{DvrChunkStorageInfo: index:" + index + " v:" + vDvrStartTime + "/" + vPacketTime + "/" + vUtcTime + " a:" + aDvrStartTime + "/" + aPacketTime + "/" + aUtcTime + " d:" + dDvrStartTime + "/" + dPacketTime + "/" + dUtcTime + "}";
	}
}
