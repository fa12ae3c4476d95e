package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// extended RTP sequence number: the 16-bit header field unrolled into a long
public class RTPSequence
{
	private long cycles = 0;
	private int lastSeq = -1;
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if(len < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		set(seq);
	}

	private final void set(int seq)
	{
		if(lastSeq >= 0)
		{
			int delta = seq - lastSeq;
			// Example: lastSeq 65530 followed by 5 counts as a wrap, so cycles becomes 65536 and
			// value 65541.
			if(delta < -0x8000)
				cycles += 0x10000;
			else if(delta > 0x8000 && cycles >= 0x10000)
			{
				// late packet from before the last wrap
				value = cycles - 0x10000 + seq;
				// A late packet leaves lastSeq alone, so the next packet is still compared with
				// the newest one.
				return;
			}
		}
		lastSeq = seq;
		value = cycles + seq;
	}

	public long longValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
