/*
 * Contract for rebuilding media from a track's received RTP and RTCP packets: init binds it to an
 * RTP context and its configured item, and canHandle tests whether it fits a track. startup and
 * shutdown also take the track, and each packet call gets the sender's address plus the packet as
 * buffer, offset and size.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize);
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int bufferSize);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
