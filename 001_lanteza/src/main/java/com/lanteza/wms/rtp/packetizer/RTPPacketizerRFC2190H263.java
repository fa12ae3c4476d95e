/*
 * Splits FLV video packets with codec id 9 into RTP payloads and builds a single-line SDP
 * description. handleAMFPacket sends RTCP through the shared sender, then cuts the frame into
 * fragments of at most maxPacketSize bytes. Each fragment is a 12-byte gap, a 2-byte payload
 * header and a slice of the frame. All fragments of one frame share one timestamp, are queued as
 * pending blocks and are written by a single writePendingBlocks call. flushPackets returns 0
 * because nothing is held between calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outstream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTC)
	{
		int ret = 0;

		ret += rtcpSender.sendRTCP(outstream, this, stream, track, amfPacket, absTC);

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int b1 = amfPacket.getFirstByte();
				int b2 = amfPacket.getSecondByte();
				int videoCodec = 0;

				videoCodec = FLVUtils.getVideoCodec(b1);

				if (videoCodec == 9)
				{
					byte[] buf = amfPacket.getData();
					// The frame data starts after the first three bytes of the packet.
					int dataStart = 3;
					int dataSize = amfPacket.getSize() - dataStart;
					int outPos = dataSize;

					// Milliseconds to track units, for example 40 ms at 90000 gives 3600.
					long timecode = (absTC * (long) track.getTimescale()) / 1000L;

					int maxOutData = maxPacketSize;
					int headerSize = 2;

					int ptr = 0;

					// The do-while always emits at least one packet, so a packet of exactly three
					// bytes still yields a header-only fragment.
					do
					{
						// maxOutData counts the 2 header bytes. A 3000-byte frame therefore goes
						// out as slices of 1436, 1436 and 128 bytes.
						int bytesToSend = maxOutData;

						if ((outPos + headerSize) < bytesToSend)
							bytesToSend = outPos + headerSize;

						byte outBuf[] = new byte[12 + headerSize + (bytesToSend - headerSize)];

						addPendingBlock(new PendingBlock(outBuf, outBuf.length, timecode));

						outBuf[12] = (byte) ((ptr == 0) ? (1 << 2) : 0); // P bit set only in the first packet

						System.arraycopy(buf, dataStart + ptr, outBuf, 12 + headerSize, bytesToSend - headerSize);

						ptr += bytesToSend - headerSize;
						outPos -= bytesToSend - headerSize;

					}
					while (outPos > 0);

					int writtenSize = writePendingBlocks(outstream, track, sdpTypeId);
					ret += writtenSize;
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.split("", -52 - -27) + ex.toString());
			ex.printStackTrace();
		}

		return ret;
	}

	@Override
	public int flushPackets(OutputStream outstream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket videoSetupPacket, int cframeRate, int timescale)
	{
		StringBuffer fmtpBuffer = new StringBuffer();

		// A timescale that is not positive falls back to 90000.
		if (timescale <= 0)
			timescale = 90000;

		try
		{
			fmtpBuffer.append(Base64.indexOf(8 - 41, "") + sdpTypeId + JSON.split("", 10 - 14) + timescale + Base64.indexOf(112 + 18, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.split("", 15 * 13) + ex.toString());
		}

		RTPDescribeInfo d = new RTPDescribeInfo();
		d.setSDPStr(fmtpBuffer.toString());
		d.setTimescale(timescale);
		d.setSDPTypeId(sdpTypeId);

		return d;
	}
}
