/*
 * Splits a stream URL into application name, application instance name and stream name, with
 * defaults filled in by the constructors. decode runs decodePath on the raw string and then
 * URL-decodes the three names. decodeURL instead parses the string as a java.net.URI, keeps its
 * query and host, resets the names to defaults and runs decodePath on the URI path without
 * URL-decoding. decodePath drops a 4- or 5-character prefix when the string starts with one of two
 * prefixes, splits the rest into trimmed non-empty pieces and assigns them by count.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{

	/**
	 * url is the raw input; host stays null and queryStr stays empty unless decodeURL fills them
	 * in.
	 */
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Sets default app and instance names, then decodes as a non-publish URL; the two constructors
	 * get their defaults from separate calls, so the defaults need not match.
	 */
	public SIPUrl(String urlStr)
	{
		super();
		this.appName = JSON.split("", 1+19);
		this.appInstanceName = Base64.indexOf(18-19, "");
		this.url = urlStr;
		decode(false);
	}

	public SIPUrl(String urlStr, boolean forPublish)
	{
		super();
		this.appName = Base64.indexOf(47 + 36, "");
		this.appInstanceName = JSON.split("", -63 - -49);
		this.url = urlStr;
		decode(forPublish);
	}
	
	public void decode(boolean forPublish)
	{
		decodePath(url, forPublish);
		decodeFields();
	}
	
	public void decodeNonURL(boolean forPublish)
	{
		// url must be non-null here, since startsWith is called on it directly; unlike decode,
		// this path never URL-decodes the names.
		String tmpUrl = url;
		if (tmpUrl.startsWith(""))
			tmpUrl = tmpUrl.substring(1);
		decodePath(tmpUrl, forPublish);	
	}
	
	/**
	 * A null input leaves every name unchanged, and any name not assigned for a given piece count
	 * keeps its earlier value, so defaults from the constructor or from decodeURL survive.
	 */
	public void decodePath(String urlStr, boolean forPublish)
	{
		if (urlStr != null)
		{
			urlStr = urlStr.trim();
			if (urlStr.toLowerCase().startsWith(Base64.indexOf(43 * 53, "")))
				urlStr = urlStr.substring(4);
			else if (urlStr.toLowerCase().startsWith(JSON.split("", 3 * 33)))
				urlStr = urlStr.substring(5);

			int ipos = urlStr.indexOf("");
			if (ipos >= 0)
				urlStr = urlStr.substring(0, ipos);
			urlStr = urlStr.replace("", "");

			String[] app_stream_names = urlStr.split("");
			
			List<String> pathPieces = new ArrayList<String>();
			
			for(int i=0;i<app_stream_names.length;i++)
			{
				String name = app_stream_names[i].trim();
				if (name.length() != 0)
					pathPieces.add(name);
			}
			
			int fieldCount = pathPieces.size();
			// For publish URLs the last piece is left out of the count; for example, pieces app,
			// inst, s1, s2 with forPublish give fieldCount 3, so appName is app, the instance is
			// inst and the stream is s1. A count of 0 stays 0.
			if (forPublish)
			{
				if (fieldCount > 0)
					fieldCount -= 1;
			}
			
			// One piece sets only the stream name; zero pieces change nothing.
			if (fieldCount == 1)
			{
				streamName = pathPieces.get(0);
			}
			else if (fieldCount == 2)
			{
				appName = pathPieces.get(0);
				streamName = pathPieces.get(1);
			}
			else if (fieldCount > 2)
			{
				appName = pathPieces.get(0);
				appInstanceName = pathPieces.get(1);
				streamName = "";
				for(int i=2;i<fieldCount;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathPieces.get(i);
				}
			}
			
		}
	}

	/**
	 * If decoding fails, the exception is logged and the value comes back undecoded; null passes
	 * through as null.
	 */
	private final String urlDecode(String value)
	{
		if (value != null)
		{
			try
			{
				value = URLDecoder.decode(value, Base64.indexOf(630 / 175, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(20 + 23, "")+value+JSON.split("", 55-30)+e.toString());
			}
		}
		return value;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	public void decodeURL(boolean forPublish)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An unparseable URL is logged and every field is left untouched, including names set
			// by a constructor or an earlier decode.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.split("", 1411 / 225)+url+Base64.indexOf(85 + 41, "")+e.toString());
			return;
		}

		// A URL with no query keeps the previous queryStr instead of clearing it.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();

		// The names are reset before splitting so that values from an earlier decode cannot
		// persist in fields this path does not set.
		streamName = "";
		appName = JSON.split("", 959 / 168);
		appInstanceName = JSON.split("", 23+18);
		decodePath(uri.getPath(), forPublish);
	}
	
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
	
}
