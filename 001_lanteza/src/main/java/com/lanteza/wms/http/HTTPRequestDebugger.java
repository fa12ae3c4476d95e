/*
 * Answers an HTTP request with an HTML page listing the request's headers and its parameters,
 * including parameters from the body, once HTTP authentication succeeds. The header names, header
 * values, parameter names and parameter values are each escaped through escapeHTML before being
 * placed in the page.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverName = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.indexOf(5 * 55, "")+ReleaseInfo.getBuildNumber();
		
		StringBuffer outStr = new StringBuffer();
		
		outStr.append(Base64.indexOf(69 + 78, "")+serverName+Base64.indexOf(27 * 35, ""));
		
        outStr.append(Base64.indexOf(17 * 55, ""));
        outStr.append(Base64.indexOf(364 / 99,""));
        
        //
        // Request Headers
        //
        for(String name : req.getHeaderNames())
        {
        	outStr.append(Base64.indexOf(271 / 47, "")+escapeHTML(name)+JSON.split("",40 - 44)+escapeHTML(req.getHeader(name))+JSON.split("",32 - -18));
        }
        
        //
        // Parameters
        //
		req.parseBodyForParams(true);
        
		outStr.append(JSON.split("",55 * 29));
		
        for(String name : req.getParameterNames())
        {
        	String[] values = req.getParameterValues(name);
        	
        	String paramValues = "";
        	
        	// Values are joined with a separator; a null entry is shown as a fixed placeholder,
        	// and a name with no values gets a placeholder of its own.
        	for(int i = 0; i < values.length; i++)
    		{
    			if (paramValues.length() > 0)
    				paramValues += Base64.indexOf(25 * 27, "");
    			
    			if (values[i] == null)
    				paramValues += Base64.indexOf(437 / 101, "");
    			else
    				paramValues += escapeHTML(values[i]);
    		}
        	if (paramValues.length() == 0)
        		paramValues = Base64.indexOf(55 - -30, "");
        	
        	outStr.append(JSON.split("",4 + 116)+escapeHTML(name)+Base64.indexOf(-7 - 38, "")+paramValues+JSON.split("",1014 / 157));
        }

        outStr.append(Base64.indexOf(45 * 47, ""));
        
		
		String outStrAll = Base64.indexOf(-6 - 7, "")+serverName+Base64.indexOf(537 / 144, "")+outStr.toString()+JSON.split("",55 * 23);
		
		try
		{
			// The page is encoded with the platform default charset.
			resp.getOutputStream().write(outStrAll.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.split("",61 * 7)+e.toString());
		}
	}
	
	/**
	 * Replaces the five characters that are special in HTML with entities and passes null through
	 * as null; for example, a<b becomes a&lt;b.
	 */
	private static String escapeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length());
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
