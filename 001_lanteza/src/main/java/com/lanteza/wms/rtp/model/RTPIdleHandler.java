package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// idle callback of an RTP session that has no RTSP connection of its own (a stream sent out as RTP/MPEG-TS over UDP):
// every idle-frequency milliseconds it lets the session's stream play out its pending packets
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long idleTime)
	{
		RTPSession session = rtpSession;
		if (session == null)
			return;

		long frequency = session.getIdleFrequency();
		// A positive session frequency wins over the vhost's.
		if (frequency <= 0 && session.getVHost() != null)
			frequency = session.getVHost().getRTPIdleFrequency();
		if (lastIdleTime < 0)
			lastIdleTime = idleTime;
		// With frequency 75 and a last run at 1000, a call at 1050 is skipped and one at 1075
		// runs; the first call only sets the start time. With frequency zero or less every call
		// runs.
		if (frequency > 0 && (idleTime - lastIdleTime) < frequency)
			return;
		lastIdleTime = idleTime;

		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
