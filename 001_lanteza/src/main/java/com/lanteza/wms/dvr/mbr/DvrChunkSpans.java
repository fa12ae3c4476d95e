/*
 * Collects the chunk spans of one identified store in the order they are added, plus the gaps
 * found between them, kept in a sorted set. getSpanTime picks one timestamp of a span for a chosen
 * time scale. getSpansAndGaps walks both lists with one cursor and merges them into a single
 * time-ordered sequence.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of chunks of one stream store (one bitrate) and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * Public and sorted by DvrSpanGap's own ordering; the merge below relies on that ordering
	 * running by ascending startTime.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Kept in insertion order; getFirstSpan, getLastSpan and the merge treat that order as time
	 * order, so spans must be added oldest first.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Packet and UTC time pick their own fields; any other scale, null included, falls back to
	 * dvrTime.
	 */
	public static long getSpanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	// spans and gaps merged in time order (in the given time scale); a gap goes before a span that starts at the same time
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> ret = new ArrayList<Object>();
		// The set is copied to a list so the gaps can be walked by index, with cursor g only
		// moving forward.
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanTime = getSpanTime(span, timeScale);
			// The test is less than or equal, so a gap that starts at the span's time goes first.
			// Example: gaps at 10 and 30 and spans at 10 and 20 give gap 10, span 10, span 20, gap
			// 30.
			while (g < gapList.size() && gapList.get(g).startTime <= spanTime)
				ret.add(gapList.get(g++));
			ret.add(span);
		}
		// Gaps after the last span are added at the end; with no spans, the result is just all the
		// gaps.
		while (g < gapList.size())
			ret.add(gapList.get(g++));
		return ret;
	}

	@Override
	public String toString()
	{
		return "{DvrChunkSpans: " + identifier + " bitrate:" + bitrate + " spans:" + spans.size() + " gaps:" + gaps.size() + "}";
	}
}
