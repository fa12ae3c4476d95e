/*
 * Holds one decoded MPEG audio frame header and the sync state carried between frames.
 * MP3BufferedDecoder.decodeHeader fills the h_ fields, syncword and single_ch_mode.
 * calculateFrameSize reads frequency and bitrate_instant and stores framesize. The lookup methods
 * index the static tables straight from the h_ fields, so they need decoded values.
 */
package javazoom.jl.decoder.buffered;

// one decoded MPEG audio frame header (ISO 11172-3 / 13818-3), numbered as in javazoom.jl.decoder.Header
public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG25_LSF = 2;
	public static final int MPEG1 = 1;

	public static final int SINGLE_CHANNEL = 3;

	/**
	 * Rows are indexed by h_version (0, 1, 2 as the constants above), columns by
	 * h_sample_frequency.
	 */
	public static final int[][] frequencies = {
		{ 22050, 24000, 16000, 1 },
		{ 44100, 48000, 32000, 1 },
		{ 11025, 12000, 8000, 1 } };

	/**
	 * Indexed as [h_version][h_layer - 1][h_bitrate_index]; indexes 0 and 15 give 0.
	 */
	public static final int[][][] bitrates = {
		{
			{ 0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0 },
			{ 0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0 },
			{ 0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0 } },
		{
			{ 0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0 },
			{ 0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0 },
			{ 0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0 } },
		{
			{ 0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0 },
			{ 0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0 },
			{ 0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0 } } };

	public int h_headerstring = 0;
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;

	// frame length in bytes without the 4 header bytes
	public int framesize = 0;

	// header bits that must repeat from frame to frame (strict sync)
	public int syncword = 0;
	public boolean single_ch_mode = false;

	public int frequency()
	{
		// MPEG1 with index 0 gives 44100; a version outside 0 to 2 throws.
		return frequencies[h_version][h_sample_frequency];
	}

	public int samples_per_frame()
	{
		if (h_layer == 1)
			return 384;
		// Layer III of MPEG2 or MPEG2.5 gives 576; layers II and III otherwise give 1152.
		if (h_layer == 3 && h_version != MPEG1)
			return 576;
		return 1152;
	}

	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		// MPEG1 layer III with index 9 reads bitrates[1][2][9], which is 128000.
		return bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
