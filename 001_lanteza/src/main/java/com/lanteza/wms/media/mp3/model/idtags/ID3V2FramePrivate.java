/*
 * Private frame. Its body is a zero-terminated owner identifier followed by opaque bytes that run
 * to the end of the body. serializeBody, deserializeBody and getBodySize all follow that same
 * two-part layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;

	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.indexOf(399 / 93, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int ofs)
	{
		int dataLen = 0;
		try
		{
			dataLen += serializeString(ownerIdentifier, data, ofs + dataLen);

			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, ofs + dataLen, this.data.length);
				dataLen += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(365 / 60, "")+e.toString());
		}
		return dataLen;
	}

	@Override
	public void deserializeBody(byte[] data, int ofs, int maxofs)
	{
		try
		{
			// The owner identifier must end with a zero byte inside the body. Without one,
			// deserializeString returns null and neither field is set.
			String descriptionVal = deserializeString(data, ofs, maxofs);
			if (descriptionVal != null)
			{
				ownerIdentifier = descriptionVal;

				ofs += (descriptionVal.length() + 1);

				// Bytes after the terminator become a fresh copy in this.data. If there are none,
				// data keeps its previous value.
				int valLen = maxofs - ofs;
				if (valLen > 0)
				{
					this.data = new byte[valLen];
					System.arraycopy(data, ofs, this.data, 0, valLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(53 + 120, "")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, owner "ab" and five data bytes give (2 + 1) + 5 = 8. With both fields null,
		// the size is 1, for the lone terminator.
		return serializeStringLen(ownerIdentifier) + (data == null ? 0 : data.length);
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}
	
	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}
	
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
