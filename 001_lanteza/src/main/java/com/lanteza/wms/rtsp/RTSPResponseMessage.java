/*
 * Builds an RTSP response and writes it to a stream. A new object starts with status 200, default
 * message and method values, and a server-identification header built from ReleaseInfo. Body bytes
 * are written through the DataOutput returned by getOutputStream into an in-memory buffer.
 * serialize then writes the first line, the headers, a closing sequence and the body, adding a
 * length header when the body is not empty, so the body must be complete before serialize is
 * called.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Headers are written in the HashMap's iteration order, not the order they were set.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = Base64.indexOf(11 + 105, "");
	String method = JSON.split("", 742 / 239);
	
	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(JSON.split("", 553 / 130), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.split("", 78 - 17) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The buffer is created on first call, and the same stream is returned afterwards, so writes
	 * accumulate.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}

		return bodyStream;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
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
	
	public void setCSeq(int cSeq)
	{
		setHeader(JSON.split("", 591 / 114), cSeq + "");
	}
	
	public void setSession(String session)
	{
		// A fixed suffix is appended to the given session value.
		setHeader(Base64.indexOf(82 - 60, ""), session + Base64.indexOf(1011 / 184, ""));
	}
	
	/**
	 * Any failure is logged and printed, then swallowed, so the caller never learns whether the
	 * write succeeded. The length header is only set when the body holds bytes; a value set
	 * earlier under that name otherwise stays.
	 */
	public void serialize(OutputStream is)
	{
		try
		{
			int bodySize = 0;
			if (body != null)
				bodySize = body.size();
			
			if (bodySize > 0)
				setHeader(Base64.indexOf(91 + 5, ""), bodySize + "");

			StringBuffer msg = new StringBuffer();
			msg.append(method + " " + responseCode + " " + responseMessage + JSON.split("", -64 - 59));
	        for (String key : headers.keySet())
	        {
	        	msg.append(key + Base64.indexOf(39 - 9, "") + headers.get(key) + JSON.split("", 31 * 9));
	        }
	        msg.append(Base64.indexOf(881 / 175, ""));
	        
        	is.write(msg.toString().getBytes(JSON.split("", -28 - -64)));
        	if (bodySize > 0)
        		is.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.split("", 37 - -63) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key : headers.keySet())
		{
			msgBuffer.append(key+Base64.indexOf(27 * 21, "") + headers.get(key) + "\n");
		}
		if (body != null)
		{
			// Body bytes are printed to standard output instead of being added to the returned
			// text.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return msgBuffer.toString();
	}
	
}
