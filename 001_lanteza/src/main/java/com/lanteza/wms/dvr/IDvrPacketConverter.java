/*
 * Builds DvrChunk objects: video, audio or data chunks from held packets at a given DVR time,
 * index and duration, and an onMetadata chunk from one AMF packet with its DVR and packet
 * timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTimecode, AMFPacket onMetadataPacket);
}
