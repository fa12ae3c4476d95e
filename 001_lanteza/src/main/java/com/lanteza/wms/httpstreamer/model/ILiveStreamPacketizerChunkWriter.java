/*
 * Declares a writer that builds chunks from live packets. startChunk opens a chunk with a stream
 * mode, codecs and a timecode, addToChunk adds packet holders, and endChunk closes it at a
 * timecode. The remaining methods take codec info and say which media and codecs it accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public void endChunk(long timecode);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int codec);
	public boolean isValidVideoCodec(int codec);
}
