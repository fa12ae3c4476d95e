package com.lanteza.wms.media.h263;

import com.lanteza.util.FLVUtils;

public class H263Utils
{
	// source format 1..5: sub-QCIF, QCIF, CIF, 4CIF, 16CIF
	public static final int[][] SOURCE_FORMAT_SIZES = { {0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152} };

	// Decodes an H.263 picture header (ITU-T H.263 5.1): PSC (22 bits), TR, PTYPE and, for the extended
	// format, PLUSPTYPE. Returns null if no picture start code is at offset.
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5 || offset + 5 > data.length)
			return null;
		// RFC 4629 payloads leave out the two zero bytes that start the picture start code
		int skipped = (data[offset] == 0 && data[offset + 1] == 0) ? 0 : 2;
		long bits = 0;
		for (int i = 0; i < 8; i++)
		{
			int idx = i - skipped;
			bits = (bits << 8) | ((idx >= 0 && idx < len) ? (data[offset + idx] & 0xff) : 0);
		}
		// picture start code: 0000 0000 0000 0000 1000 00
		if (((bits >>> 42) & 0x3fffff) != 0x20)
			return null;
		H263Frame frame = new H263Frame();
		frame.temporalReference = (int)((bits >>> 34) & 0xff);
		// PTYPE bits 1-2 must be "10"
		if (((bits >>> 32) & 0x03) != 0x02)
			return null;
		int sourceFormat = (int)((bits >>> 26) & 0x07);
		frame.sourceFormat = sourceFormat;
		if (sourceFormat >= 1 && sourceFormat <= 5)
		{
			frame.width = SOURCE_FORMAT_SIZES[sourceFormat][0];
			frame.height = SOURCE_FORMAT_SIZES[sourceFormat][1];
			frame.pictureCodingType = (int)((bits >>> 25) & 0x01);
		}
		else if (sourceFormat == 7)
		{
			// PLUSPTYPE: UFEP (3 bits), then when UFEP is 001 an 18 bit OPPTYPE, then the 9 bit MPPTYPE with the picture type first
			int ufep = (int)((bits >>> 23) & 0x07);
			int mpptypeShift = (ufep == 1) ? 23 - 18 - 3 : 23 - 3;
			frame.pictureCodingType = (int)((bits >>> mpptypeShift) & 0x07);
			if (ufep == 1)
			{
				int format = (int)((bits >>> 20) & 0x07);
				if (format >= 1 && format <= 5)
				{
					frame.width = SOURCE_FORMAT_SIZES[format][0];
					frame.height = SOURCE_FORMAT_SIZES[format][1];
				}
			}
		}
		else
			return null;
		frame.frameType = (frame.pictureCodingType == 0) ? FLVUtils.FLV_KFRAME : FLVUtils.FLV_PFRAME;
		return frame;
	}
}
