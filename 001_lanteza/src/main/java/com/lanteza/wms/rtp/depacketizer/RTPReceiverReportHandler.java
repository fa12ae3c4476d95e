/*
 * handleRTPPacket is fed each received packet and records the SSRC, the first and highest extended
 * sequence numbers, a packet count and a jitter estimate. fillInRTCP turns these into a 24-byte
 * report block at the given offset, and each call also resets the baseline for the next loss
 * fraction. Both methods share the object's lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;

import java.net.SocketAddress;

// keeps the receive statistics of one RTP source and writes an RTCP report block (RFC 3550 6.4.1)
public class RTPReceiverReportHandler
{
	private long ssrc = 0;
	private boolean hasData = false;
	private RTPSequence sequence = new RTPSequence();
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = Long.MIN_VALUE;
	private double jitter = 0;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if(len < RTPPacketizerBase.RTPHEADERSIZE)
			return;
		// Read from header bytes 8 to 11 and overwritten by every packet, so the block carries the
		// last SSRC seen.
		ssrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
		sequence.handleRTPPacket(track, buffer, offset, len);
		long seq = sequence.longValue();
		// The first packet fixes the base; later packets with a lower number leave it and maxSeq
		// alone but still count as received.
		if(baseSeq < 0)
			baseSeq = seq;
		if(seq > maxSeq)
			maxSeq = seq;
		received++;
		hasData = true;

		int timescale = track == null ? 0 : track.getTimescale();
		if(timescale > 0)
		{
			long rtpTs = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			long arrival = (System.currentTimeMillis() * timescale) / 1000L;
			long transit = arrival - rtpTs;
			if(lastTransit != Long.MIN_VALUE)
			{
				// Transit is arrival in the track's clock minus the RTP timestamp. At 90000 Hz,
				// packets 1800 ticks apart arriving 30 ms (2700 ticks) apart give d = 900, lifting
				// jitter from 0 to 56.25.
				long d = Math.abs(transit - lastTransit);
				if(d < 0x7fffffffL)
					jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSRTimestamp)
	{
		if(!hasData)
			return false;
		long expected = maxSeq - baseSeq + 1;
		// Example: base 100, highest 199 and 95 received give expected 100 and lost 5; duplicates
		// can push lost below zero, and the clamp keeps it within a signed 24-bit field.
		long lost = expected - received;
		if(lost > 0x7fffffL)
			lost = 0x7fffffL;
		else if(lost < -0x800000L)
			lost = -0x800000L;
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		if(expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset+4] = (byte)fraction;
		BufferUtils.longToByteArray(lost & 0xffffffL, buffer, offset+5, 3);
		BufferUtils.longToByteArray(maxSeq & 0xffffffffL, buffer, offset+8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, buffer, offset+12, 4);
		BufferUtils.longToByteArray(lastSRTimestamp < 0 ? 0 : (lastSRTimestamp & 0xffffffffL), buffer, offset+16, 4);
		BufferUtils.longToByteArray(0, buffer, offset+20, 4);
		return true;
	}
}
