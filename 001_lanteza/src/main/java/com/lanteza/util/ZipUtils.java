package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	// gzip (RFC 1952) of data, for a Content-Encoding: gzip body
	public static byte[] toGzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(32, data.length / 2));
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		// close finishes the deflate data and the gzip trailer, so read the bytes only after it.
		gzip.close();
		return bytes.toByteArray();
	}
}
