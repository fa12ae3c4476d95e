package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * An index item for H.264 content: the chunk's position and timecodes, plus the video sample range
 * it covers.
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Both sample fields start at -1 until set.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	// first video sample of the chunk, -1 when the chunk has no video
	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	// video sample that starts the next chunk, -1 up to the end of the file, -2 up to the stop timecode
	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	@Override
	public String toString()
	{
		// Samples are printed as start-last, so the markers -1 and -2 show as they are.
		return "index:" + index + " start:" + startTimecode + " stop:" + stopTimecode + " videoSamples:" + startVideoSample + "-" + lastVideoSample;
	}
}
