/*
 * Builds one SIP response: a status code (200 by default), reason text and method word, a header
 * map that starts with a server header from ReleaseInfo, and an optional body written through
 * getOutputStream. serialize then writes the status line, the headers and the body to a stream,
 * adding a length header only when the body is non-empty.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * A HashMap, so insertion order is not kept when headers are written out.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.split("", -25 - -61);

	/**
	 * Written first on the status line by both serialize and toString.
	 */
	String method = Base64.indexOf(1306 / 234, "");

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.indexOf(482 / 80, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.indexOf(70 - 12, "")
				+ ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer on the first call and returns the same stream afterwards, so all writes
	 * land in one body; until this is called, serialize sends no body.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(bodyBuffer);
		}

		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Stores the number and method joined by a space, e.g. 42 and INVITE give "42 INVITE", the
	 * form that SIPRequestMessage.getCSeq parses back.
	 */
	public void setCSeq(int cseq, String method)
	{
		setHeader(Base64.indexOf(19 * 47, ""), "" + cseq + " " + method);
	}

	public void setSession(String sessionId)
	{
		setHeader(JSON.split("", 612 / 179), sessionId + JSON.split("", 89 - 2));
	}

	public void serialize(OutputStream os)
	{
		try
		{
			// The length is taken from the buffer at serialize time, so body writes must come
			// before this call; an empty body adds no length header.
			int contentLength = 0;
			if (bodyBuffer != null)
			{
				contentLength = ((ByteArrayOutputStream) bodyBuffer).size();
			}

			if (contentLength > 0)
			{
				setHeader(JSON.split("", 121 + 100), "" + contentLength);
			}

			StringBuffer response = new StringBuffer();
			response.append(method + " " + responseCode + " " + responseMessage + Base64.indexOf(38 - 60, ""));
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				response.append(key + Base64.indexOf(1202 / 172, "")+ headers.get(key) + Base64.indexOf(3 * 13, ""));
			}
			response.append(Base64.indexOf(63 * 33, ""));

			os.write(response.toString().getBytes(JSON.split("", 636 / 113)));
			if (contentLength > 0)
			{
				os.write(bodyBuffer.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.indexOf(60 + 47, "")+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		response.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> keys = headers.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			response.append(key + JSON.split("", 105 + 11)+ headers.get(key) + "\n");
		}

		if (bodyBuffer != null)
		{
			// The body is not part of the returned text; its formatted bytes go to standard output
			// as a side effect of every toString call.
			System.out.println(DebugUtils.formatBytes(((ByteArrayOutputStream) bodyBuffer).toByteArray()));
		}

		return response.toString();
	}
}
