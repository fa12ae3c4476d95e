package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

// a packet read from an MP4 file for a chunk: the packet, its time in 90 kHz units, its codec,
// the header bytes before the sample data, and the sample and sample description it came from
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	/**
	 * Example: 1000 ms of packet time is 90000 here, at the 90 kHz rate.
	 */
	private long timecodeAlt = 0;
	private int codec = -1;
	private int dataOffset = 0;
	private long sample = -1;
	private long sampleDescId = -1;
	private boolean mediaSample = true;

	/**
	 * Packet without a sample position; mediaSample false marks one that carries no media sample.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean mediaSample)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.mediaSample = mediaSample;
	}

	/**
	 * A media sample packet; the sample index and description id tie it to its place in the file.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDescId)
	{
		this(packet, timecodeAlt, codec, dataOffset, true);
		this.sample = sample;
		this.sampleDescId = sampleDescId;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	// 8 audio, 9 video, 18 data
	public int getPacketType()
	{
		// -1 when there is no packet.
		return packet == null ? -1 : packet.getType();
	}

	// the packet time in milliseconds
	public long getTimecode()
	{
		// 0 when there is no packet.
		return packet == null ? 0 : packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDescId()
	{
		return sampleDescId;
	}

	public boolean isMediaSample()
	{
		return mediaSample;
	}
}
