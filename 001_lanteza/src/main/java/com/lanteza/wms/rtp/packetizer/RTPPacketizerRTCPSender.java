/*
 * sendRTCP limits how often it sends by wall-clock time, converts the packet's millisecond
 * timecode into the track's clock and passes the built report to the track. buildSenderReport is
 * static and lays out a 28-byte sender report followed by an SDES chunk whose CNAME is the SSRC in
 * hex. The packet and octet counts come from the packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends an RTCP compound packet (sender report + SDES CNAME, RFC 3550 6.4.1/6.5) for a track
// with its first media packet and then every interval
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long NTPOFFSET = 2208988800L; // seconds from 1900 to 1970
	public static final int DEFAULT_INTERVAL = 5000;

	private int interval = DEFAULT_INTERVAL;
	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		// The interval is read in milliseconds from the RTP property rtcpSenderReportInterval,
		// with the current value as default; zero or less turns reports off.
		if (appInstance != null)
			interval = appInstance.getRTPProperties().getPropertyInt("rtcpSenderReportInterval", interval);
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (rtpTrack == null || interval <= 0)
			return 0;
		long now = System.currentTimeMillis();
		// The first call always sends; later calls send only after interval ms have passed since
		// the last report.
		if (lastSendTime >= 0 && (now - lastSendTime) < interval)
			return 0;
		lastSendTime = now;

		int timescale = rtpTrack.getTimescale();
		// Example: timecode 2000 ms at 90000 Hz gives 180000; without a timescale the timecode
		// passes through unchanged.
		long rtpTimestamp = timescale > 0 ? (timecode * timescale) / 1000L : timecode;
		byte[] report = buildSenderReport(rtpTrack.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	public static byte[] buildSenderReport(long ssrc, long wallTimeMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] cname = Long.toHexString(ssrc & 0xffffffffL).getBytes();
		int sdesLen = 4 + 4 + 2 + cname.length + 1;	// header, ssrc, item type+len, text, end
		// Rounded up to whole 32-bit words; the zero end byte and the padding come from the new
		// array's zero fill. An 8-character CNAME gives 19, rounded to 20, for a 48-byte packet.
		sdesLen = (sdesLen + 3) & ~3;
		byte[] data = new byte[28 + sdesLen];

		// sender report
		data[0] = (byte)0x80;
		data[1] = (byte)200;
		// Length in 32-bit words minus one: 28 bytes are 7 words, so 6.
		BufferUtils.longToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(ssrc & 0xffffffffL, data, 4, 4);
		long seconds = wallTimeMillis / 1000L + NTPOFFSET;
		// Milliseconds become a 32-bit binary fraction of a second: 500 ms gives 2^31, 0x80000000.
		long fraction = ((wallTimeMillis % 1000L) << 32) / 1000L;
		BufferUtils.longToByteArray(seconds & 0xffffffffL, data, 8, 4);
		BufferUtils.longToByteArray(fraction & 0xffffffffL, data, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp & 0xffffffffL, data, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, data, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, data, 24, 4);

		// source description with the CNAME item
		int pos = 28;
		data[pos] = (byte)0x81;
		data[pos+1] = (byte)202;
		// A 20-byte chunk writes 4 here.
		BufferUtils.longToByteArray((sdesLen / 4) - 1, data, pos+2, 2);
		BufferUtils.longToByteArray(ssrc & 0xffffffffL, data, pos+4, 4);
		data[pos+8] = 1;
		data[pos+9] = (byte)cname.length;
		System.arraycopy(cname, 0, data, pos+10, cname.length);
		return data;
	}
}
