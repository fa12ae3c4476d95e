package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	// returns the data packet rewritten for the new timecode, or null to keep it
	public ByteBuffer adjustDataTimecode(ByteBuffer packetData, int packetType, long timecode);
}
