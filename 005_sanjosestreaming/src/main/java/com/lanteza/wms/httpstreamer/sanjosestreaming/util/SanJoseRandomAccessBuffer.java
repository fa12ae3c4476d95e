package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.BufferUtils;

// a growing byte buffer for building F4F boxes: writeAtomSize(pos) fills in the 4-byte size of the box begun at pos
public class SanJoseRandomAccessBuffer extends ByteArrayOutputStream
{
	public SanJoseRandomAccessBuffer(int size)
	{
		// Capacity is at least 16 bytes.
		super(Math.max(size, 16));
	}

	public long getFilePointer()
	{
		return count;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void writeAtomSize(long pos)
	{
		// The size runs from pos to the end written so far, size field included: a box begun at
		// 100 with count 140 gives 40.
		BufferUtils.intToByteArray((int)(count - pos), buf, (int)pos, 4);
	}

	public byte[] toArray()
	{
		return toByteArray();
	}
}
