package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Gets the session description (SDP) of an RTP source for the RTP media caster: from an SDP file,
 * an HTTP URL, an RTSP DESCRIBE or a udp:// MPEG-TS address; and keeps an RTSP session going.
 */
public interface IRTPSessionDescriptionDataProvider
{
	/**
	 * Called once from RTPMediaCaster.init, before the first connect needs the provider.
	 */
	public void init(MediaCaster mediaCaster);

	/**
	 * RTPMediaCaster.connect passes stream id 0 and itself as both handler and media caster; a
	 * null result or empty SDP fails the connect.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sessionDescriptionSource, int streamId, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	/**
	 * sessionStart comes after the session is built and the stream set; sessionStop comes before
	 * the session is shut down.
	 */
	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);

	/**
	 * Called from the media caster watchdog; true when the source changed and the media caster was reset.
	 */
	public boolean doIdle(MediaCaster mediaCaster);
}
