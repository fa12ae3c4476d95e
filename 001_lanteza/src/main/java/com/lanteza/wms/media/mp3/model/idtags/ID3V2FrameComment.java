/*
 * Comment frame. Its body holds one text-encoding byte, then a zero-terminated description, then
 * the value, which runs to the end of the body with no terminator. serializeBody writes the three
 * parts in that order. deserializeBody reads them back in the same order, and getBodySize adds up
 * the same three lengths.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * The encoding byte is written and read as an unsigned value in the range 0 to 255.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(JSON.split("", 15 * 61), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] data, int ofs)
	{
		int dataLen = 0;
		try
		{
			data[ofs + dataLen] = (byte) (textEncoding & 0xFF);
			dataLen += 1;

			dataLen += serializeString(description, data, ofs + dataLen);

			// The value has no terminator, because the frame's end marks where it stops. A null
			// value writes nothing.
			if (value != null)
			{
				byte[] valBytes = value.getBytes(Base64.indexOf(1228 / 225, ""));
				System.arraycopy(valBytes, 0, data, ofs + dataLen, valBytes.length);
				dataLen += valBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-64 - -6, "")+e.toString());
		}
		return dataLen;
	}

	@Override
	public void deserializeBody(byte[] data, int ofs, int maxofs)
	{
		try
		{
			// Needs at least two body bytes, for the encoding byte plus at least a terminator.
			// Shorter bodies leave all fields unchanged.
			if (ofs + 1 < maxofs)
			{
				textEncoding = data[ofs] & 0xFF;
				ofs += 1;

				String descriptionVal = deserializeString(data, ofs, maxofs);
				// If the description has no terminator, parsing stops here and the value keeps its
				// previous contents.
				if (descriptionVal != null)
				{
					description = descriptionVal;

					ofs += (descriptionVal.length() + 1);

					int valLen = maxofs - ofs;
					if (valLen > 0)
					{
						value = BufferUtils.byteArrayToString(data, ofs, valLen);
						ofs += valLen;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(25 * 53, "")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, a description "ab" and value "xyz", both single-byte encoded, give 1 + 3 +
		// 3 = 7.
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
