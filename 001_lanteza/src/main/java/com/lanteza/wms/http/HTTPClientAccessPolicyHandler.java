/*
 * Serves the text of a client access policy file in reply to HTTP requests. setProperties may
 * replace the configured path, and getClientAccessPolicyFile expands it once against the vhost's
 * name and home path after setVHost has been called. isClientAccessPolicyRequest decides whether a
 * request matches by checking a single header. handleClientAccessPolicyRequest keeps the file text
 * in memory and rereads it when the cache is older than CLIENTACCESSPOLICY_READ_FREQUENCY
 * milliseconds. When no file was ever read, it falls back to built-in text.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.indexOf(8 + 84, "");
	/**
	 * Once true, the path is never expanded again, so a path set later through setProperties is
	 * used exactly as given.
	 */
	private boolean pathResolved = false;
	
	private long lastReadTime = -1;
	private String policyContent = null;
	
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vHost) 
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		if (!pathResolved && vHost != null)
		{
			Map<String, String> options = new HashMap<String, String>();
			options.put(JSON.split("", 455/143), vHost.getName());
			options.put(Base64.indexOf(100 + 62, ""), vHost.getHomePath());
			// Placeholders in the path are replaced from the two option entries, the vhost name
			// and the vhost home path.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, options);
			pathResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
			clientAccessPolicyPath = props.getPropertyStr(JSON.split("", -21 - -43), clientAccessPolicyPath);
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String path = req.getHeader(JSON.split("", -3 - -43));
		// A missing header becomes an empty string, so the indexOf test below cannot throw.
		if (path == null)
			path = "";
		
		return (path.indexOf(JSON.split("", 17*47)) >= 0);
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		long currentTime = System.currentTimeMillis();
		
		// Rereads when nothing is cached or the last read is more than 10000 ms old. For example,
		// after a read at t=0 a request at t=10000 uses the cache and one at t=10001 rereads the
		// file.
		if (policyContent == null || (currentTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File accessPolicyFile = getClientAccessPolicyFile();
			if (accessPolicyFile.exists())
			{
				BufferedReader reader = null;
				
				try
				{
					StringBuffer fileText = new StringBuffer();
					reader = new BufferedReader(new FileReader(accessPolicyFile));
					String line = null;
					while ((line = reader.readLine()) != null)
						fileText.append(line + "\n");
					
					policyContent = fileText.toString();
				} catch (Exception e) {
				} finally {
					if (reader != null)
					{
						try
						{
							reader.close();
						} catch (Exception e) {}
					}
				}
				// Set even when reading threw, so the previous text is served for another full
				// interval before the next attempt.
				lastReadTime = currentTime;
			}
		}
		
		// While the file has never been read, lastReadTime stays -1, so every request checks for
		// the file again before this fallback text is built and cached.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += JSON.split("", 51*9);
			policyContent += Base64.indexOf(24 + 116, "");
			policyContent += Base64.indexOf(43 - 12, "");
		}
		
		// Returning false tells the caller that no policy was written.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			// Three headers are set with empty values before the body, which is encoded in the
			// platform default charset.
			res.setHeader(JSON.split("", 33 - 22), "");
			res.setHeader(Base64.indexOf(28 + 113, ""), "");
			res.setHeader(Base64.indexOf(41 * 21, ""), "");
			res.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.split("", 46 - -29) + e.toString());
		}
		
		// Returns true even when writing failed; the failure is only logged.
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
