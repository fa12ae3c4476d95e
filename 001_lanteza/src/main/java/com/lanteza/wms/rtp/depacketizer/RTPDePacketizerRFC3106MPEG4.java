/*
 * Rebuilds MPEG-4 video frames from RTP packets, grouping payloads by RTP timestamp and passing
 * each completed frame to the track with an RTCP-derived timecode. A packet with a new timestamp
 * flushes the frame collected so far; the first flush only discards. At a flush the codec
 * configuration is taken once, from the track's config bytes or else from the frame itself, and
 * written to the track once. The frame is then written if MPEG4Utils.formatPacket approves it.
 * Whole payloads are appended, with no payload header, and only while RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence rtpSequence = new RTPSequence();
    private RTPPacket packet = null;
    private boolean waitForFirstEnd = false;
    /**
     * Latest RTP timestamp value, reported by getAdjTimecode; it stays -1 until the first accepted
     * packet.
     */
    private long syncTimecode = -1L;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    /**
     * Makes the first flushed frame be discarded, since it was built from whichever packet
     * happened to arrive first.
     */
    private boolean needSync = true;
    
    private byte[] codecConfig = null;
    /**
     * True while the codec configuration still has to be written; it is cleared after that single
     * write.
     */
    private boolean codecConfigSent = true;

    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
        super.init(rtpContext, depacketizerItem);

       	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(31 * 51, ""));
    }
    
    /**
     * Accepts any video track whose sample type has the expected prefix, whatever its payload
     * type.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	if (!rtpTrack.isVideo())
    		return false;
    	
    	String sampleType = rtpTrack.getSampleType();
    	if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.indexOf(370 / 73, "")))
    		return false;
    	
    	return true;
    }

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
		
    	if (debugLog)
    	{
    		int rtcpDebugLogBufferLen = 16;
    		int dataLen = Math.min(length, rtcpDebugLogBufferLen);
    		WMSLoggerFactory.getLogger(null).debug(JSON.split("", 63 * 53)+rtpTrack.getTrackId()+""+length+Base64.indexOf(39 * 63, "")+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
    	}

    	if (!checkRTCPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
	}

	/**
	 * The timecode is fixed when the packet is created, so every payload with the same RTP
	 * timestamp joins one frame.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(18 + 100, "")+rtpTrack.getTrackId()+""+length+Base64.indexOf(42 + 121, "")+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
		}
    	
    	receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, length);

    	if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;

    	length = removeRTPPadding(buffer, offset, length);

    	rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

    	// Bytes 4 to 7 of the RTP fixed header hold the 32-bit timestamp.
    	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	rtpTimestamp.set(rtpTimecode);
    	syncTimecode = rtpTimestamp.get();
    	
		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 10);
        
    	long timecode = rtpTimestamp.get();

    	// Example: at 90 kHz, the first packet stamped 3003 flushes the frame stamped 0.
    	if (packet != null && packet.getTimecode() != timecode)
    	{
	    	if (!needSync)
	    	{
    			// Calc. stream time synced timecode based on RTCP data 
    			long syncedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
    			
    			if (codecConfig == null)
    			{
    				if (codecConfig == null)
    					codecConfig = rtpTrack.getConfigBytes(); 
    				if (codecConfig == null)
    					codecConfig = MPEG4Utils.extractCodecBytes(packet);
    				if (codecConfig != null)
    				{
    		    		MPEG4CodecConfigInfo codecInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
    		    		if (codecInfo != null)
    		    			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(1 + 126, "")+codecInfo.toString());
    		    	}
    			}			
				// Before the first frame, the configuration is stored on the track, metadata
				// resending is triggered, and the configuration is written at the frame's
				// timecode.
				if (codecConfig != null && codecConfigSent)
				{
	    			rtpTrack.setCodecConfig(codecConfig);
	        		rtpTrack.getStream().resetSentMetadataFlag();
	        		
	        		RTPUtils.writeCodecConfig(rtpTrack, 10, syncedTimecode, codecConfig);
	        		codecConfigSent = false;
				}
				
				// formatPacket runs even with no configuration, but no frame is written until a
				// configuration exists.
				boolean sendFrame = MPEG4Utils.formatPacket(packet, codecConfig);
    			
				if (codecConfig != null && sendFrame)
				{
	    			// Write completed frame to RTP stream for processing
	    			packet.write(rtpTrack, syncedTimecode);
				}
	    	}

	    	// Set after the first flush whether or not anything was written.
	    	needSync = false;
			packet = null;
    	}
    	
    	if (packet == null)
    		packet = getOrCreatePacket(timecode);

		try
		{			
			int rtpPayloadOffset = 0;
			// The payload begins right after the fixed header and any extensions; all of its bytes
			// are frame data.
			rtpPayloadOffset = skipRTPExtensions(buffer, offset, length, 12);
			
	    	if (packet != null)
	    	{
	    		// Only collect data once RTCP time sync is available
	    		boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
	    		
	    		// Payloads that arrive before RTCP sync is ready are dropped, so early frames can
	    		// be incomplete or empty.
	    		if (!ready)
	    		{
					// Do not add data to packet
					if (!ready)
						checkRTCPMissingWarning();
	    		}
	    		else
	    		{
	    			int dataLen = length - (rtpPayloadOffset);
	    			if (dataLen > 0)
	    				packet.addFragment(new PacketFragment(buffer, offset + rtpPayloadOffset, dataLen));
	    		}
	    	}
		}
		catch (Exception ex)
		{
			// Any failure while appending is logged, and that packet's data is lost.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-25 - 58, "")+ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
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
		if (syncTimecode != -1L)
		{
			boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode);
			if (ready)
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}

		return -1L;
	}

}
