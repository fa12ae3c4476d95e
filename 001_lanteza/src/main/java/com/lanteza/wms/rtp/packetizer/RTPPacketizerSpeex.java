/*
 * Packetizes FLV Speex audio into RTP payload blocks. handleAMFPacket first lets the RTCP sender
 * emit any reports. It then checks the codec id in the FLV header byte and splits the remaining
 * payload into chunks of at most maxPacketSize bytes. Each chunk is placed after 12 reserved
 * bytes, padded to a 4-byte multiple and queued as a pending block, and the queue is written at
 * the end. getDescribeInfo builds the SDP description and records the timescale and channel count;
 * an audio packet with a timescale of zero or less falls back to 16000.
 */
package com.lanteza.wms.rtp.packetizer;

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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes per block, not counting the 12 leading bytes or the padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
		
	public RTPPacketizerSpeex()
	{
		// 96 is the first value of the dynamic RTP payload type range.
		sdpTypeId=96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream sendOut, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int packetsSent = 0;
		
		packetsSent += rtcpSender.sendRTCP(sendOut, this, stream, rtpTrack, amfPacket, timecode);

		boolean isSpeexAudio = false;
		try
		{
			// A packet under 2 bytes holds at most the FLV header byte, so only the RTCP count is
			// returned.
			if (amfPacket.getSize() < 2)
				return packetsSent;

			// codec id 11 is Speex
			int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			if (audioCodec == 11)
			{
				isSpeexAudio = true;
			}

			if (isSpeexAudio)
			{
				byte[] packetBytes = amfPacket.getData();
				
				int offset = 0;
				// Byte 0 is the FLV audio tag header, so the payload starts at 1 and its length
				// excludes that byte.
				int startPos = 1;
				int length = amfPacket.getSize() - startPos;

				int timescale = rtpTrack.getTimescale();
				
				do
				{
					// Chunk size is maxPacketSize or whatever remains; a 3000-byte payload gives
					// chunks of 1438, 1438 and 124.
					int endPos = maxPacketSize;
					if (endPos > length - offset)
						endPos = length - offset;

					int extraPadding = 0;
					// Example: endPos 125 gives 125 % 4 = 1, so extraPadding is 3 and packetLength
					// is 12 + 125 + 3 = 140.
					if (endPos % 4 > 0)
						extraPadding = 4 - (endPos % 4);
					
					int packetLength = 12 + endPos + extraPadding;
					byte[] packetData = new byte[packetLength];

					// Converts the millisecond timecode to track units, e.g. 2000 ms at 16000
					// gives 32000; every chunk of one AMF packet shares it. The block holds the
					// array reference, so filling it after queuing still reaches the block.
					this.addPendingBlock(new PendingBlock(packetData, packetData.length, (timecode * timescale) / 1000));

					System.arraycopy(packetBytes, startPos + offset, packetData, 12, endPos);
					
					//pad the message by 1 byte 0x7F and any extra bytes 0xFF to keep 4 byte boundaries
					for (int i = 0; i < extraPadding; i++)
					{
						byte c = (byte)0xFF;
						if (i == 0)
							c = 0x7F;
						packetData[12 + endPos + i] = c;
					}

					offset += endPos;
				} while (offset < length);
				
				// All chunks are queued first and then written in one call.
				packetsSent+=this.writePendingBlocks(sendOut, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed; the count of packets sent so far is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.split("", 52 - -64) + e.toString());
			e.printStackTrace();
		}

		return packetsSent;
	}
	
	/**
	 * Nothing is buffered between calls, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream sendOut, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket,int startingSeqNum, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
 
		// Mono unless the header byte of a given audio packet says stereo.
		channels = 1;
		this.timescale = timescale;

		try
		{
			if (audioPacket != null)
			{
				byte[] packetBytes = audioPacket.getData();
				int length = audioPacket.getSize()-1;

				// The 16000 default applies only when an audio packet is given; otherwise the
				// passed timescale is kept as is.
				if (this.timescale <= 0)
					this.timescale = 16000;

				int flags = packetBytes[0]&0xff;

				// The low bit of the FLV audio header byte flags stereo.
				boolean stereo = (flags & 0x01) == 0x01;
				if(stereo)
					channels = 2;
			}

			sdpStr.append(JSON.split("", 93 + 44) + sdpTypeId + JSON.split("", 57 * 43) + this.timescale + "" + channels + JSON.split("", 20 - 50));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.split("", -64 - 8) + e.toString());
		}

		// Built even if the SDP append threw, in which case the SDP string is empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
