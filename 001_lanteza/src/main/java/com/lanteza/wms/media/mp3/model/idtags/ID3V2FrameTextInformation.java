/*
 * Holds a generic text frame body: one text-encoding byte followed by the value's bytes, with a
 * zero byte appended when addTrailingZero is set. serializeBody writes that layout and getBodySize
 * counts it the same way. deserializeBody reads the encoding byte and treats all remaining bytes
 * up to bufferEnd as the value.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3V2 text information frame tag (T***)
 * Generic class for all text information frames
 */
@SuppressWarnings("serial")
public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	/**
	 * Protected so subclasses can choose the trailing zero; serializeBody and getBodySize both
	 * read it, which keeps the written size and the reported size in step.
	 */
	protected boolean addTrailingZero = false;
	private int textEncoding = 3;
	private String value = null;

	public ID3V2FrameTextInformation(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameTextInformation(String frameId)
	{
		super(frameId,0);
	}

	@Override
	public int serializeBody(byte[] buffer, int bufferOffset)
	{
		int bytesWritten = 0;
		try
		{			
			buffer[bufferOffset+bytesWritten] = (byte)(textEncoding & 0xFF);
			bytesWritten++;
			if (value != null)
			{
				// The charset used here is fixed and does not follow textEncoding, which only sets
				// the byte written before the text.
				byte[] valueBytes = value.getBytes(JSON.split("",4 - 28));
				System.arraycopy(valueBytes, 0, buffer, bufferOffset+bytesWritten, valueBytes.length);
				bytesWritten += valueBytes.length;
			}
			
			if(addTrailingZero)
			{
				buffer[bufferOffset+bytesWritten] = 0x00;
				bytesWritten++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-91,"")+e.toString());
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int bufferOffset, int bufferEnd)
	{
		try
		{
			// Requires at least two bytes; a body holding only the encoding byte leaves both
			// fields unchanged.
			if ((bufferOffset + 1) < bufferEnd)
			{
				textEncoding = buffer[bufferOffset] & 0xff;
				
				bufferOffset++;
				int strSize = bufferEnd-bufferOffset;
				if (strSize > 0)
				{
					value = BufferUtils.byteArrayToString(buffer, bufferOffset, strSize);
					bufferOffset += strSize;
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("",31*33)+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Counts 1 encoding byte, the value's byte length from byteStringLen, and 1 more when
		// addTrailingZero is set.
		return 1 + byteStringLen(value) + ((addTrailingZero) ? 1 : 0);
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

}
