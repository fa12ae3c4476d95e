/*
 * Collects private copies of one packet's byte fragments, together with its media timecode and the
 * time it was created. When the sorter releases it, send hands the whole holder back to its
 * sender.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

// One outgoing packet (type 8 audio, 9 video, 15/18 data) held by the packet sorter until it is sent in timecode order.
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	private List<byte[]> fragments = new ArrayList<byte[]>();
	private int size = 0;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
		// Wall-clock milliseconds at creation, not a media timecode.
		this.submitTimecode = System.currentTimeMillis();
	}

	public void addFragment(byte[] data, int offset, int len)
	{
		// Copies the slice, so later reuse of the caller's buffer does not change the held packet;
		// size grows by len, so fragments of 10 and 20 bytes give getSize() 30.
		byte[] fragment = new byte[len];
		System.arraycopy(data, offset, fragment, 0, len);
		fragments.add(fragment);
		size += len;
	}

	public List<byte[]> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}

	public void send()
	{
		// With no sender the packet is silently dropped.
		if (sender != null)
			sender.sendSortedPacket(this);
	}
}
