/*
 * Turns H.264 video from AMF packets with a five-byte video header into RTP payloads: single NAL
 * unit packets, STAP-A aggregates and FU-A fragments, none over maxPacketSize bytes. It also
 * builds the SDP media description for the track. On the first call handleAMFPacket fixes one of
 * two strategies, and every later packet goes through that one. Codec-config packets (second byte
 * 0) are decoded and kept, and their nalUnitLen sets the size of the NAL length prefixes in later
 * media packets. Media packets are split into NAL units, queued as blocks with addPendingBlock and
 * written by writePendingBlocks under sdpTypeId, after an RTCP step through rtcpSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload in bytes, not counting the 12-byte RTP header; a NAL unit above it is
	 * split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units of the current frame waiting to be aggregated by the multi strategy; that method
	 * flushes them before it writes, so none outlive one call.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the multi strategy spreads an oversized NAL unit evenly across its fragments
	 * instead of filling each to maxPacketSize - 2.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and summed length of pendingFragments, reset to 0 by the caller after every flush;
	 * flushPendingFragments sizes its STAP-A from them.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * Selects the strategy; a stream property can override it on the first packet.
	 */
	protected boolean singleOptimization = true;
	/**
	 * Set after the first call so the stream property is read only once per packetizer.
	 */
	protected boolean inited = false;

	/**
	 * Both come from the latest codec-config packet; while the info is null the NAL length prefix
	 * is taken as 4 bytes.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
	    // Dynamic payload type used in the SDP lines and passed to writePendingBlocks.
	    sdpTypeId=97;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfpacket, long markAckNum)
	{
		// The property is read only when the stream and its properties exist; otherwise the
		// default true stays.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(Base64.indexOf(22+16,""), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
		    return handleAMFPacketSingleOptimization(outputStream, stream, rtpTrack, amfpacket, markAckNum);
		else
		    return handleAMFPacketMultiOptimization(outputStream, stream, rtpTrack, amfpacket, markAckNum);
	}

	/**
	 * Streams NAL units one at a time: units that fit are gathered into a STAP-A until the next
	 * one would overflow it. A larger unit first flushes the gathered ones, so packets keep NAL
	 * order, and is then cut into FU-A fragments.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfpacket, long markAckNum)
	{
		int value = 0;
		value+=rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfpacket, markAckNum);
		
		try
		{
			if (amfpacket.getSize() >= 9)	// need the five byte video header plus a four byte length
			{
				
				byte[] data = amfpacket.getData();
				int size = amfpacket.getSize();
				int firstByte = amfpacket.getFirstByte();
				int secondByte = amfpacket.getSecondByte();
				
				if ((FLVUtils.getVideoCodec(firstByte) == 7) && secondByte != 1)	// AVC packet that is not a NALU
				{
					if (secondByte == 0)
					{
						// A new config packet replaces the stored parts and info, so later frames
						// use its NAL length size.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfpacket))
				{
					int timeScale = rtpTrack.getTimescale();
					long absTimecode = markAckNum+FLVUtils.getVideoTimecodeOffset(data);
					// convert from ms to h264 timescale
					long timeCode = (absTimecode * timeScale)/1000L;
					lastTimecode = timeCode;
					
					// need to support AVCC format with prefixed length in bytes
					int offset = 5;
					int nalLen = 4;
					if (this.h264CodecConfigInfo != null)
						nalLen = h264CodecConfigInfo.nalUnitLen;

					// check to make sure it can't read off the end
					while(offset+nalLen <= size)
					{
						int lenNal = BufferUtils.byteArrayToInt(data, offset, nalLen);	// this varies from 1-4 bytes
						
						offset+=nalLen;
						// A zero, negative or overrunning length ends the frame; units already
						// queued are still flushed and written below.
						if (lenNal <= 0 || offset + lenNal > size) // make sure length is good
							break;
						
						if (lenNal <= maxPacketSize)
						{
							// combine multiple NAL units into a single RTP packet
							if (pendingCount > 0)
							{
								//	current size
								//	header + nalu size + payload
								int curSize = 1 + (pendingCount+1)*2 + (pendingSize + lenNal);
								if (curSize > maxPacketSize)
								{
									flushPendingFragments(outputStream,pendingCount,pendingSize,timeCode);
									pendingCount = 0;
									pendingSize = 0;
								}
							}

							pendingFragments.add(new PacketFragment(data, offset, lenNal));
							pendingCount++;
							pendingSize+=lenNal;
						}
						else
						{
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream,pendingCount,pendingSize,timeCode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							// fragmentation units (only when nal unit exceeds max payload)
							int remaining = lenNal - 1;
							int totalPackets = 0;
							// remaining leaves out the NAL header byte, which is rebuilt in the FU
							// indicator and header. For lenNal 3000: 2999 / 1358 needs 3
							// fragments, then 2999 / 3 rounds up to 1000, giving payloads of 1000,
							// 1000 and 999.
							if (isBalanced)
							{
								// spread the payload evenly over the needed number of fragments
								totalPackets = (remaining/(maxPacketSize - 2)) + ((remaining%(maxPacketSize - 2)>0)?1:0);
								remaining = lenNal - 1;
								totalPackets = (remaining/totalPackets) + ((remaining%totalPackets>0)?1:0);
							}
							else
								totalPackets = maxPacketSize - 2;
							
							int position = 1;
							int fragCount = 0;
							// totalPackets now holds the payload bytes per fragment, not a count.
							int fragSize = totalPackets;
							// position starts at 1 because this header byte is not copied; its
							// bits go into bytes 12 and 13 instead.
							byte type = data[offset];
							do
							{
								// Only the last fragment shrinks to what is left of the unit.
								if (position + fragSize > lenNal)
									fragSize = lenNal - position;

								//	additional 2 bytes for FU_header
								// 12 bytes for RTP header
								int rtpSize = 12 + 2 + fragSize;
								//	send RTP fragment
								byte[] rtpData = new byte[rtpSize];
								
								addPendingBlock(new PendingBlock(rtpData, rtpSize, timeCode));
								
								//	setup FU_Indicator
								//	-- use NRI from NAL type and F from header
								//	
								//	S 1 bit  - Start bit of packet; 1 = true
								//	E	1	  "End" bit; 1 = end fragmentation
								//	R	1	  reserved
								//	Type 5 bit  - NALU Type
								// F + NRI + FU_A type (28)
								rtpData[12] = (byte)((type & 0xE0) + 28);
								//	setup FU_Header
								// S + E + R + Type
								rtpData[13] = (byte)(((fragCount == 0)?128:0) + ((position + fragSize == lenNal)?64:0) + ((byte)type & 0x1F));
								System.arraycopy(data,offset+position,rtpData,14,fragSize);
								
								fragCount++;
								position+=fragSize;
							}while (position < lenNal);
						}
						
						// Skips to the next length prefix.
						offset+=lenNal;
						if (offset >= size)
							break;

					}

					// Flushes the aggregate left at the end of the frame, so pendingFragments is
					// empty before returning.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream,pendingCount,pendingSize,timeCode);
						pendingCount = 0;
						pendingSize = 0;
					}
						
					value+=writePendingBlocks(outputStream,rtpTrack,sdpTypeId);	
				}
			}
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.indexOf(53+32,"")+e.toString());
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Builds one RTP block from the queued units. A lone unit goes out as a single NAL unit
	 * packet. Two or more become a STAP-A sized from the pendingCount and pendingSize arguments,
	 * which must match the list. For units of 20 and 4 bytes that is 12 + 1 + 4 + 24 = 41 bytes.
	 * The list is emptied here and the caller resets its counters.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timeCode)
	{
		int fragCount = pendingFragments.size();
		int rtpSize = 0;
		if (fragCount > 0)
		{
			if (fragCount == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);
				rtpSize = 12 + fragment.getLen();
				byte[] rtpData = new byte[rtpSize];
				addPendingBlock(new PendingBlock(rtpData, rtpSize, timeCode));
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(),rtpData,12,fragment.getLen());
			}
			else
			{
				// calculate RTP packet size
				rtpSize = 12 + 1 + 2*pendingCount + pendingSize;
				byte[] rtpData = new byte[rtpSize];
				addPendingBlock(new PendingBlock(rtpData, rtpSize, timeCode));
				
				rtpData[12] = 0x18;		// STAP-A
				int position = 1;
				
				while (fragCount>0)
				{
					PacketFragment fragment = pendingFragments.remove(0);
					// Each unit is preceded by its two-byte size, as STAP-A requires.
					BufferUtils.intToByteArray(fragment.getLen(), rtpData, 12+position, 2);
					position+=2;
					System.arraycopy(fragment.getBuffer(),fragment.getOffset(),rtpData,12+position,fragment.getLen());
					position+=fragment.getLen();
					fragCount--;
				}
			}
		}
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Writes nothing; both strategies queue and write their blocks within the handleAMFPacket
		// call.
		return 0;
	}

	/**
	 * Builds the SDP lines for the track from the codec-config packet: profile-level-id and
	 * sprop-parameter-sets for the fmtp line, plus frame size and frame rate. Sizes missing from
	 * the config are taken from the stream's video track. Each optional line is appended only when
	 * its value is known, and on an exception the result keeps whatever was appended.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket sdpVideoPacket, AMFPacket codecConfigPacket, int trackCnt, int rtpMediaTimeScale)
	{
		StringBuffer sdpStr = new StringBuffer();
		// A timescale of 0 or less falls back to 90000.
		if (rtpMediaTimeScale <= 0)
			rtpMediaTimeScale = 90000;
		
		try
		{
			String fmtpStr = Base64.indexOf(671/203,"");
			String frameSize = null;
			String cFrameSize = null;
			double frameRate = 0.0;
			boolean serveDisplayDimensions = false;

			if (rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						serveDisplayDimensions = appInstance.getRTPProperties().getPropertyBoolean(JSON.split("",9*39), serveDisplayDimensions);
				}
			}
			
			long timecode = (sdpVideoPacket == null)?0:sdpVideoPacket.getAbsTimecode();
			// The config needs bytes past the five-byte video header before the AVCC parts are
			// read.
			if (codecConfigPacket != null && codecConfigPacket.getSize() >= 7)
			{
				H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfigPacket.getData(),5,codecConfigPacket.getSize()-5);
				if (codecConfigParts != null)
				{
					try
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigPacket.getData(),5);
						if (h264CodecConfigInfo != null)
						{
							frameRate = h264CodecConfigInfo.frameRate;
							if (serveDisplayDimensions)
							{
								frameSize = h264CodecConfigInfo.displayWidth+""+h264CodecConfigInfo.displayHeight;
								cFrameSize = JSON.split("",67+64)+h264CodecConfigInfo.displayHeight+""+h264CodecConfigInfo.displayWidth;
							}
							else
							{
								frameSize = h264CodecConfigInfo.width+""+h264CodecConfigInfo.height;
								cFrameSize = Base64.indexOf(34-11,"")+h264CodecConfigInfo.height+""+h264CodecConfigInfo.width;
							}
						}
					}
					catch (Exception e) {}
					
					String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
					if (profileLevelIdStr.length() > 0)
						fmtpStr += Base64.indexOf(48-(-32),"")+profileLevelIdStr.toUpperCase();

					String spropParameterSetsStr = codecConfigParts.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
						fmtpStr += Base64.indexOf(10-44,"")+spropParameterSetsStr;
					
				}
			}
		
			// fall back to the stream's video track for any missing frame size
			if ((cFrameSize == null || frameSize == null) && stream != null)
			{
	        	RTPStream rtpStream = stream.getRTPStream();
	        	if (rtpStream != null)
	        	{
	        		RTPTrack videoTrack = rtpStream.getVideoTrack();
	        		if (videoTrack != null)
	        		{
	        			if (cFrameSize == null)
	        			{
	                		String framesizeStr = videoTrack.getTrackInfo(JSON.split("",47*37));
	                		if(framesizeStr != null)
	                			cFrameSize = framesizeStr;
	        			}
	        			
	        			if (frameSize == null)
	        			{
	                		int frameWidth = videoTrack.getFrameWidth();
	                		int frameHeight = videoTrack.getFrameHeight();
	                		// Display dimensions override the coded ones when the property is on.
	                		if (serveDisplayDimensions)
	                		{
	                			frameWidth = videoTrack.getDisplayWidth();
	                			frameHeight = videoTrack.getDisplayHeight();
	                		}
	                		
	                		// A zero or negative dimension leaves frameSize null, so no size line
	                		// is written.
	                		if (frameWidth > 0 && frameHeight > 0)
	                			frameSize = frameWidth+""+frameHeight;
	        			}
	        		}
	        	}
			}
		
			int typeId = sdpTypeId;

			sdpStr.append(Base64.indexOf(11-(-25),"")+typeId+JSON.split("",-1-16)+rtpMediaTimeScale+Base64.indexOf(123+122,""));				
			sdpStr.append(JSON.split("",89-75)+typeId+" "+fmtpStr+JSON.split("",-35-54));
			if (cFrameSize != null)
				sdpStr.append(Base64.indexOf(58-16,"")+cFrameSize+JSON.split("",1480/236));
			if (frameSize != null)
				sdpStr.append(JSON.split("",-58-56)+typeId+" "+frameSize+JSON.split("",19*49));
			if (frameRate > 0)
				sdpStr.append(JSON.split("",961/149)+frameRate+Base64.indexOf(204/52,""));
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.indexOf(21*29,"")+e.toString());
		}
		
		// Returned even after an exception, with the default or given timescale and the payload
		// type.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(rtpMediaTimeScale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

	/**
	 * Scans the whole frame before building packets. If every NAL unit fits, there are at least
	 * two of them and their STAP-A fits, the frame goes out as one STAP-A. Otherwise each unit is
	 * sent as a single NAL unit packet, or as FU-A fragments when it is too large.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfpacket, long markAckNum)
	{
		int value = 0;
		value += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfpacket, markAckNum);
		
		try
		{
			if (amfpacket.getSize() >= 9)	// need the five byte video header plus a four byte length
			{
				
				byte[] data = amfpacket.getData();
				int size = amfpacket.getSize();
				int firstByte = amfpacket.getFirstByte();
				int secondByte = amfpacket.getSecondByte();
				
				if ((FLVUtils.getVideoCodec(firstByte) == 7) && secondByte != 1)	// AVC packet that is not a NALU
				{
					if (secondByte == 0)
					{
						// decode the H.264 codec config
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfpacket))
				{
					int timeScale = rtpTrack.getTimescale();
					long absTimecode = markAckNum+FLVUtils.getVideoTimecodeOffset(data);
					// convert from ms to h264 timescale
					long timeCode = (absTimecode * timeScale)/1000L;
					lastTimecode = timeCode;

					boolean hasLargePacket = false;

					int offset = 5;
					int nalLen = 4;
					if (this.h264CodecConfigInfo != null)
						nalLen = h264CodecConfigInfo.nalUnitLen;
					
					int nalCnt = 0;
					// Starts at 1 for the STAP-A type byte, then adds 2 + length per unit. Units
					// of 20, 4 and 500 bytes give 1 + 22 + 6 + 502 = 531, which fits 1360, so one
					// 543-byte block is sent.
					int aggSize = 1;
					// check to make sure it can't read off the end
					while(offset+nalLen <= size)
					{
						int lenNal = BufferUtils.byteArrayToInt(data, offset, nalLen);	// this varies from 1-4 bytes
						offset+=nalLen;
						if (lenNal <= 0 || offset + lenNal > size) // make sure length is good
							break;
						
						nalCnt++;
						aggSize+=2+lenNal;
						if (lenNal > maxPacketSize)
							hasLargePacket = true;
							
						offset+=lenNal;
						if (offset >= size)
							break;
					}
					
					
					if (hasLargePacket == false && nalCnt > 1 && aggSize <= maxPacketSize)
					{
						int position = 0;
						int rtpSize = 12 + aggSize;
						byte[] rtpData = new byte[rtpSize];
						addPendingBlock(new PendingBlock(rtpData, rtpSize, timeCode));

						rtpData[12+position] = (byte)0x18;	//STAP-A nal type
						position += 1;
						
						// Second pass rereads the same prefixes from the start, stopping at the
						// same bad or final length as the scan.
						offset = 5;
						do
						{
							// check to make sure it can't read off the end
							if (offset+nalLen > size)
								break;
								
							int lenNal = BufferUtils.byteArrayToInt(data, offset, nalLen);	// this varies from 1-4 bytes
							offset+=nalLen;
							if (lenNal <= 0 || offset + lenNal > size) // make sure length is good
								break;
							
							BufferUtils.intToByteArray(lenNal, rtpData, 12+position, 2);	// two byte NALU size
							position+=2;
							System.arraycopy(data, offset, rtpData, 12+position, lenNal);
							position+=lenNal;
							
							offset+=lenNal;
							if (offset >= size)
								break;
								
						}while(true);
					}
					else
					{
						
						// need to support AVCC format with prefixed length in bytes
						offset = 5;
						// check to make sure it can't read off the end
						while(offset+nalLen <= size)
						{
							int lenNal = BufferUtils.byteArrayToInt(data, offset, nalLen);	// this varies from 1-4 bytes
							offset+=nalLen;
							if (lenNal <= 0 || offset + lenNal > size) // make sure length is good
								break;
								

							if (lenNal <= maxPacketSize)
							{
								byte[] rtpData = new byte[12 + lenNal];
								addPendingBlock(new PendingBlock(rtpData, rtpData.length, timeCode));
								System.arraycopy(data, offset, rtpData, 12, lenNal);
							}
							else
							{
								// Fragments are filled to maxPacketSize - 2 with no balancing: a
								// 3000-byte unit gives payloads of 1358, 1358 and 283.
								int fuPacketSize = maxPacketSize - 2;
								int position = 1;
								byte nalType = data[offset];
								int index = 0;
								do
								{
									int alignedSize = fuPacketSize;
									if ((position + alignedSize) > lenNal)
										alignedSize = lenNal - position;

									byte[] fuPacket = new byte[12 + 2 + alignedSize];
									addPendingBlock(new PendingBlock(fuPacket, fuPacket.length, timeCode));
									
									//	setup FU_Indicator
									//	S 1 bit  - Start bit of packet; 1 = true
									//	E	1	  "End" bit; 1 = end fragmentation
									//	R	1	  reserved
									//	Type 5 bit  - NALU Type
									fuPacket[12] = (byte)((nalType & 0xE0) | 28);
									//	setup FU_Header
									// S + E + R + Type
									fuPacket[13] = (byte)(((index == 0)?128:0) | ((position + alignedSize>=lenNal)?64:0) | (nalType & 0x1F));

									System.arraycopy(data, offset + position, fuPacket, 14, alignedSize);
									
									position += alignedSize;
									index++;
									
								}while(position < lenNal);
							}
								
							offset+=lenNal;
							if (offset >= size)
								break;
						}
					}

						
					value+=writePendingBlocks(outputStream,rtpTrack,sdpTypeId);
				}
			}
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.indexOf(68+6,"")+e.toString());
			e.printStackTrace();
		}
		
		return value;
	}
}
