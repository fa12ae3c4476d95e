/*
 * Callback contract with one method for each RTSP request method, from describe through teardown.
 * Each method receives the RTP session, the request message and the response messages object, and
 * returns nothing, so an implementation works only through these arguments.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages res);
}
