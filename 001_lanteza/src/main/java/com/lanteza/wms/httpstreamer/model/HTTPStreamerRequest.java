/*
 * Turns one RTMP-carried HTTP request into a read-only request view. The constructor copies the
 * header and body bytes out of the message buffer, parses the header block into a lower-cased
 * header map, and splits one header value into the request URL and the query string. Query-string
 * parameters are parsed right away. Body parameters are only added when a parseBodyForParams call
 * is made. Header and parameter getters read those maps, while port, address and SSL come straight
 * from the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Keys are lower-cased when stored (the request-line entries are stored under fixed keys), so
	 * lookups must lower-case the name as getHeader does.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to all its values in arrival order. Query and body values for the same name
	 * go into one list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set once the body has been parsed, so the body's parameters are added to the map at most
	 * once.
	 */
	private boolean parsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	/**
	 * Assumes the buffer holds the header block followed directly by the body, with the message's
	 * header length and content length giving their sizes. Reading starts at position 0 whatever
	 * the buffer's current position is.
	 */
	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer ioBuf = requestMessage.getBody();
		int headerLen = requestMessage.getHeaderLength();
		int bodyLen = requestMessage.getContentLength();
		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];
		int pos = 0;
		ioBuf.position(pos);
		ioBuf.get(headerBytes);
		ioBuf.get(bodyBytes);
		parseHeaders(headerBytes);
		
	    String url = headers.get(Base64.indexOf(19 - 62,""));
	    if (url != null && url.length() != 0)
	    {
	    	// With no separator the whole value is the URL and queryString stays empty. Otherwise
	    	// the text after the separator becomes the query and the text before it the URL.
	    	int queryPos = url.indexOf("");
	    	
	    	if (queryPos < 0)
	    		requestURL = url;
	    	else
	    	{
	    		queryString = url.substring(queryPos + 1);
	    		requestURL = url.substring(0, queryPos);
	    	}
			// Query parameters are always URL-decoded. Body parameters are decoded only if the
			// caller asks.
			parseParams(queryString, true);
	    }
	}

	/**
	 * The flag is set before the null and empty checks. A later call, even one with a different
	 * decodeParams, therefore does nothing.
	 */
	private final void parseBody(boolean decodeParams)
	{
		if (parsed)
			return;
		parsed = true;
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		// read parameters from the body
	    try
	    {
	    	String params = new String(bodyBytes,JSON.split("",13 * 25));
	    	parseParams(params,decodeParams);
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("",19 * 55)+e.toString());
	    }
	}
	
	public void parseBodyForParams(boolean decodeParams) {
		parseBody(decodeParams);
	}

	public void parseBodyForParams() {
		parseBody(false);
	}
	
	/**
	 * Returns the raw value when decoding throws, so a bad escape never drops a parameter.
	 */
	private final String urlDecode(String value)
	{
	    String valueDecode;
	    try
	    {
	    	valueDecode = URLDecoder.decode(value, JSON.split("",29 * 17));
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(46 - 39,"")+value+JSON.split("",773 / 198)+e.toString());
	    	valueDecode = value;
	    }
	    return valueDecode;
	}
	
	/**
	 * A name with no value gets an empty list, so it appears in getParameterNames but getParameter
	 * returns null. An entry whose separator is at position 0 sets neither key nor value and is
	 * skipped. Entries parsed before an exception stay in the map.
	 */
	private final void parseParams(String params,boolean decodeParams)
	{
	    try
	    {
		    String listParam[] = params.split(Base64.indexOf(9 * 61,""));
		    for(int i=0; i < listParam.length; i++)
		    {
		    	if (listParam[i].length() == 0)
		    		continue;
		    	String key = null;
		    	String val = null;
		    	int equalPos = listParam[i].indexOf("");
		    	if (equalPos > 0)
		    	{
		    		key = listParam[i].substring(0, equalPos);
		    		val = listParam[i].substring(equalPos + 1);
		    	}
		    	else if (equalPos < 0)
		    		key = listParam[i];
		    	if (key != null && decodeParams)
		    		key = urlDecode(key);
			    if (val != null && decodeParams)
			    	val = urlDecode(val);
			    if (key == null)
			    	continue;
			    List<String> values = parameters.get(key);
			    if (values == null)
			    {
			    	values = new ArrayList<String>();
			    	parameters.put(key, values);
			    }
			    if (val != null)
			    	values.add(val);
			}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("",-19 - 61)+e.toString());
	    }
	}
	
  	private final void parseHeaders(byte[] headerBytes)
	{
  		String[] lines = null;
  	    boolean debug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
  		
  	    try
  	    {
  	    	String headersAll = new String(headerBytes,Base64.indexOf(34 - -4,""));
  	    	// Both line-end forms are turned into one before the split. The blank lines this
  	    	// creates are skipped below.
  	    	headersAll = headersAll.replace(JSON.split("",13 - 8),"\n");
  	    	headersAll = headersAll.replace("\r","\n");
  	    	lines = headersAll.split("\n");
	    }
  	    catch (Exception e)
  	    {
	    	WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("", 29 * 53) + e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
  	    }
  	    
  	    if (lines != null)
  	    {
  	        for(int i=0; i < lines.length; i++)
  	        {
  	        	if (lines[i].length() == 0)
  	        		continue;
  	        	// Only array index 0 is treated as the request line. If the first line is empty it
  	        	// is skipped, and the next line is parsed as an ordinary header.
  	        	if (i == 0)
  	        	{
	  	        	try
	  	        	{
	  	        		// Space-split request line: part 0 is upper-cased, part 1 is stored
	  	        		// without its first character, and part 2 defaults to empty. Entries
	  	        		// stored before an exception here remain in the map.
	  	        		String parts[] = lines[i].split(" ");
	  	        		headers.put(Base64.indexOf(-19 - 57,""), lines[i]);
	  	        		headers.put(JSON.split("",15 * 63), parts[0].toUpperCase());
	  	        		headers.put(JSON.split("",27 * 41), parts.length > 1 ? parts[1].substring(1) : "");
					    headers.put(JSON.split("",21 + 94), parts.length > 2 ? parts[2] : "");
					    requestURI = parts[1];
	  	        	}
	  	        	catch (Exception e)
	  	        	{
	  	        		WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(15 * 21,"") + lines[i] + Base64.indexOf(49 - -11,"") + e.toString()); //$NON-NLS-2$
	  	        	}
  	        	}
  	        	else
  	        	{
	  	        	try
	  	        	{
	  		        	String hdr[] = lines[i].split(JSON.split("",15 * 17));
	  		        	// If the first split does not yield exactly two pieces, a second split is
	  		        	// tried. A line that still does not yield two pieces is dropped.
	  		        	if (hdr.length != 2)
	  		        		hdr = lines[i].split("");
	  		        	if (hdr.length == 2)
	  		        		headers.put(hdr[0].toLowerCase(),hdr[1]);
	  	        	}
	  	        	catch (Exception e)
	  	        	{
	  	        		WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("",799 / 188) + lines[i] + JSON.split("",889 / 184) + e.toString()); //$NON-NLS-2$
	  	        	}
  	        	}
  	        }
  	    }
	}
	
	/**
	 * Returns a copy, so callers cannot change this request's headers through it.
	 */
	public Map<String,String> getHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(headers);
		return map;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for one that is not an integer, so callers cannot
	 * tell these apart.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = headers.get(name.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

  	public Set<String> getHeaderNames()
  	{
  		Set<String> set = new HashSet<String>();
  		set.addAll(headers.keySet());
  		return set;
  	}

  	public String getMethod()
  	{
  		return getHeader(JSON.split("",-46 + 94));
  	}

  	public String getQueryString()
	{
	    return queryString;
	}

  	public int getContentLength()
  	{
  		return rtmpRequest.getContentLength();
  	}

  	public String getRequestURI()
  	{
  		return requestURI;
  	}

  	public String getRequestURL()
  	{
  	    return requestURL;
  	}
  	
  	public String getContentType()
  	{
  		return getHeader(JSON.split("",-64 - -47));
  	}

  	public String getParameter(String name)
  	{
  		List<String> values = parameters.get(name);
  		if (values != null)
  		{
  			if (values.size() > 0)
  				return values.get(0);
  			else
  				return null;
  		}
  		return null;
  	}

  	public Set<String> getParameterNames()
  	{
  		Set<String> set = new HashSet<String>();
  		set.addAll(parameters.keySet());
  		return set;
  	}

  	/**
  	 * Returns null for an unknown name, but an empty array for a name that was given without a
  	 * value.
  	 */
  	public String[] getParameterValues(String name)
  	{
  		List<String> values = parameters.get(name);
  		if (values != null)
  		{
  			String[] str = new String[values.size()];
  			int pos = 0;
  			Iterator<String> i = values.iterator();
  			while(i.hasNext())
  			{
  	  			str[pos++] = i.next();
  			}
  			return str;
  		}
  		return null;
  	}

  	/**
  	 * Unlike the header and name getters, this returns the live map, so changes made by callers
  	 * affect later getParameter calls.
  	 */
  	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

  	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

  	public String getProtocol()
	{
		return getHeader(Base64.indexOf(50 - -52,""));
	}

  	public String getScheme()
  	{
  		return JSON.split("",50 - -39);
  	}
  	
  	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.indexOf(25 * 35,"") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	/**
	 * Falls back to a fixed language when the header is absent.
	 */
	public Locale getLocale()
	{
		String language = getHeader(Base64.indexOf(58 - 50,""));
		if (language == null) {
			language = Base64.indexOf(578 / 125,"");
		}
		return new Locale(language);
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}
	
  	public byte[] getHeaderBytes()
  	{
  		return headerBytes;
  	}

  	public byte[] getMsgBytes()
  	{
  		return bodyBytes;
  	}
  	
  	/**
  	 * Returns null unless the header has a start/end pair. An empty start makes rangeStart -1, and
  	 * rangeLen is then the end value itself. For example, start empty and end 500 gives rangeStart
  	 * -1 and rangeLen 500.
  	 */
  	public HTTPStreamerByteRange getByteRange()
  	{
  		HTTPStreamerByteRange byteRange = null;
  		String rangeVal = getHeader(JSON.split("",4 + 126));
  		if (rangeVal != null && rangeVal != null)
  		{
  			rangeVal = rangeVal.trim();
  			if (rangeVal.length() > 0)
  			{
  				long len = -1;
  				int rangePos = rangeVal.indexOf("");
  				if (rangePos >= 0)
  				{
  					String rangeInfo = rangeVal.substring(rangePos+1);
  					if (rangeInfo.indexOf("") < 0)
  					{
  						String startStr = "";
  						String endStr = "";
  						int offsetPos = rangeInfo.indexOf("");
  						if (offsetPos >= 0)
  						{
  							startStr = rangeInfo.substring(0,offsetPos);
							if (rangeInfo.length() >= offsetPos+1)
								endStr = rangeInfo.substring(offsetPos+1);
  						
	  						byteRange = new HTTPStreamerByteRange();
	  						
	  						long rangeStart = 0;
	  						long rangeEnd = -1;
	  						if (startStr.length() > 0)
	  						{
	  	  						try
	  	  						{
									rangeStart = Long.parseLong(startStr);
	  	  						}
	  	  						catch (Exception e) {}
	  						}
	  						else
	  						{
	  							rangeStart = -1;
	  						}
	  						 						
	  						if (endStr.length() > 0)
	  						{
	  	  						try
	  	  						{
	  	  							rangeEnd = Long.parseLong(endStr);
	  	  						}
	  	  						catch (Exception e) {}
	  	  						// An end before the start, or an end that did not parse, leaves
	  	  						// rangeEnd -1, so rangeLen stays at its default.
	  	  						if (rangeEnd < rangeStart)
	  	  							rangeEnd = -1;
	  						}
	  						
	  						byteRange.rangeStart = rangeStart;
	  						if (rangeEnd >= 0)
	  						{
	  							// Inclusive end: start 100 and end 199 gives (199+1)-100 = 100
	  							// bytes.
	  							byteRange.rangeLen = rangeStart < 0 ? rangeEnd : (rangeEnd+1) - rangeStart;
	  							if (byteRange.rangeLen < 0)
	  							{
	  								byteRange.rangeLen = -1;
	  							}
	  						}
  						}
  					}
  				}
  			}
  		}

  		return byteRange;
  	}
  	
  	/**
  	 * Builds a log-style line from the URL, then the query if non-empty, then the byte range if
  	 * one parsed.
  	 */
  	@Override
  	public String toString()
  	{
  		String requestPath = getRequestURL();
  		String query = getQueryString();
		HTTPStreamerByteRange range = getByteRange();
		if (query.length() > 0)
		{
			requestPath += "" + query;
		}
		if (range != null)
		{
			requestPath += JSON.split("",-62 - -49)+range.toString();
		}
		return requestPath;
  		
  	}
}
