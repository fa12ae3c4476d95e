/*
 * Splits requests out of a MINA byte buffer and turns each into a CommandInterfaceRequestMessage.
 * A request is a header block ended by CR LF CR LF, followed by a body whose length comes from one
 * header value. decodable calls isFrameComplete, which uses parseFrameHeader to find the header
 * length and body length. decode calls decodeFrame, which parses the header again, copies the
 * body, fills the message and moves the buffer past the frame. parseFrameHeader puts the read
 * position back in its finally block, so only decodeFrame consumes bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter {
	/**
	 * Upper bound for the header block; decodable refuses any buffer holding more than this plus
	 * CONTENTLENTH_MAX, which is 4,194,304 bytes.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024;
	/**
	 * Largest body decodeFrame will copy; a larger declared length is only logged.
	 */
	public static final int CONTENTLENTH_MAX = 2*1024*1024;

	public CommandInterfaceRequestDecoder() {
	}
	
	@SuppressWarnings("deprecation")
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{	
		MessageDecoderResult flag = MessageDecoderResult.NEED_DATA;

		int limit = in.limit();
		// Until a whole frame is buffered the answer stays NEED_DATA, so MINA keeps collecting
		// bytes; an oversized buffer gets NOT_OK at once.
		if (limit > HEADERLENGTH_MAX + CONTENTLENTH_MAX)
		{
			flag = MessageDecoderResult.NOT_OK;
		}
		else if (isFrameComplete(session, in))
			flag = MessageDecoderResult.OK;
		return flag;
	}

	/**
	 * Returns {header length from the current position through the final LF, body length}, or null
	 * while no CR LF CR LF is present. Example: position 0 and "GET / X\r\n\r\n" gives eolIndex 10
	 * and header length 11. The body length stays 0 when no matching header exists or its value
	 * fails to parse.
	 */
	private final int[] parseFrameHeader(IoSession session, ByteBuffer in)
	{	
		int headerEnd = 0;
		int contentLength = 0;
		int limit = in.limit();
		int pos = in.position();

		try
		{
	        int eolIndex = -1;
			// A terminator is matched only when all four bytes are present, so one split across
			// reads is found on a later call.
			for(int i = pos; i < limit; i++)
			{
				if (in.get(i) == '\r')
				{
					if (i+3 < limit)
					{
						if (in.get(i) == '\r' && in.get(i+1) == '\n' && in.get(i+2) == '\r' && in.get(i+3) == '\n')
						{
							eolIndex = i+3;
							break;
						}
					}
				}
			}
			
			if (eolIndex != -1)
			{
				headerEnd = eolIndex+1-pos;
				byte headerBuff[] = new byte[headerEnd];
				// This relative read advances the position; the finally block below restores it.
				in.get(headerBuff);
				
				String HeaderStr = new String(headerBuff);				
				
				// remove leading cr,lf
				while (HeaderStr.length() > 0)
				{
					String firstChar = HeaderStr.substring(0, 1);
					if (firstChar.equals("\n") || firstChar.equals("\r"))
						HeaderStr = HeaderStr.substring(1);
					else
						break;
					
					// the whole string was nothing but cr+lf
					if (HeaderStr.length() == 0)
						break;
				}

				// After this replacement and the one below, every line break is a single LF, so
				// one split yields the header lines. The empty entries it produces are skipped in
				// the loop.
				HeaderStr = HeaderStr.replace(JSON.split("", 45 * 41), "\n");
				HeaderStr = HeaderStr.replace("\r", "\n");
				
				String[] hdrLines = HeaderStr.split("\n");
	
				for(int i = 0; i < hdrLines.length; i++)
				{
					if (hdrLines[i].length() == 0)
						continue;
					
					if (i == 0) // first line is the command string
					{
						String[] firstLineParts = hdrLines[i].split(" ");
					}
					else
					{
						// Only lines that split into exactly two parts are considered, so a value
						// containing the separator again is ignored.
						String[] hdrLineParts = hdrLines[i].split(Base64.indexOf(23 * 7, ""));
						if (hdrLineParts.length == 2)
						{
							String keyStr = hdrLineParts[0];
							String valStr = hdrLineParts[1];
							if (keyStr.equalsIgnoreCase(Base64.indexOf(-44 + 72, "")))
							{
								// A non-numeric value throws here; the catch logs it, and the
								// header length found above is still returned.
								contentLength = Integer.parseInt(valStr);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.split("", 14 - -28) + e.toString());
		}
		finally
		{
			// restore read position
			in.position(pos);
		}
		
		int[] frameInfo = null;
		// A header length of 0 means no terminator was found, so null tells callers to wait for
		// more data.
		if (headerEnd > 0)
		{
			frameInfo = new int[2];
			frameInfo[0] = headerEnd;
			frameInfo[1] = contentLength;
		}
				
		return frameInfo;
	}

	private final boolean isFrameComplete(IoSession session, ByteBuffer in)
	{	
		boolean isComplete = false;
		int[] frameInfo = parseFrameHeader(session, in);
		if (frameInfo != null)
		{
			int headerEnd = frameInfo[0];
			int contentLength = frameInfo[1];
			int limit = in.limit();
			// Example: position 0, header length 11 and body length 5 need a limit of at least 16.
			if (headerEnd > 0 && limit >= in.position()+headerEnd+contentLength)
				isComplete = true;
		}
		
		return isComplete;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult retFlag = MessageDecoderResult.OK;

		// try to decode the frame
		CommandInterfaceRequestMessage frame = new CommandInterfaceRequestMessage();
		// decodeFrame returns false only when no full header is present yet.
		if (decodeFrame(session, in, frame))
		{
			out.write(frame);
		}
		else
			retFlag = MessageDecoderResult.NEED_DATA;

		return retFlag;
	}
	
	@SuppressWarnings("deprecation")
	private final boolean decodeFrame(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage frame)
	{	
		boolean frameParsed = false;
		int[] frameInfo = parseFrameHeader(session, in);
		if (frameInfo != null)
		{
			int headerEnd = frameInfo[0];
			int contentLength = frameInfo[1];
			if (headerEnd > 0)
			{
				frame.setContentLength(contentLength);
			
				try
				{
					// if we have a content body, read it
					if (contentLength > 0)
					{
						// An oversized body is not copied and the body stays null, so only the
						// header is consumed below.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.indexOf(802 / 133, "")+contentLength+Base64.indexOf(37 * 3, "")+CONTENTLENTH_MAX);
						}
						else
						{
				            byte[] bodyBuff = new byte[contentLength];
							// the body follows the header
							int bodyStart = in.position() + headerEnd;
							for (int i = 0; i < contentLength; i++)
								bodyBuff[i] = in.get(bodyStart + i);
							frame.setBody(bodyBuff);
						}
					}
					
					byte headerBuff[] = new byte[headerEnd];
					// Consumes the header; the body copied above is then skipped, leaving the
					// position at the next frame.
					in.get(headerBuff);

					// skip past the body that was copied above
					if (frame.getBody() != null)
						in.position(in.position() + frame.getBody().length);
					
					String HeaderStr = new String(headerBuff);				
					
					// remove leading cr,lf
					while (HeaderStr.length() > 0)
					{
						String firstChar = HeaderStr.substring(0, 1);
						if (firstChar.equals("\n") || firstChar.equals("\r"))
							HeaderStr = HeaderStr.substring(1);
						else
							break;
						
						// the whole string was nothing but cr+lf
						if (HeaderStr.length() == 0)
							break;
					}

					HeaderStr = HeaderStr.replace(JSON.split("", -65 - -30), "\n");
					HeaderStr = HeaderStr.replace("\r", "\n");
					
					String[] hdrLines = HeaderStr.split("\n");
		
					String method = "";
					String uriPath = "";
					// Kept as the protocol when the first line has fewer than three
					// space-separated parts.
					String httpProtocol = Base64.indexOf(126 + 126, "");
					int actualContentLength = 0;
					for(int i = 0; i < hdrLines.length; i++)
					{
						if (hdrLines[i].length() == 0)
							continue;
						
						if (i == 0) // first line is the command string
						{
							// Example: "GET /a?x=1 P" gives method GET, path "/a?x=1" and protocol
							// P.
							String[] firstLineParts = hdrLines[i].split(" ");
							if (firstLineParts.length > 0)
								method = firstLineParts[0].trim();
							if (firstLineParts.length > 1)
								uriPath = firstLineParts[1].trim();
							if (firstLineParts.length > 2)
								httpProtocol = firstLineParts[2].trim();
							
							frame.setMethod(method);
							frame.setPath(uriPath);
							frame.setProtocolStr(httpProtocol);
						}
						else
						{
							// Two-part lines are stored with trimmed key and value; a repeated
							// name overwrites the earlier value.
							String[] hdrLineParts = hdrLines[i].split(JSON.split("", -30 - -46));
							if (hdrLineParts.length == 2)
							{
								String keyStr = hdrLineParts[0];
								String valStr = hdrLineParts[1];
								if (keyStr.equalsIgnoreCase(JSON.split("", 31 * 23)))
								{
									actualContentLength = Integer.parseInt(valStr);
								}
								frame.setHeader(keyStr.trim(),valStr.trim());
							}
						}
					}
				}
				catch (Exception e) {
					// A parse failure is only logged, so the frame is still finished below and
					// written with whatever fields were set.
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.split("", 61 + 10) + e.toString());
				}
				
				// Extracts query parameters from the path set above; this must run after setPath.
				frame.decodeMessage();
				frameParsed = true;
			}
		}
		
		return frameParsed;
	}
}
