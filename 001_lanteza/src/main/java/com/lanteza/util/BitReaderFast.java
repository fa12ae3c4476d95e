package com.lanteza.util;

// the bit reader used on hot paths (Speex frame checks); reads like BitReader
public class BitReaderFast extends BitReader
{
	/**
	 * Reads only len bytes from offset. Anything beyond reads as 0.
	 */
	public BitReaderFast(byte[] data, int offset, int len)
	{
		super(data, offset, len);
	}
}
