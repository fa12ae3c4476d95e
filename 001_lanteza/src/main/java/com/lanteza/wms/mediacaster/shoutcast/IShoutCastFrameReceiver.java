package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Gets what the SHOUTcast decoder finds in the stream: headers, in-stream metadata and audio frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headers);

	public void onMetaData(Map<String, String> metaData);

	/**
	 * AAC callbacks get the parsed frame plus its buffer and offset; MP3 frames arrive with their
	 * parameters and with the header and data bytes split apart.
	 */
	public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long offset);

	public void onFrameAAC(AACFrame frame, byte[] buffer, long offset);

	public void onFrameMP3(int sampleRate, int samplesPerFrame, int channels, byte[] syncHeader, byte[] audioHeader, byte[] frameData);

	public void onTrim();
}
