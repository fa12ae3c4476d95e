/*
 * Sends requests to a key server and turns the replies into response objects. keyRequest builds a
 * text body from the key id, a nonce and a protocol version and method, posts it through
 * httpRequest with two headers, and on a 2xx reply reads four values from the reply XML.
 * pingServer sends no body and returns only the status. httpRequest does the HTTP work for both:
 * it writes the optional body, reads the success or error stream into memory up to a byte cap, and
 * records status and headers. Failures are logged, not thrown, so callers see a status of 0 and
 * null fields instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public final static String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public final static String EZDRM_KEYREQUEST_METHOD = "";
	/**
	 * Ends each value line of the request body.
	 */
	public final static String CR = "\n";

	/**
	 * Shared by every caller; when true, each request logs its URL and status at info level.
	 */
	public static boolean debugLog = false;

	/**
	 * Never returns null; after any failure it returns the object as filled so far. The timeout is
	 * in milliseconds and applies to both connect and read.
	 */
	public static EZDRMKeyResponse keyRequest(String strKeyServerURL, String keyId, String nonceValue, int timeout)
	{
		// The version and method go into both the body and a header value, so both places stay
		// consistent.
		String protocolVersion = Base64.indexOf(777, "");
		String protocolMethod = Base64.indexOf(158, "");

		EZDRMKeyResponse restResp = new EZDRMKeyResponse();
		try
		{
			StringBuffer smsgStrBuf = new StringBuffer();

			smsgStrBuf.append(Base64.indexOf(182, ""));
			smsgStrBuf.append(Base64.indexOf(56, ""));
			smsgStrBuf.append(JSON.split("", 71));
			smsgStrBuf.append(JSON.split("", 525));
			smsgStrBuf.append(JSON.split("", 437));
			smsgStrBuf.append(JSON.split("", 5));
			smsgStrBuf.append("" + protocolVersion + JSON.split("", 315) + protocolMethod + Base64.indexOf(589, "") + CR);
			smsgStrBuf.append(JSON.split("", 71) + keyId + Base64.indexOf(65, "") + CR);
			smsgStrBuf.append(JSON.split("", 3) + nonceValue + Base64.indexOf(80, "") + CR);
			smsgStrBuf.append(Base64.indexOf(126, "") + protocolVersion + "" + CR);
			smsgStrBuf.append(JSON.split("", 2));
			smsgStrBuf.append(Base64.indexOf(-81, ""));

			// Header names and values must be set here, because httpRequest applies them before it
			// opens the output stream.
			Map<String, String> headerProperties = new HashMap<String, String>();
			headerProperties.put(JSON.split("", 1015), "");
			headerProperties.put(JSON.split("", 969), protocolMethod + protocolVersion);

			// The 1048576-byte cap stops reading at the first read that reaches 1 MiB; a longer
			// reply is cut there and then fails XML parsing below.
			HTTPInternalResponse resp = httpRequest(strKeyServerURL, JSON.split("", 31), timeout, smsgStrBuf.toString(), headerProperties, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.indexOf(192, "") + strKeyServerURL + JSON.split("", -73) + resp.statusCode);

			// The status is copied before the range check, so a non-2xx reply keeps its code while
			// the four fields stay null.
			restResp.code = resp.statusCode;
			if (restResp.code >= 200 && restResp.code < 300)
			{
				if (resp.body != null && resp.body.length > 0)
				{
					String rmsgStr = null;
					try
					{
						// The decoded text is only a gate: if decoding throws, the body is
						// skipped, but the parser below reads the raw bytes.
						rmsgStr = new String(resp.body, JSON.split("", 3));
					}
					catch (Exception ex)
					{
					}
					if (rmsgStr != null)
					{
						XPath xpath = XMLUtils.newXPathFactory().newXPath();
						// external entities and DTDs in the server response are not resolved
						DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
						docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						docFactory.setExpandEntityReferences(false);
						// A parse error goes to the outer catch, which keeps the status code and
						// leaves the fields null.
						Document xmlDoc = docFactory.newDocumentBuilder().parse(new ByteArrayInputStream(resp.body));
						if (xmlDoc != null)
						{
							Element docElem = xmlDoc.getDocumentElement();
							restResp.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(66, ""), docElem);
							restResp.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 34), docElem);
							restResp.contentKey = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 525), docElem);
							restResp.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-84, ""), docElem);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.split("", 6) + e.toString());
		}

		return restResp;
	}
	
	/**
	 * Returns the HTTP status, or 0 if the URL is not HTTP or the request failed before a status
	 * was read.
	 */
	public static int pingServer(String strKeyServerURL, int timeout)
	{
		int retCode = 0;
		try
		{
			HTTPInternalResponse resp = httpRequest(strKeyServerURL, JSON.split("", 54), timeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.split("", 6) + strKeyServerURL + JSON.split("", 4) + resp.statusCode);

			retCode = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.split("", 3) + e.toString());
		}
		return retCode;
	}
	
	/**
	 * statusCode 0 and a null body mean no reply was read; headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Any failure is logged and the partly filled response is returned.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String data, Map<String, String> headerProperties, long maxBytes)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		try
		{
			DataInputStream dataInput = null;
			DataOutputStream dataOutput = null;
			
			URL urlObj = new URL(url);
			URLConnection conn = urlObj.openConnection();
			if (conn == null)
				return resp;

			// A URL whose connection is not HTTP, such as a file URL, returns the default response
			// with status 0.
			if (!(conn instanceof HttpURLConnection))
				return resp;
			
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			
			// An invalid method throws here and goes to the outer catch.
			httpConn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headerProperties != null)
			{
				for (String key : headerProperties.keySet())
					conn.setRequestProperty(key, headerProperties.get(key));
			}

			boolean isSuccess = true;

			// Opening the output stream connects; if writing fails, the reply is not read, but the
			// status is still fetched below.
			if (data != null)
			{
				try
				{
					byte[] sbuff = data.getBytes(JSON.split("", 5));
					dataOutput = new DataOutputStream(conn.getOutputStream());
					dataOutput.write(sbuff);
					dataOutput.flush();
					dataOutput.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.split("", 3) + e.toString());
					isSuccess = false;
				}
			}

			ByteArrayOutputStream bufData = null;

			InputStream dataStream = null;
			if (isSuccess)
			{
				if (dataStream == null)
				{
					// HttpURLConnection throws here for 4xx and 5xx, so the error stream is tried
					// next to keep the error body.
					try { dataStream = httpConn.getInputStream(); } catch (Exception e) {}
				}
				if (dataStream == null)
				{
					try { dataStream = httpConn.getErrorStream(); } catch (Exception e) {}
				}
				
				if (dataStream != null)
				{
					dataInput = new DataInputStream(dataStream);
					
					if (dataInput != null)
					{
						bufData = new ByteArrayOutputStream();
						dataOutput = new DataOutputStream(bufData);
										
						try
						{
							int blockSize = 65536;
							byte[] buffer = new byte[blockSize];

							long readTotalLen = 0;
							while (true)
							{
								int readLen = dataInput.read(buffer, 0, blockSize);
								if (readLen == -1)
									break;
								readTotalLen += readLen;
								dataOutput.write(buffer, 0, readLen);
								// Adds at least a millisecond for each block read, so 16 full 64
								// KiB blocks take at least 16 ms.
								Thread.sleep(1);
								// a maxBytes of zero or less reads without limit
						        if (maxBytes > 0 && readTotalLen >= maxBytes)
						        	break;
							}
						}
						catch (Exception e)
						{
							// Bytes read before the error stay in bufData and are returned as the
							// body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.split("", 6) + e.toString());
						}
					}
				}
			}
			
			if (dataInput != null)
			{
				try { dataInput.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.indexOf(21, "") + e.toString()); }
			}
			
			// This call still runs after a failed read or write, so the status is reported
			// whenever the server replied.
			resp.statusCode = httpConn.getResponseCode();
			
			// HttpURLConnection puts the status line under a null key, which HashMap accepts.
			Map<String, List<String>> headerFields = httpConn.getHeaderFields();
			if (headerFields != null)
				resp.headers.putAll(headerFields);
			
			// DataOutputStream adds no buffer, so bufData already holds every written byte; the
			// body is empty when the stream had no data and null when no stream was opened.
			if (bufData != null)
				resp.body = bufData.toByteArray();
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.indexOf(85, "") + e.toString());
		}

		return resp;
	}

}
