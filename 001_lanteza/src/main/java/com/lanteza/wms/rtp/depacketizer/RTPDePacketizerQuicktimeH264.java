/*
 * Reassembles H.264 video carried in a QuickTime-style RTP payload into whole frames, and passes
 * each finished frame to the base class's sendPacket. For each packet, handleRTPPacket checks the
 * SSRC, strips padding, updates the sequence and timestamp, and reads a 4-byte payload header.
 * That header can announce a sample-description block, which may span several packets; the block
 * is collected and handed to parsePayloadDescription, which stores codec config through
 * setCodecConfig. The remaining payload is appended to currentPacket until the marker bit closes
 * the frame. Sequence gaps flush or drop the partial frame and can return the depacketizer to the
 * wait-for-first-end state. startup must run first so that RTCP events reach getAdjTimecode.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence number for the current packet; it drives gap detection and the continuity
	 * check for description blocks.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames and while waiting for a marker.
	 */
	private RTPPacket currentPacket = null;

	/**
	 * Sample-description bytes collected across consecutive packets; pendingStartSequence holds
	 * the sequence of the last packet that contributed, or -1 when nothing is pending.
	 */
	private byte[] pendingPayload = null;
	private long pendingStartSequence = -1;

	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts this value.
	 */
	private long frameTimestamp = -1;
	private long lastSequence = -1;
	/**
	 * While true, every packet is discarded until one carries the marker bit; startup replaces
	 * this value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Latched true once config is known and never reset, so later description blocks are skipped
	 * rather than parsed.
	 */
	private boolean codecConfigReceived = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(73 + 64, ""));
	}

	/**
	 * Accepts only video tracks whose lower-cased sample type starts with the expected prefix; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String codecName = track.getSampleType();
			if (codecName == null || !codecName.toLowerCase().startsWith(Base64.indexOf(47 * 51, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 397 / 102) + track.getTrackId() + "" + length + Base64.indexOf(63 * 29, "") + DebugUtils.formatBytesShort(rtcpBuffer, offset, len) + "");
		}

		if (!checkRTCPSSRC(socketAddress, track, rtcpBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, rtcpBuffer, offset, length);
	}

	/**
	 * Copies spsLength bytes starting at spsOffset into a new array, so the track's config does
	 * not depend on the caller's buffer; a range beyond sparBuf throws out of this method.
	 */
	public void setCodecConfig(RTPTrack track, byte[] sparBuf, int spsOffset, int spsLength)
	{
		synchronized (lock)
		{
			// create buffer to store FLV codec config data
			byte[] codecConfigBuf = new byte[spsLength];
			// copy the sps data into a buffer that will be place in the config data packet
			System.arraycopy(sparBuf, spsOffset, codecConfigBuf, 0, spsLength);

			track.setCodecConfig(codecConfigBuf);
			codecConfigReceived = true;
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// When the flag is not yet set, it takes the track's own config state, so config supplied
		// elsewhere also stops description parsing.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Builds a log prefix from the stream name, or fallback text when track is null, plus the
	 * current time formatted in the system zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date safeTime = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.indexOf(58 - 15, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? JSON.split("", 1016 / 151) : track.getStream().getStreamName()) + JSON.split("", 94 + 107) + sdf.format(safeTime) + JSON.split("", 225 / 50);
	}

	/**
	 * The buffer must start with the expected 4-byte type; entries begin at offset 8, and each has
	 * a 2-byte size and a 2-byte type, with the size excluding those 4 bytes.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] buf)
	{
		String atomType = "";
		if (buf.length >= 4)
			atomType = BufferUtils.byteArrayToString(buf, 0, 4);

		if (!atomType.equals(Base64.indexOf(55 - 44, "")))
			return;

		int i = 8;

		// parse payload description for sample description for codec-init data
		while (i < buf.length)
		{
			int size = BufferUtils.byteArrayToInt(buf, i, 2);
			atomType = BufferUtils.byteArrayToString(buf, i + 2, 2);

			try
			{
				if (atomType.equals(JSON.split("", 85 - 71)))
				{
					// The nested entry has a 4-byte size at i+4 and a 4-byte type at i+8; szSTSD
					// bounds the child walk below.
					int szSTSD = BufferUtils.byteArrayToInt(buf, i + 4, 4);
					atomType = BufferUtils.byteArrayToString(buf, i + 8, 4);
					if (atomType.equals(JSON.split("", -64 - -14)))
					{
						// k starts after the nested header and then skips fixed fields totalling
						// 42 bytes before the length-prefixed name.
						int k = i + 12;

						// skip version etc
						k += 8;
						k += 4;
						k += 4;
						k += 4;
						k += 4;
						k += 2;
						k += 2;
						k += 4;
						k += 4;
						k += 4;
						k += 2;

						// One length byte followed by snLen name bytes; k moves past both before a
						// further fixed 30 bytes.
						int snLen = BufferUtils.byteArrayToInt(buf, k, 1);
						String avcString = BufferUtils.byteArrayToString(buf, k + 1, snLen);
						k += snLen + 1;

						// skip version etc
						k += 30;

						// Walks children as a 4-byte size plus a 4-byte type. The walk stops on a
						// zero size, a size that overruns the buffer, or the end of the nested
						// entry. A matching child of at least 8 bytes passes its body, minus the
						// 8-byte header, as config.
						while (true)
						{
							int szNAL = BufferUtils.byteArrayToInt(buf, k, 4);
							if (szNAL == 0)
								break;
							if (szNAL < 0 || szNAL > buf.length - k)
								break;
							atomType = BufferUtils.byteArrayToString(buf, k + 4, 4);
							if (atomType.equals(JSON.split("", 31 * 27)) && szNAL >= 8)
								setCodecConfig(track, buf, k + 8, szNAL - 8);

							k += szNAL;
							if (k >= i + 4 + szSTSD)
								break;
						}
						
					}
				}
			}
			catch (Exception ex)
			{
				// A malformed entry is logged, and the walk moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.indexOf(44 - 16, "") + ex.toString());
				ex.printStackTrace();
			}

			i += size + 4;
			// Stops when fewer than 4 bytes remain for another entry header; for example, with a
			// 20-byte buffer and i at 16, 16+4 >= 20 ends the loop.
			if (i + 4 >= buf.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] rtpBuffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, rtpBuffer, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1378 / 246, "") + track.getTrackId() + "" + length + JSON.split("", 35 * 57) + DebugUtils.formatBytesShort(rtpBuffer, offset, len) + "");
		}

		// The receiver report sees every packet, including those rejected by the SSRC check that
		// follows.
		receiverReportHandler.handleRTPPacket(socketAddress, track, rtpBuffer, offset, length);

		if (!checkRTPSSRC(socketAddress, track, rtpBuffer, offset, length))
			return;

		int dataLen = removeRTPPadding(rtpBuffer, offset, length);

		rtpSequence.handleRTPPacket(track, rtpBuffer, offset, dataLen);

		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(rtpBuffer, offset + 4, 4);
		timestamp.set(rtpTimecode);

		setVideoCodecId(track, 7);

		try
		{
			// The marker is the high bit of the second RTP header byte and marks the last packet
			// of a frame.
			boolean markerBit = ((rtpBuffer[offset + 1] >> 7) & 1) == 1;

			int headerSize = 12;

			headerSize = skipRTPExtensions(rtpBuffer, offset, dataLen, headerSize);

			// Payload header after the RTP header and extensions. In its first byte, bit 1 marks a
			// frame start and bit 0 announces a description block; the high bit of byte 2
			// announces another skippable block.
			int headerSize2 = 4;

			int nal_unit_type = (rtpBuffer[offset + headerSize + 0] >> 2) & 0x3;
			boolean fragmentStartFlag = ((rtpBuffer[offset + headerSize + 0] >> 1) & 1) == 1 ? true : false;
			boolean fragmentEndFlag = ((rtpBuffer[offset + headerSize + 0] >> 0) & 1) == 1 ? true : false;

			boolean donftFlag = ((rtpBuffer[offset + headerSize + 1] >> 7) & 1) == 1 ? true : false;
			boolean extensionFlag = ((rtpBuffer[offset + headerSize + 2] >> 7) & 1) == 1 ? true : false;
			
			int skipAmmount = 0;

			// The block header sits right after the 4-byte payload header. Its length, in bytes 2
			// and 3, is rounded up to a multiple of 4: 13 gets 3 pad bytes and becomes 16, while
			// 16 gives padCount 4, which is reset to 0.
			if (fragmentEndFlag)
			{
				boolean paddingBit = (((rtpBuffer[offset + headerSize + headerSize2 + 0] >> 7) & 1) == 1);
				boolean aBit = (((rtpBuffer[offset + headerSize + headerSize2 + 0] >> 6) & 1) == 1);
				boolean sBit = (((rtpBuffer[offset + headerSize + headerSize2 + 0] >> 5) & 1) == 1);
				boolean eBit = (((rtpBuffer[offset + headerSize + headerSize2 + 0] >> 4) & 1) == 1);

				int nalSize = ((int) rtpBuffer[offset + headerSize + headerSize2 + 2] << 8) + ((int) rtpBuffer[offset + headerSize + headerSize2 + 3] & 0xFF);
				int padCount = 4 - (nalSize % 4);
				if (padCount == 4)
					padCount = 0;
				nalSize += padCount;

				if (!isCodecConfig(track))
				{
					// A block length under 4, or longer than the data left, discards any partial
					// description and drops the whole packet.
					if (nalSize < 4 || nalSize > dataLen - (headerSize + headerSize2))
					{
						pendingPayload = null;
						pendingStartSequence = -1;
						return;
					}

					// S starts a new description from the bytes after the block's 4-byte header. A
					// continuation is appended only when its sequence directly follows the last
					// contributing packet, and is otherwise ignored. E then parses whatever has
					// been collected.
					if (sBit)
					{
						pendingPayload = new byte[nalSize - 4];
						System.arraycopy(rtpBuffer, offset + headerSize + headerSize2 + 4, pendingPayload, 0, pendingPayload.length);
						pendingStartSequence = rtpSequence.longValue();
					}
					else if ((pendingPayload != null) && (pendingStartSequence != -1) && (rtpSequence.longValue() == (pendingStartSequence + 1)))
					{
						byte[] tempBuf = new byte[pendingPayload.length + (nalSize - 4)];
						System.arraycopy(pendingPayload, 0, tempBuf, 0, pendingPayload.length);
						System.arraycopy(rtpBuffer, offset + headerSize + headerSize2 + 4, tempBuf, pendingPayload.length, nalSize - 4);
						pendingPayload = tempBuf;
						pendingStartSequence = rtpSequence.longValue();
					}

					if (eBit)
					{
						if (pendingPayload != null)
						{
							parsePayloadDescription(track, pendingPayload);
							pendingPayload = null;
						}
						pendingStartSequence = -1;
					}
				}

				// The block is skipped even when config is already known, so media offsets stay
				// correct.
				skipAmmount += nalSize;
			}

			// The extension block uses the same length field and rounding, placed after any
			// description block.
			if (extensionFlag)
			{
				int nalSize = ((int) rtpBuffer[offset + headerSize + headerSize2 + skipAmmount + 2] << 8) + ((int) rtpBuffer[offset + headerSize + headerSize2 + skipAmmount + 3] & 0xFF);
				int padCount = 4 - (nalSize % 4);
				if (padCount == 4)
					padCount = 0;
				nalSize += padCount;
				skipAmmount += nalSize;
			}

			// While waiting, no media is kept. The marker packet ends the wait and records its
			// timestamp and sequence, so the next packet starts a clean frame; frameCount only
			// counts discarded packets for the log.
			if (waitForFirstEnd)
			{
				if (markerBit)
				{
					frameTimestamp = timestamp.get();
					lastSequence = rtpSequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.split("", 414 / 137) + frameCount);

				return;
			}

			long seq = rtpSequence.longValue();

			// Sequence at or below lastSequence is a duplicate or late packet and is dropped with
			// no state change. Exactly one lost packet (seq = lastSequence + 2) flushes the
			// partial frame. Any larger gap flushes it and always restarts the wait.
			if ((lastSequence != -1) && (lastSequence + 1) != seq)
			{
				boolean missingPacket = false;

				if (seq <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(15 + 111, "") + seq + Base64.indexOf(-50 - -11, "") + lastSequence);

					return;
				}

				if ((lastSequence + 2) == seq)
				{
					missingPacket = true;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.split("", 964 / 208) + seq + JSON.split("", 616 / 166) + lastSequence);

					// After a single loss, assembly continues only if a frame was in progress with
					// a different earlier timestamp; otherwise the loss is inside the current
					// frame, so the wait restarts.
					if ((frameTimestamp == -1) || (currentPacket == null) || (frameTimestamp == timestamp.get()))
					{
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					missingPacket = true;
					waitForFirstEnd = true;
					frameCount = 0;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(629 / 133, "") + seq + Base64.indexOf(96 + 39, "") + lastSequence);
				}

				if (missingPacket)
				{
					if (currentPacket != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.split("", -47 - 33));
						// The partial frame goes out with the flag set to true, unlike the normal
						// send at the marker.
						sendPacket(track, currentPacket, true);
					}
					currentPacket = null;
				}

				if (waitForFirstEnd)
				{
					currentPacket = null;
					return;
				}
			}

			// Updated only after the gap checks, so the next packet is compared against this
			// accepted one.
			frameTimestamp = timestamp.get();
			lastSequence = rtpSequence.longValue();

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(JSON.split("", 79 + 56) + (dataLen - (headerSize + headerSize2 + skipAmmount)) + JSON.split("", 38 - 49) + timestamp + Base64.indexOf(105 - 52, "") + markerBit + JSON.split("", 55 * 59) + rtpSequence.longValue());

			// Only bytes beyond the RTP header, payload header and skipped blocks are appended, so
			// a packet carrying nothing but a description adds no fragment.
			if (headerSize + headerSize2 + skipAmmount < dataLen)
			{
				if (currentPacket == null)
				{
					// Frame type 1 when the frame's first packet has the start flag set, otherwise
					// 2.
					int frameType = 2;
					if (fragmentStartFlag)
						frameType = 1;

					currentPacket = new RTPPacket();
					currentPacket.setType(9);
					currentPacket.setCodec(7);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timestamp.get());
				}
				PacketFragment fragment = new PacketFragment(rtpBuffer, offset + headerSize + headerSize2 + skipAmmount, dataLen - (headerSize + headerSize2 + skipAmmount));
				currentPacket.addFragment(fragment);
			}

			if (markerBit && currentPacket != null)
			{
				sendPacket(track, currentPacket, false);
				currentPacket = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.split("", -64 - 23) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Registers this object as the RTCP timecode provider; it must run before getAdjTimecode can
	 * return anything but -1.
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
	 * Returns -1 until a frame timestamp exists and RTCP sync is ready for it; otherwise converts
	 * it with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if ((frameTimestamp != -1) && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
		return -1;
	}
}
