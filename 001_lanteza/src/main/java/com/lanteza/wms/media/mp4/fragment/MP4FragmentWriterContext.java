/*
 * Stack of box start offsets for writing nested MP4 boxes: push the offset where a box starts, pop
 * at its end to learn where it began, and use getDepth for the current nesting level.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriterContext
{
	// start offsets of the boxes being written, innermost last
	private List<Integer> startLocs = new ArrayList<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int offset)
	{
		startLocs.add(offset);
	}

	public int popStartLoc()
	{
		if (startLocs.isEmpty())
			throw new IllegalStateException("MP4FragmentWriterContext: box end without start");
		return startLocs.remove(startLocs.size() - 1);
	}

	public int getDepth()
	{
		return startLocs.size();
	}
}
