/*
 * Holds one sample queued for read-ahead: its file position, length, type and desc value. Once
 * H264ReadAheadRequest.run has read it, it also holds the shared buffer and the offset within it
 * where its bytes lie.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	/**
	 * File position of the sample. run skips packets whose offset is negative and leaves their
	 * buffer, offset and trigger flag unset.
	 */
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	
	/**
	 * Position of this sample's bytes inside buffer. Several packets share one buffer array, so
	 * offset and size together mark the sample's bytes.
	 */
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{		
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * This is a shallow copy: the clone shares the same buffer array. getReadAheadPacket can
	 * therefore give the copy its own converted bytes without changing the stored packet.
	 */
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket rapkt = new H264ReadAheadPacket();
		rapkt.type = this.type;
		rapkt.sample = this.sample;
		rapkt.foffset = this.foffset;
		rapkt.size = this.size;
		rapkt.desc = this.desc;
		rapkt.boffset = this.boffset;
		rapkt.isAfterTrigger = this.isAfterTrigger;
		rapkt.buffer = this.buffer;
		return rapkt;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}
	
	@Override
	public String toString()
    {
    	return String.format(JSON.split("", 64 + 98), sample, type, size, foffset, boffset, desc, isAfterTrigger);
    }

}
