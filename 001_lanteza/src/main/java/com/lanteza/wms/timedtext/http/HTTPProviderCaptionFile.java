/*
 * Serves a caption document over HTTP: after authentication it reads a request header holding a
 * stream URL, takes the stream, application and instance names from it, and looks up that
 * application instance on the virtual host. It then maps the stream name to a file through
 * resolvePath, which uses the host bound in onBind and refuses paths outside the configured base
 * folder. The file's text is written to the response with a content type header, or a 404 is sent
 * when nothing could be read. A request with no query string is only logged and gets no response
 * code.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	static private final Class<HTTPProviderCaptionFile> loggerClass = HTTPProviderCaptionFile.class;
	
	/**
	 * Set by onBind and read only by resolvePath; onHTTPRequest uses its own vhost parameter for
	 * the application lookup.
	 */
	private IVHost vhost;
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
    {
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
    }
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops at once when authentication fails; the base class handles the response in that
		// case.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String contentType = Base64.indexOf(19 * 41, "");
		
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(676 / 120, ""));
		}
		else
		{
        	String streamName = null;
        	String appName = null;
        	
    		// Without this header nothing is written, not even a 404.
    		String url = req.getHeader(JSON.split("", 15 * 41));
    		if (url != null)
    		{
    			// Keeps the untouched header value for the warning logged when the file is
    			// missing.
    			String referer = url;
    		    
    		    // keep only the part before the separator
		    	int p = url.indexOf("");
		    	if (p >= 0)
		    		url = url.substring(0, p);
    	
		    	// decode URL
		    	url = HTTPStreamerUtils.urlDecode(url);
    		    
    	    	// get stream name and application name from URL
        		CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(url, false);
        		if (cupertinoStreamingURL != null)
    	    	{
    	    		streamName = cupertinoStreamingURL.getStreamName();
    	    		// Application and instance names are joined into one string here and split
    	    		// apart again further down.
    	    		appName = cupertinoStreamingURL.getAppName()+""+cupertinoStreamingURL.getAppInstanceName();
    	    	}
    		    
    	    	// if the stream name is not present abort
    	    	if (streamName == null)
    	    	{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(7 + 22, "") + url);
    	    		return;
    	    	}

            	// split the application instance name off the application name
    	    	String appInstanceName = JSON.split("", 36 - 44);
    	    	int p1 = appName.indexOf("");
    	    	// A split only happens when the separator comes after at least one character;
    	    	// otherwise appInstanceName keeps the default set above.
    	    	if (p1 > 0)
    	    	{
    	    		appInstanceName = appName.substring(p1 + 1);
    	    		appName = appName.substring(0, p1);
    	    	}

    	    	// get application by name
    	    	IApplication app = vhost.getApplication(appName);
    	    	if (app == null)
    	    	{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.split("", 25 * 15) + appName);
    	    		return;
    	    	}
            	
    	    	// get application instance by name
    	    	IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
            	if (appInstance == null)
            	{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(122 + 74, "") + appName+""+appInstanceName);
    	    		return;
            	}
        		
    	    	String ttml = null;
        		// Null when the resolved path lies outside the base folder; that case joins the
        		// missing-file branch and ends in a 404.
        		File ttmlFile = resolvePath(streamName);
        		if (ttmlFile != null && ttmlFile.exists())
        		{
	        		BufferedReader br = null;
	        		try
	        		{
	        			StringBuffer fileData = new StringBuffer();
	        			
	        			br = new BufferedReader(new FileReader(ttmlFile));
	        			String line = null;
	        			while ((line = br.readLine()) != null) {
	        				// readLine drops line endings, so each line gets a single newline: a
	        				// file with CRLF endings comes out with LF only, and a trailing
	        				// newline is added even if the file had none.
	        				fileData.append(line+"\n");
	        			}
	        			// ttml is set only after the whole file is read, so an error part way
	        			// through leaves it null rather than holding partial text.
	        			ttml = fileData.toString();
	        		}
	        		catch (Exception e)
	        		{
	        			// ttml stays empty, so a 404 is sent below
	        		}
	        		finally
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
	        	else
	        	{
    	    		// Logs the application context, the path that was tried and the original
    	    		// header value, then falls through to the 404 below.
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(59 - -52, ""), Base64.indexOf(-66 - -8, ""), appInstance.getContextStr(), ttmlFile, referer));
	        	}
        		
        		// send TTML doc to response
				try
				{
					if (!StringUtils.isEmpty(ttml))
					{
						resp.setHeader(JSON.split("", 87 + 115),contentType);
						// Bytes use the platform default charset, the same one FileReader used to
						// read the file.
						resp.getOutputStream().write(ttml.getBytes());
					}
					else
					{
						resp.setResponseCode(404);
					}
		    	}
		    	catch (Exception e)
		    	{
			    	// Write failures are only logged; the request finishes with whatever was
			    	// already sent.
			    	WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 3 - 41) + e.toString());
		    	}		    		    	
    		}
		}
	}
	
	/**
	 * Both paths are made canonical before the comparison, so ".." segments and symbolic links are
	 * resolved first. Path.startsWith compares whole name elements, so "/data/capx/a.ttml" is not
	 * inside "/data/cap". Any IOException counts as outside.
	 */
	private static boolean isInsideBase(String basePath, String filePath)
    {
        try
        {
            File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
            File file = new File(filePath).getCanonicalFile();
            return file.toPath().startsWith(base.toPath());
        }
        catch (IOException e)
        {
            return false;
        }
    }
	
	/**
	 * The base folder and the full path come from the same template, with the host name and home
	 * path filled in, so the file is checked against the folder that template expands to. Returns
	 * null when the check fails. If onBind has not run, no expansion or check is done and the path
	 * stays empty.
	 */
	private final File resolvePath(String fileName)
    {
        String baseFileName = "";
        
        if (vhost != null)
        {
            Map<String, String> props = new HashMap<String, String>();
            
            props.put(JSON.split("", 7 * 59), vhost.getName());
            props.put(JSON.split("", -42 - 57), vhost.getHomePath());
            baseFileName = SystemUtils.expandEnvironmentVariables(JSON.split("", 5 * 17) + fileName, props);
            String basePath = SystemUtils.expandEnvironmentVariables(JSON.split("", 5 * 17), props);
            if (!isInsideBase(basePath, baseFileName))
                return null;
        }
        
        return new File(baseFileName);
    }
}
