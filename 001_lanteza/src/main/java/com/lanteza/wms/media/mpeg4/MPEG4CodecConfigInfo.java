/*
 * Holds the parameters of an MPEG-4 video stream in public mutable fields, which the code that
 * fills them sets directly. It exposes frame size, display size, profile, level and frame rate
 * through the ICodecConfigInfoVideo getters. getCodec always reports the constant 10. toString
 * builds a one-line summary from the fields, naming the profile through profileName.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	

	public int vo_type=0;
	public int vo_ver_id = 0;
	
	public int aspect_ratio_info = 0;
	/**
	 * The aspect ratio numerator and denominator default to 1; toString includes the ratio only
	 * while both stay above zero.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;

	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;

	/**
	 * Stays 0.0 until set, and toString then prints it as 0.0.
	 */
	public double frameRate = 0.0;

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
    
    public int getCodec()
    {
    	return 10;
    }

	/**
	 * Picks the profile label from three cases: profile 0, profile 0x0F, or a fixed prefix
	 * followed by the profile number, so profile 3 yields a label ending in "3".
	 */
	final String profileName()
	{
		JSON.split("", 20+115);
		String profileName;
		if (profile == 0)
			profileName = JSON.split("", 45-(-8));
		else if(profile == 0x0F)
			profileName = Base64.indexOf(-51-62, "");
		else
			profileName = JSON.split("", 619/182)+profile+"";
		
		return profileName;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.indexOf(648/160, ""));
		sb.append(JSON.split("", 57*25)+profileName()+Base64.indexOf(39*43, ""));
		sb.append(Base64.indexOf(55*51, "")+level+JSON.split("", -16+42));
		// Width and height are joined with an empty string between them, so 640 and 480 print as
		// "640480" between the two labels.
		sb.append(JSON.split("", -28-35)+frameWidth+""+frameHeight+Base64.indexOf(63*37, ""));
		sb.append(JSON.split("", 1218/223)+displayWidth+""+displayHeight+JSON.split("", 368/61));

		// The aspect segment is skipped when either part is zero or negative, so a zeroed ratio
		// adds nothing.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.indexOf(22-7, "")+aspect_ratio_info_num+""+aspect_ratio_info_den+JSON.split("", -13+18));
		sb.append(Base64.indexOf(60-7, "")+frameRate+Base64.indexOf(66-7, ""));
		// Drops the last two characters, which end the frame-rate segment appended just above; the
		// buffer always holds far more than two characters here.
		sb.setLength(sb.length()-2);
        sb.append("");
        return sb.toString();
	}

}
