package com.lanteza.wms.amf;

/**
 * One piece of an RTMP message body as it arrived in a chunk.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	/**
	 * The piece is len bytes from offset; buffer may hold more.
	 */
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk()
	{
	}

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
