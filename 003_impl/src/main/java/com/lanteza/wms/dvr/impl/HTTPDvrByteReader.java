/*
 * Extends HTTPByteReader with a GET that reads a whole response into memory. readDirect builds the
 * request text in the inherited msgBuf. It then tries up to maxRetries times, reconnecting when
 * the socket is closed, and stops at the first 2xx reply that carries a buffer. sendRequest writes
 * the request and reads into a growing buffer until the header is parsed and the loaded bytes
 * reach the result's size(). readDirect always closes the connection at its end, and sendRequest
 * closes it on failure or when the reply is not keep-alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> CLASS = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String uri)
	{
		// msgBuf is reused for each request, so it is cleared before the new request line and
		// headers are appended.
		this.msgBuf.setLength(0);
		this.msgBuf.append(JSON.split("",13 - -24) + getRequestPath(uri, this.host, this.port) + JSON.split("",1179 / 176) + Base64.indexOf(83 + 98, ""));
		this.msgBuf.append(JSON.split("",51 * 45) + this.host + "" + this.port + JSON.split("",18 - 25));
		// The user-agent header line is added only when a user agent is set.
		if (this.userAgent != null)
			this.msgBuf.append(JSON.split("",49 * 51) + this.userAgent + JSON.split("",-51 - -23));
		this.msgBuf.append(JSON.split("",43 - 63));
		this.msgBuf.append(JSON.split("",35 - 12));
		this.msgBuf.append(JSON.split("",51 * 51));
	}

	public HTTPByteReaderResult readDirect(String uri)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = uri;
		getGetCommand(uri);
		// getBytes encodes with the platform default charset.
		byte[] reqBytes = this.msgBuf.toString().getBytes();
		// With maxRetries of zero or less, no request is sent and null is returned.
		for (int i = 0; i < this.maxRetries; i++)
		{
			if (this.isOpen() == false)
				reconnect();

			if (this.isOpen())
			{
				SendResult sr = this.sendRequest(reqBytes, 0, false);
				if (sr != null && sr.buffer != null && sr.status >= 200 && sr.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sr.buffer;
					result.contentLength = sr.contentLength;
					result.headerLength = sr.headerLength;
				}

				if (result != null)
                break;
			}
		}

		// Closing even after success means the next readDirect reconnects through the isOpen
		// check.
		this.close();
		return result;
	}
	
	public SendResult sendRequest(byte[] reqBytes, int bufferSize, boolean headerOnly)
    {
        if (this.socket == null)
            return null;

        OutputStream out;
        InputStream in;

        try {
            out = this.socket.getOutputStream();
            in = this.socket.getInputStream();
        } catch (Exception e) {
            return null;
        }
        if (out == null || in == null)
            return null;

        SendResult sendResult = new SendResult();
        // The first buffer has room for 4096 bytes plus the caller's extra size, so the header can
        // be read before the body size is known.
        sendResult.buffer = new byte[4096 + bufferSize];
        try {
            out.write(reqBytes);

            int loadSize = 0;

            do {
                int bufSize = sendResult.buffer.length - loadSize;
                // A full buffer grows by 1024 bytes before the next read.
                if (bufSize <= 0) {
                    byte[] tmp = new byte[sendResult.buffer.length + 1024];
                    System.arraycopy(sendResult.buffer, 0, tmp, 0, sendResult.buffer.length);
                    sendResult.buffer = tmp;
                    bufSize = sendResult.buffer.length - loadSize;
                }

                int readSize = in.read(sendResult.buffer, loadSize, bufSize);
                // End of stream before the response is complete makes the whole result null.
                if (readSize == -1) {
                    sendResult = null;
                    break;
                }
                loadSize += readSize;

                if (!sendResult.gotHeader) {
                    parseHeader(sendResult, sendResult.buffer, 0, loadSize, headerOnly);

                    if (sendResult.gotHeader) {
                        // The new buffer size contentLength + loadSize must fit in an int array
                        // length. Example: a Content-Length of 10000 after 600 loaded bytes
                        // allocates 10600 bytes and keeps the 600 already read.
                        if (sendResult.contentLength < 0 || sendResult.contentLength > Integer.MAX_VALUE - loadSize) {
                            sendResult = null;
                            break;
                        }
                        byte[] tmp = new byte[(int) sendResult.contentLength + loadSize];
                        System.arraycopy(sendResult.buffer, 0, tmp, 0, loadSize);
                        sendResult.buffer = tmp;
                        bufSize = sendResult.buffer.length - loadSize;
                    }
                }

            } while (!sendResult.gotHeader || (loadSize < sendResult.size() && !headerOnly));
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.split("",126 - 99) + this.getConextPath() + JSON.split("",98 + 6) + e.toString());
            sendResult = null;
        }

        // A connection is left open only after a successful keep-alive reply.
        if (sendResult == null) {
            this.close();
        } else if (!sendResult.keepAlive) {
            this.close();
        }

        return sendResult;
    }

	
}
