package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	
	// MPEG TS data is passed on in chunks of (n * 188) bytes, n >= 1, each packet starting with 0x47.
	// The continuity counter advances as cc = (cc + 1) % 16.
	
	class PacketHolder
	{
		public byte [] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] data, int offset, int len)
		{
			this.bytes = data;
			this.offset = offset;
			this.len = len;
		}
	}
	
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity reference)
		{
			return ((soffset==reference.soffset) && (continuity==reference.continuity));
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private List<PacketHolder> data = new ArrayList<PacketHolder>();
	private NextContinuity nextcc = null;
	private int maxQueuedPackets = 40;
	
	private byte [] chunk188 = null;
	private int chunkFill = 0;
	
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{
	}
	
	public WMSProperties getProperties() {
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track) {
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int dataOffset, int dataLen) {
		dePacketizer.handleRTCPPacket(sourceAddress, track, data, dataOffset, dataLen);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties properties) {
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track) {
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track) {
		dePacketizer.startup(track);
	}

	public boolean isStart(byte[] b, int offset, int len)
	{
		if (len < 188)
			return false;
		if ((len % 188) == 0)	// assume that a multiple of 188 is a start
			return true;
		if (b[offset] != 0x47)
			return false;
		int count = len / 188;
		if (count == 0)
			return false;
		for(int i = 0;i < count;i++)
		{
			if (b[offset + i * 188] != 0x47)
				return false;
		}
		return true;
	}
	
	public boolean isNext(byte [] b, int i, int size, int soffset, int continuity)
	{
		if (size == soffset)
			return true;
		if (size < (soffset + 188))	// not enough data to have complete MPEG TS packet
			return false;
		if (b[i + soffset] != 0x47)	// require MPEGTS packet to start at start offset
			return false;
		int left = 188 - soffset;
		if (left > 3)
		{
			int cc = (int)(b[i + soffset + 3] & 0x0F);	// use continuity at byte 3 of MPEG TS packet to determine next cc
			if (continuity != cc)
				return false;
		}
		else
		{
			int cc = (int)(b[i - left + 3] & 0x0F);	// next cc is previous partial packet cc (3 bytes earlier) plus 1
			if (continuity != cc)
				return false;
		}
		return true;
	}
	
	
	public NextContinuity getNextContinuity(byte [] b, int i, int size, int soffset, int cc)
	{
		NextContinuity ret = null;
		if (size == soffset)
		{
			cc++;
			cc = cc % 16;
			ret = new NextContinuity(0, cc);
		}
		else if (size >= (soffset + 188))
		{
			int count = (size - soffset) / 188;
			int left = (size - soffset) % 188;
			int bytes_left = 188 - left;
			int scc = 0;
			
			if (left > 3)
			{
				scc = (int)(b[i + soffset + (count - 0) * 188 + 3] & 0x0F);	// use continuity at byte 3 of MPEG TS packet to determine next cc
			}
			else
			{
				scc = (int)(b[i + soffset + (count - 1) * 188 + 3] & 0x0F);	// next cc is previous partial packet cc (3 bytes earlier) plus 1
			}
			scc++;
			scc = scc % 16;
			
			ret = new NextContinuity(bytes_left, scc);
		}
		return ret;
	}

	public boolean isLookingForSame(byte [] b, int i, int size, int pendingfill, int continuity)
	{
		int required = 188 - pendingfill;
		
		if (size < required)	// not enough data to have complete MPEG TS packet
			return false;
		int ncc = continuity - 1;	
		if (continuity < 0) 
			continuity = 15;
		if (required > 3)
		{
			if (b[i + size - required] != 0x47)
				return false;
			int cc = (int)(b[i + size - required + 3] & 0x0F);	// use continuity at the last packet
			if (continuity == cc)
				return true;
		}
		else
		{
			if (size < (required + 188))	// not enough data to have complete MPEG TS packet
				return false;
			if (b[i + size - 188 - required] != 0x47)
				return false;
			int cc = (int)(b[i + size - 188 - required + 3] & 0x0F);	// use continuity at byte 3 of MPEG TS packet to determine next cc
			if (continuity == cc)
				return true;
		}
		return false;
	}
	
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] rtpData, int dataOffset, int dataLen)
	{
		data.add(new PacketHolder(rtpData, dataOffset, dataLen));
		if (data.size() > maxQueuedPackets)	// trouble, we will use last assumed continuity if we have one.
		{
			boolean isReset = true;
			
			PacketHolder zero = null;
			if (nextcc != null)
			{
				Iterator<PacketHolder> itr = data.iterator();
				int i = 0;
				int pos = -1;
				System.out.println(Base64.indexOf(820 / 127, ""));
				while(itr.hasNext())
				{
					PacketHolder iter = itr.next();
					boolean isNext = isNext(iter.bytes, iter.offset, iter.len, nextcc.soffset, nextcc.continuity);
					System.out.println(Base64.indexOf(110 + 5, "") + i + "" + isNext);
					if (isNext)
					{
						pos = i;
						break;
					}
					if ((isLookingForSame(iter.bytes, iter.offset, iter.len, nextcc.soffset, nextcc.continuity)))
					{
						break;	// never ignore a packed with continuity counter the same as we are looking for
					}
					i++;
				}
				if (pos >= 0)
				{
					zero = data.remove(pos);
					isReset = false;
					nextcc = getNextContinuity(zero.bytes, zero.offset, zero.len, nextcc.soffset, nextcc.continuity);
				}
				else
				{
					nextcc = null;	
				}
			}
			if (isReset)	// no continuity to follow
			{
				zero = data.remove(0);	// take the oldest queued packet
				if (isStart(zero.bytes, zero.offset, zero.len))
				{
					nextcc = getNextContinuity(zero.bytes, zero.offset, zero.len, 0, 0);
				}
				else
				{
					System.out.println(Base64.indexOf(93 + 76, ""));
					zero = null;
					chunk188 = null;
					chunkFill = 0;
				}
			}
			if (zero != null)
			{
				if (chunk188 != null)
				{
					System.arraycopy(zero.bytes, zero.offset, chunk188, chunk188.length - chunkFill, chunkFill);
					dePacketizer.handleRTPPacket(sourceAddress, track, chunk188, 0, chunk188.length);
					zero.offset += chunkFill;
					zero.len -= chunkFill;
					chunk188 = null;
					chunkFill = 0;
				}
				if (zero.len > 0)
				{
					chunkFill = zero.len % 188;	// handle modulus
					if (chunkFill > 0)
					{
						chunk188 = new byte[188];
						int newOffset = zero.offset + zero.len - chunkFill;
						int newLen = chunkFill;
						chunkFill = 188 - chunkFill;	// this is the additional data needed for the next packet.
						System.arraycopy(zero.bytes, newOffset, chunk188, 0, newLen);
						zero.len -= newLen;
					}
					if(zero.len > 0)
						dePacketizer.handleRTPPacket(sourceAddress, track, zero.bytes, zero.offset, zero.len);
				}
			}
		}

		
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}
}
