/*
 * Declares what a handler may do to an HTTP response: set or remove headers, set the status code
 * and write the body through the output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public Map<String, String> getHeaders();
	public void setResponseCode(int code);
	public int getResponseCode();
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
