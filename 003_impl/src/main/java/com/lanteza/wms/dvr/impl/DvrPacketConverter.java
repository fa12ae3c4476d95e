/*
 * Builds DVR chunks from live packet holders. Each typed entry point calls createChunk, which
 * flattens the holder tree and turns each leaf into a Sample with toSample. It then writes the
 * boxes inner first into separate byte arrays, so each size is known before writeBox prefixes it.
 * The result is moof followed by mdat, and the DvrChunk also carries start times, duration, codec
 * and encryption info. createDvrOnMetadataChunk instead wraps a metadata packet in one uuid box.
 * Null or sample-less input and IOException give null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a group of live packets into a DVR chunk: one MP4 fragment (moof: mfhd, traf [tfhd, trun, sdtp,
 * duration uuid], DVR header uuid, codec info uuid; then mdat with the samples), times in 100ns units.
 * The uuid boxes are laid out the way AtomDetailParser reads them (16 byte GUID, version/flags, fields).
 * H.264/H.265 samples lose their 5 FLV header bytes (the composition offset goes to the trun), other video 1,
 * AAC samples 2, other audio 1.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> CLASS = DvrPacketConverter.class;

	/**
	 * For example, a 40 ms gap becomes 400000.
	 */
	public static final long TIMESCALE_ADJUST = 10000;	// milliseconds to 100ns

	/**
	 * Holds the payload with the FLV prefix removed; timecode and ctts stay in milliseconds until
	 * they are written.
	 */
	private static class Sample
	{
		byte[] data;
		long timecode;
		long ctts;
		boolean key;
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		// The content type decides how toSample strips the prefix and which tfhd track id is
		// written: video 1, audio 2, data 3.
		return createChunk(IVHost.CONTENTTYPE_VIDEO, dvrTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(IVHost.CONTENTTYPE_AUDIO, dvrTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(IVHost.CONTENTTYPE_DATA, dvrTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTimecode, AMFPacket onMetadataPacket)
	{
		if (onMetadataPacket == null)
			return null;
		try
		{
			// The box size is 8 + 16 + 4 + 4 + payload, which is 132 bytes for a 100 byte packet.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			byte[] data = onMetadataPacket.getData();
			if (data == null)
				data = new byte[0];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream b = new DataOutputStream(body);
			b.write(guid(DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES));
			b.writeInt(1 << 24);	// version 1, no flags
			b.writeInt(data.length);
			b.write(data);
			writeBox(dos, "uuid", body.toByteArray());
			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bos.toByteArray());
			chunk.setDvrStart(dvrTime);
			chunk.setPacketStart(packetTimecode);
			chunk.setDuration(0);
			return chunk;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrPacketConverter.createDvrOnMetadataChunk: " + e.toString());
		}
		return null;
	}

	private final List<DvrPacketHolder> flatten(DvrPacketHolder holder)
	{
		// Depth-first, keeping holder order; a null holder yields an empty list.
		List<DvrPacketHolder> ret = new ArrayList<DvrPacketHolder>();
		if (holder == null)
			return ret;
		if (!holder.isGroup())
		{
			ret.add(holder);
			return ret;
		}
		for (DvrPacketHolder h : holder.getHolders())
			ret.addAll(flatten(h));
		return ret;
	}

	// one sample from an FLV style packet; null for codec config packets and empty packets
	protected Sample toSample(int type, DvrPacketHolder holder)
	{
		// Codec config packets give no sample, so they never reach the mdat.
		AMFPacket packet = holder.getPacket();
		if (packet == null || holder.isCodecConfig())
			return null;
		byte[] data = packet.getData();
		if (data == null)
			return null;
		Sample sample = new Sample();
		sample.timecode = holder.getPacketTimecode();
		int prefix = 0;
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (data.length < 1)
				return null;
			// The upper nibble is the frame type, with 1 meaning a key frame, and the lower nibble
			// is the codec: 0x17 is a key frame of codec 7.
			sample.key = ((data[0] >> 4) & 0x0f) == 1;
			int videoCodec = data[0] & 0x0f;
			prefix = 1;
			if (videoCodec == IVHost.CODEC_VIDEO_H264 || videoCodec == 12)	// H.264 / H.265: packet type and composition time follow
			{
				if (data.length < 5)
					return null;
				prefix = 5;
				// Bytes 2 to 4 hold a signed 24-bit composition offset; FF FF D8 becomes -40 after
				// sign extension.
				int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
				if ((cts & 0x800000) != 0)
					cts |= 0xff000000;
				sample.ctts = cts;
			}
		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			if (data.length < 1)
				return null;
			int codec = (data[0] >> 4) & 0x0f;
			// The upper nibble is the sound format. AAC carries one more byte, its packet type, so
			// a one-byte AAC packet gives no sample.
			prefix = codec == IVHost.CODEC_AUDIO_AAC ? 2 : 1;
			if (data.length < prefix)
				return null;
			sample.key = true;
		}
		else
			sample.key = true;
		// A packet exactly as long as its prefix yields an empty sample, which is still kept.
		sample.data = new byte[data.length - prefix];
		System.arraycopy(data, prefix, sample.data, 0, sample.data.length);
		return sample;
	}

	protected DvrChunk createChunk(int type, long dvrTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		if (packetHolder == null)
			return null;
		List<Sample> samples = new ArrayList<Sample>();
		int codec = 0;
		// codec comes from the first leaf with a non-zero codec, config packets included.
		for (DvrPacketHolder h : flatten(packetHolder))
		{
			if (codec == 0)
				codec = h.getCodec();
			Sample s = toSample(type, h);
			if (s != null)
				samples.add(s);
		}
		if (samples.isEmpty())
			return null;

		try
		{
			long startTc = samples.get(0).timecode;
			// The last sample lasts until endTc. Samples at 1000, 1040 and 1080 with duration 100
			// end at 1100, so the last lasts 20 ms; with duration 0 it lasts 0.
			long endTc = Math.max(startTc + duration, samples.get(samples.size() - 1).timecode);

			// traf
			ByteArrayOutputStream traf = new ByteArrayOutputStream();
			DataOutputStream t = new DataOutputStream(traf);
			ByteArrayOutputStream tfhd = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(tfhd);
			// No defaults are set here, so trun carries every value per sample.
			d.writeInt(0);	// version/flags
			d.writeInt(type == IVHost.CONTENTTYPE_VIDEO ? 1 : (type == IVHost.CONTENTTYPE_AUDIO ? 2 : 3));	// track id
			writeBox(t, "tfhd", tfhd.toByteArray());

			ByteArrayOutputStream trun = new ByteArrayOutputStream();
			d = new DataOutputStream(trun);
			d.writeInt(MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION | MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE | MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET);
			d.writeInt(samples.size());
			// Three ints per sample: duration, size, then composition offset.
			for (int i = 0; i < samples.size(); i++)
			{
				Sample s = samples.get(i);
				long next = i + 1 < samples.size() ? samples.get(i + 1).timecode : endTc;
				d.writeInt((int)((next - s.timecode) * TIMESCALE_ADJUST));
				d.writeInt(s.data.length);
				// A composition offset of -40 ms is written as -400000.
				d.writeInt((int)(s.ctts * TIMESCALE_ADJUST));
			}
			writeBox(t, "trun", trun.toByteArray());

			ByteArrayOutputStream sdtp = new ByteArrayOutputStream();
			d = new DataOutputStream(sdtp);
			// Version and flags 0, then one dependency byte per sample in sample order.
			d.writeInt(0);
			for (Sample s : samples)
				d.writeByte(s.key ? 36 : 20);	// depends on no other sample / depends on others
			writeBox(t, "sdtp", sdtp.toByteArray());

			ByteArrayOutputStream dur = new ByteArrayOutputStream();
			d = new DataOutputStream(dur);
			d.write(guid(MP4FragmentWriter.DURATION_GUID_BYTES));
			d.writeInt(1 << 24);	// version 1
			// Unlike the DVR header below, these two times are scaled: dvrTime 5000 becomes
			// 50000000 and a 100 ms span becomes 1000000.
			d.writeLong(dvrTime * TIMESCALE_ADJUST);
			d.writeLong((endTc - startTc) * TIMESCALE_ADJUST);
			writeBox(t, "uuid", dur.toByteArray());

			// moof
			ByteArrayOutputStream moof = new ByteArrayOutputStream();
			DataOutputStream m = new DataOutputStream(moof);
			ByteArrayOutputStream mfhd = new ByteArrayOutputStream();
			d = new DataOutputStream(mfhd);
			d.writeInt(0);
			d.writeInt(index + 1);	// sequence number
			writeBox(m, "mfhd", mfhd.toByteArray());
			writeBox(m, "traf", traf.toByteArray());

			// mediaSize feeds the header's bitrate: 50000 bytes over 2000 ms give 50000 * 8 * 1000
			// / 2000 = 200000 bits per second, and duration 0 gives 0.
			int mediaSize = 0;
			for (Sample s : samples)
				mediaSize += s.data.length;
			ByteArrayOutputStream hdr = new ByteArrayOutputStream();
			d = new DataOutputStream(hdr);
			d.write(guid(DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES));
			// The fields follow in this order: dvrTime, UTC time, first sample timecode, the 90
			// timecode, duration, bitrate, then encryption length and bytes. None is scaled by
			// TIMESCALE_ADJUST.
			d.writeInt(3 << 24);	// version 3
			d.writeLong(dvrTime);
			d.writeLong(packetHolder.getUtcTimecode());
			d.writeLong(startTc);
			d.writeLong(packetHolder.getPacketTimecode90());
			d.writeInt(duration);
			d.writeInt(duration > 0 ? (int)(mediaSize * 8L * 1000L / duration) : 0);	// bitrate
			DvrEncryptionInfoHolder enc = packetHolder.getEncryptions();
			// Null or empty encryption info writes length 0 and no bytes.
			byte[] encBytes = enc != null && !enc.isEmpty() ? enc.serialize() : new byte[0];
			d.writeInt(encBytes.length);
			d.write(encBytes);
			writeBox(m, "uuid", hdr.toByteArray());

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
			ByteArrayOutputStream ci = new ByteArrayOutputStream();
			d = new DataOutputStream(ci);
			d.write(guid(DvrChunkCreator.CODEC_INFO_GUID_BYTES));
			d.writeInt(1 << 24);	// version 1
			// codec is written as a short and type as an int, then the codec info size as a short
			// and its serialized bytes; null codec info writes size 0 and no bytes.
			d.writeShort(codec);
			d.writeInt(type);
			int ciSize = codecInfo == null ? 0 : codecInfo.getSerializeSize();
			d.writeShort(ciSize);
			if (ciSize > 0)
			{
				byte[] ciBytes = new byte[ciSize];
				codecInfo.serialize(ciBytes, 0);
				d.write(ciBytes);
			}
			writeBox(m, "uuid", ci.toByteArray());

			ByteArrayOutputStream mdat = new ByteArrayOutputStream();
			// Sample data goes in trun order, so each size entry lines up with its bytes.
			for (Sample s : samples)
				mdat.write(s.data);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			writeBox(o, "moof", moof.toByteArray());
			writeBox(o, "mdat", mdat.toByteArray());

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(out.toByteArray());
			chunk.setDvrStart(dvrTime);
			chunk.setDuration(duration);
			chunk.setPacketStart(startTc);
			chunk.setPacketStart90(packetHolder.getPacketTimecode90());
			chunk.setUtcStart(packetHolder.getUtcTimecode());
			// Media info is stored by the codec info's runtime type; any other type sets neither.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			if (enc != null && !enc.isEmpty())
				chunk.setEncrypts(enc);
			return chunk;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrPacketConverter.createChunk: " + e.toString());
		}
		return null;
	}

	// a uuid box's 16 byte user type
	private static final byte[] guid(byte[] guidBytes)
	{
		// Shorter arrays are zero padded, longer ones are cut to 16, and null gives 16 zero bytes.
		byte[] ret = new byte[16];
		if (guidBytes != null)
			System.arraycopy(guidBytes, 0, ret, 0, Math.min(16, guidBytes.length));
		return ret;
	}

	private static final void writeBox(DataOutputStream out, String name, byte[] body) throws IOException
	{
		// The size counts the 8 byte header of size and four-character name: a 20 byte body gives
		// 28.
		out.writeInt(8 + body.length);
		out.write(name.getBytes("US-ASCII"));
		out.write(body);
	}
}
