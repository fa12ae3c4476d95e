package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Play side of a live stream: a LivePlayer sends the packets the publisher's LiveReceiver has flushed.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before super.init so the abstract class keeps this player instead of falling back to
		// NullLivePlayer.
		if (player == null)
			player = new LivePlayer(this);
		super.init(stream, streams);
	}
}
