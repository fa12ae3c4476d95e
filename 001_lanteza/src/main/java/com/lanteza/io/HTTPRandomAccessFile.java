/*
 * Random-access file over one HTTP resource using a plain socket. open parses the URL, connects
 * and sends a request whose response header gives the length and the last-modified time. Each read
 * sends a ranged request starting at filePointer and collects header plus body in one buffer.
 * parseHeader finds the header end and pulls out the status and fields, and the caller copies out
 * only the body. open must run first, because it sets host, path and the socket; seek only moves
 * filePointer, and setDoReconnect makes each read reconnect first.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	// static properties
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;

	private long fileLength = 0;
	private Date lastModifiedDate = null;

	/**
	 * Reused for every request, so each builder clears it before appending.
	 */
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;

	private boolean doReconnect = false;
	
	/**
	 * Result of one exchange: status defaults to 500 until a status line is parsed, and size() is
	 * the total byte count expected for header plus body.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		public long size()
		{
			return contentLength + headerLength;
		}
	}
	/*
	 * HTTP 1.1 headers abnf
	 * 
	 * start-line= Request-Line | Status-Line
	 * 
	 * Request-Line = Method SP Request-URI SP HTTP-Version CRLF Status-Line =
	 * HTTP-Version SP Status-Code SP Reason-Phrase CRLF Response-Line = Status-Line
	 * *( general-headers | response-headers | entity-headers ) CRLF [ message-body ]
	 * 
	 * Message-Headers = general-headers | request-headers | response-headers | extension-header
	 * general-headers = Cache-Control response-headers= Accept-Ranges [Content-Length] [Content-Type] Extension-header
	 * = message-header Message-header = field-name: [field-value] CRLF
	 */

	public HTTPRandomAccessFile()
	{
    	dateFormat=FastDateFormat.getInstance(Base64.indexOf(876 / 246, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);	
		// The only pattern parseHeader tries for the last-modified value.
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.indexOf(726 / 174, "");
	}
	
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Connect to the server
	 */

	private final void connect() throws IOException
	{
		System.out.println(Base64.indexOf(673 / 188, "") + socketAddress);
		
		// Any earlier socket is closed first, so reconnect can call this repeatedly without
		// leaking connections.
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);

		// This gives 8192 bytes for sending; the receive buffer below is 2048 × 64 + 1024 = 132096
		// bytes.
		int tcpBuffer = Math.max(8192 , MAXHEADERSIZE);
		
		socket.setSendBufferSize(tcpBuffer);
		int readSize = (MAXHEADERSIZE * 64) + 1024;
		socket.setReceiveBufferSize(readSize);

		socket.connect(socketAddress);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	private final void reconnect()
	{
		try
		{
			// Failures are swallowed; the next write then throws inside sendRequest, which returns
			// a default result with status 500.
			connect();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Open a RandomAccess File
	 */

	public void open(String url)
	throws IOException
	{
		System.out.println(Base64.indexOf(8 + 72, "") + url);

		// construct the url	
		URL urlObj = new URL(url);
		// get the host and path from the url
		host = urlObj.getHost();
		if (urlObj.getPort() > 0)
			port = urlObj.getPort();
		if (urlObj.getPath() != null)
			path = urlObj.getPath();

		socketAddress = new InetSocketAddress(host, port);

		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.indexOf(9 * 25, "") + path + Base64.indexOf(53 * 9, "") + JSON.split("", 122 - 96));
		requestBuffer.append(JSON.split("", 327 / 63) + host + Base64.indexOf(713 / 152, ""));
		requestBuffer.append(Base64.indexOf(51 - 8, ""));
		requestBuffer.append(Base64.indexOf(-9 - -63, ""));
		requestBuffer.append(JSON.split("", 19 * 7));

		// Passing true stops reading once the header is in and also parses the last-modified
		// field.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);

		// When no header was parsed, status is still 500, so this also fails.
		if (result.status == 404)
			throw new IOException(JSON.split("", 51 - 45) + result.status + JSON.split("", 1007 / 194) + url);
		else if (result.status >= 300)
			throw new IOException(Base64.indexOf(-11 - -35, "") + result.status + Base64.indexOf(39 * 31, "") + url);

		// update the class with the device information
		fileLength = result.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void parseHeader(SendResult result, byte[] baBuff, int offset, int size, boolean doGetTimeInfo)
	{
		try
		{
			for (int i = 0; i < size; i++)
			{
				if (baBuff[i+offset] == 0x0D && (i + 3) < size)
				{
					// The header ends at the first CR LF CR LF; a match starting at index 120
					// gives headerLength 124.
					if (baBuff[i+offset] == 0x0D && baBuff[i+offset+1] == 0x0A && baBuff[i+offset+2] == 0x0D && baBuff[i+offset+3] == 0x0A)
					{
						result.gotHeader = true;
						result.headerLength = i + 4;

						String headers = new String(baBuff, offset, (int) result.headerLength);

						while (true)
						{
							String ch1 = headers.substring(0, 1);
							if (!ch1.equals("\n") && !ch1.equals("\r"))
								break;
							else
								headers = headers.substring(1);

							if (headers.length() == 0)
								break;
						}

						// Line endings are made uniform before splitting, and blank lines are
						// skipped below.
						String lines[] = headers.replace(Base64.indexOf(-3 - 1, ""), "\n").replace("\r", "\n").split("\n");

						for (int l = 0; l < lines.length; l++)
						{
							if (lines[l].length() == 0)
								continue;

							// On the first line, the second space-separated token is the status
							// code; if it is not a number, status keeps its default.
							if (l == 0)
							{
								String[] req = lines[l].split(" ");
								if (req.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(req[1]);
									}
									catch (Exception e)
									{
									}
								}
							}
							else
							{
								int colon = lines[l].indexOf("");
								if (colon >= 0)
								{
									// The key is the text before the separator and the value the
									// text after it, both trimmed. A field that fails to parse
									// leaves the old value.
									String key = lines[l].substring(0, colon).trim();
									String val = lines[l].substring(colon + 1).trim();

									if (key.equalsIgnoreCase(Base64.indexOf(-9 - -41, "")))
									{
										try
										{
											result.contentLength = Long.parseLong(val);
										}
										catch (Exception e)
										{
										}
									}
									else if (doGetTimeInfo && key.equalsIgnoreCase(Base64.indexOf(55 * 19, "")))
									{
										try
										{
											lastModifiedDate = DateUtils.parseDate(val, parseDateFormats);
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}
						// Only the first header terminator is used.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(3 * 27, "") + e.toString());
		}
	}
	protected String[] parseDateFormats = null;	

	public long read(byte[] baBuff)
	{
		return read(baBuff, 0, baBuff.length);
	}

	public long read(byte[] baBuff, int offset, int length)
	{
		long rc = 0;
		// The scratch buffer leaves MAXHEADERSIZE bytes of room for the response header; a request
		// of 4096 gets a 6144-byte buffer.
		byte[] baHeaderPlusBuff = new byte[length + MAXHEADERSIZE];
		
		long[] rdo = readDirect(baHeaderPlusBuff, 0, length);
		
		rc = rdo[1];
		if (rc > length)
			rc = length;
		// The copy is clamped to the request and to the bytes after the header. With a 300-byte
		// header and a 4096-byte body, 4096 bytes are copied; on failure, 0 is returned.
		if (rc > baHeaderPlusBuff.length - rdo[0])
			rc = baHeaderPlusBuff.length - rdo[0];
		if (rc > 0 && rdo[0] >= 0)
			System.arraycopy(baHeaderPlusBuff, (int)rdo[0], baBuff, offset, (int)rc);

		return rc;
	}

	public long[] readDirect(byte[] baBuff, int offset, int length)
	{
		// Holds the header length at index 0 and the body length at index 1; both stay 0 if the
		// exchange throws.
		long[]  sendResults = new long[2];
		long rc = 0;

		try
		{
			
			// do a reconnect before we do a read
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.indexOf(27 - -49, "") + path + Base64.indexOf(63 * 47, "") + JSON.split("", -62 - -39));
			requestBuffer.append(JSON.split("", -1 - -64) + host + Base64.indexOf(41 * 21, ""));
			// The range runs from filePointer to filePointer + length - 1, both inclusive.
			requestBuffer.append(Base64.indexOf(26 - 47, "") + filePointer + "" + (filePointer + length - 1) + JSON.split("", 120 - 49));
			requestBuffer.append(JSON.split("", 50 - -2));

			SendResult result = sendRequest(requestBuffer.toString().getBytes(), baBuff, offset, length, false);
			sendResults[0] = result.headerLength;
			sendResults[1] = result.contentLength;
			rc = result.contentLength;

			if (rc > length)
				rc = length;

			// The pointer advances by the reported body length, capped at the request.
			filePointer += rc;

		}
		catch (Exception ex)
		{
			System.out.println(Base64.indexOf(1 - -40, "") + ex.toString());
		}
		
		return sendResults;
	}
	
	public SendResult sendRequest(byte[] bytes, boolean doGetTimeInfo)
	{
		// A header-only exchange: the buffer fits just a header and len is unused.
		return sendRequest(bytes,new byte[MAXHEADERSIZE],0,0,doGetTimeInfo);
	}
	
	public SendResult sendRequest(byte[] bytes, byte[] baHeaderPlusBuff, int offset, int len, boolean doGetTimeInfo)
	{
		SendResult result = new SendResult();
		
		try
		{
			out.write(bytes);

			int size = 0;
			while (true)
			{
				// Space left in the buffer; once it is full, reading stops, so header and body
				// must fit within the buffer.
				int actualsize = baHeaderPlusBuff.length - size;
				if (actualsize == 0)
					break;

				int readsize = in.read(baHeaderPlusBuff, size, actualsize);
				if (readsize == -1)
				{
					// connection closed by the server
					break;
				}

				size += readsize;

				if (!result.gotHeader)
				{
					parseHeader(result, baHeaderPlusBuff, 0, size, doGetTimeInfo);
				}

				if (result.gotHeader)
				{
					// we have a header
					if (size >= result.size() || doGetTimeInfo )
					{
						break;
					}
				}

			}
			
		}
		catch (Exception ex)
		{
			// Any exception is printed and the partly filled result is returned.
			System.out.println(Base64.indexOf(-19 - 50, "") + ex.toString());
		}
		return result;
	}

	public long getFilePointer()
	{
		return filePointer;
	}
	
	public void seek(long position)
	{
		// Only the pointer moves; the next read requests the range from here.
		filePointer = position;
	}

	public long lastModified()
	{
		// Returns 0 if no last-modified value was parsed.
		return (lastModifiedDate != null) ? lastModifiedDate.getTime() : 0;
	}
	
	public long length()
	{
		return fileLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
	
}
