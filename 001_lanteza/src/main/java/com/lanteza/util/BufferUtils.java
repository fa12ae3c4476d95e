/*
 * Converts between numbers and byte arrays in big- or little-endian order, between bytes and
 * lowercase hex, and from UTF-8 bytes to strings. The int and short variants route through the
 * long routines and narrow the result, so each direction shares one loop for every width.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class BufferUtils
{
	/**
	 * The 52 ASCII letters followed by the 10 digits.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		intToByteArray(value, buffer, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		// Masks to unsigned so that a negative int does not fill extra bytes with ones when len
		// exceeds 4; for example, -1 with len 6 gives 00 00 ff ff ff ff.
		longToByteArray(value & 0xffffffffL, buffer, offset, len, littleEndian);
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Big-endian puts the lowest byte last; for example, 0x01020304 with len 3 gives 02 03
			// 04, dropping the high byte.
			int shift = littleEndian ? (8 * i) : (8 * (len - 1 - i));
			// Java uses only the low six bits of a long shift count, so shifts of 64 or more are
			// written as 0 instead of repeating low bytes.
			buffer[offset + i] = shift < 64 ? (byte)(value >>> shift) : 0;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len);
		return ret;
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		return byteArrayToInt(buffer, 0, buffer.length);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		// Reads exactly 4 bytes starting at offset.
		return byteArrayToInt(buffer, offset, 4);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		// The cast keeps only the low 32 bits of what was read.
		return (int)byteArrayToLong(buffer, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buffer, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buffer, int offset, int len)
	{
		// Example: ff ff becomes -1, because the cast keeps 16 bits as a signed value.
		return (short)byteArrayToLong(buffer, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, buffer.length);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		return byteArrayToLong(buffer, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian walks the range from its end, so 01 02 reads as 0x0201.
			int idx = littleEndian ? (offset + len - 1 - i) : (offset + i);
			ret = (ret << 8) | (buffer[idx] & 0xff);
		}
		return ret;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer by two bytes and returns a value from 0 to 65535.
		return buffer.getShort() & 0xffff;
	}

	public static String encodeHexString(byte[] buffer)
	{
		// Null input gives null rather than an exception.
		if (buffer == null)
			return null;
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		if (buffer == null)
			return null;
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Masks after the shift because bytes are signed; for example, 0xab gives "ab".
			ret.append(HEXCHARS[(buffer[i] >> 4) & 0x0f]);
			ret.append(HEXCHARS[buffer[i] & 0x0f]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		str = str.trim();
		// An odd-length string gets a leading 0, so "abc" decodes to 0a bc.
		if ((str.length() % 2) != 0)
			str = "0" + str;
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
		{
			int hi = Character.digit(str.charAt(2 * i), 16);
			int lo = Character.digit(str.charAt(2 * i + 1), 16);
			// Any non-hex character rejects the whole string.
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not a hex string");
			ret[i] = (byte)((hi << 4) | lo);
		}
		return ret;
	}

	public static String byteArrayToString(byte[] buffer)
	{
		return byteArrayToString(buffer, 0, buffer.length);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		// Malformed UTF-8 sequences are replaced, not reported.
		return new String(buffer, offset, len, UTF8);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Returns false for a null argument or for data shorter than the prefix.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}
}
