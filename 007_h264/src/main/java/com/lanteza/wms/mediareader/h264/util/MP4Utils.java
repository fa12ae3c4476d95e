/*
 * Reads the descriptor chain of an MP4 esds box from a random-access reader into an ESDSData.
 * readEsdsData skips four bytes, reads a descriptor header through readDescriptor (one tag byte,
 * then readLength), skips three or two bytes depending on that tag, then expects the config
 * descriptor and reads its fields and the following spec descriptor's payload. One four-byte
 * scratch buffer is passed through every call. Read errors are printed and swallowed, so callers
 * can get a partly filled result.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils 
{
	public final static int MP4_TAG_ESDS_DESCRIPTOR = 0x3;
	public final static int MP4_TAG_CONFIG_DESCRIPTOR = 0x4;
	public final static int MP4_TAG_SPEC_DESCRIPTOR = 0x5;

	// descriptor length: up to 4 bytes of 7 bits each, high bit set means another byte follows
	static int readLength(IRandomAccessReader randomAccessReader, byte[] buf)
	{
		int ix = 0;
		int len = 0;
		try
		{
			while (ix++ < 4)
			{
				randomAccessReader.read(buf, 0, 1);
				int tmp = BufferUtils.byteArrayToInt(buf, 0, 1);
				// Big-endian, seven bits per byte: bytes 0x81 0x05 give 1, then (1 << 7) | 5 =
				// 133.
				len = (len << 7) | (tmp & 0x7F);
				if ((tmp & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.split("",1122/233) + e.toString());
		}
		// If a read throws, the length accumulated so far is returned.
		return len;
	}

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader randomAccessReader, byte[] buf)
	{
		MP4Descriptor tag = null;
		try
		{
			randomAccessReader.read(buf, 0, 1);
			int desc = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readLength(randomAccessReader, buf);
			tag = new MP4Descriptor(desc, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.split("",113) + e.toString());
		}
		// Null when a read throws; readEsdsData then fails on t.tag and lands in its own catch.
		return tag;
	}

	static ESDSData readEsdsData(IRandomAccessReader randomAccessReader)
	{
		ESDSData esdsData = new ESDSData();

		byte[] buf = new byte[4];

		try
		{
			randomAccessReader.seek(randomAccessReader.getFilePointer() + 4);
			MP4Descriptor t = readDescriptor(randomAccessReader, buf);
			if (t.tag == MP4_TAG_ESDS_DESCRIPTOR)
				randomAccessReader.seek(randomAccessReader.getFilePointer() + 3);
			else
				randomAccessReader.seek(randomAccessReader.getFilePointer() + 2);

			t = readDescriptor(randomAccessReader, buf);
			if (t.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				randomAccessReader.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);
			
				randomAccessReader.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);

				// Three bytes go into the four-byte buffer, so only offsets 0 to 2 are decoded.
				randomAccessReader.read(buf, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);

				randomAccessReader.read(buf, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);

				randomAccessReader.read(buf, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);
			
				t = readDescriptor(randomAccessReader, buf);
				// Without a matching tag and a positive length, specData stays as ESDSData
				// initialises it.
				if (t.tag == MP4_TAG_SPEC_DESCRIPTOR && t.len > 0)
				{
					esdsData.specData = new byte[t.len];
					randomAccessReader.read(esdsData.specData, 0, t.len);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(112+74, "") + e.toString());
		}
		
		return esdsData;
	}
}
