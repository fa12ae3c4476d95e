/*
 * Holds one decoded request: method, path, protocol, headers, query parameters, body and session.
 * The decoder fills it through setters and then calls decodeMessage, which reads the part of the
 * path after the first "?" through HTTPUtils.splitQueryStr. Header and query names keep their
 * original case in one map and are found case-insensitively through a second map from lowercase
 * name to stored name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {
	
	private String path = "";
	private String method = "";
	private String protocolStr = JSON.split("", -58 - 47);
	private int contentLength = 0;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps each lowercase header name to the stored name. If two names differ only in case, both
	 * stay in headers but lookups reach the last one set.
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage() {
	}
	
	/**
	 * Example: path "/a?x=1" passes "x=1" to splitQueryStr. Any exception is ignored, keeping the
	 * parameters copied before it.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int pIdx = path.indexOf("?");
				if (pIdx >= 0)
				{
					Map qp = HTTPUtils.splitQueryStr(path.substring(pIdx+1));
					if (qp != null)
					{
						Iterator<String> iter = qp.keySet().iterator();
						while(iter.hasNext())
						{
							String key = iter.next();
							((Map) queryParams).put(key, qp.get(key));
							lowerCaseQueryNames.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch (Exception e) {
		}		
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
		lowerCaseHeaderNames.put(key.toLowerCase(), key);
	}
	
	public String getHeader(String key)
	{
		String ret = null;
		// Returns null for a name never set; a null key throws on toLowerCase.
		key = lowerCaseHeaderNames.get(key.toLowerCase());
		if (key != null)
			ret = headers.get(key);
		return ret;
	}

	public String getQueryParam(String key)
	{
		String ret = null;
		key = lowerCaseQueryNames.get(key.toLowerCase());
		if (key != null)
			ret = queryParams.get(key);
		return ret;
	}
	
	public Set<String> getQueryNames()
	{
		// Returns a copy, so changing the result does not touch the message.
		Set<String> ret = new HashSet<String>();
		ret.addAll(queryParams.keySet());
		return ret;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(headers.keySet());
		return ret;
	}

	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * The live map; entries put here directly skip the lowercase index, and getHeader will not
	 * find them.
	 */
	public Map<String, String> getHeaderMap() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}


	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}	
	
	
}
