/*
 * Reads track descriptions from the EBML-encoded Tracks section of a WebM buffer and reports each
 * track to the listener held by a WebMReaderContext. parseTracks walks the elements inside a
 * length window. It recurses into a Tracks element and hands each TrackEntry to parseTrackEntry.
 * parseTrackEntry collects the child values it recognises and then fires the listener callbacks.
 * The buffer position is the shared cursor: after each element the walk jumps to that element's
 * end, so unknown or partly read elements are skipped without losing alignment.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_FLAGINTERLACED = 0x9AL;
	public static final long ID_STEREOMODE = 0x53B8L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	// an EBML element ID keeps its length marker bits
	public static long readId(WebMRandomAccessReaderBuffer buf)
	{
		int first = buf.read();
		int len = vintLength(first);
		// The length marker stays in the result, so bytes 16 54 AE 6B give 0x1654AE6B, which
		// equals ID_TRACKS.
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | buf.read();
		return id;
	}

	// an EBML size drops its length marker; all ones means unknown size (-1)
	public static long readSize(WebMRandomAccessReaderBuffer buf)
	{
		int first = buf.read();
		int len = vintLength(first);
		// Masking with 0xff >> len clears the marker bit; e.g. 0x82 has len 1 and gives 2, and
		// 0x40 0x10 has len 2 and gives 16.
		long value = first & (0xff >> len);
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = buf.read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		// Only a value whose bits are all 1 means unknown, e.g. the single byte 0xFF gives -1.
		return allOnes ? -1 : value;
	}

	/**
	 * Counts leading zero bits to find the length; e.g. 0x1A gives 4. A first byte of 0 throws
	 * IllegalArgumentException, which readId and readSize pass on to their callers.
	 */
	private static int vintLength(int first)
	{
		for (int len = 1; len <= 8; len++)
		{
			if ((first & (0x80 >> (len - 1))) != 0)
				return len;
		}
		throw new IllegalArgumentException("invalid EBML variable length integer");
	}

	/**
	 * Reads big-endian; a size of 0 gives 0, and past 8 bytes only the last 8 are kept.
	 */
	private static long readUnsigned(WebMRandomAccessReaderBuffer buf, long size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | buf.read();
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer buf, long size)
	{
		long bits = readUnsigned(buf, size);
		// A 4-byte value is read as a float; any other size is taken as the bits of a double.
		return size == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public static void parseTracks(WebMRandomAccessReaderBuffer buf, WebMReaderContext context, int len)
	{
		// Clamped to the buffer end, so a len that runs past it stops the loop there.
		int limit = Math.min(buf.getEnd(), buf.getPosition() + len);
		while (buf.getPosition() < limit)
		{
			// start is taken before the ID so that the bytes copied for onTrack include the
			// entry's own header.
			int start = buf.getPosition();
			long id = readId(buf);
			long size = readSize(buf);
			// An unknown size (-1) runs to the buffer end; a known size is clamped to it.
			long end = size < 0 ? buf.getEnd() : Math.min(buf.getEnd(), buf.getPosition() + size);
			if (id == ID_TRACKS)
				parseTracks(buf, context, (int)(end - buf.getPosition()));
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buf, context, start, (int)end);
			// Jumping to end skips unknown elements and realigns after a child that was only
			// partly read.
			buf.setPosition((int)end);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buf, WebMReaderContext context, int start, int end)
	{
		long trackNumber = 0, trackUID = 0, defaultDuration = 0;
		String codecId = null, codecName = null;
		byte[] codecPrivate = null;
		boolean isVideo = false, isAudio = false, error = false;
		long flagInterlaced = 0, stereoMode = 0, pixelWidth = 0, pixelHeight = 0;
		long[] aspectRatio = new long[2];
		// Defaults for absent elements: 8000 Hz sampling and 1 channel.
		double frameRate = 0, samplingFrequency = 8000.0, outputSamplingFrequency = 0;
		long channels = 1, bitDepth = 0;
		while (buf.getPosition() < end)
		{
			long id = readId(buf);
			long size = readSize(buf);
			int elementEnd = size < 0 ? end : (int)Math.min(end, buf.getPosition() + size);
			// The size is cut to what remains in the entry, so a child claiming more is read only
			// up to the entry end.
			size = elementEnd - buf.getPosition();
			if (id == ID_VIDEO || id == ID_AUDIO)
			{
				isVideo |= id == ID_VIDEO;
				isAudio |= id == ID_AUDIO;
				// There is no jump to elementEnd here, so the Video or Audio body is parsed by
				// this same loop as if its children sat directly in the entry.
				continue;
			}
			try
			{
				if (id == ID_TRACKNUMBER)
					trackNumber = readUnsigned(buf, size);
				else if (id == ID_TRACKUID)
					trackUID = readUnsigned(buf, size);
				else if (id == ID_DEFAULTDURATION)
					defaultDuration = readUnsigned(buf, size);
				else if (id == ID_CODECID)
					codecId = new String(buf.read((int)size), "UTF-8").trim();
				else if (id == ID_NAME)
					codecName = new String(buf.read((int)size), "UTF-8").trim();
				else if (id == ID_CODECPRIVATE)
					codecPrivate = buf.read((int)size);
				else if (id == ID_FLAGINTERLACED)
					flagInterlaced = readUnsigned(buf, size);
				else if (id == ID_STEREOMODE)
					stereoMode = readUnsigned(buf, size);
				else if (id == ID_PIXELWIDTH)
					pixelWidth = readUnsigned(buf, size);
				else if (id == ID_PIXELHEIGHT)
					pixelHeight = readUnsigned(buf, size);
				else if (id == ID_DISPLAYWIDTH)
					aspectRatio[0] = readUnsigned(buf, size);
				else if (id == ID_DISPLAYHEIGHT)
					aspectRatio[1] = readUnsigned(buf, size);
				else if (id == ID_FRAMERATE)
					frameRate = readFloat(buf, size);
				else if (id == ID_SAMPLINGFREQUENCY)
					samplingFrequency = readFloat(buf, size);
				else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
					outputSamplingFrequency = readFloat(buf, size);
				else if (id == ID_CHANNELS)
					channels = readUnsigned(buf, size);
				else if (id == ID_BITDEPTH)
					bitDepth = readUnsigned(buf, size);
			}
			catch (Exception e)
			{
				// A failed child read only sets error, and the loop resumes at elementEnd; error
				// reaches only onTrackVideo.
				error = true;
			}
			buf.setPosition(elementEnd);
		}
		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (listener == null)
			return;
		if (isVideo)
			listener.onTrackVideo(flagInterlaced, stereoMode, pixelWidth, pixelHeight, aspectRatio, frameRate, error);
		if (isAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency == 0 ? samplingFrequency : outputSamplingFrequency, channels, bitDepth);
		// Called for every entry, after the video and audio callbacks; an entry with both Video
		// and Audio gets both.
		listener.onTrack(trackNumber, trackUID, buf.copy(start, end), defaultDuration, codecId, codecName, codecPrivate);
	}
}
