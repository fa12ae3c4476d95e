/*
 * Shared RTP output for packetizers. Subclasses queue PendingBlocks whose buffers reserve the
 * first RTPHEADERSIZE bytes, and writePendingBlocks fills each header in place, sends the blocks
 * through the track and counts packets and bytes. Sequence numbers keep increasing across calls
 * until resetSequence. init must run before packets are handled, because it supplies the RTCP
 * sender that subclasses call.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28; //IPV4=>IP header 20 bytes+UDP header 8 bytes;   IPV6=>IP header 40bytes + UDP header 8 bytes

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;
	/**
	 * Atomic counters that can be read from other threads while packets are sent; the byte total
	 * includes each packet's 12-byte header.
	 */
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;

	protected String baseType = Base64.indexOf(749 / 146, "");
	protected int sdpTypeId = 0;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * Byte 0 is 0x80, RTP version 2 with no padding, extension or CSRCs; byte 1 adds the marker
	 * bit to the payload type, so a marker with type 96 gives 0xE0.
	 */
	protected void fillHeader(byte[] data, boolean marker, long seqN, long timecode, long ssrc, int typeId)
	{
		data[0] = (byte) (0x80);
		data[1] = (byte) ((marker ? 0x80 : 0) + typeId);

		BufferUtils.longToByteArray(seqN, data, 2, 2);
		BufferUtils.longToByteArray(timecode, data, 4, 4); 
		BufferUtils.longToByteArray(ssrc, data, 8, 4); 
	}	

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	/**
	 * Counts payload bytes only: 10 packets totalling 5000 bytes give 5000 - 120 = 4880.
	 */
	public long getRTCPOctetCount()
	{
		return (byteCount.get() - packetCount.get()*RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int sdpTypeId)
	{
		int result = 0;
		int pbsize = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();

		if (pbsize>0)
		{
			for(int i=0; i<pbsize; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				
				// Incremented before use, so the first packet after a reset carries sequence 1.
				sequence++;
				// Only the last block of each batch carries the marker, so when one frame is split
				// into several blocks, only its final fragment is marked.
				boolean marker = i==pbsize-1;
				fillHeader(pendingBlock.data, marker, sequence, pendingBlock.timecode, ssrc, sdpTypeId);

				rtpTrack.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
				result += pendingBlock.length;
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			pendingBlocks.clear();
		}
		
		return result;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		this.sequence = 0;
	}

	/**
	 * Masked to 16 bits to match the header field: a sequence of 65535 gives 0.
	 */
	public int getNextSequence()
	{
		return (int) ((this.sequence+1)&0x0FFFF);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket amfConfigPacket)
	{
	}

	public int getSDPTypeId()
	{
		return this.sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	protected class PendingBlock
	{		
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

}
