/*
 * Keeps one track's finished fragments in a TreeMap ordered by start timecode, guarded by one lock
 * object that getLock exposes so callers can group several calls. Producers add fragments with
 * addFragment, then call trim with the newest start time to age out old ones. Readers ask for the
 * window bounds, per-fragment time spans, or the bytes of one fragment by its exact start key. The
 * buffer target duration and buffer minimum count drive trimming.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// the live window of one track's fragments, keyed by start time (100 ns units); durations set in milliseconds
public class SmoothStreamingFragments
{
	/**
	 * Factor from milliseconds to the fragment timecode unit; target durations are multiplied by
	 * it before they are compared with timecodes.
	 */
	private static final long MILLISTOSILVERLIGHT = LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;

	private int type = 0;
	private Object lock = new Object();
	/**
	 * Keys are the start timecodes passed to addFragment; adding a second fragment with the same
	 * key replaces the first.
	 */
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private String contextStr = "";
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(startTimecode, fragment);
		}
	}

	// drops the oldest fragments that lie wholly before the buffer window, keeping at least the minimum count
	public void trim(long latestStartTime)
	{
		synchronized (lock)
		{
			// Newest start minus the target duration in timecode units; the int duration is
			// widened to long by the multiply, so large targets don't overflow.
			long windowStart = latestStartTime - smoothBufferTargetDuration * MILLISTOSILVERLIGHT;
			// At least one fragment is always kept, even with a minimum count of 0; e.g. minimum 3
			// with 5 held removes at most 2.
			while (fragments.size() > Math.max(1, smoothBufferMinFragmentCount))
			{
				SmoothStreamingFragment first = fragments.get(fragments.firstKey());
				// Stops at the first fragment whose stop still reaches past the window start, so
				// removal only ever takes from the front of the start-ordered map.
				if (first.getStopTimecode() > windowStart)
					break;
				fragments.remove(fragments.firstKey());
			}
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			// -1 when nothing is held.
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Span from the first start to the last fragment's stop, so gaps between fragments
			// count; e.g. starts 0 and 20,000,000 with last stop 40,000,000 give 40,000,000.
			return fragments.get(fragments.lastKey()).getStopTimecode() - fragments.firstKey();
		}
	}

	// {start, stop, duration} of the fragments held, or null while fewer than minCount are held
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			// With minCount 0 or 1 the isEmpty check still makes an empty map return null.
			if (fragments.isEmpty() || fragments.size() < minCount)
				return null;
			long start = fragments.firstKey();
			long stop = fragments.get(fragments.lastKey()).getStopTimecode();
			return new long[]{start, stop, stop - start};
		}
	}

	// {start, stop} of each fragment inside [startTime, stopTime]; at least the last minCount fragments
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// Defaults to the list size, meaning no fragment matched.
			int first = all.size();
			for (int i = 0; i < all.size(); i++)
			{
				SmoothStreamingFragment fragment = all.get(i);
				// A negative startTime matches the first fragment; otherwise the first fragment
				// overlapping the range matches, i.e. stop strictly after startTime and start at
				// or before stopTime.
				if (startTime < 0 || (fragment.getStopTimecode() > startTime && fragment.getStartTimecode() <= stopTime))
				{
					first = i;
					break;
				}
			}
			// Pulls first back so that at least minCount trailing fragments are returned, clamped
			// at 0; e.g. 10 fragments with no match (first 10) and minCount 3 give first 7,
			// returning the last 3. With no match and minCount 0 the list is empty.
			first = Math.max(0, Math.min(first, all.size() - minCount));
			for (int i = first; i < all.size(); i++)
				ret.add(new long[]{all.get(i).getStartTimecode(), all.get(i).getStopTimecode()});
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean headersOnly)
	{
		return getFragmentBytes(timecode, headersOnly, 0);
	}

	// the fragment that starts at timecode (the moof/mdat header alone where headersOnly); null when not held
	public PacketFragmentList getFragmentBytes(long timecode, boolean headersOnly, int level)
	{
		synchronized (lock)
		{
			// Lookup is by exact start key; a timecode that falls inside a fragment but not at its
			// start returns null.
			SmoothStreamingFragment fragment = fragments.get(timecode);
			if (fragment == null)
				return null;
			// The full case returns the fragment's own list by reference, not a copy.
			if (!headersOnly)
				return fragment.getFragmentList();
			PacketFragmentList headers = new PacketFragmentList();
			// Only the first packet fragment is taken as the header; a fragment with no bytes
			// yields an empty list rather than null.
			if (fragment.getFragmentList().getFragments().size() > 0)
				headers.addPacketFragment(fragment.getFragmentList().getFragments().get(0));
			return headers;
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			// Media info comes from the newest fragment, so a codec change shows up once a
			// fragment carrying it is added.
			return fragments.isEmpty() ? null : fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? null : fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * In milliseconds; trim converts it to timecode units. Zero puts the window start at the
	 * newest start, so every older fragment that has ended by then can be dropped, down to the
	 * minimum count.
	 */
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	/**
	 * trim keeps max(1, this value) fragments regardless of the window.
	 */
	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
