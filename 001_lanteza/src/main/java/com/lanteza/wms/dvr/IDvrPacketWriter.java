/*
 * Receives media for recording: reports whether audio, video and data can be recorded, and takes
 * onMetadata packets and codec info. It builds chunks through startChunk, addToChunk and endChunk,
 * with absolute and UTC timecodes given at each chunk's start and end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void sendOnMetadata(long tcOnMetadata, AMFPacket metadataPacket);
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long tcAbsolute, long tcUTC);
	public void endChunk(long tcAbsolute, long tcUTC);
	public void addToChunk(DvrPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
}
