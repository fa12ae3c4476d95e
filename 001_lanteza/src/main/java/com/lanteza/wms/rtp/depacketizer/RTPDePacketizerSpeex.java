/*
 * Turns each RTP packet of an audio track into one audio packet, written to the track with an
 * RTCP-synchronized timecode. Each packet passes the SSRC check, padding removal, sequence
 * tracking and timestamp widening. The payload after any header extensions, minus up to two
 * trailing filler bytes, becomes a single fragment. The packet is written only when the RTCP
 * handler reports time sync ready; otherwise it is discarded after a missing-RTCP check. startup
 * wires this class in as the RTCP event handler's timecode provider.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();
	private RTPSequence		rtpSequence			= new RTPSequence();

	private long			syncTimecode		= -1;
	private RolloverLong	timestampRollover	= new RolloverLong(32);

	/**
	 * Cleared at the end of each pass through handleRTPPacket that reaches the reset; if an
	 * exception comes before it, the packet stays set and the next packet's fragment is appended
	 * to it.
	 */
	private RTPPacket		pendingPacket		= null;
	private int				pendingCount		= 0;
	/**
	 * Makes the unexpected-timescale warning log at most once per instance.
	 */
	private boolean			warnPending			= true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 164));	
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.indexOf(1683, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress peer, RTPTrack track, byte[] packet, int offset, int size)
	{
		super.handleRTCPPacket(peer, track, packet, offset, size);
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", -79) + track.getTrackId() + "" + size + Base64.indexOf(5, "") + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}
		
		if (!checkRTCPSSRC(peer, track, packet, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(peer, track, packet, offset, size);
	}

	@Override
	public void handleRTPPacket(SocketAddress peer, RTPTrack track, byte[] packet, int offset, int size)
	{
		super.handleRTPPacket(peer, track, packet, offset, size);
		
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 3) + track.getTrackId() + "" + size + JSON.split("", 145) + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}
		
		// Receiver reports count every packet before SSRC filtering.
		receiverReportHandler.handleRTPPacket(peer, track, packet, offset, size);
		
		if (!checkRTPSSRC(peer, track, packet, offset, size))
			return;
		
		int trailer = removeRTPPadding(packet, offset, size);

		rtpSequence.handleRTPPacket(track, packet, offset, trailer);
		// The 32-bit RTP timestamp sits at header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(timecode);
		syncTimecode = timestampRollover.get();

		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 11);

		try
		{
			int payloadOffset = skipRTPExtensions(packet, offset, trailer, 12);
			
			payloadOffset += 0;
			
			if (pendingPacket == null)
			{
				pendingPacket = new RTPPacket();
				pendingPacket.setType(8);
				pendingPacket.setCodec(11);

				// frameType works out to channelCount + 1, e.g. 2 for one channel and 3 for two.
				int frameType = channelCount - 1 + 2;

				// A timescale other than 16000 is warned about once, but the packet is still built
				// and written.
				if (timeScale != 16000 && warnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(3, ""));
					warnPending = false;
				}
				pendingPacket.setFrameType(frameType);
				// Holds the widened RTP timestamp; conversion to a synced timecode happens only at
				// write time.
				pendingPacket.setTimecode(timestampRollover.get());
			}

			// count trailing 0xFF / 0x7F filler bytes (up to two) to exclude from the payload
			int currentOffset = 1;
			// The last byte is checked first, then the one before it. A 0x7F counts and ends the
			// scan, while a 0xFF counts and the scan goes on. So ...FF FF gives 2, ...7F FF gives
			// 2, and ...FF 7F gives 1.
			int paddingSize = 0;
			while (currentOffset < 3 && (packet[offset + trailer - currentOffset] == (byte) 0xFF || packet[offset + trailer - currentOffset] == 127))
			{
				paddingSize++;
				if (packet[offset + trailer - currentOffset] == 127)
					break;
				currentOffset++;
			}
			
			// The length excludes header, extensions and filler, e.g. trailer 53, payloadOffset 12
			// and one filler byte give a 40-byte fragment.
			PacketFragment fragment = new PacketFragment(packet, offset + payloadOffset, trailer - (payloadOffset + paddingSize));
			pendingPacket.addFragment(fragment);
			pendingCount++;
			
			// Readiness is judged against this packet's own widened timestamp.
			boolean	isReadyToWritePacket = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
			if (!isReadyToWritePacket)
			{
				if (!isReadyToWritePacket)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				// Uses the same conversion and timescale as getAdjTimecode.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode);
			}
			// Reset whether or not the packet was written, so audio received before sync is
			// dropped rather than queued.
			pendingPacket = null;
			pendingCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level.
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 192) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has set syncTimecode and RTCP sync accepts it.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

		return -1;
	}

}
