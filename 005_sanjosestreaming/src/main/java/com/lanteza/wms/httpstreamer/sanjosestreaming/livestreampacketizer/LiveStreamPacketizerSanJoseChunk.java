/*
 * Collects the output of one media chunk as an ordered list of byte blocks with a running byte
 * total. It also records the chunk's start timecode, duration, encryption settings, frame
 * counters, codec info and metadata. Header blocks can be added in front of the data and footer
 * blocks after it. addMDATHeader inserts an 8-byte header whose length field comes from the size
 * at the moment it is called.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{	
	private int chunkIndex;
	/**
	 * Blocks are kept in output order, and size is the sum of their lengths.
	 */
	private List<LiveStreamingSanJoseBlock> blocks = new ArrayList<LiveStreamingSanJoseBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays at -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio	codecInfoAudio = null;
	private MediaCodecInfoVideo	codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] bytes, int off, int len)
	{
		blocks.add(new LiveStreamingSanJoseBlock(bytes, off, len));
		size += len;
	}

	/**
	 * Puts a block at the given list position, for example index 0 to put a header in front of
	 * data that is already present.
	 */
	public void insertBlock(int index, byte[] bytes, int off, int len)
	{
		blocks.add(index, new LiveStreamingSanJoseBlock(bytes, off, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Overwrites the total without looking at the blocks, so the total may no longer match them.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTime)
	{
		this.startTimecode = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blocks;
	}
	
	/**
	 * Replaces the list without recomputing size.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blocks)
	{
		this.blocks = blocks;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public int getBlockCount() {
		return blocks.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Accumulates separately from size, which also counts header and footer bytes.
	 */
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Builds an 11-byte header: 1 type byte, a 3-byte big-endian length, and the low 3 timestamp
	 * bytes followed by the top byte. Three zero bytes close it. For example, timestamp 0x01020304
	 * is written as 02 03 04 01.
	 */
	public void addRTMPHeader(int type, int dataLen, long timestamp)
	{
		int pos = 0;
		byte[] data = new byte[11];
		
		data[pos+0] = (byte)type; 		pos++;
		data[pos+0] = (byte)(0xff & (dataLen >> 16)); 	
		data[pos+1] = (byte)(0xff & (dataLen >> 8)); 	
		data[pos+2] = (byte)(0xff & dataLen);  		
		pos+=3;
		
		data[pos+0] = (byte)(0xff & (timestamp >> 16)); 	
		data[pos+1] = (byte)(0xff & (timestamp >> 8)); 	
		data[pos+2] = (byte)(0xff & timestamp);  		
		data[pos+3] = (byte)(0xff & (timestamp >> 24));	
		pos+=4;
		
		data[pos+0] = 0;
		data[pos+1] = 0;
		data[pos+2] = 0;
		pos+=3;
		
		addBlock(data, 0, data.length);
	}
	
	public void addRTMPFooter(int totalDataLen)
	{
		int pos = 0;
		byte[] data = new byte[4];

		// The 4-byte big-endian footer value counts the 11 header bytes as well, so a data length
		// of 100 is written as 111 (00 00 00 6F).
		totalDataLen += 11;
		
		data[pos+0] = (byte)(0xff & (totalDataLen >> 24));
		data[pos+1] = (byte)(0xff & (totalDataLen >> 16));
		data[pos+2] = (byte)(0xff & (totalDataLen >> 8));
		data[pos+3] = (byte)(0xff & totalDataLen);
		
		addBlock(data, 0, data.length);
	}

	public void addMDATHeader()
	{
		byte[] bytes = new byte[8];
		// Must come after all other blocks, because it uses the current size. The stored length
		// includes this header's own 8 bytes: a size of 1000 stores 1008, and insertBlock then
		// raises size to 1008.
		BufferUtils.intToByteArray(size+8, bytes, 0, 4);			// chunk size
		// The 4 bytes of a fixed tag string fill the second half of the header.
		System.arraycopy(Base64.indexOf(898/170,"").getBytes(), 0, bytes, 4, 4);
		
		insertBlock(0, bytes, 0, bytes.length);
	}

	/**
	 * @return the codecInfoAudio
	 */
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * @param codecInfoAudio the codecInfoAudio to set
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	/**
	 * @return the codecInfoVideo
	 */
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	/**
	 * @param codecInfoVideo the codecInfoVideo to set
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	/**
	 * @return the metaDataHolder
	 */
	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	/**
	 * @param metaDataHolder the metaDataHolder to set
	 */
	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}

}
