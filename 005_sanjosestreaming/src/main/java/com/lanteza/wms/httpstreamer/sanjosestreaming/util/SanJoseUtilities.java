package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// a string in an abst box is its bytes and a terminating zero
	public static int getABSTStringLength(String value)
	{
		// null counts as empty, giving 1; the bytes use the platform default charset.
		return (value == null ? 0 : value.getBytes().length) + 1;
	}

	// the holder's packet as one FLV tag (11-byte tag header, body, 4-byte previous tag size), as F4F fragments carry it
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;
		byte[] data = packet.getData();
		long timecode = holder.getTimecode();
		byte[] block = new byte[FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + data.length + 4];
		block[0] = (byte)holder.getType();
		BufferUtils.intToByteArray(data.length, block, 1, 3);
		// The low 24 bits go here and bits 24 to 31 go in byte 7, as in FLV's extended timestamp.
		BufferUtils.longToByteArray(timecode & 0xffffffL, block, 4, 3);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(data, 0, block, FLVUtils.FLV_CHUNKHEADER_HEADERSIZE, data.length);
		// Previous tag size is header plus body, e.g. 11 + 100 = 111.
		BufferUtils.intToByteArray(FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + data.length, block, FLVUtils.FLV_CHUNKHEADER_HEADERSIZE + data.length, 4);
		return block;
	}
}
