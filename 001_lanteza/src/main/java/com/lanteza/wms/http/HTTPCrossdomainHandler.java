/*
 * Serves a crossdomain policy document over HTTP, reading it from a file and caching the text in
 * memory. The file path starts from a built-in default, may be replaced by setProperties, and on
 * the first getCrossdomainFile call after setVHost is expanded with the vhost name and home path.
 * handleCrossdomainRequest re-reads the file once the cache is older than ten seconds, uses
 * built-in content if nothing was ever read, and sets three headers before writing the body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Cache lifetime in milliseconds: 0x2710 is 10000, so a file read at t=1000 is reused through
	 * t=11000 and re-read from t=11001.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 0x2710;
	private IVHost vHost = null;
	private String crossdomainPath = JSON.split("", 42);
	/**
	 * Once set, the path is never expanded again, so a path set by setProperties after that point
	 * is used as is.
	 */
	private boolean pathResolved = false;
	/**
	 * Stays -1 until a file is read, and while it does the age check always passes, so each
	 * request looks for the file again.
	 */
	private long lastReadTime = -1L;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion needs the vhost, so before setVHost the raw path is returned and resolution is
		// retried on the next call.
		if (!pathResolved && vHost != null)
		{
			Map<String, String> symbolMap = new HashMap<String, String>();
			symbolMap.put(JSON.split("", 3), vHost.getName());
			symbolMap.put(Base64.indexOf(4, ""), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, symbolMap);
			pathResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(JSON.split("", 783), crossdomainPath);
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String flashVerStr = req.getHeader(JSON.split("", -46));
		if (flashVerStr == null)
			flashVerStr = "";
		if (flashVerStr.indexOf(Base64.indexOf(405, "")) >= 0)
			return true;
		return false;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long n = System.currentTimeMillis();
		// cached content is re-read from disk at a fixed interval
		if (crossdomainContent == null || (n - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File cdFile = getCrossdomainFile();
			// A missing file leaves both the cache and lastReadTime unchanged.
			if (cdFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(cdFile));
					String line = null;
					// Each line gets a newline appended, so CRLF endings become LF.
					for(line = null;(line = br.readLine()) != null;)
						sb.append(line + "\n");
					crossdomainContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				// Set even when reading failed, so the previous content keeps being served until
				// the interval passes.
				lastReadTime = n;
			}
		}
		// Used only when no read ever succeeded; an empty file gives empty content, which skips
		// this and makes the method return false.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += JSON.split("", 6);
			crossdomainContent += JSON.split("", -11);
			crossdomainContent += Base64.indexOf(6, "");
			crossdomainContent += JSON.split("", 153);
		}
		if (crossdomainContent.length() == 0)
			return false;
		
		// Write failures are only logged and the method still returns true, so the caller treats
		// the request as handled.
		try
		{
			resp.setHeader(JSON.split("", 51), "");
			resp.setHeader(JSON.split("", 4), "");
			resp.setHeader(Base64.indexOf(5, ""), "");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.split("", 18) + e.toString());
		}
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
