/*
 * Splits the bytes read from a client connection into RTMP-style chunks, or into WOWZ framed
 * messages when the client's protocol is 4, and rebuilds each message in an AMFObj kept per chunk
 * id. processNextRequest first joins bytes left over from the previous read with the new buffer
 * and takes back the partial functions saved on the client. It then loops over headers, adding
 * payload bytes to the container for that chunk id. When a container is full, audio, video and
 * data go to the media stream that owns them, and control messages change the chunk size, buffer
 * time or ping state. Command and data messages become RequestFunction objects sent through
 * flushFunction. Unread bytes and unfinished functions are saved on the client for the next call,
 * and killConnection closes the session and drops the client from the vhost when errors occur.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Tolerance for a 24-bit timestamp wrap in a full 12-byte header. The stored low 24 bits must
	 * be at most this, and the new timer at least 0x1000000 minus this. For example, stored low
	 * 100 and new timer 0xFFFFA0 counts as a rollover.
	 */
	public static final long TIMEROLLOVERSLOP=250;
	
	/**
	 * Describes a run of bytes to parse. Parsing starts at index, and myDataLen is the end
	 * position in myData, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte myData[] = null;
		public int myDataLen = 0;
		public int index = 0;
	}
	
	public RequestProcessData()
	{
		super();
	}
	
	/**
	 * Closes the client's IoSession and then removes the client from the vhost by its id. If vhost
	 * or client is null, nothing is closed or removed.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.indexOf(1392 / 253, "")+client.getClientId());
		if (vhost == null || client == null)
			return;
		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			// Errors from close are swallowed so that the client is still removed from the vhost.
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
			}
		}
		
		vhost.removeClient(client.getClientId());
	}
	
	/**
	 * Only a complete, non-partial function is processed. It is wrapped in a one-element list for
	 * processFunctions, removed from the shared list so the final sweep skips it, and the client
	 * is touched. A partial function stays in functions unchanged.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction requestFunction)
	{
		if (!requestFunction.isPartial())
		{
			List flushedFunction = new ArrayList();
			flushedFunction.add(requestFunction);
			RequestProcessFunctions.processFunctions(vhost, client, flushedFunction);
			functions.remove(requestFunction);
			client.touch();
		}
	}

	/**
	 * The new bytes are in the array behind inBuffer, from offset for len bytes. functions
	 * collects the RequestFunction objects built during the call. inBuffer is released in every
	 * case, so the caller must not use it after this returns.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer inBuffer, int offset, int len, List functions)
	{
		// These cache the last stream id and chunk id, so that chunks in a row on the same id skip
		// the container and stream lookups.
		int lastSrc = -1;
		int lastCid = -1;
		int index;
		int chunkStart;
		int receiveChunkSize;
		AMFObj baObj = null;
		
		IMediaStream stream = null;
		
		// Maps each chunk id to the function being built for it during this call.
		Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();
		List<AMFObj> reqAMFObjs = null;

		boolean errKill = false;
		
		try
		{
			// The leftover state is read and then cleared at once, so nothing carries over unless
			// this call saves new leftovers.
			byte leftOverData[] = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			
			client.clearLeftOverData();
			
			ContentChunk myData[];
			
			inBuffer.position(0);
			
			index = offset;
			int myDataLen = len;
			byte b[] = inBuffer.array();
			
			if (leftOverData != null)
			{
				// When the bytes still missing from the saved chunk all arrive in this read, only
				// that prefix is joined to the leftover in a new array, and the rest is parsed in
				// place as a second segment. For example, with leftover 10, missing 6 and len 20,
				// segment 0 holds 16 bytes and segment 1 runs from offset+6 to offset+20.
				if (leftOverMissing > 0 && leftOverMissing <= len)
				{
					int segmentCount = 1;
					if (leftOverMissing < len)
						segmentCount++;
					
					myData = new ContentChunk[segmentCount];
					myData[0] = new ContentChunk();
					myData[0].myDataLen = leftOverData.length+leftOverMissing;
					myData[0].myData = new byte[myData[0].myDataLen];
					System.arraycopy(leftOverData, 0, myData[0].myData, 0, leftOverData.length);
					System.arraycopy(b,(index),myData[0].myData, leftOverData.length, leftOverMissing);
					
					if (segmentCount > 1)
					{
						// point to rest of request data
						myData[1] = new ContentChunk();
						myData[1].myDataLen = offset+len;
						myData[1].myData = b;
						myData[1].index = offset+leftOverMissing;
					}

				}
				else
				{
					// Otherwise all new bytes are added after the leftover in one array. For
					// example, with leftover 10 and len 20, the segment holds 30 bytes.
					myData = new ContentChunk[1];
					myData[0] = new ContentChunk();
					myData[0].myDataLen = leftOverData.length+len;
					myData[0].myData = new byte[myData[0].myDataLen];
					
					System.arraycopy(leftOverData, 0, myData[0].myData, 0, leftOverData.length);
					System.arraycopy(b,(index),myData[0].myData, leftOverData.length, len);
				}
				
			}
			else
			{
				// With no leftover, the buffer's own array is parsed directly from offset to
				// offset+len.
				myData = new ContentChunk[1];
				myData[0] = new ContentChunk();
				myData[0].myDataLen = offset+len;
				myData[0].myData = b;
				myData[0].index = offset;
			}

			// Partial functions saved by an earlier call are put back in the map by chunk id and
			// added to functions. They are then cleared on the client, so this call owns them
			// until the final sweep.
			Map clientPartialFunctions = client.getPartialFunctions();
			Iterator<Integer> iterator = clientPartialFunctions.keySet().iterator();
			while (iterator.hasNext())
			{
				Integer key = (Integer)iterator.next();
				partialFunctions.put(key, (RequestFunction)clientPartialFunctions.get(key));
				functions.add(clientPartialFunctions.get(key));
			}
			client.clearPartialFunctions();

			// The client's containers, indexed by chunk id, which persist across reads.
			reqAMFObjs = client.getReqAMFObjs();
			
			IApplicationInstance vhostApplication = client.getAppInstance();
			MediaStreamMap streams = null;
			if (vhostApplication != null)
				streams = vhostApplication.getStreams();
			
			// This local copy can change on a set-chunk-size message, and is written back to the
			// client when that happens.
			receiveChunkSize = client.getReceiveChunkSize();

			int wowzProtocol = client.getProtocol();
			WOWZSession wowzSession = client.getWowzSession();
			
			// Each segment is parsed on its own, with index, b and myDataLen switched to that
			// segment.
			for(int chunkIdx=0;chunkIdx < myData.length;chunkIdx++)
			{
				index = myData[chunkIdx].index;

				b = myData[chunkIdx].myData;
				myDataLen = myData[chunkIdx].myDataLen;

				// bytes still missing from the packet that is carried over to the next read
				int missingBytes = 0;
				
				while (true)
				{
					// Remembers where this header starts, so an incomplete chunk can rewind here
					// and be saved as leftover, header included.
					chunkStart = index;
					missingBytes = 0;
	
					int headerSize = 0;
					int targetId;
					int extSize = 0;
					int processBytes;
					int type;
					int src;
					
					WOWZHeader wowzHeader = null;
					
					// get the header
					if (wowzProtocol == 4) // WOWZ protocol
					{
						// get the header and chunk ID
						if (leftOverCID >= 0)
						{
							targetId = leftOverCID;
							leftOverCID = -1;
						}
						else
						{
							wowzHeader = wowzSession.parseHeader(b, index, myDataLen-index);
							
							// invalid or not enough data
							if (wowzHeader == null)
								break;
							
							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							
							// At most 512 bytes of the body are passed to handleMessage. If the
							// header plus that many bytes is not in the buffer, parsing stops with
							// index still at the header. For example, size 2000 with 300 bytes
							// after the header breaks out of the loop.
							int msgSize = Math.min(wowzHeader.size, 512); 
							
							if (index+headerSize+msgSize > myDataLen)
								break;
							
							index += headerSize;
							
							WOWZProtocolMsgResponse wowzResponse = wowzSession.handleMessage(wowzHeader, b, index, msgSize);
							if (wowzResponse.action == 2) // close connection
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(43 * 45, "")+wowzResponse.description);
								killConnection(vhost,client);
							}
							
							// process protocol message
							if (wowzHeader.isProtocol)
							{
								wowzResponse = wowzSession.handleProtocolMessage(wowzHeader, b, index, msgSize);
								if (wowzResponse.action == 2) // close connection
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 230 / 45)+wowzResponse.description);
									killConnection(vhost,client);
								}
								index += msgSize;
								continue;
							}
							else
							{
								targetId = wowzHeader.cid;							
							}
						}						
					}
					else
					{
						// The top two bits of the first byte select the header length: 0 gives 12
						// bytes, 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1.
						headerSize = 1;
						switch (b[index] & 0xC0)
						{
							case 0x0:
								headerSize = 12;
								break;
							case 0x40:
								headerSize = 8;
								break;
							case 0x80:
								headerSize = 4;
								break;
							case 0xC0:
								headerSize = 1;
								break;
							default:
								String clientStr = client.getFlashVer();
								if (clientStr == null)
									clientStr = Base64.indexOf(12 + 93, "");
								String peekStr = "";
								if (chunkStart >= 0)
								{
									int peekBytes = 128;
									if (peekBytes > myDataLen-chunkStart)
										peekBytes = myDataLen-chunkStart;
									if (peekBytes > 0)
									{
										peekStr = BufferUtils.encodeHexString(myData[chunkIdx].myData, chunkStart, peekBytes);
									}
								}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(-57 - 15, "")+client.getClientId()+""+clientStr+JSON.split("", 5 * 43)+(b[index] & 0xC0)+JSON.split("", 30 + 123)+peekStr);
								errKill = true;
								killConnection(vhost,client);
								break;
						}
						
						// get the header and chunk ID
						targetId = b[index] & 0x3F;
						if (targetId <= 1) // extended header
						{
							index++;
							extSize += targetId+1;
							
							if (index+extSize > myDataLen)
							{
								index=chunkStart;
								break;
							}
							
							targetId = 64 + BufferUtils.byteArrayToInt(b, index, extSize, true);
							
							index += extSize - 1; // minus 1 so we can use index++ below
						}
					}

					// The container for this chunk id is looked up or created, and the list is
					// padded with nulls so the id is a valid index. For example, id 70 with a list
					// size of 10 adds 61 nulls before the set.
					if (lastCid != targetId)
					{
						if (targetId < reqAMFObjs.size())
							baObj = (AMFObj)reqAMFObjs.get(targetId);
						else
							baObj = null;
						
						if (baObj == null)
						{
							baObj = new AMFObj(targetId, client.getObjectEncoding());
							
							while (reqAMFObjs.size() <= targetId)
								reqAMFObjs.add(null);
							
							reqAMFObjs.set(targetId, baObj);
						}
						lastCid = targetId;
					}

					// A WOWZ header sets the size, type and source, and gives the timecode either
					// as an absolute value or as a delta. A continuation with no header reuses the
					// stored values.
					if (wowzProtocol == 4)
					{
						if (wowzHeader != null)
						{
							baObj.setSize(wowzHeader.size);
							baObj.setType(wowzHeader.type);
							baObj.setSrc(wowzHeader.src);
							if (wowzHeader.isTimecodeAbs)
								baObj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								baObj.incAbsTimecode(wowzHeader.timecode);
						}

						src = baObj.getSrc();
						type = baObj.getType();

						int newBytes = baObj.getSize() - baObj.getByteContainerLevel(); // how many bytes left in the packet
						
						// A negative count means the container holds more than the declared size.
						// Up to 128 bytes from the chunk start are logged as hex, the connection
						// is killed, and zero bytes are taken.
						if (newBytes < 0)
						{
							String clientStr = client.getFlashVer();
							if (clientStr == null)
								clientStr = JSON.split("", 30 - -57);
							String peekStr = "";
							if (chunkStart >= 0)
							{
								int peekBytes = 128;
								if (peekBytes > myDataLen-chunkStart)
									peekBytes = myDataLen-chunkStart;
								if (peekBytes > 0)
								{
									peekStr = BufferUtils.encodeHexString(b, chunkStart, peekBytes);
								}
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 63 * 33)+client.getClientId()+""+clientStr+JSON.split("", 38 - -37)+headerSize+""+baObj.getByteContainerLevel()+""+peekStr);
							errKill = true;
							killConnection(vhost,client);
							newBytes = 0;
						}

						// WOWZ takes the whole rest of the message at once instead of pieces of
						// chunk size. If it runs past the end, only the available bytes are taken
						// and leftOverCID marks the continuation. For example, with 1000 needed
						// and 400 available, 400 are taken.
						processBytes = newBytes;
						if (newBytes > myDataLen-index)
						{
							// take what is available and continue this chunk ID with the next read
							processBytes = myDataLen-index;
							leftOverCID = targetId;
						}
					}
					else
					{
						// check index first, if greater than length then exit
						if (index+headerSize+extSize > myDataLen)
						{
							index=chunkStart;
							break;
						}
						
						// ok header received so increment past the chunk id
						index++;

						long longTimer = -1;
	
						// header is > 1 byte so totalTime is sent
						if (headerSize >= 4)
						{
							longTimer = BufferUtils.byteArrayToInt(b, index, 3, false);
							baObj.setLongTimecode( longTimer == 0xFFFFFF);
							
							// read the next header byte
							index += 3;
						}
						
						// message length and type
						if (headerSize >= 8)
						{
							int totalSize = BufferUtils.byteArrayToInt(b, index, 3, false);
							index += 3;
							baObj.setSize(totalSize);
							
							baObj.setType(b[index] & 0xFF); // read the next header byte
							index++;
						}
						
						// full header
						if (headerSize == 12)
						{
							int streamSrc = BufferUtils.byteArrayToInt(b, index, 4, true);

							baObj.setSrc(streamSrc);
							index += 4;
						}
						
						// The long-timecode flag is cleared only when a message completes, so
						// 1-byte continuation headers also read the 4 extra timestamp bytes while
						// it is set.
						if (baObj.isLongTimecode())
						{
							if (index+4 > myDataLen)
							{
								index=chunkStart;
								break;
							}
							longTimer = BufferUtils.byteArrayToLong(b, index, 4, false);
							index += 4;
						}

						src = baObj.getSrc();
						type = baObj.getType();
					
						// How many bytes should we process this round.
						processBytes = receiveChunkSize;

						// A header of 4 bytes or more starts a new message, so any partly filled
						// container is thrown away.
						if (headerSize >= 4)
							baObj.clearByteContainer();

						int newBytes = baObj.getSize() - baObj.getByteContainerLevel(); // how many bytes left in the packet
					
						if (newBytes < 0)
						{
							String clientStr = client.getFlashVer();
							if (clientStr == null)
								clientStr = Base64.indexOf(47 * 9, "");
							String peekStr = "";
							if (chunkStart >= 0)
							{
								int peekBytes = 128;
								if (peekBytes > myDataLen-chunkStart)
									peekBytes = myDataLen-chunkStart;
								if (peekBytes > 0)
								{
									peekStr = BufferUtils.encodeHexString(b, chunkStart, peekBytes);
								}
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(358 / 61, "")+client.getClientId()+""+clientStr+JSON.split("", 13 + 81)+headerSize+""+baObj.getByteContainerLevel()+""+peekStr);
							errKill = true;
							killConnection(vhost,client);
							newBytes = 0;
						}
					
						if (processBytes > newBytes)
							processBytes = newBytes; // it's a short data packet
					
						// If the chunk payload is incomplete, missingBytes records how many more
						// bytes are needed and index rewinds to chunkStart. For example, with 128
						// needed and 50 available, 78 are missing, and the next read re-parses the
						// header plus the full chunk.
						if (index+processBytes > myDataLen)
						{
							missingBytes = processBytes - (myDataLen-index);
							index = chunkStart;
							break;
						}
						
						// A 1-byte header has no timestamp, so the stored timecode is used. A
						// short timestamp in a 4- or 8-byte header is stored for the 1-byte chunks
						// that follow.
						if (longTimer == -1)
							longTimer = baObj.getTimecode();
						else
						{
							if (headerSize < 12 && !baObj.isLongTimecode()) // pointer to last long timer
								baObj.setTimecode(longTimer);
						}
					
						// The absolute timecode changes only on a message's first chunk. An
						// extended timestamp sets it directly, a 12-byte header gives an absolute
						// value with a rollover check, and other headers add a delta.
						if (baObj.isByteContainerEmpty())
						{
							long chunkTime = baObj.getAbsTimecode();
						
							if (baObj.isLongTimecode())
							{
								baObj.setAbsTimecodeLong(longTimer);
								JSON.split("", 37 + 66);
							}
							else if (headerSize == 12)
							{
								// Splits the current absolute time into the bits above 24 and the
								// low 24 bits. For example, with 0x2000050 and a new timer of
								// 0xFFFFF0, the adjusted time is 0x2000000+0xFFFFF0-0x1000000 =
								// 0x1FFFFF0.
								long chunkTimeHi = baObj.getAbsTimecode();
								long chunkTimeLo = chunkTimeHi & 0xFFFFFF;
								chunkTimeHi = chunkTimeHi & ~0xFFFFFFL;

								if (chunkTimeHi > 0 && chunkTimeLo <= TIMEROLLOVERSLOP && longTimer >= (0x1000000-TIMEROLLOVERSLOP))		// hit timer rollover, adjust the TC
								{
									long adjustedTime = chunkTimeHi+longTimer-0x1000000;
									baObj.setAbsTimecodeLong(adjustedTime);
									JSON.split("", 1424 / 204);

									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.indexOf(80 - 10, "")+chunkTimeHi+Base64.indexOf(47 * 35, "")+chunkTimeLo+Base64.indexOf(41 * 29, "")+longTimer+JSON.split("", 23 - -62)+adjustedTime);	
								}
								else
								{
									baObj.setAbsTimecodeShort(longTimer);
									// If the absolute time was 0 before this chunk, the new timer
									// also becomes the stored timecode.
									if (chunkTime==0)
										baObj.setTimecode(longTimer);
									Base64.indexOf(25 * 7, "");
								}
							}
							else	// increment the TC
							{
								baObj.incAbsTimecode(longTimer);
								JSON.split("", 63 - -32);
							}
						}
					}
					
					List<AMFObjChunk> chunks2 = null;
	
					// Each chunk gets the client's next counter value, which is stamped on the
					// container so the pending check below can tell how old unfinished messages
					// are.
					long reqchunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk lastChunk = null;
					baObj.addChunk(b, index, processBytes);
					baObj.incByteContainerLevel(processBytes);
					
					baObj.setChunkCounter(reqchunkCounter);
					
					boolean processFunction = baObj.isByteContainerFull(); 
					
					// When the message is complete, its chunk list is taken and the container is
					// reset. lastChunk is the first chunk, and its bytes are used to read control
					// payloads.
					if (processFunction)
					{
						chunks2 = baObj.getChunks();
						if (chunks2.size()>0)
							lastChunk = (AMFObjChunk)chunks2.get(0);
						
						baObj.clearByteContainer();
						baObj.setLongTimecode(false);
					}
					
					// check the pending READ packets against the client's limit
					if ((reqchunkCounter % 100) == 0)
					{
						long maxSeq = 0;
						long bufSize = 0;
						long pendingBytes = 0;
						for(AMFObj tmpBaObj : reqAMFObjs)
						{
							if(tmpBaObj == null)
								continue;
							
							long bSize = tmpBaObj.getByteContainerLevel();
							if (bSize <= 0)
								continue;
	
							bufSize += bSize; // current buffer size in bytes
	
							if (tmpBaObj.getChunkCounter() == reqchunkCounter)		// ignore packets that are partially read
								continue;
							
							if (tmpBaObj.getId() <= 63)									// only count extended chunk ids
								continue;
							
							long chunkReqDiff = reqchunkCounter - tmpBaObj.getChunkCounter();
							
							if (chunkReqDiff > maxSeq)
								maxSeq = chunkReqDiff; // oldest pending packet
							
							pendingBytes += bSize;
						}
						
						long maxPendingBytes = client.getMaximumPendingReadBytes();						
						if (maxPendingBytes > 0 && pendingBytes > maxPendingBytes)
						{
							String clientStr = client.getFlashVer();
							if (clientStr == null)
								clientStr = Base64.indexOf(-32 - 8, "");
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(5 + 75, "")+client.getClientId()+""+clientStr+Base64.indexOf(739 / 159, "")+type+JSON.split("", -21 - -33)+baObj.getSize()+Base64.indexOf(790 / 237, "")+pendingBytes+""+maxPendingBytes);
							killConnection(vhost,client);
						}						
					}
					
					if (processFunction)
					{	
						// Media and data with a positive source go to the stream, and the stream
						// is looked up only when the source changes. A stream owned by another
						// client is dropped.
						if (	(
									   type==8	/* audio packet */
									|| type==9	/* video packet */
									|| type==18	/* data packet */
									|| type==15	/* data packet */
									)	&& src > 0)
						{
							if (src != lastSrc)
								stream = streams.getStream(client, src);
							
							if (stream != null)
							{
								IClient streamClient = stream.getClient();
								if (streamClient != null && streamClient.getClientId() != client.getClientId())
								{
									stream = null;							// we are trying to broadcast on a stream that does not belong to us.
								}
							}
							
							if (stream != null)
							{
								lastSrc = src; // cache the last stream lookup
								int size = baObj.getSize();
								
								// The stream gets the size, timecode and header size, is told a
								// packet starts, and is then given each stored chunk in order.
								if (type == 8)
								{
									stream.setAudioSize(size);
									stream.setAudioTC(baObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
						
									for (int i=0;i<chunks2.size();i++)
									{
										AMFObjChunk chunk = chunks2.get(i);
		
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);										
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(size);
									stream.setVideoTC(baObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
						
									for (int i=0;i<chunks2.size();i++)
									{
										AMFObjChunk chunk = chunks2.get(i);
										
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);										
									}										
								}
								else if (type==18	/* data packet */
										||	type==15	/* data packet */)
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(baObj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();

									for (int i=0;i<chunks2.size();i++)
									{
										AMFObjChunk chunk = chunks2.get(i);
		
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);										
									}
								}
								
								// The byte count is the payload plus the header plus one byte per
								// chunk boundary. For example, size 300, header 12 and chunk size
								// 128 give 300+12+2 = 314.
								int byteCount = (size + headerSize + size / receiveChunkSize); 
								
								client.incrementMediaInBytes(byteCount);
								stream.incrementMediaInBytes(byteCount);
							}
							else
							{
								lastSrc = -1;
							}
						}

						if (type != 8 && type != 9)
						{
							// The integer at the start of the first chunk becomes the new receive
							// chunk size. A value that is not positive keeps the current size, and
							// the result is written back to the client either way.
							if (type == 1) // set chunk size
							{
								if (lastChunk != null)
								{
									int newChunkSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3) // window acknowledgement
							{
								int tempSize = 0;
								if (lastChunk != null)
									tempSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
							}
							else if (type == 4) // control message
							{
								int typeHi = 0;
								int tempSize   = 0;
								if (lastChunk != null)
									typeHi = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset, 2);
								
								if (typeHi == 3)
								{
									int streamId   = 0;
									int bufferSize = 0;
									
									if (lastChunk != null)
									{
										streamId   = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset+2, 4);
										bufferSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset+6, 4);
									}
									
									// For stream 0 the value sets the client's buffer time. Any
									// other stream gets a type-20 command built from a string,
									// 0.0, an empty item and the buffer size, which is flushed at
									// once.
									if (streamId == 0)
									{
										client.setBufferTime(bufferSize);
									}
									else
									{
										AMFDataList dList = new AMFDataList();
										dList.add(new AMFDataItem(Base64.indexOf(46 + 111, "")));
										dList.add(new AMFDataItem(0.0));
										dList.add(new AMFDataItem());
										dList.add(new AMFDataItem((double)bufferSize));
										byte rData[] = dList.serialize();
										RequestFunction reqFunc = new RequestFunction();
										reqFunc.setSize(rData.length);
										reqFunc.setSrc(streamId);
										reqFunc.setType(20);
										reqFunc.setTimecode(baObj.getAbsTimecode());
										reqFunc.setWmsNumber(targetId);
										reqFunc.addData(rData, 0, rData.length);
										functions.add(reqFunc);									
										flushFunction(vhost, client, functions,reqFunc);
									}
								}
								else if (typeHi == 6)
								{
									if (lastChunk != null)
									{
										int pingRequest = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset+2, 4);
									}
									
									byte pongData[] = new byte[]{};
									
									ResponseFunction respFunc = new ResponseFunction(client);
									
									respFunc.addBytes(pongData);
									
									client.getRespFunctions().add(respFunc);
								}
								else if (typeHi == 7)
								{
									tempSize   = 0;
									if (lastChunk != null)
										tempSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset+2, 4);
									
									client.handlePingResult(tempSize, true);
								}
							}
							else if (		type == 20
												||	type == 17
												||	type == 18	/* data packet */
												||	type == 15	/* data packet */
												||	type == 19
												||	type == 16
												)				
							{
								RequestFunction reqFunc = null;
								Integer targetKey = new Integer(targetId);
								
								reqFunc = (RequestFunction)partialFunctions.get(targetKey);
								// A size of 0 or less logs the first chunk as hex and kills the
								// connection, but handling of this message goes on.
								if (baObj.getSize()<=0)
								{
									String clientStr = client.getFlashVer();
									if (clientStr == null)
										clientStr = JSON.split("", 19 * 15);
									String peekStr = "";
									
									if (chunkStart >= 0 && lastChunk != null)
									{
										peekStr = BufferUtils.encodeHexString(lastChunk.buffer, lastChunk.offset, lastChunk.len);
									}
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 9 * 7)+client.getClientId()+""+clientStr+Base64.indexOf(92 - 88, "")+type+JSON.split("", 813 / 183)+baObj.getSize()+""+peekStr);
									errKill = true;
									killConnection(vhost,client);
								}

								boolean createFunction = (reqFunc == null);
								if (!createFunction)
									createFunction = true; // a complete message always starts a new function

								// The new function copies the source, type, timecode, chunk id and
								// header size. It is added to functions only when its size is
								// positive.
								if (createFunction)
								{
									reqFunc = new RequestFunction();
									reqFunc.setSize(baObj.getSize());
									
									reqFunc.setSrc(baObj.getSrc());
									reqFunc.setType(type);
									reqFunc.setTimecode(baObj.getAbsTimecode());
									reqFunc.setWmsNumber(targetId);
									reqFunc.setHeaderSize(headerSize);
									partialFunctions.put(targetKey, reqFunc);
									if (baObj.getSize()>0)
										functions.add(reqFunc);
								}	
										
								// The payload of all chunks is copied into the function. It is
								// then dropped from partialFunctions because the message is
								// complete, and flushed; flushFunction processes it only if it is
								// no longer partial.
								if (reqFunc != null)
								{
									for (int i=0;i<chunks2.size();i++)
									{
										AMFObjChunk chunk = (AMFObjChunk)chunks2.get(i);
										
										reqFunc.addData(chunk.buffer, chunk.offset, chunk.len);
									}
									
									if (processFunction)
										partialFunctions.remove(targetKey);
									
									flushFunction(vhost, client, functions,reqFunc);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 1352 / 239));
									errKill = true;
								}
							}
						}
					}
					
					// Moves past the payload, and stops this segment once its end is reached.
					index += processBytes;
					if (index >= myDataLen)
						break;
				}
				
				// Bytes from index onward are saved on the client, which after a rewind includes
				// the incomplete chunk's header, together with missingBytes and leftOverCID. If no
				// bytes remain but a WOWZ continuation is pending, only the chunk id is saved.
				if (index < myDataLen)
				{
					client.setLeftOverData(myData[chunkIdx].myData, index, myDataLen - index, missingBytes, leftOverCID);
				}
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}
			
			// move incomplete functions back to the client
			Iterator funcIterator = functions.iterator();
			while(funcIterator.hasNext())
			{
				RequestFunction function = (RequestFunction)funcIterator.next();
				if (function.isPartial())
				{
					client.addPartialFunction(new Integer(function.getWmsNumber()), function);
					funcIterator.remove();
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(49 * 9, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			inBuffer.release();
		}
	}
}
