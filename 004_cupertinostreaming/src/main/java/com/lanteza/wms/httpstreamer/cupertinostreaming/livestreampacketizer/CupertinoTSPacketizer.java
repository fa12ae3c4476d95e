/*
 * Builds HLS chunk bytes from FLV-style packets. getTSHeader writes the PAT and PMT that open a
 * transport stream chunk. videoPacketToTS, audioPacketsToTS and dataPacketsToTS each wrap one
 * frame, audio group or ID3 tag in a PES packet split into 188-byte TS packets. The raw audio
 * methods and getAudioID3TagHeader serve packed audio chunks. State shared between calls: a 4-bit
 * continuity counter per PID, the stream's SPS/PPS and NAL length prefix size, the last AAC
 * configuration, and whether the last PMT listed video, which decides where audio carries the PCR.
 * getTSHeader should therefore run at each chunk start before its media packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns FLV style packets into MPEG-2 transport stream packets (ISO 13818-1) for HLS chunks:
 * PAT/PMT, H.264 (Annex B, with access unit delimiters and SPS/PPS before key frames),
 * AAC (ADTS), MP3 and AC-3 PES packets, ID3 timed metadata, and the packed audio form
 * (raw ADTS/MP3/AC-3 frames behind an ID3 tag holding the transport stream timestamp).
 * With a sample encryptor, SAMPLE-AES is applied to the video slices and the audio frames
 * and the PMT gets the stream types and descriptors of Apple's SAMPLE-AES format.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = TransportStreamUtils.TS_PACKETLEN;
	public static final int PID_PAT = TransportStreamUtils.PAT_PID;
	public static final int PID_PMT = TransportStreamUtils.PMT_PID;
	/**
	 * Fixed PIDs of the elementary streams in the PMT. nextCC keeps counters only for these three
	 * and the PAT and PMT PIDs.
	 */
	public static final int PID_VIDEO = 0x100;
	public static final int PID_AUDIO = 0x101;
	public static final int PID_ID3 = 0x102;

	public static final int STREAMID_VIDEO = 0xe0;
	public static final int STREAMID_AUDIO = 0xc0;
	public static final int STREAMID_PRIVATE1 = 0xbd;

	/**
	 * Stream types used beyond those in TransportStreamUtils: ID3 timed metadata and the three
	 * SAMPLE-AES variants.
	 */
	public static final int STREAMTYPE_ID3 = 0x15;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xdb;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xcf;
	public static final int STREAMTYPE_AC3_SAMPLEAES = 0xc1;

	public static final String ID3_OWNER_TIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	public static final String ID3_OWNER_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";

	private static final byte[] NAL_STARTCODE = {0, 0, 0, 1};
	private static final byte[] NAL_AUD = {0, 0, 0, 1, 0x09, (byte)0xf0};

	/**
	 * One counter per PID, each wrapping from 15 to 0 in nextCC. They run on across chunks until
	 * resetCounters sets them back to 0.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccID3 = 0;

	private boolean forceH264Baseline = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Set by every getTSHeader call. While it is false, audio PES packets carry the PCR.
	 */
	private boolean hasVideo = true;
	/**
	 * Last SPS and PPS list seen. They are inserted before key frames that bring no SPS of their
	 * own.
	 */
	private byte[] sps = null;
	private List<byte[]> ppss = new ArrayList<byte[]>();
	/**
	 * Byte size of the length prefix in front of each NAL unit, read from the AVC configuration;
	 * it is 4 until one is read.
	 */
	private int nalUnitLen = 4;
	/**
	 * Last decoded AAC configuration. ADTS headers are built from it, and AAC frames are dropped
	 * while it is null.
	 */
	private AACFrame aacConfig = null;

	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccID3 = 0;
	}

	public void setForceH264BaselineProfile(boolean forceH264Baseline)
	{
		this.forceH264Baseline = forceH264Baseline;
	}

	/**
	 * A value above 0 replaces the configuration's profile in every ADTS header; -1 keeps the
	 * configuration's profile.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	/**
	 * When false, the PMT gets no ID3 stream and no metadata descriptors.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// a sample encryptor (SAMPLE-AES) or null; chunk encryptors work on the finished chunk instead
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	/**
	 * PAT and PMT packets that start a TS chunk. A codec id of -1 leaves that stream out; the PCR is
	 * carried on the video PID, or on the audio PID when there is no video.
	 */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncrypted)
	{
		// Codec info fills the SPS/PPS and AAC config only when none is known yet, so values
		// already read from the stream are not overwritten.
		if (codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null && sps == null)
			ingestAVCC(codecInfoVideo.getCodecConfig(), 0);
		if (codecInfoAudio != null && audioCodec == 10 && aacConfig == null)
			ingestAACConfig(codecInfoAudio);

		// A negative codec gives stream type -1, which drops the video entry and clears hasVideo
		// below.
		int videoStreamType = videoCodec < 0 ? -1 : TransportStreamUtils.videoCodecToStreamType(videoCodec);
		if (videoStreamType == TransportStreamUtils.STREAMTYPE_H264 && sampleEncrypted)
			videoStreamType = STREAMTYPE_H264_SAMPLEAES;

		int audioStreamType = -1;
		byte[] audioDescriptors = new byte[0];
		// Codec 10 maps to AAC in ADTS, 2 and 14 to MPEG-1 audio, and 1 to AC-3. Any other codec
		// leaves audio out of the PMT.
		switch (audioCodec)
		{
			case 10:
				audioStreamType = sampleEncrypted ? STREAMTYPE_AAC_SAMPLEAES : TransportStreamUtils.STREAMTYPE_AAC_ADTS;
				break;
			case 2:
			case 14:
				audioStreamType = TransportStreamUtils.STREAMTYPE_MPEG1_AUDIO;
				break;
			case 1:
				audioStreamType = sampleEncrypted ? STREAMTYPE_AC3_SAMPLEAES : TransportStreamUtils.STREAMTYPE_AC3;
				break;
		}
		// SAMPLE-AES audio gets two descriptors. The private data descriptor (tag 0x0f) names the
		// format. The registration descriptor (tag 0x05) holds "apad" followed by the same setup
		// information that the packed audio ID3 header carries.
		if (sampleEncrypted && (audioCodec == 10 || audioCodec == 1))
		{
			byte[] setupInfo = audioSetupInformation(audioCodec, codecInfoAudio);
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			writeDescriptor(d, 0x0f, ascii(audioCodec == 10 ? "aacd" : "ac3d"));
			byte[] reg = new byte[4 + setupInfo.length];
			System.arraycopy(ascii("apad"), 0, reg, 0, 4);
			System.arraycopy(setupInfo, 0, reg, 4, setupInfo.length);
			writeDescriptor(d, 0x05, reg);
			audioDescriptors = d.toByteArray();
		}

		hasVideo = videoStreamType >= 0;

		// Two TS packets: the PAT in the first and the PMT in the second. Each call uses up one
		// continuity count on both PIDs.
		byte[] header = new byte[TS_PACKETLEN * 2];
		TransportStreamUtils.fillPAT(header, 0, nextCC(PID_PAT));

		// PMT section
		ByteArrayOutputStream programInfo = new ByteArrayOutputStream();
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		if (videoStreamType >= 0)
			writeES(es, videoStreamType, PID_VIDEO, sampleEncrypted ? descriptorBytes(0x0f, ascii("zavc")) : new byte[0]);
		if (audioStreamType >= 0)
			writeES(es, audioStreamType, PID_AUDIO, audioDescriptors);
		if (enableDataEvents)
		{
			// metadata_pointer_descriptor (program) and metadata_descriptor (stream) for ID3 timed metadata
			byte[] ptr = new byte[15];
			// Bytes 0 to 10 name ID3 as the application and metadata format. Byte 11 is service id
			// 0, byte 12 is a flags byte, and the pointer ends with the program number.
			fillMetadataIds(ptr);
			ptr[11] = 0;
			ptr[12] = 0x1f;
			ptr[13] = (byte)((TransportStreamUtils.PROGRAM_NUMBER >> 8) & 0xff);
			ptr[14] = (byte)(TransportStreamUtils.PROGRAM_NUMBER & 0xff);
			writeDescriptor(programInfo, 0x25, ptr);

			// The stream-level descriptor uses the same ids and flags layout but has no program
			// number, 13 bytes in all.
			byte[] md = new byte[13];
			fillMetadataIds(md);
			md[11] = 0;
			md[12] = 0x0f;
			writeES(es, STREAMTYPE_ID3, PID_ID3, descriptorBytes(0x26, md));
		}

		// PID 0x1fff is the null PID, used when the PMT lists neither video nor audio.
		int pcrPID = videoStreamType >= 0 ? PID_VIDEO : (audioStreamType >= 0 ? PID_AUDIO : 0x1fff);
		ByteArrayOutputStream section = new ByteArrayOutputStream();
		// section_length counts the bytes after itself: 9 fixed bytes from program_number to
		// program_info_length, then descriptors, the ES loop and the 4-byte CRC. For H.264 plus
		// AAC with no data events and no encryption: 9 + 0 + 10 + 4 = 23.
		int sectionLength = 9 + programInfo.size() + es.size() + 4;
		section.write(0x02);
		section.write(0xb0 | ((sectionLength >> 8) & 0x0f));
		section.write(sectionLength & 0xff);
		section.write((TransportStreamUtils.PROGRAM_NUMBER >> 8) & 0xff);
		section.write(TransportStreamUtils.PROGRAM_NUMBER & 0xff);
		// 0xc1 packs reserved bits, version 0 and current_next 1. The two zero bytes are the
		// section number and the last section number.
		section.write(0xc1);
		section.write(0x00);
		section.write(0x00);
		section.write(0xe0 | ((pcrPID >> 8) & 0x1f));
		section.write(pcrPID & 0xff);
		section.write(0xf0 | ((programInfo.size() >> 8) & 0x0f));
		section.write(programInfo.size() & 0xff);
		writeBytes(section, programInfo.toByteArray());
		writeBytes(section, es.toByteArray());
		byte[] sectionBytes = section.toByteArray();
		// The CRC covers the section from table_id through the last ES entry and is appended
		// big-endian after it.
		int crc = TransportStreamUtils.crc32(sectionBytes, 0, sectionBytes.length);

		// The PMT packet is prefilled with 0xff so that everything after the CRC is stuffing. The
		// section plus CRC must fit the 183 bytes after the pointer field, since only one PMT
		// packet is written.
		int pos = TS_PACKETLEN;
		for (int i = 0; i < TS_PACKETLEN; i++)
			header[pos + i] = (byte)0xff;
		header[pos++] = (byte)TransportStreamUtils.TS_SYNCBYTE;
		// 0x40 sets payload_unit_start; the 0x10 in the fourth byte means payload only.
		header[pos++] = (byte)(0x40 | ((PID_PMT >> 8) & 0x1f));
		header[pos++] = (byte)(PID_PMT & 0xff);
		header[pos++] = (byte)(0x10 | nextCC(PID_PMT));
		header[pos++] = 0; // pointer_field
		System.arraycopy(sectionBytes, 0, header, pos, sectionBytes.length);
		pos += sectionBytes.length;
		header[pos++] = (byte)((crc >> 24) & 0xff);
		header[pos++] = (byte)((crc >> 16) & 0xff);
		header[pos++] = (byte)((crc >> 8) & 0xff);
		header[pos++] = (byte)(crc & 0xff);

		return header;
	}

	/**
	 * The ID3 tag that starts a packed audio chunk: a PRIV frame with the 33 bit MPEG-2 timestamp of the
	 * first audio frame, and for SAMPLE-AES the PRIV frame with the audio setup information.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncrypted)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		byte[] ts = new byte[8];
		// Only the low 33 bits form a valid MPEG-2 timestamp. They are written as 8 bytes
		// big-endian, so 2^33 + 90000 becomes 00 00 00 00 00 01 5F 90.
		long pts = timecode90 & 0x1ffffffffL;
		for (int i = 0; i < 8; i++)
			ts[i] = (byte)((pts >> (56 - (8 * i))) & 0xff);
		writeBytes(frames, privFrame(ID3_OWNER_TIMESTAMP, ts));
		if (sampleEncrypted && (audioCodec == 10 || audioCodec == 1))
			writeBytes(frames, privFrame(ID3_OWNER_AUDIODESCRIPTION, audioSetupInformation(audioCodec, codecInfoAudio)));
		return id3Tag(frames.toByteArray());
	}

	// AVC decoder configuration (FLV AVC sequence header) of the stream: SPS/PPS and NAL unit length
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Skips the 5-byte FLV video header. Packets of 5 bytes or fewer carry no configuration
		// and change nothing.
		if (packet != null && packet.getSize() > 5)
			ingestAVCC(packet.getData(), 5);
	}

	private final void ingestAVCC(byte[] data, int offset)
	{
		// The previous SPS, PPS list and prefix size stay in place when the configuration cannot
		// be split apart or has no SPS.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, offset, data.length - offset);
		if (parts != null && parts.sps != null)
		{
			sps = parts.sps;
			ppss = parts.ppss;
			nalUnitLen = parts.nalUnitLen;
		}
	}

	private final void ingestAACConfig(IMediaCodecInfo codecInfo)
	{
		// At least 2 bytes are needed. A shorter or missing config leaves aacConfig as it was.
		byte[] config = codecInfo == null ? null : codecInfo.getCodecConfig();
		if (config != null && config.length >= 2)
			aacConfig = AACUtils.decodeAACCodecConfig(config, 0);
	}

	// one H.264 frame as a video PES packet (PTS/DTS, PCR and random access flag on key frames)
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Only codec 7 with data after the 5-byte header is packetized. Null tells the caller
		// there is nothing to write.
		if (packet == null || packet.getSize() <= 5 || FLVUtils.getVideoCodec(packet) != 7)
			return null;

		// Per-packet codec info serves as a fallback when no sequence header has filled the SPS
		// yet.
		if (sps == null && holder.getCodecInfo() != null && holder.getCodecInfo().getCodecConfig() != null)
			ingestAVCC(holder.getCodecInfo().getCodecConfig(), 0);

		byte[] data = packet.getData();
		int end = packet.getSize();
		boolean key = holder.isKey();

		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		// a four byte start code would read as a length prefix of one
		if (nalUnitLen == 4 && end >= 9 && data[5] == 0 && data[6] == 0 && data[7] == 0 && data[8] == 1)
			pos = end;
		// Walks big-endian length prefixes of nalUnitLen bytes; for example, prefix 00 00 00 1A
		// gives a 26-byte NAL unit right after it. A zero length or one running past the end stops
		// the walk and keeps the units found so far.
		while (pos + nalUnitLen <= end)
		{
			int len = 0;
			for (int i = 0; i < nalUnitLen; i++)
				len = (len << 8) | (data[pos + i] & 0xff);
			pos += nalUnitLen;
			if (len <= 0 || pos + len > end)
				break;
			nals.add(new int[]{pos, len});
			pos += len;
		}
		// some encoders send Annex B (start codes) instead of length prefixed NAL units
		if (nals.size() == 0)
			nals = H264Utils.findNALUnits(data, 5, end - 5);
		// A frame with no NAL unit in either form gives null.
		if (nals.size() == 0)
			return null;
		// Notes whether the frame brings its own SPS, so the stored one is not written a second
		// time.
		boolean hasSPS = false;
		for (int[] nal : nals)
		{
			if (nal[1] > 0 && (data[nal[0]] & 0x1f) == H264Utils.NALTYPE_SPS)
				hasSPS = true;
		}

		ByteArrayOutputStream es = new ByteArrayOutputStream(end + 64);
		// Every access unit begins with this delimiter, which is why delimiter units found in the
		// frame are skipped below.
		writeBytes(es, NAL_AUD);
		// Key frames without in-band parameter sets get the stored SPS and every stored PPS ahead
		// of the slices, so decoding can start at that frame.
		if (key && !hasSPS && sps != null)
		{
			writeBytes(es, NAL_STARTCODE);
			writeBytes(es, patchSPS(sps, 0, sps.length));
			for (byte[] pps : ppss)
			{
				writeBytes(es, NAL_STARTCODE);
				writeBytes(es, pps);
			}
		}
		for (int[] nal : nals)
		{
			if (nal[1] <= 0)
				continue;
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == H264Utils.NALTYPE_AUD)
				continue;
			// Null means the NAL unit is copied from the packet unchanged. SPS units pass through
			// patchSPS. With an encryptor, slice and IDR units are unescaped first and replaced by
			// the encryptor's output.
			byte[] nalBytes = null;
			if (nalType == H264Utils.NALTYPE_SPS)
				nalBytes = patchSPS(data, nal[0], nal[1]);
			else if (encryptor != null && (nalType == H264Utils.NALTYPE_SLICE || nalType == H264Utils.NALTYPE_IDR))
			{
				byte[] raw = H264Utils.nalUnescape(data, nal[0], nal[1]);
				nalBytes = encryptor.encryptVideoNALUnit(raw, 0, raw.length);
			}
			writeBytes(es, NAL_STARTCODE);
			if (nalBytes != null)
				writeBytes(es, nalBytes);
			else
				es.write(data, nal[0], nal[1]);
		}

		// DTS is the holder's 90 kHz time, and PTS adds the FLV composition offset in ms times 90;
		// for example, 40 ms adds 3600 ticks.
		long dts = holder.getTimecode90();
		long pts = dts + (FLVUtils.getVideoTimecodeOffset(packet) * 90L);
		// The video PES length is left at 0. Every video packet carries a PCR equal to its DTS,
		// and key frames also set the random access flag.
		byte[] pes = pesPacket(STREAMID_VIDEO, es.toByteArray(), pts, dts, true);
		return toTSPackets(PID_VIDEO, pes, true, dts, key);
	}

	private final byte[] patchSPS(byte[] data, int offset, int len)
	{
		// Works on a copy, so the packet and the stored SPS stay unchanged. Byte 1 follows the
		// one-byte NAL header and is the profile byte, which is rewritten when forced.
		byte[] nal = new byte[len];
		System.arraycopy(data, offset, nal, 0, len);
		// only Main and Extended profile SPS share the Baseline syntax
		if (forceH264Baseline && len > 3 && ((nal[1] & 0xff) == 77 || (nal[1] & 0xff) == 88))
			nal[1] = 66;
		return nal;
	}

	// a group of audio packets as one audio PES packet; the PTS is the one of the first frame
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// audioFrames returns -1 when it wrote nothing, for example for a group made only of AAC
		// config packets.
		long pts = audioFrames(holders, es);
		if (pts < 0 || es.size() == 0)
			return null;
		int codec = firstAudioCodec(holders);
		// Codec 1 goes out on private stream 1; every other audio codec uses stream id 0xc0.
		byte[] pes = pesPacket(codec == 1 ? STREAMID_PRIVATE1 : STREAMID_AUDIO, es.toByteArray(), pts, -1, false);
		// Audio carries the PCR, set to its first frame's PTS, only when the last PMT had no
		// video. Audio never sets the random access flag.
		return toTSPackets(PID_AUDIO, pes, !hasVideo, pts, false);
	}

	// packed audio: the raw ADTS frames of the group
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return rawAudio(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return rawAudio(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return rawAudio(holders);
	}

	/**
	 * Packed audio keeps the frames exactly as audioFrames wrote them, ADTS for AAC, with no PES
	 * timing. The chunk's ID3 header gives the start time instead.
	 */
	private final byte[] rawAudio(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		if (audioFrames(holders, es) < 0 || es.size() == 0)
			return null;
		return es.toByteArray();
	}

	/**
	 * Returns the codec of the first holder that has a packet, or -1 if none does. That one codec
	 * picks the stream id for the whole group.
	 */
	private final int firstAudioCodec(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			if (holder.getPacket() != null)
				return FLVUtils.getAudioCodec(holder.getPacket());
		}
		return -1;
	}

	// writes the audio frames of the holders (ADTS for AAC) and returns the 90 kHz time of the first, or -1
	private final long audioFrames(List<CupertinoPacketHolder> holders, ByteArrayOutputStream out)
	{
		long pts = -1;
		if (holders == null)
			return pts;
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Packets under 2 bytes are skipped, as each codec needs at least its FLV header byte
			// or bytes.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = FLVUtils.getAudioCodec(packet);
			byte[] frame = null;
			if (codec == 10)
			{
				// Config packets update aacConfig mid-group and write nothing, so they never set
				// the PTS.
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					if (size >= 4)
						aacConfig = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				if (aacConfig == null)
					ingestAACConfig(holder.getCodecInfo());
				// Without any AAC config no ADTS header can be built, so the frame is dropped.
				if (aacConfig == null)
					continue;
				frame = adtsFrame(data, 2, size - 2);
			}
			else if (codec == 2 || codec == 14 || codec == 1)
			{
				// MP3 and AC-3 frames follow a single FLV audio header byte.
				frame = new byte[size - 1];
				System.arraycopy(data, 1, frame, 0, frame.length);
			}
			else
				continue;

			// Only AAC and AC-3 frames are encrypted. A null result from the encryptor leaves the
			// frame unencrypted.
			if (encryptor != null && (codec == 10 || codec == 1))
			{
				byte[] enc = encryptor.encryptAudioFrame(codec, frame, 0, frame.length, 0);
				if (enc != null)
					frame = enc;
			}
			// The group's PTS is the time of the first frame actually written, not of the first
			// holder.
			if (pts < 0)
				pts = holder.getTimecode90();
			writeBytes(out, frame);
		}
		return pts;
	}

	private final byte[] adtsFrame(byte[] data, int offset, int len)
	{
		AACFrame frame = new AACFrame();
		// forceAACProfile above 0 takes priority over the configuration's object type.
		int profile = forceAACProfile > 0 ? forceAACProfile : aacConfig.getProfileObjectType();
		// ADTS carries profiles 1-4; HE-AAC (SBR/PS) goes as AAC LC at the core rate
		if (profile < 1 || profile > 4)
			profile = 2;
		frame.setProfileObjectType(profile);
		frame.setRateIndex(aacConfig.getRateIndex());
		frame.setChannelIndex(aacConfig.getChannelIndex());
		// The ADTS frame length counts the header as well as the raw data.
		frame.setSize(len + AACUtils.AAC_HEADER_SIZE);
		byte[] adts = new byte[len + AACUtils.AAC_HEADER_SIZE];
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		System.arraycopy(data, offset, adts, AACUtils.AAC_HEADER_SIZE, len);
		return adts;
	}

	// an ID3 tag as a timed metadata PES packet on the ID3 PID
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = serializeID3(id3Frames);
		if (tag == null)
			return null;
		// The ID3 PES uses private stream 1, has a PTS only and a bounded length, and never
		// carries the PCR or the random access flag.
		byte[] pes = pesPacket(STREAMID_PRIVATE1, tag, timecode90, -1, false);
		return toTSPackets(PID_ID3, pes, false, timecode90, false);
	}

	// packed audio: the ID3 tag goes between the frames as it is
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return serializeID3(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return serializeID3(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return serializeID3(id3Frames);
	}

	private static final byte[] serializeID3(ID3Frames id3Frames)
	{
		// Null or empty frames give null, which every caller returns as "nothing to write".
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		// getSize sizes the buffer. serializeTags may write fewer bytes, so the array is cut to
		// the written length.
		byte[] frames = new byte[id3Frames.getSize()];
		int len = id3Frames.serializeTags(frames, 0);
		if (len != frames.length)
		{
			byte[] tmp = new byte[len];
			System.arraycopy(frames, 0, tmp, 0, len);
			frames = tmp;
		}
		return id3Tag(frames);
	}

	// ID3v2.4 tag: "ID3", version 4.0, no flags, syncsafe size, then the frames
	private static final byte[] id3Tag(byte[] frames)
	{
		byte[] tag = new byte[10 + frames.length];
		System.arraycopy(ascii("ID3"), 0, tag, 0, 3);
		tag[3] = 4;
		tag[4] = 0;
		tag[5] = 0;
		// The tag size excludes its own 10-byte header and is written syncsafe.
		syncSafe(frames.length, tag, 6);
		System.arraycopy(frames, 0, tag, 10, frames.length);
		return tag;
	}

	private static final byte[] privFrame(String owner, byte[] body)
	{
		byte[] ownerBytes = ascii(owner);
		// The frame body is the owner string, a zero terminator left by the new array, then the
		// data. The size excludes the 10-byte frame header, whose two flag bytes stay 0.
		int size = ownerBytes.length + 1 + body.length;
		byte[] frame = new byte[10 + size];
		System.arraycopy(ascii("PRIV"), 0, frame, 0, 4);
		syncSafe(size, frame, 4);
		System.arraycopy(ownerBytes, 0, frame, 10, ownerBytes.length);
		System.arraycopy(body, 0, frame, 10 + ownerBytes.length + 1, body.length);
		return frame;
	}

	private static final void syncSafe(int value, byte[] buf, int offset)
	{
		// Stores 28 bits, 7 per byte with the top bit clear; for example, 200 becomes 00 00 01 48.
		buf[offset] = (byte)((value >> 21) & 0x7f);
		buf[offset + 1] = (byte)((value >> 14) & 0x7f);
		buf[offset + 2] = (byte)((value >> 7) & 0x7f);
		buf[offset + 3] = (byte)(value & 0x7f);
	}

	// SAMPLE-AES audio_setup_information: audio type, priming, version, setup data (AudioSpecificConfig or dac3)
	private static final byte[] audioSetupInformation(int audioCodec, MediaCodecInfoAudio codecInfoAudio)
	{
		// Missing codec info or a missing config gives empty setup data.
		byte[] setup = codecInfoAudio == null ? null : codecInfoAudio.getCodecConfig();
		if (setup == null)
			setup = new byte[0];
		String type = "zac3";
		if (audioCodec == 10)
		{
			// AAC object type 5 gives zach, 29 gives zacp and anything else gives zaac. Missing
			// codec info counts as 2, and AC-3 keeps zac3.
			int aot = codecInfoAudio == null ? 2 : codecInfoAudio.getAudioObjectType();
			type = aot == 5 ? "zach" : (aot == 29 ? "zacp" : "zaac");
		}
		byte[] info = new byte[8 + setup.length];
		System.arraycopy(ascii(type), 0, info, 0, 4);
		// Bytes 4 and 5 are a zero priming value, byte 6 is version 1, and byte 7 is the setup
		// length in a single byte.
		info[4] = 0;
		info[5] = 0;
		info[6] = 1;
		info[7] = (byte)setup.length;
		System.arraycopy(setup, 0, info, 8, setup.length);
		return info;
	}

	private static final void fillMetadataIds(byte[] buf)
	{
		// Writes metadata_application_format 0xffff with its ID3 identifier, then metadata_format
		// 0xff with the same identifier: 11 bytes.
		buf[0] = (byte)0xff;
		buf[1] = (byte)0xff;
		System.arraycopy(ascii("ID3 "), 0, buf, 2, 4);
		buf[6] = (byte)0xff;
		System.arraycopy(ascii("ID3 "), 0, buf, 7, 4);
	}

	private static final byte[] ascii(String str)
	{
		// Each char keeps only its low 8 bits; every caller passes an ASCII literal.
		byte[] ret = new byte[str.length()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)str.charAt(i);
		return ret;
	}

	private static final void writeBytes(ByteArrayOutputStream out, byte[] bytes)
	{
		out.write(bytes, 0, bytes.length);
	}

	private static final byte[] descriptorBytes(int tag, byte[] body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeDescriptor(out, tag, body);
		return out.toByteArray();
	}

	private static final void writeDescriptor(ByteArrayOutputStream out, int tag, byte[] body)
	{
		// Tag and length take one byte each, so a body has to stay under 256 bytes.
		out.write(tag);
		out.write(body.length);
		writeBytes(out, body);
	}

	private static final void writeES(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptors)
	{
		out.write(streamType);
		// The PID takes 13 bits and ES_info_length 12 bits, each under reserved bits set to 1.
		out.write(0xe0 | ((pid >> 8) & 0x1f));
		out.write(pid & 0xff);
		out.write(0xf0 | ((descriptors.length >> 8) & 0x0f));
		out.write(descriptors.length & 0xff);
		writeBytes(out, descriptors);
	}

	private final int nextCC(int pid)
	{
		// PIDs outside the five known ones return 0 and change no counter.
		int cc = 0;
		switch (pid)
		{
			case PID_PAT: cc = ccPAT; ccPAT = (ccPAT + 1) & 0x0f; break;
			case PID_PMT: cc = ccPMT; ccPMT = (ccPMT + 1) & 0x0f; break;
			case PID_VIDEO: cc = ccVideo; ccVideo = (ccVideo + 1) & 0x0f; break;
			case PID_AUDIO: cc = ccAudio; ccAudio = (ccAudio + 1) & 0x0f; break;
			case PID_ID3: cc = ccID3; ccID3 = (ccID3 + 1) & 0x0f; break;
		}
		return cc;
	}

	// PES packet (ISO 13818-1 2.4.3.6) with PTS, and DTS when dts >= 0 and differs; video gets length 0
	private static final byte[] pesPacket(int streamId, byte[] payload, long pts, long dts, boolean unbounded)
	{
		// A DTS is written only when it differs from the PTS, making the timestamp area 10 bytes
		// instead of 5. Audio and ID3 pass -1.
		boolean withDTS = dts >= 0 && dts != pts;
		int headerDataLen = withDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		pes[0] = 0;
		pes[1] = 0;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// PES_packet_length counts the bytes after itself: 3 header bytes, the timestamps and the
		// payload. Video and anything over 65535 get 0, meaning unbounded.
		int pesLen = 3 + headerDataLen + payload.length;
		if (unbounded || pesLen > 0xffff)
			pesLen = 0;
		pes[4] = (byte)((pesLen >> 8) & 0xff);
		pes[5] = (byte)(pesLen & 0xff);
		pes[6] = (byte)0x84; // '10', data_alignment_indicator
		// PTS_DTS_flags: 0x80 means PTS only, 0xc0 means both.
		pes[7] = (byte)(withDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// The 4-bit prefix is 0010 for a lone PTS, 0011 for a PTS followed by a DTS, and 0001 for
		// that DTS.
		writeTimestamp(pes, 9, withDTS ? 0x3 : 0x2, pts);
		if (withDTS)
			writeTimestamp(pes, 14, 0x1, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	private static final void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// Keeps 33 bits and splits them 3/15/15, with a marker bit of 1 after each part.
		ts &= 0x1ffffffffL;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)((ts >> 22) & 0xff);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos + 3] = (byte)((ts >> 7) & 0xff);
		buf[pos + 4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	// splits a PES packet into 188 byte TS packets; the first may carry the PCR and the random access flag,
	// the last is filled up with adaptation field stuffing
	private final byte[] toTSPackets(int pid, byte[] pes, boolean withPCR, long pcr90, boolean randomAccess)
	{
		// Capacity estimate: 176 payload bytes per packet, the amount a packet with a PCR holds,
		// plus two spare packets.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 176) + 2) * TS_PACKETLEN);
		byte[] packet = new byte[TS_PACKETLEN];
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			int remaining = pes.length - pos;
			int afLen = -1;
			// Only a PES's first packet gets a planned adaptation field: 1 flags byte, plus 6
			// bytes for a PCR.
			if (first && (withPCR || randomAccess))
				afLen = 1 + (withPCR ? 6 : 0);
			int payloadSpace = TS_PACKETLEN - 4 - (afLen >= 0 ? afLen + 1 : 0);
			// A short last piece is padded inside the adaptation field so that every packet is 188
			// bytes. For example, 100 bytes left with no field gives space 184, stuff 84 and afLen
			// 83, so 4 + 1 + 83 + 100 = 188. With 183 left, afLen is 0, a lone length byte.
			if (remaining < payloadSpace)
			{
				int stuff = payloadSpace - remaining;
				if (afLen < 0)
					afLen = stuff - 1;
				else
					afLen += stuff;
				payloadSpace = remaining;
			}

			int p = 0;
			packet[p++] = (byte)TransportStreamUtils.TS_SYNCBYTE;
			// payload_unit_start is set only on the first packet, where the PES header begins.
			packet[p++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[p++] = (byte)(pid & 0xff);
			// 0x30 means adaptation field plus payload, 0x10 payload only. Every packet uses up
			// one count of its PID.
			packet[p++] = (byte)((afLen >= 0 ? 0x30 : 0x10) | nextCC(pid));
			if (afLen >= 0)
			{
				int afEnd = p + 1 + afLen;
				packet[p++] = (byte)afLen;
				if (afLen > 0)
				{
					boolean pcrHere = first && withPCR;
					packet[p++] = (byte)((pcrHere ? 0x10 : 0) | ((first && randomAccess) ? 0x40 : 0));
					if (pcrHere)
					{
						// The PCR base is the 90 kHz time cut to 33 bits. In the fifth byte, bit 7
						// holds the base's lowest bit and the six reserved bits are 1. The 9-bit
						// extension is 0.
						long base = pcr90 & 0x1ffffffffL;
						packet[p++] = (byte)((base >> 25) & 0xff);
						packet[p++] = (byte)((base >> 17) & 0xff);
						packet[p++] = (byte)((base >> 9) & 0xff);
						packet[p++] = (byte)((base >> 1) & 0xff);
						packet[p++] = (byte)(((base & 0x01) << 7) | 0x7e);
						packet[p++] = 0;
					}
					// The remaining adaptation field bytes are 0xff stuffing.
					while (p < afEnd)
						packet[p++] = (byte)0xff;
				}
			}
			System.arraycopy(pes, pos, packet, p, payloadSpace);
			pos += payloadSpace;
			out.write(packet, 0, TS_PACKETLEN);
			first = false;
		}
		return out.toByteArray();
	}
}
