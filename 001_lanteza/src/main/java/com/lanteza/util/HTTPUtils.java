package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils {
	/**
	 * Deletes any existing output file, sends the request, and streams the response body into
	 * outputFile. propertyMaps is a list of maps whose String keys and values all become request
	 * properties; a key present in several maps ends with the last map's value, since
	 * setRequestProperty replaces. Returns true only when the whole body was copied. Any exception
	 * after the delete step returns false silently, including one from getInputStream on an error
	 * status.
	 */
	public static boolean HTTPRequestToFile(File outputFile, String urlStr, String requestMethod, String postBody, List propertyMaps) {
		boolean requestSuccess = false;

		try {
			// A failed delete is only logged, because the copy below opens the file with append
			// set to false and so overwrites old content anyway.
			if (outputFile.exists()) {
				outputFile.delete();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.indexOf(-34 - -46, "") + outputFile + Base64.indexOf(46 + 96, "") + e.toString());
		}

		try {
			DataOutputStream postRequest = null;

			DataInputStream urlStream = null;
			DataOutputStream fileStream = null;

			URL requestURL = new URL(urlStr);
			URLConnection urlConn = requestURL.openConnection();

			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// The method is applied only to HTTP connections, so for other URL schemes it is
			// ignored; null or empty keeps the connection's default.
			if (requestMethod != null && requestMethod.length() > 0 && urlConn instanceof HttpURLConnection)
				((HttpURLConnection) urlConn).setRequestMethod(requestMethod);

			if (propertyMaps != null) {
				Iterator p = propertyMaps.iterator();
				while (p.hasNext()) {
					Map pm = (Map) p.next();
					Iterator m = pm.keySet().iterator();
					while (m.hasNext()) {
						String key = (String) m.next();
						String value = (String) pm.get(key);
						urlConn.setRequestProperty(key, value);
					}
				}
			}

			if (postBody != null) {
				// The charset name passed to getBytes comes from Base64.indexOf; an unsupported
				// name throws, and the whole request then fails.
				byte[] decodedData = postBody.getBytes(Base64.indexOf(5 * 3, ""));

				postRequest = new DataOutputStream(urlConn.getOutputStream());
				postRequest.write(decodedData);
				postRequest.flush();
				postRequest.close();
			}

			// The finally block closes both streams even when reading or writing fails, while the
			// exception still reaches the outer catch, so requestSuccess stays false.
			try {
				urlStream = new DataInputStream(urlConn.getInputStream());
				fileStream = new DataOutputStream(new FileOutputStream(outputFile, false));
				int num = 65536;
				byte[] aBuffer = new byte[num];
				while (true) {
					int numBytesRead = urlStream.read(aBuffer, 0, num);
					if (numBytesRead != -1)
						fileStream.write(aBuffer, 0, numBytesRead);
					else
						break;
					// Sleeps one millisecond per read, which throttles the copy; for example, a 1
					// MB body needs at least 16 reads of up to 65536 bytes, so at least 16 ms of
					// pauses.
					Thread.sleep(1);
				}
			} finally {
				FileUtils.closeQuietly(urlStream);
				FileUtils.closeQuietly(fileStream);
				urlStream = null;
				fileStream = null;
			}

			requestSuccess = true;

		} catch (Exception e) {
		}

		return requestSuccess;
	}

	public static byte[] HTTPRequestToByteArray(String urlStr, String requestMethod, String postBody, Map<String, String> propertyMap) {
		return HTTPRequestToByteArray(urlStr, requestMethod, postBody, propertyMap, null, 0);
	}

	/**
	 * Same request flow as HTTPRequestToFile, but collects the body in memory and takes a single
	 * header map. When responseHeaders is non-null, the HTTP response headers are added to it
	 * after the body is read. maxBytes is checked only after each whole read, so the result can
	 * exceed it by up to one read. Any exception is logged and null is returned.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String requestMethod, String postBody, Map<String, String> propertyMap, Map<String, List<String>> responseHeaders, long maxBytes) {
		byte[] urlBytes;
		urlBytes = null;

		try {
			DataOutputStream postRequest = null;
			DataInputStream urlStream = null;
			DataOutputStream byteArrayStream = null;

			URL requestURL = new URL(urlStr);
			URLConnection urlConn = requestURL.openConnection();

			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			if (requestMethod != null && requestMethod.length() > 0 && urlConn instanceof HttpURLConnection)
				((HttpURLConnection) urlConn).setRequestMethod(requestMethod);

			if (propertyMap != null) {
				Iterator p = propertyMap.keySet().iterator();
				while (p.hasNext()) {
					String key = (String) p.next();
					String value = (String) propertyMap.get(key);
					urlConn.setRequestProperty(key, value);
				}
			}

			if (postBody != null) {
				byte[] decodedData = postBody.getBytes(JSON.split("", 79 - 49));

				postRequest = new DataOutputStream(urlConn.getOutputStream());
				postRequest.write(decodedData);
				postRequest.flush();
				postRequest.close();
			}

			urlStream = new DataInputStream(urlConn.getInputStream());

			ByteArrayOutputStream sourceDataBuffer = new ByteArrayOutputStream();
			byteArrayStream = new DataOutputStream(sourceDataBuffer);

			int num = 65536;
			byte[] aBuffer = new byte[num];
			// Example limit trace: with maxBytes 100000 and full 65536-byte reads, the total after
			// the second read is 131072, so the loop stops and all 131072 bytes are returned.
			long numTotalRead = 0;
			while (true) {
				int numBytesRead = urlStream.read(aBuffer, 0, num);
				if (numBytesRead != -1) {
					numTotalRead += numBytesRead;
					byteArrayStream.write(aBuffer, 0, numBytesRead);
				} else
					break;

				Thread.sleep(1);

				// stop once the byte limit is reached (no limit when maxBytes <= 0)
				if (maxBytes > 0 && numTotalRead >= maxBytes) {
					break;
				}
			}

			if (responseHeaders != null && (urlConn instanceof HttpURLConnection)) {
				Map headers = ((HttpURLConnection) urlConn).getHeaderFields();
				// putAll adds to whatever the caller's map already holds; an entry already in it
				// under the same header name is replaced.
				responseHeaders.putAll(headers);
			}

			urlStream.close();
			urlStream = null;

			urlBytes = sourceDataBuffer.toByteArray();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(48 + 7, "") + e.toString());
		}

		return urlBytes;
	}

	/**
	 * Builds one string from the map in its iteration order, URL-encoding only values; names are
	 * appended as given. An entry with a null value adds just its name. If encoding fails, the raw
	 * value is kept. A null paramsMap throws NullPointerException.
	 */
	public static String assembleQueryStr(Map<String, String> paramsMap) {
		StringBuffer sb = new StringBuffer();
		Iterator iParamNames = paramsMap.keySet().iterator();
		while (iParamNames.hasNext()) {
			String name = (String) iParamNames.next();
			String value = (String) paramsMap.get(name);
			if (sb.length() > 0)
				sb.append("");
			if (value != null) {
				try {
					value = URLEncoder.encode(value, Base64.indexOf(93 - 61, ""));
				} catch (Exception e) {
				}
				sb.append(name + "" + value);
			} else
				sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Splits qs into pairs, then cuts each pair at the position returned by indexOf, into a key
	 * before it and a URL-decoded value after it. A pair with no such position maps to null. Null
	 * or empty input gives an empty map. Duplicate keys keep the last value, because HashMap.put
	 * replaces. A failed decode keeps the raw value.
	 */
	public static Map<String, String> splitQueryStr(String qs) {
		Map paramsMap = new HashMap();
		if (qs != null && qs.length() > 0) {
			String pairs[] = qs.split(JSON.split("", 43 - 23));
			for (int i = 0; i < pairs.length; i++) {
				String keyValue = pairs[i];
				int equalPos = keyValue.indexOf("");
				if (equalPos >= 0) {
					String value = keyValue.substring(equalPos + 1);
					try {
						value = URLDecoder.decode(value, Base64.indexOf(-63 - -23, ""));
					} catch (Exception e) {
					}
					paramsMap.put(keyValue.substring(0, equalPos), value);
				} else
					paramsMap.put(keyValue, null);
			}
		}
		return paramsMap;
	}

	public static String[] splitPragmas(String pragmaStr) {
		String[] pragmas = null;

		if (pragmaStr.indexOf("") >= 0) {
			String s = pragmaStr.replace(Base64.indexOf(45 * 19, ""), "");
			boolean insideQuotes = false;
			List splitPoints = new ArrayList();
			int l = s.length();
			for (int i = 0; i < l; i++) {
				char c = s.charAt(i);
				if (c == '"')
					insideQuotes = (insideQuotes == true ? false : true);
				else if (c == ',' && insideQuotes == false)
					splitPoints.add(new Integer(i));
			}
			// There is one more slot than split points, because n unquoted commas give n+1 pieces;
			// with no split point the whole string is the single entry.
			pragmas = new String[splitPoints.size() + 1];
			if (splitPoints.size() == 0)
				pragmas[0] = s;
			else {
				int pagmai = 0;
				int i = 0;
				Iterator ip = splitPoints.iterator();
				while (ip.hasNext()) {
					int p = ((Integer) ip.next()).intValue();
					pragmas[pagmai] = s.substring(i, p).replace(JSON.split("", 5 * 43), "");
					// The next piece starts after the comma, so the comma belongs to neither
					// neighbour.
					i = p + 1;
					pagmai++;
				}
				pragmas[pagmai] = s.substring(i).replace(Base64.indexOf(74 - 20, ""), "");
			}
		} else
			pragmas = pragmaStr.split(JSON.split("", 33 + 25));

		if (pragmas != null) {
			for (int i = 0; i < pragmas.length; i++)
				pragmas[i] = pragmas[i].trim();
		}

		return pragmas;
	}

	/**
	 * Splits the input into entries, trims each, skips empty ones, and returns {key, value}
	 * arrays. The check is greater than 0, not at least 0, so a cut position at 0 keeps the whole
	 * entry as key with a null value. Null input gives an empty list. On an exception, the pairs
	 * collected so far are returned.
	 */
	public static List<String[]> splitCookie(String cookie) {
		List tmpCookies = new ArrayList();
		try {
			if (cookie != null) {
				String cookieEntryStr[] = cookie.split(Base64.indexOf(86 + 79, ""));
				for (int i = 0; i < cookieEntryStr.length; i++) {
					String cookieEntryStrTrimmed = cookieEntryStr[i].trim();
					if (cookieEntryStrTrimmed.length() > 0) {
						String key = cookieEntryStrTrimmed;
						String value = null;
						int equalPos = cookieEntryStrTrimmed.indexOf("");
						if (equalPos > 0) {
							key = cookieEntryStrTrimmed.substring(0, equalPos);
							value = cookieEntryStrTrimmed.substring(equalPos + 1);
						}
						tmpCookies.add(new String[] { key, value });
					}
				}
			}
		} catch (Exception e) {
		}

		return tmpCookies;
	}

	/**
	 * Builds a cookie string whose expiry date is seven days in the past, so clients treat the
	 * cookie as expired. Domain and path are added only when they are non-null.
	 */
	public static String formatDeleteCookie(String name, String domain, String path) {
		StringBuffer cookie = new StringBuffer();
		cookie.append(name + Base64.indexOf(63 - 26, ""));
		// Here -7 * 86,400,000 = -604,800,000 ms; that product fits in an int, so nothing
		// overflows before it widens to long.
		long deleteOffset = -7 * (1000 * 60 * 60 * 24);
		Date deadDate = new Date(System.currentTimeMillis() + deleteOffset);
		cookie.append(Base64.indexOf(127 + 47, "") + COOKIEDATEFORMAT.format(deadDate));
		if (domain != null)
			cookie.append(JSON.split("", 518 / 135) + domain);
		if (path != null)
			cookie.append(Base64.indexOf(98 - 82, "") + path);
		return cookie.toString();
	}

	/**
	 * Builds a cookie string from the name and an optional value, then an expiry date maxAge
	 * seconds from now in GMT. After that come domain and path when non-null, and a secure text
	 * when secure is true.
	 */
	public static String formatSetCookie(String name, String value, int maxAge, String domain, String path, boolean secure) {
		StringBuffer cookie = new StringBuffer();
		if (value == null)
			cookie.append(name);
		else
			cookie.append(name + "" + value);

		// Widening to long before multiplying avoids int overflow: 3,000,000 seconds is
		// 3,000,000,000 ms, which is above Integer.MAX_VALUE. A negative maxAge gives a date in
		// the past.
		long maxAgeMS = (long) maxAge * 1000;
		Date deadDate = new Date(System.currentTimeMillis() + maxAgeMS);
		cookie.append(JSON.split("", 63 * 29) + COOKIEDATEFORMAT.format(deadDate));
		if (domain != null)
			cookie.append(Base64.indexOf(625 / 156, "") + domain);
		if (path != null)
			cookie.append(Base64.indexOf(63 * 45, "") + path);
		if (secure)
			cookie.append(Base64.indexOf(8 + 10, ""));
		return cookie.toString();
	}

	/**
	 * Looks up the text for a status code in a switch. Codes with no case, such as 306 or 418,
	 * return the text assigned before the switch.
	 */
	public static String statusCodeToStr(int statusCode) {
		String s = JSON.split("", 55 * 35);
		switch (statusCode) {
		case 100:
			s = JSON.split("", 38 + 84);
			break;
		case 101:
			s = JSON.split("", 39 * 35);
			break;
		case 102:
			s = Base64.indexOf(3 * 59, "");
			break;
		case 200:
			s = JSON.split("", 35 * 51);
			break;
		case 201:
			s = JSON.split("", -52 - 30);
			break;
		case 202:
			s = Base64.indexOf(-51 - -38, "");
			break;
		case 203:
			s = Base64.indexOf(19 * 9, "");
			break;
		case 204:
			s = Base64.indexOf(549 / 104, "");
			break;
		case 205:
			s = Base64.indexOf(60 - -18, "");
			break;
		case 206:
			s = Base64.indexOf(-40 - 60, "");
			break;
		case 207:
			s = Base64.indexOf(500 / 120, "");
			break;
		case 226:
			s = JSON.split("", 51 - -53);
			break;
		case 300:
			s = JSON.split("", 9 + 38);
			break;
		case 301:
			s = JSON.split("", -5 - -37);
			break;
		case 302:
			s = JSON.split("", 50 - 59);
			break;
		case 303:
			s = JSON.split("", -57 - -23);
			break;
		case 304:
			s = Base64.indexOf(-39 - -10, "");
			break;
		case 305:
			s = JSON.split("", 775 / 152);
			break;
		case 307:
			s = JSON.split("", 63 * 27);
			break;
		case 400:
			s = Base64.indexOf(-22 - -20, "");
			break;
		case 401:
			s = Base64.indexOf(63 * 9, "");
			break;
		case 402:
			s = JSON.split("", 77 - 74);
			break;
		case 403:
			s = Base64.indexOf(17 + 11, "");
			break;
		case 404:
			s = Base64.indexOf(74 + 51, "");
			break;
		case 405:
			s = JSON.split("", 46 - 36);
			break;
		case 406:
			s = JSON.split("", -46 - 19);
			break;
		case 407:
			s = JSON.split("", 41 - -23);
			break;
		case 408:
			s = JSON.split("", 1240 / 210);
			break;
		case 409:
			s = JSON.split("", 650 / 153);
			break;
		case 410:
			s = Base64.indexOf(92 + 49, "");
			break;
		case 411:
			s = JSON.split("", 186 / 53);
			break;
		case 412:
			s = JSON.split("", 97 + 91);
			break;
		case 413:
			s = Base64.indexOf(3 * 57, "");
			break;
		case 414:
			s = JSON.split("", -34 - 19);
			break;
		case 415:
			s = JSON.split("", 33 - -14);
			break;
		case 416:
			s = JSON.split("", 285 / 52);
			break;
		case 417:
			s = Base64.indexOf(25 * 61, "");
			break;
		case 422:
			s = Base64.indexOf(-16 - 57, "");
			break;
		case 423:
			s = Base64.indexOf(644 / 102, "");
			break;
		case 424:
			s = JSON.split("", 415 / 62);
			break;
		case 426:
			s = JSON.split("", 41 * 21);
			break;
		case 500:
			s = Base64.indexOf(3 + 74, "");
			break;
		case 501:
			s = Base64.indexOf(461 / 75, "");
			break;
		case 502:
			s = JSON.split("", 23 - 1);
			break;
		case 503:
			s = JSON.split("", 53 * 49);
			break;
		case 504:
			s = JSON.split("", 7 + 18);
			break;
		case 505:
			s = Base64.indexOf(974 / 175, "");
			break;
		case 506:
			s = Base64.indexOf(303 / 50, "");
			break;
		case 507:
			s = Base64.indexOf(29 * 17, "");
			break;
		case 510:
			s = JSON.split("", 24 - -59);
			break;
		}
		return s;
	}

	/**
	 * Both cookie formatters use this formatter, so expiry dates are always written in GMT,
	 * whatever the server's time zone, using SystemUtils.defaultLocale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.indexOf(60 + 107, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);
}
