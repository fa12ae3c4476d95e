/*
 * Public fields for one packet: type, timecode, and separate header and data byte ranges.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
