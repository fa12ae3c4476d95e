/*
 * Collects the output of one HLS chunk while it is built. Each addBlock appends a byte run and
 * grows size, and the chunker adds payload totals, frame counts, the first audio and video
 * timecodes and codec info as it writes packets. The encryption fields hold the method, URL, IV,
 * key format values and header for this chunk's encryption. They are only stored and returned
 * here, and all start as 0 or null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// one HLS media chunk (a TS segment or a packed audio segment): its bytes as a list of blocks and what it holds
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex;
	/**
	 * Ordered byte runs that make up the chunk; read in list order, their concatenation is the
	 * chunk.
	 */
	private List<LiveStreamingCupertinoBlock> blocks = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Sum of the lens of all blocks. addBlock adds each len and setBlockList recomputes the sum,
	 * so blocks added straight into the list from getBlockList are not counted.
	 */
	private int size = 0;
	/**
	 * Sum of the media payload lengths passed to incDataSize. It is kept apart from size, which
	 * also counts the header and ID3 blocks the chunker adds without calling incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * -1 until set; the chunker treats a negative start as 0.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	/**
	 * -1 means no timecode has been seen yet for that track.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private boolean cacheable = false;
	/**
	 * Default 1, so a chunk whose mode is never set is treated as TS.
	 */
	private int streamMode = 1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private boolean newCodecInfo = false;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * The block keeps the array as given, not a copy, so the caller must not overwrite that range
	 * afterwards. Example: adds of 188, 188 and 376 bytes give a size of 752.
	 */
	public void addBlock(byte[] bytes, int off, int len)
	{
		blocks.add(new LiveStreamingCupertinoBlock(bytes, off, len));
		size += len;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}

	// replaces the blocks (e.g. with their encrypted form); the size follows the new blocks
	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		// The list is kept as given, not copied. Example: blocks of 16 and 4096 bytes give a size
		// of 4112, while dataSize and the counters keep their values.
		this.blocks = blocks;
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blocks)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blocks.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Keeps only the first timecode: once the stored value is zero or more, later calls do
	 * nothing. A negative timecode is stored but still reads as unset, so the next call replaces
	 * it.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	// 1 TS, 2 MP3, 3 AAC, 4 AC-3 (LiveStreamPacketizerCupertino.STREAMMODE_*)
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Counts calls, not frames. The chunker calls it once per audio group block, so nine frames in
	 * groups of three give 3.
	 */
	public void incAudioCount()
	{
		audioCount++;
	}

	/**
	 * The chunker calls this once for each video frame that produced TS bytes; key frames also
	 * raise videoKeyCount.
	 */
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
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

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	// the codec info differs from the one of the chunk before (the playlist marks a discontinuity)
	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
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

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}
}
