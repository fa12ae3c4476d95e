package com.lanteza.util;

// extends a counter of the given bit width (RTP timestamp: 32, MPEG-TS PTS/DTS: 33) into a long that keeps counting across wraps
public class RolloverLong
{
	protected long mask = 0;
	protected long value = 0;
	protected boolean isSet = false;

	public RolloverLong(int bits)
	{
		// 32 bits gives mask 0xffffffff. 64 or more bits keeps every bit.
		this.mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
	}

	public void set(long lowValue)
	{
		lowValue &= mask;
		long high = value & ~mask;
		if (isSet)
		{
			long last = value & mask;
			// With 32 bits, last 0xfffffff0 followed by 0x10 is a wrap and adds 2^32. A forward
			// jump of more than half the range steps back one wrap.
			long half = (mask >>> 1) + 1;
			if (lowValue < last && (last - lowValue) >= half)
				high += mask + 1;
			else if (lowValue > last && (lowValue - last) > half && high != 0)
				high -= mask + 1;
		}
		value = high | lowValue;
		isSet = true;
	}

	/**
	 * Sets all 64 bits, with no masking.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}

	public long get()
	{
		return value;
	}
}
