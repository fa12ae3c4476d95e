/*
 * Frame whose whole body is kept as uninterpreted bytes. It is built for ids that no typed frame
 * class handles.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int ofs)
	{
		int dataLen = 0;
		try
		{
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, ofs + dataLen, this.data.length);
				dataLen += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(73 + 108, "")+e.toString());
		}
		return dataLen;
	}

	@Override
	public void deserializeBody(byte[] data, int ofs, int maxofs)
	{
		// An empty body range leaves data unchanged. For a newly built frame that means null, so
		// getBodySize reports 0 and serializeBody writes nothing.
		if (ofs < maxofs)
		{
			int dataLen = maxofs - ofs;
			this.data = new byte[dataLen];
			System.arraycopy(data, ofs, this.data, 0, dataLen);
		}
	}

	@Override
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}
}
