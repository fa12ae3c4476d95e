package com.lanteza.wms.stream;

/**
 * A stream with no connection behind it: it only carries a name and the
 * application's stream map so a media reader can be opened on a file.
 * It plays, so it never claims its name in the stream map.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		// Set in the constructor, so the stream counts as playing from the start.
		this.isPlay = true;
	}

	/**
	 * Left empty because a stream with no connection has nothing to publish or trim.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
