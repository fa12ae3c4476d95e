package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered nodes (files) a file play stream plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	/**
	 * Every method synchronizes on this, so calls from different threads do not interleave.
	 */
	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		// An out-of-range index gives null instead of throwing.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
