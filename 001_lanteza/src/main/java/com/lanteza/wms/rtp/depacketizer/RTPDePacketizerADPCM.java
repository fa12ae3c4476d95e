/*
 * Depacketizes audio tracks whose sample type starts with a fixed prefix, writing one media packet
 * per RTP packet with no reassembly. handleRTPPacket updates the receiver report statistics,
 * checks the SSRC, strips padding and records the sequence. It then extends the 32-bit timestamp,
 * builds a packet whose frame byte encodes channel count and sample rate, and writes it only if
 * the RTCP handler reports time sync ready. startup registers a generic RTCP event handler for
 * SDES events. getAdjTimecode returns the last timecode in converted form.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	/**
	 * Turns SDES events into stream data packets. This object is set as its timecode provider in
	 * startup.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds the extended RTP timestamp of the last processed packet, or -1 before the first one.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean unusedFlag = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 628 / 96));
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.indexOf(39 * 19, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress ipAddr,RTPTrack track,byte[] data,int offset,int length)
	{
		super.handleRTCPPacket(ipAddr, track, data, offset, length);
		
		if(debugLog)
		{
			int readLength = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(435 / 120, "")+track.getTrackId()+""+length+JSON.split("", 71 + 38) + DebugUtils.formatBytesShort(data,offset,readLength) + "");
		}
		
		// Packets that fail the SSRC check never reach the RTCP handler.
		if(!checkRTCPSSRC(ipAddr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(ipAddr, track, data, offset, length);
	}

	public void handleRTPPacket(SocketAddress ipAddr,RTPTrack track,byte[] data,int offset,int length)
	{
		super.handleRTPPacket(ipAddr, track, data, offset, length);
		
		boolean debugMode = debugLog;
		if(debugMode)
		{
			int readLength = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(15 * 19, "")+track.getTrackId()+""+length+JSON.split("", 20 + 2) + DebugUtils.formatBytesShort(data,offset,readLength) + "");
		}
		
		// Receiver report statistics are updated before the SSRC check, so they count every
		// packet.
		receiverReportHandler.handleRTPPacket(ipAddr, track, data, offset, length);
		if(!checkRTPSSRC(ipAddr, track, data, offset, length))
			return;

		//Version  (V): 2 bits
		//Padding (P): 1 bit
		//Extension (X) 1 bit
		//CSRC count (CC): 4 bits
		//Marker (M): 1 bit
		//Payload type (PT): 7 bits
		//sequence number (16bit)
		//timestamp (32bit)
		//ssrc (32bit)
		//csrc list (32bit) [CC]
		
		length = removeRTPPadding(data,offset,length);
		
		sequence.handleRTPPacket(track,data,offset, length);
		
		int rtpHeaderSize = 12;
		
		// The RTP timestamp sits at bytes 4 to 7, in track timescale units.
		long timecode = BufferUtils.byteArrayToLong(data,offset+4,4);
		
		timecodeRollover.set(timecode);
				
		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 0);
		
		int position = 0;
		
		try
		{
			int rtpExtensionsLength = skipRTPExtensions(data, offset, length, rtpHeaderSize);

			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				
				currentPacket.setCodec(0);
				// The low bits hold 2 for one channel and 3 for two. The rate bits added are 0xC
				// above 22050 Hz, 0x8 above 11025 Hz and 0x4 above 8000 Hz. For example, stereo at
				// 44100 Hz gives 0x3|0xC = 0xF, and mono at 16000 Hz gives 0xA.
				int frame = (byte)0x2 + (channelCount-1);
				
				if(timescale > 22050)
					frame = (byte)(frame | 0xc);
				else if(timescale > 11025)
					frame = (byte)(frame | 0x8);
				else if(timescale > 8000)
					frame = (byte)(frame | 0x4);
					
				System.out.println(JSON.split("", 25 * 51)+timescale+""+channelCount+""+Integer.toHexString(frame&0x00ff));
				currentPacket.setFrameType(frame);
				
				currentPacket.setTimecode(timecodeRollover.get());
			}
			
			// The payload is everything from the offset returned by skipRTPExtensions to the end
			// of the padding-stripped packet.
			PacketFragment fragment = new PacketFragment(data,offset+rtpExtensionsLength+position,length-(rtpExtensionsLength+position));
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			// If sync is not ready, the packet is discarded, since it is cleared below either way,
			// and only the missing-RTCP warning check runs.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode()); 
			if(!isTimeSyncReady)
			{
				if(!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(),timescale);
			
				if(debugLog)
					currentPacket.setDebugLog(true);
			
				currentPacket.write(track,adjTimecode);
			}
			
			// The packet is cleared after every RTP packet, so each RTP packet produces a fresh
			// media packet.
			currentPacket = null;
			fragmentCount = 0;
			
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// The error is logged at debug level only, and this RTP packet's audio is lost.
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 627 / 140)+e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// The timecode provider is set before the handler is registered, so it is in place before
		// any SDES event can reach it.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns -1 before the first packet, and also while time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(lastTimecode != -1)
		{
			if(!rtcpHandler.isTimeSyncReady(track, lastTimecode))
				return -1;
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,track.getTimescale());
		}
		return -1;
	}


}
