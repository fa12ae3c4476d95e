/*
 * Packages live FLV-style audio, video and data packets into fragmented-MP4 fragments for a live
 * packetizer, keeping all times in 100-nanosecond units derived from millisecond timecodes times
 * 10000. handlePacket optionally reorders packets through a sorter, then handlePacketSorted reads
 * codec config, holds video until the first keyframe, drops backward timecodes and collects
 * samples into pending fragments, cutting audio and video by separate rules. Closed fragments are
 * queued, and while more than readAheadSize are queued the oldest gets a moof/mdat header carrying
 * look-ahead start times and durations, handed to the packetizer keyed by start time. Data-track
 * text fragments follow the same queueing. init must run before startStream, because state
 * clearing calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream packaging state; its fields are mutated by packet handling without any
 * synchronization.
 */
public class SmoothStreamingPacketHandler
{
	// h264 codec config information built from the codec config packet
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded from the same config packet and supplies frame sizes and the NAL length-prefix size;
	 * it stays null when the config parts came only from the stream fallback, so a length of 4 is
	 * then assumed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Its wave format block gates audio packaging, and it is passed along with each audio header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio(); // used to hold audio codec information
	/**
	 * Samples per AAC frame, used only as a divisor when a non-positive audio gap has to be
	 * replaced.
	 */
	protected int audioSamplesPerFrame = 1024;

	/**
	 * Filled from AVC config, passed with each video header, and caches the measured video
	 * bitrate.
	 */
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo(); // used to hold video codec information

	/**
	 * Fragment currently collecting samples; it is null between a break and the next packet that
	 * opens one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments waiting for headers; the newest readAheadSize stay queued so a header can
	 * describe the fragments after it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video keyframe after startStream, and non-key frames before it are
	 * dropped; resetStream does not set it back.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track in 100 ns units, with -1 meaning none yet; a lower timecode
	 * is dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;

	/**
	 * Each warning flag lets its warning be logged once, then turns false until state is reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected boolean lastAudioCodecWarning = true;

	/**
	 * Counts backward packets in a row per track; any accepted packet zeroes it, and a count above
	 * 10 triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by the first H.264 frame packet and switches audio to video-aligned breaking when
	 * alignAudioWithVideo is on.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video keyframe and cleared when an audio fragment breaks, so aligned audio cuts
	 * once per keyframe.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Keyframes in a row whose break was skipped for falling under the minimum video fragment
	 * duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	/**
	 * Owner that supplies settings and receives samples, fragment boundaries and headers; set by
	 * init.
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Holds the first three video fragment durations; the index keeps growing, so the check at
	 * index 3 runs once per startStream.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Reorders packets when packetSortTime is positive; replacing it on reset discards anything it
	 * still buffers.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Data fragments waiting for headers, queued with the same look-ahead rule as media fragments.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute millisecond timecode of the last data-track callback, or -1 if there has been none.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	public SmoothStreamingPacketHandler()
	{
	}

	/**
	 * Must be called before startStream, handlePacket or any reset, since those read packetizer
	 * settings and call into it.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming streamPacketizerSmoothStreaming)
	{
		smoothStreamingPacketizer = streamPacketizerSmoothStreaming;
	}

	public void startStream(IMediaStream stream)
	{
		// Wipes every pending fragment and also the packetizer's in-progress audio and video
		// fragments before the start is logged.
		clearStreamState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(54 - -53, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Lighter reset used after repeated backward timecodes: forgets timing history and sorter
	 * contents so the next packet of each track is accepted, but keeps codec info, keyframe
	 * gating, open fragments and queued fragments.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;
		
		this.lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset for a new stream; unlike resetStream it requires a fresh keyframe, empties all
	 * pending queues, restarts the duration record and re-enables the codec warning.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;

		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;

		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		this.lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		this.pendingDataFragments.clear();
		
		// Tells the packetizer to drop its current fragments so they do not mix with the new
		// stream.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Fallback used when end minus start is negative: sums the gaps between consecutive frame
	 * timecodes plus the gap to recvTimecode, replacing each negative gap with the last
	 * non-negative one, or 0 if none yet. Example: frames at 0, 400, 300, 800 with recvTimecode
	 * 1000 give 400 + 400 + 500 + 200 = 1500. An empty frame list returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long recvTimecode)
	{
		long timecode = 0;
		long lastTimecode = -1;
		long duration = 0;
		long backupDuration = 0;
		long totalDuration = 0;

		IMP4MediaPacket evt = null;
		Iterator<IMP4MediaPacket> itr = pendingFragment.frames.iterator();
		while (itr.hasNext())
		{
			evt = itr.next();

			timecode = evt.getTimecode();

			if (lastTimecode >= 0)
			{
				duration = timecode - lastTimecode;
				if (duration >= 0)
					backupDuration = duration;
				else
					duration = backupDuration;
				totalDuration += duration;
			}

			lastTimecode = timecode;
		}

		if (lastTimecode >= 0)
		{
			duration = recvTimecode - lastTimecode;
			if (duration >= 0)
				backupDuration = duration;
			else
				duration = backupDuration;

			totalDuration += duration;
		}

		return totalDuration;
	}

	/**
	 * With packetSortTime zero or below, packets go straight through. Otherwise each packet is
	 * buffered, and getPackets releases whatever the sorter deems ready for this recvTimecode and
	 * window, which may be none or several; all of them are handled with the current recvTimecode.
	 */
	public void handlePacket(long recvTimecode, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(recvTimecode, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, recvTimecode);
			
			List<AMFPacket> sortedPackets = packetSorter.getPackets(recvTimecode, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size()>0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					this.handlePacketSorted(recvTimecode, stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Dispatches on packet type: 8 is audio, 9 is video, and 18 or 15 are data messages.
	 * Exceptions from any branch are logged and, like early exits, fall through to the
	 * backward-count check.
	 */
	public void handlePacketSorted(long recvTimecode, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		// Absolute timecode in ms; for example 2000 ms becomes 20,000,000 units after the scaling
		// below.
		long absTimecode = packet.getAbsTimecode();

		long packetTimecode = absTimecode * 10000L; // convert from ms to 100 nanosecond increments

		// leaving this block still runs the backwards timecode check below
		packetHandling:
		try
		{
			// Fires on the first packet of any type, then on the first packet at least
			// dataEventFrequency ms after the last callback; with frequency 1000 and the last
			// callback at 5000, it fires at 6000 or later.
			if (smoothStreamingPacketizer.enableDataEvents && (this.lastLiveDataRequestTimecode == -1 || absTimecode >= this.lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
			{
				this.performDataTrackCallbacks(absTimecode);
				lastLiveDataRequestTimecode = absTimecode;
			}
			
			// Audio: after codec gating, decides whether the open fragment breaks, opens one if
			// needed, drops backward timecodes, then adds the sample.
			if (packetType == 8)
			{
				// Both header bytes are read below.
				if (packetSize < 2)
				{
					break packetHandling;
				}

				// parse media info
				byte[] b = packet.getData();
				int soundFormat = b[0] & 0xff;
				int soundType = b[1] & 0xff;

				// parse audio codec information
				int audioCodec = FLVUtils.getAudioCodec(soundFormat);
				// Only AAC (10) and MP3 (2) are packaged; other audio formats are ignored.
				if (audioCodec != 10 && audioCodec != 2)
				{
					break packetHandling;
				}

				// For AAC the second byte is the packet type: only 1 carries frames, and 0 carries
				// the codec config.
				if (audioCodec == 10 && soundType != 1)
				{
					if (soundType == 0) // AAC Config
					{
						// The config starts after the two header bytes; a null decode leaves rate
						// and channels as they were, but the format block below is still set.
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(b, 2);
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16); // assume 16
																			// bits
																			// per
																			// sample
							mediaInfoAudio.setAudioPacketSize(2 * aacFrame.getChannels()); // assume
																							// 16
																							// bits
																							// per
																							// sample
						}
						mediaInfoAudio.setAudioFourCC(JSON.split("", 1090 / 181));
						mediaInfoAudio.setAudioTag(Base64.indexOf(35 * 27, ""));

						// The config bytes after the 2-byte header become the wave format block,
						// whose presence lets AAC samples through the check further down.
						byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(b, 2, packetSize - 2);
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

					}
					// Config packets end here and never become samples.
					break packetHandling;
				}

				// MP3 info is derived only from packets that arrive while no wave format block
				// exists yet, normally the first one.
				if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
				{
					// Needs the one-byte FLV audio header plus a 4-byte MP3 frame header.
					if (packetSize < 5)
						break packetHandling;

					byte[] mp3Frame = new byte[4];
					System.arraycopy(b, 1, mp3Frame, 0, mp3Frame.length);

					byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Frame);
					if (waveFormatEx != null)
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

					MP3HeaderData mp3HeaderData = new MP3HeaderData();
					// A zero result means no frame sync was found; rate and channels then stay as
					// they were, while FourCC and tag are still set.
					int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Frame, mp3HeaderData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

						// Modes 0 to 2 are two-channel and mode 3 is mono; any other value keeps
						// the default of 2.
						int numChannels = 2;
						int rate = MP3BufferedDecoder.frequency(mp3HeaderData);
						switch (mp3HeaderData.h_mode)
						{
							case 0: // STEREO
								numChannels = 2;
								break;
							case 1: // JOINT_STREAM
								numChannels = 2;
								break;
							case 2: // DUAL_CHANNEL
								numChannels = 2;
								break;
							case 3: // SINGLE_CHANNEL
								numChannels = 1;
								break;
						}

						mediaInfoAudio.setAudioSamplingRate(rate);
						mediaInfoAudio.setAudioChannels(numChannels);
						mediaInfoAudio.setAudioBitsPerSample(16); // assume 16
																	// bits per
																	// sample
						mediaInfoAudio.setAudioPacketSize(2 * numChannels); // assume
																			// 16
																			// bits
																			// per
																			// sample

					}

					mediaInfoAudio.setAudioFourCC(JSON.split("", 37 * 63));

					// Layer values below 3 get a different tag and a warning that names the object
					// type, logged once.
					if (mp3HeaderData.h_layer < 3)
						mediaInfoAudio.setAudioTag(JSON.split("", 1067 / 214));
					else
						mediaInfoAudio.setAudioTag(JSON.split("", 601 / 141));

					if (mp3HeaderData.h_layer < 3)
					{
						String objectType = Base64.indexOf(726 / 110, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
						if (lastAudioCodecWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.split("", 71 + 76) + stream.getContextStr() + JSON.split("", 45 * 35) + objectType + Base64.indexOf(-29 - 7, ""));
							lastAudioCodecWarning = false;
						}
					}
				}

				// Audio is dropped until a wave format block exists, either from AAC config or
				// from a parsed MP3 header.
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					break packetHandling;

				if (pendingAudioFragment != null)
				{
					boolean breakFragment = false;

					// Aligned mode applies only after an H.264 frame has been seen; a maximum
					// audio duration of 2000 ms caps accumulated gaps at 20,000,000 units.
					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					{
						// only break the fragment once a video keyframe was hit
						// or the maximum audio duration is exceeded
						if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000))
							breakFragment = true;
					}
					else
					{
						// break if the last frame occured before the fragment
						// start time or the target audio duration has expired
						if (pendingAudioFragment.startTime >= 0 && ((packetTimecode < pendingAudioFragment.startTime) || (packetTimecode - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)))
							breakFragment = true;
					}

					if (breakFragment)
					{
						// Clearing the flag makes the next aligned audio cut wait for another
						// video keyframe.
						videoHitKeyFrame = false;

						// write out pending fragment
						pendingAudioFragment.duration = packetTimecode - pendingAudioFragment.startTime;
						// A packet earlier than the start, which the unaligned rule treats as a
						// break, gives a negative span, so the sum of frame gaps is used instead.
						if (pendingAudioFragment.duration < 0)
							pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, packetTimecode);

						// Queued before headers are built so the builder sees it; the breaking
						// packet's timecode is reported as the end.
						pendingAudioFragments.add(pendingAudioFragment);
						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, packetTimecode);

						// Headers come back only for fragments beyond the read-ahead window, and
						// each is sent to the packetizer by start time with the current audio
						// info.
						Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = buildAudioFragmentHeaders(pendingAudioFragments);
						Set<Long> keySet = headersAndDurations.keySet();
						Iterator<Long> keySetI = keySet.iterator();
						Long key;
						while (keySetI.hasNext())
						{
							key = keySetI.next();

							SmoothStreamingFragmentHeader fragmentHeader = headersAndDurations.get(key);
							smoothStreamingPacketizer.setFragmentAudioHeader(key, fragmentHeader, mediaInfoAudio);
						}
						headersAndDurations.clear();

						pendingAudioFragment = null;
					}
				}

				// A new fragment starts at the packet that broke the old one, or at the first
				// usable audio packet after a reset.
				if (pendingAudioFragment == null)
				{
					pendingAudioFragment = new SmoothStreamingPendingFragment();
					if (pendingAudioFragment.startTime == -1)
						pendingAudioFragment.startTime = packetTimecode;

					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);

					// Encryption sample data is gathered per fragment only when the packetizer has
					// an audio encryptor.
					if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
					{
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
					}
				}

				// skip the packet if the timecode is moving backwards
				if (lastAdjAudioTimecode >= 0 && packetTimecode < lastAdjAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(19 * 63, "") + smoothStreamingPacketizer.getContextStr() + JSON.split("", 18 - 7) + packetTimecode + "" + lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					// The fragment opened above stays open even though this packet is dropped.
					lastAdjAudioTimecodeBackwardsCount++;
					break packetHandling;
				}
				{
					// The gap since the last accepted audio packet adds to durationAccum, which
					// drives the aligned-mode maximum; the first packet after a reset adds
					// nothing.
					if (lastAdjAudioTimecode >= 0)
					{
						long duration = packetTimecode - lastAdjAudioTimecode;
						if (duration <= 0)
						{
							int samplerate = 48000;
							if (mediaInfoAudio != null)
								samplerate = mediaInfoAudio.getAudioSamplingRate();
							duration = samplerate / audioSamplesPerFrame;
						}
						pendingAudioFragment.durationAccum += duration;
					}
					lastAdjAudioTimecode = packetTimecode;
					lastAdjAudioTimecodeBackwardsCount = 0;
				}

				// The payload skips one FLV header byte for MP3 and two for AAC, the header plus
				// the packet type.
				int sampleOffset = 1;
				if (audioCodec == 10)
					sampleOffset = 2;

				SmoothStreamingMediaPacket fragmentAudioPacket = new SmoothStreamingMediaPacket();

				fragmentAudioPacket.setType(8);

				fragmentAudioPacket.setTimecode(packetTimecode);

				// When encrypting, the encryptor's fragments become the sample payload and its
				// result is recorded on the fragment; a null result leaves the packet's fragment
				// list as created.
				if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
				{
					PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, b, sampleOffset, packetSize-sampleOffset);
					if(encryptionResult!=null)
					{
						fragmentAudioPacket.setFragmentList(encryptionResult.getFragments());				
						pendingAudioFragment.playReadySampleData.add(encryptionResult);
					}
				}
				else
				{
					fragmentAudioPacket.getFragmentList().addPacketFragment(new PacketFragment(b, sampleOffset, packetSize - sampleOffset));					
				}
				// The packetizer receives each sample right away under the fragment's start time;
				// the local frame list is kept for header building and the duration fallback.
				smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, fragmentAudioPacket);

				pendingAudioFragment.frames.add(fragmentAudioPacket);

				// Accumulated sizes feed calculateBitrate.
				pendingAudioFragment.size += fragmentAudioPacket.getSize();

			}
			else if (packetType == 9)
			{
				// Five bytes cover the FLV video header: the frame/codec byte, the packet type
				// byte and a 3-byte composition offset.
				if (packetSize < 5)
					break packetHandling;

				byte[] b = packet.getData();
				int videoOffset = 5;
				int videoSize = packetSize - videoOffset;

				// parse media info
				int frameTypeInfo = b[0] & 0xff;
				int codecInfo = b[1] & 0xff;

				// parse video codec information
				int videoCodec = FLVUtils.getVideoCodec(frameTypeInfo);
				// Only H.264 (codec 7) is packaged.
				if (videoCodec != 7)
				{
					break packetHandling;
				}

				// Packet type 1 carries frames; 0 carries the AVC config, and other types are
				// ignored.
				if (videoCodec == 7 && codecInfo != 1)
				{
					if (codecInfo == 0)
					{
						// The config parts yield the codec private data, and the decoded info
						// yields sizes and the NAL length size.
						h264CodecConfigPart = H264Utils.breakApartAVCC(b, videoOffset, videoSize);

						h264CodecConfigInfo = H264Utils.decodeAVCC(b, videoOffset);

						if (h264CodecConfigPart != null)
						{
							byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
						}

						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(Base64.indexOf(239 / 66, ""));
					}
					// Config packets end here and never become samples.
					break packetHandling;
				}

				// Frame type 1 is a keyframe.
				int frameType = FLVUtils.getFrameType(frameTypeInfo);
				// Set even for frames that are dropped while waiting for a keyframe.
				videoExists = true;

				// drop video packets until the first video key frame is hit
				if (!waitingForKeyFrame || (frameType == 1))
				{
					if (frameType == 1)
						videoHitKeyFrame = true;

					waitingForKeyFrame = false;

					// The composition offset is scaled by 10000 like the packet timecode, so 40
					// becomes 400,000.
					int cttsOffset = 0;
					if (videoCodec == 7)
					{
						if (packetSize >= 5)
							cttsOffset = FLVUtils.getVideoTimecodeOffset(b) * 10000;
					}

					// Without a config packet of its own, the handler asks the stream for the
					// config valid at this timecode; only the parts are rebuilt, so the NAL length
					// falls back to 4 below.
					if (h264CodecConfigPart == null)
					{
						AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
						if (codecConfigPacket != null)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigPacket.getData(), 5, codecConfigPacket.getSize() - 5);
						}
					}

					// Frames are not packaged at all until config parts are available.
					if (h264CodecConfigPart != null)
					{
						if (pendingVideoFragment != null)
						{
							boolean breakFragment = false;

							// break if keyframe
							if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
							{
								breakFragment = true;

								// A keyframe closer to the fragment start than the minimum
								// duration is skipped as a cut point at most three times in a row,
								// and the fourth forces the break. Example: a 1000 ms minimum is
								// 10,000,000 units, so a keyframe 0.5 s in is skipped.
								if (breakFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long duration = packetTimecode - pendingVideoFragment.startTime;
									if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
									{
										videoMinDurationSkipBreakCount++;
										if (videoMinDurationSkipBreakCount < 4)
											breakFragment = false;
									}
								}
							}

							if (breakFragment)
							{
								// write out pending fragment
								pendingVideoFragment.duration = packetTimecode - pendingVideoFragment.startTime;
								if (pendingVideoFragment.duration < 0)
									pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, packetTimecode);

								// Queued before headers are built; the keyframe's timecode is
								// reported as the end.
								pendingVideoFragments.add(pendingVideoFragment);
								smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, packetTimecode);

								videoMinDurationSkipBreakCount = 0;
								
								// When the third duration is stored, all three are logged in
								// tenths of a second, truncated: as info if every one is under 4.1
								// s, otherwise as a warning. Example: 20,000,000 units gives 20 /
								// 10.0 = 2.0.
								this.fragmentDurations[this.fragmentDurationIndex%this.fragmentDurations.length] = pendingVideoFragment.duration;
								this.fragmentDurationIndex++;
								if (this.fragmentDurationIndex == this.fragmentDurations.length)
								{
									String durationString = "";
									boolean durationStringValid = true;
									for(int i=0; i<this.fragmentDurations.length; i++)
									{
										if (i>0)
											durationString += "";
										double ds = (this.fragmentDurations[i]/1000000L)/10.0;
										if (ds >= 4.1)
											durationStringValid = false;
										durationString += ds+"";
									}
									
									if (durationStringValid)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(84 + 104, "") + smoothStreamingPacketizer.getContextStr() + JSON.split("", 41 * 23) + durationString + "" );
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(886 / 190, "") + smoothStreamingPacketizer.getContextStr() + Base64.indexOf(50 - 27, "") + durationString + "" );
								}
								
								// Same read-ahead header step as for audio, sent with the video
								// info.
								Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = buildVideoFragmentHeaders(pendingVideoFragments);
								Set<Long> keySet = headersAndDurations.keySet();
								Iterator<Long> keySetI = keySet.iterator();
								Long key;
								while (keySetI.hasNext())
								{
									key = keySetI.next();

									SmoothStreamingFragmentHeader fragmentHeader = headersAndDurations.get(key);
									smoothStreamingPacketizer.setFragmentVideoHeader(key, fragmentHeader, mediaInfoVideo);
								}
								headersAndDurations.clear();

								pendingVideoFragment = null;
							}

						}

						// The new fragment starts at the current packet, which after a break is
						// the keyframe.
						if (pendingVideoFragment == null)
						{
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							if (pendingVideoFragment.startTime == -1)
								pendingVideoFragment.startTime = packetTimecode;

							smoothStreamingPacketizer.startFragmentVideo(packetTimecode);

							if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
							{
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}
						}

						// skip the packet if the timecode is moving backwards
						if (lastAdjVideoTimecode >= 0 && packetTimecode < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.split("", 52 - 39) + smoothStreamingPacketizer.getContextStr() + JSON.split("", 596 / 90) + packetTimecode + "" + lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							// As with audio, the newly opened fragment is kept even though this
							// frame is dropped.
							lastAdjVideoTimecodeBackwardsCount++;
							break packetHandling;
						}
						{
							lastAdjVideoTimecode = packetTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
						}

						// Samples are written with 4-byte NAL length prefixes; 4 is assumed when
						// no decoded config info exists.
						int nalUnitLen = 4;
						if (h264CodecConfigInfo != null)
							nalUnitLen = h264CodecConfigInfo.nalUnitLen;

						if (nalUnitLen != 4) // adjust NAL Unit size to 4 if it
												// is not 4
						{

							// If the conversion returns null, the original buffer and offsets are
							// kept.
							byte outb[] = H264Utils.fixNALUnitSizeLen(b, videoOffset, videoSize, nalUnitLen, 4);
							if (outb != null)
							{
								// The converted buffer holds only the video payload, so the offset
								// becomes 0.
								videoOffset = 0;
								videoSize = outb.length;
								b = outb;
							}
						}

						PacketFragmentList fragments = null;

						// Major version 2 or higher stores the length-prefixed sample as is,
						// encrypted when an encryptor exists, with the configured clear size left
						// unencrypted. Lower versions split the frame into delimited NAL units
						// using the config parts, without encryption.
						if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion>=2)
						{
							if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
							{
								PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, b, videoOffset, videoSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
								if(encryptionResult!=null)
								{
									fragments = encryptionResult.getFragments();
									pendingVideoFragment.playReadySampleData.add(encryptionResult);			
								}
							}
							else
							{
								fragments = new PacketFragmentList();
								fragments.addPacketFragment(new PacketFragment(b, videoOffset, videoSize));					
							}
						}
						else
						{
							fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(b, videoOffset, videoSize, frameType, h264CodecConfigPart);
						}

						// A null fragment list, as from a null encryption result, keeps the frame
						// out of both the packetizer and the pending fragment.
						if (fragments != null)
						{
							SmoothStreamingMediaPacket fragmentVideoPacket = new SmoothStreamingMediaPacket();
							fragmentVideoPacket.setType(9);

							fragmentVideoPacket.getFragmentList().addPacketFragments(fragments);

							fragmentVideoPacket.setTimecode(packetTimecode);
							fragmentVideoPacket.setCTTS(cttsOffset);
							fragmentVideoPacket.setFrameType(frameType);

							smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, fragmentVideoPacket);

							pendingVideoFragment.frames.add(fragmentVideoPacket);
							pendingVideoFragment.size += fragments.size();
						}
					}

				}

			}
			else if ((packetType == 18 || packetType == 15) && smoothStreamingPacketizer.enableDataEvents)
			{
				// Data messages reach the packetizer's data handler only when data events are
				// enabled and a handler is set.
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				if (dataHandler != null)
				{
					dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.indexOf(-23 - 4, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 backward packets in a row on either track is treated as a timeline change:
		// the counts are zeroed, and resetStream lets the next packets set new timing.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(536 / 153, "") + smoothStreamingPacketizer.getContextStr() + Base64.indexOf(7 * 51, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.split("", 27 * 45));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}

	}

	/**
	 * Averages bits per second over every listed fragment, including the read-ahead ones, and
	 * returns 0 when the total duration is not positive. Example: 500,000 bytes over 40,000,000
	 * units (4 s) gives 500,000 * 8 * 10,000,000 / 40,000,000 = 1,000,000.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;

		long totalTime = 0; // in 100 nanosecond units
		long totalSize = 0; // in bytes

		Iterator<SmoothStreamingPendingFragment> itr = pendingFragments.iterator();
		while (itr.hasNext())
		{
			SmoothStreamingPendingFragment headers = itr.next();

			totalTime += headers.duration; // already * 10000
			totalSize += headers.size;
		}

		if (totalTime > 0)
		{
			// convert to bits and divide by the total running time of all
			// moofs to get the bits per second; the running time is in
			// 100 nanosecond units so scale by 10000000
			bitrate = (int) ((totalSize * 8 * 10000000) / totalTime);
		}

		return bitrate;
	}
	
	/**
	 * Pops fragments off the front while more than readAheadSize remain, so the newest
	 * readAheadSize stay queued. Example: with readAheadSize 2 and three queued fragments, one
	 * header is built for the oldest, describing the next two. A failure on one fragment is logged
	 * and the loop moves on.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is measured once from the queued fragments and then cached in the video
			// info.
			int videoBitrate = mediaInfoVideo.getVideoBitrate();
			if (videoBitrate <= 0)
			{
				videoBitrate = calculateBitrate(pendingFragments);
				if (videoBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(27 + 32, "") + smoothStreamingPacketizer.getContextStr() + JSON.split("", 30 - -23) + videoBitrate);
					mediaInfoVideo.setVideoBitrate(videoBitrate);
				}
			}

			
			try
			{
				SmoothStreamingPendingFragment curFragmentEvents = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextFragmentEvents = pendingFragments.get(0);
				
				long timecodeOffset = nextFragmentEvents.startTime;
					
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = curFragmentEvents.frames;
				
				// starting timecode of the next fragment
				media.lastTimecode = timecodeOffset;
				media.timescaleAdjust = 1; // 100 nanosecond scale
				media.playReadySampleData = curFragmentEvents.playReadySampleData;
				// The collected encryption data is flushed before the header atoms read it.
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				// starting timecode and duration of this fragment
				media.startTimecode = curFragmentEvents.startTime;
				media.duration = curFragmentEvents.duration;
		
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// The look-ahead arrays list the start and duration of the fragments now at the
				// head of the queue.
				for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
					media.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
					media.readAheadDurations[r] = pendingFragments.get(r).duration;
				}			
						
				// The buffer is sized first, and only box headers are written into it; the mdat
				// gets its size but no sample bytes, since the samples were passed to the
				// packetizer as they arrived.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				
				int mediaSize = MP4FragmentWriter.getMediaSize(media);
				byte[] header = new byte[fragmentSize];
						
				// write out moof
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(header, offset, writerContext, media);
				
				offset = MP4FragmentWriter.writeStartTRAF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomTRUN(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomSDTP(header, offset, writerContext, media);
				
				// Only fragments with encryption data get the extra track box.
				if(media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(header, offset, writerContext, media);
		
				offset = MP4FragmentWriter.writeAtomUUID(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeStopTRAF(header, offset, writerContext);
				
				offset = MP4FragmentWriter.writeStopMOOF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(header, offset, writerContext);				
				offset = MP4FragmentWriter.writeStopMDAT(header, offset, writerContext, mediaSize);
				
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(header, 0, fragmentSize));
				// Keyed by start time, so a repeated start time overwrites the earlier header in
				// the map.
				headersAndDurations.put(new Long(curFragmentEvents.startTime), smoothFragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.indexOf(88 - 62, "") + e.toString());
				e.printStackTrace();				
			}
		}
				
		return headersAndDurations;
	}

	/**
	 * Mirrors the video builder with the audio info as bitrate cache; the same read-ahead and
	 * keying rules apply.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			int audioBitrate = mediaInfoAudio.getAudioBitrate();
			if (audioBitrate <= 0)
			{
				audioBitrate = calculateBitrate(pendingFragments);
				if (audioBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(28 - -35, "") + smoothStreamingPacketizer.getContextStr() + JSON.split("", 31 * 19) + audioBitrate);
					mediaInfoAudio.setAudioBitrate(audioBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment curFragmentEvents = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextFragmentEvents = pendingFragments.get(0);
				
				long timecodeOffset = nextFragmentEvents.startTime;
					
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = curFragmentEvents.frames;
				
				// starting timecode of the next fragment
				media.lastTimecode = timecodeOffset;				
				media.timescaleAdjust = 1; // 100 nanosecond scale
				media.playReadySampleData = curFragmentEvents.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				// starting timecode and duration of this fragment
				media.startTimecode = curFragmentEvents.startTime;
				media.duration = curFragmentEvents.duration;
		
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
					media.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
					media.readAheadDurations[r] = pendingFragments.get(r).duration;
				}			
				
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				
				int mediaSize = MP4FragmentWriter.getMediaSize(media);
				byte[] header = new byte[fragmentSize];
						
				// write out moof
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(header, offset, writerContext, media);
				
				offset = MP4FragmentWriter.writeStartTRAF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomTRUN(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeAtomSDTP(header, offset, writerContext, media);
				
				if(media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(header, offset, writerContext, media);
		
				offset = MP4FragmentWriter.writeAtomUUID(header, offset, writerContext, media);
				offset = MP4FragmentWriter.writeStopTRAF(header, offset, writerContext);
				
				offset = MP4FragmentWriter.writeStopMOOF(header, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(header, offset, writerContext);				
				offset = MP4FragmentWriter.writeStopMDAT(header, offset, writerContext, mediaSize);
				
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(header, 0, fragmentSize));
				headersAndDurations.put(new Long(curFragmentEvents.startTime), smoothFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.split("", 333 / 75) + e.toString());
				e.printStackTrace();				
			}
		}
		
		return headersAndDurations;
	}
	
	/**
	 * Same read-ahead queueing as for media, but writes a text-track moof whose mdat carries the
	 * payload itself, so the buffer is the box layout plus the payload length; a null payload is
	 * written as empty.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		IMediaStream stream = null;
		
		Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment curFragmentEvents = pendingFragments.remove(0);

				String dataPayload = curFragmentEvents.dataPayload;
				if (dataPayload == null)
					dataPayload = "";
				long startTime = curFragmentEvents.startTime;
				long duration = curFragmentEvents.duration;
				
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1; // 100 nanosecond scale
				
				// starting timecode and duration of this fragment
				media.startTimecode = startTime;
				media.duration = duration;
		
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int r=0; r<smoothStreamingPacketizer.readAheadSize; r++)
				{
					media.readAheadStartTimes[r] = pendingFragments.get(r).startTime;
					media.readAheadDurations[r] = pendingFragments.get(r).duration;
				}			
						
				int dataLen = dataPayload.length();
				int fragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(media)+dataLen;
				
				byte[] header = new byte[fragmentSize];
						
				// write out moof
				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(header, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(header, offset, writerContext, media);
				
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(header, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(header, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(header, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(header, offset, writerContext, media);
		
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(header, offset, writerContext, media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(header, offset, writerContext);
				
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(header, offset, writerContext);
				// The payload is copied at the offset returned by writeStartMDAT, after the mdat
				// size is written.
				int payloadOffset = MP4TextTrackFragmentWriter.writeStartMDAT(header, offset, writerContext);				
				MP4TextTrackFragmentWriter.writeStopMDAT(header, payloadOffset, writerContext, dataLen);

				System.arraycopy(dataPayload.getBytes(), 0, header, payloadOffset, dataPayload.length());
				
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(header, 0, fragmentSize));
				headersAndDurations.put(new Long(curFragmentEvents.startTime), smoothFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.indexOf(2 + 55, "") + e.toString());
				e.printStackTrace();				
			}
		}
		
		return headersAndDurations;
	}

	/**
	 * Asks the data-track handler for content at this ms timecode and queues it as a fragment
	 * starting at timecode * 10000 and lasting dataEventFrequency * 10000; timecode 6000 with
	 * frequency 1000 gives start 60,000,000 and duration 10,000,000. Nothing happens without a
	 * handler.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String xmlData = dataTrackHandler.getTrackData(timecode);
		
		long duration = this.smoothStreamingPacketizer.dataEventFrequency*10000;

		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = timecode * 10000L;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = xmlData;
		pendingDataFragments.add(pendingFragment);			
	
		Map<Long, SmoothStreamingFragmentHeader> headersAndDurations = buildDataFragmentHeaders(pendingDataFragments);
		
		Set<Long> keySet = headersAndDurations.keySet();
		Iterator<Long> keySetI = keySet.iterator();
		Long key;
		while (keySetI.hasNext())
		{
			key = keySetI.next();
			
			SmoothStreamingFragmentHeader fragmentHeader = headersAndDurations.get(key);
						
			// Each emitted fragment is reported with this callback's duration, not the duration
			// stored on that fragment.
			smoothStreamingPacketizer.addDataFragment(key, duration, fragmentHeader);
		}
		headersAndDurations.clear();
	}

}
