/*
 * Builds MPEG-2 transport stream PSI. It maps FLV codec ids to TS stream types, and writes a PAT
 * or PMT as one 188-byte packet at pptr in the caller's buffer, each with one section and a CRC-32
 * from crc32. The layout is fixed: one program (number 1), the PMT on PID 0x1000, and at most one
 * video and one audio stream. The caller supplies the continuity counter and must leave 188 bytes
 * free at pptr.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.wms.vhost.IVHost;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG1_VIDEO = 0x01;
	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0f;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_AAC_LATM = 0x11;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_AC3 = 0x81;

	// FLV video codec ids: 7 H.264, 10 MPEG-4 part 2, 11 MPEG-2
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case IVHost.CODEC_VIDEO_H264:
				return STREAMTYPE_H264;
			case IVHost.CODEC_VIDEO_MPEG4:
				return STREAMTYPE_MPEG4_VIDEO;
			case IVHost.CODEC_VIDEO_MPEG2:
				return STREAMTYPE_MPEG2_VIDEO;
		}
		// -1 for any other codec, which fillPMT treats as "leave this stream out".
		return -1;
	}

	// FLV audio codec ids: 10 AAC (carried as ADTS), 2 and 14 MP3
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case IVHost.CODEC_AUDIO_AAC:
				return STREAMTYPE_AAC_ADTS;
			case IVHost.CODEC_AUDIO_MP3:
			case 14:
				return STREAMTYPE_MPEG1_AUDIO;
		}
		return -1;
	}

	// MPEG-2 systems CRC-32 (polynomial 0x04C11DB7, no reflection, initial value 0xFFFFFFFF)
	public static int crc32(byte[] data, int offset, int len)
	{
		// Returns the raw register with no final XOR, which is the form the PSI CRC_32 field
		// takes. A receiver running the same CRC over the section plus these 4 bytes gets zero.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int j = 0; j < 8; j++)
			{
				if ((crc & 0x80000000) != 0)
					crc = (crc << 1) ^ 0x04c11db7;
				else
					crc <<= 1;
			}
		}
		return crc;
	}

	private static int writePacketHeader(byte[] block, int pptr, int pid, long cc)
	{
		// The whole packet is pre-filled with 0xff, so every byte after the section is stuffing.
		for (int i = 0; i < TS_PACKETLEN; i++)
			block[pptr + i] = (byte)0xff;
		block[pptr] = (byte)TS_SYNCBYTE;
		// 0x40 sets payload_unit_start_indicator, which is needed because a section and its
		// pointer_field begin in this packet.
		block[pptr + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		block[pptr + 2] = (byte)(pid & 0xff);
		// 0x10 means payload only with no adaptation field. The low four bits are cc modulo 16.
		block[pptr + 3] = (byte)(0x10 | (cc & 0x0f));
		block[pptr + 4] = 0; // pointer_field
		// The 4-byte header plus the 1-byte pointer_field puts the section at pptr + 5.
		return pptr + 5;
	}

	private static int finishSection(byte[] block, int sectionStart, int pos)
	{
		// The CRC covers table_id through the last section byte and is appended big-endian, so it
		// ends 4 bytes past pos.
		int crc = crc32(block, sectionStart, pos - sectionStart);
		block[pos++] = (byte)((crc >> 24) & 0xff);
		block[pos++] = (byte)((crc >> 16) & 0xff);
		block[pos++] = (byte)((crc >> 8) & 0xff);
		block[pos++] = (byte)(crc & 0xff);
		return pos;
	}

	// writes one 188 byte TS packet holding the program association table (one program, PMT on PMT_PID)
	public static void fillPAT(byte[] block, int pptr, long cc)
	{
		int pos = writePacketHeader(block, pptr, PAT_PID, cc);
		int sectionStart = pos;
		block[pos++] = 0x00; // table_id
		// 0xb0 sets section_syntax_indicator with the reserved bits; the length's high bits are
		// zero.
		block[pos++] = (byte)0xb0;
		// 13 counts the 5 bytes after the length field, plus one 4-byte program entry, plus the
		// 4-byte CRC.
		block[pos++] = 13; // section_length
		block[pos++] = 0x00;
		block[pos++] = 0x01; // transport_stream_id
		// Reserved bits, version 0, and current_next_indicator 1; section and last section numbers
		// follow as 0.
		block[pos++] = (byte)0xc1;
		block[pos++] = 0x00;
		block[pos++] = 0x00;
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		// 0xe0 fills the three reserved bits above the 13-bit PID.
		block[pos++] = (byte)(0xe0 | ((PMT_PID >> 8) & 0x1f));
		block[pos++] = (byte)(PMT_PID & 0xff);
		finishSection(block, sectionStart, pos);
	}

	// writes one 188 byte TS packet holding the program map table; a stream type below zero leaves that stream out
	public static void fillPMT(byte[] block, int pptr, long cc, boolean disablePCRPID, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pos = writePacketHeader(block, pptr, PMT_PID, cc);
		int sectionStart = pos;
		int esCount = (videoStreamType >= 0 ? 1 : 0) + (audioStreamType >= 0 ? 1 : 0);
		// The 9 fixed bytes are program number, version, two section numbers, PCR PID and
		// program_info_length, then 5 bytes per stream and a 4-byte CRC. Both streams give 9 + 10
		// + 4 = 23; video only gives 18.
		int sectionLength = 9 + (esCount * 5) + 4;
		// PCR PID 0x1fff means no PCR. Otherwise the PCR rides on the video PID if there is video,
		// else on the audio PID.
		int pcrPID = 0x1fff;
		if (!disablePCRPID)
			pcrPID = (videoStreamType >= 0) ? videoPID : audioPID;
		block[pos++] = 0x02; // table_id
		block[pos++] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		block[pos++] = (byte)(sectionLength & 0xff);
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		block[pos++] = (byte)0xc1;
		block[pos++] = 0x00;
		block[pos++] = 0x00;
		block[pos++] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		block[pos++] = (byte)(pcrPID & 0xff);
		// 0xf0 followed by 0 is a zero program_info_length, so no program descriptors follow.
		block[pos++] = (byte)0xf0;
		block[pos++] = 0x00; // program_info_length
		// Video is always written before audio when both are present.
		if (videoStreamType >= 0)
			pos = writeES(block, pos, videoStreamType, videoPID);
		if (audioStreamType >= 0)
			pos = writeES(block, pos, audioStreamType, audioPID);
		finishSection(block, sectionStart, pos);
	}

	/**
	 * One 5-byte PMT entry: stream_type, 13-bit PID with reserved bits, and an ES_info_length of
	 * zero.
	 */
	private static int writeES(byte[] block, int pos, int streamType, int pid)
	{
		block[pos++] = (byte)streamType;
		block[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		block[pos++] = (byte)(pid & 0xff);
		block[pos++] = (byte)0xf0;
		block[pos++] = 0x00;
		return pos;
	}
}
