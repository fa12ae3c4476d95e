/*
 * Collects the streams that have media for one client, then plays each through its player into the
 * output stream and sums the ints the players return. output copies and empties the list under the
 * lock before playing, so a stream added while a round is playing waits for the next round.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams that have media ready for one client in this output round.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public ResponseStreams()
	{
	}

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// Null and already listed streams are skipped, so a stream plays at most once per round
		// however often it is added.
		if (stream != null && !streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized void clear()
	{
		streams.clear();
	}

	public int output(OutputStream out, IClient client)
	{
		List<IMediaStream> toSend = null;
		synchronized(this)
		{
			toSend = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int len = 0;
		for (IMediaStream stream : toSend)
		{
			IMediaStreamPlay player = stream.getPlayer();
			// A stream without a player is still removed from the list for this round.
			if (player == null)
				continue;
			long[] counters = new long[8];
			len += player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), counters);
		}
		return len;
	}
}
