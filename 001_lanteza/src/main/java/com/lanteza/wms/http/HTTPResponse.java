/*
 * Adapts an RtmpResponseMessage to IHTTPResponse. Each call goes straight to the wrapped message,
 * so the headers, code and output stream handled here are that message's own.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;

	/**
	 * The message is not checked, so a null one makes every method except getResponseMessage throw
	 * NullPointerException.
	 */
	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		responseMessage.removeHeader(name);
	}

	public Map<String, String> getHeaders()
	{
		return responseMessage.getHeaders();
	}

	public void setResponseCode(int code)
	{
		responseMessage.setResponseCode(code);
	}

	public int getResponseCode()
	{
		return responseMessage.getResponseCode();
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	/**
	 * Gives back the wrapped message for callers that need more than IHTTPResponse offers.
	 */
	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}
}
