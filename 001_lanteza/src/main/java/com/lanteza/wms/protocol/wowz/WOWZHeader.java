package com.lanteza.wms.protocol.wowz;

/**
 * Header of one message on a WOWZ (server to server) connection. Unlike RTMP a message is never split
 * into chunks: the header carries every field and is followed by the whole body.
 *
 * Layout (big endian): flags(1) cid(2, or 4 with FLAG_CID32) type(1) size(4) src(4) timecode(4, or 8 with FLAG_TIMECODE64).
 */
public class WOWZHeader
{
	public static final int FLAG_TIMECODEABS = 0x01;
	public static final int FLAG_TIMECODE64 = 0x02;
	public static final int FLAG_CID32 = 0x04;
	public static final int FLAG_MARKER = 0x40;
	public static final int FLAG_PROTOCOL = 0x80;
	public static final int FLAGS_RESERVED = 0x38;

	/**
	 * The marker bit is always set. updateFlags rebuilds flags from scratch, dropping any other
	 * bits.
	 */
	public int flags = FLAG_MARKER;
	public int cid = 0;
	public int type = 0;
	public int size = 0;
	public int src = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;

	/**
	 * Sets the flags from the field values, before the header is written.
	 */
	public void updateFlags()
	{
		int newFlags = FLAG_MARKER;
		if (isTimecodeAbs)
			newFlags |= FLAG_TIMECODEABS;
		// Negative timecodes or those beyond unsigned 32 bits need 8 bytes.
		if (timecode < 0 || timecode > 0xFFFFFFFFL)
			newFlags |= FLAG_TIMECODE64;
		if (cid < 0 || cid > 0xFFFF)
			newFlags |= FLAG_CID32;
		if (isProtocol)
			newFlags |= FLAG_PROTOCOL;
		flags = newFlags;
	}

	/**
	 * Header size in bytes for a header that starts with these flags.
	 */
	public static int getHeaderSize(int flags)
	{
		// The mask lets a flags byte read as a signed value work.
		flags &= 0xFF;
		// For example, flags 0x40 give 1 + 2 + 1 + 4 + 4 + 4 = 16 bytes, and with CID32 and
		// TIMECODE64 they give 22.
		return 1 + ((flags & FLAG_CID32) != 0 ? 4 : 2) + 1 + 4 + 4 + ((flags & FLAG_TIMECODE64) != 0 ? 8 : 4);
	}

	public String toString()
	{
		return "WOWZHeader[cid:" + cid + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + (isTimecodeAbs ? " abs" : " rel") + (isProtocol ? " protocol" : "") + "]";
	}
}
