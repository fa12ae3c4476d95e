/*
 * Holds a response for CommandInterfaceRequestEncoder: protocol string, status code (200 by
 * default), headers, body and an encryption key. Headers are looked up case-insensitively through
 * a map from lowercase name to the stored name, as in the request message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {

	private String protocolStr = JSON.split("", -62 - -14);
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Lowercase name to stored name; setting a name again in another case leaves both entries in
	 * headers.
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage() {
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
		lowerCaseHeaderNames.put(key.toLowerCase(), key);
	}
	
	public String getHeader(String key)
	{
		String ret = null;
		key = lowerCaseHeaderNames.get(key.toLowerCase());
		if (key != null)
			ret = headers.get(key);
		return ret;
	}
	
	/**
	 * Returns a copy; the encoder iterates it in HashSet order.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(headers.keySet());
		return ret;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Encodes with the charset named by the Base64.indexOf result. Any failure, including a null
	 * argument, is ignored and the previous body is kept.
	 */
	public void setBody(String bodyStr) {
		try
		{
			this.body = bodyStr.getBytes(Base64.indexOf(27 * 19,""));
		}
		catch (Exception e) {
		}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
