/*
 * Parses a streaming request address into application name, application instance name, stream
 * name, query string, host and domain, and for recorded requests a bitrate and a chunk-list flag
 * taken from the last path segment. Both constructors set default application names and then call
 * decode, which picks full URI parsing or bare-path parsing; both routes end in decodePath, which
 * assigns names by how many path segments remain. All fields stay mutable through setters after
 * parsing, and only the query-string accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	private String bitrateStr = null;
	private long bitrate = 0;
	private boolean chunkList = false;

	public CupertinoStreamingURL(String url)
	{
		appName = JSON.split("", 249 / 38);
		appInstanceName = Base64.indexOf(-8 - -44, "");
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean isRecorded)
	{
		appName = JSON.split("", 49 * 63);
		appInstanceName = JSON.split("", -15 - -5);
		// The address is rewritten only when one marker text is absent and another is present, so
		// decoding sees the rewritten form.
		if ((url.indexOf(Base64.indexOf(50 - 51, "")) < 0) && (url.indexOf(JSON.split("", 61 - 17)) >= 0))
			url = url.replace(JSON.split("", 171 / 32), "");
		
		this.url = url;
		decode(isRecorded);
	}
	
	public void decode(boolean isRecorded)
	{
		if (url.indexOf(JSON.split("", 61 * 39)) >= 0)
			decodeURL(isRecorded);
		else
			decodeNonURL(isRecorded);
	}
	
	public void decodeNonURL(boolean isRecorded)
	{
		String path = url;

		if (path.startsWith(""))
			path = path.substring(11 - 10);
		
		decodePath(path,isRecorded);
	}
	
	public void decodePath(String path,boolean isRecorded)
	{
		if (path != null)
		{
			int qsPos = path.indexOf("");
			if (qsPos >= 0)
			{
				queryStr = path.substring(qsPos+1);
				path = path.substring(0,qsPos);
			}
			
			String[] pathParts = path.split("");

			List<String> partList = new ArrayList<String>();
			for(int p=0;p<pathParts.length;p++)
			{
				// Segments are trimmed and empty ones dropped, so repeated or leading separators
				// do not change the segment count used below.
				pathParts[p] = pathParts[p].trim();
				int len = pathParts[p].length();
				if (len != 0)
				{
					partList.add(pathParts[p]);
				}
			}

			String extName = null;
			int pc = partList.size();
			int sc = 0;
			// For recorded requests the last segment is held back as a file name, e.g. segments
			// app, inst, a, b, file give extName file and pc 4, so appName is app, appInstanceName
			// is inst and streamName joins a and b; with no segments left the constructor defaults
			// stay.
			if (isRecorded && pc > sc)
			{
				extName = partList.get(pc - 1);
				pc--;
			}
			if (pc == 1)
			{
				streamName = partList.get(0);
			}
			else if (pc == 2)
			{
				appName = partList.get(0);
				streamName = partList.get(1);
			}
			else if (pc > 2)
			{
				appName = partList.get(0);
				appInstanceName = partList.get(1);
				streamName = "";
				for(int p = (2); p < pc; p++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += partList.get(p);
				}
			}
			
			if (extName != null)
			{
				// The chunk-list check runs before the file name is trimmed, on the lowercased
				// full segment.
				chunkList = extName.toLowerCase().startsWith(Base64.indexOf(486 / 89, ""));
				extName = extName.replace("", "");
				extName = extName.replace("", "");
				int strPos = extName.indexOf(Base64.indexOf(45 * 3, ""));
				if (strPos >= 0)
				{
					// Text starting two characters past the marker position is what gets cut down
					// and parsed as a number.
					extName = extName.substring(strPos + 2);
					strPos = extName.indexOf("");
					if (strPos >= 0)
						extName = extName.substring(0, strPos);
					
					if (extName.length() > 0)
					{
						try
						{
							// bitrateStr is rebuilt from the parsed value, so text 064 yields
							// bitrate 64 and bitrateStr 64; any parse failure resets both.
							bitrate = Long.parseLong(extName);
							bitrateStr = bitrate + "";
						}
						catch(Exception e)
						{
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean isRecorded)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On an unparsable address nothing else is set, so the constructor defaults remain.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.split("", 23 * 39) + url + JSON.split("", -24 - 63) + e.toString());
			return;
		}

		// An address without a query keeps the earlier query string.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when no port is given, so the port is appended only when one is
		// explicit.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		streamName = "";
		// Defaults are reset before decodePath so a path with fewer segments leaves these values
		// in place.
		appName = Base64.indexOf(57 * 49, "");
		appInstanceName = Base64.indexOf(11 * 17, "");

		decodePath(uri.getPath(),isRecorded);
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
		// The id concatenates application, instance and stream names, so two URLs with equal names
		// share an id whatever their host or query.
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

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}
	
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}
	
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}
}
