/*
 * Contract for a codec description holding an audio or video type, a codec id and configuration
 * bytes, which can write itself into a byte buffer, read itself back, and give a codecs string.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();
	public void setType(int type);
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] buff, int offset);
	public int deserialize(byte[] buff, int offset, int len);
	public String toCodecsStr();
}
