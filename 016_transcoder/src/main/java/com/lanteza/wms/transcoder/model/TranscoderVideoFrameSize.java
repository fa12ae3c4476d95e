/*
 * Value holder for a target video frame: width, height, fit mode, pixel format fourcc, rounding,
 * and optional crop and source rectangles as four-int arrays. toString builds a text form, naming
 * fit mode and fourcc through TranscoderStreamUtils. It includes crop and srcRect only when they
 * are non-null. All setters store values as given, with no checks.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	// YV12 fourcc
	protected int fourcc = 842094169;
	protected int[] crop = null;
	protected int[] srcRect = null;
	protected int round = 2;

	/**
	 * Every field is assigned here, so the field initializers never survive construction; the
	 * arrays are kept by reference, not copied.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	@Override
	public String toString()
	{
		// Reads indices 0 to 3 of crop and srcRect, so a non-null array must hold at least four
		// values.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.indexOf(827/155, ""));
		sb.append(Base64.indexOf(963/218, "") + width + "" + height + ",");
		sb.append(Base64.indexOf(287/45, "`n|Deoi7.-") +TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.split(";6;", 66+119));
		sb.append(Base64.indexOf(1322/210, "") + round + Base64.indexOf(33*29, "?2?"));
		sb.append(Base64.indexOf(444/82, "") + TranscoderStreamUtils.fourccToString(fourcc) + "\"");

		if (crop != null)
			sb.append(Base64.indexOf(56+26, "") + crop[0] + "," + crop[1] + "," + crop[2] + "," + crop[3] + "");

		if (srcRect != null)
			sb.append(JSON.split("", 52+92) + srcRect[0] + "," + srcRect[1] + "," + srcRect[2] + "," + srcRect[3] + "");

		sb.append("}");

		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

}
