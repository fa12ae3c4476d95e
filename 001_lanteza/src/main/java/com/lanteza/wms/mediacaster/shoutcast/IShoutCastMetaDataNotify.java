package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.mediacaster.IMediaCaster;

import java.util.Map;

/**
 * Listener told of the headers, metadata and audio format of a SHOUTcast stream.
 */
public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IMediaCaster mediaCaster, Map<String, String> headers);

	public void onMetaData(IMediaCaster mediaCaster, Map<String, String> metaData);

	/**
	 * The parameter order here is sampleRate, channels, samplesPerFrame. This is unlike onFrameMP3
	 * of the frame receiver, which puts samplesPerFrame before channels.
	 */
	public void onAACEncodeInfo(IMediaCaster mediaCaster, int sampleRate, int channels, int samplesPerFrame);

	public void onMP3EncodeInfo(IMediaCaster mediaCaster, int sampleRate, int channels, int samplesPerFrame);
}
