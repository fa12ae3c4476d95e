/*
 * Linked-information frame. Its body is a 4-byte frame identifier, then a zero-terminated
 * description, then raw bytes up to the end of the body. The URL accessors read and write the same
 * description field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String description = null;
	/**
	 * Shadowed by the data parameter in serializeBody and deserializeBody. Those methods reach
	 * this field only through this.data.
	 */
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.indexOf(50 - -51, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int ofs)
	{
		int dataLen = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, data, ofs + dataLen, 4);
			dataLen += 4;

			dataLen += serializeString(description, data, ofs + dataLen);

			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, ofs + dataLen, this.data.length);
				dataLen += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(18 + 68, "")+e.toString());
		}
		return dataLen;
	}

	@Override
	public void deserializeBody(byte[] data, int ofs, int maxofs)
	{
		try
		{
			// Requires more than the 4 identifier bytes. Otherwise the frame keeps whatever values
			// it held before.
			if (ofs + 4 < maxofs)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(data, ofs, 4);
				ofs += 4;

				String descriptionVal = deserializeString(data, ofs, maxofs);
				if (descriptionVal != null)
				{
					description = descriptionVal;

					ofs += (descriptionVal.length() + 1);

					// Everything after the description's terminator is copied into a new array. If
					// nothing remains, data stays unchanged.
					int valLen = maxofs - ofs;
					if (valLen > 0)
					{
						this.data = new byte[valLen];
						System.arraycopy(data, ofs, this.data, 0, valLen);
						ofs += valLen;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("", 749 / 132)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, description "u" and three data bytes give 4 + 2 + 3 = 9.
		return 4 + serializeStringLen(description) + (data == null ? 0 : data.length);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return description;
	}

	public void setURL(String urlStr)
	{
		this.description = urlStr;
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
