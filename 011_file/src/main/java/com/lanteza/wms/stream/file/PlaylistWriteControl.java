package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one write pass: up to which timecode, at which chunk size,
 * and which audio and video frames are filtered out.
 */
public class PlaylistWriteControl
{
	// bit 0x01 key frames, 0x02 inter frames, 0x04 disposable inter frames
	private static final int VIDEOFILTER_ALL = 0x07;

	/**
	 * chunkSize is the only setting that reset() leaves as it is.
	 */
	private long maxTC = 0;
	private int chunkSize = 128;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	/**
	 * This restores the filters and limits for a new write pass. The chunk size is kept.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	/**
	 * True when the video frame whose FLV first byte is given passes the video filter:
	 * frame type 1 (key) is bit 0x01, 2 (inter) bit 0x02, 3 (disposable inter) bit 0x04.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// The frame type is the high nibble of the first byte. For example, 0x17 gives type 1 and
		// 0x27 gives type 2.
		int frameType = (firstByte >> 4) & 0x0F;
		// Types 0 and 4 to 15 are outside the filter bits and always pass.
		if (frameType < 1 || frameType > 3)
			return true;
		// With videoFilter 0x01 only key frames pass: 0x17 tests bit 0x01 and passes, while 0x27
		// tests bit 0x02 and is dropped.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
