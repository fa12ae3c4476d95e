/*
 * Declares a writer that builds one chunk at a time. startChunk takes the mode, the audio sample
 * rate, the video frame rate and a timecode; addToChunk takes packet holders; endChunk takes a
 * timecode; setMetaData takes a holder.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int chunkStreamMode, int audioSampleRate, int videoFrameRate, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
}
