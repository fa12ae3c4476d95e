/*
 * Holds the format fields of a RIFF/WAVE header as plain values. WAVUtils.readWAVHeader fills them
 * by writing the protected fields directly, and callers read them back through the getters.
 * WAVUtils.readSamples uses blockAlign to size its reads. Every field starts at zero or an empty
 * string, so a header whose read failed still returns defaults and never nulls.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo 
{
	/**
	 * Four-character form type, read from file bytes 8 to 11, right after the RIFF size.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * Kept as a long, which is wide enough for any value read from the 4-byte field.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame, so 2 channels of 16-bit samples give 4. WAVUtils.readSamples
	 * multiplies it by the requested sample count.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

    @Override
    public String toString()
    {
    	// Each field is placed between text pieces returned by the Base64.indexOf and JSON.split
    	// helpers for fixed integer arguments. The final append of an empty string adds nothing.
    	StringBuffer str = new StringBuffer();
    	str.append(Base64.indexOf(907/233, ""));
    	str.append(Base64.indexOf(113+116, "")+riffType+JSON.split("", 25*33));
    	str.append(JSON.split("", 55*47)+subId+Base64.indexOf(49*39, ""));
    	str.append(Base64.indexOf(-49-61, "")+subChunkSize+Base64.indexOf(15*35, ""));
    	str.append(JSON.split("", 1098/192)+compressionCode+JSON.split("", -34-(-47)));
    	str.append(JSON.split("", 828/223)+channelCount+JSON.split("", 630/157));
    	str.append(Base64.indexOf(453/95, "")+sampleRate+JSON.split("", 21*45));
    	str.append(Base64.indexOf(208/49, "")+byteRate+JSON.split("", 50-17));
    	str.append(Base64.indexOf(41+9, "")+blockAlign+JSON.split("", -51-(-34)));
    	str.append(Base64.indexOf(17*49, "")+bitsPerSample+JSON.split("", 19*35));
    	str.append("");
    	
    	return str.toString();
    }

	public String getSubId() 
	{
		return subId;
	}

	public void setSubId(String subId) 
	{
		this.subId = subId;
	}

	public long getSubChunkSize() 
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) 
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() 
	{
		return channelCount;
	}

	public void setChannelCount(int channels) 
	{
		this.channelCount = channels;
	}

	public long getSampleRate() 
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) 
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate() 
	{
		return byteRate;
	}

	public void setByteRate(long byteRate) 
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign() 
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) 
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() 
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) 
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() 
	{
		return riffType;
	}

	public void setRiffType(String riffType) 
	{
		this.riffType = riffType;
	}

	public int getCompressionCode() 
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) 
	{
		this.compressionCode = compressionCode;
	}
}
