/*
 * Groups H.263 RTP packets into frames keyed by RTP timestamp; a packet with a new timestamp sends
 * the previous frame through sendPacket and starts another. Each packet's payload header gives the
 * offset of the picture data, and a 2-byte header fragment is added first when the P bit is set.
 * The first data fragment of a frame is decoded with H263Utils to choose the frame type. Fragments
 * are added only once RTCP time sync is ready for the frame's timecode. If no key frame is seen
 * after 300 sent frames, a warning is logged and frames are periodically marked as key frames.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;

	private byte[] tmpBuf = null;
	private BitWriter bitWriter = null;

	private long lastSequence = -1;

	private int frameCounter = 0;
	private int gapCounter = 0;

	private H263Frame currentFrame = null;

	private byte[] prevBuf = null;
	private byte[] udpBuf = null;
	private Object lock = new Object();

	/**
	 * Despite its name, this is overwritten with every packet's timestamp and is what
	 * getAdjTimecode converts.
	 */
	private long firstTimecode = -1;
	private long lastTimecode = -1;

	private boolean waitForFirstEnd = false;

	private int lastFrame = 0;
	private boolean flag = false;
	private int counter = 0;
	private byte[] tmpBufX = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	private boolean sentFlag = false;

	private long markerTimestamp = -1;
	private RTPPacket rtpPendingPacket = null;
	
	private boolean enabled = true;
	
	private byte[] packetHeader = null;

	/**
	 * Number of frames sent so far; lastKeyFrameNumber holds the count at the last key frame, or
	 * -1 if none. The next three fields set when the missing-key-frame warning fires (frame 300)
	 * and how often a frame is then forced to key type (every 48).
	 */
	private long packetCount = 0;
	private long lastKeyFrameNumber = -1;
	private boolean keyFrameMissingWarn = false;
	private int keyFrameWarningCount = 300;
	private int keyFrameRetryInterval = 48;

	public RTPDePacketizerRFC2190H263()
	{
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 18 + 39));
		packetHeader = new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String codecName = track.getSampleType();
			if (codecName == null || !codecName.toLowerCase().startsWith(JSON.split("", -1 + 66)))
				return false;

			return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtcpBuffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, rtcpBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(39 * 45, "") + track.getTrackId() + "" + length + Base64.indexOf(31 * 57, "") + DebugUtils.formatBytesShort(rtcpBuffer, offset, len) + "");
		}

		if (!checkRTCPSSRC(socketAddress, track, rtcpBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, rtcpBuffer, offset, length);
	}

	/**
	 * Creates the frame only when none is open: type 9, codec 9, inter frame type 2, stamped with
	 * the given timecode.
	 */
	private final RTPPacket getOrCreatePacket(long rtpTimecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(rtpTimecode);
		}
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpBuffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, rtpBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 706 / 186) + track.getTrackId() + "" + length + Base64.indexOf(74 - 22, "") + DebugUtils.formatBytesShort(rtpBuffer, offset, len) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, track, rtpBuffer, offset, length);

		if (!checkRTPSSRC(socketAddress, track, rtpBuffer, offset, length))
			return;

		int dataLen = removeRTPPadding(rtpBuffer, offset, length);

		rtpSequence.handleRTPPacket(track, rtpBuffer, offset, dataLen);

		long rtpTimecode = BufferUtils.byteArrayToLong(rtpBuffer, offset + 4, 4);
		timestamp.set(rtpTimecode);

		track.getTimescale();

		setVideoCodecId(track, 9);

		rtpTimecode = timestamp.get();
		firstTimecode = rtpTimecode;

		// A timestamp change is the only frame boundary here; the marker bit is not consulted.
		if ((currentPacket != null) && (currentPacket.getTimecode() != rtpTimecode))
		{
			sendPacket(track, currentPacket, false);
			packetCount++;
			currentPacket = null;
		}

		if (currentPacket == null)
		{
			currentPacket = this.getOrCreatePacket(rtpTimecode);
		}

		try
		{
			int headerSize = 12;

			headerSize = skipRTPExtensions(rtpBuffer, offset, dataLen, headerSize);
			// Payload header: in the first byte, bit 2 is P, bit 1 is V, and bit 0 is the high bit
			// of a 6-bit count whose low 5 bits are the top of the second byte. For example, bit 0
			// set and byte 0x18 give 3 + 32 = 35. The header then grows by 2 bytes, by 1 more when
			// V is set, and by the count when it is positive.
			boolean videoHeaderP = ((rtpBuffer[offset + headerSize + 0] >> 2) & 1) == 1 ? true : false;
			boolean videoHeaderV = ((rtpBuffer[offset + headerSize + 0] >> 1) & 1) == 1 ? true : false;

			int videoHeaderSrc = rtpBuffer[offset + headerSize + 0] & 1; 
			headerSize++;
			int videoHeaderGob = ((rtpBuffer[offset + headerSize + 0] >> 3) & 31) + (videoHeaderSrc << 5);
			int videoHeaderQ = rtpBuffer[offset + headerSize + 0] & 7;
			headerSize++;

			if (videoHeaderV)
				headerSize++;

			if (currentPacket != null)
			{
				// Until sync is ready, this packet's payload is discarded and only the
				// missing-RTCP warning check runs, though the empty frame stays open.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
					return;
				}

				if (videoHeaderGob > 0)
					headerSize += videoHeaderGob;

				// Taken before the P-bit header fragment is added, so that fragment does not hide
				// the first data packet.
				boolean firstPacket = (currentPacket.getSize() <= 0);
				
				// picture start prefix is omitted from the payload, so add it back
				if (videoHeaderP)
				{
					currentPacket.addFragment(new PacketFragment(packetHeader));
				}

				int packetLen = dataLen - (headerSize);
				if (packetLen > 0)
				{
					if (firstPacket)
					{
						// At least 5 bytes are needed to decode the picture header; a failed
						// decode keeps the inter-frame type.
						if (packetLen >= 5)
						{
							int frameType = 2; // default to inter frame
							H263Frame frame = H263Utils.decodeH263Header(rtpBuffer, offset + (headerSize), packetLen);
							if (frame != null)
								frameType = frame.frameType;

							if (frameType == 1)
								lastKeyFrameNumber = packetCount;

							if (lastKeyFrameNumber < 0 && packetCount == keyFrameWarningCount)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.split("", 116 - 104) + keyFrameWarningCount);
								keyFrameMissingWarn = true;
							}

							// Once warned, frames 300, 348, 396 and so on, counted by packetCount,
							// are marked as key frames whatever their decoded type.
							if (keyFrameMissingWarn)
							{
								boolean sendKeyFrame = ((packetCount - keyFrameWarningCount) % keyFrameRetryInterval) == 0;
								if (sendKeyFrame)
									frameType = 1;
							}
							
							currentPacket.setFrameType(frameType);
						}
					}

					currentPacket.addFragment(new PacketFragment(rtpBuffer, offset + (headerSize), packetLen));
				}
			}
		}
		catch (Exception ex)
		{
			// On an exception the packet's data is lost, but the open frame is kept.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(2 - 61, "") + ex.toString());
		}
	}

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
	 * Returns -1 until a timestamp exists and RTCP sync is ready for it; otherwise converts the
	 * latest timestamp with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if ((firstTimecode != -1) && rtcpHandler.isTimeSyncReady(track, firstTimecode))
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, track.getTimescale());
		return -1;
	}
}
