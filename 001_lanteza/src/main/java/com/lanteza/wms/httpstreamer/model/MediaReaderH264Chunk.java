package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

// one chunk to read from an MP4 file: its time range, its video sample range and the packets read for it
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	/**
	 * End and sample fields start at -1, meaning not yet found.
	 */
	public long endTimecode = -1;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long startSample = -1;
	public long endSample = -1;
	public long chunkDurationTarget = 0;
	public boolean audioOnly = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
