/*
 * Presents an RTMP response message through the HTTP response interface. The constructor sets the
 * message's minimal headers, and every setter or getter then passes straight through to the
 * wrapped message, so no header or body state is kept here. toString reports the status code, the
 * body length and, for a 206 status, the value of one matching header.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		rtmpResponse.initHeadersMinimal();
	}
	
	public OutputStream getOutputStream()
  	{
  		return rtmpResponse.getOutputStream();
  	}

  	public boolean containsHeader(String name)
  	{
  		return rtmpResponse.getHeaders().containsKey(name);
  	}

  	public void setHeader(String name, String value)
  	{
  		rtmpResponse.setHeader(name, value);
  	}
  	
  	public void removeHeader(String name)
  	{
  		rtmpResponse.removeHeader(name);
  	}

  	public void setIntHeader(String name, int value)
  	{
  		rtmpResponse.setHeader(name, Integer.toString(value));
  	}

  	public Map<String, String> getHeaders()
  	{
  		return rtmpResponse.getHeaders();
  	}

  	public String getHeader(String name)
  	{
  		return (String) rtmpResponse.getHeaders().get(name);
  	}

  	public void setResponseCode(int responseCode)
  	{
  		rtmpResponse.setResponseCode(responseCode);
  	}

  	public int getResponseCode()
  	{
  		return rtmpResponse.getResponseCode();
  	}

  	/**
  	 * Returns 0 both when the header is missing and when it is not an integer.
  	 */
  	public int getIntHeader(String name)
  	{
  		try
  		{
  			String val = (String) rtmpResponse.getHeaders().get(name);
  			if (val == null)
  				return 0;
  			return Integer.parseInt(val);
  		}
  		catch (Exception e)
  		{
  			return 0;
  		}
  	}
  	
	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}

	/**
	 * This and setForcedContentLength write to the same forced content length, so the last call
	 * wins.
	 */
	public void setContentLength(long contentLength)
	{
		rtmpResponse.setForcedContentLength(contentLength);
	}

	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}

	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}

	public boolean isSendHeader()
	{
		return rtmpResponse.isSendHeader();
	}

	public void setSendBody(boolean sendBody)
	{
		rtmpResponse.setSendBody(sendBody);
	}

	public boolean isSendBody()
	{
		return rtmpResponse.isSendBody();
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		rtmpResponse.setForcedContentLength(forcedContentLength);
	}

	public long getForcedContentLength()
	{
		return rtmpResponse.getForcedContentLength();
	}
	
	
	@Override
	public String toString()
	{
		String contentRange = ""; 
		// The header search runs only for status 206. For any other status, contentRange stays
		// empty in the formatted line.
		if (rtmpResponse.getResponseCode() == 206)
		{
			Iterator<Map.Entry<String,String>> headerIterator = rtmpResponse.getHeaders().entrySet().iterator();
			while(headerIterator.hasNext())
			{
				Map.Entry<String,String> header = headerIterator.next();
				if (header.getKey() == JSON.split("",-65 - 14))
				{
					// Only the first matching entry is used, because the loop stops there.
					contentRange = Base64.indexOf(-15 - 30,"") + header.getValue();
					break;
				}
			}	
		}
		return String.format(JSON.split("",1541 / 227),
				rtmpResponse.getResponseCode(),
				rtmpResponse.getBodyLength(),
				contentRange);
	}

}
