package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a VOD track's index: its start and end (-1 while unknown) in 100 ns units
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * -1 marks an end that is not known yet, since 0 is a real start time.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
