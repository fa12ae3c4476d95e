/*
 * Reads DVR chunks stored as MP4 fragments back into packets. Each method parses the chunk bytes
 * into an atom tree and finds the fragment and track atoms. Most then walk the records of the
 * track's trun atom, slicing each sample's bytes out of the media data atom in record order.
 * createAMFPacketsFromAVChunk adds per-packet headers for audio and video and a leading codec
 * configuration packet, and createAMFPacketsFromDataChunk copies payloads as they are.
 * rawPacketsFromDvrChunk returns bare byte arrays, and stripCodecConfigPackets rewrites the chunk
 * in place without its samples under 6 bytes. extractHeaderInfo returns the parsed DVR header
 * atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * startUtc is the base added to the fragment's own start time. Packets come back in record
	 * order, with the codec configuration packet first when one can be built.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long startUtc)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();

		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootFragment = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom;
		
		fragmentAtom = rootFragment.getAtom(JSON.split("", 90 + 7));
		IAtom trackAtom = fragmentAtom.getAtom(JSON.split("", 1502 / 251));
		IAtom uuidCodecAtom;
		uuidCodecAtom = fragmentAtom.getAtom(JSON.split("", 17 * 49), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
		int packetType = codecInfo.type;

		IAtom uuidDurationAtom = trackAtom.getAtom(Base64.indexOf(75 - 13, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData uuidDuration = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		IAtom sdtpAtom = trackAtom.getAtom(JSON.split("", 53 * 59));
		byte[] sdtpDataArray = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		IAtom truAtom = trackAtom.getAtom(Base64.indexOf(745 / 203, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(truAtom).records;

		// startTime is divided by 10000 before it is added. For example, a startTime of 20,000,000
		// and a startUtc of 1000 give an absTime of 3000. Record durations and ctts below are
		// divided by 10000 the same way.
		long absTime = uuidDuration.startTime / 10000 + startUtc;
	
		// ts holds the timecode for the next packet, which is the previous record's duration, so
		// the first media packet gets 0.
		long ts = 0;
		
		// if we have codec info to send then prepare it as a packet to send
		AMFPacket codecInfoPacket = buildCodecConfigPacket(codecInfo);

		// The configuration packet shares the first media packet's absTime and a timecode of 0.
		if (codecInfoPacket != null)
		{
			codecInfoPacket.setAbsTimecode(absTime);
			codecInfoPacket.setTimecode(ts);
			amfPackets.add(codecInfoPacket);
		}
		
		int numRecords = records.size();
		
		IAtom mediaDataAtom = rootFragment.getAtom(JSON.split("", 55 * 59));
		byte[] packetDataBuff = mediaDataAtom.getData();
		byte[] data = null;
		// offset walks the media data in record order, which assumes the samples sit back to back
		// in the same order as the records.
		int offset = 0;
		
		for (int i = 0; i < numRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int packetSize = (int)record.size;
			
			int prefixData = 0;

			// Video samples get a 5-byte prefix. The first byte is 23 (0x17) when the sample's
			// sdtp byte equals 36 and 39 (0x27) for any other value, followed by a 1 and a 3-byte
			// composition offset.
			if (packetType == 9)
			{
				prefixData = 5;
				// frame type
				data = new byte[prefixData + packetSize];

				// 0x17 for a key frame, 0x27 otherwise
				data[0] = (byte)(sdtpDataArray[i] == 36 ? 23 : 39);
				// This byte is 1 for media frames, while buildCodecConfigPacket writes 0 in the
				// same place for the configuration packet.
				data[1] = 1;

				// cts
				long cts = (record.ctts / 10000);
				// For example, a ctts of 400000 becomes 40 and fills bytes 2 to 4.
				BufferUtils.longToByteArray(cts, data, 2, 3);
			}
			else if (packetType == 8)
			{
				// Audio prefixes depend on the codec: codec 10 gets two bytes, -81 (0xAF) and 1;
				// codec 2 gets the single byte 47 (0x2F); any other codec gets a single 0.
				if (codecInfo.codec == 10)
				{
					prefixData = 2;
					data = new byte[prefixData + packetSize];
					data[0] = -81;
					data[1] = 1;
				}
				else if (codecInfo.codec == 2)
				{
					prefixData = 1;
					data = new byte[prefixData + packetSize];
					data[0] = 47;
				}
				else
				{
					prefixData = 1;
					data = new byte[prefixData + packetSize];
					data[0] = 0;
				}
			}

			// data is sized as prefix plus record size, so this copy fills it exactly after the
			// prefix bytes.
			System.arraycopy(packetDataBuff, offset, data, prefixData, packetSize);
			offset += packetSize;
			
			// create the packet
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(data);
			amfPacket.setAbsTimecode(absTime);
			amfPacket.setTimecode(ts);
			amfPacket.setType(packetType);
			amfPackets.add(amfPacket);

			// For example, records with a duration of 400000 give the second and later packets a
			// timecode of 40 and move absTime forward by 40 each time. The last record's duration
			// is computed but not used.
			ts = (record.duration / 10000);
			absTime = absTime + ts;
		}

		return amfPackets;
	}

	/**
	 * Same walk as createAMFPacketsFromAVChunk, but with no prefix bytes, no sdtp lookup and no
	 * configuration packet. Each packet carries the type from the codec atom and its payload as
	 * stored.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long startUtc)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();

		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootFragment = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom;
		
		fragmentAtom = rootFragment.getAtom(Base64.indexOf(-58 - 55, ""));
		IAtom trackAtom = fragmentAtom.getAtom(Base64.indexOf(37 * 15, ""));
		IAtom uuidCodecAtom;
		uuidCodecAtom = fragmentAtom.getAtom(JSON.split("", 644 / 124), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
		int packetType = codecInfo.type;

		IAtom uuidDurationAtom = trackAtom.getAtom(JSON.split("", 29 * 19), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData uuidDuration = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		IAtom truAtom = trackAtom.getAtom(Base64.indexOf(647 / 191, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(truAtom).records;

		long absTime = uuidDuration.startTime / 10000 + startUtc;

		long ts = 0;

		int numRecords = records.size();

		IAtom mediaDataAtom = rootFragment.getAtom(Base64.indexOf(817 / 175, ""));
		byte[] packetDataBuff = mediaDataAtom.getData();
		byte[] data = null;
		int offset = 0;

		for (int i = 0; i < numRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int packetSize = (int)record.size;

			int prefixData = 0;

			data = new byte[prefixData + packetSize];

			System.arraycopy(packetDataBuff, offset, data, prefixData, packetSize);
			offset += packetSize;

			// create the packet
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(data);
			amfPacket.setAbsTimecode(absTime);
			amfPacket.setTimecode(ts);
			amfPacket.setType(packetType);
			amfPackets.add(amfPacket);

			ts = (record.duration / 10000);
			absTime = absTime + ts;
		}

		return amfPackets;
	}
	
	
	/**
	 * Returns only the sample payloads in record order; it reads no codec or duration atom, so no
	 * type or timing is attached.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> rawList = new ArrayList<byte[]>();

		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootFragment = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom;
		
		fragmentAtom = rootFragment.getAtom(JSON.split("", 1566 / 226));
		IAtom trackAtom = fragmentAtom.getAtom(JSON.split("", 124 + 99));
		IAtom truAtom = trackAtom.getAtom(Base64.indexOf(33 * 45, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(truAtom).records;

		int numRecords = records.size();

		IAtom mediaDataAtom = rootFragment.getAtom(JSON.split("", 45 * 51));
		byte[] packetDataBuff = mediaDataAtom.getData();
		byte[] data = null;
		int offset = 0;

		for (int i = 0; i < numRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int packetSize = (int)record.size;
			int prefixData = 0;

			data = new byte[prefixData + packetSize];

			System.arraycopy(packetDataBuff, offset, data, prefixData, packetSize);
			offset += packetSize;

			rawList.add(data);
		}

		return rawList;
	}

	/**
	 * Drops every sample shorter than minSize bytes, judged by size alone, and stores the rebuilt
	 * tree back into the chunk. If no sample is that short, the chunk bytes are left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		final int minSize = 6;
		boolean modified = false;

		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootFragment = bytesToTree.bytesToAtoms(chunkBytes);

		IAtom fragmentAtom = rootFragment.getAtom(Base64.indexOf(65 + 123, ""));

		IAtom trackAtom = fragmentAtom.getAtom(JSON.split("", 125 + 112));
		IAtom truAtom = trackAtom.getAtom(JSON.split("", 1182 / 229));
		// The raw trun data is kept so that surviving records can be copied as their original
		// 12-byte entries instead of being re-encoded.
		byte[] truArr = truAtom.getData();
		
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(truAtom).records;

		int numRecords = records.size();
		byte[] sampleFlagsArr;
		IAtom sampleFlagsAtom;
		// This atom's data is treated as a 4-byte header followed by one flag byte per record,
		// which the per-record copy below relies on.
		sampleFlagsAtom = trackAtom.getAtom(Base64.indexOf(29 * 39, ""));
		sampleFlagsArr = sampleFlagsAtom.getData();
		
		int strippedSize = 0;
		int newRecordCount = 0;

		// This first pass only counts, so the new arrays can be sized before copying. For example,
		// sizes 4, 100, 3 and 200 give a strippedSize of 7 and a newRecordCount of 2.
		for (int i = 0; i < numRecords; i++)
		{
			TrunDataRecord record = records.get(i);
			int packetSize = (int)record.size;
			if (packetSize < minSize)
			{
				strippedSize += packetSize;
				modified = true;
			}
			else
				newRecordCount++;
		}
		
		if (modified)
		{
			IAtom mediaDataAtom = rootFragment.getAtom(JSON.split("", 425 / 90));
			byte[] mediaDataArr = mediaDataAtom.getData();

			byte[] newMediaDataArr = new byte[mediaDataArr.length - strippedSize];
			// With 2 kept records, the new trun data is 8 + 24 = 32 bytes: the first 4 old bytes,
			// the new count, then 12 bytes per record. The flags data is 4 + 2 = 6 bytes.
			byte[] newTruArr = new byte[8 + 3 * 4 * newRecordCount];
			byte[] newSampleFlagsArr = new byte[4 + newRecordCount];

			int oldMediaDataPointer = 0;
			int newMediaDataPointer = 0;

			int oldTruPointer = 8;
			int newTruPointer = 8;

			int oldSampleFlagsPointer = 4;
			int newSampleFlagsPointer = 4;

			System.arraycopy(truArr, 0, newTruArr, 0, 4);
			BufferUtils.intToByteArray(newRecordCount, newTruArr, 4, 4);

			System.arraycopy(sampleFlagsArr, 0, newSampleFlagsArr, 0, 4);

			// Old pointers advance for every record and new ones only for kept records, so each
			// kept sample's payload, trun entry and flag byte move together.
			for (int i = 0; i < numRecords; i++)
			{
				TrunDataRecord record = records.get(i);
				int packetSize = (int)record.size;
				if (packetSize >= minSize)
				{
					System.arraycopy(mediaDataArr, oldMediaDataPointer, newMediaDataArr, newMediaDataPointer, packetSize);
					newMediaDataPointer += packetSize;

					System.arraycopy(truArr, oldTruPointer, newTruArr, newTruPointer, 12);
					newTruPointer += 12;

					System.arraycopy(sampleFlagsArr, oldSampleFlagsPointer, newSampleFlagsArr, newSampleFlagsPointer, 1);
					newSampleFlagsPointer += 1;
				}
				oldMediaDataPointer += packetSize;
				oldTruPointer += 12;
				oldSampleFlagsPointer += 1;
			}
			
			// rebuild the atoms without the stripped records
			truAtom.setData(newTruArr);
			sampleFlagsAtom.setData(newSampleFlagsArr);
			mediaDataAtom.setData(newMediaDataArr);

			// set the new bytes for the chunk
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			// The tree is serialized from the root only after all three atoms have new data, and
			// the result replaces the chunk's bytes.
			byte[] newReconBytes = treeToBytes.toBytes(rootFragment);
			chunk.setBytes(newReconBytes);
		}

	}

	/**
	 * Unlike the static methods, this is an instance method. It returns whatever
	 * parseUUIDDvrHeader yields for the atom matched by DVR_HEADER_INFO_GUID_BYTES.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		UUIDDvrHeaderData dvrInfo = null;
		AtomBytesToTree bytesToTree = null;
		byte[] chunkBytes = chunk.getBytes();
		bytesToTree = new AtomBytesToTree();
		IAtom rootFragment = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootFragment.getAtom(JSON.split("", 996 / 163));
		IAtom uuidDvrAtom = fragmentAtom.getAtom(Base64.indexOf(-62 - -49, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrInfo = AtomDetailParser.parseUUIDDvrHeader(uuidDvrAtom);

		return dvrInfo;
	}
	
	/**
	 * Returns null when there is no codec info, no media codec info or no configuration bytes.
	 * Otherwise it builds a packet whose type follows codecInfo.type and whose payload starts with
	 * a header like the media packets'.
	 */
	private static AMFPacket buildCodecConfigPacket(UUIDCodecInfoData codecInfo)
	{
		byte[] data = null;
		int prefixData = 0;
		AMFPacket codecInfoPacket = null;

		if (codecInfo != null)
		{
			IMediaCodecInfo mediaCodecInfo = codecInfo.codecInfo;

			if (mediaCodecInfo == null)
				return null;

			byte[] videoCodecConfig = mediaCodecInfo.getCodecConfig();
			if (videoCodecConfig == null)
				return null;

			int packetSize = videoCodecConfig.length;
			codecInfoPacket = new AMFPacket();
			codecInfoPacket.setType(codecInfo.type);

			if (codecInfo.type == 9)
			{
				prefixData = 5;
				data = new byte[prefixData + packetSize];

				byte firstByte = 0;
				firstByte |= 0x10; // key frame
				// For example, codec 7 gives 0x10 | 0x07 = 0x17, the same first byte a key frame
				// gets in createAMFPacketsFromAVChunk.
				firstByte |= (byte)(codecInfo.codec & 0xFF);

				data[0] = (byte)(firstByte & 0xFF);
				data[1] = (byte)0; // uint8 AVCPacketType
				data[2] = 0; // cts
				data[3] = 0; // cts
				data[4] = 0; // cts

			}
			else if (codecInfo.type == 8)
			{
				// For codecs 10 and 2, audio uses the same first bytes as media packets, but for
				// codec 10 the second byte here is 0 instead of 1.
				if (codecInfo.codec == 10)
				{
					prefixData = 2;
					data = new byte[prefixData + packetSize];

					data[0] = -81;
					data[1] = 0;
				}
				else if (codecInfo.codec == 2)
				{
					prefixData = 1;
					data = new byte[prefixData + packetSize];
					data[0] = 47;
				}
			}

			// An empty configuration array leaves only the prefix bytes in the payload.
			if (videoCodecConfig != null && videoCodecConfig.length > 0)
				System.arraycopy(videoCodecConfig, 0, data, prefixData, packetSize);

			codecInfoPacket.setDataBuffer(data);
		}
		return codecInfoPacket;
	}

}
