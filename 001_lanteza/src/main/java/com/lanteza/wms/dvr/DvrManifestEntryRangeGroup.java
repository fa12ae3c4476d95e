/*
 * Keeps an ordered list of DVR manifest entry ranges, answers whether a chunk index of a given
 * type falls in any of them, and converts the list to and from a length-prefixed binary form.
 * serialize and deserialize go through synchronized helpers, so they share the instance lock with
 * addRange, isInRange and isEmpty. readRanges appends to the current list instead of replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Kept in insertion order; deserialize adds to whatever this already holds.
	 */
	public List<DvrManifestEntryRange> ranges;

	public DvrManifestEntryRangeGroup()
	{
		ranges = new ArrayList<DvrManifestEntryRange>();
	}

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Stops at the first range whose type equals mimeType and whose own check accepts chunkIndex;
	 * ranges of other types are never asked. No ranges or no match gives false.
	 */
	public synchronized boolean isInRange(int mimeType, int chunkIndex)
	{
		Iterator<DvrManifestEntryRange> rangeIter = ranges.iterator();
		while (rangeIter.hasNext())
		{
			DvrManifestEntryRange range = rangeIter.next();
			if (range.getType() == mimeType)
			{
				if (range.isInRange(chunkIndex))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * One non-empty range is enough for false, and a group holding only empty ranges counts as
	 * empty.
	 */
	public synchronized boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		Iterator<DvrManifestEntryRange> rangeIter = ranges.iterator();
		while (rangeIter.hasNext())
		{
			DvrManifestEntryRange range = rangeIter.next();
			if (!range.isEmpty())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Layout, big-endian as DataOutputStream writes it: byte 1, an int range count, then for each
	 * range an int length and that many serialized bytes. Errors are logged and swallowed, so
	 * output can stop partway.
	 */
	private final synchronized void writeRanges(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(ranges.size());
			Iterator<DvrManifestEntryRange> rangeIter = ranges.iterator();
			while (rangeIter.hasNext())
			{
				DvrManifestEntryRange range = rangeIter.next();
				byte[] rangebuf = range.serialize();
				dos.writeInt(rangebuf.length);
				dos.write(rangebuf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1294 / 206, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever writeRanges produced, which is a partial record if writing failed.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		writeRanges(dos);
		return bos.toByteArray();
	}

	public void deserialize(byte[] buf)
	{
		readRanges(ByteBuffer.wrap(buf));
	}

	private final synchronized void readRanges(ByteBuffer bb)
	{
		try
		{
			// The leading byte is read only to skip it; its value is not checked.
			bb.get();
			int len = bb.getInt();
			if (len > 0)
			{
				for (int i = 0; i < len; i++)
				{
					int rangebuflen = bb.getInt();
					// A record length of zero or less adds no range, and only its length int is
					// consumed.
					if (rangebuflen > 0)
					{
						byte[] rangebuf = new byte[rangebuflen];
						bb.get(rangebuf, 0, rangebuflen);

						DvrManifestEntryRange range = new DvrManifestEntryRange();

						range.deserialize(rangebuf);

						ranges.add(range);
					}
				}
			}

		}
		catch (Exception e)
		{
			// A short or malformed buffer ends reading here; ranges already added stay in the
			// list.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", -62 - -46) + bb.capacity() + "" + bb.position() + Base64.indexOf(115 + 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String s = "";
		Iterator<DvrManifestEntryRange> rangeIter = ranges.iterator();
		while (rangeIter.hasNext())
		{
			DvrManifestEntryRange range = rangeIter.next();

			// One formatted piece per range, using its type, start index and end index, joined in
			// list order before the outer format wraps them.
			s += String.format(JSON.split("", 835 / 201), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		s += "";
		return String.format(Base64.indexOf(11 * 55, ""), s);
	}

}
