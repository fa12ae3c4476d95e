/*
 * Parses incoming bytes of a connection into per-channel messages and dispatches each completed
 * one. processNextRequest joins bytes saved from the previous call with the new buffer, then loops
 * over chunk headers: for protocol 4 it asks the connection's WOWZSession to parse them, otherwise
 * it reads the header fields itself. Each channel id keeps an AMFObj in the connection's list,
 * which collects chunk bytes until the declared message size is reached. Complete audio, video and
 * data messages feed a media stream, control messages update state or queue replies, and function
 * messages go to NetConnectionProcessFunctions. Unread bytes, the channel to resume and unfinished
 * functions are stored back on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id and closes the connection; a failure in close() is only logged, so
	 * callers inside the parse loop never see it.
	 */
	private static void closeConnection(INetConnection inetconnection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.split("", 127 + 54) + inetconnection.getClientId());
		if (inetconnection != null)
		{
			try
			{
				inetconnection.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 428 / 121) + e.toString());
			}
		}
	}
	
	/**
	 * Consumes the last size bytes before data's limit, after any bytes left over from the
	 * previous call. currentFuncs is both input and output: carried-over partial functions are
	 * added to it, and at the end every function in it that reports isPartial() is moved back onto
	 * the connection. All exceptions are logged and swallowed, and data is released in the finally
	 * block, so the caller must not use data afterwards.
	 */
	public static void processNextRequest(INetConnection inetconnection, ByteBuffer data, int bufferSize, int size, List currentFuncs)
	{
		try
		{
			byte[] bufferCurrent = null;
			byte[] bufferLeftOver = null;
			
			// Test to see if a previous buffer was unable to fit all of the data
			// into the byte leftOverChunk buffer.  If so we'll need to allocate
			// one that is large enough to hold all of the data from the new buffer
			// and any previous elements we set aside in the previous buffer.
			int offset = 0;
			int leftOverCID = -1;
			// The leftover bytes and channel are read and then cleared at once; they are set again
			// at the end only if this call again stops before a message is complete.
			bufferLeftOver = inetconnection.getLeftOverData();
			leftOverCID = inetconnection.getLeftOverCID();
			inetconnection.clearLeftOverData();
			
			int nSize = size;
			if (bufferLeftOver != null)
			{
				// Leftover bytes go first in a fresh array. Example: 10 leftover bytes and size 50
				// give nSize 60, with the new bytes copied to positions 10 to 59.
				nSize = size + bufferLeftOver.length;
				bufferCurrent = new byte[nSize];
				System.arraycopy(bufferLeftOver, 0, bufferCurrent, 0, bufferLeftOver.length);
				
				data.position(data.limit() - size);
				data.get(bufferCurrent, bufferLeftOver.length, size);
			}
			else
			{
				try
				{
					// When the buffer exposes a backing array it is parsed in place: offset starts
					// at limit minus size and nSize becomes limit, so nSize is always an end index
					// into bufferCurrent, not a length. If array() throws, the bytes are copied
					// into a new array starting at zero.
					bufferCurrent = data.array();
					offset = data.limit() - size;
					nSize += offset;
				}
				catch (Exception e)
				{
					bufferCurrent = null;
				}
				
				if (bufferCurrent == null)
				{
					bufferCurrent = new byte[size];
					data.position(data.limit() - size);
					data.get(bufferCurrent);
				}
			}
			
			int availableSize = nSize - offset;
			
			Map partialFuncsParsed = new HashMap();
			
			// Put all the partialFuncs we have into the partialFuncsParsed list
			// and put them in the currentFuncs list so far we haven't found
			// anything else so the currentFuncs will be set with the ones we 
			// have going before.
			Map partialFuncs = inetconnection.getPartialFunctions();
			// Functions left partial by the previous call are registered again by channel id so
			// later chunks on that channel can find them, and are also put back in currentFuncs.
			Iterator<Integer> iterator = partialFuncs.keySet().iterator();
			while (iterator.hasNext())
			{
				Integer key = (Integer) iterator.next();
				RequestFunction sf = (RequestFunction) partialFuncs.get(key);
				partialFuncsParsed.put(key, sf);
				currentFuncs.add(sf);
			}
			
			inetconnection.clearPartialFunctions();
			
			int index = 0;
			
			// reqAMFObjs is indexed by channel id and persists across calls, which is how a
			// message split over several calls keeps its collected chunks, size, type and
			// timecode.
			List reqAMFObjs = inetconnection.getReqAMFObjs();
			
			AMFObj reqobj = null;
			
			MediaStreamMap streams = inetconnection.getStreams();
			
			int receiveChunkSize = inetconnection.getReceiveChunkSize();
			
			// lastStream/lastSrc and lastCid hold the previous lookup, so consecutive chunks for
			// the same stream or channel skip the map and list lookups.
			IMediaStream lastStream = null;
			int lastSrc = -1;
			
			int lastCid = -1;
			int lastType = -1;
			
			boolean connectionIsClosed = false;
			
			int protocol = inetconnection.getProtocol();
			WOWZSession ws = inetconnection.getWowzSession();
			while (true)
			{
				// index marks where this chunk's header begins; the non-session path resets offset
				// to it whenever the header or body is not fully present, so the whole chunk is
				// read again on the next call.
				index = offset;
				
				int cid = 0;
				int cidret = 0;
				
				int cti = 1;
				int hs = 0;
				long tc = -1;
				int bodySize = -1;
				int bodyType = -1;
				int chunkSize = 0;
				
				int src = -1;
				int cidTmp = -1;
				
				if (protocol == 4)
				{
					WOWZProtocolMsgResponse response = null;
					WOWZHeader header = null;
					
					// A leftOverCID means the previous call ran out of bytes inside a message body
					// for that channel, so this buffer starts with raw body bytes and no header is
					// parsed.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						header = ws.parseHeader(bufferCurrent, offset, (nSize - offset));
						// A null header, or one whose header plus up to 512 body bytes does not
						// fit, means more data is needed; the loop stops with offset still at the
						// header start.
						if (header == null)
							break;
						
						int headerSize = ws.getHeaderSize(header.flags);
						if ((offset + headerSize + Math.min(header.size, 512)) > nSize)
							break;
						offset += headerSize; // end parsing the header
						
						response = ws.handleMessage(header, bufferCurrent, offset, Math.min(header.size, 512));
						
						if (response.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.split("", 32 - -20) + response.description);
							closeConnection(inetconnection);
						}
						
						// Protocol messages are handled entirely by the session; the loop advances
						// past them itself and uses continue, which skips the shared offset update
						// at the end of the loop.
						if (header.isProtocol)
						{
							if (ws.handleProtocolMessage(header, bufferCurrent, offset, Math.min(header.size, 512)).action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.split("", 1406 / 201) + response.description);
								closeConnection(inetconnection);
							}
							
							offset = offset + Math.min(header.size, 512);
							continue;
						}
						cid = header.cid;
					}
					
					if (lastCid != cid)
					{
						reqobj = (cid < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (reqobj == null)
						{
							reqobj = new AMFObj(cid, inetconnection.getObjectEncoding());
							// The list is padded with nulls up to cid so set(cid) is in range;
							// example: size 3 and cid 5 adds three nulls.
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, reqobj);
						}
						lastCid = cid;
					}
					
					// A new header resets the object's size, type, source and timecode and empties
					// its byte container; a resumed body keeps them.
					if (header != null)
					{
						reqobj.setSize(header.size);
						reqobj.setType(header.type);
						reqobj.setSrc(header.src);
						
						if (header.isTimecodeAbs)
							reqobj.setAbsTimecodeLong(header.timecode);
						else
							reqobj.incAbsTimecode(header.timecode);
						
						reqobj.clearByteContainer();
					}
					
					bodyType = reqobj.getType();
					src = reqobj.getSrc();
					
					// chunkSize is the part of the message not yet collected; a negative value
					// means the container holds more than the declared size, and the connection is
					// closed.
					chunkSize = reqobj.getSize() - reqobj.getByteContainerLevel();
					if (chunkSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.indexOf(106 + 107, "") + chunkSize);
						if (!connectionIsClosed)
						{
							closeConnection(inetconnection);
							connectionIsClosed = true;
							chunkSize = 0;
							break;
						}
						chunkSize = 0;
					}
					
					// If the rest of the message is not in this buffer, everything available is
					// taken and the channel is remembered in leftOverCID, so the next call resumes
					// the body without a header.
					if (chunkSize > nSize - offset)
					{
						chunkSize = nSize - offset;
						leftOverCID = cid;
					}
				}
				else
				{
					// The top two bits of the first byte pick the header length: 0x00 gives 12,
					// 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1 byte, all counted from that
					// first byte.
					switch (bufferCurrent[offset] & 0xC0)
					{
						case 0x00:
							hs = 12;
							break;
						case 0x40:
							hs = 8;
							break;
						case 0x80:
							hs = 4;
							break;
						case 0xC0:
							hs = 1;
							break;
						default:
							String hexString = Integer.toHexString(0xFF & bufferCurrent[offset]);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.indexOf(22 + 112, "") + hexString + JSON.split("", 25 * 53) + offset);
							if (!connectionIsClosed)
							{
								closeConnection(inetconnection);
								connectionIsClosed = true;
							}
							break;
					}
					cti = 0;
					
					// The low six bits are the channel id; values 0 and 1 mean one or two further
					// id bytes follow, and the id is 64 plus their value. Example: first byte 0x43
					// gives hs 8 and cid 3.
					cid = (bufferCurrent[offset] & 0x3f);
					if (cid <= 1)
					{
						offset += 1;
						cti += cid + 1;
						if (offset + cti > nSize)
						{
							// wait for more data
							offset = index;
							break;
						}
						cid = 64 + BufferUtils.byteArrayToInt(bufferCurrent, offset, cti, true);
						// Leaves offset on the last id byte, so the shared offset += 1 below steps
						// past it, just as it steps past the first byte when cti is 0.
						offset += cti - 1;
					}
					
					if (lastCid != cid)
					{
						reqobj = (cid < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (reqobj == null)
						{
							reqobj = new AMFObj(cid, inetconnection.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, reqobj);
						}
						lastCid = cid;
					}
					
					// If the header bytes do not fit before nSize, offset goes back to index and
					// the loop stops to wait for more data.
					if (offset + hs + cti > nSize)
					{
						// wait for more data
						offset = index;
						break;
					}
					
					offset += 1;
					
					tc = -1;
					// Headers of 4 bytes or more carry a 3-byte timecode; the all-ones value
					// 16777215 marks that a 4-byte extended timecode follows the header.
					if (hs >= 4)
					{
						tc = BufferUtils.byteArrayToInt(bufferCurrent, offset, 3, false);
						reqobj.setLongTimecode(tc == 16777215);
						offset += 3;
					}
					
					// Headers of 8 bytes or more also carry a 3-byte body size and a 1-byte type,
					// and only 12-byte headers carry the 4-byte source id; shorter headers reuse
					// the values already stored on the channel's object.
					if (hs >= 8)
					{
						bodySize = BufferUtils.byteArrayToInt(bufferCurrent, offset, 3, false);
						offset += 3;
						reqobj.setSize(bodySize);
						
						reqobj.setType(0xFF & bufferCurrent[offset]);
						offset += 1;
					}
					bodyType = reqobj.getType();
					if (hs == 12)
					{
						reqobj.setSrc(BufferUtils.byteArrayToInt(bufferCurrent, offset, 4, true));
						offset += 4;
					}
					src = reqobj.getSrc();
					
					// read the extended timecode
					if (reqobj.isLongTimecode())
					{
						// The long-timecode flag persists on the object until the message
						// completes, so continuation chunks with a 1-byte header also expect the 4
						// extended bytes.
						if (offset + 4 > nSize)
						{
							// wait for more data
							offset = index;
							break;
						}
						
						tc = BufferUtils.byteArrayToLong(bufferCurrent, offset, 4, false);
						reqobj.setTimecode(tc);
						offset += 4;
					}
					
					chunkSize = receiveChunkSize;
					// A header with a timecode starts a new message on the channel, so its
					// container is emptied; 1-byte headers keep filling the current one.
					if (hs >= 4)
						reqobj.clearByteContainer();
					
					// chunkSize is what remains of the message, capped at the receive chunk size.
					// Example: size 300 with chunk size 128 gives 128, 128 and then 44 bytes
					// across three chunks.
					chunkSize = reqobj.getSize() - reqobj.getByteContainerLevel();
					if (chunkSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.split("", 49 + 41) + chunkSize);
						if (!connectionIsClosed)
						{
							closeConnection(inetconnection);
							connectionIsClosed = true;
							chunkSize = 0;
							break;
						}
						chunkSize = 0;
					}
					
					if (chunkSize > receiveChunkSize)
						chunkSize = receiveChunkSize;
					
					// The whole chunk body must be in the buffer; otherwise the chunk is read
					// again from its header on the next call.
					if (offset + chunkSize > nSize)
					{
						// wait for more data
						offset = index;
						break;
					}
					
					// Check to see if the element was not a new one
					// but only an addition to the previous one.
					if (tc == -1)
						tc = reqobj.getTimecode();
					else if (hs < 12 && !reqobj.isLongTimecode())
						reqobj.setTimecode(tc);
					
					// Correct the abs timecode
					if (reqobj.isByteContainerEmpty())
					{
						// Only the first chunk of a message updates the absolute timecode: an
						// extended timecode sets it directly, a 12-byte header sets it as
						// absolute, and other headers add tc as a delta.
						long ltemp = reqobj.getAbsTimecode();
						String debugStr = "";
						if (reqobj.isLongTimecode())
						{
							reqobj.setAbsTimecodeLong(tc);
							debugStr = Base64.indexOf(239 / 37, "");
						}
						else if (hs == 12)
						{
							// Correct possible wrap around
							long ltprev = reqobj.getAbsTimecode();
							// If the stored absolute time sits just past a 24-bit boundary (low 24
							// bits at most 250) and the new value is near the top of the 24-bit
							// range, the new value is placed in the previous block. Example:
							// stored 0x1000010 and tc 0xFFFFF0 give base 0x1000000 and newtc
							// 0xFFFFF0.
							long ltprevbase = (ltprev & ~0xFFFFFFL);
							long ltprev2 = (ltprev & 0xFFFFFFL);
							if ((ltprevbase > 0) && (ltprev2 <= 250) && (tc >= 0x00FFFF06L))
							{
								long newtc = ltprevbase - 0x1000000L + tc;
								reqobj.setAbsTimecodeLong(newtc);
								debugStr = Base64.indexOf(23 * 23, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(
										JSON.split("", 55 * 61) + Long.toString(ltprevbase) + Base64.indexOf(14 - -18, "") + Long.toString(ltprev2) + Base64.indexOf(-52 - -39, "") + Long.toString(tc)
												+ Base64.indexOf(37 * 17, "") + Long.toString(newtc));
							}
							else
							{
								// ltemp of 0 means no absolute timecode was stored yet, so the
								// relative timecode is seeded as well.
								reqobj.setAbsTimecodeShort(tc);
								if (ltemp == 0)
									reqobj.setTimecode(tc);
								debugStr = Base64.indexOf(31 + 79, "");
							}
						}
						else
						{
							reqobj.incAbsTimecode(tc);
							debugStr = JSON.split("", 738 / 155);
						}
					}
				}
				
				AMFObjChunk amfobjChunk = null;
				List chunksForObj = null;
				
				// Add bytes to chunk
				reqobj.addChunk(bufferCurrent, offset, chunkSize);
				// Once the counted bytes reach the declared size the container is full; its chunk
				// list is taken for dispatch, and the container and long-timecode flag are reset
				// for the next message.
				reqobj.incByteContainerLevel(chunkSize);
				
				// Test to see if we have more date to collect for this
				// object than what we actually buffered in one chunk.
				boolean containerFull = reqobj.isByteContainerFull();
				if (containerFull)
				{
					chunksForObj = reqobj.getChunks();
					if (chunksForObj.size() > 0)
						amfobjChunk = (AMFObjChunk) chunksForObj.get(0);
					
					reqobj.clearByteContainer();
					reqobj.setLongTimecode(false);
				}
				
				if (containerFull)
				{
					// Video (9), audio (8) and data (18, 15) messages with a positive source id
					// feed a media stream; the connection's target stream takes priority over a
					// lookup by source id.
					if ((bodyType == 9 || bodyType == 8 || bodyType == 18 || bodyType == 15)
							&& src > 0)
					{
						if (src != lastSrc)
						{
							// use input stream from NetConnection.getTargetStream()
							// else assign input stream
							lastStream = ((NetConnection) inetconnection).getTargetStream();
							if (lastStream == null)
								lastStream = streams.getStream(inetconnection, src);
						}
						
						if (lastStream != null)
						{
							lastSrc = src;
							
							int objSize = reqobj.getSize();
							
							if (bodyType == 9)
							{
								lastStream.setVideoSize(objSize);
								lastStream.setVideoTC(reqobj.getAbsTimecode());
								lastStream.startVideoPacket();
								
								Iterator<AMFObjChunk> chunksIt = chunksForObj.iterator();
								while (chunksIt.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) chunksIt.next();
									lastStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) inetconnection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (bodyType == 8)
							{
								lastStream.setAudioSize(objSize);
								lastStream.setAudioTC(reqobj.getAbsTimecode());
								lastStream.startAudioPacket();
								
								Iterator<AMFObjChunk> chunksIt = chunksForObj.iterator();
								while (chunksIt.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) chunksIt.next();
									lastStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) inetconnection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (bodyType == 18 || bodyType == 15)
							{
								// Types 18 and 15 are also handled below as function messages, so
								// they both feed the stream and are dispatched as functions.
								lastStream.setDataType(bodyType);
								lastStream.setDataSize(objSize);
								lastStream.setDataTC(reqobj.getAbsTimecode());
								lastStream.startDataPacket();
								
								Iterator<AMFObjChunk> chunksIt = chunksForObj.iterator();
								while (chunksIt.hasNext())
								{
									AMFObjChunk chunk = (AMFObjChunk) chunksIt.next();
									lastStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection) inetconnection).incrementMediaInBytes(chunk.len);
								}
							}
						}
						else
						{
							// With no stream found, lastSrc is reset so the next message repeats
							// the lookup.
							lastSrc = -1;
						}
					}
					
					if (bodyType == 9 || bodyType == 8)
					{
					}
					else if (bodyType == 1)
					{
						if (amfobjChunk != null)
							receiveChunkSize = BufferUtils.byteArrayToInt(amfobjChunk.buffer, amfobjChunk.offset);
						inetconnection.setReceiveChunkSize(receiveChunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.indexOf(116 + 57, "") + receiveChunkSize);
					}
					else if (bodyType == 3)
					{
						int tm2 = 0;
						if (amfobjChunk != null)
							tm2 = BufferUtils.byteArrayToInt(amfobjChunk.buffer, amfobjChunk.offset);
					}
					else if (bodyType == 4)
					{
						int pos = 0;
						int subtype = 0;
						if (amfobjChunk != null)
						{
							pos = amfobjChunk.offset;
							// Type 4 bodies start with a 2-byte subtype followed by 4-byte values.
							subtype = BufferUtils.byteArrayToInt(amfobjChunk.buffer, pos, 2); // message type
						}
						
						if (subtype == 3)
						{
							int objSubType = 0;
							int objSubSubType = 0;
							if (amfobjChunk != null)
							{
								objSubType = BufferUtils.byteArrayToInt(amfobjChunk.buffer, pos + 2, 4);
								objSubSubType = BufferUtils.byteArrayToInt(amfobjChunk.buffer, pos + 6, 4);
							}
							
							// Subtype 3 becomes a built-up type-20 function: an AMF list of a
							// fixed name, 0.0, an empty item and the second value, with the first
							// value as source id, dispatched straight away.
							AMFDataList amfList = new AMFDataList();
							amfList.add(new AMFDataItem(JSON.split("", 49 * 57)));
							amfList.add(new AMFDataItem(0.0));
							amfList.add(new AMFDataItem());
							amfList.add(new AMFDataItem((double) objSubSubType));
							byte[] outputStreamBytes = amfList.serialize();
							
							RequestFunction ug = new RequestFunction();
							ug.setSize(outputStreamBytes.length);
							ug.setSrc(objSubType);
							ug.setType(20);
							ug.setTimecode(reqobj.getAbsTimecode());
							ug.setWmsNumber(cid);
							ug.addData(outputStreamBytes, 0, outputStreamBytes.length);
							
							List rfuncs = new ArrayList();
							rfuncs.add(ug);
							
							NetConnectionProcessFunctions.processFunctions(inetconnection, rfuncs);
						}
						else if (subtype == 6)
						{
							int objSubSubType = 0;
							if (amfobjChunk != null)
								objSubSubType = BufferUtils.byteArrayToInt(amfobjChunk.buffer, pos + 2, 4);
							
							// Subtype 6 queues a reply built by encodeUserControl with code 7 and
							// the same value.
							byte[] data2 = ResponseFunction.encodeUserControl(7, objSubSubType);
							ResponseFunction rgen = new ResponseFunction(inetconnection);
							rgen.addBytes(data2);
							inetconnection.getRespFunctions().add(rgen);
						}
						else if (subtype == 7) // TYPE_PINGRESULT
						{
							int objSubSubType = 0;
							if (amfobjChunk != null)
								objSubSubType = BufferUtils.byteArrayToInt(amfobjChunk.buffer, pos + 2, 4);
							
							inetconnection.handlePingResult(objSubSubType, true);
						}
					}
					else if (bodyType == 20 || bodyType == 17 || bodyType == 18
							|| bodyType == 15 || bodyType == 19 || bodyType == 16)
					{
						cidTmp = cid;
						// Function messages (20, 17, 18, 15, 19, 16) become a RequestFunction
						// carrying the object's size, source, type, absolute timecode and channel
						// id; a size of zero or less closes the connection.
						RequestFunction rfunc = (RequestFunction) partialFuncsParsed.get(new Integer(cidTmp));
						
						if (reqobj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class)
									.error(JSON.split("", 5 * 29) + bodyType + Base64.indexOf(-62 - -13, "") + reqobj.getSize());
							
							if (!connectionIsClosed)
							{
								closeConnection(inetconnection);
								connectionIsClosed = true;
								break;
							}
						}
						
						boolean partial = rfunc == null;
						if (!partial)
							partial = true;
						
						if (partial)
						{
							rfunc = new RequestFunction();
							rfunc.setSize(reqobj.getSize());
							rfunc.setSrc(reqobj.getSrc());
							rfunc.setType(bodyType);
							rfunc.setTimecode(reqobj.getAbsTimecode());
							rfunc.setWmsNumber(cidTmp);
							partialFuncsParsed.put(new Integer(cidTmp), rfunc);
							
							// place this in the request data to be returned,
							// but only if the size is greater than zero
							if (reqobj.getSize() > 0)
							{
								currentFuncs.add(rfunc);
							}
						}
						if (rfunc != null)
						{
							Iterator<AMFObjChunk> chunksIt = chunksForObj.iterator();
							while (chunksIt.hasNext())
							{
								AMFObjChunk chunk = (AMFObjChunk) chunksIt.next();
								rfunc.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							if (containerFull)
							{
								// The message is complete, so the function is dispatched at once
								// and removed from currentFuncs and the per-channel map, and is
								// not handed back to the caller.
								List rfuncs = new ArrayList();
								rfuncs.add(rfunc);
								NetConnectionProcessFunctions.processFunctions(inetconnection, rfuncs);
								
								currentFuncs.remove(rfunc);
								partialFuncsParsed.remove(new Integer(cidTmp));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.indexOf(440 / 63, ""));
						}
					}
				}
				
				// Moves past this chunk's body; the loop ends once the buffer is used up.
				offset = offset + chunkSize;
				if (offset >= nSize)
					break;
			}
			
			// Unread bytes from offset to nSize are saved with leftOverCID; if all bytes were used
			// but a body is still open, only the channel is saved.
			if (offset < nSize)
				inetconnection.setLeftOverData(bufferCurrent, offset, (nSize - offset), leftOverCID);
			else if (leftOverCID >= 0)
				inetconnection.setLeftOverData(null, 0, 0, leftOverCID);
			
			// Any function in currentFuncs that still reports partial is moved onto the
			// connection, keyed by its channel id, for the next call to pick up.
			Iterator<RequestFunction> itPartial = currentFuncs.iterator();
			while (itPartial.hasNext())
			{
				RequestFunction sf = (RequestFunction) itPartial.next();
				if (sf.isPartial())
				{
					inetconnection.addPartialFunction(new Integer(sf.getWmsNumber()), sf);
					itPartial.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.indexOf(-46 - -51, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// data is released whatever happens, including after an exception.
			data.release();
		}
		
	}
}
