/*
 * Holds one sps byte array and a list of pps arrays; toString prints -1 for a missing sps and 0
 * for a missing pps list.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public String toString()
	{
		return "sps:" + (sps == null ? -1 : sps.length) + " pps:" + (ppss == null ? 0 : ppss.size());
	}
}
