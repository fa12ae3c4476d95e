/*
 * Rebuilds whole MPEG audio frames from RTP packets whose payload starts with the 4-byte MPEG
 * audio header of RFC 2250, and writes each frame to the track with an RTCP-derived timecode. For
 * every RTP packet, handleRTPPacket updates receiver-report, sequence and timestamp state, then
 * reads the 16-bit fragment offset. A zero offset starts a new frame: its MPEG header is decoded
 * to learn the frame size. A nonzero offset appends to that frame, but only if the sequence number
 * follows the last one. The frame is written once the collected bytes reach that size and RTCP
 * time sync is ready. startup must run so that RTCP events can reach getAdjTimecode through this
 * object.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Listener registered with the RTCP handler in startup, with this object set as its timecode
     * provider.
     */
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Gives the extended sequence number, which is compared with lastSequence to spot lost
     * fragments.
     */
    private RTPSequence rtpSequence = new RTPSequence();
    /**
     * Latest value from rtpTimestamp, used by getAdjTimecode; it stays -1 until the first accepted
     * RTP packet.
     */
    private long lastTimecode = -1L;
    /**
     * Receives the 32-bit RTP timestamp of each packet; every timecode in this class is read back
     * from its get() value.
     */
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    /**
     * Frame being assembled; it is created lazily by getOrCreatePacket and set back to null when a
     * frame is written, dropped or restarted.
     */
    private RTPPacket packet = null;
    private long lastSequence = -1L;
    /**
     * While true, continuation fragments are thrown away until a fragment with offset 0 arrives.
     */
    private boolean needSync = true;
    /**
     * Expected byte count of the current frame; -1 means unknown, which keeps the completion check
     * from firing.
     */
    private int frameSize = -1;
    
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
        super.init(rtpContext, depacketizerItem);

       	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(JSON.split("", 81 + 62));
    }
    
    /**
     * Accepts only audio tracks whose sample type has the expected prefix and whose RTP map type
     * is 14, the static MPEG audio payload type.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	if (!rtpTrack.isAudio())
    		return false;
    	
    	String sampleType = rtpTrack.getSampleType();
    	if (sampleType == null || !sampleType.toLowerCase().startsWith(JSON.split("", 37 * 15)))
    		return false;
    	
    	int payloadFormat = rtpTrack.getRTPMapType();
    	if (payloadFormat == 14)
    		return true;
    	
    	return false;
    }

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
		
    	if (debugLog)
    	{
    		int rtcpDebugLogBufferLen = 16;
    		int dataLen = Math.min(length, rtcpDebugLogBufferLen);
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(921 / 227, "")+rtpTrack.getTrackId()+""+length+Base64.indexOf(31 - -14, "")+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
    	}

    	if (!checkRTCPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
	}

	/**
	 * The timecode is set only when the packet is created, so every fragment of a frame shares the
	 * first fragment's timestamp.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, length);
		
    	if (debugLog)
    	{
    		int previewLen = 16;
    		int dataLen = Math.min(length, previewLen);
    		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(282 / 90, "")+rtpTrack.getTrackId()+""+length+JSON.split("", 25 * 33)+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
    	}

    	receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, length);

    	// Packets that fail the SSRC check have already been seen by the receiver-report handler,
    	// but they are not parsed.
    	if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;
    	
    	length = removeRTPPadding(buffer, offset, length);

    	rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

    	// Bytes 4 to 7 of the RTP fixed header hold the 32-bit timestamp.
    	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	rtpTimestamp.set(rtpTimecode);
    	lastTimecode = rtpTimestamp.get();
    	
		int timescale = rtpTrack.getTimescale();

		setAudioCodecId(rtpTrack, 2);
    	
		try
		{			
			int rtpPayloadOffset = 0;
			// Starts after the 12-byte fixed header and returns the payload start relative to
			// offset.
			rtpPayloadOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			int offsetToMP3HeaderLen = 0;
			// The first two payload bytes must be zero and are skipped; the next two give the
			// fragment's byte offset within the frame.
			offsetToMP3HeaderLen += 2;
			
			int frag_offset = BufferUtils.byteArrayToInt(buffer, offset + rtpPayloadOffset + offsetToMP3HeaderLen, 2);
			offsetToMP3HeaderLen += 2;
			
			RTPPacket currentPacket = null;
			if (frag_offset > 0)
			{
				// discard fragments if we are out of synch 
				if (!needSync)
				{
					// Example: lastSequence 100 and current 102 means a fragment was lost, so
					// assembly stops until the next frame start.
					if (rtpSequence.longValue() != lastSequence+1)
					{
						needSync = true;
					}
					else
					{
						currentPacket = getOrCreatePacket(rtpTimestamp.get());
						currentPacket.addFragment(new PacketFragment(buffer, offset + rtpPayloadOffset + offsetToMP3HeaderLen, length - (rtpPayloadOffset + offsetToMP3HeaderLen)));
					}
				}
			}
			else
			{
				// A frame start discards any partly assembled frame.
				needSync = false;
				frameSize = -1;
				
				packet = null;
				
				byte[] headerData = new byte[4];
				System.arraycopy(buffer, offset + rtpPayloadOffset + offsetToMP3HeaderLen, headerData, 0, headerData.length);
				
				MP3HeaderData header = new MP3HeaderData();
				int headerInt = MP3BufferedDecoder.syncHeader((byte)0, headerData, header);
				// A result of 0 means no valid header was found, so frameSize stays -1 and no
				// packet is begun.
				if (headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, header);		
					frameSize = MP3BufferedDecoder.calculateFrameSize(header);
					// The 4 header bytes are added because the collected fragments start at the
					// frame header.
					frameSize+=4;

					currentPacket = getOrCreatePacket(rtpTimestamp.get());
					currentPacket.addFragment(new PacketFragment(buffer, offset + rtpPayloadOffset + offsetToMP3HeaderLen, length - (rtpPayloadOffset + offsetToMP3HeaderLen)));
				}
			}
			
			if (currentPacket != null && frameSize != -1)
			{
				// Only complete frames once RTCP time sync is available
				boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				
				// Dropping the frame while sync is missing leaves needSync false, but with
				// frameSize at -1 later fragments can't complete anything until the next frame
				// start.
				if (!ready)
				{
					// RTCP time sync not ready yet, drop the partial frame
					packet = null;
					frameSize = -1;

					if (!ready)
						checkRTCPMissingWarning();
				}
				else if (currentPacket.getSize() >= frameSize)
				{
					// Calc. stream time synced timecode based on RTCP data 
					long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
					
					if (debugLog)
						currentPacket.setDebugLog(true);
					
   					// Write completed frame to RTP stream for processing
					currentPacket.write(rtpTrack, timecode);
					
					// Reset packet fragment data for next frame
					packet = null;
					frameSize = -1;
				}
			}
			
			// This is updated for start fragments too, so the first continuation is checked
			// against the start packet; it is skipped when an exception is thrown.
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception ex)
		{
			// Parse errors, such as a payload shorter than the header reads assume, are logged and
			// the packet is dropped.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(13 * 61, "")+ex.toString());
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	/**
	 * Returns -1 until a timestamp has been seen and RTCP sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1L)
		{
			boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode);
			if (ready)
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}

		return -1L;
	}

}
