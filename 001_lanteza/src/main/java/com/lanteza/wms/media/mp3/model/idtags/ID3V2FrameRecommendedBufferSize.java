/*
 * Holds the recommended-buffer-size frame body as three fields and converts them to and from an
 * 8-byte layout: a 3-byte buffer size, one flag byte, then a 4-byte offset to the next tag.
 * serializeBody, deserializeBody and getBodySize all follow this same field order and these
 * widths, so a change to one must be made in all three.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3V2 frame (Recommended buffer size) tag
 */
@SuppressWarnings("serial")
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Written in 3 bytes, so only values up to 16777215 fit; the default of 10000 does.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(JSON.split("",-57 - -7),0);
	}

	@Override
	public int serializeBody(byte[] buffer, int bufferOffset)
	{
		int bytesWritten = 0;
		try
		{
			BufferUtils.intToByteArray(bufferSize,buffer,bufferOffset+bytesWritten,3);
			bytesWritten+=3;

			buffer[bufferOffset+bytesWritten]=(byte) (embeddedFlag&0xff);
			bytesWritten++;

			BufferUtils.longToByteArray(offsetToNextTag,buffer,bufferOffset+bytesWritten,4);
			bytesWritten+=4;
		}
		catch (Exception e)
		{
			// On an exception the count of bytes already written is still returned, so the caller
			// can get fewer than the 8 bytes that getBodySize reports.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.split("",21*43)+e.toString());
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int bufferOffset, int bufferEnd)
	{
		try
		{
			// Each field is read only if its bytes lie within bufferEnd; a short body stops at the
			// first field that does not fit, and that field and those after it keep their former
			// values.
			if ((bufferOffset + 3) <= bufferEnd)
			{
				bufferSize = BufferUtils.byteArrayToInt(buffer, bufferOffset, 3);
				bufferOffset += 3;
				
				if ((bufferOffset + 1) <= bufferEnd)
				{
					embeddedFlag=(byte) (buffer[bufferOffset]&0xff);
					bufferOffset++;
					
					if ((bufferOffset + 4) <= bufferEnd)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buffer, bufferOffset, 4);
						bufferOffset += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-40 - -60,"")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Fixed at 3 + 1 + 4 bytes, matching what serializeBody writes when no exception occurs.
		return 8;
	}

	public int getBufferSize() 
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() 
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) 
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() 
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) 
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
