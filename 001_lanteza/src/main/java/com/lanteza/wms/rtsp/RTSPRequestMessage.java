/*
 * Parses one RTSP request held in a byte range of a caller's buffer. The constructor stores the
 * range and runs parseMessage, which finds the end of the header block and splits the first line
 * into method, URI and version tokens. It stores every other two-part header line in a map keyed
 * by the lower-cased name and copies three selected header values into the cSeq, session and
 * transport fields. Later getters read that map or go back to the stored bytes, so the buffer
 * range must stay unchanged while the object is in use. The static fullParseHeader and
 * quickParseHeader work on raw bytes without building an object, and session and address details
 * come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Codes that methodNameToType returns and parseMessage stores in methodType; METHOD_UNKNOWN
	 * stays in place when the request line is missing, has fewer than three tokens or names no
	 * matching method.
	 */
	public static final int METHOD_UNKNOWN = 0;
    public static final int METHOD_DESCRIBE = 1;
    public static final int METHOD_ANNOUNCE = 2;
    public static final int METHOD_GET_PARAMETER = 3;
    public static final int METHOD_OPTIONS = 4;
    public static final int METHOD_PAUSE = 5;
    public static final int METHOD_PLAY = 6;
    public static final int METHOD_RECORD = 7;
    public static final int METHOD_REDIRECT = 8;
    public static final int METHOD_SETUP = 9;
    public static final int METHOD_SET_PARAMETER = 10;
    public static final int METHOD_TEARDOWN = 11;
    public static final int METHOD_GET = 12;

	/**
	 * Request-line parts go in under fixed keys and header lines under their lower-cased names, so
	 * getHeader only finds a header line when given its lower-case name.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Counts the bytes up to and including the terminating CRLF CRLF; getBodyAsString uses it as
	 * the body's start, and it stays 0 when no terminator is found.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String session = "";
	private String transport = "";
	
	/**
	 * The array reference is kept, not copied, so the body is read later from the caller's buffer.
	 */
	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Plain flags for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int requestOffset, int requestLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = requestOffset;
		this.requestLength = requestLength;
		// Parsing runs here, so every parsed field is set by the time the constructor returns.
		this.parseRequest(requestBytes, requestOffset, requestLength);
	}
	
	/**
	 * Only headerLength and cSeq are reset before parsing; the map and the other parsed fields
	 * keep earlier values unless overwritten, and the stored buffer used by getBodyAsString is not
	 * replaced.
	 */
	public void parseRequest(byte[] request, int requestOffset, int requestLength)
	{
		this.parseMessage(request, requestOffset, requestLength);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Matching is exact and case-sensitive, the first match wins, and METHOD_UNKNOWN comes back
	 * when nothing matches; parseMessage upper-cases the token before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;
        if (methodName.equals(Base64.indexOf(618 / 115, "")))
            method = METHOD_DESCRIBE;
        else if (methodName.equals(JSON.split("", 39 * 19)))
            method = METHOD_ANNOUNCE;
        else if (methodName.equals(Base64.indexOf(7 - -50, "")))
            method = METHOD_GET_PARAMETER;
        else if (methodName.equals(Base64.indexOf(680 / 224, "")))
            method = METHOD_OPTIONS;
        else if (methodName.equals(JSON.split("", -34 - -10)))
            method = METHOD_PAUSE;
        else if (methodName.equals(Base64.indexOf(65 - 46, "")))
            method = METHOD_PLAY;
        else if (methodName.equals(Base64.indexOf(112 + 17, "")))
            method = METHOD_RECORD;
        else if (methodName.equals(JSON.split("", -21 - -5)))
            method = METHOD_REDIRECT;
        else if (methodName.equals(Base64.indexOf(33 * 25, "")))
            method = METHOD_SETUP;
        else if (methodName.equals(Base64.indexOf(31 * 49, "")))
            method = METHOD_SET_PARAMETER;
        else if (methodName.equals(Base64.indexOf(30 - -24, "")))
            method = METHOD_TEARDOWN;
        else if (methodName.equals(JSON.split("", 51 * 39)))
            method = METHOD_GET;
		return method;
	}
	
	/**
	 * Decodes the whole range, body included, and turns every remaining carriage return into a
	 * newline, so lines split on either character and the empty lines this produces are skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int requestOffset, int requestLength)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		byte[] headerBytes = null;
		String[] headerLines = null;

		try
		{
			headerLines = new String(requestBytes,requestOffset,requestLength, JSON.split("", 34 - -10)).replace(Base64.indexOf(9 + 45, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(691 / 226, "") + e.toString() + "\n" + DebugUtils.formatBytes(requestBytes));
		}
		
		// When decoding fails the result is an empty map rather than null.
		if (headerLines == null)
			return headers;

		for(int i = 0; i < headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			// Only the first array element is treated as the request line; if it is empty it is
			// skipped and no line gets request-line handling.
			if (i == 0)
			{
				try
				{
					String[] cmd = headerLines[i].split(" ");
					headers.put(JSON.split("", 70 - 58),headerLines[i]);
					headers.put(JSON.split("", 690 / 192), cmd[0].toUpperCase());
					// Unlike parseMessage, the URI token loses its first character here, and
					// missing second or third tokens become empty strings.
					headers.put(JSON.split("", 7 * 33), cmd.length>1?cmd[1].substring(1):"");
					headers.put(Base64.indexOf(6 + 18, ""), cmd.length>2?cmd[2]:"");
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(14 + 17, "") + headerLines[i] + JSON.split("", 94 + 46) + e.toString());
				}
			}
			else
			{
				try
				{
					// Only lines that split into exactly two parts are stored; a value that
					// contains the separator again gives more parts and the line is dropped.
					String[] header = headerLines[i].split(Base64.indexOf(1193 / 174, ""));
					if (header.length != 2)
						header = headerLines[i].split("");
					if (header.length == 2)
						headers.put(header[0].toLowerCase(), header[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(49 * 47, "") + headerLines[i] + JSON.split("", -3 - 38) + e.toString());
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Returns null when no CRLF CRLF lies within the range, otherwise {headerLength,
	 * contentLength}, which together give the bytes a full message spans. Example: the bytes
	 * "A\r\n\r\n" (length 5) match at i = 1, giving a header length of 5 and a content length of
	 * 0.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int requestOffset, int requestLength)
	{
		int headerLength = 0;
		int contentLength = 0;
		// The bound requestLength-3 keeps i+3 inside the range, so a terminator ending on the last
		// byte is still found.
		for(int i =0; i< requestLength-3;i++)
		{
			if (requestBytes[requestOffset+i] == '\r' && requestBytes[requestOffset+i] == '\r' && requestBytes[requestOffset+i+1] == '\n' && requestBytes[requestOffset+i+2] == '\r' && requestBytes[requestOffset+i+3] == '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		int rc[] = null;
		if (headerLength > 0)
		{
			byte[] headerBytes = null;
			String[] headerLines = null;

			headerBytes = new byte[headerLength];
			System.arraycopy(requestBytes, requestOffset, headerBytes, 0, headerLength);
			
			try
			{
				headerLines = new String(headerBytes, Base64.indexOf(73 + 61, "")).replace(JSON.split("", 604 / 94), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(-9 - 47, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			if (headerLines != null)
			{
				for(int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;

					// Skips the request line, since it carries no headers.
					if (i <= 0)
						continue;

					try
					{
						String[] header = headerLines[i].split(Base64.indexOf(787 / 122, ""));
						if (header.length != 2)
							header = headerLines[i].split("");
						// The first matching header ends the scan; a non-numeric value throws into
						// the catch, is logged, and scanning goes on with later lines.
						if (header.length == 2 && header[0].equalsIgnoreCase(JSON.split("", 23 - 20)))
						{
							contentLength = Integer.parseInt(header[1]);
							break;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.split("", 37 + 56) + headerLines[i] + JSON.split("", 110 + 51) + e.toString());
					}
				}
			}

			rc = new int[]{headerLength, contentLength};
		}
		
		return rc;
	}
	
	/**
	 * Only the copied header bytes are decoded, so body text never reaches the header map.
	 */
	private final void parseMessage(byte[] requestBytes, int requestOffset, int requestLength)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		cSeq = 0;
		// the header block ends at the first empty line (CRLF CRLF)
		for(int i =0; i< requestLength-3;i++)
		{
			if (requestBytes[requestOffset+i] == '\r' && requestBytes[requestOffset+i] == '\r' && requestBytes[requestOffset+i+1] == '\n' && requestBytes[requestOffset+i+2] == '\r' && requestBytes[requestOffset+i+3] == '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		// Without a terminator every field keeps its default, which is what a partly received
		// request gets.
		if (headerLength <= 0)
			return;
		
		byte[] headerBytes = null;
		String[] headerLines = null;

		headerBytes = new byte[headerLength];
		System.arraycopy(requestBytes, requestOffset, headerBytes, 0, headerLength);
		
		try
		{
			headerLines = new String(headerBytes, JSON.split("", 831 / 136)).split(Base64.indexOf(119 + 72, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(-41 - -1, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines == null)
			return;
		
		for(int i = 0; i < headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;

			if (i == 0)
			{
				try
				{
					String[] cmd = headerLines[i].split(" ");
					// A request line with fewer than three tokens is logged and skipped, leaving
					// methodType unknown and requestUri empty; tokens past the third are ignored.
					if (cmd.length < 3)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(59 - 31, "") + headerLines[i]);
						continue;
					}
					String cmdName = cmd[0].toUpperCase();
					headers.put(JSON.split("", 39 * 35),headerLines[i]);
					headers.put(Base64.indexOf(157 / 35, ""), cmdName);
					headers.put(JSON.split("", 1146 / 182), cmd[1]);
					headers.put(JSON.split("", -26 - -27), cmd[2]);

					methodType = methodNameToType(cmdName);

					if (logger != null)
					{
						logger.debug(JSON.split("", -60 - -45) + headerLines[i]);
						logger.debug(Base64.indexOf(-65 - -51, "") + cmdName);
						logger.debug(Base64.indexOf(897 / 233, "") + cmd[1]);
						logger.debug(Base64.indexOf(49 * 39, "") + cmd[2]);
					}
				
					// The URI token is kept whole, unlike in fullParseHeader.
					requestUri = cmd[1];
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.split("", 27 * 63) + headerLines[i] + Base64.indexOf(1290 / 208, "") + e.toString());
				}
			}
			else
			{
				try
				{
					String[] headerPart = headerLines[i].split(JSON.split("", -5 - -9));
					if (headerPart.length != 2)
						headerPart = headerLines[i].split("");
					if (headerPart.length == 2)
					{
						headers.put(headerPart[0].toLowerCase(), headerPart[1]);

						if (logger != null)
							logger.debug(JSON.split("", 126 - 117) + headerPart[0].toLowerCase() + Base64.indexOf(9 * 47, "") + headerPart[1]);
						
						// A non-numeric value makes parseInt throw into the catch below; the
						// header is already in the map by then, and cSeq keeps its previous value.
						if (headerPart[0].equalsIgnoreCase(JSON.split("", 63 * 41)))
							cSeq = Integer.parseInt(headerPart[1]);
						else if (headerPart[0].equalsIgnoreCase(Base64.indexOf(59 * 19, "")))
							session = headerPart[1];
						else if (headerPart[0].equalsIgnoreCase(Base64.indexOf(46 - -22, "")))
							transport = headerPart[1];
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(-43 - -2, "") + headerLines[i] + JSON.split("", 63 - -34) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns 0 when the header is absent or its value is not a number.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String str = headers.get(JSON.split("", 562 / 81));
		if (str != null)
		{
			try
			{
				contentLength = Integer.parseInt(str);
			}
			catch(Exception e)
			{
			}
		}
		return contentLength;
	}
	
	public String getMethodString()
	{
		String methodStr = headers.get(JSON.split("", 1462 / 229));
		if (methodStr == null)
			methodStr = Base64.indexOf(69 + 7, "");
		return methodStr;
	}
	
	/**
	 * Reads the map, not the cSeq field, and a non-numeric value throws NumberFormatException to
	 * the caller instead of giving 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String str = headers.get(JSON.split("", -31 - 40));
		if (str != null)
			cseq = Integer.parseInt(str);
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last part of the split header value, or null when that header is absent.
	 */
	public String getTrackId()
	{
		String ret = null;
		String str = headers.get(Base64.indexOf(62 - 58, ""));
		if (str != null)
		{
			String[] parts = str.split("");
			if (parts.length > 0)
			{
				ret = parts[parts.length-1];
			}
		}
		return ret;
	}

	/**
	 * The body starts headerLength bytes after requestOffset; for example, offset 10, header 40
	 * and content length 5 copy bytes 50 to 54. If fewer bytes exist, arraycopy throws, the error
	 * is logged and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String contentStr = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] content = new byte[contentLength];
				System.arraycopy(requestBytes, requestOffset+headerLength, content, 0, contentLength);
				contentStr = new String(content, JSON.split("", -27 - -11));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.split("", 982 / 238) + e.toString());
			}
		}
		return contentStr;
	}

	/**
	 * Returns null when the wrapped request has no session info; setSessionId silently does
	 * nothing in that case.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike the methods above, this does not check session info for null.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
        // These four keys are left out of the loop; one stored value is printed first, and the
        // rest follow in the HashMap's unordered iteration.
        String[] skipHeaders = {Base64.indexOf(118 - 22, ""), JSON.split("", -122 + 126), JSON.split("", 37 * 29), Base64.indexOf(81 - 27, "")};
        List<String> skipHeadersList = new ArrayList<String>();
        for(int i=0;i<skipHeaders.length;i++)
        {
        	skipHeadersList.add(skipHeaders[i]);
        }
        
		StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append(headers.get(Base64.indexOf(45 - -30, "")) + "\n");
		for(String key : headers.keySet())
		{
			if (skipHeadersList.contains(key))
				continue;
			msgBuffer.append(key+Base64.indexOf(701 / 116, "") + headers.get(key) + "\n");
		}
		
		if (getContentLength() > 0)
		{
			msgBuffer.append(JSON.split("", 63 * 59) + getBodyAsString() + JSON.split("", 942 / 139));
		}

		return msgBuffer.toString();
	}
	
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
