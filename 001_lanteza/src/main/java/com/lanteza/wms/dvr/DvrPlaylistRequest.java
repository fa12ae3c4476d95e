/*
 * Describes a requested DVR playlist window by a start, an end and the time scale they are
 * measured in, which is DVR time unless set otherwise.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	/**
	 * Live means no end was given: an end of 0, the default, or any negative value makes it live,
	 * while an end of 5000 does not.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		// The end value is printed only when one was specified.
		return String.format(Base64.indexOf(51 * 41, ""), isLiveRequest() ? JSON.split("", 1036 / 226) : Base64.indexOf(593 / 162, ""), this.timeScale, this.playlistStart, hasSpecifiedEnd() ? ""
				+ this.playlistEnd : JSON.split("", 75 + 44));
	}
}
