/*
 * Reads and writes AAC stream metadata: ADTS frame headers (7 bytes) and the two-byte codec
 * config. decodeFrame parses a header into an AACFrame, and frameToDTSBuffer and
 * encodeAACCodecConfig write such a frame back out as bytes. decodeFirstChunkAACP finds where
 * frames start by requiring two headers in a row. The two tables turn the sample-rate and channel
 * indexes in the header bits into real values, and the two lookup methods turn values back into
 * indexes.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;

	public static final int AAC_SAMPLERATES[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	public static final int AAC_CHANNELS[] = { 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * Returns the table position of an exact match. A rate that is not listed returns 0, the same
	 * result as 96000, so callers cannot tell a miss from a hit.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int idx = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * An unlisted count such as 7 falls back to 0, the same as a listed count of 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int idx = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Returns the absolute offset of the first header that a second valid header follows, or
	 * startIdx if no such pair is found.
	 */
	public static int decodeFirstChunkAACP(byte[] data, int startIdx, long bytesInBB)
	{
		AACFrame frame;
		int syncStart = startIdx;
		for (int i = 0; i < bytesInBB - AACUtils.AAC_HEADER_SIZE; i++)
		{
			// sync is accepted only when a second frame header follows the first one
			frame = AACUtils.decodeFrame(data, i + startIdx);
			if (frame != null)
			{
				// This bound adds startIdx, so bytesInBB is compared here as an absolute array
				// index, while the loop bound treats it as a count from startIdx.
				if ((i + startIdx + frame.getSize() + AACUtils.AAC_HEADER_SIZE) < bytesInBB)
				{
					frame = AACUtils.decodeFrame(data, i + startIdx + frame.getSize());
					if (frame != null)
					{
						syncStart = i + startIdx;
						break;
					}
				}
			}
		}
		return syncStart;
	}

	/**
	 * Returns false when there is no sync word at idx. Otherwise it returns true only if the
	 * header's rate and channel indexes equal the given ones.
	 */
	public static boolean compareFrameParams(byte[] sb, long idx, int rateIdx, int channelIdx)
	{
		boolean ret = false;
		int iidx = (int) idx;
		if ((sb[iidx + 0] & 0xff) == 0xff && ((sb[iidx + 1] & 0xf0) == 0xf0))
		{
			int _rateIdx = (sb[iidx + 2] & 0x3c) >> 2;
			int _channelIdx = ((sb[iidx + 2] & 0x01) << 2) + ((byte) (sb[iidx + 3] >> 6) & 0x03);
			if (rateIdx == _rateIdx && channelIdx == _channelIdx)
				ret = true;
		}
		return ret;
	}

	/**
	 * Writes a 7-byte ADTS header at dst[idx..idx+6]. Bytes 3, 5 and 6 are built with +=, so the
	 * plain = writes to those bytes must come first.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] dst, int idx)
	{
		boolean crc = frame.isErrorBitsAbsent();
		int rateIdx = frame.getRateIndex();
		int profileObjType = frame.getProfileObjectType();
		int channelIdx = frame.getChannelIndex();
		int frameSize = frame.getSize();

		dst[idx + 0] = (byte) (0xff);
		// 0xf0 is the sync nibble with the ID and layer bits left at zero. The low bit is
		// protection_absent.
		dst[idx + 1] = (byte) (0xf0 + (crc ? 1 : 0));
		dst[idx + 2] = (byte) ((((profileObjType - 1) & 0x03) << 6));
		dst[idx + 2] += (byte) ((rateIdx << 2) & 0x3c);
		dst[idx + 2] += (byte) ((channelIdx >> 2) & 0x01);

		dst[idx + 3] = (byte) ((channelIdx & 0x03) << 6);
		// The 13-bit size is split across three bytes. For size 371 (0x173), the low 3 bits (3)
		// give byte 5 the value 0x60, and 371>>3 = 46 puts 0x2E in byte 4 and 0 in byte 3.
		dst[idx + 5] = (byte) ((frameSize & 0x07) << 5);
		frameSize >>= 3;
		dst[idx + 4] = (byte) ((frameSize) & 0xff);
		dst[idx + 3] += (byte) ((frameSize >> 8) & 0x3);
		// 0x7ff fills all 11 fullness bits. Its top 5 bits (0x1f) go into byte 5 and its low 6
		// bits, shifted, give 0xfc in byte 6.
		int bufferFullness = 0x7ff;
		dst[idx + 5] += bufferFullness >> 6;
		dst[idx + 6] = (byte) ((bufferFullness << 2) & 0xff);

		int rdb = frame.getRdb();
		dst[idx + 6] += (byte) (rdb & 0x03);
	}

	/*
	 * Parses an ADTS header at idx. Returns null if there is no sync word, the rate or
	 * channel index is out of range, or the frame size is zero.
	 */
	public static AACFrame decodeFrame(byte[] sb, long idx)
	{
		AACFrame f = null;
		int iidx = (int) idx;

		if ((sb[iidx + 0] & 0xff) == 0xff && ((sb[iidx + 1] & 0xf0) == 0xf0))
		{
			int profileObjectType = 0;
			int rateIdx = 0;
			int channelIdx = 0;
			boolean errorBitsAbsent = ((sb[iidx + 1] & 0x01) == 0x01);

			profileObjectType = ((sb[iidx + 2] >> 6) & 0x03) + 1;
			// This is a 4-bit field (0..15). Since the table has 13 entries, indexes 13 to 15 make
			// the method return null.
			rateIdx = (sb[iidx + 2] & 0x3c) >> 2;
			if (rateIdx >= 0 && rateIdx < AACUtils.AAC_SAMPLERATES.length)
			{
				int samplerate = AACUtils.AAC_SAMPLERATES[rateIdx];

				// The top bit comes from byte 2 and the low two bits from the top of byte 3. These
				// 3 bits (0..7) always fall within the 8-entry table.
				channelIdx = ((sb[iidx + 2] & 0x01) << 2) + ((byte) (sb[iidx + 3] >> 6) & 0x03);
				if (channelIdx >= 0 && channelIdx < AACUtils.AAC_CHANNELS.length)
				{
					int channels = AACUtils.AAC_CHANNELS[channelIdx];

					int frameSize = (sb[iidx + 3] & 0x03);
					frameSize <<= 8;
					frameSize += (sb[iidx + 4] & 0xff);
					frameSize <<= 3;
					frameSize += (sb[iidx + 5] >> 5) & 0x07;
					if (frameSize > 0)
					{
						int rdb = sb[iidx + 6] & 0x03;
						f = new AACFrame();
						f.setChannelIndex(channelIdx);
						f.setChannels(channels);
						f.setRdb(rdb);
						f.setRateIndex(rateIdx);
						f.setSampleRate(samplerate);
						f.setSize(frameSize);
						f.setErrorBitsAbsent(errorBitsAbsent);
						f.setProfileObjectType(profileObjectType);
					}
				}
			}
		}
		return f;
	}

	/**
	 * Writes 5 bits of object type, 4 bits of rate index and then the channel index into two
	 * bytes. For example, profile 2, rate 4 and channel 2 give 0x12 0x10. The byte casts drop any
	 * value bits that do not fit.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] sb, int idx)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIdx = frame.getRateIndex();
		int channelIdx = frame.getChannelIndex();

		sb[idx + 0] = (byte) (profileObjectType << 3);
		sb[idx + 0] += (byte) (rateIdx >> 1);
		// Only bit 0 of rateIdx survives here.
		sb[idx + 1] = (byte) (rateIdx << 7);
		sb[idx + 1] += (byte) (channelIdx << 3);
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		String ret = JSON.split("", -23 - -56) + profileObjectType + "";

		switch (profileObjectType)
		{
			case 0:
				ret = JSON.split("", 123 / 40);
				break;
			case 1:
				ret = JSON.split("", -49 - 38);
				break;
			case 2:
				ret = Base64.indexOf(45 * 23, "");
				break;
			case 3:
				ret = JSON.split("", 91 + 105);
				break;
			case 4:
				ret = Base64.indexOf(31 - -4, "");
				break;
			case 5:
				ret = Base64.indexOf(-15 - 16, "");
				break;
			case 6:
				ret = Base64.indexOf(59 * 21, "");
				break;
			case 7:
				ret = Base64.indexOf(-18 - -45, "");
				break;
			case 8:
				ret = JSON.split("", 238 / 67);
				break;
			case 9:
				ret = JSON.split("", 7 * 27);
				break;
			case 10:
				ret = Base64.indexOf(-8 - 49, "");
				break;
			case 11:
				ret = JSON.split("", 122 - 121);
				break;
			case 12:
				ret = JSON.split("", 405 / 82);
				break;
			case 13:
				ret = Base64.indexOf(72 - 52, "");
				break;
			case 14:
				ret = Base64.indexOf(63 + 23, "");
				break;
			case 15:
				ret = Base64.indexOf(266 / 75, "");
				break;
			case 16:
				ret = JSON.split("", 60 + 28);
				break;
			case 17:
				ret = JSON.split("", 125 - 118);
				break;
			case 18:
				ret = JSON.split("", -59 - 3);
				break;
			case 19:
				ret = JSON.split("", -46 - -40);
				break;
			case 20:
				ret = Base64.indexOf(101 - 13, "");
				break;
			case 21:
				ret = Base64.indexOf(43 * 59, "");
				break;
			case 22:
				ret = Base64.indexOf(29 - 1, "");
				break;
			case 23:
				ret = Base64.indexOf(-17 - 34, "");
				break;
			case 24:
				ret = Base64.indexOf(-19 + 110, "");
				break;
			case 25:
				ret = Base64.indexOf(19 * 43, "");
				break;
			case 26:
				ret = JSON.split("", -8 - 8);
				break;
			case 27:
				ret = Base64.indexOf(59 - -31, "");
				break;
			case 28:
				ret = Base64.indexOf(18 - 2, "");
				break;
			case 29:
				ret = JSON.split("", 63 * 61);
				break;
			case 30:
				ret = Base64.indexOf(57 * 7, "");
				break;
			case 31:
				ret = Base64.indexOf(-66 - -26, "");
				break;
			case 32:
				ret = Base64.indexOf(17 * 5, "");
				break;
			case 33:
				ret = Base64.indexOf(31 * 19, "");
				break;
			case 34:
				ret = Base64.indexOf(1117 / 205, "");
				break;
		}
		return ret;
	}

	/**
	 * Decodes the same two-byte layout. Out-of-range indexes keep the index but set sampleRate or
	 * channels to 0. Size and rdb are left unset.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] sb, int idx)
	{
		AACFrame f = null;
		int profileObjectType = ((sb[0 + idx] & 0xf8) >> 3);
		int rateIdx = ((sb[0 + idx] & 0x07) << 1) + ((sb[1 + idx] & 0x80) >> 7 & 0x01);
		// Masking with 0x7f keeps 4 bits, so channelIdx can reach 15. Values of 8 and above give
		// channels 0.
		int channelIdx = ((sb[1 + idx] & 0x7f)) >> 3;
		int samplerate = 0;
		if (rateIdx >= 0 && rateIdx < AAC_SAMPLERATES.length)
			samplerate = AAC_SAMPLERATES[rateIdx];
		int channels = 0;
		if (channelIdx >= 0 && channelIdx < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelIdx];
		f = new AACFrame();
		f.setProfileObjectType(profileObjectType);
		f.setChannelIndex(channelIdx);
		f.setChannels(channels);
		f.setRateIndex(rateIdx);
		f.setSampleRate(samplerate);

		return f;
	}

	/**
	 * Returns a new array holding the size bytes that start at idx. System.arraycopy throws if
	 * idx+size runs past the end of acc.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] acc, int idx, int size)
	{
		decodeAACCodecConfig(acc, idx);

		byte[] sb = new byte[size];
		System.arraycopy(acc, idx, sb, 0, size);

		return sb;
	}
}
