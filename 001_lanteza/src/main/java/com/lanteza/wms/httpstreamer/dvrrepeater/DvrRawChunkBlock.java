/*
 * Holds one DVR chunk with its index and type and converts it to and from bytes. The layout is one
 * byte written as 1, then index, type and chunk length as big-endian ints (the DataOutputStream
 * and ByteBuffer default), then the chunk bytes. A 20-byte chunk therefore takes 1+4+4+4+20 = 33
 * bytes. DvrRawChunksHolder uses both directions for each block in its list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	
	
	/**
	 * -1 marks an unset field; serialize writes nothing unless index and type are at least 0 and
	 * chunk is non-null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	
	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream os)
	{
		try
		{
			if (index >= 0 && type >= 0 && chunk != null)
			{
				os.writeByte(1);
				os.writeInt(index);
				os.writeInt(type);
	
				// A chunk that serializes to null or to no bytes is written as length 0, which
				// deserialize reads back with chunk left null.
				byte[] cb = chunk.serialize(false);
				if (cb != null && cb.length > 0)
				{
					os.writeInt(cb.length);
					os.write(cb);
				}
				else
					os.writeInt(0);
			}
			else
			{
				// Incomplete blocks are logged and produce no bytes, so serialize() returns an
				// empty array for them.
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(42 - 38, "") + index + JSON.split("", 21 + 46) + type + Base64.indexOf(-12 - 30, "") + chunk);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged, not thrown, and bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 103 + 101) + e.toString());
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

	public void deserialize(ByteBuffer b)
	{
		try
		{
			// leading format byte, not used
			b.get();
			index = b.getInt();
			type = b.getInt();
	
			int cs = b.getInt();
			if (cs > 0)
			{
				// A length beyond the remaining bytes is raised as an underflow and logged below;
				// the index and type already read stay set.
				if (cs > b.remaining())
					throw new BufferUnderflowException();
				byte[] cb = new byte[cs];
				b.get(cb, 0, cs);
				chunk = new DvrChunk();
				chunk.deserialize(cb);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("", 31 - -51)+b.capacity()+""+b.position()+JSON.split("", 95 - 50) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(4 - 46, ""),index,type,chunk);
	}
}
