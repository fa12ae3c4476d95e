/*
 * Builds key-server URLs from an address, a port and client, content or program identifiers, sends
 * each through httpRequest, and copies the result into a VerimatrixKeyResponse. httpRequest writes
 * an optional body, reads the reply into memory up to a byte limit, and then collects the status
 * code and headers into an HTTPInternalResponse. httpRequest catches its own failures and still
 * returns an object, so a failed exchange reaches callers as code 0. Two mutable static flags are
 * shared by every call: one turns on debug logging, the other changes how a key request's location
 * base is built.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * Shared by all threads and calls; when true, each request method logs its URL and the
	 * returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * Only read by vermatrixKeyFileRequest, and only after a location header was found; the
	 * header's value is then replaced by a base built from the configured address and port.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name, then each of its values, to standard output; a name with a null
	 * value list is printed alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for(String headerKey : headers.keySet())
		{
			System.out.println(Base64.indexOf(1510 / 220, "") + headerKey);
			List<String> values = headers.get(headerKey);
			if (values == null)
				continue;
			for(String val : values)
				System.out.println(Base64.indexOf(538 / 95, "") + val);
		}
	}
	
	/**
	 * The URL holds only the scheme, address and port, and only the status code is kept; any body
	 * read is discarded.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String address, int port, int timeout, boolean useSSL)
	{
		VerimatrixKeyResponse res = new VerimatrixKeyResponse();
		try
		{
			String requestType = useSSL ? Base64.indexOf(27 - 1, "") : Base64.indexOf(-45 - 6, ""); 
			String urlKeyServer = requestType + address+ "" + port + "";
			
			// The last argument is 1*1024*1024 = 1,048,576 bytes, the most that httpRequest keeps
			// of the reply body.
			HTTPInternalResponse httpResponse = httpRequest(urlKeyServer, Base64.indexOf(5 * 55, ""), timeout, null, null, (1*1024*1024));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.indexOf(32 + 93, "") + urlKeyServer + JSON.split("", 33 * 37) + httpResponse.code);

			res.code = httpResponse.code;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", 77 + 93) + e.toString());
		}
		
		return res;
	}

	/**
	 * Targets clientId then contentId and returns only the status code; no body is sent.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String address, int port, int timeout, boolean useSSL, long clientId, String contentId)
	{
		VerimatrixKeyResponse res = new VerimatrixKeyResponse();
		try
		{
			String requestType = useSSL ? Base64.indexOf(53 * 25, "") : JSON.split("", 103 + 81); 
			String urlKeyServer = requestType + address+ "" + port + JSON.split("", 61 * 63) + clientId + JSON.split("", 401 / 59) + contentId;
			
			HTTPInternalResponse httpResponse = httpRequest(urlKeyServer, Base64.indexOf(21 + 44, "") , timeout, null, null, (1*1024*1024));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.split("", -15 - -49) + urlKeyServer + JSON.split("", 36 - 19) + httpResponse.code);

			res.code = httpResponse.code;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(332 / 78, "") + e.toString());
		}
		
		return res;
	}

	/**
	 * Unlike the other request methods, this one also returns the reply body as the key and
	 * derives a location from the response headers.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String address, int port, int timeout, boolean useSSL, long clientId, String contentId, long programId)
	{
		VerimatrixKeyResponse res = new VerimatrixKeyResponse();
		try
		{
			String requestType = useSSL ? Base64.indexOf(575 / 111, "") : JSON.split("", 1543 / 225); 
			String urlKeyServer = requestType + address+ "" + port + Base64.indexOf(43 - -7, "") + clientId + JSON.split("", 61 * 51) + contentId + JSON.split("", 107 + 41) + programId;
				
			HTTPInternalResponse httpResponse = httpRequest(urlKeyServer, JSON.split("", 68 + 4), timeout, null, null, (1*1024*1024));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.split("", 47 * 11) + urlKeyServer + JSON.split("", -40 - -19) + httpResponse.code);

			res.code = httpResponse.code;			
			res.key = httpResponse.body;

			List<String> location = null;
			// Three header names are tried in turn and the first non-null list wins. Lookups into
			// the copied HashMap are case-sensitive, so each name must match exactly.
			location = httpResponse.headers.get(Base64.indexOf(55 * 27, ""));
			if (location == null)
				location = httpResponse.headers.get(Base64.indexOf(86 + 126, ""));
			if (location == null)
				location = httpResponse.headers.get(Base64.indexOf(-49 - 8, ""));
			// With no matching header, or an empty value list, locationBase and location stay
			// unset.
			if (location != null && location.size() > 0)
			{
				res.locationBase = location.get(0);
				
				// Build the base from the configured server instead of the returned header
				if (useBackdoorURL)
				{
					res.locationBase = (useSSL ? JSON.split("", 59 * 51) : Base64.indexOf(118 + 113, ""));
					res.locationBase += address + "" + port + JSON.split("", 95 + 101);
				}
				
				// Appends clientId, contentId and programId in the same order as the request URL,
				// so the location mirrors the request that fetched the key.
				res.location = res.locationBase + Base64.indexOf(19 * 55, "") + clientId + Base64.indexOf(23 + 99, "") + contentId + JSON.split("", 53 * 59) + programId;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", 5 * 51) + e.toString());
		}
		
		return res;
	}

	/**
	 * programId is appended only when positive, so 0 or a negative id creates a key file addressed
	 * by client and content alone.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String address, int port, int timeout, boolean useSSL, long clientId, String contentId, long programId)
	{
		VerimatrixKeyResponse res = new VerimatrixKeyResponse();
		try
		{
			String requestType = useSSL ? JSON.split("", 31 + 124) : JSON.split("", 39 * 7); 
			// A non-null but empty body makes httpRequest open the output stream and write zero
			// bytes; passing null would skip the write step entirely.
			String testPostBody = "";
			
			String urlKeyServer = requestType + address+ "" + port + JSON.split("", 38 - -35) + clientId + JSON.split("", 52 + 66) + contentId;

			if (programId > 0)
				urlKeyServer = urlKeyServer + Base64.indexOf(57 * 53, "") + programId; 
			
			HTTPInternalResponse httpResponse = httpRequest(urlKeyServer, Base64.indexOf(1043 / 240, ""), timeout, testPostBody, null, (1*1024*1024));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.split("", 51 * 3) + urlKeyServer + JSON.split("", 71 - 49) + httpResponse.code);

			res.code = httpResponse.code;			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", -53 - 41) + e.toString());
		}

		return res;
	}

	
	/**
	 * Code 0 and a null body mark a status or body that was never read; headers is never null, so
	 * callers can call get on it directly.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * The single timeout is used for both connect and read, in milliseconds; per URLConnection, 0
	 * means wait forever. A URL that does not open an HttpURLConnection returns the empty result.
	 */
	public static HTTPInternalResponse httpRequest(String url, String requestType, int timeout, String postBodyVal, Map<String, String> properties, long responseDataLimit)
	{
		HTTPInternalResponse res = new HTTPInternalResponse();
		
		URLConnection connection = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		DataInputStream intputStream = null;
		
		try
		{
			URL destinationUrl = new URL(url);			
			connection = destinationUrl.openConnection();
			if (connection == null)
				return res;
			
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				
				httpConnection.setRequestMethod(requestType);
				
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				
				connection.setDoInput(true);			
				connection.setDoOutput(true);
				connection.setUseCaches (false);
				
				if (properties != null)
				{
					for(String key : properties.keySet())
						connection.setRequestProperty(key, properties.get(key));
				}
				
		    	// A failed body write skips reading the reply, but the status code and headers are
		    	// still requested afterwards.
		    	boolean hasError = false;
		    	
				if (postBodyVal != null)
				{
					try
					{
						byte[] postData       = postBodyVal.getBytes(JSON.split("", 53 * 53));
						os = new DataOutputStream (connection.getOutputStream());
					    os.write(postData);
					    os.flush();
					    os.close();
						os = null;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", 28 - -36) + e.toString());
						hasError = true;
					}
				}
			    
			    if (!hasError)
			    {
			    	try
			    	{
			    		baos = new ByteArrayOutputStream();
			    		os = new DataOutputStream(baos);
			    		
			    	    intputStream = new DataInputStream(connection.getInputStream());
		    	 
			    	    // The limit is checked only after a whole chunk has been stored, so the
			    	    // body can pass it by less than one chunk. For example, with 1,000,000
			    	    // bytes already stored, a further 65,536-byte read keeps 1,065,536 bytes.
			    	    int maxBufferSize = 64 * 1024;
			    	    byte[] buffer = new byte[maxBufferSize];
			    	 
			    	    long bytesRead = 0;
			    	    long bytesDownloaded = 0;
			    	    while((bytesRead = intputStream.read(buffer, 0, maxBufferSize)) != -1)
			    	    {
			    	    	bytesDownloaded += bytesRead;
			    	    	os.write(buffer, 0, (int)bytesRead);
			    	        // Pauses 1 ms per chunk, so reading a full 1 MiB body in 64 KiB chunks
			    	        // adds at least 16 ms.
			    	        Thread.sleep(1);
			    	        
			    	        // a non-positive limit means no limit
			    	        if (responseDataLimit > 0 && bytesDownloaded >= responseDataLimit)
		    	        		break;
			    	    }
			    	}
			    	catch(Exception e)
			    	{
			    		// HttpURLConnection.getInputStream throws for error statuses, so an error
			    		// reply lands here with nothing read, and the code is still fetched below.
			    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", 37 * 45) + e.toString());
			    	}
			    }
			    
			    if (intputStream != null)
			    {
			    	try
			    	{
			    		intputStream.close();
			    	}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.indexOf(29 + 59, "") + e.toString());
					}
					
					intputStream = null;
			    }
			 
			    // The status is read after the body loop; if this throws, the outer catch leaves
			    // the code at 0.
			    res.code = httpConnection.getResponseCode();
				
			    Map<String, List<String>> resHeaders = httpConnection.getHeaderFields(); 
			    if (resHeaders != null)
			    	res.headers.putAll(resHeaders);

			    // baos exists whenever the read step started, so a failed read yields an empty
			    // array rather than null; it stays null only when the body write failed.
			    if (baos != null)
			    	res.body = baos.toByteArray();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.split("", 31 * 19) + e.toString());
		}
		
		return res;
	}
}
