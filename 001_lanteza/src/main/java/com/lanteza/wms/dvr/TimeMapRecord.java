/*
 * Holds one anchor linking a DVR time to a packet time and a UTC time, and converts other packet
 * or UTC times to DVR time by a constant offset from that anchor. It writes or reads itself as a
 * 28-byte fixed part followed by the name bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * One mapping of DVR time to packet time and UTC time (all in milliseconds), with an optional name.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Example: with dvrTime 0 and packetTimecode 1000, packet time 3500 maps to 2500; times before
	 * the anchor give values below dvrTime.
	 */
	public long packetToDvr(long packetTime)
	{
		return dvrTime + (packetTime - packetTimecode);
	}

	public long utcToDvr(long utcTime)
	{
		return dvrTime + (utcTime - utcTimecode);
	}

	/**
	 * Three 8-byte times plus a 4-byte name length make 28; a name "ab" adds 2 UTF-8 bytes, for
	 * 30.
	 */
	public int getSerializeSize()
	{
		int size = 8 + 8 + 8 + 4;
		if (name != null)
			size += nameBytes().length;
		return size;
	}

	private final byte[] nameBytes()
	{
		try
		{
			return name.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			return name.getBytes();
		}
	}

	public int serialize(byte[] data, int offset)
	{
		int pos = offset;
		BufferUtils.longToByteArray(dvrTime, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(packetTimecode, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(utcTimecode, data, pos, 8);
		pos += 8;
		// A null name is written as length 0 with no bytes. data must hold getSerializeSize bytes
		// from offset.
		byte[] nb = name == null ? new byte[0] : nameBytes();
		BufferUtils.intToByteArray(nb.length, data, pos, 4);
		pos += 4;
		System.arraycopy(nb, 0, data, pos, nb.length);
		pos += nb.length;
		return pos - offset;
	}

	public int deserialize(byte[] data, int offset, int len)
	{
		int pos = offset;
		dvrTime = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		name = null;
		// data must hold 24 bytes from offset. The name is read only when its length field and
		// bytes both fit in len and the length is positive; otherwise name stays null and the
		// return is 24 or 28.
		if (pos + 4 <= offset + len)
		{
			int nlen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (nlen > 0 && pos + nlen <= offset + len)
			{
				try
				{
					name = new String(data, pos, nlen, "UTF-8");
				}
				catch (Exception e)
				{
					name = new String(data, pos, nlen);
				}
				pos += nlen;
			}
		}
		return pos - offset;
	}

	@Override
	public String toString()
	{
		return "{TimeMapRecord: dvrTime:" + dvrTime + " packetTimecode:" + packetTimecode + " utcTimecode:" + utcTimecode + (name == null ? "" : " name:" + name) + "}";
	}
}
