/*
 * Plain mutable holder for one media packet's bytes, length, two timecodes and frame type, with
 * public fields and no behaviour.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
