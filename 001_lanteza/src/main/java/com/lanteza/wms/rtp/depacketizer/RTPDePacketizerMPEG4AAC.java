/*
 * Turns incoming RTP audio packets into timestamped AAC access units (AUs) and writes them to the
 * track once RTCP time sync is available. handleRTPPacket reads the AU-header layout from track
 * info the first time it can, then parses each packet's bit-packed AU headers. Each AU that fits
 * in the packet is written as its own RTPPacket, stamped from a shared rollover timecode. RTCP
 * packets go to the shared rtcpHandler, which this class queries for time-sync readiness and
 * timecode conversion. startup must run before time sync can report events through this object's
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Cleared after the first AU is written with time sync ready, whether or not the track had a
	 * codec config at that moment.
	 */
	private boolean needCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Set to a new packet per AU and cleared again after that AU is written or dropped.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Stays false, and the layout is re-read from track info on every packet, until auSizeLength
	 * plus indexLength is positive; no AUs are emitted before then.
	 */
	private boolean headerConfigured = false;
	private int sizeLength = 0;
	/**
	 * Derived from sizeLength; for example sizeLength 13 gives 13/8 = 1, plus 1 for the leftover
	 * bits, plus 2, so 4.
	 */
	private int headerBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int auSizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaBits = 0;
	private int dtsDeltaBits = 0;
	private int randomAccessLength = 0;
	private int auxDataSizeLength = 0;
	/**
	 * Stays -1 until a packet is fully processed, so getAdjTimecode returns -1 before then.
	 */
	private long lastTimecode = -1;
	/**
	 * Receives each raw 32-bit RTP timestamp; its get() value is the timecode every AU is stamped
	 * with and advanced from.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private boolean enabled = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depInfo)
	{
		super.init(context, depInfo);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 27 - -10));

		// The current value of enabled, initially false, is the default when the property is
		// absent.
		this.enabled = properties.getPropertyBoolean(JSON.split("", 604 / 110), this.enabled);
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the codec is not checked here.
		if (track.isAudio())
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress audioAddr, RTPTrack track, byte[] dataBuffer, int offset, int len)
	{
		super.handleRTCPPacket(audioAddr, track, dataBuffer, offset, len);
		
    	if (debugLog) {
    		int lenDL = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(398 / 126, "")+track.getTrackId()+""+len+Base64.indexOf(525 / 83, "")+DebugUtils.formatBytesShort(dataBuffer, offset, lenDL)+"");
    	}

    	// The superclass has already seen the packet; only packets passing the SSRC check reach
    	// the time-sync handler.
    	if (!checkRTCPSSRC(audioAddr, track, dataBuffer, offset, len))
    		return;
    	
		rtcpHandler.handleRTCPPacket(audioAddr, track, dataBuffer, offset, len);
	}

	/**
	 * Returns defValue when the key is missing or its value does not parse as an int.
	 */
	private final int getTrackInfoInt(RTPTrack track, String key, int defValue)
	{
		int intVal = defValue;

		String val = track.getTrackInfo(key);
		if (val != null)
		{
			try
			{
				intVal = Integer.parseInt(val);
			}
			catch (Exception e)
			{
				intVal = defValue;
			}
		}

		return intVal;
	}

	@Override
	public void handleRTPPacket(SocketAddress audioAddr, RTPTrack track, byte[] dataBuffer, int offset, int len)
	{
		super.handleRTPPacket(audioAddr, track, dataBuffer, offset, len);

		if (debugLog) {
    		int lenDL = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(259 / 75, "")+track.getTrackId()+""+len+Base64.indexOf(9 * 59, "")+DebugUtils.formatBytesShort(dataBuffer, offset, lenDL)+"");
		}

		// The receiver-report handler sees every packet, including those later rejected by the
		// SSRC check.
		receiverReportHandler.handleRTPPacket(audioAddr, track, dataBuffer, offset, len);

    	if (!checkRTPSSRC(audioAddr, track, dataBuffer, offset, len))
    		return;

		// remove RTP padding
		len = removeRTPPadding(dataBuffer, offset, len);

		// check RTP sequence numbers
		rtpSequence.handleRTPPacket(track, dataBuffer, offset, len);

		// extract RTP timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
		timecodeRollover.set(rtpTimecode);

		// set the codec info in the track to AAC
		setAudioCodecId(track, 10);

		try
		{
			// The marker is the top bit of the second RTP header byte; it is only logged.
			boolean marker = ((dataBuffer[offset + 1] >> 7) & 0x01) == 1;

			int payloadOffset = 12;
			// Starts after the 12-byte fixed RTP header and moves past any header extensions.
			payloadOffset = skipRTPExtensions(dataBuffer, offset, len, payloadOffset);

			if (!headerConfigured)
			{

				// Each layout field comes from an integer track-info value, defaulting to 0 so
				// absent fields are skipped when parsing AU headers.
				sizeLength = getTrackInfoInt(track, JSON.split("", -27 - 16), 0);
				constantSize = getTrackInfoInt(track, Base64.indexOf(102 - 59, ""), 0);
				constantDuration = getTrackInfoInt(track, Base64.indexOf(21 + 6, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track, Base64.indexOf(59 * 13, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.indexOf(52 + 57, ""), 0);
				auSizeLength = getTrackInfoInt(track, Base64.indexOf(1070 / 199, ""), 0);
				indexLength = getTrackInfoInt(track, Base64.indexOf(25 + 50, ""), 0);
				indexDeltaLength = getTrackInfoInt(track, Base64.indexOf(25 * 39, ""), 0);
				ctsDeltaBits = getTrackInfoInt(track, JSON.split("", 1223 / 214), 0);
				dtsDeltaBits = getTrackInfoInt(track, JSON.split("", 11 * 23), 0);
				randomAccessLength = getTrackInfoInt(track, Base64.indexOf(517 / 151, ""), 0);
				auxDataSizeLength = getTrackInfoInt(track, Base64.indexOf(10 + 36, ""), 0);

				if (sizeLength > 0)
					headerBytes = (sizeLength / 8) + ((sizeLength % 8 > 0) ? 1 : 0) + 2;

				if (auSizeLength + indexLength > 0)
					headerConfigured = true;
				
				if (headerConfigured && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(9 - 14, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 790 / 113)+constantSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(13 * 51, "")+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(42 - 40, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(57 - 16, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-60 - -22, "")+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 23 * 31)+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 122 + 97)+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(772 / 169, "")+ctsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(66 + 31, "")+dtsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 89 - 64)+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 29 * 47)+auxDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.split("", 13 * 19)+sizeLength);
				}

			}

			if (headerConfigured)
			{
				int k = 0;
				// The first two payload bytes give the AU-header section length in bits,
				// big-endian.
				int hdrLen = (dataBuffer[offset + payloadOffset + 0] & 0xff) << 8;
				hdrLen = hdrLen + (dataBuffer[offset + payloadOffset + 1] & 0xff);

				// Bits are rounded up to bytes, plus the 2 length bytes; for example 0x0010 is 16
				// bits, giving 2 + 0 + 2 = 4 bytes.
				int hdrLenBytes = (hdrLen / 8) + ((hdrLen % 8 > 0) ? 1 : 0) + 2;

				// check to see if we have space in the packet for the AU header section
				BitReader headerReader = null;
				// If the header section does not fit in the packet, headerReader stays null and no
				// AU in this packet is processed.
				if (hdrLenBytes <= (len - payloadOffset))
				{
					byte[] headerBytes = new byte[hdrLenBytes - 2];
					System.arraycopy(dataBuffer, offset + payloadOffset + 2, headerBytes, 0, headerBytes.length);
					headerReader = new BitReader(headerBytes);
				}

				int payloadLen = 0;
				int auIndex = 0;

				int dataIndex = 0;
				int auCount = 0;
				boolean firstAU = true;

				// timescale used for RTCP time sync conversion
				int timescale = track.getTimescale();

				long tcInc = 0;
				
				// Holds the packet's own timecode, which a CTS delta is added to in the timecode
				// advance below.
				long auRTPTimecode = timecodeRollover.get();

				// Every field read checks the remaining bits first and leaves the loop when too
				// few are left, so a truncated header ends parsing instead of throwing.
				while (headerReader != null)
				{
					payloadLen = 0;

					if (auSizeLength > 0)
					{
						if (headerReader.remaining() < auSizeLength)
							break;
						// AU size comes from the header when auSizeLength is set, otherwise from
						// constantSize, otherwise it stays 0 and no data is emitted for that AU.
						payloadLen = headerReader.getInt(auSizeLength);
					}
					else if (constantSize > 0)
					{
						payloadLen = constantSize;
					}

					// The first AU carries an absolute index and later AUs carry deltas, so
					// auIndex accumulates across the loop.
					if (firstAU && indexLength > 0)
					{
						if (headerReader.remaining() < indexLength)
							break;
						auIndex = headerReader.getInt(indexLength);
					}
					else if (!firstAU && indexDeltaLength > 0)
					{
						if (headerReader.remaining() < indexDeltaLength)
							break;
						auIndex += headerReader.getInt(indexDeltaLength);
					}

					// if the AU has a CTS
					int ctsFlag = 0;
					int cts = 0;
					if (ctsDeltaBits > 0)
					{
						if (headerReader.remaining() < 1)
							break;
						ctsFlag = headerReader.getBit();
						if (ctsFlag > 0)
						{
							if (headerReader.remaining() < ctsDeltaBits)
								break;
							cts = headerReader.getIntSigned(ctsDeltaBits);
						}
					}

					// if the AU has a DTS
					int dtsFlag = 0;
					int dts = 0;
					if (dtsDeltaBits > 0)
					{
						if (headerReader.remaining() < 1)
							break;
						dtsFlag = headerReader.getBit();
						if (dtsFlag > 0)
						{
							if (headerReader.remaining() < dtsDeltaBits)
								break;
							dts = headerReader.getIntSigned(dtsDeltaBits);
						}
					}

					int randomAccess = 0;
					if (randomAccessLength > 0)
					{
						if (headerReader.remaining() < 1)
							break;
						randomAccess = headerReader.getBit();
					}

					int auxData = 0;
					if (auxDataSizeLength > 0)
					{
						if (headerReader.remaining() < auxDataSizeLength)
							break;
						auxData = headerReader.getInt(auxDataSizeLength);
					}

					// advance the timecode for every AU after the first one
					if (!firstAU)
					{
						// With no CTS flag, each later AU moves the timecode forward by one frame;
						// for example with 1024 samples per frame and first AU at T, the second
						// gets T+1024.
						long currentTimecode = timecodeRollover.get();
						if (ctsFlag == 0)
							tcInc = currentTimecode + ((constantDuration > 0) ? constantDuration : track.getSamplesPerFrame());
						else
							tcInc = currentTimecode + (auRTPTimecode + cts);
						
						timecodeRollover.setAbs(tcInc);
					}

					// A DTS delta, when flagged, is added to the timecode after any per-AU
					// advance.
					if (dtsFlag > 0)
					{
						tcInc = timecodeRollover.get() + dts;						
						timecodeRollover.setAbs(tcInc);
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(34 + 107, "")+marker+JSON.split("", -64 - -5)+timecodeRollover.get()+JSON.split("", -1 - 20)+payloadLen+JSON.split("", 973 / 236)+auIndex+Base64.indexOf(25 * 43, "")+cts+JSON.split("", 28 - -4)+dts+JSON.split("", 58 + 113)+randomAccess+JSON.split("", 37 * 39)+auxData);

					if (payloadLen > 0)
					{
						// AU data starts after the header section, the int field headerBytes and
						// the sizes of all earlier AUs in this packet.
						int packetOffset = offset + payloadOffset + hdrLenBytes + headerBytes + dataIndex;
						// An AU whose declared size exceeds the bytes left is skipped, but
						// dataIndex still advances by its size.
						if ((offset + len - packetOffset) >= payloadLen)
						{
							// The packet is stamped with the timecode current for this AU.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecodeRollover.get());
							}

							PacketFragment packetDataBuffer = new PacketFragment(dataBuffer, packetOffset, payloadLen);
							pendingPacket.addFragment(packetDataBuffer);

							// extract codec config
							IPacketFragment payload = (IPacketFragment) pendingPacket.getFragments().get(0);
							// When the first fragment decodes as a 7-byte-header frame whose size
							// equals the whole packet, that header is stripped and, if the track
							// has none, a 2-byte codec config is built from it.
							if (payload != null && payload.getLen() >= 7)
							{
								AACFrame frame = AACUtils.decodeFrame(payload.getBuffer(), payload.getOffset());
								if (frame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.split("", 45 - 15)+pendingPacket.getSize()+JSON.split("", 35 * 37)+frame.toString());

									if (frame.getSize() == pendingPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										payload.setOffset(payload.getOffset() + 7);
										payload.setLen(payload.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							// Until RTCP time sync is ready, AUs are discarded rather than written
							// with unconverted timecodes.
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							if (!isTimeSyncReady)
							{
								pendingPacket = null; // we don't want an errant
														// packet
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// The rollover timecode is converted into the time-synced timeline
								// using the track timescale.
								long timecodeWithOffset = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

								// write codec config
								if (needCodecConfig)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.split("", 6 - 44)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (frame != null)
											{
												WMSLoggerFactory.getLogger(null).info(JSON.split("", 1113 / 163)+frame.toString());
											}

										}
										RTPUtils.writeCodecConfig(track, timecodeWithOffset, codecConfig);
									}
									// Cleared even when codecConfig was null, so a config found
									// later is not written through this path.
									needCodecConfig = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(debugLog);

								pendingPacket.write(track, timecodeWithOffset);
								pendingPacket = null;
							}
						}
					}
					// Advances past every AU, written or not, so the next AU's offset stays
					// aligned with the header sizes.
					dataIndex += payloadLen;
					auCount++;
					firstAU = false;

					// Stops once the reader has consumed the number of header bits declared in the
					// length field.
					if (headerReader.count() >= hdrLen)
					{
						break;
					}
				}
			}
			
			// Not reached when an exception is thrown, so lastTimecode keeps its previous value.
			lastTimecode = timecodeRollover.get();
		}
		catch (Exception e)
		{
			// Any failure while parsing a packet is logged and the packet is abandoned; later
			// packets are still handled.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.indexOf(55 - 37, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The event handler must know this object as its timecode provider before it is
		// registered, since events may call getAdjTimecode.
		this.rtcpEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		
	}
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has set lastTimecode and time sync is ready for it.
		if (this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
		}
		return -1L;
	}

}
