/*
 * Records one step of a live packetizer so that it can be replayed in order by its sequence
 * number. Each constructor fixes the step kind. The long constructor is a chunk start carrying the
 * codecs and the encryption settings. The (sequence, chunkId, timecode) constructor is a chunk
 * end. The one taking a CupertinoTSHolder is a block of chunk data. The single-argument one is a
 * reset. Codec info is attached afterwards through the two setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// one step of a live Cupertino packetizer (chunk start/end, chunk data, reset, codec info) kept for the live repeater
public class CupertinoRepeaterHolder
{
	/**
	 * Event kinds stored in repeaterType. The constructors only set 1 to 4, so 5, 6 and 11 to 13
	 * reach a holder only through setRepeaterType.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_AUDIO_START = 11;
	public final static int REPEATER_AUDIO_END = 12;
	public final static int REPEATER_AUDIO_TS = 13;

	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	/**
	 * Each codec stays -1 unless the chunk-start constructor sets it. This is the same -1 that
	 * getTSHeader reads as "leave this stream out of the PMT".
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	/**
	 * The encryption fields are filled only for a chunk start; every other kind leaves them at 0
	 * or null.
	 */
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	/**
	 * Set only by the chunk-data constructor and null for every other kind.
	 */
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The holder must not be null, because its timecode is read here so that the event carries the
	 * time of its data.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
