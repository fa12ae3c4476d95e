/*
 * Base for audio depacketizers, adding sendPacket. sendPacket converts a packet's RTP timecode
 * through the inherited RTCP handler's sync mapping using the track's timescale. It then writes
 * the packet to the track with the caller's propagate flag.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
		super();
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean propagate)
	{
		try
		{
			int timescale = track.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(),timescale);
			
	
			if(debugLog)
				packet.setDebugLog(true);
				
			// The conversion is not gated by isTimeSyncReady here. Any exception during conversion
			// or writing is logged and the packet is dropped.
			packet.write(track,adjTimecode,propagate);
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.indexOf(61 * 5, "") + e.toString());
        	e.printStackTrace();
		}	
	}
}
