package javazoom.jl.decoder.buffered;

// MPEG audio frame header helpers working on the 4 header bytes of a frame held in a buffer
public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	// returns the header word of buf[0..3] when it is a valid frame header (in strict mode: of the same stream as data), else 0
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData data)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int headerstring = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		// All 11 frame sync bits must be set.
		if ((headerstring & 0xFFE00000) != 0xFFE00000)
			return 0;
		// Version bits 01 are reserved.
		if (((headerstring >>> 19) & 3) == 1)
			return 0;
		// Layer bits 00 are reserved.
		if (((headerstring >>> 17) & 3) == 0)
			return 0;
		// Bitrate index 15 is not allowed.
		if (((headerstring >>> 12) & 0xf) == 0xf)
			return 0;
		// Sample rate index 3 is reserved.
		if (((headerstring >>> 10) & 3) == 3)
			return 0;
		if (syncmode == STRICT_SYNC && data != null && data.syncword != 0)
		{
			// The mask keeps the sync, version, layer and sample rate bits, so the protection bit
			// may change between frames.
			if ((headerstring & 0xFFFE0C00) != data.syncword)
				return 0;
			if ((((headerstring >>> 6) & 3) == MP3HeaderData.SINGLE_CHANNEL) != data.single_ch_mode)
				return 0;
		}
		return headerstring;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData data)
	{
		data.h_headerstring = headerstring;
		int versionBits = (headerstring >>> 19) & 3;
		// Version bits 01 never reach here from a header that syncHeader accepted.
		data.h_version = versionBits == 3 ? MP3HeaderData.MPEG1 : (versionBits == 2 ? MP3HeaderData.MPEG2_LSF : MP3HeaderData.MPEG25_LSF);
		// Layer bits 3, 2 and 1 mean layer 1, 2 and 3.
		data.h_layer = 4 - ((headerstring >>> 17) & 3);
		data.h_protection_bit = (headerstring >>> 16) & 1;
		data.h_bitrate_index = (headerstring >>> 12) & 0xf;
		data.h_sample_frequency = (headerstring >>> 10) & 3;
		data.h_padding_bit = (headerstring >>> 9) & 1;
		data.h_mode = (headerstring >>> 6) & 3;
		data.h_mode_extension = (headerstring >>> 4) & 3;
		if (syncmode == INITIAL_SYNC || data.syncword == 0)
		{
			data.syncword = headerstring & 0xFFFE0C00;
			data.single_ch_mode = data.h_mode == MP3HeaderData.SINGLE_CHANNEL;
		}
	}

	public static int frequency(MP3HeaderData data)
	{
		return data.frequency();
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		return data.samples_per_frame();
	}

	// frame length without the 4 header bytes (<= 0 for free format or a bad header)
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = data.bitrate_instant();
		if (data.h_sample_frequency > 2 || data.h_layer < 1 || data.h_layer > 3)
		{
			data.framesize = -1;
			return data.framesize;
		}
		int frequency = data.frequency();
		int size;
		// Example: MPEG1 layer 3, 128000 bps, 44100 Hz, no padding: 144 * 128000 / 44100 = 417, so
		// framesize is 413.
		if (data.h_layer == 1)
			size = ((12 * bitrate / frequency) + data.h_padding_bit) * 4;
		else if (data.h_layer == 3 && data.h_version != MP3HeaderData.MPEG1)
			size = (72 * bitrate / frequency) + data.h_padding_bit;
		else
			size = (144 * bitrate / frequency) + data.h_padding_bit;
		data.framesize = size - 4;
		return data.framesize;
	}
}
