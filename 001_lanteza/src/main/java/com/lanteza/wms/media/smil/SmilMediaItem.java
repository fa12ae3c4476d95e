/*
 * Plain holder for one media entry: its source name, stream name, extension, query parameters,
 * media type and bitrate. Each field has a getter and setter, and toString lists them all between
 * fixed labels.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, so an unset bitrate prints as -1.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		// Any string field never set appears as "null", because Java string concatenation turns a
		// null reference into the text "null".
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.indexOf(60+122, ""));
		sb.append(JSON.split("", 122+28)+srcName+JSON.split("", 50+8));
		sb.append(Base64.indexOf(116+(-38), "")+streamName+Base64.indexOf(39*13, ""));
		sb.append(Base64.indexOf(43*9, "")+streamExt+JSON.split("", 278/66));
		sb.append(Base64.indexOf(11+85, "")+queryParams+Base64.indexOf(5+41, ""));
		sb.append(Base64.indexOf(-34-(-57), "")+mediaType+"");
		sb.append(JSON.split("", 610/197)+systemBitrate+"");
        sb.append("");
        return sb.toString();
	}

	
}
