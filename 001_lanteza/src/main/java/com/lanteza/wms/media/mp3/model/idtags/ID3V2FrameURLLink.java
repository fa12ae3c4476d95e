/*
 * Holds a URL link frame body, which is only the URL's bytes, with no encoding byte or terminator
 * written. serializeBody writes those bytes, getBodySize reports their length through
 * byteStringLen, and deserializeBody takes every byte from bufferOffset to bufferEnd as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3V2 frames (W***) which contain Web pages
 * Generic class for all Web page link frames
 */
@SuppressWarnings("serial")
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	/**
	 * Not part of this frame's body: serializeBody and deserializeBody neither write nor read it.
	 */
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameURLLink(String frameId)
	{
		super(frameId,0);
	}

	@Override
	public int serializeBody(byte[] buffer, int bufferOffset)
	{
		int bytesWritten = 0;
		try
		{			
			// With a null url nothing is written and 0 is returned.
			if (url != null)
			{
				byte[] valueBytes = url.getBytes(Base64.indexOf(-14 - -53,""));
				System.arraycopy(valueBytes, 0, buffer, bufferOffset+bytesWritten, valueBytes.length);
				bytesWritten += valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(-5 - 2,"")+e.toString());
		}
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int bufferOffset, int bufferEnd)
	{
		try
		{
			// An empty or negative range leaves the url as it was.
			int strSize = bufferEnd-bufferOffset;
			if (strSize > 0)
			{
				url = BufferUtils.byteArrayToString(buffer, bufferOffset, strSize);
				bufferOffset += strSize;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.indexOf(6,"")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL() 
	{
		return url;
	}

	public void setURL(String url) 
	{
		this.url = url;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) 
	{
		this.textEncoding = textEncoding;
	}
}
