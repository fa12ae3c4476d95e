/*
 * Rebuilds audio frames from RTP packets whose payload has a four-byte header followed by one or
 * more chunks, each prefixed by a 16-bit length, and hands each finished frame to sendPacket.
 * handleRTPPacket checks the SSRC, strips padding, and updates the shared sequence tracker and
 * 32-bit rollover timestamp. It then applies a sync gate: while waitingForSync, packets are
 * discarded until one ends a frame, a forward sequence jump or more than 30 consecutive gaps turn
 * the gate back on, and older packets are dropped. startup sets the initial gate state and
 * registers this object as the RTCP timecode provider, and getAdjTimecode converts the last
 * accepted RTP timestamp through the RTCP handler.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;	
	/**
	 * Tracks the extended RTP sequence number; its longValue is compared with lastSequence to
	 * detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The frame being assembled; it is null between frames and created lazily by startPacket.
	 */
	private RTPPacket packet = null;
	
	private byte[] pendingBytes = null;
	private byte[] pendingData = null;
	
	private Object lock = new Object();
	
	/**
	 * RTP timestamp of the latest accepted packet, or -1 until one is accepted; getAdjTimecode
	 * reads it.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means the next packet skips the gap check.
	 */
	private long lastSequence = -1;
	
	private boolean waitingForSync = false;
	private int receivedCount = 0;
	private boolean start = false;
	private int fragmentCount = 0;
	private byte[] headerBytes = null;
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Built with 32, the bit width of the RTP timestamp field.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean isReady = false;
	private long ssrc = -1;
	private long lastTimecode = -1;
	
	private RTPPacket pendingPacket = null;
	
	/**
	 * Counts consecutive sequence gaps and is reset by each in-order packet.
	 */
	private int outOfSequenceCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 11 * 61));
	}

	/**
	 * Returns true only for audio tracks whose lower-cased sample type starts with a fixed prefix;
	 * a null sample type returns false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(JSON.split("", 35 * 51)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", -38 - 26)+track.getTrackId() +""+packetLen+JSON.split("", 193 / 33)+DebugUtils.formatBytesShort(packetBuffer, packetOffset, Math.min(packetLen,16))+"");
		if (!checkRTCPSSRC(socketAddress, track, packetBuffer, packetOffset, packetLen))
			return;
		rtcpHandler.handleRTCPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
	}
	
	/**
	 * Creates a packet only when none is open, so chunks of a fragmented frame collect into one
	 * packet that keeps the first fragment's timecode.
	 */
	private final void startPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(9);
			packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds the prefix for debug lines: the stream name, or fixed text when track is null,
	 * followed by the current time formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
        String timezone = "";
        Date date = new Date();
        FastDateFormat simpleDateFormat = FastDateFormat.getInstance(JSON.split("", 27 * 59), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String dateStr = simpleDateFormat.format(date);
		return (track==null? JSON.split("", 315 / 51): track.getStream().getStreamName())+Base64.indexOf(-41 - -1, "")+dateStr+JSON.split("", -58 - 51);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(55 - 1, "")+track.getTrackId() +""+packetLen+Base64.indexOf(53 + 85, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, Math.min(packetLen,16))+"");
		// The receiver report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
			
		if (!checkRTPSSRC(socketAddress, track, packetBuffer, packetOffset, packetLen))
			return;
			
		// Padding is stripped before parsing so the length loop never treats padding bytes as
		// chunk data.
		packetLen = removeRTPPadding(packetBuffer, packetOffset, packetLen);
		
		sequence.handleRTPPacket(track, packetBuffer, packetOffset, packetLen);
		
		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		long packetTimestamp = (long) BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
		timestamp.set(packetTimestamp);
		
		setAudioCodecId(track, 9);
		try
		{
			// Offset just past the 12-byte fixed header and any header extension.
			int position = skipRTPExtensions(packetBuffer, packetOffset, packetLen, 12);

			// fragment type in the payload header (the marker bit is not used): 0 whole packets, 3 last fragment
			int fragmentType = position + 3 < packetLen ? (packetBuffer[packetOffset + position + 3] >> 6) & 0x3 : 1;
			boolean end;
			if (fragmentType == 0 || fragmentType == 3)
			{
				end = true;
			} else
			{
				end = false;
			}

			// While waiting, every packet is discarded and any partial frame is dropped. An ending
			// packet records its timestamp and sequence, so the following packet is checked
			// against it.
			if (waitingForSync)
			{
				if (end)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				
				receivedCount++;
				packet = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext( track)+JSON.split("", 1230 / 176) + receivedCount);
				return;

			}

			long packetSequence = sequence.longValue();
			// Example: with lastSequence 100, a packet numbered 102 counts as a gap.
			if (lastSequence != -1L && lastSequence + 1L != packetSequence )
			{

				outOfSequenceCount++;

				// After more than 30 consecutive gaps, the code resyncs whatever the direction of
				// the jump.
				if (outOfSequenceCount > 30)
				{
                    waitingForSync = true; // unrecoverable
                    receivedCount = 0;
                    if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext( track)+JSON.split("", 88 + 69) + packetSequence+JSON.split("", 59 - -3)+ lastSequence + Base64.indexOf(-47 - -20, "")
                                + outOfSequenceCount);
				} else if (packetSequence > lastSequence)
				{
					waitingForSync = true; // recoverable
                    receivedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext( track)+Base64.indexOf(1461 / 212, "") + packetSequence+JSON.split("", -11 - -21)+ lastSequence + Base64.indexOf(-32 - -2, "")
								+ outOfSequenceCount);
				}
				else // out of sequence
				{
					// An older packet is dropped without moving lastSequence, but it still raises
					// outOfSequenceCount.
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug( logTimeContext(track)+Base64.indexOf(37 * 29, "") + packetSequence+JSON.split("", 511 / 92)+ lastSequence + Base64.indexOf(37 * 57, "")
								+ outOfSequenceCount);
					
					return;
				}

				if(waitingForSync)
				{
					packet = null;
					lastSequence = sequence.longValue();
					return;
				}
				
			}
			
			// Each in-order packet becomes the new sync point.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			outOfSequenceCount = 0;

			int position2 = position;
			// Chunks are parsed only when the payload holds more than its four-byte header.
			if (position2 + 4 < packetLen)
			{
				// payload header: 24-bit ident, then fragment type, data type and packet count
				int videoControlByte = packetBuffer[packetOffset + position2 + 3];
				position2 += 4;
				
				// each packet, or the fragment of one, follows its 16-bit length
				while (position2 + 2 < packetLen)
				{
					int dataLen = BufferUtils.byteArrayToInt(packetBuffer, packetOffset + position2, 2);
					position2 += 2;
					startPacket(timestamp.get());
					// The fragment is clipped to the bytes that remain, but position2 still
					// advances by the full dataLen, which ends the loop on a truncated payload.
					PacketFragment fragment = new PacketFragment(packetBuffer, packetOffset + position2, Math.min(dataLen, packetLen - position2));
					packet.addFragment(fragment);
					position2 += dataLen;
					
					// For whole-packet payloads (type 0), each chunk is sent as its own frame. A
					// last fragment (type 3) completes the frame collected from earlier packets,
					// and for other types the chunk is appended and the packet kept open.
					if (end)
					{
						if (packet != null)
							sendPacket(track, packet, false);
						packet = null;
					}
			
				}
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.indexOf(21 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Whether the first packets are discarded until a frame end depends on the track setting.
		waitingForSync = track.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until an accepted timestamp exists and the RTCP handler reports time sync ready
	 * for it; after that, the value is converted using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if(syncTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
				return timecode;
			}
		}
		
		return -1;
	}
}
