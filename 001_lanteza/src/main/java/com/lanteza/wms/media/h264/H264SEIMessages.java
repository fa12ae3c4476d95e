/*
 * Holds the SEI messages read from, or to be written into, H.264 video, and converts between them
 * and streams of length-prefixed NAL units. The static extractSEIMessages methods walk the NAL
 * units, unescape each SEI unit and split it into messages. Each message is tagged with its unit's
 * running index, and the unit's first byte is kept as header and any leftover bytes as trailer.
 * injectSEIMessages walks a stream the same way and drops its SEI units. Just before the first
 * coded slice it inserts one rebuilt SEI unit per unit ID, which buildByteArray assembles from
 * header, messages and trailer. The message list is guarded by locking on itself, while header,
 * trailer and the modified flag are plain fields.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class H264SEIMessages
{
	/**
	 * Messages in output order; each carries the index of the SEI unit it belongs to, which
	 * toByteArray(int,int) and injectSEIMessages use to group them into separate units.
	 */
	private List<H264SEIMessage> seiMessages=new ArrayList<H264SEIMessage>();
	/**
	 * Leading byte(s) of the SEI NAL unit; when null, buildByteArray stores a one-byte default
	 * here on its first build.
	 */
	private byte[] header=null;
	/**
	 * Bytes written after the last message; extraction fills it with whatever follows the last
	 * complete message, and buildByteArray stores a one-byte default here when it is null.
	 */
	private byte[] trailer=null;
	
	private boolean modified=false;

	public boolean isEmpty()
	{
		synchronized(seiMessages)
		{
			return seiMessages.size() <= 0;
		}
	}

	public byte[] toByteArray()
	{
		return toByteArray(0);
	}

	/**
	 * Builds one SEI unit from only the messages whose unit ID matches; returns null when none
	 * match, which injectSEIMessages relies on to skip gaps between IDs.
	 */
	public byte[] toByteArray(int reservedBytes, int seiUnitID)
	{
		List<H264SEIMessage> filteredSeiMessages=new ArrayList<H264SEIMessage>();
		
		// The matches are gathered under the lock so that the build itself runs without holding
		// it.
		synchronized(seiMessages)
		{
			for(H264SEIMessage seiMessage:seiMessages)
			{
				if(seiMessage.getSEIUnitID() == seiUnitID)
					filteredSeiMessages.add(seiMessage);
			}
		}
			
		return buildByteArray(reservedBytes,filteredSeiMessages);
	}

	/**
	 * Builds a single SEI unit from every message regardless of unit ID, with reservedBytes empty
	 * bytes at the front.
	 */
	public byte[] toByteArray(int reservedBytes)
	{
		List<H264SEIMessage> seiMessagesCopy=new ArrayList<H264SEIMessage>();
		synchronized(seiMessages)
		{
			seiMessagesCopy.addAll(seiMessages);
		}
		return buildByteArray(reservedBytes,seiMessagesCopy);
	}

	/**
	 * Returns null for an empty list. The size counts one byte for each missing header or trailer
	 * and is taken before escaping, so it fits the raw bytes written; the escaped result may be
	 * longer. Example: reservedBytes 4 and 20 escaped bytes give a 24-byte array whose bytes 0-3
	 * are left for the caller to fill.
	 */
	private byte[] buildByteArray(int reservedBytes, List<H264SEIMessage> seiUnits)
	{
		byte[] outBuffer=null;
		
		if(seiUnits.size() > 0)
		{
			int size=(header != null ? header.length : 1)+(trailer != null ? trailer.length : 1);
			for(H264SEIMessage seiUnit:seiUnits)
				size+=seiUnit.getSize();
			byte outRaw[] = new byte[size];
			int bw=0;

			// default header: NAL unit type SEI
			if(header == null)
			{
				// The default is kept in the field, so later getSize(false) calls count it too.
				header=new byte[1];
				header[0]=6;
			}
			System.arraycopy(header, 0, outRaw, bw, header.length);
			bw+=header.length;
			
			for(H264SEIMessage seiMessage:seiUnits)
			{
				// Each message is laid out as payload type, payload length, then payload bytes;
				// the write helpers return how many bytes they used, which advances bw.
				bw+=H264SEIMessage.writePayloadType(seiMessage.getPayloadType(), outRaw, bw);
				long payloadLen=seiMessage.getPayloadLen();
				bw+=H264SEIMessage.writePayloadLength(payloadLen, outRaw, bw);

				if(payloadLen > 0)
				{
					System.arraycopy(seiMessage.getPayloadBuffer(), seiMessage.getPayloadOffset(), outRaw, bw, (int)payloadLen);
					bw+=payloadLen;
				}
			}

			// default trailer: RBSP stop bit
			if(trailer == null)
			{
				trailer=new byte[1];
				trailer[0]=-128;
			}
			System.arraycopy(trailer, 0, outRaw, bw, trailer.length);
			bw+=trailer.length;

			if(outRaw != null && outRaw.length > 0)
			{
				// Escaping covers the whole unit, header and trailer included, and the result is
				// placed after the reserved bytes.
				byte[] escaped=H264Utils.nalEscape(outRaw, 0, outRaw.length);
				if(escaped != null && escaped.length > 0)
				{
					outBuffer = new byte[reservedBytes+escaped.length];
					System.arraycopy(escaped, 0, outBuffer, reservedBytes, escaped.length);
				}
			}
		}

		return outBuffer;
	}

	public int getSize()
	{
		return getSize(false);
	}

	/**
	 * With includeTrailers false a missing header or trailer adds nothing; with true each counts
	 * as the one default byte buildByteArray would write. The total is the size before escaping.
	 */
	public int getSize(boolean includeTrailers)
	{
		int size=0;
		synchronized(seiMessages)
		{
			if(header != null)
				size+=header.length;
			else if(includeTrailers)
				size+=1;
			
			if(trailer != null)
				size+=trailer.length;
			else if(includeTrailers)
				size+=1;	
			
			for(H264SEIMessage seiMessage:seiMessages)
			{
				size+=seiMessage.getSize();
			}
		}
		
		return size;
	}
	
	/**
	 * Uses a 4-byte NAL length prefix.
	 */
	public void injectSEIMessages(AMFPacket amfPacket)
	{
		injectSEIMessages(amfPacket,4);
	}	
	
	/**
	 * Returns fragments that, joined in order, form the new stream: existing non-SEI NAL units
	 * with their prefixes, referencing buff, and new SEI units as fresh arrays. Parsing stops at a
	 * negative or overrunning length, and bytes from that point on are not added.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buff, int buffOffset, int buffLen, int nalUnitPrefixLength)
	{
		PacketFragmentList packetFragmentList=new PacketFragmentList();
		
		boolean isSliceType=false;
		int nalPos=0;
		// Each NAL unit is preceded by a nalUnitPrefixLength-byte length field read with
		// BufferUtils.byteArrayToInt.
		while((nalPos + nalUnitPrefixLength) <= buffLen)
		{
			int nalLen = BufferUtils.byteArrayToInt(buff, buffOffset+nalPos,  nalUnitPrefixLength);
			if (nalLen >= 0
				 && (nalPos+nalLen+nalUnitPrefixLength) <= buffLen)
			{
				// The low five bits of the first NAL byte hold the nal_unit_type.
				int nalType = buff[buffOffset + nalPos + nalUnitPrefixLength] & 0x1f;
				boolean inject_sei_before = true;

				// 6: SEI, 1: coded slice (non-IDR), 5: coded slice (IDR)
				if (nalType == 6)
					inject_sei_before = false;
				else if(	    nalType == 1 
					 		 || nalType == 5)
				{
					// isSliceType makes the SEI units go in only once, ahead of the first slice,
					// even when the buffer holds several slices.
					if (!isSliceType)
					{
						isSliceType=true;
						// With no messages min is Integer.MAX_VALUE and max is -1, so the loop
						// does not run. Example: messages with IDs 0 and 2 yield units for 0 and
						// 2, while ID 1 returns null and is skipped.
						int minID=getMinSEIUnitID();
						int maxID=getMaxSEIUnitID();
						
						for(int i=minID;i<=maxID;i++)
						{
							byte[] seiBytes=toByteArray(nalUnitPrefixLength,i);						
							if(seiBytes != null)
							{
								// The reserved leading bytes receive the unit's escaped length,
								// not counting the prefix itself.
								BufferUtils.intToByteArray(seiBytes.length-nalUnitPrefixLength, seiBytes, 0, nalUnitPrefixLength);
								packetFragmentList.addPacketFragment(new PacketFragment(seiBytes,0,seiBytes.length));
							}
						}
					}
				}

				if (inject_sei_before)
					packetFragmentList.addPacketFragment(new PacketFragment(buff,buffOffset+nalPos,nalUnitPrefixLength+nalLen));

				nalPos+=nalLen+nalUnitPrefixLength;
				
				if (nalPos >= buffLen)
					break;
			}
			else
				break;
		}
		
		return packetFragmentList;
		
	}
	
	/**
	 * Returns -1 when the list is empty.
	 */
	private final int getMaxSEIUnitID()
	{
		int maxSEIUnitID=-1;
		synchronized(seiMessages)
		{
			for(H264SEIMessage seiMessage:seiMessages)
			{
				maxSEIUnitID=Math.max(maxSEIUnitID, seiMessage.getSEIUnitID());
			}
		}
		
		return maxSEIUnitID;
	}

	private final int getMinSEIUnitID()
	{
		int minSEIUnitID=Integer.MAX_VALUE;
		synchronized(seiMessages)
		{
			for(H264SEIMessage seiMessage:seiMessages)
			{
				minSEIUnitID=Math.min(minSEIUnitID, seiMessage.getSEIUnitID());
			}
		}
		
		return minSEIUnitID;
	}
	
	
	/**
	 * Rewrites the packet's data: the 5 bytes ahead of the NAL units are copied unchanged and the
	 * fragments follow them. Null packets and packets whose codec is not 7 are left untouched.
	 */
	public void injectSEIMessages(AMFPacket amfPacket, int nalUnitPrefixLength)
	{
		// 7: H.264 video codec
		if(amfPacket != null && FLVUtils.getVideoCodec(amfPacket) == 7)
		{
			int seekPtr = 5;

			byte[] buff = amfPacket.getData();
			PacketFragmentList packetFragmentList=injectSEIMessages(buff, seekPtr, amfPacket.getSize()-seekPtr, nalUnitPrefixLength);

			// The fragment list's size() serves here as its total byte length.
			byte[] newData = new byte[seekPtr + packetFragmentList.size()];
			int newDataOffset=0;
			System.arraycopy(buff, 0, newData, newDataOffset, seekPtr);
			newDataOffset+=seekPtr;
			for(IPacketFragment fragment:packetFragmentList.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), newData, newDataOffset, fragment.getLen());
				newDataOffset+=fragment.getLen();
			}
		
			amfPacket.setDataBuffer(newData);
		}
	}	
	
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket)
	{
		return extractSEIMessages(amfPacket,4);
	}
	
	/**
	 * Never returns null: a null or non-H.264 packet yields an empty collection.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket amfPacket, int nalUnitPrefixLength)
	{
		H264SEIMessages seiMessages=null;
		// 7: H.264 video codec
		if(amfPacket != null && FLVUtils.getVideoCodec(amfPacket) == 7)
		{
			byte[] buff = amfPacket.getData();
			int seekPtr = 5;
			seiMessages=extractSEIMessages(buff, seekPtr, amfPacket.getSize()-seekPtr, nalUnitPrefixLength);
		}
		
		if(seiMessages == null)
			seiMessages = new H264SEIMessages();
		
		return seiMessages;
	}

	public static H264SEIMessages extractSEIMessages(byte[] buff, int buffOffset, int buffLen)
	{
		return extractSEIMessages(buff,buffOffset,buffLen,4);
	}
	
	/**
	 * SEI units get IDs 0, 1, 2 in stream order, so messages from the second SEI unit carry ID 1.
	 * Each SEI unit overwrites header and trailer, so the last one found wins. Parsing stops at a
	 * negative or overrunning length.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buff, int buffOffset, int buffLen, int nalUnitPrefixLength)
	{
		int seiUnitID=0;
		H264SEIMessages seiMessages = new H264SEIMessages();
		int nalPos=0;
		while((nalPos + nalUnitPrefixLength) <= buffLen)
		{
			int nalLen = BufferUtils.byteArrayToInt(buff, buffOffset+nalPos,  nalUnitPrefixLength);
			if (nalLen >= 0
				 && (nalPos+nalLen+nalUnitPrefixLength) <= buffLen)
			{
				int nalType = buff[buffOffset + nalPos + nalUnitPrefixLength] & 0x1f;

				// 6: SEI NAL unit
				if (nalType == 6)
				{
					extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID++, buff, buffOffset + nalPos + nalUnitPrefixLength, nalLen);
				}
							
				nalPos+=nalLen+nalUnitPrefixLength;
				
				if (nalPos >= buffLen)
					break;
			}
			else
				break;
		}
		
		return seiMessages;
	}

	/**
	 * Parses a single SEI NAL unit; its messages get ID -1 because no unit index is known.
	 */
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(byte[] buff, int buffOffset, int buffLen)
	{
		H264SEIMessages seiMessages = new H264SEIMessages();
		extractSEIMessagesFromSEIUnit(seiMessages, -1, buff, buffOffset, buffLen);
		return seiMessages;
	}

	/**
	 * buff must start at the NAL header byte, since the first byte of the unescaped copy becomes
	 * the header.
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buff, int buffOffset, int buffLen)
	{
		byte[] seiMessageBytes = H264Utils.nalUnescape(buff, buffOffset, buffLen);
		int seekPtr=0;
		
		if(seiMessageBytes == null || seiMessageBytes.length <= 0)
			return;
		
		seiMessages.header = new byte[1];
		seiMessages.header[0]=seiMessageBytes[seekPtr];
		seekPtr++;
		
		// At least two bytes are needed for a type and a length.
		while((seekPtr +2) <= seiMessageBytes.length)
		{
			int messageStart = seekPtr;
			boolean truncated = false;
			int payloadType = 0;
			int val = 0;
			// Type and size use the H.264 coding where each 0xFF byte adds 255 and continues, and
			// the first other byte ends the value: FF FF 05 gives 515, while a lone 80 gives 128.
			do
			{
				if(seekPtr >= seiMessageBytes.length)
				{
					truncated = true;
					break;
				}
				val=seiMessageBytes[seekPtr] & 0xFF;
				seekPtr++;
				payloadType+=val;
			} 
			while (val == 0xff);

			int payloadLength=0;
			if(!truncated)
			{
				do
				{
					if(seekPtr >= seiMessageBytes.length)
					{
						truncated = true;
						break;
					}
					val=seiMessageBytes[seekPtr] & 0xFF;
					seekPtr++;
					payloadLength+=val;
				}
				while (val == 0xff);
			}

			if(truncated)
			{
				// A message cut off inside its type or length is rewound, so those bytes end up in
				// the trailer.
				seekPtr = messageStart;
				break;
			}

			// A payload that runs past the end stops parsing without adding that message.
			if((seekPtr+payloadLength) > seiMessageBytes.length)
				break;
			
			H264SEIMessage seiMessage=new H264SEIMessage(payloadType, seiMessageBytes, seekPtr, payloadLength, seiUnitID);
			seiMessages.seiMessages.add(seiMessage);

			seekPtr+=payloadLength;

			if (seekPtr >= seiMessageBytes.length)
				break;

		}

		// Whatever follows the last complete message becomes the trailer; if nothing is left, the
		// previous trailer stays.
		int trailerLength=seiMessageBytes.length-seekPtr;
		if(trailerLength > 0)
		{
			seiMessages.trailer = new byte[trailerLength];
			System.arraycopy(seiMessageBytes, seekPtr, seiMessages.trailer, 0, seiMessages.trailer.length);
			seekPtr+=seiMessages.trailer.length;
		}
		
	}	
	
	/**
	 * A message with ID -1 joins the unit of the last message, or unit 0 if the list is empty, so
	 * appended messages land in the final SEI unit.
	 */
	public void addMessage(H264SEIMessage h264SEIMessage)
	{
		synchronized (seiMessages)
		{
			if(h264SEIMessage.getSEIUnitID() == -1)
			{
				int seiUnitID=0;
				if(!seiMessages.isEmpty())
					seiUnitID=seiMessages.get(seiMessages.size()-1).getSEIUnitID();
				h264SEIMessage.setSEIUnitID(seiUnitID);
			}
			
			seiMessages.add(h264SEIMessage);
		}
	}	

	/**
	 * An unassigned message takes the ID of the message it displaces at pos; at or past the end it
	 * gets 0.
	 */
	public void addMessage(int pos, H264SEIMessage h264SEIMessage)
	{
		if(h264SEIMessage.getSEIUnitID() == -1)
		{
			int seiUnitID=0;
			if(!seiMessages.isEmpty() && pos < seiMessages.size())
				seiUnitID=seiMessages.get(pos).getSEIUnitID();
			h264SEIMessage.setSEIUnitID(seiUnitID);
		}

		synchronized (seiMessages)
		{
			seiMessages.add(pos, h264SEIMessage);
		}
	}	

	/**
	 * Positions at or beyond the size are ignored.
	 */
	public void removeMessage(int pos)
	{
		synchronized (seiMessages)
		{
			if(pos < seiMessages.size())
				seiMessages.remove(pos);
		}
	}	
	
	public boolean removeMessage(H264SEIMessage h264SEIMessage)
	{
		boolean result=false;
		synchronized (seiMessages)
		{
				result=seiMessages.remove(h264SEIMessage);
		}
		
		return result;
	}	

	public H264SEIMessage getMessage(int pos)
	{
		synchronized (seiMessages)
		{
			if(pos >= seiMessages.size())
				return null;
			
			return seiMessages.get(pos);
		}
	}	

	/**
	 * Returns a new list, so later changes to the collection do not alter it.
	 */
	public List<H264SEIMessage> getMessagesByPayloadType(int payloadType)
	{
		List<H264SEIMessage> seiMessageList=new ArrayList<H264SEIMessage>();

		synchronized (seiMessages)
		{
			for(H264SEIMessage h264SEIMessage:seiMessages)
			{
				if(h264SEIMessage.getPayloadType() != payloadType)
					continue;
				
				seiMessageList.add(h264SEIMessage);
			}
		}
		
		return seiMessageList;
	}	
	
	public int getMessageCount()
	{
		int count=0;
		synchronized (seiMessages)
		{
			count=seiMessages.size();
		}

		return count;
	}
	
	public byte[] getTrailer()
	{
		return trailer;
	}

	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public void setHeader(byte[] header)
	{
		this.header = header;
	}

}
