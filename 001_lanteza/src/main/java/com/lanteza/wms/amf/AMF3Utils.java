package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 primitive coding: U29 variable length integers and strings with the string reference table.
 */
public class AMF3Utils
{
	/**
	 * The range of a signed 29-bit integer: -2^28 to 2^28 - 1.
	 */
	public static final int INT_MIN = -0x10000000;
	public static final int INT_MAX = 0x0FFFFFFF;

	/**
	 * Reads an unsigned 29 bit integer (1 to 4 bytes).
	 */
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		// Each of the first three bytes gives 7 bits while its high bit is set. A fourth byte
		// gives all 8, so 0x81 0x00 is 128.
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		return (value << 8) | (buffer.get() & 0xFF);
	}

	/**
	 * Reads a signed 29 bit integer (AMF3 integer type).
	 */
	public static int deserializeSignedInt(ByteBuffer buffer)
	{
		int value = deserializeInt(buffer);
		// Bit 28 is the sign, so 0x1FFFFFFF gives -1.
		if ((value & 0x10000000) != 0)
			value -= 0x20000000;
		return value;
	}

	/**
	 * Writes the low 29 bits of value as U29.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Negative values keep their two's complement low bits, so -1 is written as FF FF FF FF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	/**
	 * Header 1 means an inline string (low bit set) of length 0.
	 */
	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	/**
	 * Reads an AMF3 string (no marker), resolving string references.
	 */
	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(buffer);
		// A clear low bit means the rest is the index of an earlier string.
		if ((header & 0x01) == 0)
			return context.getString(header >> 1);
		int len = header >> 1;
		// The empty string is never added to the reference table.
		if (len == 0)
			return "";
		String str = readUTF8(buffer, len);
		context.addString(str);
		return str;
	}

	/**
	 * Reads the bytes of a length-prefixed AMF3 value kept in the object table (XML, ByteArray).
	 */
	public static byte[] deserializeBytes(ByteBuffer buffer, int header)
	{
		// The length is the header without its inline flag bit.
		byte[] b = new byte[header >> 1];
		buffer.get(b);
		return b;
	}

	public static String readUTF8(ByteBuffer buffer, int len)
	{
		byte[] b = new byte[len];
		buffer.get(b);
		try
		{
			return new String(b, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
