/*
 * Depacketizes an audio track one RTP packet at a time. canHandle picks codec id 7 or 8 from the
 * track's sample type, and RTCP packets feed the time-sync handler. Each accepted RTP packet's
 * payload becomes one audio packet, written to the track with an RTCP-adjusted timecode. Packets
 * that arrive before time sync is ready are dropped. The latest timestamp is kept so
 * getAdjTimecode can report it.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Latest RTP timestamp after rollover handling, -1 until the first accepted packet;
	 * getAdjTimecode converts it.
	 */
	private long pendingTimecode = -1L;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Packet being built; it is set back to null after each write or drop, so every RTP packet
	 * starts a new one.
	 */
	private RTPPacket currentPacket = null;

	private int fragmentCount = 0;

	private boolean initialized = true;
	/**
	 * Set by canHandle, or from the sample type in handleRTPPacket if it is still 0; it is 7 or 8
	 * once matched.
	 */
	private int codecId = 0;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(43 * 7, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type starts with one of two prefixes, and a null
	 * sample type is refused. It records the matching codec id as a side effect that
	 * handleRTPPacket relies on.
	 */
	public boolean canHandle(RTPTrack rtpTrack) {
		if (rtpTrack.isAudio()) {
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null) {
				boolean result = false;
		
				if(sampleType.toLowerCase().startsWith(JSON.split("", 18 + 6))) {
					codecId = 7;
					result = true;
				}
				else if (sampleType.toLowerCase().startsWith(JSON.split("", 51 * 45))) {
					codecId = 8;
					result = true;
				}
	
				return result;
			}
		}
		return false;
	}

	/**
	 * Drops RTCP packets under 8 bytes or failing the source checks, then passes the rest to the
	 * RTCP handler, which supplies the time sync used for RTP packets.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {

		super.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, bufferSize);

		if (debugLog) {
			int debugLen = Math.min(bufferSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1271 / 231, "") + rtpTrack.getTrackId() + "" + bufferSize + Base64.indexOf(225 / 66, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}

		// check SSRC
		if (bufferSize < 8)
			return;

		boolean checkResult = this.checkRTCPSSRC(remoteAddress, rtpTrack, buffer, offset, bufferSize);
		if (!checkResult)
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, bufferSize);

	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize) {

		super.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, bufferSize);

		if(debugLog) {
			int debugLen = Math.min(bufferSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(10 + 92, "")+rtpTrack.getTrackId()+""+bufferSize+JSON.split("", 35 * 51)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}

		// Below the 12-byte RTP header there is nothing to parse.
		if(bufferSize < 12)
			return;

		// The receiver report sees every packet of header size before the SSRC check, so its
		// figures include packets rejected below.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, bufferSize);
		
		// check SSRC
		boolean checkResult = this.checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, bufferSize);
		if(!checkResult)
			return;

		// detect RTP padding - remove unused buffer
		int packetSize = this.removeRTPPadding(buffer, offset, bufferSize);
		// If padding leaves less than a header, the packet is dropped.
		if(packetSize < 12)
			return;

		// missing packet detection
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, packetSize);

		// RTP timestamp from bytes 4 to 7, in track timescale units.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestampRollover.set(timecode);
		pendingTimecode = timestampRollover.get();

		int audioRate = rtpTrack.getTimescale();
		int audioChannels = rtpTrack.getChannelCount();
		// A channel count of zero or less is treated as mono.
		if(audioChannels <= 0)
			audioChannels = 1;

		this.setAudioCodecId(rtpTrack, codecId);
		
		try {
			int payloadSize = 0;
			int payloadOffset = 12; // RTP header

			// skip extensions
			payloadOffset = skipRTPExtensions(buffer, offset, packetSize, payloadOffset);

			if(codecId <= 0) {
				String sampleType = rtpTrack.getSampleType();
				if(sampleType != null) {
					if(sampleType.toLowerCase().startsWith(JSON.split("", 5 + 81))) {
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(JSON.split("", 22 + 83))) 
					{
						codecId = 8;
					}
				}
			}
	    		
			// Frame type byte: 0x02 is always set and 0x01 marks two or more channels. A rate
			// above 22050, 11025 or 8000 adds 0x0C, 0x08 or 0x04. For example, 16000 Hz mono gives
			// 0x0A, and 8000 Hz mono stays 0x02.
			if (currentPacket == null) {
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);
				byte frametype = 0x02;
				if (audioChannels>=2) {
					frametype |= 0x01;
				}
				if (audioRate>22050) {
					frametype |= 0x0C;
				}
				else if (audioRate>11025) {
					frametype |= 0x08;
				}
				else if (audioRate>8000) {
					frametype |= 0x04;
				}

				currentPacket.setFrameType(frametype);
				currentPacket.setTimecode(timestampRollover.get());
			}

			// payloadSize stays 0, so the fragment runs from the end of the header and extensions
			// to the end of the unpadded packet.
			PacketFragment frag1 = new PacketFragment(buffer, offset + payloadOffset + payloadSize, packetSize - (payloadOffset + payloadSize));
			currentPacket.addFragment(frag1);

			fragmentCount++;
			// Until the RTCP handler can map this timecode, the packet is discarded and only the
			// missing-RTCP warning is checked. Once sync is ready, the timecode is converted with
			// the track rate and the packet is written.
			boolean isTimeSync = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if(!isTimeSync) {
				// Check for stale rtcp warning
				if(!isTimeSync) {
					checkRTCPMissingWarning();
				}
				currentPacket = null;
				fragmentCount = 0;
			} else {
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), audioRate);
				if(debugLog) {
					currentPacket.setDebugLog(true);
				}

				currentPacket.write(rtpTrack, adjTimecode);
				currentPacket = null;
				fragmentCount = 0;
			}
		}
		catch(Exception e) {
			// Any failure while building or writing drops the packet and is logged only at debug
			// level.
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", -48 - -45)+e.toString());
		}

	}

	/**
	 * Registers the generic RTCP listener with this object as its timecode provider, then any
	 * listener configured for the application instance.
	 */
	public void startup(RTPTrack rtpTrack) {

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		// check for per-stream handler
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) {
	}

	/**
	 * Returns -1 until a packet has set pendingTimecode and the RTCP handler can map it; after
	 * that, it returns the converted time of the latest timestamp.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) {
		long adjTimecode = -1L;
		if (pendingTimecode != -1) {
			if(rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode)) {
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
			}
		}
		return adjTimecode;
	}
}
