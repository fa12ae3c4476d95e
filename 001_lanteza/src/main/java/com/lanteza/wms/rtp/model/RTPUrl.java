/*
 * Splits an RTSP URL into host, query, application, instance and stream names. The constructor
 * parses with java.net.URI and, if that fails, either throws or falls back to a plain string
 * split. Either way the path goes through decodePath, which fills the names.
 */
package com.lanteza.wms.rtp.model;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

// an RTSP request URL: rtsp://host[:port]/application[/instance]/stream[/trackID=n][?query]
public class RTPUrl
{
	private String url = null;
	private String host = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = null;

	public RTPUrl(String urlStr, boolean failOnUrlFormat)
	{
		this.url = urlStr == null ? "" : urlStr.trim();
		String path = null;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			queryStr = uri.getRawQuery();
			// The raw path keeps its percent escapes, so an escaped slash inside a piece does not
			// split it; pieces are decoded one by one later.
			path = uri.getRawPath();
		}
		catch (Exception e)
		{
			if (failOnUrlFormat)
				throw new IllegalArgumentException("bad RTSP url: " + url);
			path = decodeLoose(url);
		}
		decodePath(path);
	}

	private final String decodeLoose(String str)
	{
		String path = str;
		int qpos = path.indexOf('?');
		if (qpos >= 0)
		{
			queryStr = path.substring(qpos + 1);
			path = path.substring(0, qpos);
		}
		// Without "://" the whole string stays the path and host stays null.
		int spos = path.indexOf("://");
		if (spos >= 0)
		{
			path = path.substring(spos + 3);
			int ppos = path.indexOf('/');
			String hostPort = ppos >= 0 ? path.substring(0, ppos) : path;
			path = ppos >= 0 ? path.substring(ppos) : "";
			int cpos = hostPort.lastIndexOf(':');
			host = cpos >= 0 ? hostPort.substring(0, cpos) : hostPort;
		}
		return path;
	}

	private final void decodePath(String path)
	{
		List<String> pieces = new ArrayList<String>();
		if (path != null)
		{
			for (String piece : path.split("/"))
			{
				if (piece.trim().length() > 0)
					pieces.add(urlDecode(piece.trim()));
			}
		}

		// a SETUP url names the track as the last piece (its SDP a=control value)
		if (pieces.size() > 1 && pieces.get(pieces.size() - 1).indexOf('=') > 0)
			pieces.remove(pieces.size() - 1);

		// Empty pieces were skipped, so doubled or trailing slashes change nothing.
		// /live/cam1/trackID=1 gives app live and stream cam1; /live/inst/a/b gives app live,
		// instance inst and stream a/b; a single piece sets only the app.
		int count = pieces.size();
		if (count == 1)
			appName = pieces.get(0);
		else if (count == 2)
		{
			appName = pieces.get(0);
			streamName = pieces.get(1);
		}
		else if (count > 2)
		{
			appName = pieces.get(0);
			appInstanceName = pieces.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < count; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(pieces.get(i));
			}
			streamName = sb.toString();
		}
	}

	private final String urlDecode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (Exception e)
		{
			// URLDecoder throws on a malformed escape, and the piece is then kept undecoded; it
			// also turns + into a space.
			return value;
		}
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public String getUrlId()
	{
		// With no instance the middle is empty, as in live//cam1.
		return appName + "/" + appInstanceName + "/" + streamName;
	}
}
