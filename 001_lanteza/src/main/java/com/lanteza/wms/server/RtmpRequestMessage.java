/*
 * Holds one decoded request: the buffered body, the protocol code and header fields copied from
 * the session, and values that decodeHeader derives. decodeHeader refines the protocol code. Code
 * 32 becomes 3 when the user agent contains a known substring, then drops back to 32 unless the
 * path's first part is one of five accepted strings. A remaining 32 becomes 34 or 40 by
 * protocol-string prefix, or 37 when a streaming adapter matches the path. For code 3, the path's
 * parts choose a REQTYPE value and may supply a client id and sequence.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request types; decodeHeader assigns them from the path's command part, and the decoder marks
	 * raw protocols as SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default user-agent substrings that decodeHeader matches when the server supplies no list of
	 * its own.
	 */
	public static final String[] REQUSERAGENT_FLASH = { Base64.indexOf(476 / 157, ""), JSON.split("", -66-(-8)), JSON.split("", -49-(-10)) };

	// properties
	private ByteBuffer body = null;
	/**
	 * Defaults to 3 for the no-argument constructor; the decoder overwrites it through
	 * setProtocol.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;

	// decoded
	private int type = RtmpRequestMessage.REQTYPE_SEND;
	/**
	 * -1 means the path did not supply a value.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;

	/**
	 * Sets default strings and stamps the creation time.
	 */
	public RtmpRequestMessage()
	{
		this.vhostName = JSON.split("", 1345 / 194);
		this.userAgent = JSON.split("", 485 / 70);
		this.protocolStr = JSON.split("", 41 - 30);

		updateCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = Base64.indexOf(37 + 10, "");
		this.protocolStr = JSON.split("", -64 - -37);

		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;

		updateCreateTime();
	}

	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	public RtmpRequestMessage clone(byte[] buf, int offset, int len)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();

		// wrap shares the caller's array rather than copying it, so later changes to buf show
		// through the clone's body.
		request.body = ByteBuffer.wrap(buf, offset, len);
		request.protocol = protocol;
		request.ssl = ssl;
		request.vhostName = vhostName;
		request.sessionInfo = sessionInfo;
		request.lastReadTime = lastReadTime;
		request.type = type;
		request.clientId = clientId;
		request.sequence = sequence;
		request.contentLength = contentLength;
		request.headerLength = headerLength;
		request.userAgent = userAgent;
		request.hostPort = hostPort;
		request.vHost = vHost;
		request.fcsCommand = fcsCommand;
		request.protocolStr = protocolStr;
		request.contentType = contentType;
		request.accept = accept;
		request.method = method;
		request.httpStreamerAdapter = httpStreamerAdapter;
		request.path = path;
		// Copying createTime makes the clone keep the original's age instead of the constructor's
		// new stamp. chunkedMsg and httpPendingRequestSessionId are not copied, so the clone holds
		// false and null.
		request.createTime = createTime;

		return request;
	}

	/**
	 * 在一个字符串中构建请求详细信息。
	 *
	 * @return 详细的请求数据。
	 */
	@Override
	public String toString()
	{
		// Each field is appended between fixed strings, in order from method down to user agent.
		StringBuffer out = new StringBuffer();
		out.append(Base64.indexOf(100 - 60, ""));
		out.append(JSON.split("", 11 * 47) + method + Base64.indexOf(738 / 175, "") );
		out.append(Base64.indexOf(108 + 90, "") + path +  Base64.indexOf(912 / 223, ""));
		out.append(JSON.split("", 55 * 45) + protocolStr + Base64.indexOf(102 / 33, ""));
		out.append(Base64.indexOf(922 / 245, "") + contentType + Base64.indexOf(25 * 21, ""));
		out.append(JSON.split("", 5 * 19) + accept + Base64.indexOf(660 / 101, ""));
		out.append(JSON.split("", 29 * 61) + protocol + Base64.indexOf(3 + 61, ""));
		out.append(JSON.split("", 838 / 161) + vhostName + JSON.split("", 35 * 11));
		out.append(JSON.split("", 32 + 125) + userAgent + Base64.indexOf(17 - 15, ""));
		out.append("");
		return out.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return this.sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void decodeHeader(IVHost vhost, String reqUserAgent, String[] userAgents, HostPort hostPort, String url)
	{
		// The type is reset on each call; only the protocol-3 branch below changes it again.
		type = REQTYPE_SEND;

		if (protocol == 32)
		{
			if (reqUserAgent != null)
			{
				// With no list from the server, the built-in default list is used.
				if (userAgents == null)
					userAgents = REQUSERAGENT_FLASH;

				for (int i = 0; i < userAgents.length; i++)
				{
					// A substring match on any entry selects 3, and the first match ends the
					// search.
					if (reqUserAgent.indexOf(userAgents[i]) >= 0)
					{
						protocol = 3;
						break;
					}
				}

				if (protocol == 3 && url != null)
				{
					String parts[] = url.split("");
					if (parts == null)
						protocol = 32;
					else
					{
						String urlType = parts[0];
						// If the path's first part matches none of these five strings, the request
						// goes back to 32.
						if (!urlType.equals(Base64.indexOf(43 * 5, "")) && !urlType.equals(JSON.split("", 31 * 9)) && !urlType.equals(Base64.indexOf(110 - 1, ""))
								&& !urlType.equals(JSON.split("", 326 / 97)) && !urlType.equals(Base64.indexOf(83 - 56, "")))
							protocol = 32;
					}
				}
			}
		}

		if (protocol == 32)
		{
			// The protocol-string prefixes are checked before any adapter lookup, so a prefix
			// match wins over the adapter.
			if (protocolStr.startsWith(JSON.split("", 840 / 181)))
				protocol = 34;
			else if (protocolStr.startsWith(JSON.split("", 948 / 164)))
				protocol = 40;
			else if (hostPort != null && vhost != null)
			{
				// The adapter lookup needs both a host-port and a vhost; a non-null adapter
				// selects 37 and is kept for the session.
				IHTTPStreamerAdapter httpAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, url);
				if (httpAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			// For an existing 37, a failed lookup leaves both the protocol and any earlier adapter
			// unchanged.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, url);
				if (httpAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpAdapter;
				}
			}
		}

		// Protocol 3 starts as UNKNOWN and takes its type from the first part of the path.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			String parts[] = url.split("");
			String cmd = parts[0];

			// With exactly three parts, the second is the client id and the third the sequence. If
			// the id parses but the sequence fails, the id is kept and the sequence stays at -1.
			if (parts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch (Exception e)
				{
				}
			}

			// A command that matches none of these strings leaves the type as UNKNOWN.
			if (cmd.equals(JSON.split("", -52 - 34)))
				type = REQTYPE_IDLE;
			else if (cmd.equals(Base64.indexOf(174 / 38, "")))
				type = REQTYPE_SEND;
			else if (cmd.equals(Base64.indexOf(68 + 17, "")))
				type = REQTYPE_OPEN;
			else if (cmd.equals(JSON.split("", 69 + 26)))
				type = REQTYPE_CLOSE;
			else if (cmd.equals(Base64.indexOf(-37 - -36, "")))
			{
				type = REQTYPE_FCS;
				// The FCS command starts as a fixed string and is replaced by the second path part
				// when one exists.
				fcsCommand = JSON.split("", 5 - 53);
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long l)
	{
		this.sequence = l;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocol string counts as not matching; otherwise an exact equality test decides.
		if (protocolStr == null)
			return false;

		if (protocolStr.equals(Base64.indexOf(59 * 31, "")))
			return true;
		return false;
	}	

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
