package com.lanteza.wms.protocol.wowz;

/**
 * WOWZ version in an RTMP handshake block: 'W','O','W','Z' at block bytes 4..7 and the version
 * as a big endian int at bytes 8..11; a block without the mark is plain RTMP (version 0).
 */
public class WOWZUtils
{
	public static int getWOWZVersion(byte[] buf, int offset)
	{
		// Needs 12 bytes from offset: 4 before the mark, 4 for the mark and 4 for the version.
		if (buf == null || offset < 0 || buf.length < offset + 12)
			return 0;
		if (buf[offset + 4] != 'W' || buf[offset + 5] != 'O' || buf[offset + 6] != 'W' || buf[offset + 7] != 'Z')
			return 0;
		// The version is read as a signed int, so a version with the top bit set comes out
		// negative.
		return ((buf[offset + 8] & 0xFF) << 24) | ((buf[offset + 9] & 0xFF) << 16) | ((buf[offset + 10] & 0xFF) << 8) | (buf[offset + 11] & 0xFF);
	}

	/**
	 * Version the connecting side (C1 block) asks for.
	 */
	public static int getWOWZClientVersion(byte[] buf, int offset)
	{
		return getWOWZVersion(buf, offset);
	}

	/**
	 * Version the server side (S1 block) answered with.
	 */
	public static int getWOWZServerVersion(byte[] buf, int offset)
	{
		return getWOWZVersion(buf, offset);
	}
}
