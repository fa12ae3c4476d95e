/*
 * Collects byte windows in order and joins them. size sums the fragment lengths, and toByteArray
 * copies each window end to end into one new array.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		if (list == null)
			return;
		// Fragments are shared, not copied; a later change to a fragment object shows in both
		// lists.
		for (IPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// Returns the live list, so changes through it affect size and toByteArray.
		return fragments;
	}

	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		// Fragments of length 3 and 5 give an 8-byte array, with the second copied at position 3.
		byte[] ret = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Throws if a fragment's offset plus len passes its buffer's end, or if the buffer is
			// null and len is not 0.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
