/*
 * Collects the body of one incoming RTMP message with its header values and decodes it as AMF on
 * demand. Bytes arrive in pieces through addData; isPartial compares the count held with the
 * declared size, and getMessage parses once and caches the list until more bytes come.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = null;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		// The first write sizes the stream to the declared size when it is known, else 128 bytes.
		if (data == null)
			data = new ByteArrayOutputStream(size > 0 ? size : 128);
		data.write(buffer, offset, len);
		// Drops the cached parse so the next getMessage sees the added bytes.
		message = null;
	}

	public void addBytes(byte[] buffer)
	{
		addData(buffer, 0, buffer.length);
	}

	public byte[] getData()
	{
		return data == null ? new byte[0] : data.toByteArray();
	}

	public int getDataSize()
	{
		return data == null ? 0 : data.size();
	}

	public boolean isPartial()
	{
		// Declared size must be set first; with size 0 this is never true.
		return getDataSize() < size;
	}

	public AMFDataList getMessage()
	{
		return getMessage(AMFData.createContextDeserialize());
	}

	public AMFDataList getMessage(AMFDataContextDeserialize context)
	{
		if (message == null)
		{
			byte[] bytes = getData();
			int offset = 0;
			// AMF3 command and data messages start with a format byte
			if ((type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) && bytes.length > 0)
				offset = 1;
			// The cached list keeps the context of the call that parsed it; a later context is
			// ignored until addData clears the cache.
			message = new AMFDataList(ByteBuffer.wrap(bytes, offset, bytes.length - offset), context);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
