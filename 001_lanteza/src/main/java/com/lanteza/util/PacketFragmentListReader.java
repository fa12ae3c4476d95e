/*
 * Reads bytes across a list of IPacketFragment pieces as if they were one contiguous buffer.
 * getByte advances a cursor made of the fragment index, the position inside that fragment, and a
 * cached buffer, offset and length, and every skip and get method builds on it. bytesRead counts
 * consumed bytes, so remaining() is measured against the total length given to the constructor.
 * The static trim cuts a fragment list to a byte length in place. There is no rewind, so a reader
 * makes one sequential pass.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet. getByte treats it like an exhausted fragment and moves
	 * to index 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	private int totalLen = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}

	/**
	 * Keeps fragments while their running length fits in trimLen, shortens the fragment that
	 * crosses the limit, and removes every fragment after it. Example: lengths 4, 4, 4 with
	 * trimLen 6 become 4 and 2, and the third fragment is removed.
	 */
	public static void trim(List<IPacketFragment> fragments, int trimLen)
	{
		int len = 0;
		List<IPacketFragment> removeFragments = null;

		Iterator<IPacketFragment> frit = fragments.iterator();
		while (frit.hasNext())
		{
			IPacketFragment fragment = frit.next();

			if (len >= trimLen)
			{
				if (removeFragments == null)
					removeFragments = new ArrayList<IPacketFragment>();
				removeFragments.add(fragment);
				continue;
			}

			int fraglen = fragment.getLen();
			if ((len + fraglen) <= trimLen)
			{
				len += fraglen;
				continue;
			}

			fragment.setLen(trimLen - len);
			len += (trimLen - len);
		}

		// Removal waits until the loop ends so the list is not modified while the iterator walks
		// it.
		if (removeFragments != null)
			fragments.removeAll(removeFragments);
	}

	public int remaining()
	{
		return totalLen - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}

	/**
	 * Returns the next byte as 0 to 255. When the current fragment is used up, it moves on and
	 * passes over fragments that have a buffer but zero length. Past the last fragment, or at a
	 * fragment with a null buffer, it returns 0 and does not count a byte.
	 */
	public int getByte()
	{
		int value = 0;

		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			while (true)
			{
				fragmentIndex++;

				currentBuffer = null;

				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					if (currentBuffer == null || fragmentLen > 0)
						break;
				}
				else
				{
					break;
				}
			}
			fragmentPos = 0;
		}

		if (currentBuffer != null)
		{
			// Masking turns the signed Java byte into an unsigned value, so a stored -1 reads back
			// as 255.
			value = currentBuffer[bufferOffset + fragmentPos] & 0x00FF;

			fragmentPos++;
			bytesRead++;
		}
		return value;
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * Skips len bytes without copying them, and logs a warning for a negative len. The first byte
	 * goes through getByte so a fragment is loaded. Each fragment's remainder is then jumped by
	 * moving the position, and one getByte crosses into the next fragment. Example: with fragments
	 * of 3 and 5 bytes and len 6, read goes 1, then 3 after the jump, then 4 after getByte, and
	 * ends at 6.
	 */
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.indexOf(-16 - -57, "") + len);
			return;
		}

		int read = 0;

		getByte();

		read++;

		do
		{
			int left = len - read;
			if (left == 0)
			{
				break;
			}
			else if (left > (fragmentLen - fragmentPos))
			{
				// consume the rest of this fragment, then step into the next one
				int step = fragmentLen - fragmentPos;

				read += step;

				fragmentPos += step;

				bytesRead += step;

				getByte();

				read++;
				continue;
			}
			else
			{
				read += left;

				fragmentPos += left;

				bytesRead += left;
			}

			if (read == len)
				break;

		} while (true);
	}

	public void get(byte[] buf)
	{
		get(buf, 0, buf.length);
	}

	/**
	 * Copies one getByte at a time, so reading past the end stores zeros.
	 */
	public void get(byte[] buf, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			buf[offset + i] = (byte)getByte();
		}
	}

}
