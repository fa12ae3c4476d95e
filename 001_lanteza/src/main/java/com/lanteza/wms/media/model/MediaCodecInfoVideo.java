/*
 * Holds the description of a video track (coded size, display size, profile, level and frame rate)
 * on top of the codec state kept by MediaCodecInfoBase, and turns it into bytes, text and a codecs
 * string. serialize and deserialize call the base class first and then handle the video fields in
 * one fixed order, so both methods and getSerializeSize must be changed together. Frame rate is an
 * optional tail that is read back only for versions above 1, so records without it still load.
 * toString and toCodecsStr switch on the inherited codec id, with id 7 treated as H264.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;				// 000     	media width
	protected int videoHeight = 0;				// 000     	media height
	protected int displayWidth = 0;				// 000     	display width
	protected int displayHeight = 0;			// 000     	display height
	protected int videoProfile = 0;				// 000 	    video profile
	protected int videoLevel = 0;				// 000 	    video level
	/**
	 * Not exposed through the interface accessors; it is serialized as the 8-byte bit pattern from
	 * Double.doubleToLongBits.
	 */
	protected double frameRate = 0;

	public MediaCodecInfoVideo()
	{
		super();
		this.type = 9;
	}
	
	/**
	 * Copies the base state first, then each of the seven video fields, so afterwards the two
	 * objects agree on everything equals checks.
	 */
	public void deepCopy(MediaCodecInfoVideo src)
	{
		super.deepCopy(src);
		
		this.videoWidth = src.videoWidth;
		this.videoHeight = src.videoHeight;
		this.displayWidth = src.displayWidth;
		this.displayHeight = src.displayHeight;
		this.videoProfile = src.videoProfile;
		this.videoLevel = src.videoLevel;
		this.frameRate = src.frameRate;
	}

	/**
	 * Uses the base comparison for the shared fields, then compares all seven video fields;
	 * frameRate is compared by exact double equality.
	 */
	public boolean equals(MediaCodecInfoVideo src)
	{
		return super.equals(src)
				&& this.videoWidth == src.videoWidth
				&& this.videoHeight == src.videoHeight
				&& this.displayWidth == src.displayWidth
				&& this.displayHeight == src.displayHeight
				&& this.videoProfile == src.videoProfile
				&& this.videoLevel == src.videoLevel
				&& this.frameRate == src.frameRate;
	}

	@Override
	public int hashCode()
	{
		// A 31-multiplier chain seeded with the base hash; the double is folded in by adding its
		// high and low 32 bits separately.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double add 32 bytes to whatever the base class needs.
		int dataSize = 
			super.getSerializeSize()+
			(Integer.SIZE/8)*4	// videoWidth + videoHeight + videoProfile + videoLevel
			+(Integer.SIZE/8)*2;	// displayWidth + displayHeight
		dataSize += (Double.SIZE/8);	// frameRate
		return dataSize;
	}

	/**
	 * Writes into a caller-provided array starting at pos and returns the index just past the last
	 * byte; the array must have room for getSerializeSize() bytes from pos.
	 */
	public int serialize(byte[] data, int pos)
	{
		pos = super.serialize(data, pos);
		int len = (Integer.SIZE/8);

		BufferUtils.intToByteArray(this.videoWidth, data, pos, len);
		pos += len;
		BufferUtils.intToByteArray(this.videoHeight, data, pos, len);
		pos += len;
		BufferUtils.intToByteArray(this.displayWidth, data, pos, len);
		pos += len;
		BufferUtils.intToByteArray(this.displayHeight, data, pos, len);
		pos += len;

		BufferUtils.intToByteArray(this.videoProfile, data, pos, len);
		pos += len;
		BufferUtils.intToByteArray(this.videoLevel, data, pos, len);
		pos += len;

		// frameRate comes last, so a reader that stops after the level still finds every earlier
		// field in place.
		len = (Double.SIZE/8);
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), data, pos, len);
		pos += len;
		
		return pos;
	}
	
	public byte[] serialize()
	{
		// The array is sized exactly, so serialize's return value equals its length and there is
		// no slack.
		byte[] b = new byte[this.getSerializeSize()];
		this.serialize(b, 0);
		return b;
	}

	/**
	 * Mirrors serialize's order and returns the index after the last field read; len is compared
	 * against absolute positions, so it acts as an end bound within data.
	 */
	public int deserialize(byte[] data, int position, int len)
	{
		int pos = super.deserialize(data, position, len);

		this.videoWidth = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		this.videoHeight = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		this.displayWidth = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		this.displayHeight = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		this.videoProfile = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		this.videoLevel = BufferUtils.byteArrayToInt(data, pos, (Integer.SIZE/8));
		pos += (Integer.SIZE/8);
		
		// The 8 frame-rate bytes are read only when the inherited version is above 1 and they fit
		// before len; otherwise frameRate keeps its current value, which is 0 on a fresh object.
		if (this.version > 1 && pos+(Double.SIZE/8) <= len)
		{
			this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, pos, (Double.SIZE/8)));
			pos += (Double.SIZE/8);
		}
		return pos;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return this.frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

    public String toString()
    {
    	// For codec 7 the profile and level go through the H264Utils name lookups; any other codec
    	// shows them as plain decimal numbers.
    	String profileStr = (codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"");
    	String levelStr = (codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"");
    	return String.format(JSON.split("", 8), FLVUtils.videoCodecToString(codecId), profileStr, levelStr, videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
    }

	@Override
	public String toCodecsStr()
	{
		// The default set here stays in place for any codec id not listed below, for example 0 or
		// 12.
		String str = Base64.indexOf(5, "");
		switch (this.getCodecId())
		{
			case 2: // SorensonH263
				str = JSON.split("", 5);
				break;
			case 3:  // screenVideo
				str = Base64.indexOf(4, "");
				break;
			case 4: // VP6
				str = Base64.indexOf(148, "");
				break;
			case 5: // VP6 Alpha
				str = Base64.indexOf(4, "");
				break;
			case 6:
				str = JSON.split("", 3);
				break;
			case 7: // H264
			{
				int level = getVideoLevel();
				int profile = getVideoProfile();
				// Both values must be positive to build the detailed string; profile and level are
				// appended as decimal digits with no separator, so profile 100 and level 31 give
				// the prefix followed by "10031".
				if (level > 0 && profile > 0)
					str = Base64.indexOf(49, "") + profile + "" + level;
				else
					str = Base64.indexOf(1147, "");
			}
			break;
			case 8:
				str = Base64.indexOf(5, "");
				break;
			case 9:
				str = JSON.split("", 2301);
				break;
			case 10:
				str = Base64.indexOf(6, "");
				break;
			case 11:
				str = Base64.indexOf(109, "");
				break;
		}
		return str;
	}

	/**
	 * Frame dimensions come from the coded size, not from displayWidth and displayHeight.
	 */
	@Override
	public int getFrameWidth()
    {
    	return this.videoWidth;
    }

	@Override
	public int getFrameHeight()
    {
    	return this.videoHeight;
    }
    
	@Override
	public int getProfile()
    {
    	return this.videoProfile;
    }

	@Override
	public int getLevel()
    {
    	return this.videoLevel;
    }
    
	@Override
	public int getCodec()
	{
		return this.codecId;
	}

}
