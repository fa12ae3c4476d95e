package com.lanteza.wms.media.ac3;

public class AC3Utils
{
	public static final int[] SAMPLERATES = { 48000, 44100, 32000 };
	public static final int[] BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640 };
	public static final int[] ACMOD_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };
	public static final int[] EAC3_BLOCKS = { 1, 2, 3, 6 };

	// Decodes the sync info and bit stream info of an AC-3 (A/52) or E-AC-3 syncframe. Returns null if none is at offset.
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		if (data == null || len < 8 || offset < 0 || offset + 8 > data.length)
			return null;
		if ((data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77)
			return null;

		int bsid = (data[offset + 5] >> 3) & 0x1f;
		AC3Frame frame = new AC3Frame();
		frame.bsid = bsid;
		if (bsid <= 10)
		{
			int fscod = (data[offset + 4] >> 6) & 0x03;
			int frmsizecod = data[offset + 4] & 0x3f;
			if (fscod == 3 || frmsizecod >= 38)
				return null;
			frame.fscod = fscod;
			frame.frmsizecod = frmsizecod;
			frame.sampleRate = SAMPLERATES[fscod];
			frame.bitRate = BITRATES[frmsizecod >> 1];
			int words = (frame.bitRate * 96000) / frame.sampleRate;
			if (fscod == 1)
				words += (frmsizecod & 0x01);
			frame.frameSize = words * 2;
			frame.samplesPerFrame = 1536;

			BitReader br = new BitReader(data, offset + 5);
			br.skip(5);
			frame.bsmod = br.read(3);
			frame.acmod = br.read(3);
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
				br.skip(2);
			if ((frame.acmod & 0x04) != 0)
				br.skip(2);
			if (frame.acmod == 2)
				br.skip(2);
			frame.lfeon = br.read(1);
		}
		else if (bsid <= 16)
		{
			frame.enhanced = true;
			BitReader br = new BitReader(data, offset + 2);
			br.skip(2); // strmtyp
			br.skip(3); // substreamid
			int frmsiz = br.read(11);
			int fscod = br.read(2);
			int numblkscod = 3;
			if (fscod == 3)
			{
				int fscod2 = br.read(2);
				if (fscod2 == 3)
					return null;
				frame.sampleRate = SAMPLERATES[fscod2] / 2;
			}
			else
			{
				numblkscod = br.read(2);
				frame.sampleRate = SAMPLERATES[fscod];
			}
			frame.fscod = fscod;
			frame.acmod = br.read(3);
			frame.lfeon = br.read(1);
			frame.frameSize = (frmsiz + 1) * 2;
			frame.samplesPerFrame = EAC3_BLOCKS[numblkscod] * 256;
			frame.bitRate = (int)(((long)frame.frameSize * 8L * frame.sampleRate) / (frame.samplesPerFrame * 1000L));
		}
		else
			return null;

		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	// The AC3SpecificBox (dac3) payload: fscod(2) bsid(5) bsmod(3) acmod(3) lfeon(1) bit_rate_code(5) reserved(5)
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		int bitRateCode = frame.frmsizecod >> 1;
		if (frame.enhanced)
		{
			bitRateCode = 0;
			for (int i = 0; i < BITRATES.length; i++)
			{
				if (BITRATES[i] <= frame.bitRate)
					bitRateCode = i;
			}
		}
		int bits = ((frame.fscod & 0x03) << 22) | ((frame.bsid & 0x1f) << 17) | ((frame.bsmod & 0x07) << 14) | ((frame.acmod & 0x07) << 11) | ((frame.lfeon & 0x01) << 10) | ((bitRateCode & 0x1f) << 5);
		byte[] config = new byte[3];
		config[0] = (byte)((bits >> 16) & 0xff);
		config[1] = (byte)((bits >> 8) & 0xff);
		config[2] = (byte)(bits & 0xff);
		return config;
	}

	static class BitReader
	{
		private byte[] data;
		private int bitPos;

		BitReader(byte[] data, int offset)
		{
			this.data = data;
			this.bitPos = offset * 8;
		}

		int read(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				int idx = bitPos >> 3;
				int bit = (idx < data.length) ? ((data[idx] >> (7 - (bitPos & 7))) & 0x01) : 0;
				value = (value << 1) | bit;
				bitPos++;
			}
			return value;
		}

		void skip(int count)
		{
			bitPos += count;
		}
	}
}
