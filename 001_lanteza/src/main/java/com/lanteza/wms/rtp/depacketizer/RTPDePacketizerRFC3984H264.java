/*
 * Rebuilds H.264 access units from RTP payloads in the RFC 3984 format, turning each NAL unit into
 * a 4-byte big-endian length followed by its bytes, or, when start-code conversion is enabled,
 * copying the payload as it is. handleRTPPacket collects fragments into one pending RTPPacket per
 * RTP timestamp. When the timestamp changes, the packet is handed to sendPacket. sendPacket holds
 * each packet back by one and corrects its timecode if the next one goes backwards. Sequence gaps
 * switch the stream into a resync state that drops packets until the next timestamp change.
 * startup registers this object as the RTCP timecode provider, and getAdjTimecode converts the
 * last accepted frame timestamp through the RTCP time sync.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Gives the sequence number of the current packet after each handleRTPPacket call; the gap
	 * checks compare it with lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled for the current RTP timestamp; it is null between frames and after any
	 * drop.
	 */
	private RTPPacket pendingPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] pendingBytes = null;
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet; it stays -1 until one is accepted, and
	 * getAdjTimecode returns -1 until then.
	 */
	private long frameTimestamp = -1;
	/**
	 * Sequence number of the last accepted or resync packet; -1 turns off gap detection for the
	 * first packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until the RTP timestamp changes.
	 */
	private boolean waitingForResync = false;
	private int skippedPackets = 0;

	private boolean unusedFlag = false;
	
	/**
	 * Running byte count of the FU-A unit being rebuilt, including its rebuilt header byte;
	 * flushFuHeader writes it into fuHeaderBuffer.
	 */
	private int pendingLength = 0;
	private byte[] fuHeaderBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so that change checks and timecodes stay
	 * monotonic.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	
	private boolean codecConfigFound = false;
	
	/**
	 * Timecode of the packet most recently passed to the superclass; sendPacket uses it as the
	 * lower end of its midpoint correction.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	/**
	 * Packet held back by sendPacket until the next one shows whether its timecode needs fixing.
	 */
	private RTPPacket previousPacket = null;
	
	/**
	 * Counts sequence gaps since the last in-order packet; it is reset to zero only when a packet
	 * is accepted.
	 */
	private int sequenceGapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * When true, payloads are appended without parsing NAL types, and sendPacket converts their
	 * start codes to lengths.
	 */
	private boolean convertStartCodes = false;

	/**
	 * Upper bound in bytes on a pending packet; 0 or less turns the check off.
	 */
	private long maxPacketSize = 0L;
	
   @Override
   public void init(RTPContext rtpContext, RTPDePacketizerItem item)
   {
      super.init(rtpContext, item);
      
      // Both settings keep their field defaults when the property is absent.
      convertStartCodes = properties.getPropertyBoolean(Base64.indexOf(19 * 17, ""), convertStartCodes);
      maxPacketSize = properties.getPropertyLong(JSON.split("", 727 / 117), maxPacketSize);
      
  		if (debugLog)
  		{
  			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(12 - -18, ""));
  		}
   }

   public boolean canHandle(RTPTrack track)
   {
   	return track.isVideo();
   }

   @Override
   public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] bytes, int offset, int length)
   {
		super.handleRTCPPacket(inetSocketAddress, track, bytes, offset, length);

		if (debugLog)
		{
			int bytesToPrint = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 21 + 16) + track.getTrackId() + "" + length + Base64.indexOf(18 + 114, "") + DebugUtils.formatBytesShort(bytes, offset, bytesToPrint) + "");
		}
		
		// RTCP from an unexpected SSRC is dropped before it can affect time sync.
		if(!checkRTCPSSRC(inetSocketAddress, track, bytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, bytes, offset, length);	
	}

   @Override
   protected boolean isCodecConfig(RTPTrack track)
   {
   	// once the track reports a codec config, remember it
   	if (codecConfigFound == false)
   		codecConfigFound = track.isCodecConfig();
   	
   	return codecConfigFound;
   }
    
   @Override
   protected byte[] getCodecConfig(RTPTrack track)
   {
   	return track.getCodecConfig();
   }
	
	// writes the accumulated fragment length into the pending 4-byte header
	private final void flushFuHeader()
	{
		// Writes the length only if an FU-A header is open; the fragment holding this array was
		// already added, so the prefix is filled in after all pieces of the unit are counted. For
		// example, a pendingLength of 2501 becomes 00 00 09 C5. With no open header it only resets
		// the count.
		if (fuHeaderBuffer != null)
		{
			fuHeaderBuffer[0] = (byte) ((pendingLength >> 24) & 0xFF);
			fuHeaderBuffer[1] = (byte) ((pendingLength >> 16) & 0xFF);
			fuHeaderBuffer[2] = (byte) ((pendingLength >> 8) & 0xFF);
			fuHeaderBuffer[3] = (byte) ((pendingLength) & 0xFF);
		}
		
		fuHeaderBuffer=null;
		pendingLength =0;
	}
	
	private final void startPacket(long timecode)
	{
		// Creates the packet only once per frame, so the timecode of the first fragment wins and
		// later calls just return.
		if (pendingPacket == null)
		{
			final int CONTENT_TYPE_FRAME = 1;
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(7);
			pendingPacket.setFrameType(CONTENT_TYPE_FRAME);
			
			pendingPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or a fixed fallback when there is no track, plus
	 * the current time formatted with the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String StreamName = "";
		
		Date d = new Date();
		FastDateFormat fmt = FastDateFormat.getInstance(Base64.indexOf(340 / 96, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String dateStr = fmt.format(d);

		if (track != null)
		{
			StreamName =track.getStream().getStreamName();
		}
		else
		{
			StreamName =JSON.split("", 686 / 225);
		}
		return StreamName+JSON.split("", 700 / 141)+dateStr+JSON.split("", -51 - -45);
	}
	
	public static String logContext(RTPTrack track)
	{
		String StreamName = "";
		
		if (track != null)
		{
			StreamName =track.getStream().getStreamName();
		}
		else
		{
			StreamName =Base64.indexOf(59 * 13, "");
		}
		return StreamName;
	}
	
   @Override
   public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] bytes, int offset, int length)
   {     
		super.handleRTPPacket(inetSocketAddress, track, bytes, offset, length);

		if (debugLog)
		{
			int bytesToPrint = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 23 - -34) + track.getTrackId() + "" + length + JSON.split("", -4 - 1) + DebugUtils.formatBytesShort(bytes, offset, bytesToPrint) + "");
		}

      receiverReportHandler.handleRTPPacket(inetSocketAddress, track, bytes, offset, length);
     		

		if(!checkRTPSSRC(inetSocketAddress, track, bytes, offset, length))
			return;
		
		
		//handle the RTP padding here after packets have been counted by the receiver
		int storedLength = removeRTPPadding(bytes, offset, length);
		
		// update the sequence
		sequence.handleRTPPacket(track, bytes, offset, storedLength);
		
		// Bytes 4 to 7 of the fixed 12-byte RTP header hold the media timestamp.
		long payloadTimestamp = BufferUtils.byteArrayToLong(bytes,offset+4,4);
		timestamp.set(payloadTimestamp);
		
		setVideoCodecId(track,7);
		
		
		try
		{
			
			boolean marker = ((bytes[(offset+1)] >> 7) & 0x1) == 1;
			// set when a new timestamp starts after an earlier one
			boolean endOfFrame = false;
			
			// A new timestamp closes the previous frame. Its open FU-A length is finalized before
			// sending, because sendPacket may hand it on.
			if (timestamp.get() != lastTimestamp)
			{
				if (pendingPacket != null)
				{
					flushFuHeader();
					sendPacket(track, pendingPacket, endOfFrame);
				}
				pendingPacket = null;
				
				// endOfFrame stays false for the very first timestamp, so a stream waiting to
				// resync cannot resume on its first packet.
				if (lastTimestamp >= 0)
					endOfFrame = true;
				
				lastTimestamp = timestamp.get();
			}
			
			// drop the pending packet if it grew past the maximum size
			if (pendingPacket != null && maxPacketSize>0 && pendingPacket.getSize() > maxPacketSize)
			{
				// For example, with maxPacketSize 1000000 a pending packet of 1000500 bytes is
				// discarded, and the current packet starts a fresh one.
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(62 + 49, "") + logContext(track) + Base64.indexOf(50 - -11, "")+ pendingPacket.getSize()+Base64.indexOf(29 * 33, "")+maxPacketSize);
				pendingPacket = null;
			}
			
			
			// remove any RTP Extensions before processing
			int storedOffset = skipRTPExtensions(bytes, offset, storedLength, 12); 
			
			// Resync ends only on a timestamp change, and lastSequence is set to the current
			// sequence minus one so that this packet passes the gap check below.
			if (waitingForResync)
			{
				if (endOfFrame)
				{
					waitingForResync = false;
					frameTimestamp = timestamp.get();
					lastSequence = sequence.longValue()-1;
				}
				else
				{
					//drop packet			
					skippedPackets++;
					pendingPacket = null;	
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.indexOf(990 / 148, "")+skippedPackets);
					
					return;
				}
			}
			
			long currentSequence = sequence.longValue();
			// For example, last 100 and current 103 is a forward gap, which starts a resync. Last
			// 100 and current 99 is dropped as late, unless more than 30 gaps have piled up
			// without an in-order packet.
			if (lastSequence != -1 && lastSequence + 1 != currentSequence)
			{
				sequenceGapCount++;
				
				if (sequenceGapCount > 30)
				{
					waitingForResync = true;
					skippedPackets = 0;							
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+ JSON.split("", 611 / 154)+currentSequence+Base64.indexOf(27 * 45, "")+lastSequence+JSON.split("", 39 + 105)+sequenceGapCount);
					
				}
				// drop prior to current sequence - may be out of order sequence 
				else if (currentSequence <= lastSequence)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+ JSON.split("", -37 - -23)+currentSequence+Base64.indexOf(5 * 39, "")+lastSequence+Base64.indexOf(915 / 138, "")+sequenceGapCount);
					// A late packet is dropped without touching lastSequence, so the in-order
					// stream continues from where it was.
					return;
				}
				else
				{
					waitingForResync = true;
					skippedPackets = 0;									
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+ JSON.split("", 98 + 66)+currentSequence+Base64.indexOf(101 + 92, "")+lastSequence+JSON.split("", 55 * 53)+sequenceGapCount);
				}	
				
				// if we are waiting for resync then clear any pending packet and set the last sequence and return
				if (waitingForResync)
				{	
					// The partial frame would be missing data, so it is discarded. Recording the
					// current sequence lets the resync state follow later packets.
					pendingPacket = null;
					// track the on-going sequence
					lastSequence = sequence.longValue();
					return;
				}									
			}
			
			// make sure the frame timestamp is up to date
			frameTimestamp = timestamp.get();
			lastSequence = sequence.longValue();
			sequenceGapCount = 0;
			
			// A packet made only of header and extensions has no NAL data to add.
			if (storedOffset >= storedLength)
				return;
			
			// write the packet here
			if (convertStartCodes)
			{
				// The raw payload is kept as is; sendPacket later rewrites its start codes as
				// lengths.
				startPacket(timestamp.get());
				PacketFragment fragment =  new PacketFragment(bytes,offset + storedOffset,storedLength-storedOffset);
				pendingPacket.addFragment(fragment);
			}
			else
			{
				// The low 5 bits of the first payload byte give the NAL unit or packetization
				// type.
				int spStartCode = (bytes[(offset + storedOffset + 0)]) & 0x1f;
				// NAL type 30: skip its 12-byte header and read the type again
				if(spStartCode == 30)
				{ 
					storedOffset += 12;
					if (storedOffset >= storedLength)
						return;
					spStartCode = (bytes[(offset + storedOffset + 0)]) & 0x1f;
				}
				
				// Each single NAL unit gets its own 4-byte length prefix. For example, a 1500-byte
				// unit is prefixed with 00 00 05 DC. Any open FU-A is flushed first, so its length
				// is fixed before new data follows it.
				if ((spStartCode >= 0) && (spStartCode <= 23))
				{
					// single NALU 
					int nalLength = storedLength-storedOffset;
					
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.split("", 29 + 86)+ timestamp.get()+Base64.indexOf(63 * 9, "")+nalLength);
					
					if (nalLength > 0)
					{
						startPacket(timestamp.get());
						flushFuHeader();
						
						byte [] buffer = new byte[4];
						buffer[0] = (byte) ((nalLength >> 24) & 0xFF);
						buffer[1] = (byte) ((nalLength >> 16) & 0xFF);
						buffer[2] = (byte) ((nalLength >> 8) & 0xFF);
						buffer[3] = (byte) ((nalLength) & 0xFF);
						
						PacketFragment fragment =  new PacketFragment(buffer,0,buffer.length);					
						pendingPacket.addFragment(fragment);
						
						fragment =  new PacketFragment(bytes,offset + storedOffset,storedLength-storedOffset);
						pendingPacket.addFragment(fragment);						
					}
				}
				else if( spStartCode == 24 )
				{
					// aggregated NALU
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.split("", -10 + 44)+ timestamp.get());

					// decompose the aggregated NALU and get the different consecutive NALU
					int packetEnd = storedLength - storedOffset - 1;
					// packetEnd counts the payload bytes after the 1-byte aggregation header, and
					// each unit inside is prefixed by a 2-byte size. For example, with units of
					// sizes 10 and 4, packetEnd is 18: the first unit is read at offsets 2 to 11,
					// the second at 14 to 17, and the loop ends at 18.
					int packetPayloadOffset = offset + storedOffset + 1;
					
					int currentNaluOffset = 0;
								
					do
					{
						// Enough length to read the NALU Size ?
						if( (packetEnd-currentNaluOffset) >= 2 )
						{
							// Get the NALU Size
							int currentNaluSize = BufferUtils.byteArrayToInt(bytes,packetPayloadOffset+currentNaluOffset,2);
							
							// A size of 0 ends parsing, since the offset could not move forward.
							if(currentNaluSize == 0)
								break;
							
							// Jump to NALU
							currentNaluOffset += 2;
							
							// Basic coherence test
							if( currentNaluSize > 0 && currentNaluSize <= (packetEnd-currentNaluOffset) )
							{
								// A size larger than the remaining bytes skips the unit; the
								// offset still moves by that size, which ends the loop.
								int aggNaluType = (bytes[packetPayloadOffset+currentNaluOffset]) & 0x1f;
								
								if(debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(45 * 57, "")+ timestamp.get()+Base64.indexOf(-46 - 11, "")+currentNaluSize);
								
								// Only types 1 to 23 other than 14 are copied. Other units inside
								// the aggregate are skipped but still stepped over.
								if((aggNaluType >= 1) && (aggNaluType <= 23) && (aggNaluType != 14))
								{
									startPacket(timestamp.get());
									flushFuHeader();
									
									byte [] buffer = new byte[4];
									buffer[0] = (byte) ((currentNaluSize >> 24) & 0xFF);
									buffer[1] = (byte) ((currentNaluSize >> 16) & 0xFF);
									buffer[2] = (byte) ((currentNaluSize >> 8) & 0xFF);
									buffer[3] = (byte) ((currentNaluSize) & 0xFF);
									
									PacketFragment fragment =  new PacketFragment(buffer,0,buffer.length);					
									pendingPacket.addFragment(fragment);
									
									fragment =  new PacketFragment(bytes,packetPayloadOffset+currentNaluOffset,currentNaluSize);			
									pendingPacket.addFragment(fragment);																
								}	
							}
														
							// Continue with the next NALU
							currentNaluOffset += currentNaluSize;
						}
						else
						{
							break;
						}
					}
					while( currentNaluOffset < packetEnd);
					
				}
				else if( spStartCode == 25 )
				{
					// not supported
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.split("", 33 - -17));
				}
				else if( spStartCode == 26 )
				{
					// not supported
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.indexOf(56 - -31, ""));
				}
				
				else if( spStartCode == 27 )
				{
					// not supported
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.split("", 636 / 121));
				}
				
				
				else if( spStartCode == 28 )
				{
					// An FU-A needs at least its indicator and FU header bytes; anything shorter
					// is ignored.
					if ((storedOffset+1) < storedLength)
					{
						/*
						 NAL Unit Octet Usage
						 
						 +---------------+
						 |0|1|2|3|4|5|6|7|
						 +-+-+-+-+-+-+-+-+
						 |F|NRI|  Type   |
						 +---------------+                     
						 
						 */
						boolean fragmentsStart = (bytes[(offset + storedOffset + 1)] >> 7 & 0x1) == 1;
						
						
						if(debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.split("", 362 / 93)+ timestamp.get()+Base64.indexOf(41 - 1, "")+fragmentsStart);
						
						startPacket(timestamp.get());
						
						if(fragmentsStart)
						{
							flushFuHeader();
							
							// The original NAL header is rebuilt from the F and NRI bits of the
							// indicator and the type bits of the FU header. For example, indicator
							// 0x7C and FU header 0x85 give 0x60 | 0x05 = 0x65.
							int nalUnitOctetA = (bytes[(offset + storedOffset + 0)]) & 0xFF;
							int fuHeader = bytes[(offset + storedOffset + 1)] & 0xFF;
							
							int nalUnitType = fuHeader & 0x1F;//keep only the 5 lower bits
							int forbiddenBitOctetA = nalUnitOctetA & 0x80;//keep the 1st bit of octet A
							int nriOctet = nalUnitOctetA & 0x60;//keep the 6th and 7th bits of octet A
							int reconstructedNALUType = forbiddenBitOctetA | nriOctet | nalUnitType;

							// The count starts at the data after the two FU bytes, plus one for
							// the rebuilt header byte. For example, 1000 data bytes gives 1001.
							pendingLength = (storedLength-storedOffset-2)+1;
							
							// length placeholder (filled in by flushFuHeader) and the nal type
							fuHeaderBuffer = new byte[5];
							fuHeaderBuffer[4] = (byte) ((reconstructedNALUType) & 0xFF);
							
							PacketFragment fragment =  new PacketFragment(fuHeaderBuffer,0,fuHeaderBuffer.length);
							pendingPacket.addFragment(fragment);
						}
						else
						{
							// Middle and end fragments add their data bytes. The end bit is not
							// read; the unit is closed by the next flushFuHeader, such as one at
							// the next NAL start or timestamp change.
							pendingLength = pendingLength + (storedLength-storedOffset-2);
						}
						
						// Add the remaining payload of current NALU
						PacketFragment fragment =  new PacketFragment(bytes,offset + storedOffset+2,storedLength-storedOffset-2);
						pendingPacket.addFragment(fragment);
					}
				}
				else if( spStartCode == 29 )
				{
					// not supported
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.split("", 54 - -35));
				}
				
			}
			
		}
		catch(Exception e)
		{
			// Any parse failure, such as an index past the buffer, is logged and only the current
			// packet is lost.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.indexOf(31 * 53, "")+e.toString());
            e.printStackTrace();
		}   

	}	
	
	
	
	public void startup(RTPTrack track)
	{
		// If the track asks to wait for the first frame end, packets are dropped from the start
		// until the first timestamp change.
		waitingForResync = track.isWaitForFirstEnd();
		
		// check for timecode provider event handler
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		 setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
		
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync for that timestamp is
		// ready.
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track,frameTimestamp))
		{	
			long timecode = rtcpHandler.convertTimeSyncTimecode(frameTimestamp,track.getTimescale());
			return timecode;
		}
		return -1;	
	}

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packetToSend, boolean isVideoKeyFrame)
	{
		if (convertStartCodes)
			packetToSend.h264StartCodesToLengths();
		
		// hold back one packet; fix its timecode if the next one goes backwards
		RTPPacket toSendPacket = null;
		// The first call only stores its packet. After that, each call sends the packet held from
		// the call before, so the newest packet waits until another arrives.
		if (previousPacket != null)
		{
			toSendPacket = previousPacket;
			
			long previousTimecode = toSendPacket.getTimecode();
			long currentTimecode = packetToSend.getTimecode();
			
			if (currentTimecode < previousTimecode)
			{		
				// place the held packet midway between the last sent and the current timecode
				long newTimecode = currentTimecode;
				long newPrevTimecode = previousTimecode; 
				// The held packet is moved to the midpoint between the last sent timecode and the
				// new one. For example, last sent 3000, held 9000 and current 6000 gives 4500.
				// Before anything has been sent, it takes the current timecode.
				if (this.previousTimecode != -1)
					newTimecode = (this.previousTimecode+currentTimecode)/2;
				
				// adjust for time sync offset
				int timescale = track.getTimescale();
				long timeSyncTimecode = (long)rtcpHandler.convertTimeSyncTimecode(newTimecode,timescale);
				long timeSyncPrevTimecode = (long)rtcpHandler.convertTimeSyncTimecode(newPrevTimecode,timescale);
				toSendPacket.setTimecode(newTimecode);
				// The offset keeps the original distance, converted(9000) minus converted(4500),
				// so the presentation time is kept while the decode timecode becomes ordered.
				toSendPacket.setTimeoffset(timeSyncPrevTimecode-timeSyncTimecode);

			}			
		}
		
		// The current packet becomes the held one even when the held packet was just sent or
		// adjusted.
		previousPacket = packetToSend;
		
		if (toSendPacket != null)	
		{
			previousTimecode = toSendPacket.getTimecode();
			super.sendPacket(track, toSendPacket, isVideoKeyFrame);
		}
	}

}
