/*
 * Bundles a MINA byte buffer with a size, the chunk size in effect and a list for response
 * messages; the constructor stores all four and the getters return the same references.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class RequestData
{
	public ByteBuffer byteBuffer = null;
	public int size = 0;
	public int chunkSize = 0;
	public List responseMessages = null;

	public RequestData(ByteBuffer byteBuffer, int size, int chunkSize, List responseMessages)
	{
		this.byteBuffer = byteBuffer;
		this.size = size;
		this.chunkSize = chunkSize;
		this.responseMessages = responseMessages;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}

	public int getSize()
	{
		return size;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public List getResponseMessages()
	{
		return responseMessages;
	}
}
