/*
 * Writes EBML elements into a WebMWriterOutputStream. IDs are written as their significant bytes,
 * sizes as variable-length integers, and values as big-endian payloads. For a master element whose
 * size is not known in advance, pushGroupStart reserves an 8-byte size field and returns its
 * offset; popGroupStart later patches that field with the number of bytes written since. Calls
 * must pair up with their own item on the same stream. generateUUID takes its bytes from a single
 * SecureRandom shared by every caller.
 */
package com.lanteza.wms.mediawriter.webm.util;

import java.io.IOException;
import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

public class WebMWriterUtils
{
	private static final int GROUP_SIZE_LENGTH = 8;
	private static final SecureRandom random = new SecureRandom();

	// element IDs carry their own length marker: write their significant bytes as they are
	private static void writeId(WebMWriterOutputStream out, long id)
	{
		// Uses the fewest bytes that hold the ID; e.g. 0x1654AE6B takes 4 bytes, and 0 is written
		// as a single 0x00.
		int len = 1;
		while (len < 8 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >>> (8 * i)) & 0xff));
	}

	private static byte[] sizeBytes(long size, int len)
	{
		byte[] ret = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			ret[i] = (byte)(size & 0xff);
			size >>>= 8;
		}
		// Sets the length marker; e.g. sizeBytes(5, 8) gives 01 00 00 00 00 00 00 05.
		ret[0] |= (byte)(0x80 >> (len - 1));
		return ret;
	}

	private static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// Picks the smallest length whose all-ones value stays above size, since all ones reads
		// back as unknown; e.g. 126 becomes FE, but 127 becomes 40 7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		out.write(sizeBytes(size, len), 0, len);
	}

	private static void writeElement(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	private static byte[] unsignedBytes(long value)
	{
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		byte[] ret = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			ret[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		return ret;
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, out.getCount());
		out.write(new byte[GROUP_SIZE_LENGTH], 0, GROUP_SIZE_LENGTH);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		// Counts only the bytes after the size field; e.g. a sizeIndex of 4 with count 20 gives 20
		// - 4 - 8 = 8.
		long size = out.getCount() - item.sizeIndex - GROUP_SIZE_LENGTH;
		out.overwrite(item.sizeIndex, sizeBytes(size, GROUP_SIZE_LENGTH));
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		out.write(sizeBytes(size, GROUP_SIZE_LENGTH), 0, GROUP_SIZE_LENGTH);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The mask treats the int as unsigned, so -1 is written as the 4 bytes FF FF FF FF.
		writeElement(out, id, unsignedBytes(value & 0xffffffffL));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		writeElement(out, id, unsignedBytes(value));
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			data[i] = (byte)(bits & 0xff);
			bits >>>= 8;
		}
		writeElement(out, id, data);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value) throws IOException
	{
		writeElement(out, id, value.getBytes("UTF-8"));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value)
	{
		writeElement(out, id, value);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		// Setting the low bit of the first byte means that byte is never zero.
		ret[0] |= 0x01;
		return ret;
	}
}
