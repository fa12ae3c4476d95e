package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	// ID3v2 sync-safe integers carry 7 bits per byte, the high bit of each byte is zero
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		// Example: bytes 0x01 0x7f give (1 << 7) | 0x7f = 255; a set high bit in any byte is
		// dropped.
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Inverse of the above, last byte first; bits above 7 * len are lost.
	 */
	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
