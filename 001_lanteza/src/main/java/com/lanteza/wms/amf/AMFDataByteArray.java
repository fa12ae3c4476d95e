/*
 * Holds an AMF3 ByteArray value and writes it through the shared serializeBytes, which AMFDataItem
 * also uses for its byte-array values. When the context is in AMF0, the writer switches the
 * context to AMF3 for this one value. The context's reference table lets an owner written before
 * go out as a back-reference.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray. Written inside AMF0 it goes after the AMF3 switch marker.
 */
public class AMFDataByteArray extends AMFData
{
	protected byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		type = DATA_TYPE_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_BYTEARRAY;
		setData(data);
	}

	public AMFDataByteArray(byte[] data, int offset, int len)
	{
		type = DATA_TYPE_BYTEARRAY;
		// Copies the slice, so later changes to the caller's array do not reach this value.
		this.data = new byte[len];
		System.arraycopy(data, offset, this.data, 0, len);
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data == null?new byte[0]:data;
	}

	public int size()
	{
		return data.length;
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	/**
	 * Reads one whole value (marker included) and keeps its bytes.
	 */
	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Reads a full value, marker included; if it is not a byte array, the current data stays
		// as it was.
		AMFData d = AMFData.deserializeInnerObject(buffer, context);
		if (d != null && d.getValue() instanceof byte[])
			setData((byte[]) d.getValue());
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_AMF3);
				context.setObjectEncoding(3);
				try
				{
					serializeBytes(out, context, this, data);
				}
				finally
				{
					// Restored in finally so the values written after this one go on in AMF0 even
					// when the write fails.
					context.setObjectEncoding(0);
				}
			}
			else
				serializeBytes(out, context, this, data);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void serializeBytes(DataOutputStream out, AMFDataContextSerialize context, Object owner, byte[] bytes) throws IOException
	{
		out.write(AMF3_BYTEARRAY);
		// The owner, not the array, is the identity key; a first write registers it and gets -1,
		// and a repeat is sent as index<<1, e.g. index 2 gives 4.
		int ref = context.getObjectReference(owner);
		if (ref >= 0)
		{
			AMF3Utils.serializeInt(out, ref << 1);
			return;
		}
		// Inline header is the length shifted left with the low bit set, e.g. 5 bytes give 11,
		// followed by the raw bytes.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	@Override
	public String toString()
	{
		return "bytes[" + data.length + "]";
	}
}
