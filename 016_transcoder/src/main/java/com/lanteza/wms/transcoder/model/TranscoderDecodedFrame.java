/*
 * Timecode, frame type and next-frame values; every field defaults to -1 except the type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
