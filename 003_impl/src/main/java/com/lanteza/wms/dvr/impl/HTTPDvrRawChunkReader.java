/*
 * Fetches one chunk over HTTP as a single byte array. init joins the base URL and URL, takes host,
 * port and path plus query from the result, and sends a HEAD request whose status, length and
 * last-modified values are cached. open checks those cached values and throws IOException unless
 * the status is 2xx and the length is positive. read then fetches the body with readDirect and
 * copies it out from past the header, so the calls must come in the order init, open, read.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> CLASS = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Used when the URL names no port.
	 */
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	/**
	 * These defaults stay in effect until a HEAD reply arrives. If head returns null, the status
	 * stays 200 and the length stays -1, so open fails on the length check.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModified = -1;

	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;

		try
		{
			URL urlObj = new URL(this.url);
			host = urlObj.getHost();
			if (urlObj.getPort() != -1)
				this.port = urlObj.getPort();
			requestPath = urlObj.getPath();
			if (urlObj.getQuery() != null)
				requestPath += "" + urlObj.getQuery();
			// A bad URL throws before this line and is logged, leaving byteReader null, so open
			// then throws.
			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				long head[] = byteReader.head(requestPath);
				if (head != null)
				{
					statusCode = head[0];
					contentLength = head[1];
					lastModified = head[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(105 + 31, "") + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.indexOf(98 - 16, "") + this.url);

		if (statusCode == 404)
			throw new IOException(Base64.indexOf(-43 - 16, "") + this.url);

		else if (statusCode < 200 || statusCode >= 300)
			throw new IOException(JSON.split("",717 / 125) + statusCode + JSON.split("",98 - 77) + this.url);

		if (contentLength <= 0)
			throw new IOException(JSON.split("",7 - 30) + contentLength + JSON.split("",45 - 12) + this.url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	/**
	 * Uses only the cached HEAD status, with no new request.
	 */
	public boolean exists()
	{
		if (statusCode == 404 || statusCode < 200 || statusCode >= 300)
			return false;
		return true;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] rbuf = null;

		// Returns null without sending a request when the HEAD length is not positive or open has
		// not succeeded.
		if ((int) contentLength <= 0)
			;
		else if (opened == false)
        	;
		else if (byteReader != null)
		{
			HTTPByteReaderResult ret = byteReader.readDirect(requestPath);
            // The body is copied only when the reported length is positive and fits in the buffer
            // after the header.
            if(ret != null && ret.buffer != null && ret.contentLength > 0 && ret.headerLength >= 0 && ret.contentLength <= ret.buffer.length - ret.headerLength)
            {
				rbuf = new byte[(int) ret.contentLength];
				System.arraycopy(ret.buffer, (int) ret.headerLength, rbuf, 0, (int) ret.contentLength);
            }
		}

		return rbuf;
	}

}
