/*
 * Packs AAC audio AMF packets into RTP. Frames that fit are grouped into one packet, led by a
 * header section that lists each frame's size; a frame too big for one packet is sent alone across
 * several packets. Timecodes are converted from milliseconds to sample-rate units and kept
 * sample-exact when close to the incoming value. Grouped frames wait in pendingFragments until the
 * group fills, a large frame arrives or flushPackets is called, and then go out as a PendingBlock
 * through the base class. getDescribeInfo builds the session description lines and can set the
 * sample rate used here.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the RTP payload, header section included: 1360 bytes.
	 */
	protected int maxPacketSize = 1400-40;

	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	/**
	 * Count and total data bytes of the frames in pendingFragments, kept in step with that list.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timecode of the first frame in the current group, or -1 when the group is empty.
	 */
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		// 96 is the first number in RTP's dynamic payload type range.
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int result=0;
		
		// On the first packet, the stream property can replace maxAudioGroupSize; when the
		// property is absent, the current value is kept, so a value given to setMaxAudioGroupSize
		// survives.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties mediaProperties = stream.getProperties();
				if (mediaProperties!=null)
				{
					maxAudioGroupSize = mediaProperties.getPropertyInt(Base64.indexOf(239 / 70, ""), maxAudioGroupSize);
				}
			}
			
			inited = true;
		}

		// RTCP output goes first and its bytes count toward the returned total; rtcpSender comes
		// from init.
		result += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			if	(amfPacket.getSize() >= 4)
			{
				int audioType = amfPacket.getFirstByte();
				amfPacket.getSecondByte(); 
				
				FLVUtils.getAudioCodec(audioType);
				
				// Codec config packets are not sent as media. If no sample rate is known yet, one
				// is read from the stream's config packet; until a rate is known, every media
				// packet is dropped.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (timescale<0)
					{
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
						if (configPacket!=null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame!=null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if (timescale>0)
					{
						// Example at 44100 Hz: a 1000 ms packet maps to 44100. The next frame,
						// 1024 samples later, predicts 45124, which rounds to 1023 ms, so an
						// incoming 1023 ms keeps 45124, while 1030 ms resets to 45423.
						long outTimecode = Math.round(timecode*timescale/1000.0);
						if (lastAACSampleRate!=-1 && lastAACSampleRate==timescale)
						{
							long thisAACTimecode = lastAACTimecode+sampleCount;
							
							// keep the sample-exact timecode when it is within 1ms of the incoming one
							int jitter=(int)Math.abs(Math.round(((double)thisAACTimecode)*1000.0/lastAACSampleRate) - timecode);
							if (jitter <= 1)
							{
								outTimecode = thisAACTimecode;
								lastAACTimecode = thisAACTimecode;
							}
							else
							{
								lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
							}
						}
						else
						{
							// On the first packet or a changed sample rate, the count restarts
							// from the incoming timecode.
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
						}

						byte[] packetData = amfPacket.getData();
						int packetOffset = 2;
						int packetLen = amfPacket.getSize()-packetOffset;
						
						// Frame size field: the data length in bytes shifted left three bits,
						// leaving the low three bits zero.
						int auSize = packetLen<<3;
						// Two bytes of header-section length, one two-byte frame entry, and the
						// data: a 300-byte frame needs 304.
						int payloadSize = 2+2*1+packetLen;
						
						// Grouped frames are sent first, so packet order follows frame order.
						if (payloadSize > maxPacketSize)
						{
							//add and write any pending fragments
							addPendingFragmentsBlock(os, pendingCount, pendingSize, pendingTimecode);
							result += writePendingBlocks(os, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							//write the packet fragments
							int payloadAvailable = maxPacketSize - 2 - 2;
							// Fragments are evened out: with 1356 bytes available per packet, a
							// 3000-byte frame needs 3 packets, and each one carries 1000 bytes.
							int payloadWrites = (packetLen/payloadAvailable)+(packetLen%payloadAvailable>0?1:0);
							int payloadWriteLen = (packetLen/payloadWrites)+(packetLen%payloadWrites>0?1:0);

							int pos = 0;
							int i = 0;
							while(true)
							{
								int chunkLen = payloadWriteLen;
								if (pos+chunkLen > packetLen)
									chunkLen = packetLen-pos;

								int rtpLen = 2+2+chunkLen;
								byte[] rtpData = new byte[RTPHEADERSIZE+rtpLen];
								// Every fragment repeats the whole frame's size and shares one
								// timecode; only the last fragment gets the marker, as the last
								// block of this batch.
								addPendingBlock(new PendingBlock(rtpData, RTPHEADERSIZE+rtpLen, timecode*timescale/1000L));
								
								// fill rtp data
								BufferUtils.intToByteArray(16, rtpData, RTPHEADERSIZE+0, 2);
								BufferUtils.intToByteArray(auSize, rtpData, RTPHEADERSIZE+2, 2);
								System.arraycopy(packetData, packetOffset+pos, rtpData, RTPHEADERSIZE+4, chunkLen);
								i++;
								
								pos += chunkLen;
								if (pos >= packetLen)
									break;
							}

							result += writePendingBlocks(os, rtpTrack, sdpTypeId);
						}
						else
						{
							// Example: three pending frames totalling 1000 bytes plus a 300-byte
							// frame need 304 + 6 + 1000 = 1310 bytes, within 1360, so the new
							// frame joins the group.
							if (pendingCount>=maxAudioGroupSize || payloadSize+(2*pendingCount)+pendingSize > maxPacketSize)
							{
								// flush the group when it is full or this packet would not fit
								addPendingFragmentsBlock(os, pendingCount, pendingSize, pendingTimecode);
								// A group goes out as a batch of one block, so its packet carries
								// the marker.
								result += this.writePendingBlocks(os, rtpTrack, this.sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
	
							PacketFragment packetFragment = new PacketFragment(packetData, packetOffset, packetLen);
	
							pendingFragments.add(packetFragment);
							
							pendingCount++;
							pendingSize+=packetLen;
							
							if (pendingTimecode<0)
								pendingTimecode = outTimecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.split("", 116 + 52)+e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds one block from all grouped frames: a header-section length of 16 bits per frame, each
	 * frame's size shifted left three bits, then the frame data in order. Two frames of 200 and
	 * 300 bytes give 2 + 4 + 500 = 506 payload bytes, plus the 12-byte header.
	 */
	private final void addPendingFragmentsBlock(OutputStream os, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int pendingLen = pendingFragments.size();
		if (pendingLen>0)
		{
			int rtpLen = 2+2*pendingCount+pendingSize;
			byte[] rtpData = new byte[RTPHEADERSIZE+rtpLen];

			addPendingBlock(new PendingBlock(rtpData, RTPHEADERSIZE+rtpLen, pendingTimecode));
			
			// fill rtp data
			int ofn = 0;
			BufferUtils.intToByteArray(2*pendingCount<<3, rtpData, RTPHEADERSIZE+ofn, 2);
			ofn += 2;
			
			for(int i=0; i<pendingLen; i++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen()<<3, rtpData, RTPHEADERSIZE+ofn, 2);
				ofn += 2;
			}

			for(int i=0; i<pendingLen; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), rtpData, RTPHEADERSIZE+ofn, packetFragment.getLen());
				ofn += packetFragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}
	
	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int result = 0;

		// Sends any frames still grouped and resets the group; returns 0 when nothing is pending.
		if (pendingCount>0)
		{
			addPendingFragmentsBlock(os, pendingCount, pendingSize, pendingTimecode);
			result = this.writePendingBlocks(os, rtpTrack, this.sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return result;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfDescribePacket, AMFPacket amfConfigPacket, int sdpTypeId, int timeScale)
	{
		// Channels reset to 0 and the timescale is taken from the caller. A positive value wins
		// over the config's sample rate, and handleAMFPacket later uses this timescale instead of
		// reading the config.
		StringBuffer sb = new StringBuffer();

		this.channels = 0;
		this.timescale = timeScale;
		
		try
		{
			long timecode = (amfDescribePacket==null)?0:amfDescribePacket.getAbsTimecode();
			
			// Without a usable config packet, this single zero byte is what gets hex-encoded.
			byte[] configBytes = new byte[1];
			if (amfConfigPacket!=null && amfConfigPacket.getSize()>=4)
			{
				// The config data starts after the two-byte audio header.
				configBytes = new byte[amfConfigPacket.getSize()-2];
				System.arraycopy(amfConfigPacket.getData(), 2, configBytes, 0, configBytes.length);
				
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame!=null)
				{
					if (this.timescale<=0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
				}
			}

			// The first line carries the type id, timescale and channel count; the second carries
			// the type id and the config bytes in hex.
			sb.append(JSON.split("", 79 + 121)+this.sdpTypeId+Base64.indexOf(35 * 21, "")+this.timescale+""+this.channels+JSON.split("", -5 - -25));
			sb.append(JSON.split("", 21 - 40)+this.sdpTypeId+Base64.indexOf(5 * 35, "")+BufferUtils.encodeHexString(configBytes)+JSON.split("", -20 - 24));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.split("", 9 * 3)+e.toString());
		}
		
		// Built even after a failure, using whatever lines were already appended.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sb.toString());
		info.setTimescale(this.timescale);
		info.setChannels(this.channels);

		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
