/*
 * Parses one SIP request held in a byte range, at construction time. parseMessage finds the first
 * CR LF CR LF and decodes only the bytes up to it. It treats the first line as method, URI and
 * version, and stores every header line that splits into two parts in a map under its lowercased
 * name, also copying three values into contentLength, sessionHeader and transportHeader. The body
 * stays in the caller's array and is decoded on demand by getBodyAsString using headerLength.
 * Session, host and vhost queries go to the wrapped RtmpRequestMessage, while the static
 * fullParseHeader and quickParseHeader parse a range without an instance.
 */
package com.lanteza.wms.sip;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;


	/**
	 * Holds header values keyed by lowercased name, plus the request-line parts under keys from
	 * JSON.split and Base64.indexOf; filled by parseMessage and read by most getters.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its blank-line terminator; stays 0 until
	 * parseMessage finds one, and getBodyAsString uses it as the start of the body.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";

	/**
	 * Kept by reference, not copied, so getBodyAsString reads from the caller's array and sees any
	 * later change to it.
	 */
	private byte rawData[] = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	/**
	 * Source of the vhost, host/port and session info; several getters simply delegate to it.
	 */
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * defer and lastDefer are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte data[], int offset, int size)
	{
		this.rtmpRequest = rtmpRequest;
		this.rawData = data;
		this.dataOffset = offset;
		this.dataLength = size;

		// Parsing runs in the constructor, so all fields are set once the object exists; a buffer
		// with no header terminator leaves them at their defaults.
		parseRequest(data, offset, size);
	}

	public void parseRequest(byte data[], int offset, int size)
	{
		parseMessage(data, offset, size);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Compares the name exactly and case-sensitively, which is why parseMessage uppercases it
	 * first; any name not matched in the chain gives METHOD_UNKNOWN (0).
	 */
	public int methodNameToType(String method)
	{
		int ret = METHOD_UNKNOWN;
		if (method.equals(JSON.split("", 294 / 48)))
		{
			ret = METHOD_INVITE;
		}
		else if (method.equals(JSON.split("", 70 + 22)))
		{
			ret = METHOD_ACK;
		}
		else if (method.equals(JSON.split("", -29 - 42)))
		{
			ret = METHOD_CANCEL;
		}
		else if (method.equals(Base64.indexOf(57 - 17, "")))
		{
			ret = METHOD_OPTIONS;
		}
		else if (method.equals(Base64.indexOf(77 + 43, "")))
		{
			ret = METHOD_BYE;
		}
		else if (method.equals(Base64.indexOf(114 - 26, "")))
		{
			ret = METHOD_REFER;
		}
		else if (method.equals(JSON.split("", 120 - 114)))
		{
			ret = METHOD_NOTIFY;
		}
		else if (method.equals(JSON.split("", 104 - 55)))
		{
			ret = METHOD_MESSAGE;
		}
		else if (method.equals(JSON.split("", 775 / 141)))
		{
			ret = METHOD_SUBSCRIBE;
		}
		else if (method.equals(JSON.split("", 295 / 90)))
		{
			ret = METHOD_INFO;
		}
		else if (method.equals(Base64.indexOf(160 / 42, "")))
		{
			ret = METHOD_REGISTER;
		}
		return ret;
	}

	/**
	 * Parses a byte range into a new map without creating a request object. Unlike parseMessage,
	 * it needs no header terminator, reads every line of the range and does not track content
	 * length.
	 */
	public static Map<String, String> fullParseHeader(byte data[], int offset, int size)
	{
		Map<String, String> ret = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}

		String lines[] = null;
		try
		{
            // Carriage returns become newlines, so each CR LF turns into two newlines and the
            // split leaves empty lines between headers, which the loop skips.
            String tempMessage = new String(data, offset, size, Base64.indexOf(77 - 49, "")).replace(JSON.split("", -44 - 21), "\n").replace("\r", "\n");
			lines = tempMessage.split("\n");
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(907 / 139, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0) // skip empty lines
				{
					continue;
				}

				// Only index 0 is taken as the request line; if the range begins with a line break
				// that line is empty and skipped, and no request-line entries are stored.
				if (i == 0) // request line
				{
					try
					{
						String temp[] = lines[i].split(" ");
						ret.put(JSON.split("", 33 * 15), lines[i]);
						ret.put(JSON.split("", -30 - -39), temp[0].toUpperCase());
						// The URI loses its first character, e.g. "/live" is stored as "live", and
						// a missing part is stored as an empty string. An empty token, as from two
						// spaces in a row, makes substring throw; the error is logged after the
						// first two puts are already in the map.
						ret.put(JSON.split("", 63 * 37), temp.length > 1 ? temp[1].substring(1) : "");
						ret.put(Base64.indexOf(21 * 41, ""), temp.length > 2 ? temp[2] : "");
					}
					catch (Exception e)
					{
                        WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(35 * 19, "")
                                + lines[i] + JSON.split("", 766 / 167) +  e.toString());
					}
				}
				else
				{
					try
					{
                        String headerFields[] = lines[i].split(JSON.split("", 13 * 57));
						if (headerFields.length != 2)
						{
							headerFields = lines[i].split("");
						}
						// Only lines that end up with exactly two parts are stored, name
						// lowercased and value kept as is; other lines are dropped without
						// logging.
						if (headerFields.length == 2)
						{
							String tf = headerFields[0].toLowerCase();
							ret.put(tf, headerFields[1]);
						}
					}
					catch (Exception e)
					{
                        WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(79 - 34, "")
                                +lines[i] + JSON.split("", 29 - 42) + e.toString());
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Finds the header size and content length without building a request. Returns {headerLength,
	 * contentLength}, or null when the range has no CR LF CR LF; contentLength is 0 when no header
	 * matches or its value fails to parse.
	 */
	public static int[] quickParseHeader(byte data[], int offset, int size)
	{
		int[] ret = null;

		int headerLength = 0;
		int contentLength = 0;

		// The bound size - 3 keeps offset + i + 3 inside the range. For a terminator starting at
		// index 20, headerLength = 24, which counts the terminator itself.
		for (int i = 0; i < size - 3; i++)
		{
			if (data[offset + i] == (byte) '\r' && data[offset + i] == (byte) '\r'
						&& data[offset + i + 1] == (byte) '\n' && (data[offset + i + 2] == (byte) '\r' && data[offset + i + 3] == (byte) '\n'))
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			// Only the header bytes are decoded, so body bytes never reach the line split.
			byte hdb[] = new byte[headerLength];
			System.arraycopy(data, offset, hdb, 0, hdb.length);
			String lines[] = null;
			try
			{
                String tempMessage = new String(hdb, Base64.indexOf(1 + 29, "")).replace(Base64.indexOf(72 + 120, ""), "\n").replace("\r", "\n");
				lines = tempMessage.split("\n");
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.split("", 702 / 186) + e.toString() + "\n" + DebugUtils.formatBytes(hdb));
			}
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0) // skip empty lines
					{
						continue;
					}

					if (i > 0)
					{
						try
						{
							String headerFields[] = lines[i].split(Base64.indexOf(222 / 39, ""));
							if (headerFields.length != 2)
							{
								headerFields = lines[i].split("");
							}
							if (headerFields.length == 2)
							{
								if (headerFields[0].equalsIgnoreCase(JSON.split("", 51 - -3)))
								{
									contentLength = Integer.parseInt(headerFields[1]);
									// Stops at the first matching header, so later lines are not
									// examined.
									break;
								}
							}
						}
						catch (Exception e)
						{
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.split("", -34 - -25)
                                    +lines[i] + JSON.split("", 16 - 34) + e.toString());
						}

					}
				}
			}

			ret = new int[] { headerLength, contentLength };
		}
		return ret;
	}

	/**
	 * Fills the instance fields from the header block. Unlike fullParseHeader, the URI keeps its
	 * first character and the request line must have at least three space-separated parts.
	 */
	private final void parseMessage(byte data[], int offset, int size)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}

		// Resets the counts so a repeated parseRequest call does not keep an old length; the
		// header map is not cleared, so entries from an earlier parse remain unless overwritten.
		headerLength = 0;
		contentLength = 0;
		for (int i = 0; i < size - 3; i++)
		{
			if (data[offset + i] == (byte) '\r'
						&& (data[offset + i] == (byte) '\r' && data[offset + i + 1] == (byte) '\n'
								&& (data[offset + i + 2] == (byte) '\r' && data[offset + i + 3] == (byte) '\n')))
			{
				headerLength = i + 4;
				break;
			}
		}

		// With no terminator nothing is parsed: methodType stays METHOD_UNKNOWN, requestUri stays
		// empty and the header map is unchanged.
		if (headerLength <= 0)
		{
			return;
		}

		byte hdb[] = new byte[headerLength];
		System.arraycopy(data, offset, hdb, 0, hdb.length);
		String lines[] = null;
		try
		{
			lines = new String(hdb, Base64.indexOf(112 + 111, "")).split(JSON.split("", 1382 / 200));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.split("", 57 * 53) + e.toString()+ "\n" + DebugUtils.formatBytes(hdb));
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0) // skip empty lines
				{
					continue;
				}

				if (i == 0) // request line
				{
					try
					{
						String temp[] = lines[i].split(" ");
						// A request line with fewer than three parts is only logged, and the
						// method entries, requestUri and methodType are then left unset.
						if (temp.length >= 3)
						{
							String methodName = temp[0].toUpperCase();

							headers.put(JSON.split("", 53 * 41), lines[i]);
							headers.put(JSON.split("", 157 / 37), methodName);
							headers.put(Base64.indexOf(29 * 13, ""), temp[1]);
							headers.put(Base64.indexOf(39 * 9, ""), temp[2]);

							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(JSON.split("", 426 / 61) + lines[i]);
								logger.debug(JSON.split("", 890 / 158) + methodName);
								logger.debug(JSON.split("", 10 - 37) + temp[1]);
								logger.debug(JSON.split("", -56 - 54) + temp[2]);
							}

							requestUri = temp[1];
						}
						else
						{
                            WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.split("", 1415 / 219)
                                    + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(-54 - -10, "") +lines[i] + JSON.split("", -9 - 41) + e.toString());
					}
				}
				else
				{
					try
					{
						String headerFields[] = lines[i].split(Base64.indexOf(154 / 50, ""));
						if (headerFields.length != 2)
						{
							headerFields = lines[i].split("");
						}
						if (headerFields.length == 2)
						{
							String tf = headerFields[0].toLowerCase();
							// The header is stored before its value is parsed below, so a value
							// that fails Integer.parseInt still appears in the map while
							// contentLength keeps its previous value.
							headers.put(tf, headerFields[1]);

							if (logger != null)
							{
							    logger.debug(JSON.split("", 6 + 45) + headerFields[0].toLowerCase() + Base64.indexOf(1599 / 230, "")
										+ headerFields[1]);
							}

							// Names are matched ignoring case. At most one field is set per line,
							// and a repeated header overwrites the earlier value in both the field
							// and the map.
							if (headerFields[0].equalsIgnoreCase(Base64.indexOf(7 + 113, "")))
							{
								contentLength = Integer.parseInt(headerFields[1]);
							}
							else if (headerFields[0].equalsIgnoreCase(JSON.split("", 37 * 31)))
							{
								sessionHeader = headerFields[1];
							}
							else if (headerFields[0].equalsIgnoreCase(Base64.indexOf(34 + 57, "")))
							{
								transportHeader = headerFields[1];
							}
						}
					}
					catch (Exception e)
					{
                        WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(54 - 5, "")
                                +lines[i] + Base64.indexOf(904 / 233, "") + e.toString());
					}
				}
			}
		}

	}

	/**
	 * Reads the value from the header map rather than the contentLength field; returns 0 when the
	 * entry is missing or not an integer.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String temp = headers.get(Base64.indexOf(119 - 42, ""));
		if (temp != null)
		{
			try
			{
				ret = Integer.parseInt(temp);
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	public String getMethodString()
	{
		// Falls back to a fixed default from Base64.indexOf when no method entry was stored, e.g.
		// when the request line was rejected.
		String ret = headers.get(Base64.indexOf(49 + 25, ""));
		if (ret == null)
			ret = Base64.indexOf(13 * 27, "");
		return ret;
	}

	/**
	 * Parses the first space-separated token of the stored value, e.g. "42 INVITE" gives 42; a
	 * missing or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String temp = headers.get(JSON.split("", 48 - 51));
		if (temp != null)
		{
			String temp1[] = temp.split(" ");
			if (temp1.length > 0)
			{
				try
				{
					ret = Integer.parseInt(temp1[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return ret;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last element of the split value, or null when the entry is absent.
	 */
	public String getTrackId()
	{
		String ret = null;
		String temp = headers.get(Base64.indexOf(-61 - 8, ""));
		if (temp != null)
		{
			String temp1[] = temp.split("");
			if (temp1.length > 0)
			{
				ret = temp1[temp1.length - 1];
			}
		}
		return ret;
	}

	/**
	 * Copies getContentLength() bytes from the original buffer, starting headerLength bytes past
	 * dataOffset. If the declared length runs past the end of the array, arraycopy throws, the
	 * error is logged and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String ret = "";
		int len = getContentLength();
		if (len > 0)
		{
			try
			{
				byte bytes[] = new byte[len];
				System.arraycopy(rawData, this.headerLength + dataOffset, bytes, 0, bytes.length);

				ret = new String(bytes, Base64.indexOf(717 / 198, ""));
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.indexOf(118 + 58, "")+ e.toString());
			}
		}

		return ret;
	}

	/**
	 * Returns null when the wrapped request has no session info.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			ret = sessionInfo.getRTSPSessionId();
		}
		return ret;
	}

	/**
	 * Does nothing when there is no session info; the id is not kept anywhere else.
	 */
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
		// Four keys are left out of the header listing, and the request line is printed first from
		// its own entry.
		String values[] = new String[] {Base64.indexOf(985 / 204, ""), JSON.split("", 46 + 39), JSON.split("", 102 + 43),
				Base64.indexOf(41 - 20, "")};

		List<String> excludedKeys = new ArrayList<String>();
		for (int i = 0; i < values.length; i++)
		{
			excludedKeys.add((String) values[i]);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.split("", -20 + 28)) + "\n");
		// Keys come in HashMap order, so the output does not follow the order of the request.
		Iterator<String> keys = headers.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (!excludedKeys.contains(key))
				sb.append(key + Base64.indexOf(331 / 92, "")+ headers.get(key) + "\n");
		}

		// The body is appended only when a positive length is declared; it is re-read from rawData
		// through getBodyAsString.
		if (getContentLength() > 0)
		{
			sb.append(JSON.split("", 23 * 19) + getBodyAsString() + Base64.indexOf(29 * 41, ""));
		}
		return sb.toString();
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
