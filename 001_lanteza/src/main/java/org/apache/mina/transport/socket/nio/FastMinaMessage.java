package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// a message sent as a list of buffers (header first, then body) with its total size in bytes
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
