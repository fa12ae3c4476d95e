/*
 * Scans MPEG-4 part 2 elementary streams for start codes (00 00 01 xx), with no state kept between
 * calls. decodeConfigBytes takes profile and level from the visual object sequence header, and
 * size, aspect and frame rate from the first video object layer header, read through a BitReader.
 * extractCodecBytes cuts the configuration headers out of an RTP packet. formatPacket tags a
 * packet with a frame type taken from its first VOP and replaces the packet's fragments with one
 * fragment covering the whole payload.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	/**
	 * Pixel aspect ratios as {num, den}, indexed by aspect_ratio_info codes 0 to 5. Code 0 gives
	 * num 0, which later leaves the display width equal to the coded width.
	 */
	public static final int[][] PIXEL_ASPECT = { {0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33} };

	private static boolean isStartCode(byte[] b, int p, int end)
	{
		// Needs the three prefix bytes and the code byte all before end, so p + 3 < end.
		return p + 3 < end && b[p] == 0 && b[p + 1] == 0 && b[p + 2] == 1;
	}

	// reads the visual object sequence and video object layer headers of MPEG-4 part 2 (ISO 14496-2 6.2.2, 6.2.3)
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int size)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + size;
		boolean foundVOL = false;
		// The bound p < end - 4 keeps b[p + 4] in range for the profile byte read after a 0xb0
		// code.
		for (int p = offset; p < end - 4; p++)
		{
			if (!isStartCode(b, p, end))
				continue;
			int code = b[p + 3] & 0xff;
			if (code == 0xb0)
			{
				info.profile_and_level_indication = b[p + 4] & 0xff;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0f;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && !foundVOL)
			{
				try
				{
					decodeVOL(b, p + 4, end - (p + 4), info);
					foundVOL = true;
				}
				catch (RuntimeException e)
				{
					return null;
				}
			}
		}
		if (!foundVOL)
			return null;
		// The display size starts as the coded size, and only the width is stretched by a
		// non-square pixel aspect. For example, 352x288 with code 2 (12:11) gives a display width
		// of 352 * 12 / 11 = 384, while the height stays 288.
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
		return info;
	}

	/**
	 * Reads fields in bitstream order, starting just past the 4-byte start code. Every skipped
	 * getInt must stay, or each later field shifts.
	 */
	private static void decodeVOL(byte[] b, int offset, int len, MPEG4CodecConfigInfo info)
	{
		BitReader br = new BitReader(b, offset, len);
		br.getInt(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		// When is_object_layer_identifier is set, a 4-bit version id and a 3-bit priority follow;
		// otherwise version 1 is assumed.
		if (br.getInt(1) == 1)
		{
			info.vo_ver_id = br.getInt(4);
			br.getInt(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		// Code 15 carries an explicit 8-bit numerator and denominator. Codes 6 to 14 leave num and
		// den untouched by this method.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.getInt(2); // chroma_format
			br.getInt(1); // low_delay
			// The five VBV reads skip 79 bits in total (16 + 16 + 16 + 15 + 16).
			if (br.getInt(1) == 1) // vbv_parameters
			{
				br.getInt(16);
				br.getInt(16);
				br.getInt(16);
				br.getInt(15);
				br.getInt(16);
			}
		}
		info.shape = br.getInt(2);
		// Shape 3 (grayscale) carries a 4-bit extension only when the version id is not 1.
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.getInt(4);
		br.getInt(1); // marker
		info.time_base_den = br.getInt(16);
		br.getInt(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The increment field is the smallest width with 2^bits >= time_base_den, at least 1.
			// For example, den 30000 gives 15 bits, and num 1001 gives 30000 / 1001, about 29.97
			// fps. A zero num leaves frameRate unset and avoids dividing by zero.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		}
		// Only rectangular shape (0) carries width and height here; other shapes leave frameWidth
		// and frameHeight as they were.
		if (info.shape == 0)
		{
			br.getInt(1);
			info.frameWidth = br.getInt(13);
			br.getInt(1);
			info.frameHeight = br.getInt(13);
			br.getInt(1);
			// The bitstream flag is "interlaced", so a 0 bit means progressive.
			info.progressive_frame = (br.getInt(1) == 0) ? 1 : 0;
		}
	}

	// the configuration headers (VOS, VO, VOL) ahead of the first group of VOPs or VOP in a frame, or null
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int size = packet.getSize();
		byte[] cb = packet.toArray();
		if (cb == null)
			return null;
		// The copy starts at the first configuration start code: VOS 0xb0, visual object 0xb5, or
		// any code up to 0x2f (VO and VOL). It stops at the first GOV 0xb3 or VOP 0xb6 after that
		// point, or at the packet end. A 0xb3 or 0xb6 seen before any configuration code is
		// ignored.
		int start = -1;
		int stop = size;
		boolean foundVOL = false;
		for (int p = 0; p < size - 3; p++)
		{
			if (!isStartCode(cb, p, size))
				continue;
			int code = cb[p + 3] & 0xff;
			if (code == 0xb0 || code == 0xb5 || code <= 0x2f)
			{
				if (start < 0)
					start = p;
				if (code >= 0x20 && code <= 0x2f)
					foundVOL = true;
			}
			else if ((code == 0xb3 || code == 0xb6) && start >= 0)
			{
				stop = p;
				break;
			}
		}
		// Returns null unless a VOL start code was among the headers, since decodeConfigBytes
		// needs one.
		if (!foundVOL || start < 0)
			return null;
		byte[] b = new byte[stop - start];
		System.arraycopy(cb, start, b, 0, b.length);
		return b;
	}

	// sets the packet's FLV frame type from its first VOP header: 1 I-VOP, 2 P/S-VOP, 3 B-VOP
	public static boolean formatPacket(RTPPacket packet, byte[] headerBytes)
	{
		int size = packet.getSize();
		byte[] cb = packet.toArray();
		if (cb == null)
			return false;
		// This default stays when no VOP header is found, or when the VOP coding type is P (1) or
		// S (3).
		int frameType = FLVUtils.FLV_PFRAME;
		for (int p = 0; p < size - 4; p++)
		{
			if (isStartCode(cb, p, size) && (cb[p + 3] & 0xff) == 0xb6)
			{
				// The VOP coding type is the top two bits of the byte after the 0xb6 code.
				int vopType = (cb[p + 4] >> 6) & 0x03;
				if (vopType == 0)
					frameType = FLVUtils.FLV_KFRAME;
				else if (vopType == 2)
					frameType = FLVUtils.FLV_DFRAME;
				break;
			}
		}
		packet.setFrameType(frameType);
		// The packet's fragments are replaced by a single fragment over the array from toArray,
		// covering bytes 0 to size.
		packet.clearFragments();
		packet.addFragment(new PacketFragment(cb, 0, size));
		return true;
	}
}
