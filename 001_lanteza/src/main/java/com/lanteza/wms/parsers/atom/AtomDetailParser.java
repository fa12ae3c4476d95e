package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// Reads the payload of the fragment boxes (ISO 14496-12) and of the uuid boxes this server writes into
// its fragments and DVR chunks. The data of a uuid box starts with its 16 byte extended type.
public class AtomDetailParser
{
	public static final int GUID_SIZE = 16;

	private static long readLong(byte[] data, int pos, int len)
	{
		long value = 0;
		// Big endian. Data shorter than pos + len throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	private static int readInt(byte[] data, int pos, int len)
	{
		// A 4 byte value with the top bit set comes back negative.
		return (int)readLong(data, pos, len);
	}

	private static byte[] data(IAtom atom)
	{
		byte[] data = atom.getData();
		// Null data becomes empty. Only the sdtp parser accepts that; the others throw on their
		// first read.
		return data == null ? new byte[0] : data;
	}

	// mfhd: version/flags, sequence number
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Offset 4 skips the version and flags.
		return new MfhdData(readInt(data, 4, 4));
	}

	// tfhd: version/flags, track id, then the fields the flags name
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xff;
		int flags = readInt(data, 1, 3);
		int pos = 4;
		int trackId = readInt(data, pos, 4);
		pos += 4;
		// -1 marks each optional field the flags leave out.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Fields follow in flag bit order, 0x01 up to 0x20, and pos depends on this order. For
		// example, flags 0x09 read 4 + 4 + 8 + 4 = 20 bytes.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = readLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	// trun: version/flags, sample count, optional data offset and first sample flags, then per sample
	// the duration, size, flags and composition time offset the flags name
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xff;
		int flags = readInt(data, 1, 3);
		int pos = 4;
		int count = readInt(data, pos, 4);
		pos += 4;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		// Optional fields come first, then the per sample fields in bit order 0x100 up to 0x800.
		// For example, flags 0x301 with count 2 read 4 + 4 + 4 + 2 * 8 = 28 bytes.
		if ((flags & 0x001) != 0)
		{
			dataOffset = readInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = readInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			int duration = -1;
			int size = -1;
			int sampleFlags = -1;
			// The composition offset defaults to 0, unlike the -1 of the other fields.
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = readInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = readInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	// sdtp: version/flags, then one dependency byte per sample
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Short or empty data gives version 0 and no sample bytes.
		int version = data.length > 0 ? data[0] & 0xff : 0;
		byte[] flags = new byte[Math.max(0, data.length - 4)];
		if (flags.length > 0)
			System.arraycopy(data, 4, flags, 0, flags.length);
		return new SdtpData(version, flags);
	}

	// duration uuid: version/flags, start time (8 bytes), duration (8 bytes)
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// uuid fields start at 20: the 16 byte extended type, then the 4 version and flags bytes.
		int pos = GUID_SIZE + 4;
		long startTime = readLong(data, pos, 8);
		long duration = readLong(data, pos + 8, 8);
		// Duration is passed first and start time second, the reverse of their order in the data.
		return new UUIDDurationData(duration, startTime);
	}

	// read ahead uuid: version/flags, a count byte, then start time and duration (8 bytes each) per entry
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUID_SIZE + 4;
		// The count is one unsigned byte, so there are at most 255 entries of 16 bytes.
		int count = data[pos] & 0xff;
		pos += 1;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = readLong(data, pos, 8);
			durations[i] = readLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// codec info uuid: version/flags, codec (2 bytes), type (4 bytes), size (2 bytes), the serialized codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUID_SIZE + 4;
		int codec = readInt(data, pos, 2);
		pos += 2;
		int type = readInt(data, pos, 4);
		pos += 4;
		int size = readInt(data, pos, 2);
		pos += 2;
		IMediaCodecInfo codecInfo = null;
		// codecInfo stays null when the size does not fit the data or the type is neither video
		// nor audio.
		if (size > 0 && pos + size <= data.length)
		{
			byte[] infoBytes = new byte[size];
			System.arraycopy(data, pos, infoBytes, 0, size);
			if (type == IVHost.CONTENTTYPE_VIDEO)
				codecInfo = new MediaCodecInfoVideo();
			else if (type == IVHost.CONTENTTYPE_AUDIO)
				codecInfo = new MediaCodecInfoAudio();
			if (codecInfo != null)
				codecInfo.deserialize(infoBytes, 0, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	// DVR chunk header uuid: version/flags, DVR start, UTC start, packet start and 90 kHz packet start
	// (8 bytes each), duration and bitrate (4 bytes each), then the size of the encryption info and its bytes
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUID_SIZE;
		// Version is the first of the 4 version and flags bytes. Up to bitrate the header takes 16
		// + 4 + 32 + 8 = 60 bytes.
		int version = data[pos] & 0xff;
		pos += 4;
		long dvrStart = readLong(data, pos, 8);
		pos += 8;
		long realStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart = readLong(data, pos, 8);
		pos += 8;
		long packetStart90 = readLong(data, pos, 8);
		pos += 8;
		int duration = readInt(data, pos, 4);
		pos += 4;
		int bitrate = readInt(data, pos, 4);
		pos += 4;
		DvrEncryptionInfoHolder encrypts = null;
		// Encryption info is optional. A missing size, a size of 0 or a size running past the data
		// leaves it null.
		if (pos + 4 <= data.length)
		{
			int encryptSize = readInt(data, pos, 4);
			pos += 4;
			if (encryptSize > 0 && pos + encryptSize <= data.length)
			{
				byte[] encryptBytes = new byte[encryptSize];
				System.arraycopy(data, pos, encryptBytes, 0, encryptSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// metadata uuid: version/flags, length (4 bytes), the metadata packet bytes
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUID_SIZE + 4;
		int len = readInt(data, pos, 4);
		pos += 4;
		// Clamped to the bytes present; a negative length becomes 0.
		len = Math.max(0, Math.min(len, data.length - pos));
		byte[] metadata = new byte[len];
		System.arraycopy(data, pos, metadata, 0, len);
		return new UUIDMetadataData(metadata);
	}

	// PIFF sample encryption uuid: version/flags, when flag 1 the algorithm id (3 bytes), IV size (1 byte)
	// and key id (16 bytes), then the sample count (4 bytes) and the per sample entries
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUID_SIZE;
		int version = data[pos] & 0xff;
		int flags = readInt(data, pos + 1, 3);
		pos += 4;
		int reserved = 0;
		if ((flags & 0x01) != 0)
			pos += 20;
		int count = readInt(data, pos, 4);
		pos += 4;
		// Entries are the raw remaining bytes, and count is not checked against them.
		int dataSize = Math.max(0, data.length - pos);
		byte[] entries = new byte[dataSize];
		System.arraycopy(data, pos, entries, 0, dataSize);
		return new UUIDPlayReadyData(version, count, flags, dataSize, reserved, entries);
	}
}
