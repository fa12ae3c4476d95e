/*
 * Walks a buffer in HTTP chunked form, where each chunk is a hex size line ending in CR LF, then
 * that many data bytes and a CR LF, and a zero size ends the message. processBytes is called again
 * as data arrives. skipBytes carries across calls the count of data bytes still to pass over, and
 * the return code says whether the message ended, more input is needed or a size line was bad.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Persists between calls; processBytes restores its entry value when returning NEEDDATA, so
	 * the caller must retry from the same position once more bytes arrive.
	 */
	public int skipBytes = 0;

	public RtmpChunkedInfo() 
	{
	}
	
	public int processBytes(ByteBuffer buf, int pos)
	{
		int ret = PROCESS_MSG_CONTINUE;
		int message_length = buf.limit();
		boolean eolFound = false;
		int skipBytesRestore = skipBytes;
		
		while(pos < message_length)
		{
			if (skipBytes > 0)
			{
				// Example: skipBytes 10 with 4 bytes left moves pos by 4, leaves 6 to skip and
				// ends this call's loop.
				int skipCount = skipBytes;
				if (skipCount > message_length-pos)
					skipCount = message_length-pos;
				skipBytes -= skipCount;
				pos += skipCount;
			}

			if (pos >= message_length)
				break;
			
			if (skipBytes > 0)
				continue;
			
			eolFound = false;
			for(int p = pos; p < message_length; p++)
			{
				byte b1 = (byte) buf.get(p + 0);
				if (p+1 < message_length && b1 == 0x0d && (byte) buf.get(p + 1) == 0x0a)
				{
					if (p > pos)
					{
						byte[] chunkSizeBytes = new byte[p-pos];
						for (int i=0; i<chunkSizeBytes.length; i++)
							chunkSizeBytes[i] = (byte) buf.get(pos+i);
						String chunkSizeStr = "";
						int chunkSize = -1;
						try
						{
							chunkSizeStr = new String(chunkSizeBytes);
							
							int pIdx = chunkSizeStr.indexOf("");
							if (pIdx > 0)
								chunkSizeStr = chunkSizeStr.substring(0, pIdx);
							
							// The size line is parsed as hex, so "1a" gives 26.
							chunkSize = Integer.parseInt(chunkSizeStr, 16);
						}
						catch (Exception e) {
							// A size line that does not parse marks the message bad and stops.
							ret = PROCESS_MSG_PROBLEM; // decode the error
							pos = p+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.split("",-14 - 33)+chunkSizeStr);
							break;
						}
						
						// last chunk
						if (chunkSize == 0)
						{
							// read to the next crlf
							p++;
							// The last chunk counts as complete only once a further CR LF arrives.
							// Example: "0\r\n\r\n" at pos 0 finds it at index 3, giving pos 5 and
							// COMPLETE; without it the call returns NEEDDATA.
							while(p < message_length-1)
							{
								b1 = (byte) buf.get(p + 0);
								if (p+1 < message_length && b1 == 0x0d && (byte) buf.get(p + 1) == 0x0a)
								{
									eolFound = true;
									pos = p+2;
									ret = PROCESS_MSG_COMPLETE;
									break;
								}
								else
								p++;
							}
							continue;
						}
						else if (chunkSize < 0)
						{
							// parseInt accepts a sign, so "-1" gives a negative size and is
							// treated as bad.
							pos = p+2;
							ret = PROCESS_MSG_PROBLEM; // decode the error
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.indexOf(58 - -36, "")+chunkSizeStr);
							break;
						}
						// Data plus its trailing CR LF: size 26 sets skipBytes to 28.
						skipBytes = chunkSize+2;
						eolFound = true;
						pos = p+2;
						break;
					}
					else
					{
						// An empty size line (CR LF right at pos) is also a decode problem.
						pos = p+2;
						ret = PROCESS_MSG_PROBLEM; // decode the error
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.split("",101 + 47));
						break;
					}
				}
			}
			
			// no line end found: wait for more data
			if (!eolFound && ret != PROCESS_MSG_PROBLEM)
			{
				// With no CR LF found the size line may be incomplete, so the call waits for more
				// data.
				ret = PROCESS_MSG_NEEDDATA;
				break;
			}
			
			if (ret == PROCESS_MSG_COMPLETE || ret == PROCESS_MSG_PROBLEM)
				break;
			
			if (pos >= message_length)
				break;
		}
		
		// Undoes skip counts consumed in this call so a retry from the same position counts them
		// again.
		if (ret == PROCESS_MSG_NEEDDATA)
			skipBytes = skipBytesRestore;

		return ret;
	}
}
