/*
 * Builds a Smooth Streaming index and fragments from an MP4 file, read through the inherited
 * container and cursor. indexEntry must run first. It splits each enabled track into fragments,
 * puts them and the track's media info into the entry, and records in videoSampleRanges and
 * audioSampleRanges each fragment's sample span and end time, keyed by start time.
 * getVideoFragment and getAudioFragment look a fragment up by that start time, read its samples
 * through the inherited fill methods, and return a moof/mdat header followed by the sample bytes.
 * Cursor work in both steps holds the inherited lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// serves an MP4 file as Smooth Streaming: the video track split at key frames and the audio track in steps of
// about FRAGMENT_MILLIS, each fragment written as moof + mdat; times in 100 ns units
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Converts milliseconds to the index's time units: 1 ms × 10000, so 2000 ms becomes 20000000.
	 */
	private static final long MILLISTOSILVERLIGHT = 10000L;
	/**
	 * Video cuts only at key frames at least this far apart; audio steps by exactly this much.
	 */
	private static final long FRAGMENT_MILLIS = 2000L;

	private boolean smoothVideo = true;
	private boolean smoothAudio = true;
	private int majorVersion = 2;
	private int minorVersion = 0;
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Maps a fragment's start time to {first sample, end sample (exclusive), end time}. Only
	 * indexEntry fills these maps and nothing removes entries. getFragment needs an exact start
	 * time from them.
	 */
	private Map<Long, long[]> videoSampleRanges = new HashMap<Long, long[]>();
	private Map<Long, long[]> audioSampleRanges = new HashMap<Long, long[]>();

	public void setSmoothVideo(boolean isVideo)
	{
		this.smoothVideo = isVideo;
	}

	public void setSmoothAudio(boolean isAudio)
	{
		this.smoothAudio = isAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.majorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.minorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		// Holds the inherited lock because the cursor and container are also used by fragment
		// reads.
		synchronized (lock)
		{
			try
			{
				QTAtomtrak trakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
				QTAtomtrak trakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);
				// A track is indexed only when it is enabled, present and non-empty. Otherwise the
				// entry is marked as lacking it and no ranges are stored.
				if (smoothVideo && trakVideo != null && cursor.getVideoSampleCount() > 0)
				{
					indexEntry.setVideoFrags(indexVideo());
					indexEntry.setMediaInfoVideo(videoInfo(trakVideo));
				}
				else
					indexEntry.setVideo(false);
				if (smoothAudio && trakAudio != null && cursor.getAudioSampleCount() > 0)
				{
					indexEntry.setAudioFrags(indexAudio());
					indexEntry.setMediaInfoAudio(audioInfo(trakAudio));
				}
				else
					indexEntry.setAudio(false);
			}
			catch (Exception e)
			{
				// Failures are only logged; the entry keeps whatever was set before the exception.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("indexEntry: " + e.toString());
			}
		}
	}

	// one fragment from each key frame that is at least FRAGMENT_MILLIS after the previous fragment's start
	private TreeMap<Long, SmoothStreamerIndexBaseFrag> indexVideo()
	{
		TreeMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		List<Long> starts = new ArrayList<Long>();
		long lastStartMillis = -1;
		// Example: key frames at 0, 1000, 2500, 3000 and 4600 ms start fragments at 0, 2500 and
		// 4600, because 1000 and 3000 are less than 2000 ms after the last start. The first key
		// frame always starts one, and a track without key frames gets no fragments.
		for (int i = 0; i < cursor.getVideoKeyFrameCount(); i++)
		{
			long sample = cursor.getVideoKeyFrameSample(i);
			long millis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sample));
			if (starts.isEmpty() || millis - lastStartMillis >= FRAGMENT_MILLIS)
			{
				starts.add(sample);
				lastStartMillis = millis;
			}
		}
		long sampleCount = cursor.getVideoSampleCount();
		// The end is the last sample's time plus the gap between the last two samples, which
		// stands in for the last sample's length. Example: timecodes 9960 and 10000 give 10040
		// before conversion; with a single sample the gap is 0.
		long endTime = cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sampleCount - 1) + (sampleCount > 1 ? cursor.videoSampleToTimecode(sampleCount - 1) - cursor.videoSampleToTimecode(sampleCount - 2) : 0));
		addFragments(frags, videoSampleRanges, starts, sampleCount, endTime, true);
		return frags;
	}

	private TreeMap<Long, SmoothStreamerIndexBaseFrag> indexAudio()
	{
		TreeMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		List<Long> starts = new ArrayList<Long>();
		long sampleCount = cursor.getAudioSampleCount();
		long lastSample = -1;
		// Maps 0, 2000, 4000… ms to audio samples, one fragment start per step.
		for (long millis = 0; ; millis += FRAGMENT_MILLIS)
		{
			long sample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(millis));
			// Stops at the first step whose sample does not advance or lies past the last sample,
			// so the loop ends even when times beyond the track map to the same sample.
			if (sample <= lastSample || sample >= sampleCount)
				break;
			starts.add(sample);
			lastSample = sample;
		}
		long endTime = cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(sampleCount - 1) + (sampleCount > 1 ? cursor.audioSampleToTimecode(sampleCount - 1) - cursor.audioSampleToTimecode(sampleCount - 2) : 0));
		addFragments(frags, audioSampleRanges, starts, sampleCount, endTime, false);
		return frags;
	}

	private void addFragments(TreeMap<Long, SmoothStreamerIndexBaseFrag> frags, Map<Long, long[]> ranges, List<Long> starts, long sampleCount, long endTime, boolean video)
	{
		for (int i = 0; i < starts.size(); i++)
		{
			long startSample = starts.get(i);
			// Each fragment runs up to the next start, and the last one to sampleCount. Example:
			// starts [0, 60, 125] with 200 samples give [0,60), [60,125) and [125,200), and the
			// last one ends at endTime.
			long endSample = i + 1 < starts.size() ? starts.get(i + 1) : sampleCount;
			long start = video ? cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(startSample)) : cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(startSample));
			long end = i + 1 < starts.size() ? (video ? cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(endSample)) : cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(endSample))) : endTime;
			// Keyed by start time, so two starts that map to the same time leave only the later
			// entry.
			frags.put(start, new SmoothStreamerIndexBaseFrag(start, end));
			ranges.put(start, new long[]{startSample, endSample, end});
		}
	}

	private SmoothStreamingMediaInfoVideo videoInfo(QTAtomtrak trak)
	{
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		double duration = (double)trak.getMdiaAtom().getDuration() / trak.getMdiaAtom().getTimescale();
		// Bitrate is total track bytes × 8 / seconds. Example: 5000000 bytes over 20 s gives
		// 2000000. A zero duration leaves it unset.
		if (duration > 0)
			info.setVideoBitrate((int)Math.round(cursor.videoGetTotalTrackSize() * 8 / duration));
		// Example: 20 s × 1000 × 10000 gives 200000000.
		info.setVideoTrackDuration((long)(duration * 1000 * MILLISTOSILVERLIGHT));
		info.setVideoFourCC("H264");
		info.setVideoWidth(stbl.getFrameWidth());
		info.setVideoHeight(stbl.getFrameHeight());
		// A display size of 0 or less falls back to the frame size.
		info.setDisplayWidth(stbl.getDisplayWidth() > 0 ? stbl.getDisplayWidth() : stbl.getFrameWidth());
		info.setDisplayHeight(stbl.getDisplayHeight() > 0 ? stbl.getDisplayHeight() : stbl.getFrameHeight());
		AVCCData avcc = stbl.getAVCCData();
		if (avcc != null && avcc.getAvccBytes() != null)
		{
			byte[] avccBytes = avcc.getAvccBytes();
			// The codec private data is built from the parameter sets split out of the AVCC bytes.
			info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length)));
			H264CodecConfigInfo config = H264Utils.decodeAVCC(avccBytes, 0);
			// The AVCC dimensions are used only when the sample table gives no positive width.
			if (config != null && info.getVideoWidth() <= 0)
			{
				info.setVideoWidth(config.width);
				info.setVideoHeight(config.height);
			}
		}
		return info;
	}

	private SmoothStreamingMediaInfoAudio audioInfo(QTAtomtrak trak)
	{
		SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		double duration = (double)trak.getMdiaAtom().getDuration() / trak.getMdiaAtom().getTimescale();
		if (duration > 0)
			info.setAudioBitrate((int)Math.round(cursor.audioGetTotalTrackSize() * 8 / duration));
		info.setAudioTrackDuration((long)(duration * 1000 * MILLISTOSILVERLIGHT));
		info.setAudioFourCC("AACL");
		info.setAudioSamplingRate(stbl.getSampleRate());
		info.setAudioChannels(stbl.getAudioChannels());
		// Bits per sample is fixed at 16, and the packet size is 2 bytes per channel to match,
		// e.g. 4 for stereo.
		info.setAudioBitsPerSample(16);
		info.setAudioPacketSize(2 * stbl.getAudioChannels());
		ESDSData esds = stbl.getESDSData();
		// WaveFormatEx comes from the decoder config bytes in the esds box; without them the field
		// is left unset.
		if (esds != null && esds.getSpecData() != null)
			info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(esds.getSpecData(), 0, esds.getSpecData().length));
		return info;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragTime)
	{
		// Returns null for any time that is not an indexed audio fragment start.
		return getFragment(fragTime, audioSampleRanges.get(fragTime), false);
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragTime)
	{
		return getFragment(fragTime, videoSampleRanges.get(fragTime), true);
	}

	// reads the fragment's samples and writes them as moof + mdat: the header first, then each sample's bytes
	private PacketFragmentList getFragment(long fragTime, long[] range, boolean video)
	{
		// Null when fragTime was not indexed for this track, including when indexEntry has not
		// run.
		if (range == null)
			return null;
		synchronized (lock)
		{
			// The chunk requests samples from startSample up to endSample; audioOnly is set for
			// audio reads.
			MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
			chunk.startSample = range[0];
			chunk.endSample = range[1];
			chunk.audioOnly = !video;
			if (video)
				fillChunkVideo(httpStreamerSession, chunk);
			else
				fillChunkAudio(httpStreamerSession, chunk);

			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
			for (MediaReaderH264Packet packet : chunk.packets)
			{
				AMFPacket amfPacket = packet.getPacket();
				// Keeps only packets of the requested track whose data has bytes after the data
				// offset.
				if (amfPacket == null || packet.getPacketType() != (video ? IVHost.CONTENTTYPE_VIDEO : IVHost.CONTENTTYPE_AUDIO))
					continue;
				byte[] data = amfPacket.getData();
				int offset = packet.getDataOffset();
				if (data == null || data.length <= offset)
					continue;
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(video ? IVHost.CONTENTTYPE_VIDEO : IVHost.CONTENTTYPE_AUDIO);
				// Packet times are absolute milliseconds × 10000, e.g. 1500 ms gives 15000000. For
				// video, the frame type comes from the first data byte, and the composition offset
				// is scaled the same way.
				mediaPacket.setTimecode(amfPacket.getAbsTimecode() * MILLISTOSILVERLIGHT);
				if (video)
				{
					mediaPacket.setFrameType(FLVUtils.getFrameType(data[0]));
					mediaPacket.setCTTS(FLVUtils.getVideoTimecodeOffset(data) * MILLISTOSILVERLIGHT);
				}
				// Only the bytes from the data offset to the end of the array go into mdat.
				mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, offset, data.length - offset));
				packets.add(mediaPacket);
			}

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			media.timescaleAdjust = 1;
			media.startTimecode = fragTime;
			// Duration runs from this fragment's start to its recorded end, e.g. start 20000000
			// and end 40000000 give 20000000.
			media.duration = range[2] - fragTime;
			media.lastTimecode = range[2];

			MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
			// The header array is sized for the boxes that come before the samples. The writes
			// below keep this order for the offsets to land inside it: moof with mfhd, then traf
			// holding tfhd, trun, sdtp and uuid, then the mdat header. writeStopMDAT gets
			// mediaSize, the total sample bytes, to complete the mdat header.
			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			byte[] header = new byte[fragmentSize];
			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(header, offset, writerContext);
			offset = MP4FragmentWriter.writeAtomMFHD(header, offset, writerContext, media);
			offset = MP4FragmentWriter.writeStartTRAF(header, offset, writerContext);
			offset = MP4FragmentWriter.writeAtomTFHD(header, offset, writerContext, media);
			offset = MP4FragmentWriter.writeAtomTRUN(header, offset, writerContext, media);
			offset = MP4FragmentWriter.writeAtomSDTP(header, offset, writerContext, media);
			offset = MP4FragmentWriter.writeAtomUUID(header, offset, writerContext, media);
			offset = MP4FragmentWriter.writeStopTRAF(header, offset, writerContext);
			offset = MP4FragmentWriter.writeStopMOOF(header, offset, writerContext);
			offset = MP4FragmentWriter.writeStartMDAT(header, offset, writerContext);
			MP4FragmentWriter.writeStopMDAT(header, offset, writerContext, mediaSize);

			PacketFragmentList fragment = new PacketFragmentList();
			// The reply is the header followed by each packet's bytes, in the same list order the
			// header was written from.
			fragment.addPacketFragment(new PacketFragment(header, 0, fragmentSize));
			for (IMP4MediaPacket packet : packets)
				fragment.addPacketFragments(packet.getFragmentList());
			return fragment;
		}
	}
}
