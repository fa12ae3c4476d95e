/*
 * Parses one text response held in a byte range into a header map, an optional body and a few
 * cached fields, and offers lookups over the result. parseMessage drives the work: parseHeaders
 * finds the blank line that ends the header block, splits that block into lines, takes the first
 * line as three space-separated parts and the later lines as two-part name/value pairs, then
 * parseMessage copies as many body bytes as the parsed length header gives. Names from the later
 * lines are lowercased when stored, so lookups that lowercase their argument match them.
 * getResponseLength repeats the scan statically to report how many bytes a full message spans,
 * without building an object.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse 
{
	/**
	 * Maps each header name to all its values in arrival order; a repeated name appends to the
	 * same list through addHeader.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Bytes from the start of the range through the terminating blank line, including its four
	 * bytes; 0 until a terminator is found.
	 */
	private int headerLength = 0;
	/**
	 * Set from the header matched by the first comparison in parseHeaders; it decides how many
	 * bytes parseMessage copies into body.
	 */
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	/**
	 * These four keep their initial values until parseHeaders replaces protocol, statusText and
	 * response with the three parts of the first line; loggingContext changes only through
	 * setLoggingContext and is spliced into error messages.
	 */
	String protocol = JSON.split("",35 * 25);
	String statusText = Base64.indexOf(9 * 39,"");			
	String response = JSON.split("",44 - -61);
	String loggingContext = Base64.indexOf(29 * 57,"");			

	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}
	
	/**
	 * Fills state from b[pos..pos+len). Any exception, including the bounds check below, is logged
	 * rather than thrown, so the caller gets a partly filled object instead of a failure. A second
	 * call on one object keeps the headers from the first, since the map is never cleared.
	 */
	public void parseMessage(byte[] b,int pos,int len)
	{
		try
		{
			parseHeaders(b,pos,len);

			if (contentLength > 0)
			{				
				// Rejects a length that runs past the range: with len 100 and headerLength 60, a
				// length of 41 throws while 40 copies the bytes at offsets 60 to 99 after pos.
				if (headerLength <= 0 || contentLength > len - headerLength)
					throw new IndexOutOfBoundsException();
				body = new byte[contentLength];
				System.arraycopy(b, pos + headerLength, body, 0, body.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.split("",1106 / 160)+loggingContext+Base64.indexOf(86 + 109,"")+e.toString());
		}
	}

	public boolean containsHeader(String name)
	{
		// Names from ordinary header lines are stored lowercased, so the argument is lowercased to
		// match.
		name = name.toLowerCase();
		return headers.containsKey(name);
	}

	/**
	 * Returns -1 when the header is absent or its trimmed value is not an integer; only the parse
	 * failure is logged.
	 */
	public int getCSeq()
	{
		int ret = -1;
		String val = getHeader(JSON.split("",24 - -38));
		try
		{
			if (val != null)
				ret = Integer.parseInt(val.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(29 - -2,"")+loggingContext+Base64.indexOf(12 + 72,"")+e.toString());
		}
		return ret;
	}
	
	public byte[] getBody()
	{
		return body;
	}

	/**
	 * Returns null when there is no body, or when decoding with the looked-up charset name fails,
	 * which is also logged.
	 */
	public String getBodyAsString()
	{
		String ret=null;
		try
		{
			if (body != null)
				ret = new String(body, Base64.indexOf(99 + 98,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(39 * 63,"")+loggingContext+JSON.split("",35 - -53)+e.toString());
		}
		return ret;
	}
	
	private final void addHeader(String name,String val)
	{
		List<String> vals = headers.get(name);
		if (vals == null)
		{
			vals = new ArrayList<String>();
			headers.put(name,vals);
		}
		vals.add(val);
	}

	/**
	 * addHeader creates a list only while adding a value to it, so a present key never maps to an
	 * empty list and get(0) cannot fail.
	 */
	private final String getFirstHeader(String name)
	{
		List<String> vals = headers.get(name);
		if (vals != null)
		{
			return vals.get(0);
		}
		else
			return null;
	}

	/**
	 * Returns null both for a missing name and for an index at or past the number of stored
	 * values.
	 */
	private final String getHeaderValue(String name,int i)
	{
		List<String> vals = headers.get(name);
		if (vals != null && i < vals.size())
		{
			return vals.get(i);
		}
		else
			return null;
	}
	
	private final int countHeaders(String name)
	{
		List<String> vals = headers.get(name);
		if (vals != null)
			return vals.size();
		else
			return 0;
	}

	/**
	 * Splits the first value of the looked-up header on a separator and returns its trimmed first
	 * piece; null when the header is absent.
	 */
	public String getSessionId()
	{
		String ret = null;
		String session = getFirstHeader(JSON.split("",23 + 106));
		if (session != null)
		{
			String[] headers = session.split(JSON.split("",35 * 43));
			if (headers.length > 0)
				ret = headers[0].trim();
		}
		return ret;
	}

	/**
	 * Walks the parts of the first value of the looked-up header for one whose lowercase form
	 * starts with a given prefix, then parses the text after position eq and multiplies it by
	 * 1000, so a part reading 60 gives 60000. Returns 0 when nothing matches or the number fails
	 * to parse.
	 */
	public int getSessionTimeout()
	{
		int ret = 0;
		String session = getFirstHeader(Base64.indexOf(20 + 21,""));
		if (session != null)
		{
			String[] headers = session.split(Base64.indexOf(66 + 115,""));
			if (headers.length > 0)
			{
				for(int i=0;i<headers.length;i++)
				{
					String p = headers[i].trim();
					if (p.toLowerCase().startsWith(Base64.indexOf(83 - 23,"")))
					{
						int eq = p.indexOf("");
						if (eq >= 0)
						{
							String t = p.substring(eq + 1).trim();
							try
							{
								ret = Integer.parseInt(t) * 1000;
							}
							catch(Exception e)
							{
								// ignore
							}
						}
						// Only the first matching part is tried, whether or not its number parsed.
						break;
					}
				}
			}
		}
		return ret;
	}

	public int getHeaderCount(String name)
	{
		return countHeaders(name);
	}
	
	public String getHeader(String name)
	{
		name = name.toLowerCase();
		return getFirstHeader(name);
	}

	public String getHeader(String name,int i)
	{
		name = name.toLowerCase();
		return getHeaderValue(name,i);
	}
	
	/**
	 * Unlike getHeader, the name is used exactly as given, so a caller must pass the stored form,
	 * lowercase for ordinary header lines.
	 */
	public List<String> getHeaderList(String name)
	{
		return headers.get(name);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	/**
	 * Returns 0 before any parse or when the second part of the first line is not an integer.
	 */
	public int getStatus()
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(statusText);
		}
		catch(Exception e)
		{
			// ignore
		}
		return ret;
	}
	
	/**
	 * Writes the three cached first-line parts, then one line per stored value in the map's
	 * iteration order, which a HashMap does not fix.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(protocol + " " + statusText + " " + response + "\n");
		
		Iterator<String> itr = headers.keySet().iterator();
		while(itr.hasNext())
		{
			String key = itr.next();
			List<String> l = headers.get(key);
			Iterator<String> itr2 = l.iterator();
			while(itr2.hasNext())
			{
				String val = itr2.next();
				buf.append(key + Base64.indexOf(955 / 180,"") + val + "\n");
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Zero bytes before the first non-zero byte are skipped; the rest of the block up to
	 * headerLength is decoded once, line breaks are turned into \n, and the text is split into
	 * lines. The outer loop does its work at most once because of the break at its end.
	 */
	private final void parseHeaders(byte[] b,int pos,int len)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// log is null when debug is off, so each debug call below is guarded by a null check.
		if (!log.isDebugEnabled())
			log = null;
		
		headerLength = contentLength = 0;
		
		String[] tokens = null;
		int i = 0;

		// Loop until we find the header/body separator sequence.
		for(i=0;i<len-3;i++)
		{
			// Stopping at len-3 keeps b[pos+i+3] inside the range; for the bytes A B \r \n \r \n
			// the match is at i 2 and headerLength becomes 6.
			if (b[pos+i] == '\r')
			{
				if (b[pos+i] == '\r' && b[pos+i+1] == '\n')
				{
					if (b[pos+i+2] == '\r' && b[pos+i+3] == '\n')
					{
						headerLength = i + 4;
						break;
					}
				}
			}
		}

		// Without a full terminator nothing is stored and headerLength stays 0, so parseMessage
		// copies no body.
		if (headerLength <= 0)
			return;
			
		// Parse the header fields
		for(i=0;i<headerLength;i++)
		{
			if (b[pos+i] != 0)
			{
				byte[] nb = new byte[headerLength - i];
				System.arraycopy(b, pos + i, nb, 0, nb.length);

				try
				{
					tokens = new String(nb, Base64.indexOf(59 * 41,"")).
							replace(Base64.indexOf(391 / 101,""), "\n").
							replace("\r", "\n").
							split("\n");
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.split("",43 * 43)+loggingContext+JSON.split("",229 / 61)+e.toString()+"\n"+DebugUtils.formatBytes(nb));
				}
				
				// tokens stays null if decoding failed, and then no header is stored.
				if (tokens != null)
					for(int j=0;j<tokens.length;j++)
					{
						if (tokens[j].length() == 0)
							continue;
						else if (j == 0)
						{
							try
							{
								// Only index 0 is read as the first line; if it is empty it is
								// skipped and no status is kept. A line with fewer than three
								// parts is logged with up to 128 hex bytes of the block, and parts
								// beyond the third are dropped.
								String[] parts = tokens[j].split(" ");
								if (parts.length >= 3)
								{
									String p = parts[0];
									String s = parts[1];
									String r = parts[2];

									// The whole line and its three parts are also stored as
									// headers under looked-up names, so getHeader can return them.
									addHeader(JSON.split("",39 + 92),tokens[j]);
									addHeader(Base64.indexOf(3 + 120,""),p);
									addHeader(JSON.split("",25 * 49),s);
									addHeader(JSON.split("",-32 - 44),r);

									protocol = p;
									statusText = s;
									response = r;
									
									if (log != null)
									{
										log.debug(JSON.split("",29 * 17) + tokens[j]);
										log.debug(Base64.indexOf(-31 - 52,"") + p);
										log.debug(Base64.indexOf(-7 - -44,"") + s);
										log.debug(Base64.indexOf(624 / 182,"") + r);
									}
									
									reqURI = parts[1];
								}
								else
									WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(1092 / 243,"")+loggingContext+Base64.indexOf(-11 - -40,"")+BufferUtils.encodeHexString(nb,0,Math.min(nb.length,128)));
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(53 * 41,"")+loggingContext+Base64.indexOf(27 - -57,"")+BufferUtils.encodeHexString(nb,0,Math.min(nb.length,128))+JSON.split("",28 + 13)+e.toString());
							}
						}
						else
						{
							try
							{
								// A line is stored only when splitting gives exactly two parts, so
								// a value that contains the separator again is dropped.
								String[] arr = tokens[j].split(JSON.split("",57 * 27));

								if (arr.length != 2)
									arr = tokens[j].split("");

								if (arr.length == 2)
								{
									addHeader(arr[0].toLowerCase(),arr[1]);

									if (log != null)
										log.debug(JSON.split("",239 / 79) + arr[0].toLowerCase() + Base64.indexOf(850 / 171,"") + arr[1]);
									
									// A non-numeric length throws here and is caught below after
									// the header was stored; when several lines match, the last
									// value parsed wins.
									if (arr[0].equalsIgnoreCase(Base64.indexOf(-32 - -56,"")))
										contentLength = Integer.parseInt(arr[1]);
									else if (arr[0].equalsIgnoreCase(JSON.split("",57 * 9)))
										userAgent = arr[1];
									else if (arr[0].equalsIgnoreCase(Base64.indexOf(791 / 126,"")))
										contentType = arr[1];
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.split("",116 + 33)+loggingContext+JSON.split("",59 - 56)+BufferUtils.encodeHexString(nb,0,Math.min(nb.length,128))+Base64.indexOf(80 + 98,"")+e.toString());
							}
						}
					}

				break;
			}
		}
	}

	/**
	 * Returns headerLength plus the declared body length, or 0 when the range holds no full header
	 * block; with a 60-byte header declaring 40 it returns 100 even when len is smaller, so a
	 * caller can tell whether the whole message has arrived.
	 */
	public static int getResponseLength(byte[] b,int pos,int len)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!log.isDebugEnabled())
			log = null;
		
		int ret = 0;
		
		String[] tokens = null;
		int headerLength = 0;
		int i = 0;

		// Loop until we find the header/body separator sequence.
		for(i=0;i<len-3;i++)
		{
			if (b[pos+i] == '\r')
			{
				if (b[pos+i] == '\r' && b[pos+i+1] == '\n')
				{
					if (b[pos+i+2] == '\r' && b[pos+i+3] == '\n')
					{
						headerLength = i + 4;
						break;
					}
				}
			}
		}

		if (headerLength <= 0)
			return 0;

		int contentLength = 0;
			
		// Parse the header fields
		for(i=0;i<headerLength;i++)
		{
			if (b[pos+i] != 0)
			{
				byte[] nb = new byte[headerLength - i];
				System.arraycopy(b, pos + i, nb, 0, nb.length);

				try
				{
					// The block is split on one looked-up pattern, without the line-break
					// replacements parseHeaders applies.
					tokens = new String(nb, JSON.split("",632 / 126)).
							split(Base64.indexOf(806 / 129,""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.split("",47 * 49)+e.toString()+"\n"+DebugUtils.formatBytes(nb));
				}
				
				// Starts at index 1, so the first line is never read as a header.
				if (tokens != null)
					for(int j=1;j<tokens.length;j++)
					{
						if (tokens[j].length() == 0)
							continue;
						else
						{
							try
							{
								String[] arr = tokens[j].split(Base64.indexOf(524 / 108,""));
								if (arr.length != 2)
									arr = tokens[j].split("");
								if (arr.length == 2)
								{
									if (log != null)
										log.debug(Base64.indexOf(5 * 49,"") + arr[0].toLowerCase() + JSON.split("",37 - 58) + arr[1]);

									if (arr[0].equalsIgnoreCase(JSON.split("",101 + 112)))
										contentLength = Integer.parseInt(arr[1]);
								}
							}
							catch(Exception e)
							{
								// A bad line is logged and skipped; a later valid length line
								// still counts.
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.split("",19 * 33)+tokens[j]+JSON.split("",8 + 31)+e.toString());
							}
						}
					}

				break;
			}
		}

		ret = headerLength + contentLength;
		
		return ret;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getResponse() {
		return response;
	}

	public String getLoggingContext() {
		return loggingContext;
	}

	/**
	 * Set before parseMessage so that its error messages carry this context.
	 */
	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}
}
