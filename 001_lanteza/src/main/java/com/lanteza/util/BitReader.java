package com.lanteza.util;

// reads bit fields most significant bit first from a byte array; bits past the end read as 0
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int offset = 0;
	protected int totalBits = 0;
	protected int pos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int offset)
	{
		this(data, offset, data.length - offset);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.offset = offset;
		this.totalBits = len * 8;
	}

	// reads an unsigned field of up to 32 bits
	public int getInt(int bits)
	{
		int ret = 0;
		while (bits > 0)
		{
			int byteIdx = pos >> 3;
			int avail = 8 - (pos & 7);
			int take = Math.min(avail, bits);
			// Bytes at or past len read as 0, so reading past the end never throws.
			int b = (byteIdx < (totalBits >> 3)) ? (data[offset + byteIdx] & 0xff) : 0;
			// For example, at pos 5 a 6-bit read takes the last 3 bits of one byte, then the top 3
			// bits of the next.
			ret = (ret << take) | ((b >>> (avail - take)) & ((1 << take) - 1));
			pos += take;
			bits -= take;
		}
		return ret;
	}

	public int peekInt(int bits)
	{
		int save = pos;
		int ret = getInt(bits);
		pos = save;
		return ret;
	}

	// reads a two's complement field
	public int getIntSigned(int bits)
	{
		int ret = getInt(bits);
		// Sign-extends the field, so 4 bits 1111 give -1. A 32-bit read already carries its sign.
		if (bits > 0 && bits < 32 && (ret & (1 << (bits - 1))) != 0)
			ret -= (1 << bits);
		return ret;
	}

	public int getBit()
	{
		return getInt(1);
	}

	// unsigned exp-Golomb code ue(v) (H.264 9.1): leading zeros n, then n bits: 2^n - 1 + bits
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getInt(1) == 0)
		{
			// Past the end every bit reads 0, so this limit returns -1 instead of looping forever.
			if (++leadingZeros > 31 || remaining() < 0)
				return -1;
		}
		if (leadingZeros == 0)
			return 0;
		// Computed in long so that 2^31 does not overflow. For example, 00101 has two zeros and
		// then bits 01, giving 3 + 1 = 4.
		return (int) ((1L << leadingZeros) - 1 + (getInt(leadingZeros) & 0xffffffffL));
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	// bits left to read (negative once skipped past the end)
	public int remaining()
	{
		return totalBits - pos;
	}

	// bits read so far
	public int count()
	{
		return pos;
	}
}
