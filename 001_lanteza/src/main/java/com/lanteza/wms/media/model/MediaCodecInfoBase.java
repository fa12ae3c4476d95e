/*
 * Holds a codec's media type, codec ID and optional configuration bytes, with equality, hashing,
 * copying and a compact binary form that subclasses extend. The record is a 1-byte format version,
 * a 4-byte type, a 4-byte codec ID, a 3-byte config length and then the config bytes. serialize
 * returns the end offset so a subclass can write its own fields there, and deserialize mirrors
 * this layout.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Set only by deserialize from the record's first byte; it takes no part in equals, hashCode
	 * or deepCopy.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	public void deepCopy(MediaCodecInfoBase mediaCodecInfoBase)
	{
		this.type = mediaCodecInfoBase.type;
		this.codecId = mediaCodecInfoBase.codecId;
		// The config is copied into a new array, so later changes to either object's bytes do not
		// affect the other.
		this.codecConfig = null;
		if (mediaCodecInfoBase.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfoBase.codecConfig.length];
			System.arraycopy(mediaCodecInfoBase.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase mediaCodecInfoBase)
	{
		if (mediaCodecInfoBase == null)
			return false;
		
		// Arrays.equals treats two null configs as equal.
		return this.type == mediaCodecInfoBase.type
				&& this.codecId == mediaCodecInfoBase.codecId
				&& Arrays.equals(this.codecConfig, mediaCodecInfoBase.codecConfig);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + this.type;
		result = prime * result + this.codecId;
		result = prime * result + Arrays.hashCode(this.codecConfig);
		return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
	
	// 8: audio media type
	public boolean isAudio()
	{
		return this.type == 8;
	}
	
	// 9: video media type
	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// 1 version byte, 4 for type, 4 for codec ID and 3 for the config length make 12 bytes,
		// plus the config.
		int size=1+4+4+3;
		if(codecConfig != null)
			size+=codecConfig.length;
		
		return size;
	}

	public int serialize(byte[] buff, int offset)
	{
		int bw = offset;
		// serialization format version
		byte codecByte = 2;
		buff[bw] = codecByte;bw++;
		BufferUtils.intToByteArray(this.type, buff, bw, 4);bw+=4;
		BufferUtils.intToByteArray(this.codecId, buff, bw, 4);bw+=4;
		if(this.codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, buff, bw, 3);bw+=3;
			System.arraycopy(this.codecConfig, 0, buff, bw, this.codecConfig.length);
			bw+=this.codecConfig.length;
		}
		else
		{
			// A null config is written as length 0.
			BufferUtils.intToByteArray(0, buff, bw, 3);bw+=3;
		}

		return bw;
	}

	public int deserialize(byte[] buff, int offset, int len)
	{
		int br = offset;
		this.version = (int)buff[br];br++;
		this.type = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		this.codecId = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		
		int codecConfigSize = BufferUtils.byteArrayToInt(buff, br, 3);br+=3;
		// A zero length leaves codecConfig as it was rather than setting it to null.
		if(codecConfigSize>0)
		{
			this.codecConfig = new byte[codecConfigSize];
			System.arraycopy(buff, br, this.codecConfig, 0, codecConfigSize);
			br+=this.codecConfig.length;
		}
		
		return br;
	}

	public String toCodecsStr()
	{
		return Base64.indexOf(114 + 61, "");
	}
	
}
