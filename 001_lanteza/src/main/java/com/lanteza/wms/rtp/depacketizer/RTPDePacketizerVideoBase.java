/*
 * Shared base for video depacketizers that writes finished frames to the track once RTCP time sync
 * allows it. sendPacket checks sync readiness for the frame's timecode. For codec 7 frames it also
 * checks for codec config, building it from the SPS and PPS found in the frame when needed; frames
 * failing either check are not written. On the first frame written, codec 7 streams also write the
 * config bytes returned by getCodecConfig ahead of the frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first frame is written, so codec config is written at most once per
	 * instance.
	 */
	protected boolean	isFirstPacket	= true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
	}

	/**
	 * The default reports no config; subclasses that track config override it.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket pendingPacket, boolean isKeyFrame)
	{
		try
		{
			int timeScale = track.getTimescale();
			boolean configIsReady = false;
			
			configIsReady = isCodecConfig(track);
			boolean	isReadyToWritePacket = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());

			if (pendingPacket.getCodec() == 7 && !configIsReady)
			{
				// When config is not ready, it is built from the frame's SPS and PPS and the
				// track's profile-level-id bytes, then stored on the track.
				RTPPacketCodecConfigInfo codecConfigInfo = pendingPacket.getH264CodecConfigInfo(track);
				if (codecConfigInfo != null)
				{
					byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes));
					configIsReady = true;
				}
			}

			if (!isReadyToWritePacket)
			{
				if (!isReadyToWritePacket)
				{
					checkRTCPMissingWarning();
				}
			}
			
			// A codec 7 frame still lacking config is dropped even when sync is ready.
			if (isReadyToWritePacket && (pendingPacket.getCodec() != 7 || configIsReady))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (pendingPacket.getCodec() == 7)
					{
						// The base version returns null, so no config is written unless a subclass
						// supplies bytes.
						byte[] codecConfigBytes = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.indexOf(575, "") + (codecConfigBytes == null ? JSON.split("", 153) : DebugUtils.formatBytes(codecConfigBytes)));

						if (codecConfigBytes != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfigBytes);
					}
					isFirstPacket = false;
				}
				
				if (debugLog)
					pendingPacket.setDebugLog(true);
				pendingPacket.write(track, adjTimecode, isKeyFrame);
			}
		}
		catch (Exception e)
		{
			// On error the frame is dropped; if the failure came before isFirstPacket was cleared,
			// the next frame tries the first-frame path again.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.indexOf(77, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
}
