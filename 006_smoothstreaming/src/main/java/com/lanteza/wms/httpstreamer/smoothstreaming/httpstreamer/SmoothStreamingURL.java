/*
 * Splits a smooth-streaming request address into application name, application instance name,
 * stream name, query string and host. Each constructor sets default application and instance names
 * and then calls decode. decode either parses the address with java.net.URI and uses its path, or
 * treats the whole string as a bare path. decodePath cuts off the query string, drops blank
 * segments, can strip trailing fragment segments, and assigns the names according to how many
 * segments remain. getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public SmoothStreamingURL(String url)
	{
		super();
		appName = JSON.split("", 55 * 53);
		appInstanceName = Base64.indexOf(13 * 41, "");
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean stripFragments)
	{
		super();
		appName = JSON.split("", 734 / 153);
		appInstanceName = Base64.indexOf(-22 - 53, "");
		if (url.indexOf(Base64.indexOf(401 / 72, "")) < 0 && url.indexOf(Base64.indexOf(-33 - 29, "")) >= 0)
			url = url.replace(Base64.indexOf(63 * 7, ""), "");
		this.url = url;
		decode(stripFragments);
	}

	public void decode(boolean stripFragments)
	{
		if (url.indexOf(Base64.indexOf(-30 - -9, "")) >= 0)
			decodeURL(stripFragments);
		else
			decodeNonURL(stripFragments);
	}

	public void decodeNonURL(boolean stripFragments)
	{
		String tmpStr = url;

		if (tmpStr.startsWith(""))
			tmpStr = tmpStr.substring(1);

		decodePath(tmpStr, stripFragments);
	}

	public void decodePath(String urlPath, boolean stripFragments)
	{
		if (urlPath != null)
		{
			int pos = urlPath.indexOf("");
			if (pos >= 0)
			{
				queryStr = urlPath.substring(pos + 1);
				urlPath = urlPath.substring(0, pos);
			}

			String ss[] = urlPath.split("");
			List<String> filteredList = new ArrayList<String>();
			for (int i = 0; i < ss.length; i++)
			{
				String s = ss[i].trim();
				// Blank segments are dropped so that repeated separators do not shift the
				// positions used below.
				if (s.length() != 0)
					filteredList.add(s);
			}

			int len = filteredList.size();

			// strip off fragment if needed
			if (stripFragments)
			{
				// With stripping on, the last segment is always dropped, and then any trailing
				// segments that look like fragment sections are dropped too. For example, [app,
				// inst, name, X] drops X to give len 3; name is then checked and, if it is not a
				// fragment, len stays 3.
				if (len > 0)
					len--;
				while (len > 0 && isPathItemFragment(filteredList.get(len - 1)))
					len--;
			}

			// One segment sets only the stream name. Two set the application and the stream. Three
			// or more set the application and the instance, and join the rest as the stream name.
			// Zero leaves every default in place.
			if (len == 1)
			{
				streamName = filteredList.get(0);
			}
			else if (len == 2)
			{
				appName = filteredList.get(0);
				streamName = filteredList.get(1);
			}
			else if (len > 2)
			{
				appName = filteredList.get(0);
				appInstanceName = filteredList.get(1);

				streamName = "";
				for (int i = 0; i < len; i++)
				{
					if (i >= 2)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += filteredList.get(i);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the item starts with any SECTIONSTARTS entry, compared in lower case. The
	 * loop keeps running after a match, but found stays true.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		// quick fail before checking the section starts
		if (pathItem.indexOf("") < 0)
			return false;

		boolean found = false;
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (!found && pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				found = true;
			}
		}
		return found;
	}

	public void decodeURL(boolean stripFragments)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A malformed URI logs a warning and returns early, so the constructor's defaults stay
			// set and host stays null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.split("", 551 / 155) + url + JSON.split("", 18 - 46) + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();

		// Resetting the names here means a second decode after setUrl does not keep names from the
		// previous address. queryStr, however, keeps its old value when the new URI has no query.
		streamName = "";
		appName = JSON.split("", 496 / 77);
		appInstanceName = Base64.indexOf(102 + 92, "");

		decodePath(uri.getPath(), stripFragments);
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
