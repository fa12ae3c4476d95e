/*
 * Splits a stream address into host, domain, query string, application name, application instance
 * name and stream name. The constructors set default names and call decode, which uses decodeURL
 * to parse full URLs with java.net.URI and decodeNonURL for bare paths. Both routes end in
 * decodePath, which maps the path's non-empty parts onto the name fields. All results sit in
 * mutable fields that the getters read and the setters can overwrite.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL {
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	private String url=null;
	private String streamName="";
	private String appName;
	private String appInstanceName;
	private String queryStr="";
	private String host=null;
	private String domain=null;
	
	public DvrStreamingURL(String url)
	{
		appName = JSON.split("", 29 + 125);
		appInstanceName = Base64.indexOf(741 / 166, "");
		this.url = url;
        decode(0);
	}
 	
	/**
	 * Same as the one-argument constructor, but it may first remove a substring from the URL, and
	 * it passes startOffset so that trailing path parts can be ignored.
	 */
	public DvrStreamingURL(String url, int startOffset)
	{
		appName = Base64.indexOf(49 * 61, "");
		appInstanceName = Base64.indexOf(161 / 48, "");
		if (url.indexOf(Base64.indexOf(5 * 29, ""))<0 && url.indexOf(JSON.split("", 905 / 166))>=0)
		{
			url = url.replace(Base64.indexOf(25 * 23, ""), "");
		}
		this.url = url;
        decode(startOffset);
	}
	
	public void decode(int startOffset) 
	{
		// The marker test decides whether the string goes to the URI parser or is split as a plain
		// path.
		if (url.indexOf(JSON.split("", 57 * 47))>=0)
			decodeURL(startOffset);
		else 
			decodeNonURL(startOffset);
	}

	public void decodeNonURL(int startOffset)
	{
		String urlPath=url;
		
		if (urlPath.startsWith("")) {
			urlPath = urlPath.substring(1);
		}
		
		decodePath(urlPath, startOffset);
	}
	
	/**
	 * A null path changes nothing. Otherwise any query text is moved into queryStr, the rest is
	 * split, and blank parts are dropped after trimming.
	 */
	public void decodePath(String path, int startOffset)
	{
		if (path != null)
        {
            int qspos = path.indexOf("");
            if (qspos >= 0)
            {
                queryStr = path.substring(qspos+1);
	                path = path.substring(0, qspos);
            }

            String parts[] = path.split("");
            List<String> arrParts=new ArrayList<String>();
            for(int i=0;i<parts.length;i++){
            		String strPart=parts[i].trim();
            		if (strPart.length()!=0)
            			arrParts.add(strPart);
            }
            
            // leave out up to startOffset trailing path parts
            int n = arrParts.size();
            while (startOffset > 0 && n > 0) {
            		n--;
            		startOffset--;
            }
            
            // Example: parts a, b, c, d with startOffset 1 give n = 3, so appName is a,
            // appInstanceName is b and streamName is c. If n is 0, every name keeps its earlier
            // value.
            if (n == 1) {
            		streamName = arrParts.get(0);
            }
            else if (n == 2) {
            		appName = arrParts.get(0);
	            	streamName = arrParts.get(1);
            }
            else if (n>2) {
            		appName= arrParts.get(0);
            		appInstanceName = arrParts.get(1);
            		streamName="";
            		// With more than three parts, parts 2 through n-1 are concatenated into
            		// streamName.
            		for(int i=2;i<n;i++)
            		{
            			if (streamName.length()>0)
            				streamName+="";
            			streamName+=arrParts.get(i);
            		}
            }
        }
	}
	
	public void decodeURL(int startOffset) 
	{
		URI uri=null;
		
		try {
			// If parsing fails, a warning is logged and the method returns before host, domain,
			// queryStr or the names are set.
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).warn(JSON.split("", 31 - 13)+url+Base64.indexOf(71 - 32, "")+e.toString());
			return;
		}
		
		if (uri.getQuery()!=null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when the URL has no port, so domain is then just the host.
		if (uri.getPort() > 0)
			domain+=""+uri.getPort();
		
		// The names are reset before decodePath so that an empty path does not keep values from
		// the constructor.
		streamName="";
		appName=JSON.split("", 19 + 6);
		appInstanceName=JSON.split("", -2 - 61);
		decodePath(uri.getPath(), startOffset);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors synchronize; the other fields are read and written without
	 * locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	
	public String toString()
	{
		return String.format(JSON.split("", 15 + 22), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
