package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this(payloadType, payloadBuffer, payloadOffset, payloadLen, -1);
	}

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen, int seiUnitID)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
		this.seiUnitID = seiUnitID;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}

	// bytes of the message as written: 0xFF-extended type and length, then the payload
	public int getSize()
	{
		return (payloadType / 255) + 1 + (payloadLen / 255) + 1 + payloadLen;
	}

	public static int writePayloadType(int payloadType, byte[] buffer, int offset)
	{
		return writeFFCoded(payloadType, buffer, offset);
	}

	public static int writePayloadLength(long payloadLength, byte[] buffer, int offset)
	{
		return writeFFCoded(payloadLength, buffer, offset);
	}

	private static int writeFFCoded(long value, byte[] buffer, int offset)
	{
		int written = 0;
		while (value >= 255)
		{
			buffer[offset + written] = (byte)0xff;
			written++;
			value -= 255;
		}
		buffer[offset + written] = (byte)value;
		written++;
		return written;
	}
}
