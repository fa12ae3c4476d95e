/*
 * Stand-in for the modified JLayer Header that the project's MP3 readers were written against
 * (Maven Central's jlayer 1.0.1 lacks getSyncHeader(byte[]) and the reader-based Bitstream).
 * Own code: parses a real MPEG-1/2/2.5 audio frame header, with only the members the readers call.
 */
package javazoom.jl.decoder;

public final class Header
{
	private static final int[][] SAMPLE_RATES = {
		{22050, 24000, 16000},	// MPEG-2
		{44100, 48000, 32000},	// MPEG-1
		{11025, 12000, 8000},	// MPEG-2.5
	};

	private static final int[][][] BITRATES = {
		{	// MPEG-2 and 2.5
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
		{	// MPEG-1
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
	};

	private int syncHeader = 0;
	private int version = 1;	// 0 MPEG-2, 1 MPEG-1, 2 MPEG-2.5
	private int layer = 3;
	private int bitrateIndex = 0;
	private int sampleFrequency = 0;
	private int paddingBit = 0;
	private int mode = 0;
	boolean vbr = false;
	int vbrFrames = 0;
	int vbrBytes = 0;

	// parses the 4 header bytes; false where they are no valid frame header
	boolean parse(int header)
	{
		if ((header & 0xffe00000) != 0xffe00000)
			return false;
		int versionBits = (header >>> 19) & 3;
		int layerBits = (header >>> 17) & 3;
		int bitrateBits = (header >>> 12) & 15;
		int frequencyBits = (header >>> 10) & 3;
		if (versionBits == 1 || layerBits == 0 || bitrateBits == 0 || bitrateBits == 15 || frequencyBits == 3)
			return false;
		syncHeader = header;
		version = versionBits == 3 ? 1 : (versionBits == 2 ? 0 : 2);
		layer = 4 - layerBits;
		bitrateIndex = bitrateBits;
		sampleFrequency = frequencyBits;
		paddingBit = (header >>> 9) & 1;
		mode = (header >>> 6) & 3;
		vbr = false;
		return true;
	}

	// the whole frame's length in bytes, header included
	int frameLength()
	{
		int bitrate = bitrate_instant();
		int frequency = frequency();
		if (layer == 1)
			return (12 * bitrate / frequency + paddingBit) * 4;
		if (layer == 3 && version != 1)
			return 72 * bitrate / frequency + paddingBit;
		return 144 * bitrate / frequency + paddingBit;
	}

	// offset of the Xing/Info tag inside the first frame
	int sideInfoEnd()
	{
		if (version == 1)
			return mode == 3 ? 4 + 17 : 4 + 32;
		return mode == 3 ? 4 + 9 : 4 + 17;
	}

	public int layer()
	{
		return layer;
	}

	public int mode()
	{
		return mode;
	}

	public int frequency()
	{
		return SAMPLE_RATES[version][sampleFrequency];
	}

	public int bitrate_instant()
	{
		return BITRATES[version == 1 ? 1 : 0][layer - 1][bitrateIndex] * 1000;
	}

	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)((vbrBytes * 8L * frequency()) / ((long)vbrFrames * samples_per_frame()));
		return bitrate_instant();
	}

	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		if (layer == 3 && version != 1)
			return 576;
		return 1152;
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int length = frameLength() - paddingBit;
		return length <= 0 ? 0 : streamsize / length;
	}

	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(syncHeader >>> 24);
		buf[1] = (byte)(syncHeader >>> 16);
		buf[2] = (byte)(syncHeader >>> 8);
		buf[3] = (byte)syncHeader;
	}
}
