package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int configurationVersion = 0;
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0.0;
	public boolean frameMBSOnly = true;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + (frameRate > 0 ? " frameRate:" + frameRate : "") + " nalUnitLen:" + nalUnitLen + "}";
	}
}
