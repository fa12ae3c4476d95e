/*
 * Declares a writer that builds one chunk at a time. startChunk takes the stream mode, the codecs
 * and their info, and two start timecodes; addToChunk takes packet holders; endChunk takes a stop
 * timecode. The isPacketize flags report which content kinds the writer accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, long startTimecode, long startTimecode90);
	public void addToChunk(CupertinoPacketHolder holder);
	public void endChunk(long stopTimecode);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
