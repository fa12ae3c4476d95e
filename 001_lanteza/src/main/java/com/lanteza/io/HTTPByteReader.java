/*
 * Reads byte ranges and header metadata from an HTTP server over one reused raw socket, which
 * connects to a proxy address that defaults to the target host. head and readDirect each build
 * request text in the shared msgBuf and then try up to maxRetries times: they reconnect when no
 * socket is open and call sendRequest, which writes the bytes and reads the reply into a growing
 * buffer until parseHeader finds the header end and the expected body has arrived. A failed
 * exchange closes the socket, so the next attempt reconnects. A use counter shared by both paths
 * closes the connection after maxUsesBeforeReconnect calls. Per-request state lives in fields, so
 * calls must run one at a time.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> CLASS = HTTPByteReader.class;
	
	/**
	 * The receive buffer starts at this size plus the expected body size, so a header must arrive
	 * within it; for head, where the body size is 0, that limit is 4096 bytes.
	 */
	public static final int MAXHEADERSIZE = 4 * 1024;
	/**
	 * Once the header has been found, a full buffer is enlarged by this many bytes at a time.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default for both the read timeout and the connect timeout, in milliseconds.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
			
	/**
	 * Slots of the long array returned by head; HEADINDEX_SIZE is its length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * host and port go into the request text, while the socket itself always connects to proxyHost
	 * and proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused for every request; each command builder clears it first, so the text must be turned
	 * into bytes before another command is built.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head and readDirect calls, including failed ones, since the last forced close.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	
	/**
	 * When non-null, parseHeader appends each header line to it behind debugPrefix, and a failed
	 * readDirect prints it before resetting it to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	/**
	 * When set, getRequestPath puts the host and port in front of the path.
	 */
	protected boolean requestFullURL = false;
	
	/**
	 * Patterns that DateUtils.parseDate tries on the date header value; if none matches,
	 * lastModified stays null.
	 */
	protected String parseDateFormats[] = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;
	
	/**
	 * Only stores addresses and formats; no socket is opened until the first request finds isOpen
	 * false.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;

		dateFormat = FastDateFormat.getInstance(JSON.split("", 901 / 166), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.indexOf(25 * 37, "");
	}
	
	/**
	 * Takes effect at the next connect; an already open socket stays on the old address until it
	 * is closed.
	 */
	public void setProxyAddress(String hostStr, int portNum)
	{
		proxyHost = hostStr;
		proxyPort = portNum;
	}

	/**
	 * Exceptions from closing are ignored, and socket is always nulled so that isOpen reports
	 * false afterwards.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}
	
	/**
	 * Failure is not thrown: any exception closes the socket, and callers detect it through
	 * isOpen.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}		
	}
	
	protected void reconnect()
	{
		connect();
	}

	/**
	 * Only checks for a socket object; a connection dropped by the peer still counts as open until
	 * a failed exchange calls close.
	 */
	public boolean isOpen()
	{
		if (socket == null)
			return false;
		return true;
	}

	protected class SendResult
	{
		public long contentLength = 0L;
		public long headerLength = 0L;
		public long contentRead = 0L;
		public Date lastModified = null;
		/**
		 * Defaults to 500 so that a reply without a parsable status line reads as a server error.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected on the wire; for example, with a 200-byte header and contentLength
		 * 1000, reading stops once 1200 bytes are buffered.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	/**
	 * Scans buf from pos for the first CR LF CR LF. If none is found, gotHeader stays false and
	 * sendRequest calls again after more bytes arrive, rescanning from the start.
	 */
	protected void parseHeader(SendResult sendResult, byte[] buf, int pos, int len, boolean headOnly)
	{
		try
		{
			for (int readPos = 0; readPos < len; readPos++)
			{
				if (buf[readPos + pos] != 0xd)
					continue;

				// The four terminator bytes must all lie inside the data read so far; a CR near
				// the end waits for the next read.
				if (readPos + 3 < len)
				{
					if (buf[readPos + pos] == 0xd && buf[readPos + pos + 1] == 0xa && buf[readPos + pos + 2] == 0xd && buf[readPos + pos + 3] == 0xa)
					{
						sendResult.gotHeader = true;
						// Counts through the blank line, so the body starts at pos + headerLength;
						// a terminator at readPos 120 gives 124.
						sendResult.headerLength = readPos + 4;
						String headerStr = new String(buf, pos, (int) sendResult.headerLength);
						
						// Strips leading CR and LF characters so that the status line becomes the
						// first element of the split; the empty check keeps substring(0, 1) from
						// failing.
						while (true)
						{
							String char1 = headerStr.substring(0, 1);
							if (!char1.equals("\n") && !char1.equals("\r"))
								break;
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
						}

						headerStr = headerStr.replace(Base64.indexOf(-26 - -35, ""), "\n");
						// Remaining lone CRs become LFs, so the split yields one element per line;
						// the empty elements this leaves are skipped below.
						headerStr = headerStr.replace("\r", "\n");
						
						String[] headers = headerStr.split("\n");

						for (int i = 0; i < headers.length; i++)
						{
							if (headers[i].length() == 0)
								continue;
							if (debugInfo != null)
							{
								String line = debugPrefix + headers[i];
								debugInfo.add(line);
							}
							// The status is the second space-separated token, so a line like
							// "HTTP/1.1 206 Partial Content" gives 206; a parse failure keeps 500.
							if (i == 0)
							{
								String[] elements = headers[i].split(" ");
								if (elements.length > 1)
								{
									try
									{
										sendResult.status = Integer.parseInt(elements[1]);
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								int headerIdx = headers[i].indexOf("");
								if (headerIdx >= 0)
								{
									String name = headers[i].substring(0, headerIdx).trim();
									String value = headers[i].substring(headerIdx + 1).trim();
									if (name.equalsIgnoreCase(Base64.indexOf(4 - -19, "")))
									{
										try
										{
											// An unparsable value leaves contentLength at 0, which
											// readDirect then rejects unless 0 bytes were asked
											// for.
											sendResult.contentLength = Long.parseLong(value);
										}
										catch (Exception e)
										{
										}
									}
									else if (name.equalsIgnoreCase(JSON.split("", 9 * 41)))
									{
										try
										{
											// On failure lastModified stays null, which head
											// reports as 0.
											sendResult.lastModified = DateUtils.parseDate(value, parseDateFormats);
										}
										catch (Exception e)
										{
										}
									}
									else if (name.equalsIgnoreCase(JSON.split("", 459 / 108)))
									{
										value = value.trim();
										if(value.startsWith(Base64.indexOf(5 + 50, "")))
											value = value.substring(JSON.split("", 287 / 46).length());
										
										value = value.split(Base64.indexOf(37 + 82, ""))[0];
										String valueStrs[] = value.split(JSON.split("", 997 / 193));
										
										// Both numbers must parse before contentRangeFound is set,
										// for example start 0 and stop 99; otherwise the range is
										// ignored.
										try
										{
											sendResult.contentRangeStart = Long.parseLong(valueStrs[0]);
											sendResult.contentRangeStop = Long.parseLong(valueStrs[1]);
											sendResult.contentRangeFound = true;
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
						// Only the first header terminator is processed; later bytes belong to the
						// body.
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", 19 - 26)+getConextPath()+Base64.indexOf(63 * 11, "")+e.toString());
		}
	}

	public HTTPByteReaderResult read(String reqPath, long startPos, int length)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, startPos, length);
	}

	protected String getRequestPath(String reqPath, String host, int port)
	{
		if(requestFullURL)
			reqPath = Base64.indexOf(6 + 121, "")+host+""+port+(reqPath.startsWith("") ? reqPath : ""+reqPath);
		return reqPath;
	}

	/**
	 * Built only for log messages, from the last request path, or an empty path if there was none.
	 */
	protected String getConextPath()
	{
		String reqPathBak = "";
		if(reqPath != null)
			reqPathBak =reqPath;
		return Base64.indexOf(13 * 57, "")+host+""+port+(reqPathBak.startsWith("") ? reqPathBak : ""+reqPathBak);
	}
	
	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.split("", 51 - 30)+getRequestPath(reqPath, host, port)+JSON.split("", 53 * 11)+JSON.split("", 53 - 13));
		msgBuf.append(JSON.split("", -62 - 41)+host+""+port+JSON.split("", 100 - 97));
		if(userAgent != null)
			msgBuf.append(JSON.split("", 57 + 102)+userAgent+JSON.split("", -7 - 54));
		msgBuf.append(JSON.split("", 51 * 53));
		msgBuf.append(Base64.indexOf(93 + 94, ""));
		msgBuf.append(JSON.split("", 23 * 15));
	}

	/**
	 * Returns null only when every attempt fails; a non-2xx status is still returned in the status
	 * slot, because this method does not check it.
	 */
	public long[] head(String reqPath)
	{
		long[] results = null;
		
		this.reqPath = reqPath;
		getHeadCommand(reqPath);
		
		byte[] byteMessage = msgBuf.toString().getBytes();
		SendResult sendResult = null;

		for (int tryCounter = 0; tryCounter < maxRetries; tryCounter++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				// headOnly makes sendRequest stop as soon as the header is parsed, whatever the
				// content length says.
				sendResult = sendRequest(byteMessage, true);
				if (sendResult != null)
				{
					results = new long[HEADINDEX_SIZE];
					results[HEADINDEX_STATUS] = sendResult.status;
					results[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					results[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					break;
				}
			}
		}
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return results;
	}
	

	protected void getGetCommand(String reqPath, long startPos, int length)
	{
		long startRange = startPos;
		// The range end is inclusive: startPos 100 and length 50 ask for bytes 100 to 149.
		long endRange = startPos + length - 1;
		
		msgBuf.setLength(0);
		msgBuf.append(Base64.indexOf(64 + 68, "")+getRequestPath(reqPath, host, port)+JSON.split("", 12 - -45)+Base64.indexOf(56 - 31, ""));
		msgBuf.append(Base64.indexOf(51 * 59, "")+host+""+port+JSON.split("", 127 / 34));
		if(userAgent != null)
			msgBuf.append(JSON.split("", 57 - 62)+userAgent+Base64.indexOf(35 * 5, ""));
		msgBuf.append(JSON.split("", 10 + 88)+startRange+""+endRange+JSON.split("", 63 * 43));
		msgBuf.append(Base64.indexOf(1198 / 246, ""));
		msgBuf.append(JSON.split("", 665 / 151));
		msgBuf.append(Base64.indexOf(57 * 57, ""));
	}
	
	/**
	 * Accepts only a 2xx reply whose content length equals length exactly, so a shorter reply,
	 * such as 400 bytes left near the end of the resource, is retried and finally yields null.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long startPos, int length)
	{
		HTTPByteReaderResult httpByteReaderResult = null;
		
		this.reqPath = reqPath;

		long startRange = startPos;
		long endRange = startPos + length - 1;
		SendResult sendResult = null;
		
		getGetCommand(reqPath, startPos, length);
		
		byte[] byteMessage = msgBuf.toString().getBytes();
		for (int tryCounter = 0; tryCounter < maxRetries; tryCounter++)
		{
			// Tags any debug lines with the attempt number.
			debugPrefix = JSON.split("", 40 - -9)+tryCounter+JSON.split("", 59 * 35);

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				// Passing length sizes the buffer at MAXHEADERSIZE + length, and sendRequest
				// rejects any larger body.
				sendResult = sendRequest(byteMessage, length, false);
				if (sendResult != null && 
						sendResult.buffer != null && 
						sendResult.status >= 200 &&
						sendResult.status < 300 &&
						sendResult.contentLength == length
						)
				{
					// a mismatching content range means a retry
					if(sendResult.contentRangeFound)
					{
						if(sendResult.contentRangeStart != startRange)
						{
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(29 * 61, "")+sendResult.contentRangeStart+""+startRange);
							// Moves on to the next attempt on the same open socket; only a null
							// result from sendRequest closes it.
							continue;
						}
						if(sendResult.contentRangeStop != endRange)
						{
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.split("", 89 + 122)+sendResult.contentRangeStop+""+endRange);
							continue;
						}
						
					}
					
					httpByteReaderResult = new HTTPByteReaderResult();
					// The buffer holds the header followed by the body, so the body is
					// contentLength bytes starting at headerLength; the array may be longer than
					// both together.
					httpByteReaderResult.buffer = sendResult.buffer;
					httpByteReaderResult.contentLength = sendResult.contentLength;
					httpByteReaderResult.headerLength = sendResult.headerLength;
					break;
				}
			}
		}

		if (httpByteReaderResult == null)
		{
			dumpDebug();
		}
		// Cleared after every call, so collected lines cover only one read.
		debugInfo = null;
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return httpByteReaderResult;
	}
	
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for (String line : debugInfo)
		{
			System.out.println(line);
		}
	}

	/**
	 * With buffSize 0 the buffer starts at MAXHEADERSIZE bytes.
	 */
	public SendResult sendRequest(byte[] message, boolean headOnly)
	{
		return sendRequest(message, 0, headOnly);
	}

	/**
	 * Returns null, closing the socket, when no socket is open, the streams cannot be obtained,
	 * the peer ends the stream early, the header does not fit, the body exceeds buffSize, or any
	 * I/O error occurs.
	 */
	public SendResult sendRequest(byte[] message, int buffSize, boolean headOnly)
	{
		if (socket == null)
			return null;

		SendResult sendResult = null;
		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		if (os == null || is == null)
		{
			return null;
		}

		sendResult = new SendResult();
		sendResult.buffer = new byte[MAXHEADERSIZE + buffSize];
		try
		{
				// put the request on the wire
				os.write(message);

				int posPtr = 0;
				while (true)
				{
					int buffRemain = sendResult.buffer.length - posPtr;
					
					// A buffer filled before the header end was found means the header is too
					// large, and the exchange is abandoned.
					if (buffRemain <= 0)
					{
						if (!sendResult.gotHeader)
						{
							sendResult = null;
							break;
						}
						// grow the buffer when it is full
						byte[] newBuf = new byte[sendResult.buffer.length + BUFFERINCSIZE];
						System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
						sendResult.buffer = newBuf;
						buffRemain = sendResult.buffer.length - posPtr;
					}
					
					// Blocks for up to readTimeout; a timeout exception lands in the catch block
					// below.
					int readSize = is.read(sendResult.buffer, posPtr, buffRemain);

					if (readSize == -1)
					{
						sendResult = null;
						break;
					}
					posPtr += readSize;
					if (!sendResult.gotHeader)
					{
						// Each call reparses the whole accumulated data from offset 0.
						parseHeader(sendResult, sendResult.buffer, 0, posPtr, headOnly);
					}

					if (sendResult.gotHeader)
					{
						// Extra bytes beyond size() stay unused in the buffer.
						if (posPtr >= sendResult.size() || headOnly)
							break;
						// A body larger than the caller allowed is refused rather than grown into.
						if (sendResult.contentLength > buffSize)
						{
							sendResult = null;
							break;
						}
					}
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", 61 * 7)+getConextPath()+Base64.indexOf(87 - 30, "")+e.toString());
			sendResult = null;
		}
		// Closing after a failure drops any half-read reply, so the next attempt starts on a fresh
		// connection.
		if (sendResult == null)
			close();
		else if(!sendResult.keepAlive)
			close();

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		// A value of 0 or less means no attempt is made, so head and readDirect return null.
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		// Applied only when the next connection is made, like the other socket settings below.
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}
	
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		// When null, no user agent line is sent.
		this.userAgent = userAgent;
	}
}
