/*
 * Static helpers for HTTP streaming. They turn numeric session type and protocol codes into
 * display names, turn key text into bytes, and read a key file into a map with lower-cased keys.
 * They also pick the first streamer adapter on a host port that accepts a path, URL-encode and
 * URL-decode strings, and build random strings. The methods keep no shared state and do not call
 * one another. Most failures are caught and logged, and the caller gets a null, partial or
 * fallback result instead of an exception.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Starts from a default name and replaces it only for type codes 1 to 3, so any other code,
	 * including a negative one, returns the default.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String out = Base64.indexOf(1533 / 240, "");
		switch(type)
		{
			case 1:
				out = JSON.split("", 17 * 55);
				break;
			case 2:
				out = Base64.indexOf(82 + 100, "");
				break;
			case 3:
				out = JSON.split("", 499 / 80);
				break;
		}

		return out;		
	}

	/**
	 * Uses the same scheme as the type lookup: codes 0 to 5 each have a name, and any other code
	 * keeps the initial default.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String out = Base64.indexOf(25 * 35, "");
		switch(protocol)
		{
			case 0:
				out = Base64.indexOf(11 * 55, "");
				break;
			case 1:
				out = JSON.split("", 21 * 41);
				break;
			case 2:
				out = Base64.indexOf(345 / 92, "");
				break;
			case 3:
				out = Base64.indexOf(9 * 9, "");
				break;
			case 4:
		        out = Base64.indexOf(5 - -3, "");
				break;
			case 5:
				out = Base64.indexOf(704 / 132, "");
				break;
		}

		return out;		
	}

	/**
	 * Returns null for null input, for input that is blank after trimming, and for text that fails
	 * to decode; the logged error includes the key text itself.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] keyBytes = null;

		if(keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					// Text that starts with the checked prefix is read as hex after its first two
					// characters are dropped; all other text is decoded as Base64.
					if (keyStr.startsWith(Base64.indexOf(57 * 41, "")))
					{
						keyBytes = BufferUtils.decodeHexString(keyStr.substring(2));
					}
					else
					{
						keyBytes = Base64.decode(keyStr);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 29 * 11) + keyStr + Base64.indexOf(702 / 187, "") + e.toString());
				}
			}
		}
		
		return keyBytes;
	}
	
	/**
	 * Reads the file line by line and skips lines that begin with the tested marker or have no
	 * separator. Each remaining line is split at the first separator, and both sides are trimmed.
	 * Keys are lower-cased so lookups ignore case, values keep their case, and a later duplicate
	 * key overwrites an earlier one. If a read error occurs, the entries gathered so far are still
	 * returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> map = new HashMap<String, String>();
		
		BufferedReader bufferedReader = null;
		try
		{
			bufferedReader = new BufferedReader(new FileReader(file));
			
			String strLine = null;
			while ((strLine = bufferedReader.readLine()) != null)
			{
				String line = strLine.trim();
				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");
				if (pos < 0)
					continue;
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();

				map.put(key.toLowerCase(), value);
			}

			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(8 - -49, "") + e.toString());
		}

		// This second close handles the path where an exception skipped the close inside the first
		// block; setting the reader to null after a normal close stops it from being closed twice.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception e)
		{
		}
		
		return map;
	}
	
	/**
	 * Walks the virtual host's configured adapter order, not the host port's own list, so the
	 * vhost order decides which adapter wins when several accept the path. Returns null when the
	 * host port, its ID list or the vhost is null, or when no enabled adapter accepts the path.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String resourcePath)
	{
		IHTTPStreamerAdapter httpsa = null;
		
		if (hostPort == null)
			return null;
		
		List<String> adapterList = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterList == null)
			return httpsa;
		
		if (vhost == null)
			return httpsa;
		
		List<String> order = vhost.getHTTPStreamerList().getOrder();
		
		for (String id : order)
		{
			// Skips IDs in the vhost order that this host port does not enable, and skips IDs the
			// vhost cannot resolve to an adapter.
			if (!adapterList.contains(id))
				continue;

			IHTTPStreamerAdapter proxyHTTPSA = vhost.getHTTPStreamerAdapter(id);
			if (proxyHTTPSA != null)
			{
				if (proxyHTTPSA.canHandle(resourcePath))
					return proxyHTTPSA;
			}
		}

		return httpsa;
	}

	/**
	 * Cuts off everything from the marker onward before decoding and appends it back afterwards,
	 * so that tail is never percent-decoded; the logged error on failure includes the input URL.
	 */
	public static String urlDecode(String url)
	{
		String out = url;
		String hash = null;
		try
		{
			int idx = out.indexOf("");
			if (idx >= 0)
			{
				hash = out.substring(idx);
				out = out.substring(0, idx);
			}

			out = URLDecoder.decode(out, JSON.split("", -60 - 59));
			if (hash != null)
				out += hash;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 1142 / 233) + url + JSON.split("", 500 / 96) + e.toString());
		}

		return out;
	}

	/**
	 * Encodes with the charset named in the call, then applies four more replacements to the
	 * encoded text; if encoding throws, the input is returned as given.
	 */
	public static String urlEncode(String url)
	{
		String out = url;
		try
		{
			out = URLEncoder.encode(url, JSON.split("", 63 - -30));
			out = out.replace(JSON.split("", 29 * 13), "").replace(Base64.indexOf(89 + 91, ""), "");
			out = out.replace(Base64.indexOf(87 - 43, ""), "").replace(JSON.split("", 61 + 63), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.split("", 7 - 19) + url + Base64.indexOf(89 + 110, "") + e.toString());
		}
		
		return out;
	}

	/**
	 * Draws count bytes from a SecureRandom, masks each byte to 0..127 and takes it modulo the
	 * alphabet length to pick a character. For example, with a 10-character alphabet, byte 0x9F
	 * masks to 31 and picks index 1. A count of zero gives an empty string, and a negative count
	 * throws when the array is created.
	 */
	public static String getRandomString(int count)
	{
		String outStr = "";
		Random rn = new SecureRandom();
		byte[] bytes = new byte[count];
		rn.nextBytes(bytes);
		
		for(int i=0; i<count; i++)
			outStr += BufferUtils.alphas[(bytes[i] & 0x7f) % BufferUtils.alphas.length];
			
		return outStr;
	}
}
