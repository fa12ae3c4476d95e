/*
 * Splits a request URL into application, instance, stream name and query string; any of these
 * stays an empty string when the path is too short to supply it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

// splits a request path [/app[/instance]/]stream/part...[?query]; the last trailingParts path parts are the
// manifest or fragment names and are not part of the stream name
public class SanJoseStreamingURL
{
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public SanJoseStreamingURL(String url, int trailingParts)
	{
		String path = url;
		// The query is cut off first, and a scheme plus host is then dropped, so full URLs and
		// bare paths are parsed the same way.
		int qsPos = path.indexOf('?');
		if (qsPos >= 0)
		{
			queryStr = path.substring(qsPos + 1);
			path = path.substring(0, qsPos);
		}
		int schemePos = path.indexOf("://");
		if (schemePos >= 0)
		{
			int pathPos = path.indexOf('/', schemePos + 3);
			path = pathPos >= 0 ? path.substring(pathPos) : "";
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}
		// Empty parts are dropped and the rest trimmed, then the last trailingParts parts are
		// ignored. Example: "/live/inst/my/stream/manifest.f4m" with trailingParts 1 gives app
		// "live", instance "inst", stream "my/stream". Two remaining parts give app and stream
		// only, one gives a stream only, and zero leaves everything empty.
		int count = Math.max(0, parts.size() - trailingParts);
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			for (int i = 2; i < count; i++)
				streamName += (streamName.length() > 0 ? "/" : "") + parts.get(i);
		}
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
}
