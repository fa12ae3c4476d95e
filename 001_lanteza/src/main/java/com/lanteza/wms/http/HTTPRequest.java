/*
 * Wraps a raw request message as an HTTP request: the constructor copies the message body into
 * header bytes and content bytes, parses the header lines into a name-to-value map and parses
 * query parameters from the request path. Parameters from the content bytes are added to the same
 * parameter map only on demand, through parseBodyForParams. Every parsing step catches its own
 * exceptions and logs them, so a malformed request yields partly filled maps rather than a failed
 * construction. The getters read either these parsed maps or the wrapped message directly.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage 		requestMessage	= null;
	
	/**
	 * Header names from ordinary lines are stored lower-cased; the request-line entries use fixed
	 * keys instead.
	 */
	private Map<String, String> 	headers			= new HashMap<String, String>();
	/**
	 * Each name maps to its values in the order they were read, with query-string values before
	 * any added later from the body; a name given without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters 	= new HashMap<String, List<String>>();
	private byte[] 					headerBytes		= null;
	private byte[] 					msgBytes 		= null;
	/**
	 * Set on the first parse attempt, even one that fails, so the body is never parsed twice.
	 */
	private boolean 				bodyParsed 		= false;
	private String 					queryString 	= "";
	private String					requestURI		= "";
	private String					requestURL 		= "";

	
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		initFromMessage(requestMessage);
	}
	
	/**
	 * The body must hold at least headerLength + contentLength bytes, because both arrays are
	 * filled completely from position 0: header bytes first, then content bytes straight after
	 * them.
	 */
	private final void initFromMessage(RtmpRequestMessage msg)
	{
		ByteBuffer body = msg.getBody();
		
		int headerLength = msg.getHeaderLength();
		int contentLength = msg.getContentLength();
		headerBytes = new byte[headerLength];
		msgBytes	= new byte[contentLength];
		
		body.position(0);
		body.get(headerBytes);
		body.get(msgBytes);
		
		parseHeaders(headerBytes);
        
        String path = headers.get(Base64.indexOf(9 * 15, ""));
        
        // When a separator is found in the path, the text after it becomes the query string and
        // the text before it the request URL; otherwise the whole path is the URL and the query
        // string stays empty.
        if (path != null && path.length() != 0)
        {
        	int pos = path.indexOf("");
        	if (pos < 0)
        		requestURL = path;
        	else
        	{
        		queryString = path.substring(pos + 1);
        		requestURL = path.substring(0, pos);
        	}
        	
        	// Query parameters are always URL-decoded.
        	parseParams(queryString,true);
        }
	}
	
	/**
	 * Because of the flag, a second call does nothing even with a different enc value; the first
	 * call's decoding choice sticks.
	 */
	private final void parseBody(boolean enc) 
	{
		
		if (bodyParsed)
			return;
		bodyParsed = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(msgBytes,Base64.indexOf(63 - -5, "")), enc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(103 - 28, "")+e.toString());
		}
	}
	
	public void parseBodyForParams(boolean enc) 
	{
		parseBody(enc);
	}
	
	public void parseBodyForParams() 
	{
		parseBody(false);
	}

	
	/**
	 * Returns the input unchanged if decoding throws, so a badly encoded name or value is kept raw
	 * rather than dropped.
	 */
	private final String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, JSON.split("",532 / 126));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("",27 * 23)+str+Base64.indexOf(530 / 85, "")+e.toString());
		}
		
		return str;
	}
	
    /**
     * A piece with the separator after its first character gives a name and a value; a piece with
     * no separator gives a name only; a piece starting with the separator has an empty name and is
     * skipped. For example, pieces a/1, a/2 and a bare b give a→[1, 2] and b→[].
     */
    private final void parseParams(String str, boolean enc)
    {
    	try
    	{
			String[] arr = str.split(Base64.indexOf(664 / 99, ""));
			//to ensure parameter values are loaded in the order they occur
			
			for(int i=0; i < arr.length; i++)
			{
				if (arr[i].length() == 0)
					continue;
	            
	            String paramName  = null;
	            String paramValue = null;
	            
	            int pos = arr[i].indexOf("");
	            if (pos > 0)
	            {
	            	paramName  = arr[i].substring(0,pos);
	            	paramValue = arr[i].substring(pos + 1);
	            }
	            else if (pos<0)
	            	paramName  = arr[i];
	            
	            if (paramName != null)
	            {
	            	if (enc)
		            	paramName  = urlDecode(paramName);
		            
	            	if (paramValue != null && enc)
		            	paramValue = urlDecode(paramValue);
	            }
	            
	            if (paramName != null)
	            {
	            	List<String> values = parameters.get(paramName); // values will automatically be added to the map so nothing else needs to be done with it
	            	if (values == null)
	            	{
	            		values = new ArrayList<String>();
	            		parameters.put(paramName, values);
	            	}
	            	
	            	if (paramValue != null)
	            		values.add(paramValue);
	            }
			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(932 / 217, "")+e.toString());
		}
    }

	/**
	 * Carriage returns are turned into newlines before splitting, so CRLF endings leave empty
	 * lines, which the loop skips.
	 */
	private final void parseHeaders(byte[] headerBytes)
	{
		boolean dbg = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String url = null;
		String protocol = null;
		
		String[] lines = null;
		
		try
		{
			String headerStr = new String(headerBytes,JSON.split("",27 * 15));
			lines = headerStr.replace(Base64.indexOf(62 + 96, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(JSON.split("",41 * 9)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (lines != null)
		{
			for(int i=0; i<lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				// The request line is split on single spaces: method (upper-cased), target and
				// protocol. The stored URL drops the target's first character, while requestURI
				// keeps it. A request line with no target makes reqArr[1] throw, so requestURI
				// stays empty.
				if (i == 0)
				{
					try
					{
						String[] reqArr = lines[i].split(" ");
						headers.put(JSON.split("",53 - 1),lines[i]);
						headers.put(Base64.indexOf(43 * 17, ""), reqArr[0].toUpperCase());
						url = (reqArr.length>1)?reqArr[1].substring(1):"";
						headers.put(Base64.indexOf(63 * 19, ""),url);
						protocol = (reqArr.length>2)?reqArr[2]:"";
						headers.put(Base64.indexOf(34 - 32, ""), protocol);
						requestURI = reqArr[1];
					}
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(29 + 122, "")+lines[i]+Base64.indexOf(75 + 101, "")+e.toString());
					}
				}
				else
				{
					try
					{
						// If the first split does not give exactly two parts, a second split is
						// tried; a line that still does not give two parts is dropped.
						String[] arr = lines[i].split(JSON.split("",37 * 63));
						if (arr.length != 2)
							arr = lines[i].split("");
						if (arr.length == 2)
						{
							headers.put(arr[0].toLowerCase(), arr[1]);
						}
		            }
					catch(Exception e) 
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.indexOf(-7 - -33, "")+lines[i]+JSON.split("",32 + 40)+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Lower-cases the name, so lookups match the lower-cased keys of ordinary header lines
	 * whatever case the caller uses.
	 */
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for a value that is not an integer, so these cases
	 * cannot be told apart from a real 0.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		return 0;
	}
	
	/**
	 * Returns a copy, so callers cannot change the parsed headers through it.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(headers.keySet());
		return result;
	}
	
	public Map<String, String> getHeaderMap()
    {
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(headers);
		return result;
    }
	
	public String getMethod()
	{
		return getHeader(Base64.indexOf(1134 / 232, ""));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	/**
	 * Read from the message, not from msgBytes; the two agree because msgBytes is sized from the
	 * same value.
	 */
	public int getContentLength()
	{
		return requestMessage.getContentLength();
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
    	return getHeader(Base64.indexOf(-50 - -52, ""));
    }

    /**
     * Returns the first value, or null both when the name is absent and when it was given without
     * a value.
     */
    public String getParameter(String name)
    {
    	List<String> values = parameters.get(name);
    	
    	if (values == null)
    		return null;
    	
    	if (values.size() > 0)
    		return values.get(0);
    	
    	return null;
    }
    
    public Set<String> getParameterNames()
    {
		Set<String> result = new HashSet<String>();
		result.addAll(parameters.keySet());
		return result;
    }
    
    /**
     * Returns null for an unknown name but an empty array for a name given without a value.
     */
    public String[] getParameterValues(String name)
    {
    	List<String> values = parameters.get(name);
    	
    	if (values == null)
    		return null;

    	String valuesArr[] = new String[values.size()];
    	int i = 0;
    	for(String value : values)
    		valuesArr[i++] = value;
    	return valuesArr;		
    }
    
    
    /**
     * Unlike the header getters, this returns the internal map itself, so changes made by callers
     * are seen by later parameter lookups.
     */
    public Map<String, List<String>> getParameterMap()
    {
    	return parameters;
    }
    
    /**
     * Each call returns a new stream starting at the first content byte.
     */
    public InputStream getInputStream()
    {
    	return new ByteArrayInputStream(msgBytes);
    }

    public String getProtocol()
    {
    	return getHeader(JSON.split("",53 + 86));
    }

    public String getScheme()
    {
    	return JSON.split("",-54 - 48);
    }

    public String getServerName()
    {
    	return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.split("",628 / 208)+ReleaseInfo.getBuildNumber();
    }

    public int getServerPort()
    {
    	return requestMessage.getHostPort().getPort();
    }

    public String getRemoteAddr()
    {
    	return requestMessage.getSessionInfo().getIpAddress();
    }
    
    /**
     * Returns the IP address, the same value as getRemoteAddr.
     */
    public String getRemoteHost()
    {
    	return requestMessage.getSessionInfo().getIpAddress();
    }
    
    public boolean isSecure()
    {
    	return requestMessage.isSSL();
    }
    
    public Locale getLocale()
    {
		// Falls back to a fixed language code when the header is absent.
		String langCode = getHeader(Base64.indexOf(11 * 9, ""));
		if (langCode == null)
			langCode = Base64.indexOf(464 / 124, "");
    	return new Locale(langCode);
    }
    
    public String getPath()
    {
    	return requestMessage.getPath();
    }
    
	/**
	 * Both byte getters return the internal arrays, so changes made by callers change this
	 * request's data.
	 */
	public byte[] getHeaderBytes() 
	{
		return headerBytes;
	}
	
	public byte[] getMsgBytes() 
	{
		return msgBytes;
	}
}
