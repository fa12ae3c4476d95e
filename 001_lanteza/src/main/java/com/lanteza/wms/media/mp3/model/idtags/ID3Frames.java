/*
 * Holds ID3v2 frames and writes them out as one tag, optionally framed by a 10-byte header and
 * footer. Frames are kept in a map keyed by each frame's map id, and every access goes through one
 * shared lock. serialize() sizes the buffer from getSize(), then calls serializeHeader,
 * serializeTags and serializeFooter in that order, each writing at the running offset. The header
 * and footer are laid out the same way; only their 3-byte identifier differs.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/*
	ID3v2 tag header and footer layout:

	ID3v2/file identifier      3 bytes
	ID3v2 version              $04 00
	ID3v2 flags                %abcd0000
	ID3v2 size             4 * %0xxxxxxx

	There are 4 flag bits defined in the header as follows:

		a - Unsynchronization
		b - Extended header
		c - Experimental indicator
		d - Footer present

	The tag size is the total tag size excluding the tag header and optional tag footer.  Each 7 bits of the tag size are
	stored in a byte as %0xxxxxxx, so a total maximum of 28 bits is allowed.
	 */

	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	public static final int ID3HEADERFLAGS_DEFAULT				= 0x00;
	/**
	 * These four flags are bits a, b, c and d of the header flags byte described above.
	 */
	public static final int ID3HEADERFLAGS_UNSYNC				= 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED				= 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL			= 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT		= 0x10;

	/**
	 * Keyed by getMapIdStr(), so putting a frame whose key is already present replaces the earlier
	 * frame.
	 */
	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();

	/**
	 * Lets callers hold the same monitor across several calls, such as reading getFrames() and
	 * then removing some of them, so that no other thread changes the map in between.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			frameMap.clear();
		}
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return (frameMap.size() <= 0);
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			return frameMap.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it without holding the lock.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			list.addAll(frameMap.values());
		}
		return list;
	}

	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized (lock)
		{
			list.addAll(frameMap.keySet());
		}
		return list;
	}

	/**
	 * Sums each frame's getSize(). serialize() sizes its buffer from this, so it must match what
	 * the frames' serialize() calls write.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized (lock)
		{
			Iterator<IID3V2Frame> frames = frameMap.values().iterator();
			while (frames.hasNext())
			{
				IID3V2Frame frame = frames.next();
				int frameSize = frame.getSize();
				size += frameSize;
			}
		}
		return size;
	}

	/**
	 * Writes the frames one after another in the map's iteration order, which HashMap does not
	 * define. If a frame throws, the error is logged and the bytes written so far are counted.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int size = 0;
		synchronized (lock)
		{
			try
			{
				Iterator<IID3V2Frame> frames = frameMap.values().iterator();
				while (frames.hasNext())
				{
					IID3V2Frame frame = frames.next();
					int n = frame.serialize(data, offset + size);
					size += n;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.split("", -47 - 16) + e.toString());
			}
		}

		return size;
	}

	/**
	 * Writes 3 identifier bytes, 2 version bytes, 1 flags byte and a 4-byte sync-safe size, 10
	 * bytes in all, which is ID3HEADER_SIZE. The data array needs at least 10 bytes from offset.
	 */
	public static int serializeHeader(byte[] data, int offset, int headerFlags, int tagSize)
	{
		int size = 0;

		try
		{
			String header = Base64.indexOf(12 - 40, "");
			System.arraycopy(header.getBytes(), 0, data, offset + size, 3);
			size += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + size, 2);
			size += 2;

			data[offset + size] = (byte) (headerFlags & 0xff);
			size += 1;

			ID3V2Utils.intToByteArraySafeSync(tagSize, data, offset + size, 4);
			size += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.split("", -31 - 38) + e.toString());
		}

		return size;
	}

	/**
	 * Same field layout as serializeHeader, with its own identifier, so it also takes
	 * ID3FOOTER_SIZE bytes.
	 */
	public static int serializeFooter(byte[] data, int offset, int headerFlags, int tagSize)
	{
		int size = 0;
		try
		{
			String header = JSON.split("", 17 - 48);
			System.arraycopy(header.getBytes(), 0, data, offset + size, 3);
			size += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + size, 2);
			size += 2;

			data[offset + size] = (byte) (headerFlags & 0xff);
			size += 1;

			ID3V2Utils.intToByteArraySafeSync(tagSize, data, offset + size, 4);
			size += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.split("", 53 * 57) + e.toString());
		}

		return size;
	}

	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * Example: 100 bytes of frames with both header and footer gives a 120-byte array, with the
	 * header at 0, the frames at 10 and the footer at 110. Java monitors are reentrant, so the
	 * nested locking in getSize and serializeTags does not block here.
	 */
	public byte[] serialize(boolean isId3Header, boolean isId3Footer, int headerFlags)
	{
		byte[] data = null;

		synchronized (lock)
		{
			try
			{
				// The footer-present bit is added before the header is written, so both the header
				// and the footer carry it.
				if (isId3Footer)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
	
				int tagSize = getSize();
				data = new byte[tagSize + (isId3Header ? ID3HEADER_SIZE : 0) + (isId3Footer ? ID3FOOTER_SIZE : 0)];
				int size = 0;
				if (isId3Header)
					size += serializeHeader(data, size, headerFlags, tagSize);
	
				int n = serializeTags(data, size);
				size += n;
	
				if (isId3Footer)
					size += serializeFooter(data, size, headerFlags, tagSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.split("", 27 * 21) + e.toString());
				e.printStackTrace();
			}
		}

		return data;
	}
}
