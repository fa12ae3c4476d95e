/*
 * Value object a session description provider returns to RTPMediaCaster.connect. It carries the
 * SDP text, which connect treats as failure when null or empty, and the ports-negotiated flag that
 * connect passes to setRTSP. It also carries the single-port flag, the RTPStreamContext handed to
 * RTPUtils.decodeStreamInfo, and the basic provider's RTSP context. Every field starts null or
 * false.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

/**
 * A session description (SDP text) and how its ports are had: negotiated by RTSP or read from the SDP, one port or one per track.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}
}
