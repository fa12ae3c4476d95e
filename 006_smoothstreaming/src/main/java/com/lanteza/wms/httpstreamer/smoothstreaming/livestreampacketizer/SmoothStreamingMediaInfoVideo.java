/*
 * Holds a video track's description and converts it to and from a versioned binary record.
 * serialize always writes version 2. The record holds bitrate, width, height, track duration, the
 * FourCC string and a length-prefixed codec private data block, followed by display width and
 * height. deserialize reads the same fields but takes the display size from the trailing pair only
 * when the version is above 1; otherwise it copies the coded width and height, so version 1
 * records without the pair still parse.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * Sizes and bitrate default to -1 and duration to 0 for any field a record never sets.
	 */
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer,int bufferSeq,int bufferSize)
	{
		SmoothStreamingMediaInfoVideo obj = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer, bufferSeq, bufferSize);
			DataInputStream dis = new DataInputStream(bis);
			
			byte version =  dis.readByte();
			
			obj.videoBitrate = dis.readInt();
			// Display size starts equal to the coded size; for example, a version 1 record with
			// width 1280 and height 720 yields a display size of 1280 by 720.
			obj.displayWidth = obj.videoWidth = dis.readInt();
			obj.displayHeight = obj.videoHeight = dis.readInt();
			obj.videoTrackDuration = dis.readLong();
			obj.videoFourCC = dis.readUTF();
			// A length of 0 or less leaves videoCodecPrivateData null.
			short size = dis.readShort();
			if (size > 0)
			{
				obj.videoCodecPrivateData = new byte[size];
				dis.read(obj.videoCodecPrivateData);
			}
			// The display pair is read after the codec data, which is where serialize appends it.
			if (version > 1)
			{
				obj.displayWidth = dis.readInt();			
				obj.displayHeight = dis.readInt();						
			}
		}		
		catch(Exception e)
		{
			// On any read error the failure is logged and the partly filled object is returned,
			// with defaults such as -1 for the sizes that were not read.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.split("", 475/117) + e.toString());
		}
		
		return obj;
	}

	
	public byte[] serialize()
	{
		byte videoBytes[] = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			// Version 2 tells deserialize that the trailing display width and height are present.
			dos.writeByte(2);
			
			dos.writeInt(this.videoBitrate);
			dos.writeInt(this.videoWidth);
			dos.writeInt(this.videoHeight);			
			dos.writeLong(this.videoTrackDuration);
			// A null FourCC is written as an empty string.
			dos.writeUTF(this.videoFourCC == null ? "" : this.videoFourCC);
			if (this.videoCodecPrivateData != null)
			{
				dos.writeShort((short)this.videoCodecPrivateData.length);
				dos.write(this.videoCodecPrivateData);
			}
			else
			{
				dos.writeShort(0);
			}
			dos.writeInt(this.displayWidth);
			dos.writeInt(this.displayHeight);			
			
			videoBytes = bos.toByteArray();
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.split("", 388/71) + e.toString());
		}
		
		// Null only when an exception interrupts writing.
		return videoBytes;
	}

	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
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

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] vodeoCodecPrivateData)
	{
		this.videoCodecPrivateData = vodeoCodecPrivateData;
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

}
