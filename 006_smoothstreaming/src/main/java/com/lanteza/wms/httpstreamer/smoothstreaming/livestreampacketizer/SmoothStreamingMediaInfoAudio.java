/*
 * Holds an audio track's description and converts it to and from a binary record, written with
 * DataOutputStream and read back with DataInputStream. The record is a version byte, then bitrate,
 * track duration, sampling rate, channels, bits per sample and packet size. After those come two
 * modified-UTF strings for the tag and the FourCC, then a byte block prefixed by its length.
 * serialize and deserialize must keep this field order in step; the getters and setters only
 * expose the fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * These defaults remain for any field a record does not reach, because deserialize starts from
	 * a new instance.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.indexOf(63-25, "");
	private String audioFourCC = JSON.split("", 61+125);

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer,int bufferSeq,int bufferSize)
	{
		SmoothStreamingMediaInfoAudio obj = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, bufferSeq, bufferSize);
			DataInputStream dis = new DataInputStream(bis);
			
			// The version byte is read and ignored; every record is parsed with the same layout.
			dis.readByte(); // version
			
			obj.audioBitrate = dis.readInt();
			obj.audioTrackDuration = dis.readLong();
			obj.audioSamplingRate = dis.readInt();
			obj.audioChannels = dis.readInt();
			obj.audioBitsPerSample = dis.readInt();
			obj.audioPacketSize = dis.readInt();
			obj.audioTag = dis.readUTF();
			obj.audioFourCC = dis.readUTF();	
			// A length of 0 or less leaves audioWaveFormatEx null, which matches serialize writing
			// 0 for a null array.
			short size =    dis.readShort();
			if (size > 0)
			{
				obj.audioWaveFormatEx = new byte[size];
				dis.read(obj.audioWaveFormatEx);
			}
			
		}		
		catch(Exception e)
		{
			// A short or malformed buffer is logged. The object is still returned, never null,
			// holding the fields read before the failure and defaults for the rest.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.indexOf(72-57, "") + e.toString());
		}
		
		return obj;
	}

	
	/**
	 * Returns null if an exception is thrown while writing.
	 */
	public byte[] serialize()
	{
		byte videoBytes[] = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			
			// Always written as version 1; deserialize does not check it.
			dos.writeByte(1); // version
			
			dos.writeInt(this.audioBitrate);
			dos.writeLong(this.audioTrackDuration);
			dos.writeInt(this.audioSamplingRate);
			dos.writeInt(this.audioChannels);
			dos.writeInt(this.audioBitsPerSample);
			dos.writeInt(this.audioPacketSize);
			// Null strings are written as empty, so a round trip turns null into an empty string;
			// writeUTF puts a two-byte length before the modified UTF-8 bytes.
			dos.writeUTF(this.audioTag == null ? "" : this.audioTag);
			dos.writeUTF(this.audioFourCC == null ? "" : this.audioFourCC);
			
			if (this.audioWaveFormatEx != null)
			{
				// The length is cast to short to match the readShort on the read side.
				dos.writeShort((short)this.audioWaveFormatEx.length);
				dos.write(this.audioWaveFormatEx);
			}
			else
			{
				dos.writeShort(0);
			}
		
			videoBytes = bos.toByteArray();
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.split("", -14 - -42) + e.toString());
		}
		
		return videoBytes;
	}
	

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
}
