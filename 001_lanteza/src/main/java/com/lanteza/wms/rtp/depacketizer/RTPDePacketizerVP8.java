/*
 * Reassembles VP8 frames from RTP packets of a video track and hands each finished frame to
 * sendPacket in the video base class. Packets pass the SSRC check, padding removal, sequence
 * tracking and timestamp widening. Next the VP8 payload descriptor is skipped and the remainder is
 * appended to the pending frame, which is sent when the RTP marker bit closes it. A forward
 * sequence gap, or more than 30 mismatches, starts a resync that drops data until a marker packet
 * arrives; an older or repeated sequence number below that count is ignored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int	FLAGS_ISFIRST				= 1 << 7;
	public static final int	FLAGS_ISLAST				= 1 << 6;
	public static final int	FLAGS_ISKEY					= 1 << 0;
	
	private RTPSequence		rtpSequence			= new RTPSequence();

	private RTPPacket		pendingPacket		= null;
	private byte[]			pendingBuffer		= null;
	private byte[]			spareBuffer			= null;

	private Object			lock				= new Object();
	/**
	 * Widened timestamp of the last accepted packet, or of the marker packet that ended a resync;
	 * -1 until then.
	 */
	private long			adjTimecode			= -1;
	/**
	 * Sequence value of the last accepted packet; -1 skips the gap check for the first packet.
	 */
	private long			lastSequence		= -1;
	/**
	 * While true, every packet is discarded and the partial frame cleared until one carrying the
	 * marker bit arrives.
	 */
	private boolean			resyncPending		= false;
	/**
	 * Counts packets discarded during a resync; read only for debug logging.
	 */
	private int				framesSinceResync	= 0;
	private boolean			skipFlag			= false;
	private int				spareCounter		= 0;
	private byte[]			spareArray			= null;

	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();

	private RolloverLong	timestampRollover	= new RolloverLong(32);

	private boolean			spareFlag			= false;
	private long			spareTimecode		= -1;
	private long			spareLong			= -1;
	private RTPPacket		sparePacket			= null;
	
	/**
	 * Counts sequence mismatches; each packet accepted in order resets it to 0.
	 */
	private int gapCount	 = 0;
    private WMSLoggingThrottle      loggingThrottle             	= new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 155));	

	}

	public boolean canHandle(RTPTrack track)
	{
		boolean canHandle = false;

		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.split("", 6)))
				canHandle = true;
		}
		return canHandle;
	}

	@Override
	public void handleRTCPPacket(SocketAddress peer, RTPTrack track, byte[] packet, int offset, int size)
	{
		super.handleRTCPPacket(peer, track, packet, offset, size);
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 705) + track.getTrackId() + "" + size + JSON.split("", 6) + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}

		if (!checkRTCPSSRC(peer, track, packet, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(peer, track, packet, offset, size);
	}

	/**
	 * Creates the frame container on a frame's first fragment, so the frame's timecode comes from
	 * that fragment; frame type 2 is the default, replaced by 1 for a key frame start.
	 */
	private final void ensurePendingPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();

			pendingPacket.setType(9);
			pendingPacket.setCodec(8);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed string when track is null, and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeStr = "";
		Date date = new Date();

		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.indexOf(-53, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.indexOf(6, "") : track.getStream().getStreamName()) + JSON.split("", 91) + dateFormat.format(date) + Base64.indexOf(175, "");
	}

	@Override
	public void handleRTPPacket(SocketAddress peer, RTPTrack track, byte[] packet, int offset, int size)
	{
		super.handleRTPPacket(peer, track, packet, offset, size);

		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 1767) + track.getTrackId() + "" + size + JSON.split("", 5) + DebugUtils.formatBytesShort(packet, offset, debugSize) + "");
		}

		receiverReportHandler.handleRTPPacket(peer, track, packet, offset, size);

		if (!checkRTPSSRC(peer, track, packet, offset, size))
			return;

		int trailer = removeRTPPadding(packet, offset, size);

		rtpSequence.handleRTPPacket(track, packet, offset, trailer);

		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);

		timestampRollover.set(timecode);

		setVideoCodecId(track, 8);

		try
		{
			int payloadOffset = skipRTPExtensions(packet, offset, trailer, 12);

			// The marker is the top bit of the second RTP header byte; in VP8 it marks the last
			// packet of a frame.
			boolean packetMarker = ((packet[offset + 1] >> 7) & (byte) 0x01) == 1 ? true : false;

			if (resyncPending)
			{
				if (packetMarker)
				{
					// The marker packet closes the discarded frame, so its timestamp and sequence
					// become the new baseline and the next packet opens a fresh frame.
					adjTimecode = timestampRollover.get();
					lastSequence = rtpSequence.longValue();
					resyncPending = false;
				}
				framesSinceResync++;
				pendingPacket = null;

				if (debugLog)	
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(2537, "") + framesSinceResync);	
			}
			else
			{
				long seq = rtpSequence.longValue();
				
				// E.g. with lastSequence 100, seq 103 is a forward gap and starts a resync, while
				// seq 99 or 100 counts as late or duplicate and is dropped unless more than 30
				// mismatches have built up.
				if (lastSequence != -1 && lastSequence + 1 != seq)
				{
					boolean endOuter = false;
					boolean bailout = false;
					
					gapCount++;
					
					if (gapCount>30)
					{
						resyncPending = true;
						framesSinceResync = 0;
						if (debugLog)	
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.split("", 18) + seq + Base64.indexOf(77, "") + lastSequence + Base64.indexOf(111, "") + gapCount);
					}
					else
					{
						if (seq<=lastSequence)
						{
							if (debugLog)	
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(186, "") + seq + JSON.split("", 3111) + lastSequence + JSON.split("", 48) + gapCount);
							return;
						}
						else
						{
							resyncPending = true;
							framesSinceResync = 0;
							if (debugLog)	
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.split("", 175) + seq + JSON.split("", 102) + lastSequence + JSON.split("", 44) + gapCount);
						}
					}
					
					// Both resync paths drop the partial frame and move lastSequence to this
					// packet.
					if (resyncPending)
					{
						pendingPacket = null;
						lastSequence = rtpSequence.longValue();
						return;
					}
				}
				
				adjTimecode = timestampRollover.get();
				lastSequence = rtpSequence.longValue();
				gapCount = 0;

				// headerOffset walks the VP8 payload descriptor: one required byte, then optional
				// extension bytes when its top bit (X) is set.
				int headerOffset = payloadOffset;
				byte headerByte1 = 0;

				// Packets with no payload bytes change nothing further.
				if (headerOffset < trailer)
				{
					headerByte1 = packet[offset + headerOffset];
					headerOffset++;
					
					// extended control bits: picture ID (7 or 15 bits), TL0PICIDX, TID/KEYIDX
					if ((headerByte1 & 0x80) != 0 && headerOffset < trailer)
					{
						int extByte = packet[offset + headerOffset];
						headerOffset++;
						if ((extByte & 0x80) != 0)
							headerOffset += (headerOffset < trailer && (packet[offset + headerOffset] & 0x80) != 0) ? 2 : 1;
						if ((extByte & 0x40) != 0)
							headerOffset++;
						// E.g. extByte 0xC0 with a one-byte picture ID puts the VP8 data 4 bytes
						// past payloadOffset.
						if ((extByte & 0x30) != 0)
							headerOffset++;
					}
					
					// a partition 0 start (S set, PID 0) begins with the frame header, whose lowest bit is 0 on key frames
					boolean isKey = (headerByte1 & 0x17) == 0x10 && headerOffset < trailer && (packet[offset + headerOffset] & 0x01) == 0;
					
					// A packet holding only the descriptor adds nothing and does not close the
					// frame, even with the marker set.
					if (headerOffset < trailer)
					{
						ensurePendingPacket(timestampRollover.get());
						if (isKey)
							pendingPacket.setFrameType(1);
						
						// The fragment covers the VP8 data from the descriptor end up to trailer.
						PacketFragment fragment = new PacketFragment(packet, offset + headerOffset, trailer - headerOffset);
						pendingPacket.addFragment(fragment);

						if (packetMarker)
						{
							if (pendingPacket != null)
							{
								// isKeyFrame is passed as false here; a key frame is signalled by
								// frame type 1 set above.
								sendPacket(track, pendingPacket, false);
							}
							pendingPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.split("", 14) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// A track that waits for the first frame end starts in resync, so data before the first
		// marker packet is dropped.
		resyncPending = track.isWaitForFirstEnd();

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
		// Returns -1 before any packet is accepted or while RTCP time sync is not ready for
		// adjTimecode.
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());

		return -1;
	}
}
