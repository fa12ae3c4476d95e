package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;

	// the RFC 6184 profile-level-id: the three bytes after the SPS NAL header, as hex
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return "";
		return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
	}

	// the RFC 6184 sprop-parameter-sets: the base64 SPS and PPS NAL units, comma separated
	public String getSpropParameterSetsStr()
	{
		StringBuilder ret = new StringBuilder();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		if (ppss != null)
		{
			for(byte[] pps : ppss)
			{
				if (ret.length() > 0)
					ret.append(",");
				ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
			}
		}
		return ret.toString();
	}
}
