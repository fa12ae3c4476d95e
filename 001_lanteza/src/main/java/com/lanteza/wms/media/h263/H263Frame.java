package com.lanteza.wms.media.h263;

import com.lanteza.util.FLVUtils;

public class H263Frame
{
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int width = 0;
	public int height = 0;
	public int pictureCodingType = 0;
	// FLV frame type: 1 key frame (intra picture), 2 inter frame
	public int frameType = FLVUtils.FLV_PFRAME;

	public String toString()
	{
		return "{H263Frame: tr:" + temporalReference + " format:" + sourceFormat + " size:" + width + "x" + height + " frameType:" + frameType + "}";
	}
}
