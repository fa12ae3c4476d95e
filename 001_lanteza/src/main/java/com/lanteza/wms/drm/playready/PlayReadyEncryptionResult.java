package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

// one encrypted sample: its IV, its bytes (clear and encrypted parts in order) and its sub-sample table
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Kept in call order; PlayReadySampleData writes them as this sample's sub-sample entries,
	 * each a clear run followed by an encrypted run.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}

	public boolean hasSegments()
	{
		return !segments.isEmpty();
	}
}
