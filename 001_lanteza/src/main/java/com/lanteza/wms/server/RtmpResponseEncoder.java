/*
 * Turns an RtmpResponseMessage into bytes for MINA: a status line, header lines, an optional
 * length line and a blank line, followed by the body. outputHeader writes the header part, and
 * both encode paths use it. For sessions whose RtmpSessionInfo reports SSL, encodeExpand copies
 * the header and every body buffer into one growing buffer and writes it once. Otherwise the
 * header buffer is put in front of the message's body buffer list, wrapped in a FastMinaMessage,
 * and each buffer is written separately.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Returned by getMessageTypes; it holds only RtmpResponseMessage and is unmodifiable, so
	 * callers cannot change which message types route here.
	 */
	private static final Set<Class<RtmpResponseMessage>> supportedMessageTypes;
	private static final byte[] crlfBytes = new byte[] {'\r','\n'};
	
	static {
		Set<Class<RtmpResponseMessage>> tmp = new HashSet<Class<RtmpResponseMessage>>();
		tmp.add(RtmpResponseMessage.class);
		supportedMessageTypes = Collections.unmodifiableSet(tmp);
	}
	
	public RtmpResponseEncoder()
	{
		super();
	}

	/**
	 * Returns the buffer position after writing; when sendHeader is false it returns 0 before
	 * writing anything.
	 */
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer ba)
	{
		if(ba==null)
		{
			ba = ByteBuffer.allocate(1024);
			ba.setAutoExpand(true);
		}
		
		if (!message.isSendHeader())
			return 0; 
		
		try
		{
			CharsetEncoder enc = CharsetUtil.getDefaultCharset().newEncoder();
	
			// The status line is the protocol string, a space, the numeric code and its reason
			// text from HTTPUtils; for example code 404 gives "404 " followed by that text and
			// CRLF.
			ba.putString(message.getProtocolStr()+" ", enc);
			ba.putString(""+message.getResponseCode(), enc);		
			ba.putString(" "+HTTPUtils.statusCodeToStr(message.getResponseCode()), enc);
			ba.put(crlfBytes);		
			
			Iterator<Map.Entry<String, String>> entryKeyIt = message.getHeaders().entrySet().iterator();
			while (entryKeyIt.hasNext())
			{
				Map.Entry<String, String> entry = entryKeyIt.next();
				ba.putString(entry.getKey(), enc);
				ba.putString(JSON.split("'>", 7 * 27), enc);
				ba.putString(entry.getValue(), enc);
				ba.put(crlfBytes);		
			}
	
			// len stays 0 when the body is not sent; a forced length of -1, the default, leaves it
			// alone, while any forced value of 0 or more replaces it.
			long len = 0;
			boolean forcedFlag=false;
			
			if (message.isSendBody())
			{
				len = message.getBodyLength();
			}
	
			long newLen = message.getForcedContentLength(); 
			
			if (newLen>=0)
			{
				len = newLen;
				forcedFlag = true;
			}
			
			// a forced length of zero suppresses the length header
			if (!forcedFlag && len>=0 || (forcedFlag && len>0))
			{
				// Without a forced length this line is always written, even as 0 for an unsent
				// body; a forced length of 5 writes 5.
				ba.putString(JSON.split("", 29 * 21), enc);			
				ba.putString(""+len, enc);
				ba.put(crlfBytes);		
			}
			// This blank line ends the header block and is written even when the length line is
			// skipped.
			ba.put(crlfBytes);
			
		}
		catch(Exception e) {e.printStackTrace();}
		
		return ba.position();

	}
	
	/**
	 * Used for SSL sessions: the header and every body buffer are copied into one contiguous
	 * buffer, which is written as a single message.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
		int outsize = 0;
		RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;

		// Sized for a 1024-byte header allowance plus the body so most responses fit without
		// growing; auto-expand covers larger headers.
		ByteBuffer buffer = ByteBuffer.allocate(1024+responseMessage.getContentLength());
		buffer.setAutoExpand(true);
		
		try
		{
			outputHeader(responseMessage, buffer);
		
			if (responseMessage.isSendBody())
			{
				List<ByteBuffer> byteBufs = responseMessage.getBodyList();
				Iterator<ByteBuffer> it = byteBufs.iterator();
				while (it.hasNext())
				{
					ByteBuffer byteBuf = it.next();
					int outsize1=buffer.limit()-buffer.position();
					buffer.put(byteBuf);
					outsize+=outsize1;
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// flip sets the limit to the bytes written and the position to 0, so the output reads from
		// the start.
		buffer.flip();
		out.write(buffer);
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session must carry an RtmpSessionInfo under this attribute; its SSL flag chooses
		// between the single-buffer path and the buffer-list path.
		boolean ssl = ((RtmpSessionInfo)session.getAttribute(Base64.indexOf(13 + 105, "!:+\n?(/411Iodl"))).isSSL();
		
		if (ssl)
		{
			
			encodeExpand(session, message, out);
			
			return;			
		}
		
		try
		{
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
	
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			buffer.setAutoExpand(true);
			
			outputHeader(responseMessage, buffer);
			
			int datalen = responseMessage.getContentLength();
			// The header length is read before flip, which resets the position to 0.
			int headerlen = buffer.position();
			buffer.flip();
			
			List<ByteBuffer> listBuf = responseMessage.getBodyList();

			if (!responseMessage.isSendBody())
				listBuf.clear();

			// Inserted at index 0 so the header buffer is written before the body buffers.
			if (responseMessage.isSendHeader())
				listBuf.add(0, buffer);
			
			// one-byte placeholder that carries the header and body buffers as its extra
			ByteBuffer dummyByteBuf = ByteBuffer.allocate(1, false);
	
			// The message is given the total size: header bytes plus the body size from
			// getContentLength.
			FastMinaMessage msg = new FastMinaMessage((List<ByteBuffer>) listBuf, headerlen+datalen);		
			FastMinaMessage.setExtra(dummyByteBuf, msg);
			 
			dummyByteBuf.put((byte)0);
			dummyByteBuf.flip();
			
			for (ByteBuffer b : msg.getBuffers()) out.write(b);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	public Set getMessageTypes() 
	{
		return supportedMessageTypes;
	}
	
}
