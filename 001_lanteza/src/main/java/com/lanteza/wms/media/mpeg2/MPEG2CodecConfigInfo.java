/*
 * Value object for video parameters parsed from an MPEG-2 sequence header and its extension.
 * MPEG2Utils.decodeConfigBytes fills it field by field, and the ICodecConfigInfoVideo getters
 * expose the values. toString joins a label and value per field, then trims the tail.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo 
{
	/**
	 * Raw 4-bit aspect code. aspect_num and aspect_den are taken from a table only for codes below
	 * 5 and stay 0 otherwise; in that case display size equals frame size.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Stays 0.0 when the frame rate code has no table entry or has a zero denominator.
	 */
	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.split("", -29 - 56));
		sb.append(Base64.indexOf(885 / 225, "")+profile+JSON.split("", 99 + 36));
		sb.append(JSON.split("", 69 + 29)+level+Base64.indexOf(879 / 215, ""));
		sb.append(Base64.indexOf(-13 - -37, "")+progressive+Base64.indexOf(88 - 32, ""));
		sb.append(JSON.split("", 45 * 57)+frameWidth+""+frameHeight+JSON.split("", -42 - -12));
		sb.append(JSON.split("", -2 - -15)+displayWidth+""+displayHeight+JSON.split("", 52 - -52));
		sb.append(Base64.indexOf(59 * 45, "")+aspect_num+""+aspect_den+Base64.indexOf(-5 - 54, ""));
		sb.append(Base64.indexOf(53 * 27, "")+frameRate+JSON.split("", 51 * 23));
		// Removes the last two characters of the built string, which belong to the final appended
		// label.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}
	
	public MPEG2CodecConfigInfo()
	{
	}

	public int getFrameWidth() 
	{
		return frameWidth;
	}

	public int getFrameHeight() 
	{
		return frameHeight;
	}
	
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate() 
	{
		return frameRate;
	}

	/**
	 * Returns a fixed id whatever the parsed fields hold.
	 */
	public int getCodec()
	{
		// MPEG-2 video codec id
		return 11;
	}
}
