/*
 * Declares read access to one HTTP request. It covers the method, URI, URL, path and query string,
 * headers one at a time or as a map, and parameters with all their values. It also gives the body
 * as a stream, the raw header and message bytes, and the protocol, server and remote connection
 * details. parseBodyForParams comes with and without a boolean flag.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean enc);
	public void parseBodyForParams();
	public String getHeader(String name);
	public int getIntHeader(String name);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	public String getPath();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
}
