package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds incoming audio, video and data packets and gives them back in absolute timecode order
 * once they have waited the sort time, so packets that arrive a little out of order leave in order.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * order records the arrival sequence and breaks ties between packets with the same timecode.
	 */
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;
		long order = 0;

		SortHolder(AMFPacket packet, long arrivalTime, long order)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
			this.order = order;
		}
	}

	private static final Comparator<SortHolder> TIMECODE_ORDER = new Comparator<SortHolder>()
	{
		public int compare(SortHolder a, SortHolder b)
		{
			long ta = a.packet.getAbsTimecode();
			long tb = b.packet.getAbsTimecode();
			if (ta != tb)
				return ta < tb ? -1 : 1;
			// Equal timecodes keep their arrival order, so packets with the same timecode never
			// swap.
			return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
		}
	};

	private List<SortHolder> holders = new ArrayList<SortHolder>();
	private long orderCounter = 0;

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		// A null packet is dropped and does not use an order number.
		if (packet == null)
			return;
		holders.add(new SortHolder(packet, arrivalTime, orderCounter++));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * Packets that arrived at least sortTime ms before now leave, together with every held packet
	 * whose timecode is not later than theirs, all in timecode order.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (holders.size() == 0)
			return ret;

		// For example, now 1000 and sortTime 300 give a cutoff of 700. A packet that arrived at
		// 700 or earlier is due.
		long cutoff = now - sortTime;
		long releaseTC = Long.MIN_VALUE;
		boolean release = false;
		for (SortHolder holder : holders)
		{
			if (holder.arrivalTime <= cutoff)
			{
				release = true;
				// releaseTC is the latest timecode among the due packets. Packets not yet due but
				// with a timecode at or below it leave as well.
				releaseTC = Math.max(releaseTC, holder.packet.getAbsTimecode());
			}
		}
		if (!release)
			return ret;

		// Sorting makes the released packets a prefix of the list, which subList(0, count).clear()
		// then removes.
		Collections.sort(holders, TIMECODE_ORDER);
		int count = 0;
		for (SortHolder holder : holders)
		{
			if (holder.packet.getAbsTimecode() > releaseTC)
				break;
			ret.add(holder.packet);
			count++;
		}
		holders.subList(0, count).clear();
		return ret;
	}
}
