/*
 * Packs the packets read for one VOD chunk into the chunk's blocks, using one
 * CupertinoTSPacketizer kept across calls. fillChunk writes a header block, then the optional
 * header ID3 frames, then walks the packets. Each video frame becomes its own TS block, and audio
 * frames are batched into groups of audioGroupCount. Data packets become ID3 frames through the
 * application context's VOD listeners. Footer ID3 frames close the chunk. The setters change the
 * behaviour of every later fillChunk call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a VOD chunk from the packets a media reader read for it: a TS chunk (PAT/PMT, video, audio
 * and ID3 PES packets) or a packed audio chunk (ID3 timestamp tag, then the raw audio frames),
 * following the chunk's stream mode.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	// added to all timestamps of VOD chunks so that no DTS or PCR falls below zero
	public static final long TSOFFSET = 10000;

	/**
	 * Shared by every fillChunk call on this object, so its counters carry over from chunk to
	 * chunk unless onChunkStartResetCounter is set.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Number of non-config audio frames per audio block; setAudioGroupCount keeps it at 1 or more.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = true;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean isAudioChunk,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		// Only an encryptor that encrypts samples is handed to the packetizer. Any other
		// encryptor, or none, clears the packetizer's encryptor, so a setting from an earlier
		// chunk does not carry into this one.
		boolean sampleEncrypt = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncrypt ? encryptor : null);
		packetizer.setEnableDataEvents(enableDataEvents);
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		int streamMode = chunk.getStreamMode();
		// Forcing TS also rewrites the chunk's own stream mode, so later readers of the chunk see
		// TS as well.
		if (packetizeAllStreamsAsTS)
		{
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
			chunk.setStreamMode(streamMode);
		}
		boolean isTS = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// Video is written only into TS chunks, only when a video codec is given (-1 means none),
		// and never into an audio-only chunk. Otherwise the loop skips video packets.
		boolean hasVideo = isTS && videoCodec != -1 && !isAudioChunk;
		// With addTSOffset on, the shift is 10000 × 90 = 900000 in the 90-based units; with it
		// off, the shift is 0.
		long offset90 = addTSOffset ? TSOFFSET * 90 : 0;

		MediaCodecInfoVideo codecInfoVideo = (hasVideo && index != null) ? index.getCodecInfoVideo() : null;
		MediaCodecInfoAudio codecInfoAudio = (audioCodec != -1 && index != null) ? index.getCodecInfoAudio() : null;

		// The start is the chunk start × 90 (a negative start counts as 0). The first non-config
		// audio packet's timecode90 replaces it when there is one. Example: a start of 2000 gives
		// 180000, and 1080000 once the offset is added. This scan runs before the loop below
		// shifts the holders, so the offset is added only once here.
		long startTimecode90 = Math.max(chunk.getStartTimecode(), 0) * 90;
		for (CupertinoPacketHolder holder : packets)
		{
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && !holder.isCodecConfig())
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}
		startTimecode90 += offset90;

		byte[] header = null;
		// TS chunks open with the PAT/PMT header, which leaves out video when hasVideo is false;
		// packed audio chunks open with an ID3 tag that carries the start time.
		if (isTS)
			header = packetizer.getTSHeader(hasVideo ? videoCodec : -1, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncrypt);
		else
			header = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, codecInfoAudio, sampleEncrypt);
		chunk.addBlock(header, 0, header.length);

		// Header ID3 frames are stamped with the chunk start and come after the header block,
		// before any media.
		if (enableDataEvents && id3FramesHeader != null && !id3FramesHeader.isEmpty())
			addData(chunk, id3FramesHeader, isTS, startTimecode90);

		long lastTimecode90 = startTimecode90;
		// Audio packets are collected so that several frames share one block. Codec-config packets
		// join the group but do not count toward audioGroupCount. With the default of 3, frames
		// a1, a2 and a3 flush one block and a4 starts a new group.
		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupFrames = 0;
		for (CupertinoPacketHolder holder : packets)
		{
			// Holders without a packet are skipped and keep their unshifted timecode.
			if (holder.getPacket() == null)
				continue;
			// The offset is written into the holder itself, so a holder passed to fillChunk a
			// second time would be shifted twice.
			holder.setTimecode90(holder.getTimecode90() + offset90);
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_VIDEO:
					if (!hasVideo)
						break;
					if (holder.isCodecConfig())
						packetizer.videoCodecConfigIngest(holder.getPacket());
					else
					{
						// A null result adds no block and leaves the counts and lastTimecode90
						// unchanged.
						byte[] ts = packetizer.videoPacketToTS(holder);
						if (ts != null)
						{
							chunk.addBlock(ts, 0, ts.length);
							chunk.incDataSize(holder.getDataLen());
							chunk.incVideoCount();
							chunk.newVideoTimecode(holder.getTimecode());
							if (holder.isKey())
								chunk.incVideoKeyCount();
							lastTimecode90 = holder.getTimecode90();
						}
					}
					break;
				case IVHost.CONTENTTYPE_AUDIO:
					audioGroup.add(holder);
					if (!holder.isCodecConfig())
					{
						audioGroupFrames++;
						lastTimecode90 = holder.getTimecode90();
					}
					if (audioGroupFrames >= audioGroupCount)
					{
						addAudio(chunk, audioGroup, streamMode);
						audioGroup = new ArrayList<CupertinoPacketHolder>();
						audioGroupFrames = 0;
					}
					break;
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA0:
					if (enableDataEvents)
					{
						ID3Frames id3Frames = new ID3Frames();
						// Without an application context, no listener can fill id3Frames, so the
						// data packet adds nothing.
						if (appContext != null)
							appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, isAudioChunk, holder.getPacket(), id3Frames);
						if (!id3Frames.isEmpty())
							addData(chunk, id3Frames, isTS, holder.getTimecode90());
					}
					break;
			}
		}
		// Flushes a last group smaller than audioGroupCount, e.g. the final 2 of 8 frames when
		// groups hold 3.
		if (audioGroup.size() > 0)
			addAudio(chunk, audioGroup, streamMode);

		// Footer frames take the timecode of the last written video frame or counted audio frame,
		// or the start time if there was none.
		if (enableDataEvents && id3FramesFooter != null && !id3FramesFooter.isEmpty())
			addData(chunk, id3FramesFooter, isTS, lastTimecode90);
	}

	/**
	 * Chooses the output form from the stream mode: packed MP3, AAC or AC-3 frames, or TS for the
	 * TS mode and any other value. Each non-null result makes one block and one audioCount step.
	 * Every holder's data length goes into dataSize, config packets included, but only non-config
	 * holders set the first audio timecode.
	 */
	private final void addAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> group, int streamMode)
	{
		byte[] bytes = null;
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3: bytes = packetizer.audioPacketsToMP3(group); break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC: bytes = packetizer.audioPacketsToAAC(group); break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3: bytes = packetizer.audioPacketsToAC3(group); break;
			default: bytes = packetizer.audioPacketsToTS(group); break;
		}
		if (bytes == null)
			return;
		chunk.addBlock(bytes, 0, bytes.length);
		chunk.incAudioCount();
		for (CupertinoPacketHolder holder : group)
		{
			chunk.incDataSize(holder.getDataLen());
			if (!holder.isCodecConfig())
				chunk.newAudioTimecode(holder.getTimecode());
		}
	}

	private final void addData(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames id3Frames, boolean isTS, long timecode90)
	{
		// TS chunks get a timed ID3 PES. Every other mode goes through dataPacketsToAAC without a
		// timecode. A null result adds no block.
		byte[] bytes = isTS ? packetizer.dataPacketsToTS(id3Frames, timecode90) : packetizer.dataPacketsToAAC(id3Frames);
		if (bytes != null)
			chunk.addBlock(bytes, 0, bytes.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values below 1 become 1, so 0 or -5 make each audio frame its own block.
		this.audioGroupCount = Math.max(audioGroupCount, 1);
	}

	public void setForceH264BaselineProfile(boolean forceH264Baseline)
	{
		packetizer.setForceH264BaselineProfile(forceH264Baseline);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
}
