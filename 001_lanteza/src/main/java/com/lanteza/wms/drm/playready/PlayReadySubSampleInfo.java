/*
 * Pair of byte counts, clear then encrypted, for one sub-sample; toString prints them as {clear:N
 * encrypted:M}.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}

	public String toString()
	{
		return "{clear:" + bytesClear + " encrypted:" + bytesEncrypted + "}";
	}
}
