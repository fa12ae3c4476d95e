/*
 * Stand-in for the modified JLayer Bitstream that the project's MP3 readers were written against: it reads
 * frames from the project's IRandomAccessReader and exposes the frame it read (framesize, frame_bytes).
 * Maven Central's jlayer 1.0.1 has neither. Own code: real MPEG audio frame sync, ID3v2/ID3v1 skipping
 * and Xing/Info VBR headers, with only the members the readers call.
 */
package javazoom.jl.decoder;

import java.io.IOException;

import com.lanteza.io.IRandomAccessReader;

public final class Bitstream
{
	// bytes of the frame after its 4 header bytes, -1 between frames
	public int framesize = -1;
	public byte[] frame_bytes = new byte[1732];

	private final IRandomAccessReader source;
	private final Header header = new Header();
	private long headerPos = 0;
	private int tailSize = 0;
	private boolean firstFrame = true;

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		try
		{
			byte[] id3 = new byte[10];
			source.seek(0);
			if (source.read(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
				headerPos = 10 + (((id3[6] & 0x7f) << 21) | ((id3[7] & 0x7f) << 14) | ((id3[8] & 0x7f) << 7) | (id3[9] & 0x7f)) + ((id3[5] & 0x10) != 0 ? 10 : 0);
			long length = source.length();
			if (length >= 128 + headerPos)
			{
				byte[] tag = new byte[3];
				source.seek(length - 128);
				if (source.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
					tailSize = 128;
			}
			source.seek(headerPos);
		}
		catch (IOException e)
		{
		}
	}

	public int header_pos()
	{
		return (int)headerPos;
	}

	public int tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		try
		{
			source.seek(headerPos);
		}
		catch (IOException e)
		{
		}
		framesize = -1;
	}

	// reads the next frame (header and body); null at the end of the stream
	public Header readFrame() throws IOException
	{
		byte[] b = new byte[4];
		long end = source.length() - tailSize;
		long pos = source.getFilePointer();
		while (pos + 4 <= end)
		{
			source.seek(pos);
			if (source.read(b, 0, 4) != 4)
				return null;
			int value = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
			if (header.parse(value))
			{
				int length = header.frameLength();
				if (length > 4 && pos + length <= end)
				{
					framesize = length - 4;
					if (frame_bytes.length < framesize)
						frame_bytes = new byte[framesize];
					source.readFully(frame_bytes, 0, framesize);
					if (firstFrame)
						readVbrHeader();
					firstFrame = false;
					return header;
				}
			}
			pos++;
		}
		framesize = -1;
		return null;
	}

	private void readVbrHeader()
	{
		int off = header.sideInfoEnd() - 4;
		if (off + 16 > framesize)
			return;
		boolean xing = frame_bytes[off] == 'X' && frame_bytes[off + 1] == 'i' && frame_bytes[off + 2] == 'n' && frame_bytes[off + 3] == 'g';
		boolean info = frame_bytes[off] == 'I' && frame_bytes[off + 1] == 'n' && frame_bytes[off + 2] == 'f' && frame_bytes[off + 3] == 'o';
		if (!xing && !info)
			return;
		int flags = readInt(off + 4);
		int p = off + 8;
		header.vbr = xing;
		if ((flags & 1) != 0)
		{
			header.vbrFrames = readInt(p);
			p += 4;
		}
		if ((flags & 2) != 0)
			header.vbrBytes = readInt(p);
	}

	private int readInt(int off)
	{
		return ((frame_bytes[off] & 0xff) << 24) | ((frame_bytes[off + 1] & 0xff) << 16) | ((frame_bytes[off + 2] & 0xff) << 8) | (frame_bytes[off + 3] & 0xff);
	}

	public void closeFrame()
	{
		framesize = -1;
	}

	public void close()
	{
		try
		{
			source.close();
		}
		catch (IOException e)
		{
		}
	}
}
