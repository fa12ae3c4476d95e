package com.lanteza.wms.rtp.model;

// the SDP media part a packetizer gives for its track: payload type, clock rate, channels and its a= lines
public class RTPDescribeInfo
{
	/**
	 * -1 until a payload type is set; timescale defaults to a 90000 Hz clock and channels to 1.
	 */
	private int sdpTypeId = -1;
	private int timescale = 90000;
	private int channels = 1;
	/**
	 * Starts empty rather than null.
	 */
	private String sdpStr = "";

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}
}
