/*
 * Collects DvrRawChunkBlock objects in a list and converts the whole list to and from bytes.
 * serialize writes a byte set to 1 and the block count, then each block's own bytes, each preceded
 * by its length. deserialize reads the same layout and appends each decoded block through
 * addChunk. A holder with one 33-byte block therefore serializes to 1+4+4+33 = 42 bytes. The
 * accessors and serialize are synchronized on the holder, and errors in either direction are
 * logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public DvrRawChunksHolder()
	{

	}

	public synchronized void addChunk(DvrRawChunkBlock newBlock)
	{
		blocks.add(newBlock);
	}

	/**
	 * Returns the held list itself, not a copy, so blocks added later through addChunk appear in
	 * it.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	/**
	 * Accepts null; getNumberChunks and serialize treat a null list as empty.
	 */
	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}

	public synchronized int getNumberChunks()
	{
		if (blocks == null)
			return 0;
		return blocks.size();
	}

	public synchronized void serialize(DataOutputStream os)
	{
		try
		{
			// Null and empty lists both serialize to the 5-byte header with count 0.
			if (blocks == null || blocks.isEmpty())
			{
				os.writeByte(1);
				os.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(40 - 34, "") + blocks);
			}
			else
			{
				os.writeByte(1);
				os.writeInt(blocks.size());
	
				for (DvrRawChunkBlock block : blocks)
				{
					byte[] blockBytes = block.serialize();
					// A block that yields no bytes, such as one with index -1, is written as
					// length 0 yet still counts toward the written count.
					if (blockBytes != null && blockBytes.length > 0)
					{
						os.writeInt(blockBytes.length);
						os.write(blockBytes);
					}
					else
					{
						os.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 33 - 17) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os);
		return baos.toByteArray();
	}

	public void deserialize(byte[] b)
	{
		ByteBuffer b2 = ByteBuffer.wrap(b);
		deserialize(b2);
	}

	/**
	 * Blocks are appended to the current list without clearing it first, so decoding into a
	 * non-empty holder adds to what is there.
	 */
	public void deserialize(ByteBuffer b)
	{
		try
		{
			// leading format byte, not used
			b.get();
			int count = b.getInt();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					int cs = b.getInt();
					// Zero-length entries are skipped, so the list can end up with fewer blocks
					// than count says. On underflow, the blocks read so far are kept.
					if (cs > 0)
					{
						if (cs > b.remaining())
							throw new BufferUnderflowException();
						byte[] cb = new byte[cs];
						b.get(cb, 0, cs);
	
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(cb);
						addChunk(chunk);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 838 / 139)+b.capacity()+""+b.position() +Base64.indexOf(3 - -44, "") + e.toString());
			e.printStackTrace();
		}
	}
}
