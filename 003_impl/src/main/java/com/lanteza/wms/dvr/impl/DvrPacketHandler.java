/*
 * Turns a live stream's FLV-style packets (8 audio, 9 video, 18 data) into packet holders and
 * decides where recorded chunks begin and end, driving an IDvrPacketWriter. handlePacket can
 * reorder packets through a time-window sorter, then handlePacketSorted filters them, reads codec
 * settings from config packets, drops late or over-long packets, smooths AAC and MP3 timecodes
 * from sample counts and builds holders, grouping audio. handleHolder passes each holder to
 * handleHolderInternal, which writes it into the current chunk or asks for it to be saved in
 * pendingHolders and replayed once codecs resolve or a chunk break is decided. setChunkWriter must
 * be called before packets are handled, because chunk start, add and end calls go straight to the
 * writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Holds all state for one stream; none of its methods synchronize, so callers must not feed
 * packets from several threads at once.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * Static switch that turns on info logging for stream start/reset and chunk start/end.
	 */
	private static boolean debug = false;

	/**
	 * Set by resetStream and consumed by the next key frame (or the next holder when there is no
	 * valid video codec) in handleHolderInternal, which then forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, non-key video is dropped; only the latest video codec config is kept in
	 * videoConfigPacket, and the first key frame clears the flag.
	 */
	private boolean waitingForVideoKey = true;					// If we are waiting for a key frame

	private long lastAudioAbsTimecode = -1;						// Current audio abs timecode for current stream
	private long lastVideoAbsTimecode = -1;						// Current video abs timecode for current stream
	private long lastDataAbsTimecode = -1;
	private long lastAudioNonConfigTimecode = -1;				// Last audio non config timecode
	private long lastVideoNonConfigTimecode = -1;				// Last video non config timecode

	/**
	 * Decoded from the latest AAC codec config; its sample rate and samples per frame drive the
	 * AAC timecode smoothing.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC sample position; -1 until the first AAC frame seeds it from that packet's
	 * millisecond timecode.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePos = -1L;
	/**
	 * Same running position as above, kept separately for MP3 frames.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePos = -1L;

	/**
	 * Collects non-config audio holders until audioGroupCount is reached, then goes to
	 * handleHolder as one holder and is set back to null.
	 */
	private DvrPacketHolder audioGroup = null;					// Audio group

	/**
	 * Stays -1 until the stream reports a published codec; resetState does not clear it.
	 */
	private int videoCodecId = -1;								// Current video codec id
	private int audioCodecId = -1;								// Current audio codec id

	/**
	 * False while handleHolderInternal buffers holders waiting for codec ids; once set, nothing
	 * shown here clears it.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first non-data holder seen before codecs resolve; waitForCodecTime is
	 * measured from it.
	 */
	private long firstTimecode = -1L;

	/**
	 * Passed to the writer on each startChunk; set to 2, 3 or 4 when codecs resolve with audio
	 * codec 2, 10 or 1 and no usable video, otherwise left at 1.
	 */
	private int chunkMode = 1;
	
	/**
	 * Holders the chunk logic asked to keep, in arrival order; handleHolder replays them after a
	 * break or codec resolution, and their count is the backlog checked against maxSaveHolderSize.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	private int audioGroupCount = 3;							// The number of audio packets to group before sending to the chunk writer
	private int waitForCodecTime = 8000;						// The time to wait after the first packet before the codecs should have resolved
	private int chunkDurationMinimum = 1500;						// The minimum chunk duration					
	private int chunkTargetDuration = 2000;						// The target chunk duration
	private int maxSaveHolderSize = 500;						// The maximum number of pending holders before a chunk break is forced
	/**
	 * Compared with packet.getTimecode(), not the absolute timecode, and only for non-config
	 * packets.
	 */
	private int packetDurationMaximum = 5000;					// The maximum packet duration before it is ignored as a possible timecode break
	private int maxChunkKeyCount = 50;							// The key frame count at which a chunk will be broken
	/**
	 * When true, a video holder's composition time offset is added before it is compared against
	 * the chunk start, so break decisions use presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * These flags print each smoothed packet's sample-derived and packet timecodes to standard
	 * output.
	 */
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	// Reusable MP3 objects
	private byte[] mp3Bytes = null;
	/**
	 * Scratch buffers for MP3 timecode smoothing, allocated on the first MP3 packet and reused
	 * afterwards.
	 */
	private MP3HeaderData mp3Header = null;

	// Chunk data
	private MediaCodecInfoAudio chunkAudioInfo = null;					// This is the audio codec information for this chunk (holder)
	/**
	 * Whether chunkAudioInfo has been passed to the writer for the current chunk; cleared when the
	 * chunk ends, as is videoInfoSent.
	 */
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;					// This is the video codec information for this chunk (holder)
	private boolean videoInfoSent = false;
	/**
	 * End timecode of the latest audio holder (start plus duration); chunkAudioEnd is passed to
	 * endChunk and compared with keyBreakTimecode.
	 */
	private long chunkLastAudioTimecode = -1;
	private long chunkAudioEnd = -1L;
	/**
	 * Timecode of the key frame a pending break will happen at; keyBreakPending stays set until
	 * the deferred chunk end clears it.
	 */
	private long keyBreakTimecode = -1;
	private boolean keyBreakPending = false;

	/**
	 * Start of the current chunk, -1 until the first holder after a chunk end sets it.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtc = -1;
	private long keyFrameCount = 0;
	/**
	 * Total audio time since the chunk began and audio holders since the last video holder;
	 * together they break a chunk when video stalls.
	 */
	private long audioDurationTotal = 0;
	private long audioPacketsSinceVideo = 0;
	/**
	 * chunkStarted means startChunk was sent; chunkEndPending defers endChunk until the next
	 * holder arrives.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;


	// Event listener for writing chunks
	private IDvrPacketWriter chunkWriter = null;

	/**
	 * Used only as the log prefix.
	 */
	private String streamName = "";

	/**
	 * Consecutive out-of-order drops; more than 10 of either kind triggers resetStream. The warn
	 * flags limit the out-of-order warning to one per reset.
	 */
	private int audioSkipped = 0;
	private int videoSkipped = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * Latest decoded codec settings, attached to every holder built afterwards.
	 */
	private MediaCodecInfoAudio audioInfo = null;
	private MediaCodecInfoVideo videoInfo = null;

	// Video codec config received before the first key frame
	private AMFPacket videoConfigPacket = null;
	/**
	 * metadataPacket holds the latest matching data packet and is preferred over the stream's
	 * metadata provider; metadataSent limits sending to once per reset.
	 */
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;
	
	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * Sort window passed to the packet sorter; zero or less sends packets straight through
	 * unsorted.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Decides which packet types are recorded; waiting for a key frame only applies when video is
	 * recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		this.waitingForVideoKey = canRecordVideo();
	}

	/**
	 * Records the stream name and clears per-stream state; codec ids, codec info and chunk state
	 * are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = getStreamName(stream);
		
		resetState();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 37 * 61) + getLogPrefix() + "");
	}

	/**
	 * Like startStream, but also sets resetPending so the next key frame (or next holder without
	 * video) breaks the chunk even when codec settings have not changed.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			streamName = getStreamName(stream);
		
		resetState();
		resetPending = true;
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.split("", 566 / 142) + getLogPrefix() + "");
	}

	/**
	 * Clears timing checks and skip counters and drops pending holders without writing them; codec
	 * ids, codec info, audioGroup, sample positions and chunk bounds are left as they are.
	 */
	private final void resetState()
	{
		this.audioSkipped = 0;
		this.videoSkipped = 0;
		this.warnAudioOutOfOrder = true;
		this.warnVideoOutOfOrder = true;
		
		lastAudioAbsTimecode = -1;
		lastVideoAbsTimecode = -1;
		lastDataAbsTimecode = -1;
		lastAudioNonConfigTimecode = -1;
		
		lastVideoNonConfigTimecode = -1;
		
		// Without video recording there is no key frame to wait for.
		waitingForVideoKey = canRecordVideo();
		
		metadataSent = false;
		
		this.pendingHolders.clear();
		
		// Replacing the sorter discards any packets it still buffers.
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one line per packet with type-specific fields: key and config flags for video, config
	 * flag and codec for audio.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String logPrefix = String.format(Base64.indexOf(59 + 125, ""), getLogPrefix());
		int type = packet.getType();
		if (type == 9)
		{
			boolean key = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(42 - 4, ""), logPrefix, packet.getAbsTimecode(),
					(key ? JSON.split("", 596 / 106) : JSON.split("", 43 * 25)), (codecConfig ? JSON.split("", 47 * 23) : Base64.indexOf(13 - 7, "&'()*")), videoCodecId, packet));
		}
		else if (type == 8)
		{
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-15 - -46, ""), logPrefix, packet.getAbsTimecode(),
					(codecConfig ? JSON.split("", 48 + 23) : JSON.split("$%&'(", 352 / 85)), audioCodecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(13 + 34, ""), logPrefix, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(58 - 11, ""), packet.getAbsTimecode(), logPrefix, packet.getAbsTimecode(), packet));
		}
	}

	/**
	 * Entry point for every packet. With sorting on, the packet is stamped with wall-clock arrival
	 * time and whatever the sorter releases for that time and window, possibly nothing, is
	 * processed in order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of 0 logs every packet; otherwise logging stops after the limit.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			
			logPacket(packet);
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long systemTC = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, systemTC);
			
			List packets = packetSorter.getPackets(systemTC, packetSortTime);
			
			if (packets.size() > 0)
			{
				for(DvrAMFPacket pkt : (List<DvrAMFPacket>)packets)
					handlePacketSorted(stream, pkt);
			}
		}
	}

	/**
	 * Filters by type, reads codec settings, drops late or over-long packets, smooths audio
	 * timecodes and builds holders; any exception is logged and the skip-count check below still
	 * runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();

			if (shouldIgnorePacket(packet, type))
				return;

			long absTimecode = packet.getAbsTimecode();
			// Converts the millisecond timecode to 90 kHz ticks, the same clock as the
			// sample-derived values below; 1000 ms becomes 90000.
			long packetTimecode = absTimecode * 90;
			
			int size = packet.getSize();
			// Empty packets are dropped before any state changes.
			if (size <= 0)
				return;

			boolean codecConfig = false;
			boolean keyFrame = false;

			boolean processPacket = true;

			// For data packets the AMF body is parsed: one leading name may be removed, and if the
			// next string matches the metadata name, ignoring case, this packet is remembered as
			// metadata.
			if (type == 18)
			{
				try
				{
					byte[] bytes = packet.getData();
					if (bytes != null && bytes.length > 0)
					{
						int pos = 0;
						
						// A leading zero byte is skipped before AMF decoding.
						if (bytes[0] == 0)
							pos++;
						
						AMFDataList datalist = new AMFDataList(bytes, pos, bytes.length - pos);
						// AMF type 2 is a string; at least two entries are needed so a name is
						// followed by a value.
						if (datalist.size() > 1 && datalist.get(0).getType() == 2)
						{
							String data = datalist.getString(0);
							if (data.equals(Base64.indexOf(7 * 35, "")))
								datalist.remove(0);

							if (datalist.size() > 1 && datalist.get(0).getType() == 2)
							{
								data = datalist.getString(0);
								if (data.equalsIgnoreCase(Base64.indexOf(94 - 67, "")))
									metadataPacket = packet;
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 76 + 121) + getLogPrefix() + Base64.indexOf(279 / 73, "") + e.toString());
				}
			}

			// Codec ids are read from the publish info only until codecs resolve, and only for
			// media being recorded; each stays -1 until the stream reports one.
			if (!codecsResolved)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int c = stream.getPublishVideoCodecId(); 
					
					if (c != -1)
					{
						videoCodecId = c;
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(113 + 20, "") + getLogPrefix() +
								JSON.split("", 749 / 114) + FLVUtils.videoCodecToString(videoCodecId) 
								+ Base64.indexOf(842 / 246, "") + isValidVideoCodec(videoCodecId));
					}
				}
				if (audioCodecId == -1  && canRecordAudio())
				{
					int c = stream.getPublishAudioCodecId(); 
					if (c != -1)
					{
						audioCodecId = c;
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(291 / 48, "") + getLogPrefix() +
								JSON.split("", 464 / 125) + FLVUtils.audioCodecToString(audioCodecId) 
								+ JSON.split("", -72 + 82) + isValidAudioCodec(audioCodecId));
					}
				}
			}

			int packetVideoCodecId = -1;
			int packetAudioCodecId = -1;

			if (type == 9)
			{
				packetVideoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);

				// H.264
				if (codecConfig && packetVideoCodecId == 7)
				{
					// The FLV AVC tag body starts with 5 header bytes, so the AVCC record begins
					// at offset 5; a new info object is built each time so chunk logic can detect
					// a change with equals.
					H264CodecConfigInfo info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (info != null)
					{
						byte[] code = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, code, 0, code.length);
						
						videoInfo = new MediaCodecInfoVideo();
						videoInfo.setCodecId(7);
						videoInfo.setVideoLevel(info.levelIDC);
						videoInfo.setVideoProfile(info.profileIDC);
						videoInfo.setVideoWidth(info.width);
						videoInfo.setVideoHeight(info.height);
						videoInfo.setDisplayWidth(info.displayWidth);
						videoInfo.setDisplayHeight(info.displayHeight);
						videoInfo.setFrameRate(info.frameRate);
						videoInfo.setCodecConfig(code);
					}
				}

				// Codec info above is still decoded while waiting, so the first key frame already
				// carries it.
				if (waitingForVideoKey)
				{
					if (!keyFrame)
					{
						if (codecConfig)
							videoConfigPacket = packet;
						
						processPacket = false;
					}
					else
						waitingForVideoKey = false;
				}
			}
			else if (type == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				packetAudioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (codecConfig)
				{
					// AAC
					if (packetAudioCodecId == 10)
					{
						// The AAC codec config follows the two FLV audio header bytes
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						
						// The config bytes after the two-byte FLV header become the codec config
						// sent to the writer.
						if (aacFrame != null)
						{
							byte[] code = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, code, 0, code.length);
							
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(10);
							audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioInfo.setAudioChannels(aacFrame.getChannels());
							audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioInfo.setCodecConfig(code);
						}
					}
				}
				// MP3
				else if (packetAudioCodecId == 2 && audioInfo == null)
				{
					// MP3 settings are read once, from the 4-byte frame header that follows the
					// one-byte FLV audio header, so at least 5 bytes are needed.
					if (packet.getSize() >= 5)
					{
						byte[] mp3HeaderBytes = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
						
						// A zero return means no frame header was found, and no codec info is
						// built.
						int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
							
							// Channel mode 3 gives one channel; every other mode gives two.
							int channels = 2;
							
							switch(mp3HeaderData.h_mode)
							{
								case 0: channels = 2; break;
								case 1: channels = 2; break;
								case 2: channels = 2; break;
								case 3: channels = 1; break;
							}
							
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(2);
							audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioInfo.setAudioChannels(channels);
							audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							audioInfo.setCodecConfig(mp3HeaderBytes);
						}
					}
				}
			}
			else if (type != 18)
				processPacket = false;

			// Only audio, video and data reach this point; other types were dropped above.
			if (processPacket)
			{
				if (type == 9)
				{
					// A video packet older than the last accepted one is dropped and counted;
					// equal timecodes pass.
					if (lastVideoAbsTimecode >= 0 && absTimecode < lastVideoAbsTimecode)
					{
						if (warnVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", 107 - 41) + getLogPrefix() +
									JSON.split("", -33 - 18) + absTimecode + "" + lastVideoAbsTimecode);
							warnVideoOutOfOrder = false;
						}
						videoSkipped++;
						processPacket = false;
					}
					else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						// An over-long packet is dropped without counting as a skip, so it never
						// triggers a reset.
						WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", -48 - -6) + getLogPrefix() +
								JSON.split("", -30 - 37) + packet);
						processPacket = false;
					}
					else
					{
						
						// Only accepted packets move the last-timecode marks forward.
						lastVideoAbsTimecode = absTimecode;
						
						if (!codecConfig)
							lastVideoNonConfigTimecode = absTimecode;
						
						videoSkipped = 0;
					}
				}
				else if (type == 8)
				{
					// Same ordering rule as for video, applied to audio.
					if (lastAudioAbsTimecode >= 0 && absTimecode < lastAudioAbsTimecode)
					{
						if (warnAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", -44 - 34) + getLogPrefix() + JSON.split("", 25 * 27) + absTimecode + Base64.indexOf(59 * 3, "") + lastAudioAbsTimecode);
							warnAudioOutOfOrder = false;
						}
						audioSkipped++;
						processPacket = false;
					}
					else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(19 * 63, "") + getLogPrefix() +
								JSON.split("", -66 - 48) + packet);
						processPacket = false;
					}
					else
					{
						lastAudioAbsTimecode = absTimecode;
						
						if (!codecConfig)
							lastAudioNonConfigTimecode = absTimecode;
						
						audioSkipped = 0;

						// Use the sample position based timecode when it matches the packet timecode
						if (size >= 5 && packetAudioCodecId == 2)
						{
							// Scratch buffers are allocated once and reused for every later MP3
							// packet.
							if (mp3Bytes == null)
							{
								mp3Bytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3Bytes, 0, 4);
							
							int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, this.mp3Header);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, this.mp3Header);
								
								int sampleCount = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
								
								int sampleFrequency = MP3BufferedDecoder.frequency(this.mp3Header);
							
								// While the sample rate is unchanged the position is advanced by
								// one frame; a new or first rate reseeds it from this packet's
								// timecode.
								if (mp3SampleRate != -1 && mp3SampleRate == sampleFrequency)
								{
									// Compute the final sample position
									long endpos = mp3SamplePos + sampleCount;
									
									// Example at 44100 Hz, 1152 samples: seeded at 1000 ms gives
									// 44100; next packet 1026 ms gives endpos 45252, sampleTC
									// 1026, delta 0, so packetTimecode = 92351 instead of 92340.
									long sampleTC = Math.round((endpos * 1000.0) / (double)mp3SampleRate);
									int timecodeDelta = (int)Math.abs(sampleTC - packet.getAbsTimecode());

									if (debugMP3Timecodes)
									{
										System.out.println(JSON.split("", 21 * 5) + timecodeDelta + JSON.split("", 475 / 111) + sampleTC + "" + packet.getAbsTimecode() + "" + mp3SampleRate); 
									}
									
									// Within 1 ms the sample-derived timecode is used and the
									// position advances; otherwise the position is resynced and
									// this packet keeps its millisecond-based timecode.
									if (timecodeDelta <= 1)
									{
										packetTimecode = Math.round((endpos * 90000L) / (double)mp3SampleRate);
										mp3SamplePos = endpos;
									}
									else
									{
										mp3SamplePos = Math.round((double)packet.getAbsTimecode() * (double)mp3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(JSON.split("", 74 + 20) + mp3SamplePos);
									}
								}
								else
								{
									mp3SampleRate = sampleFrequency;
									mp3SamplePos = Math.round((double)packet.getAbsTimecode() * (double)mp3SampleRate / 1000.0);
								}
							}
						}
						else if (!codecConfig && packetAudioCodecId == 10 && aacFrame != null)
						{
							// AAC uses the samples per frame from the last codec config; a changed
							// sample rate reseeds the position.
							if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
							{
								audioSampleRate = aacFrame.getSampleRate();
								audioSamplePos = Math.round((double)packet.getAbsTimecode() * (double)audioSampleRate / 1000.0);
							}
							else
							{
								// Compute the final sample position
								long endpos = audioSamplePos + aacFrame.getSampleCount();
								
								// Example at 48000 Hz, 1024 samples: seeded at 2000 ms gives
								// 96000; a packet at 2021 ms gives endpos 97024, sampleTC 2021, so
								// packetTimecode = 181920.
								long sampleTC = Math.round((endpos * 1000.0) / (double)audioSampleRate);
								int timecodeDelta = (int)Math.abs(sampleTC - packet.getAbsTimecode());

								if (debugAACTimecodes)
								{
									System.out.println(JSON.split("", 60 - -38) + timecodeDelta + Base64.indexOf(7 * 37, "") + sampleTC + "" + packet.getAbsTimecode() + "" + audioSampleRate); 
								}
								
								if (timecodeDelta <= 1)
								{
									packetTimecode = Math.round((endpos * 90000L) / (double)audioSampleRate);
									audioSamplePos = endpos;
								}
								else
								{
									audioSamplePos = Math.round((double)packet.getAbsTimecode() * (double)audioSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.indexOf(241 / 71, "") + audioSamplePos);
								}
							}
						}
					}
				}
				else if (type == 18)
				{
					// Ignore data packets older than the last one
					if (lastDataAbsTimecode >= 0 && absTimecode < lastDataAbsTimecode)
						processPacket = false;
					else
						lastDataAbsTimecode = absTimecode;
				}

				// Metadata goes to the writer ahead of the first accepted packet after each reset.
				if (processPacket)
				{
					sendMetadataIfNeeded(stream, absTimecode);

					if (type == 9)
					{
						// Video config packets are not turned into holders; their settings reach
						// the writer only through codec info.
						if (!codecConfig)
						{
							// Handle packet right away
							DvrPacketHolder videoHolder = new DvrPacketHolder(packet, 9, packetVideoCodecId,
									codecConfig, packet.getAbsTimecode(), packetTimecode);
							videoHolder.setUtcTimecode(packet.getUtcTime());
							videoHolder.setKey(keyFrame);
							videoHolder.setCodecInfo(videoInfo);

							handleHolder(videoHolder);

						}
					}
					else if (type == 8)
					{
						// Handle the packet group
						if (audioGroup == null)
						{
							// The group holder carries no packet of its own and takes the first
							// member's timecodes and codec info.
							audioGroup = new DvrPacketHolder(null, 8, packetAudioCodecId, false, absTimecode, packetTimecode);
							audioGroup.setCodecInfo(audioInfo);
							audioGroup.setUtcTimecode(packet.getUtcTime());
						}
						
						DvrPacketHolder audioHolder = new DvrPacketHolder(packet, 8, packetAudioCodecId, codecConfig,
								packet.getAbsTimecode(), packetTimecode);
						audioHolder.setCodecInfo(audioInfo);
						audioHolder.setUtcTimecode(packet.getUtcTime());
						
						// Config audio gets a holder but is not added to the group.
						if (!codecConfig)
							audioGroup.addHolder(audioHolder);

						// Check if we are now ready to process the packet holder
						if (audioGroup.getPacketCount() >= audioGroupCount)
						{
							// With the default of 3, every third accepted audio packet sends the
							// group on.
							handleHolder(audioGroup);
							audioGroup = null;
						}
					}
					else if (type == 18)
					{
						// codecConfig is set only for audio and video, so every accepted data
						// packet is handed on here.
						if (!codecConfig)
						{
							// Handle packet right away
							DvrPacketHolder dataHolder = new DvrPacketHolder(packet, 18, -1, codecConfig, absTimecode, packetTimecode);
							dataHolder.setKey(keyFrame);
							dataHolder.setUtcTimecode(packet.getUtcTime());

							handleHolder(dataHolder);
						}
					}
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(23 * 17, "") + getLogPrefix() + Base64.indexOf(54 - 42, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive out-of-order drops of either type reset the stream, so the next
		// packets are measured against fresh timecodes.
		if (audioSkipped > 10 || videoSkipped > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(205 / 37, "") + getLogPrefix() +
					JSON.split("", 525 / 135) + audioSkipped + "" + videoSkipped + Base64.indexOf(55 * 33, ""));

			audioSkipped = 0;
			videoSkipped = 0;

			resetStream(stream);
		}
	}

	/**
	 * Protected so subclasses can widen the filter; types other than 8, 9 and 18 are not ignored
	 * here but are dropped later.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * The stored metadata packet wins over the provider; the flag is set even when nothing is
	 * found, so the provider is asked only once per reset.
	 */
	private final void sendMetadataIfNeeded(IMediaStream stream, long absTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket metadataPacket = null;
			
			if (this.metadataPacket != null)
				metadataPacket = this.metadataPacket;
			else
				metadataPacket = getMetadataPacket(stream, absTimecode);
			
			if (metadataPacket != null)
				sendOnMetadata(absTimecode, metadataPacket);

			metadataSent = true;
		}
	}

	/**
	 * Lets the provider fill a list as if the stream were starting and returns its first entry; a
	 * null stream, null provider or empty list gives null.
	 */
	private final AMFPacket getMetadataPacket(IMediaStream stream, long absTimecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider dataProvider = stream.getMetaDataProvider();
		if (dataProvider == null)
			return null;

		// Get the first metadata packet
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		dataProvider.onStreamStart(list, absTimecode);
		if (list.size() <= 0)
			return null;

		return list.get(0);
	}

	/**
	 * Saves the holder if asked, then on a process signal replays the backlog in order with a
	 * backlog of 0. Holders the replay saves wait in a temporary list; if another break comes
	 * while holders remain, they go back to the front of the queue for one more pass.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			// The current backlog size lets handleHolderInternal force a break when too many
			// holders are waiting.
			HandlerHolderResult result = handleHolderInternal(packetHolder, pendingHolders.size());
			if (result.savePending)
			{
				pendingHolders.add(packetHolder);
			}
			
			if (result.processPending)
			{
				// Copy pending holders and clear original list
				List<DvrPacketHolder> queue = new ArrayList<DvrPacketHolder>();
				queue.addAll(pendingHolders);
				pendingHolders.clear();
				
				// Create temp pending list
				List<DvrPacketHolder> tempPendingHolders = new ArrayList<DvrPacketHolder>();
				
				// Process pending holders
				int queueLoopCount = 0;
				// Limits restarts to ten per queued holder; 20 queued holders allow at most 200.
				int queueLoopCountMax = queue.size() * 10;
				while(queue.size() > 0)
				{
					DvrPacketHolder holder = queue.remove(0);
					HandlerHolderResult result2 = handleHolderInternal(holder, 0);
					
					if (result2.savePending)
						tempPendingHolders.add(holder);

					if (result2.processPending)
					{
						if (queue.size() > 0)
						{
							queue.addAll(0, tempPendingHolders);
							
							tempPendingHolders.clear();
							
							queueLoopCount++;
							// Past the limit the loop stops, and holders left in the queue or the
							// temporary list are not added back to pendingHolders.
							if (queueLoopCount <= queueLoopCountMax)
								continue;

							tempPendingHolders.clear();
							
							WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", 19 * 27) + getLogPrefix() + JSON.split("", 418 / 74));

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass); 
								logger.warn(Base64.indexOf(39 * 5, "") + getLogPrefix() + Base64.indexOf(714 / 208, ""));
								
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder);
								logger.warn(Base64.indexOf(-43 - -31, ""));
								for(DvrPacketHolder h : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
							}
						}

						// If queue is empty or we hit the max then break out of loop
						break;
					}
				}					

				// Holders still waiting after the replay stay pending for the next signal.
				pendingHolders.addAll(tempPendingHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 650 / 168) + getLogPrefix() + Base64.indexOf(-57 - -24, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only codec 7 is accepted for video.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		// H.264
		if (videoCodecId == 7)
			return true;

		return false;
	}

	/**
	 * Only codecs 10 and 2 are accepted for audio.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		// AAC
		if (audioCodecId == 10)
			return true;
		// MP3
		if (audioCodecId == 2)
			return true;
		return false;
	}

	/**
	 * savePending tells the caller to keep the holder for a later pass instead of writing it;
	 * processPending tells it to replay pending holders now.
	 */
	class HandlerHolderResult
	{
		boolean savePending = false;
		boolean processPending = false;
		
		@Override
		public String toString()
		{
			return JSON.split("", 89 - 12) + savePending + Base64.indexOf(1609 / 245, "") + processPending;
		}
	}
	
	/**
	 * Runs in this order: wait for codecs, reject unsupported codecs, finish a deferred chunk end,
	 * set the chunk start, decide on a break for the current mode, write the holder if it is not
	 * kept, then flag the break.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int maxSaveHolderSizeOffset)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		long packetTimecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		long packetPTSTimecode = packetHolder.getPacketTimecode();
		
		int packetType = packetHolder.getType();
		int packetCodec = packetHolder.getCodec();

		long compositionTimeOffset = 0;
		
		if (packetType == 9 && packetHolder.getPacket() != null)
			compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		
		// Adds the video composition offset so break checks use presentation time.
		if (chunkBreakOnPTS)
			packetPTSTimecode += compositionTimeOffset;
		
		// End of the holder, so a grouped audio holder spans all its members.
		long packetEndTimecode = packetTimecode + packetHolder.getDuration();

		// Before codecs resolve every holder is saved and nothing is written; data holders are
		// saved without changing the wait.
		if (!codecsResolved)
		{
			if (packetType == 18)
			{
				result.savePending = true;
			}
			else
			{
				// if packet is not data, and we don't have a timecode, set the first timecode to this packets timecode. 
				if (firstTimecode == -1)
					firstTimecode = packetTimecode;

				// if we can record video and audio then wait until we have both codecs
				// if we can record audio and we can't record video then wait for audio.
				// if we can record video and we can't record audio then wait for video.

				if (   (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) 
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) 
						|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					// Resolving asks to save and replay, so the whole backlog, including this
					// holder, passes through the normal path.
					codecsResolved = true;
					result.savePending = true;
					result.processPending = true;
				}
				else
				{
					// With defaults, waiting ends once the backlog exceeds 500 or the timecode is
					// more than 8000 past firstTimecode.
					if (maxSaveHolderSizeOffset <= maxSaveHolderSize && (packetTimecode - firstTimecode) <= waitForCodecTime)
						result.savePending = true;
					// if the max save holder size or the wait for codec time have been reached then stop waiting for the codecs
					else
					{
						codecsResolved = true;
						result.savePending = true;
						result.processPending = true;
					}
				}
			}

			// Pick an audio-only chunk mode when there is no video
			if (codecsResolved)
			{
				// Each of these branches returns the same result as the final return; they differ
				// only in the chunk mode they set.
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkMode = 2;
					return result;
				}
				else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkMode = 3;
					return result;
				}
				else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkMode = 4;
					return result;
				}
			}

			return result;
		}

		// After resolution, holders with unsupported codecs are neither written nor saved.
		if (packetType == 8)
		{
			if (!isValidAudioCodec(packetCodec))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(packetCodec))
				return result;
			
			// Ignore the video in MP3 audio-only chunk mode
			if (chunkMode == 2)
			{
				logger.warn(String.format(JSON.split("", 274 / 72), JSON.split("", 27 + 32), getLogPrefix()));
				return result;
			}
		}

		// The chunk marked to end is closed here, using this holder's timecode and the last audio
		// end, and every per-chunk value is reset, including the pending key break.
		if (chunkEndPending)
		{
			if (debug)
				logger.info(String.format(JSON.split("", -60 - 58), Base64.indexOf(65 + 95, ""), getLogPrefix(), packetTimecode, chunkLastAudioTimecode));

			endChunk(packetTimecode, chunkAudioEnd);

			chunkLastAudioTimecode = -1;
			chunkAudioEnd = -1;
			keyBreakTimecode = -1;

			chunkStartTimecode = -1;
			chunkStartUtc = -1;
			keyBreakPending = false;

			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;

			keyFrameCount = 0;
			audioDurationTotal = 0;
			audioPacketsSinceVideo = 0;

			chunkEndPending = false;
		}

		// Set the chunk start time for a new chunk
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		// The first holder after a chunk end becomes the new start, even if it is saved rather
		// than written.
		if (chunkStartUtc == -1)
			chunkStartUtc = utcTimecode;

		boolean breakChunk = false;

		// If we have a video / audio stream then base chunks mainly around the video key frames
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// Set only when a new key frame arrives while a key break is pending.
			boolean videoBreak = false;

			if (packetType == 9)
			{
				audioPacketsSinceVideo = 0;

				// A key break is pending: keep the packet and break on the next key frame
				if (keyBreakPending)
				{
					// Every video holder is kept while the break is pending, so it lands in the
					// next chunk.
					result.savePending = true;
					
					if (!packetHolder.isKey())
						videoBreak = false;
					else
						videoBreak = true;
				}
				// If the packet is a key frame then see if we should break it into it's own chunk
				else if (packetHolder.isKey())
				{
					boolean videoInfoChanged = false; 
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
							videoInfoChanged = true;
						
						if (chunkVideoInfo == null)
							chunkVideoInfo = codecInfo;
					}
					
					if (resetPending)
					{
						videoInfoChanged = true;
						resetPending = false;
					}
					
					// The first key frame of a chunk never breaks it; later ones mark a break on a
					// codec change, a reset, too many key frames, a timecode before the start, or
					// presentation time past the minimum duration.
					keyFrameCount++;
					if (keyFrameCount > 1)
					{
						// flag chunk for a pending key break
						if (videoInfoChanged || keyFrameCount > maxChunkKeyCount)
						{
							keyBreakTimecode = packetTimecode;
							keyBreakPending = true;
							result.savePending = true;
						}
						else if (packetTimecode < chunkStartTimecode || (packetPTSTimecode - chunkStartTimecode) > chunkDurationMinimum)
						{
							// Example: start 0, minimum 1500; a second key frame with presentation
							// time 1600 marks the break at its own timecode and is kept for the
							// next chunk.
							keyBreakTimecode = packetTimecode;
							keyBreakPending = true;
							result.savePending = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				audioPacketsSinceVideo++;

				// Duration is the gap between consecutive audio end points; prev end 1000 and new
				// end 1064 add 64.
				long duration = 0;
				if (chunkAudioEnd >= 0)
					duration = packetEndTimecode - chunkAudioEnd;

				// A backwards jump is counted as a fixed 47 instead of a negative value.
				if (duration < 0)
					duration = 47;

				audioDurationTotal += duration;

				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				chunkAudioEnd = packetEndTimecode;
				chunkLastAudioTimecode = packetTimecode;
			}

			// Breaks when 100 or more audio holders arrive with no video and audio time reaches
			// the target, or when a key break is pending and audio passes the key frame, the
			// backlog is too big, or the next key frame arrives.
			if ((audioPacketsSinceVideo >= 100 && audioDurationTotal >= chunkTargetDuration)
					|| (keyBreakPending && (chunkAudioEnd > keyBreakTimecode || maxSaveHolderSizeOffset > maxSaveHolderSize || videoBreak)))
			{
				// Audio that triggers the break is kept for the next chunk; example: key break at
				// 5000, audio ending at 5100 breaks.
				breakChunk = true;
				
				if (packetType == 8)
					result.savePending = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// With video only, a qualifying key frame breaks at once and is kept, so on replay it
			// opens the new chunk.
			if (packetHolder.isKey())
			{
				boolean videoInfoChanged = false;
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
						videoInfoChanged = true;

					if (chunkVideoInfo == null)
						chunkVideoInfo = codecInfo;
				}
				
				if (resetPending)
				{
					videoInfoChanged = true;
					resetPending = false;
				}
				
				keyFrameCount++;
				if (videoInfoChanged
						|| maxSaveHolderSizeOffset > maxSaveHolderSize
						|| keyFrameCount > maxChunkKeyCount
						|| packetTimecode < chunkStartTimecode
						|| exceedsMinimumDuration(packetPTSTimecode))
				{
					keyBreakTimecode = packetTimecode;
					keyBreakPending = true;
					breakChunk = true;
					result.savePending = true;
				}
			}
		}
		else
		{
			// Neither video nor audio-plus-video is valid here; a reset, a large backlog, time
			// running backwards or passing the target duration breaks the chunk.
			boolean resetPendingB = false;
			if (resetPending)
			{
				resetPendingB = true;
				resetPending = false;
			}
			
			if (resetPendingB
					|| maxSaveHolderSizeOffset > maxSaveHolderSize 
					|| packetTimecode < chunkStartTimecode
					|| exceedsTargetDuration(packetTimecode))
			{
				breakChunk = true;
				result.savePending = true;
			}
		}

		// A holder not kept is written: the chunk is started on demand, codec info is sent once
		// per chunk, and the holder is added only if the writer accepts its type.
		if (!result.savePending)
		{
			if (!chunkStarted)
			{
				if (debug)
					logger.info(JSON.split("", 43 * 15) + getLogPrefix() + JSON.split("", 39 * 41) + chunkStartTimecode + Base64.indexOf(9 + 50, "") + chunkStartUtc);
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStarted = true;
			}

			// get audio/video codec data if not already got
			if (packetHolder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

			// need to send code data if we have some and it hasn't been already
			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
			
			// Types other than 8, 9 and 18 keep validType true.
			boolean validType = true;
			switch(packetHolder.getType())
			{
				case 8:
					validType = chunkWriter.canRecordAudio();
					break;
				case 9:
					validType = chunkWriter.canRecordVideo();
					break;
				case 18:
					validType = chunkWriter.canRecordData();
					break;
			}

			if (validType)
				addToChunk(packetHolder);
		}

		// Only a started chunk is marked to end; the end itself runs when the next holder arrives,
		// usually the first one replayed.
		if (breakChunk)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.processPending = true;
		}

		return result;
	}

	/**
	 * Used only when video is present without valid audio.
	 */
	private final boolean exceedsMinimumDuration(long packetTimecode)
	{
		return ((packetTimecode - chunkStartTimecode) > chunkDurationMinimum);
	}

	/**
	 * Example: start 1000, target 2000; 3001 exceeds it, 3000 does not.
	 */
	private final boolean exceedsTargetDuration(long packetTimecode)
	{
		return ((packetTimecode - chunkStartTimecode) > chunkTargetDuration);
	}

	/**
	 * Marks metadata as sent only when a packet is actually forwarded.
	 */
	private final void sendOnMetadata(long absTimecode, AMFPacket metadata)
	{
		if (metadata != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(absTimecode, metadata);
		}
	}

	/**
	 * The chunk mode and current codec ids go out with each chunk start.
	 */
	private final void startChunk(long absTimecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, absTimecode, utcTimecode);
	}

	private final void endChunk(long absTimecode, long chunkAudioEnd)
	{
		chunkWriter.endChunk(absTimecode, chunkAudioEnd);
	}

	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return this.chunkDurationMinimum;
	}
	
	public void setPacketDurationMaximum(int duration)
	{
		this.packetDurationMaximum = duration;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int minDuration)
	{
		this.chunkDurationMinimum = minDuration;
	}
	
	public int getChunkTargetDuration()
	{
		return this.chunkTargetDuration;
	}

	public void setChunkTargetDuration(int targetDuration)
	{
		this.chunkTargetDuration = targetDuration;
	}

	/**
	 * Must be set before packets are handled; chunk decisions call the writer directly.
	 */
	public void setChunkWriter(IDvrPacketWriter dvrPacketWriter)
	{
		this.chunkWriter = dvrPacketWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 removes the cap on raw packet logging.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * These return the flags set by initCapabilities; all default to true.
	 */
	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet; switching to 0 or less leaves packets already held by the
	 * sorter there until resetState replaces it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	/**
	 * Joins the application, instance and stream names; any exception while walking the chain
	 * gives an empty name.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		String result = "";
		
		try
		{
			result = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName(); 
		}
		catch(Exception e) {}
		
		return result;
	}

	/**
	 * Never returns null, so it can be concatenated directly into log lines.
	 */
	private final String getLogPrefix()
	{
		return streamName != null ? streamName : "";
	}
	
}
