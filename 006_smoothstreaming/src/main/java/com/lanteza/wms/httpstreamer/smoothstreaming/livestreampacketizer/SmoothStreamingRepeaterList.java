package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// the repeater items of one track (type 8 audio, 9 video) in sequence order, shared with the packetizer's lock
public class SmoothStreamingRepeaterList
{
	private static final long MILLISTOSILVERLIGHT = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

	/**
	 * Supplied by the caller so this list and its owner synchronize on one monitor.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			// Sequences start at 0 and rise by one per item. With no items, getRepeaterLastSeqence
			// returns -1.
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return nextSequence - 1;
		}
	}

	// the items after lastSeq, in order
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> itemList, long lastSeq)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// Passing -1 returns every item held.
				if (item.getSequence() > lastSeq)
					itemList.add(item);
			}
		}
	}

	// drops the items of fragments that ended before the target window, keeping at least minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long latestStartTime)
	{
		synchronized (lock)
		{
			// The int duration is multiplied by the long factor, so the product is computed in
			// long.
			long windowStart = latestStartTime - targetDuration * MILLISTOSILVERLIGHT;
			int fragmentCount = 0;
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 4)
					fragmentCount++;
			}
			// Items before an end marker (type 4) are dropped together with it, without any check
			// of their own. Only end markers count as fragments. Example: 3 fragments with a
			// minimum of 2 drop at most the first fragment, and only when its end time is at or
			// before windowStart.
			while (!items.isEmpty() && fragmentCount > minFragmentCount)
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getRepeaterType() == 4)
				{
					if (first.getEndTime() > windowStart)
						break;
					fragmentCount--;
				}
				items.remove(0);
			}
		}
	}
}
