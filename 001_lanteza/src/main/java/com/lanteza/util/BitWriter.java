package com.lanteza.util;

// writes bit fields most significant bit first into a byte array
public class BitWriter
{
	protected byte[] data = null;
	protected int pos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	// writes the low bits of value (up to 32)
	public void putInt(int bits, int value)
	{
		while (bits > 0)
		{
			int byteIdx = pos >> 3;
			int avail = 8 - (pos & 7);
			int take = Math.min(avail, bits);
			int field = (value >>> (bits - take)) & ((1 << take) - 1);
			int shift = avail - take;
			int mask = ((1 << take) - 1) << shift;
			// Only the bits of the field change, and the other bits of the byte are kept. Writing
			// past the array end throws.
			data[byteIdx] = (byte) ((data[byteIdx] & ~mask) | (field << shift));
			pos += take;
			bits -= take;
		}
	}
}
