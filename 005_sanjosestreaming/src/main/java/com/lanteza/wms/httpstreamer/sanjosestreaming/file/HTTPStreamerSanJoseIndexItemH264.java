/*
 * H264 index entry that adds the first and last video sample numbers to the base entry and
 * includes them, with the index and the start and stop timecodes, in its text form.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	
	public void setStartVideoSample(long videoSample)
	{
		startVideoSample = videoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long videoSample)
	{
		lastVideoSample = videoSample;
	}

	@Override
	public String toString()
	{
		// The format receives five values in this order: index, start timecode, stop timecode,
		// start sample and last sample.
		return String.format(JSON.split("",1103/204), getIndex(),getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
