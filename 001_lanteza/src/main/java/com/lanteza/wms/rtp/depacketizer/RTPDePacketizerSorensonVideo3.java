/*
 * Handles RTP and RTCP packets for a video track whose sample type matches a fixed prefix. It
 * tracks sequence numbers and widens each 32-bit RTP timestamp into a long timecode. RTP packets
 * are filtered by SSRC and stripped of padding, and their widened timestamp is kept as the sync
 * timecode that getAdjTimecode converts once RTCP time sync is ready. startup must run first so
 * the RTCP event handler is wired to this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence		rtpSequence			= new RTPSequence();
	/**
	 * -1 means no accepted RTP packet yet; getAdjTimecode returns -1 until this is set.
	 */
	private long			syncTimecode		= -1;
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();
	/**
	 * Each raw 32-bit RTP timestamp is fed in here, and its get() value is what the timecodes use.
	 */
	private RolloverLong	timestampRollover	= new RolloverLong(32);
	private boolean			waitForFirstEnd		= false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(693, ""));
	}

	/**
	 * Only video tracks whose sample type, lowercased, starts with the prefix are accepted; a null
	 * sample type yields false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.indexOf(182, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 113) + track.getTrackId() + "" + size + JSON.split("", 5) + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}
		
		// Packets with an unexpected SSRC stop here and never reach the RTCP handler that time
		// sync depends on.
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

			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 6) + track.getTrackId() + "" + size + Base64.indexOf(5, "") + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}

		// Receiver-report accounting sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(peer, track, packet, offset, size);

		if (!checkRTPSSRC(peer, track, packet, offset, size))
			return;
		
		// trailer is the packet length without RTP padding, measured from offset; all later reads
		// stop there.
		int trailer = removeRTPPadding(packet, offset, size);
		rtpSequence.handleRTPPacket(track, packet, offset, trailer);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(timecode);
		syncTimecode = timestampRollover.get();
		
		int timeScale = track.getTimescale();
		
		setVideoCodecId(track, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(trailer, 128)));
			System.out.println(Base64.indexOf(60, "") + timestampRollover.get() + Base64.indexOf(93, "") + trailer + JSON.split("", 4) + rtpSequence.longValue());
			
			// 12 is the fixed RTP header size; the result, relative to offset, points past any
			// header extension.
			int payloadOffset = skipRTPExtensions(packet, offset, trailer, 12);

			BitReader bitReader = new BitReader(packet, offset+trailer);
			// skip counts bits, so the byte position is shifted left by 3, e.g. 12 bytes become 96
			// bits.
			bitReader.skip((offset+payloadOffset)<<3);
			
			bitReader.skip(1);
			int pictureSize1 = bitReader.getInt(1);
			int pictureSize2 = bitReader.getInt(1);
			int pictureSize3 = bitReader.getInt(1);
			
		}
		catch (Exception e)
		{
			// A parse failure is logged, but the sequence and timestamp state updated above stays
			// as it is.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(71, "") + e.toString());
		}
	}

	/**
	 * Registers this instance as the RTCP event handler's timecode provider and adds that handler
	 * to rtcpHandler.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}
	
	/**
	 * Returns the latest widened RTP timestamp converted through RTCP time sync, or -1 while no
	 * packet has arrived or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		
		return -1;
	}
}
