/*
 * Reassembles screen-codec video frames from RTP packets whose payload starts with a 2-byte header
 * of start, end, frame-type and codec bits. handleRTPPacket appends each payload after that header
 * to a pending RTPPacket. When a packet with the end flag arrives, the frame is written with a
 * timecode converted through RTCP time sync. After a sequence gap or at the first packet,
 * fragments are discarded until a packet with the start flag arrives. startup registers this
 * object as the RTCP timecode provider, and getAdjTimecode reports the latest timestamp in synced
 * form.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private long frameTimestamp = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitingForFirstEnd = false;
	private RTPPacket pendingPacket = null;
	private long lastSequence = -1;
	
	/**
	 * Starts true so that nothing is kept before the first start packet; it is set again on any
	 * gap in the sequence.
	 */
	private boolean resyncNeeded = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		  
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1246 / 179, ""));
		}
	}

    public boolean canHandle(RTPTrack track)
    {
        if (track.isVideo())
        {
        	String sampleType = track.getSampleType();
        	
        	// Accepts only video tracks whose sample type, in lower case, begins with a configured
        	// prefix; a null sample type is rejected.
        	if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.indexOf(-33 - 16, "")))
        		return true;
        }
        return false;
    }

	@Override
	public void handleRTCPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		super.handleRTCPPacket(inetSocketAddress, track, bytes, offset, length);
		
		if (debugLog)
		{
			int bytesToPrint = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 104 + 33) + track.getTrackId() + "" + length + Base64.indexOf(48 - 51, "") + DebugUtils.formatBytesShort(bytes, offset, bytesToPrint) + "");
		}

		// RTCP from a non-matching SSRC is dropped before it reaches the time-sync handler.
		if(!checkRTCPSSRC(inetSocketAddress, track, bytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(inetSocketAddress, track, bytes, offset, length);
	}

    private final void clearPendingPacket()
    {
    	pendingPacket = null;
    }
    
    private final RTPPacket getOrCreatePacket(long timecode, int CODEC, int FrameType)
    {
    	// make sure timestamp doesnt change from start to finish
    	if (pendingPacket == null)
    	{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			// Codec bits of 0 select codec id 3, and any other value selects 6; the frame type and
			// timecode come from the first fragment of the frame.
			pendingPacket.setCodec(CODEC == 0 ? 3 : 6 );
			pendingPacket.setFrameType(FrameType);	
			
			pendingPacket.setTimecode(timecode);
		}
    	
    	return pendingPacket;
    }
    
	@Override
	public void handleRTPPacket(SocketAddress inetSocketAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		super.handleRTPPacket(inetSocketAddress, track, bytes, offset, length);
		
		if (debugLog)
		{
			int bytesToPrint = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 29 * 45) + track.getTrackId() + "" + length + JSON.split("", 47 * 63) + DebugUtils.formatBytesShort(bytes, offset, bytesToPrint) + "");
		}

		 receiverReportHandler.handleRTPPacket(inetSocketAddress, track, bytes, offset, length);
		 
		 if(!checkRTPSSRC(inetSocketAddress, track, bytes, offset, length))
				return;
		
		//handle the RTP padding here after packets have been counted by the receiver
		int storedLength = removeRTPPadding(bytes, offset, length);
					
		sequence.handleRTPPacket(track, bytes, offset, storedLength);
		
		long payloadTimestamp = BufferUtils.byteArrayToLong(bytes,offset+4,4);
		timestamp.set(payloadTimestamp);
		frameTimestamp = timestamp.get();
		
    	int timescale = track.getTimescale();
		
		try
		{
			// remove any RTP Extensions before processing
			int storedOffset = skipRTPExtensions(bytes, offset, storedLength, 12);
			
			/*
				Header byte bits (from the most significant)
				1 -> Start
				2 -> End
				3-4 -> Frame type
				5-6 -> CODEC
			 */
		
			if ((storedOffset + 2) > storedLength)
				return;
		
			// Packets with fewer than 2 bytes after the RTP header and extensions return before
			// lastSequence is updated.
			int i = 0;
			// For example, a header byte of 0x6A has both the start and end flags set, frame type
			// (0x6A >> 3) & 3 = 1, and codec (0x6A >> 1) & 3 = 1, which gives codec id 6.
			boolean isStart =(bytes[(offset + storedOffset + i)]  & 0x40) == 64;
			boolean isEnd = (bytes[(offset + storedOffset + i)]  & 0x20) == 32;
			int FrameType = (bytes[(offset + storedOffset + i)]  >> 3) & 0x03 ;
			int CODEC = (bytes[(offset + storedOffset + i)]  >> 1) & 0x03 ;
			
			// skip the 2-byte header
			i += 2;

			// The codec id is set on every packet, including packets later discarded for resync.
			setVideoCodecId(track,CODEC == 0 ? 3 : 6 );
			
			RTPPacket rtpPacket = null;
			
			// check for end to start sequence
			if(lastSequence == -1 || lastSequence+1 != sequence.longValue())
				resyncNeeded=true;

			// A start flag clears the resync state in the same call, so that packet begins the new
			// frame.
			if(resyncNeeded && isStart)
				resyncNeeded=false;
			
			if(resyncNeeded)
			{
				// Partial frames are thrown away while resyncing, so a frame never joins fragments
				// from both sides of a gap.
				clearPendingPacket();
			}
			else
			{
				// add in the data fragment
				rtpPacket = getOrCreatePacket(timestamp.get(),CODEC,FrameType);
				rtpPacket.addFragment(new PacketFragment(bytes,offset + storedOffset + i,storedLength-(storedOffset + i)));
			}
			
			// write out the packet at the end of the frame
			if (rtpPacket != null && isEnd)
			{
				// A complete frame is dropped when time sync for its timestamp is not ready, since
				// its timecode cannot be converted yet.
				boolean isSyncReady = rtcpHandler.isTimeSyncReady(track,rtpPacket.getTimecode());

				if (isSyncReady == false)
				{
					clearPendingPacket();
					if(!isSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// The timecode is converted from the current packet's timestamp, and the frame
					// is written on the end-flag packet.
					long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(),timescale);
					
					if (debugLog)
						rtpPacket.setDebugLog(true);
					
					rtpPacket.write(track, timecode);
					clearPendingPacket();
				}
			}
						
			// keep track of last sequence
			lastSequence = sequence.longValue();
		}
		catch(Exception e)
		{
			// A failure loses only this packet, and lastSequence stays as it was, so the next
			// packet is seen as a gap.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-22 - 7, "")+e.toString());
		}
	}
	
	
	public void startup(RTPTrack track)
	{
		waitingForFirstEnd = track.isWaitForFirstEnd();
		
		// check for timecode provider event handler
		rtcpEventHandler.setTimecodeProvider(this);
		// Registers this object so that RTCP events can ask it for the current synced timecode.
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		 setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
		
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)	
	{
		// frameTimestamp is updated for every packet that passes the SSRC check, including dropped
		// ones; the result is -1 until time sync is ready.
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track,frameTimestamp))
		{	
			long timecode = rtcpHandler.convertTimeSyncTimecode(frameTimestamp,track.getTimescale());
			return timecode;
		}
		return -1;	
	}

}
