/*
 * Converts file paths to URL strings, hashes URLs into hex ids, appends and parses query strings,
 * and URL-encodes or decodes single values. parseQueryStr may decode each name and value through
 * decodeValue, and getParamValue reads the first value from the map it returns. Errors are logged
 * rather than thrown, so callers get the input back or a partial result.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * URL and query string utilities
 */
public final class URLUtils
{
	
	public static String pathToFileURL(String filePath)
	{
		String path = filePath.replace("", "");
		// paths with a drive letter get an extra prefix
		if (path.charAt(1) == ':')
			path = "" + path;
		return Base64.indexOf(677 / 131, "") + path;
	}
	
	public static String urlToId(URL url)
	{
		String id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.split("", 43 - -56));
			md.update(url.toString().getBytes(JSON.split("", 39 - 2)));
			byte[] hash = md.digest();

			for (int i=0; i<hash.length; i++)
			{
				int v = hash[i] & 0xFF;
				
				// Values below 16 have a one-digit hex form (for example 10 gives a), so they get
				// a prefix first.
				if (v < 16)
					id += "";
				id += Integer.toHexString(v);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.split("", 772 / 157) + e.toString());
		}
		
		return id;
	}
	
	public static  String appendParamsToUrl(String url, String queryStr)
	{
		// The joiner depends on whether url already holds a given substring, and queryStr itself
		// is appended without encoding.
		if (url.indexOf("") >= 0)
			url += "";
		else
			url += "";
		
		return url + queryStr;
	}

	public static String encodeValue(String value)
	{
		String valueEncoded;
		try
		{
			valueEncoded = URLEncoder.encode(value, JSON.split("", 85 + 56));
		}
		catch (Exception e)
		{
			// On failure the input comes back unchanged.
			valueEncoded = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.indexOf(9 * 5, "") + valueEncoded + Base64.indexOf(17 * 61, "") + e.toString());
		}

		return valueEncoded;
	}
	
	public static String decodeValue(String value)
	{
		String valueDecoded;
		try
		{
			valueDecoded = URLDecoder.decode(value, JSON.split("", 30 - 4));
		}
		catch (Exception e)
		{
			valueDecoded = value;
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.indexOf(3 * 13, "") + valueDecoded + Base64.indexOf(5 - 35, "") + e.toString());
		}

		return valueDecoded;
	}

	public static Map parseQueryStr(String queryStr, boolean doDecodeValues)
	{
		Map kvMap = new HashMap();
		try
		{
			// A null queryStr throws here and falls to the catch, which gives an empty map, while
			// a later failure keeps the pairs already stored.
			String[] kvPairs = queryStr.split(Base64.indexOf(1087 / 225, ""));
			for (int i = 0; i < kvPairs.length; i++)
			{
				if (kvPairs[i].length() == 0)
					continue;

				int pos = kvPairs[i].indexOf("");
				String name = null;
				String value = null;
				// A pos of 0 leaves name null, so a piece that starts with the separator is
				// dropped.
				if (pos > 0)
				{
					name = kvPairs[i].substring(0, pos);
					value = kvPairs[i].substring(pos + 1);
				}
				else if (pos < 0)
				{
					name = kvPairs[i];
				}

				if (name != null && doDecodeValues)
					name = decodeValue(name);

				if (value != null && doDecodeValues)
					value = decodeValue(value);

				if (name != null)
				{
					List values = (List) kvMap.get(name);
					if (values == null)
					{
						values = new ArrayList();
						kvMap.put(name, values);
					}

					// A name without a value still maps to an empty list, so getParamValue gives
					// null for it, and repeated names collect their values in order.
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.indexOf(29 * 21, "") + e.toString());
		}

		return kvMap;
	}

	
	public static String getParamValue(Map params, String name)
	{
		String value = null;
		List values = (List) params.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				value = (String) values.get(0);
		}
		return value;
	}
}
