package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// bytes kept as a list of segments: copied writes fill owned blocks, writes by reference keep the caller's array
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int blockSize = 10240;
	private List<PacketFragment> segments = new ArrayList<PacketFragment>();
	private PacketFragment current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] buf, int off, int len)
	{
		write(buf, off, len, false);
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		// Zero or negative lengths are ignored.
		if (len <= 0)
			return;
		if (byReference)
		{
			segments.add(new PacketFragment(buf, off, len));
			// Clearing current makes later copied writes start a new block after this reference,
			// which keeps the byte order.
			current = null;
			size += len;
			return;
		}
		while (len > 0)
		{
			// A new block is started once the current one is full.
			if (current == null || current.getOffset() + current.getLen() >= current.getBuffer().length)
			{
				// A write larger than blockSize gets one block of its own size instead of being
				// split.
				current = new PacketFragment(new byte[Math.max(blockSize, len)], 0, 0);
				segments.add(current);
			}
			int room = current.getBuffer().length - (current.getOffset() + current.getLen());
			int copyLen = Math.min(room, len);
			System.arraycopy(buf, off, current.getBuffer(), current.getOffset() + current.getLen(), copyLen);
			current.setLen(current.getLen() + copyLen);
			off += copyLen;
			len -= copyLen;
			size += copyLen;
		}
	}

	// destPointer: position of buf[off] in the whole output; only the part inside [byteRangeStart, byteRangeEnd] (inclusive, -1: open) is written
	public int write(byte[] buf, int off, int len, int destPointer, int byteRangeStart, int byteRangeEnd)
	{
		long start = destPointer;
		// Computed in long so that destPointer + len cannot overflow. For example, destPointer
		// 100, len 50 and range 120 to 129 write 10 bytes starting at buf[off + 20].
		long end = (long) destPointer + len;
		if (byteRangeStart >= 0 && byteRangeStart > start)
			start = byteRangeStart;
		if (byteRangeEnd >= 0 && (long) byteRangeEnd + 1 < end)
			end = (long) byteRangeEnd + 1;
		if (end <= start)
			return 0;
		int writeLen = (int) (end - start);
		write(buf, off + (int) (start - destPointer), writeLen);
		return writeLen;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		segments.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		// Copies every segment in order into one new array.
		byte[] ret = new byte[size];
		int pos = 0;
		for (PacketFragment segment : segments)
		{
			System.arraycopy(segment.getBuffer(), segment.getOffset(), ret, pos, segment.getLen());
			pos += segment.getLen();
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (PacketFragment segment : segments)
		{
			// Empty segments are skipped. The buffers wrap the segment arrays without copying
			// them.
			if (segment.getLen() > 0)
				ret.add(ByteBuffer.wrap(segment.getBuffer(), segment.getOffset(), segment.getLen()));
		}
		return ret;
	}

	// encrypts the whole content in order (RTMPE stream cipher); skipFirstByte leaves the RTMPT header byte in clear.
	// The content is first copied into one owned block so referenced arrays are never changed.
	public void encrypt(IRTMPEncrypt encryptHandler, boolean skipFirstByte)
	{
		if (encryptHandler == null || size == 0)
			return;
		byte[] data = toByteArray();
		int skip = skipFirstByte ? 1 : 0;
		if (data.length > skip)
			encryptHandler.encrypt(data, skip, data.length - skip);
		// After this, the stream holds a single segment of encrypted bytes. The next copied write
		// starts a new block.
		reset();
		segments.add(new PacketFragment(data, 0, data.length));
		size = data.length;
	}
}
