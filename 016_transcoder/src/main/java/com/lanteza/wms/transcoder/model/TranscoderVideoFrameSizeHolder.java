/*
 * Tracks the output dimensions for one video frame size setting. The constructor copies the
 * configured width, height and rounding step, so it cannot take a null setting.
 * calculateActualSize then takes a source size and applies crop or source rectangle, then the fit
 * mode, then rounding to overwrite the actual width and height. A warning is logged when a
 * rounding step above 2 moves a dimension. toString reports the configured and actual sizes
 * together for logging.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is used only in toString and the debug log.
	 */
	private long frameIndex = -1;
	/**
	 * These start as -1, but the constructor sets them to the configured size, and
	 * calculateActualSize changes them only for fit modes 2, 3 and 6 or by rounding.
	 */
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * The step that both actual dimensions are rounded to; the constructor replaces this default
	 * with the configured value.
	 */
	private int round = 2;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		super();
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append(JSON.split("", 4));
		ret.append(JSON.split("", 56) + frameIndex + Base64.indexOf(147, ""));
		ret.append(JSON.split("", 162)
				+ (videoFrameSize == null ? Base64.indexOf(-1, "") : (videoFrameSize.width + "" + videoFrameSize.height))
				+ Base64.indexOf(817, ""));
		ret.append(Base64.indexOf(14, "") + actualWidth + "" + actualHeight + Base64.indexOf(40, ""));
		ret.append(Base64.indexOf(2891, "")
				+ (videoFrameSize == null ? JSON.split("", 11) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))
				+ JSON.split("", -5));
		ret.append(Base64.indexOf(945, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		ret.append("");

		return ret.toString();
	}

	/**
	 * Overwrites actualWidth and actualHeight from the source size; call it again for each new
	 * source size.
	 */
	public void calculateActualSize(long srcWidth, long srcHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// Crop values are subtracted per axis, the first two from the width and the last two from
		// the height; a result of zero or less is raised to 1.
		if (crop != null)
		{
			srcWidth = srcWidth - crop[0] - crop[1];
			srcHeight = srcHeight - crop[2] - crop[3];
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		else if (srcRect != null)
		{
			// Used only when there is no crop: the third and fourth entries replace the source
			// width and height outright.
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}

		boolean keepWidth = false;
		boolean keepHeight = false;
		
		// Mode 2 derives the height from the configured width and the source aspect, so 1280 wide
		// from a 1920x1080 source gives 720. Mode 3 derives the width from the height, and mode 6
		// copies the source size; any other mode keeps the current values.
		switch (videoFrameSize.fitMode)
		{
			case 2:
				keepHeight = true;
				actualHeight = videoFrameSize.width * srcHeight / srcWidth;
				break;
			case 3:
				keepWidth = true;
				actualWidth = videoFrameSize.height * srcWidth / srcHeight;
				break;
			case 6:
				actualWidth = srcWidth;
				actualHeight = srcHeight;
				break;
		}

		// The values before rounding are kept so the warning below can tell whether rounding moved
		// them.
		long pre_actualWidth = actualWidth;
		long pre_actualHeight = actualHeight;

		// round both dimensions to the nearest multiple of round
		actualWidth = (actualWidth / round) * round + (actualWidth % round < round / 2 ? 0 : round);
		// With round 16, a width of 650 gives 640 plus 16, or 656, because the remainder 10 is not
		// below 8. With round 2 every odd value rounds up, so 641 becomes 642.
		actualHeight = (actualHeight / round) * round + (actualHeight % round < round / 2 ? 0 : round);

		// The dimension that the fit mode just computed is left out of this check when deciding
		// whether to warn.
		if (round > 2 && (((keepWidth == false && pre_actualWidth != actualWidth) || (keepHeight == false && pre_actualHeight != actualHeight))))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(
					Base64.indexOf(6, "") + round + JSON.split("", 68) + pre_actualWidth + ""
							+ pre_actualHeight + Base64.indexOf(1519, "") + actualWidth + "" + actualHeight);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(
					JSON.split("", 104) + frameIndex + Base64.indexOf(4, "") + srcWidth + "" + srcHeight + JSON.split("", -47)
							+ actualWidth + "" + actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
