/*
 * Carries one seek request's target timecode and what the seek found: the result timecode, a type
 * and flags, and reader positions for the main and the video stream. The seek code fills in what
 * it finds, and callers read the getters afterwards.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until setResultVideoTimecode is called.
	 */
	private long resultVideoTimecode = -1;
	private int resultType = 0;
	private int resultFlags = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	/**
	 * The result timecode starts equal to the search timecode, so a seek that sets no result
	 * reports the requested position: a search at 5000 reads back 5000.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the four main results together; the video position and the video timecode keep their
	 * values.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public int getResultType()
	{
		return resultType;
	}

	public int getResultFlags()
	{
		return resultFlags;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public void setStreamPos(IMediaReaderStreamPosition streamPos)
	{
		this.streamPos = streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
