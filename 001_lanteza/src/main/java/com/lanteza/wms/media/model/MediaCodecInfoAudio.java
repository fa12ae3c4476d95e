/*
 * Extends the shared codec description with four audio fields: sample frequency, channel count,
 * samples per frame and object type. These are carried through equality, hashing, copying and
 * binary serialization after the base fields. The constructor marks the instance as audio.
 * serialize and deserialize append and read the four values as 4-byte integers in a fixed order
 * directly after the base record. toString renders the codec for display, and toCodecsStr picks a
 * codec string by codec ID.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	
	public MediaCodecInfoAudio()
	{
		super();
		// 8: audio media type
		this.type = 8;
	}
	
	/**
	 * The base check runs first and returns false for null, so the audio fields are never read
	 * from a null argument.
	 */
	public boolean equals(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		return super.equals(mediaCodecInfoAudio)
			&& (this.audioSampleFrequency == mediaCodecInfoAudio.audioSampleFrequency)
			&& (this.audioChannels == mediaCodecInfoAudio.audioChannels)
			&& (this.audioSamplesPerFrame == mediaCodecInfoAudio.audioSamplesPerFrame)
			&& (this.audioObjectType == mediaCodecInfoAudio.audioObjectType);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		// Folds the base hash and then each audio field in turn, so every field that equals
		// compares also feeds the hash.
		result = prime * result + super.hashCode();
		result = prime * result + this.audioSampleFrequency;
		result = prime * result + this.audioChannels;
		result = prime * result + this.audioSamplesPerFrame;
		result = prime * result + this.audioObjectType;
		return result;
	}
	
	/**
	 * version is copied neither here nor by the base deepCopy.
	 */
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		super.deepCopy(mediaCodecInfoAudio);
		this.audioSampleFrequency = mediaCodecInfoAudio.audioSampleFrequency;
		this.audioChannels = mediaCodecInfoAudio.audioChannels;
		this.audioSamplesPerFrame = mediaCodecInfoAudio.audioSamplesPerFrame;
		this.audioObjectType = mediaCodecInfoAudio.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		// Four 4-byte fields follow the base record. Example: a base record with a 10-byte config
		// is 22 bytes, so the total is 38.
		return super.getSerializeSize() + 16;
	}

	@Override
	public int serialize(byte[] buff, int offset)
	{
		// The base record is written first, and its returned offset is where the audio fields
		// start.
		int bw = super.serialize(buff, offset);
		BufferUtils.intToByteArray(this.audioSampleFrequency, buff, bw, 4);bw+=4;
		BufferUtils.intToByteArray(this.audioChannels, buff, bw, 4);bw+=4;
		BufferUtils.intToByteArray(this.audioSamplesPerFrame, buff, bw, 4);bw+=4;
		BufferUtils.intToByteArray(this.audioObjectType, buff, bw, 4);bw+=4;
		return bw;
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff,0);
		return buff;
	}

	@Override
	public int deserialize(byte[] buff, int offset, int len)
	{
		// Fields are read in the same order serialize writes them; changing one order without the
		// other shifts every value after it.
		int br = super.deserialize(buff, offset, len);
		
		this.audioSampleFrequency = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		this.audioChannels = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		this.audioSamplesPerFrame = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		this.audioObjectType = BufferUtils.byteArrayToInt(buff, br, 4);br+=4;
		return br;
	}
	
    @Override
    public String toString()
    {
    	// Arguments are passed as codec name, channels, sample frequency, samples per frame and
    	// object type; for codec IDs 10 and 2 the object type is shown through AACUtils, otherwise
    	// as a number.
    	return String.format(JSON.split("", 15 - 14),
    		FLVUtils.audioCodecToString(this.codecId),
    		this.audioChannels,
    		this.audioSampleFrequency,
    		this.audioSamplesPerFrame,
    		(this.codecId == 10 || this.codecId == 2) ? AACUtils.profileObjectTypeToString(this.audioObjectType) : this.audioObjectType+""
    	);
    }	
    
    @Override
    public String toCodecsStr()
    {
    	// Codec IDs not matched below, including 12 to 14, keep this initial string.
    	String codecStr = JSON.split("", -48 - 29);
    	
        switch (getCodecId())
        {
            case 0:
            	codecStr = JSON.split("", -17 - -12);
                break;
            case 1:
            	codecStr = JSON.split("", 41 * 3);
                break;
            case 2:
            	// For ID 2 the object type number is appended to a fixed prefix.
            	codecStr = Base64.indexOf(-36 - 18, "")+getAudioObjectType();
                break;
            case 3:
            	codecStr = Base64.indexOf(70 + 23, "");
            	break;
            case 4:
            	codecStr = Base64.indexOf(50 - 10, "");
            	break;
            case 5:
            	codecStr = JSON.split("", 59 + 104);
            	break;
            case 6:
            	codecStr = Base64.indexOf(-62 - -7, "");
            	break;
            case 7:
            	codecStr = Base64.indexOf(53 - -42, "");
            	break;
            case 8:
            	codecStr = JSON.split("", 18 - -28);
            	break;
            case 9:
            	codecStr = Base64.indexOf(1322 / 213, "");
            	break;
            case 10:
            	// ID 10 appends the object type only when it is above 0; otherwise a fixed string
            	// is used.
            	if(getAudioObjectType() > 0)
            		codecStr = Base64.indexOf(29 * 55, "")+getAudioObjectType();
            	else
            		codecStr = JSON.split("", 1 - -31);
            	break;
            case 11:
            	codecStr = JSON.split("", 70 + 50);
            	break;
            case 15:
            	// ID 15 also appends the object type number.
            	codecStr = JSON.split("", 110 / 36)+getAudioObjectType();
            	break;
            default:
            	break;
        }
        return codecStr;
    }    
}
