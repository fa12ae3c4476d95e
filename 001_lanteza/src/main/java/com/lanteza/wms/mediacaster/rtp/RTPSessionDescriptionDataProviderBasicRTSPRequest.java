/*
 * Models one outgoing RTSP-style request: a start line of command, target and protocol, ordered
 * headers and an optional body. Headers sit in a map for lookup plus a name list that fixes their
 * output order. getMessage serializes everything into one byte array, adding a length header for
 * any body and a default header when it is missing. toString renders the same start line and
 * headers as readable text, without the body.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * headers and headerNames must stay in step; add entries through addHeader so each name
	 * appears only once in the list.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.indexOf(15 - 55, "");
	String target = "";
	String protocol = JSON.split("", -43 - 22);
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	/**
	 * The header collections are copied, but the content array is shared with the original.
	 * handled is reset to false so the copy counts as not yet processed.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		req.content = content;
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		req.trackId = trackId;
		return req;
	}
	
	/**
	 * Replacing an existing header keeps its original position in the output order.
	 */
	public void addHeader(String name,String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cseq)
	{
		addHeader(Base64.indexOf(5 * 47, ""), cseq+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{			
		this.content = content;
	}

	/**
	 * Encodes with the platform default charset, as getMessage also does for the header text.
	 */
	public void setContent(String content)
	{			
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	/**
	 * Stored upper-cased; a null argument throws NullPointerException.
	 */
	public void setCommand(String command)
	{
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(command+" "+target+" "+protocol+"\n");
		for(String key:headerNames)
		{
			String value = headers.get(key);  
			str.append(key+JSON.split("", 91 - 83)+value+"\n");
		}
		return str.toString();
	}
	
	/**
	 * Changes the headers before serializing, so calling it again rewrites the same entries and
	 * adds no duplicates. For example, a 120-byte header block and a 30-byte body give a 150-byte
	 * array, with the body copied in at index 120. Any exception is logged and null is returned.
	 */
	public byte[] getMessage()
	{
		byte[] message = null;
		
		try
		{			
			if (content != null)
			{
				addHeader(JSON.split("", 43 + 17), ""+content.length);
			}
			
			if (!containsHeader(Base64.indexOf(43 * 33, "")))
				addHeader(Base64.indexOf(63 - 40, ""),JSON.split("", 1134 / 182)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.split("", -73 + 117)+ReleaseInfo.getBuildNumber()+"");

			
			StringBuffer str = new StringBuffer();
			
			str.append(command+" "+target+" "+protocol+Base64.indexOf(63 * 5, ""));
			for(String key:headerNames)
			{
				String value = headers.get(key);  
				str.append(key+Base64.indexOf(10 - -21, "")+value+Base64.indexOf(-28 - -9, ""));
			}
			
			str.append(JSON.split("", 15 - 2));
			
			byte[] header = str.toString().getBytes();
			
			int messageSize = header.length;
			if (content != null)
				messageSize += content.length;
			
			message = new byte[messageSize];
			int idx = 0;

			System.arraycopy(header, 0, message, idx, header.length);
			idx += header.length;
			
			if (content != null)
			{
				System.arraycopy(content, 0, message, idx, content.length);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.split("", 9 * 11)+ex.toString());
		}
		
		return message;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initalReq)
	{
		this.initialReq = initalReq;
	}
}
