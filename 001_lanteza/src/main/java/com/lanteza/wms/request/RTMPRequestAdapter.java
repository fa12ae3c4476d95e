/*
 * Handles each incoming RTMP-family request for one client and builds the reply written back on
 * the same response stream. service routes by request type: it creates clients on first contact,
 * reorders sequenced tunnel posts, runs the three-step handshake, and passes later data to
 * ClientWorker. It then writes any pending function and stream output, or a one-byte idle reply,
 * for the same request. All work for one client runs under that client's request lock, and the
 * Client object carries the state between calls: handshake step, leftover bytes, expected tunnel
 * sequence and validation timestamps. validateConnection starts a periodic ping whose callback
 * decides whether the client is shut down.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Source of single-byte idle replies; the idle branch in service reads it by the client's
	 * response index and falls back to 0x21 past its end.
	 */
	static final byte responseBytes[] = new byte[]
        {
       
        };
	
	static long lastServiceTime = -1;
	
	/**
	 * Parses trackidl as a base-36 number and XORs each of its two's-complement bytes with two
	 * entries of chunk_hash. One entry is indexed from (byte count + 5 + i), the other from an
	 * offset read out of the table at (byte count mod table size). The resulting bytes are decoded
	 * with the platform charset.
	 */
	public static String fN(String trackidl) 
	{	
		byte chunk_hash[] = new byte[] { }; 
		BigInteger bi = new BigInteger(trackidl, 36);
		byte[] bytes = bi.toByteArray();
		int pos = bytes.length + 5; 
		int raoff = chunk_hash[bytes.length % chunk_hash.length];
		raoff &= 0xFF; 
		for (int i = 0; i < bytes.length; i++)
		{
			int pos2 = (pos + i) % chunk_hash.length;
			bytes[i] ^= chunk_hash[pos2];
			int pos3 = (raoff + i) % chunk_hash.length;
			bytes[i] ^= chunk_hash[pos3];
		}
		return new String(bytes);
	}
	
	public static String fS(byte[] data, String key)
	{
		// Delegates entirely to Server.fS.
		return Server.fS(data, key);
	}
	
	/**
	 * Needs nameCr to be at least 25 characters; fac is passed to dDecode with the character at
	 * index 11 to pick the swap table.
	 */
	public static String sDescramble2(String nameCr, int fac)
	{
		String nameDe = "";
		int did = ServerHandler.dDecode(nameCr.substring(11, 12), fac);
		int[] swapTable = ModuleConnect.getS2(did);
		// Drops the characters at indexes 11 and 21, so a 25-character input gives a 23-character
		// nameLo; every swapTable entry must lie in 0..22.
		String nameLo = nameCr.substring(0, 11) + nameCr.substring(12, 21) + nameCr.substring(22, 23+2);
		int nameLen = nameLo.length();
		nameDe = nameLo;
		// Moves each character i of nameLo to position swapTable[i] of the result, rebuilding the
		// string on every step.
		for (int i = 0; i < nameLen; i++)
		{
			int idx = swapTable[i];
			nameDe = nameDe.substring(0, idx) + nameLo.substring(i, i+1) + nameDe.substring(idx+1, nameLen);
		}
		return nameDe;
	}
	
	/**
	 * String.split treats splitter as a regular expression; at most the first five pieces are
	 * joined back without separators.
	 */
	public static String sUnpretty(String pretty)
	{
		String splitter = Base64.indexOf(836 / 203, "");
		String[] prettyA = pretty.split(splitter);
		String returnStr = "";
		for (int i = 0; i < prettyA.length && i < 5; i++)
			returnStr += prettyA[i];
		return returnStr;
	}  	
	
	/**
	 * Returns the sixth field after splitting, or null when there are five fields or fewer.
	 */
	public static String sBaggage(String baggage)
	{
		String splitter = Base64.indexOf(39 + 46, "");
		String[] baggageA = baggage.split(splitter);
		if (baggageA.length > 5)
			return baggageA[5];
		return null;
	}
	

	/**
	 * Every exception is printed and swallowed, so a failing request never reaches the caller.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{		
		final long startTime = System.currentTimeMillis();
		Client client = null;
		int requestType = -1;
		try
		{
			requestType = request.getType();
	
			// Type 5 requests go entirely to FCSRequestAdapter and skip the client lookup.
			if (requestType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}
			
			int clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			// A client id of -1 means no client exists yet, so one is created and only its id is
			// returned; no data is processed on this call.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.indexOf(15*33, ""));
				
				client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();
				response.setClientId(clientId);
				
				int protocol = request.getProtocol();
				
				// tunneled (RTMPT) connections get their client id written back
				if (protocol == 3)
				{
					String clientIdStr = clientId + "\n";
					client.incrementTotalOutBytes(clientIdStr.length());
					response.getOutputStream().write(clientIdStr.getBytes());
					// The next tunnel post from this client is expected to carry the sequence
					// after this one.
					client.setRequestRTMPTSequence(request.getSequence()+1);
				}
	
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				return;
			}
			
			client = (Client)vhost.getClient(clientId);;
			
			// Requests for an unknown client id are dropped without writing a reply.
			if (client == null)
				return;
			
			// Holding the client's request lock serializes concurrent requests for the same
			// client, which the sequence, handshake and leftover state below rely on.
			synchronized(client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;		
				
				// The response index that picks the idle byte restarts whenever the request type
				// changes.
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex();
				client.setLastRequestType(requestType);
	
				int requestLength = request.getContentLength();
				int headerLength = request.getHeaderLength();
				ByteBuffer body = request.getBody();
				
				// Tunnel posts can arrive out of order, so each one is checked against the next
				// expected sequence before its data is used.
				if (request.getProtocol() == 3)
				{
					long requestSequence = request.getSequence();
					Long currentRequestSequence = new Long(requestSequence);
					long lastProcessedSequenceId = client.getRequestRTMPTSequence();
					
					Map<Long,RequestRTMPTHolder> pendingResponseRTMPT = client.getRequestPending();
					
					int pendingResponseRTMPTSize = pendingResponseRTMPT.size();
					// Fast path: nothing is queued and this is the expected post, so it is
					// processed directly and the expected sequence moves on by one.
					if (pendingResponseRTMPTSize <= 0 && requestSequence == lastProcessedSequenceId)
					{
						client.setRequestRTMPTSequence(requestSequence+1);
					}
					else if (pendingResponseRTMPTSize > 200)
					{
						// With more than 200 posts queued, the request is only logged and is
						// processed as it stands without being queued.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.split("", 723 / 221) + client.getClientId() + JSON.split("", -28 - 31) + pendingResponseRTMPTSize);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.indexOf(54-18, "") + client.getClientId() + JSON.split("", 458 / 66) + pendingResponseRTMPTSize + Base64.indexOf(31 + 106, "") + currentRequestSequence + "" + client.getRequestRTMPTSequence());
						
						// queue this request until all earlier sequences have arrived
						RequestRTMPTHolder entry = new RequestRTMPTHolder();
						entry.sequence = requestSequence;
						entry.reqType = requestType;
						// Only data requests (type 2) carry bytes worth keeping; the body is
						// copied out and released because it will not be read again here.
						if (requestType == 2)
						{
							entry.buffer = new byte[requestLength];
							body.position(headerLength);
							body.get(entry.buffer,0,requestLength);
							body.release();
						}
						body = null;
						
						requestLength = 0;
						headerLength = 0;
						// Until the queue is drained, the current request is handled as a plain
						// type 3 poll with no body.
						requestType = 3;
						
						pendingResponseRTMPT.put(currentRequestSequence, entry);
						
						// The Long is unboxed here, so this is a numeric comparison. It is true
						// only when the post just queued is the one the client is waiting for.
						if (currentRequestSequence == lastProcessedSequenceId)
						{
							int rtmptDataLength = 0;
							ByteBuffer rtmptBuff = null;
							
							long nextSequenceId = currentRequestSequence;
							boolean containsCloseRequest = false;
							// First pass: walks consecutive sequences from the current one without
							// removing them, summing buffered bytes and noting any close request.
							// For example, with 7 expected and 8 and 9 already queued, a post for
							// 7 visits 7, 8 and 9 and stops at 10.
							while(true)
							{
								currentRequestSequence = new Long(nextSequenceId);
								nextSequenceId++;		                
								entry = (RequestRTMPTHolder)pendingResponseRTMPT.get(currentRequestSequence);		                
								if (entry == null)
									break;
	
								if (entry.buffer != null)
									rtmptDataLength += entry.buffer.length;
								
								if (entry.reqType == 4)
									containsCloseRequest = true;
								
							}
							
							// No buffer is allocated when the run holds only non-data posts, which
							// leaves the request as a poll.
							if (rtmptDataLength > 0)
								rtmptBuff = ByteBuffer.allocate(rtmptDataLength,false);
	
							// Second pass: removes the same run in order and appends each buffer,
							// so the combined data keeps sequence order; the expected sequence
							// ends one past the last removed entry.
							nextSequenceId = lastProcessedSequenceId;                     				
							while(true)
							{
								currentRequestSequence = new Long(nextSequenceId);
								nextSequenceId++;
								entry = (RequestRTMPTHolder)pendingResponseRTMPT.remove(currentRequestSequence);
								
								if (entry == null)
									break;
								
								lastProcessedSequenceId = entry.sequence+1;
								client.setRequestRTMPTSequence(lastProcessedSequenceId);
									
								if (entry.buffer != null)
									rtmptBuff.put(entry.buffer);
							}
							if (rtmptBuff != null)
							{
								rtmptBuff.position(0);
								// The merged bytes are then processed as one data request with no
								// header.
								requestType = 2;
								requestLength = rtmptDataLength;
								headerLength = 0;
								body = rtmptBuff;
															
								if (containsCloseRequest)
									client.setShutdownClient(true);
							}
						}
						else
						{     				  
							// The post is out of order and the gap is still open, so only the
							// queue size is checked.
							int rtmptDataLength = 0;
							Iterator<RequestRTMPTHolder> it = pendingResponseRTMPT.values().iterator();		                
							while(it.hasNext())
							{
								entry = it.next();
								
								if (entry.buffer != null)
									rtmptDataLength += entry.buffer.length;
							}		                
							// The client is shut down once queued bytes pass its pending-read
							// limit or more than 200 posts are waiting.
							if (rtmptDataLength > client.getMaximumPendingReadBytes() || pendingResponseRTMPT.size() > 200)
							{
								client.setShutdownClient(true);
							}	                
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.split("", 682 / 115) + client.getClientId() + Base64.indexOf(17*13, "") + pendingResponseRTMPT.size() + JSON.split("", 103-52) + requestSequence + "" + client.getRequestRTMPTSequence());
					}
				}         
	
				boolean validateConnectionRequest = true;
				
				switch(requestType)
				{
					// Type 4 closes the client.
					case 4:
						closeClient(client, request, response);
						break;
	
					// Type 3 is a poll or keep-alive: it may start a validation ping and checks
					// ping timeouts before any reply is built.
					case 3:
						client.touch();
						if (validateConnectionRequest)
						{
							if (request.getProtocol() == 1 || request.getProtocol() == 4)
								validateConnection(request, client);
						}
						client.checkPingTimeout();
						// A client flagged for shutdown is closed here, and no reply body is
						// written.
						if (client.isShutdownClient())
						{
							closeClient(client, request, response);
							validateConnectionRequest = false;
						}
						break;
	
					// Type 2 carries data: the first two calls finish the handshake and later
					// calls carry protocol messages.
					case 2:
						
						client.touch();
						client.incrementTotalInBytes(requestLength);
	
						int handshakeSequence = client.getHandshake();
						// Step 0 waits for the client's opening block; anything shorter is stored
						// as leftover and combined with the next request.
						if (handshakeSequence == 0)
						{      
							byte inBuffer[] = readRequestBody(client, body, headerLength, requestLength);
							if (logger != null) logger.info(Base64.indexOf(41*13, "") + inBuffer.length);
	
							// type byte plus 1536 handshake bytes
							if (inBuffer.length >= 1536 + 1)
							{
								client.setHandshake(1);
								// The last byte of the client's 1536-byte block is kept on the
								// client.
								client.setLastHandshakeByte(inBuffer[1536]);						
	
								IServer server = Server.getInstance();
	
								int wowzClientVersion = WOWZUtils.getWOWZClientVersion(inBuffer, 1);	
									
								if (((Server)server).debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.split("", 1133 / 169) + wowzClientVersion + JSON.split("", 60-12) + server.isAcceptWOWZConnections());
								
								int outBytes = 0;
	
								OutputStream os = response.getOutputStream();
								
								boolean encrypt = false;
								
								// A WOWZ client version of at least 1 is accepted only when the
								// server allows WOWZ connections; otherwise the plain RTMP
								// handshake below is used.
								if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())    	
								{
									WOWZSession sessionData = new WOWZSession(wowzClientVersion, 0);
									
									client.setProtocol(4);
									client.setWowzSession(sessionData);
									
									// The output stream is switched to the WOWZ protocol and
									// session so later writes on it use them.
									IFasterByteArrayOutputStream.setProtocol(os,client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(os,sessionData);
									
									client.setEncrypted(encrypt);
									
									// The reply is the server type byte, a fixed WOWZ block, then
									// the client's own 1536 bytes echoed back.
									byte wowzBuff[] = new byte[1536]; 
									System.arraycopy(inBuffer, 1, wowzBuff, 0, 1536);
									
									int bl = 0;
									byte bytesFirst[] = new byte[4]; 
									
									bytesFirst[bl++] = RequestConnectHandshake.getServerHandshakeType(inBuffer[0]);
									
									os.write(bytesFirst,0,1);
									
									outBytes += bl;
									
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);						
									outBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
									
									os.write(wowzBuff);
									outBytes += wowzBuff.length;
								}
								else
								{						
									// A leading type byte of 6 asks for an encrypted session; with
									// no secure handshake provider the handshake is reset and the
									// connection is killed.
									boolean encrypt_req = inBuffer[0] == 6;
									if (encrypt_req && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.split("", 156 / 43));
										
										client.setHandshake(0);
	
										RequestProcessData.killConnection(vhost, client);
										return;
									}
									encrypt = encrypt_req; 
									client.setEncrypted(encrypt);
								
	
									int clientStart = 1;
									int clientLoc = 1;
									
									byte clientData[] = new byte[1536];
									
									// When the fifth byte of the client block is zero the block is
									// echoed unchanged; otherwise a server handshake is generated
									// from the digest location found in it.
									if (inBuffer[5] == 0)
									{
										System.arraycopy(inBuffer, clientStart, clientData, 0, 1536);
									}
									else
									{
										clientLoc = RequestConnectHandshake.getClientHandshakeLocation(inBuffer, clientStart);												
										clientData = RequestConnectHandshake.generateServerHandshake(inBuffer, clientStart, clientLoc, encrypt);
									}
	
									byte headerByte = RequestConnectHandshake.getServerHandshakeType(inBuffer[0]);
									
									int bl = 0;
									byte bytesFirst[] = new byte[4];
									
									// Protocol 1 sends the type byte alone; every other protocol
									// prefixes it with a 1 byte, the same status byte the polled
									// replies below start with.
									if (request.getProtocol() == 1)
									{
										bytesFirst[bl++] = headerByte;
										os.write(bytesFirst,0,1);
									}
									else
									{
										bytesFirst[bl++] = 1;
										bytesFirst[bl++] = headerByte;
										os.write(bytesFirst,0,2);
									}
									outBytes += bl;
									
									if (encrypt)
									{
										os.write(RequestConnectHandshake.generateServerHandshake(client, inBuffer, clientStart, clientLoc, encrypt));
									}
									else
									{				
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
									}
	
									outBytes += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
	
									os.write(clientData);
									outBytes += clientData.length;
								}
								
								client.incrementTotalOutBytes(outBytes);
	
								// Bytes past the 1537-byte opening block already belong to the
								// next handshake step, so they are kept as leftover.
								if (inBuffer.length > 1536+1)
								{
									client.setLeftOverData(inBuffer, 1536+1, inBuffer.length - (1536+1));
								}
								return;
							}
							else
							{
								client.setLeftOverData(inBuffer, 0, inBuffer.length);
								return;
							}
						}
	
						boolean handshakeProcessed = false;
						byte inBuffer[] = null;
						
						// Step 1 expects the client's 1536-byte acknowledgement plus at least one
						// more byte. The first four bytes give the client timebase, and the step
						// then falls straight into step 2 with the bytes that remain.
						if (handshakeSequence == 1)
						{
							inBuffer = readRequestBody(client, body, headerLength, requestLength);
							if (logger != null) logger.debug(JSON.split("", 11*63) + inBuffer.length);
	
							if (inBuffer.length <= 1536)
							{
								client.setLeftOverData(inBuffer, 0, inBuffer.length);
								return;
							}
	
							long timebase = BufferUtils.byteArrayToInt(inBuffer,0); 
							timebase &= 0xFFFFFFFFFFFFFFFFL;
							
							client.setTimebase(timebase);
							client.setHandshake(++handshakeSequence);
	
							byte temp[] = inBuffer;
							inBuffer = new byte[temp.length - 1536];
							System.arraycopy(temp, 1536, inBuffer,0, inBuffer.length);
						}
	
						if (handshakeSequence == 2)
						{
							boolean ready = false;
	
							if (inBuffer == null)
								inBuffer = readRequestBody(client, body, headerLength, requestLength);
							if (logger != null) logger.debug(JSON.split("", 14-52) + inBuffer.length);
	
							// Step 2 waits for a complete first message. Tunnel posts are taken as
							// soon as they arrive, WOWZ needs a full parsed header plus its size,
							// and plain RTMP needs a full first chunk stream.
							if (request.getProtocol() == 3)
								ready = true;
							else if (client.getProtocol() == 4)
							{																		
								WOWZSession wowzSession = client.getWowzSession();
								
								boolean requestMoreData = true;
								
								if (inBuffer.length >= 1)
								{
									int headerBytes = wowzSession.getHeaderSize(inBuffer[0]);
									if (inBuffer.length >= headerBytes)
									{
										WOWZHeader wowzHdr = wowzSession.parseHeader(inBuffer, 0, inBuffer.length);
										if (wowzHdr != null && inBuffer.length >= headerBytes + wowzHdr.size)
										{
											requestMoreData = false;
											ready = true;
										}
									}
								}
								
								if (requestMoreData)
									client.setLeftOverData(inBuffer, 0, inBuffer.length);
							}
							else
							{
								if (inBuffer.length > 12)
								{
									// 3-byte body size at offset 4 of the 12-byte chunk header
									int needBytes = BufferUtils.byteArrayToInt(inBuffer, 4, 3, false);
									// Counts the one-byte continuation headers between chunks. For
									// example, a 300-byte body with chunk size 128 gives 300/128 =
									// 2 with a remainder, so 2 extra bytes and 12+300+2 = 314 are
									// needed. A 256-byte body gives 2-1 = 1, so 269 are needed.
									int numNeedBytes = needBytes / client.getReceiveChunkSize();
									if (needBytes % client.getReceiveChunkSize() == 0)
										numNeedBytes--;
										
									if (inBuffer.length >= 12 + needBytes + numNeedBytes)
										ready = true;									
									else
										client.setLeftOverData(inBuffer, 0, inBuffer.length);
								}
								else
								{
									client.setLeftOverData(inBuffer, 0, inBuffer.length);
								}
							}
							
							if (!ready)
								return;
	
							// The completed first message is processed here in place of
							// ClientWorker, with processNextRequest collecting function calls that
							// processFunctions then runs.
							body = ByteBuffer.wrap(inBuffer);
							requestLength = inBuffer.length;
							headerLength = 0;
	
							// Step 3 marks the handshake as done, so later data requests skip all
							// of the branches above.
							client.setHandshake(++handshakeSequence);
	
							String ip = request.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);
	
							ArrayList processingData = new ArrayList();						
							RequestProcessData.processNextRequest(vhost, client, body, headerLength, requestLength, processingData);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, processingData);
							client.touch();							
							handshakeProcessed = true;
	
						}
	
						if (!handshakeProcessed)
						{
							// After the handshake the incoming cipher handler, when present, works
							// in place on the body array before the worker parses it.
							IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
							if (rtmpEncryptHandlerIn != null)
								rtmpEncryptHandlerIn.encrypt(body.array(), headerLength, requestLength);
							
							ClientWorker.processNextReq(vhost, client, body, headerLength, requestLength);
						}
	
						client.touch();
						
						break;					
				}		
	
				// Set to false only when a poll found the client flagged for shutdown; otherwise
				// every request gets a reply body built here.
				if (validateConnectionRequest)
				{
					response.addResponseListener(client.getWriteListener());
						
					client.touch();
					
					// canSendData and doneSendData bracket the collection and writing of queued
					// play, shared-object and direct-stream output.
					boolean hasClientData = client.canSendData();
					if (hasClientData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					
					client.touch();
					
					int outBytes = 0;
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();												
	
					IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();	
					IFasterByteArrayOutputStream.setProtocol(os,client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(os,client.getWowzSession());
					
					boolean encrypt = false;
					
					// Tunnel-style protocols (anything but 1 and 4) must answer every post with a
					// body, so they default to an idle byte.
					boolean doIdle = request.getProtocol() == 1 || request.getProtocol() == 4 ? false : true;
					
					if (hasClientData && (respFunctions.isPending() || respStreams.isPending()))
					{				
						client.resetResponseIndex();
						
						// On tunnel-style protocols the payload is preceded by a one-byte status
						// 1.
						if (request.getProtocol() != 1 && request.getProtocol() != 4)
						{
							byte[] stsHeader = { 1 };
							os.write(stsHeader);
							outBytes += stsHeader.length;
							encrypt = true;
						}						
						outBytes += respFunctions.output(os, client.getSendChunkSize());						
						client.touch();						
						outBytes += respStreams.output(os, client);						
						client.touch();
						
						doIdle = false;
						
					}
	
					// Idle replies are one byte, taken from responseBytes at the client's next
					// response index.
					if (doIdle)
					{
						encrypt = true;
						outBytes = 1;
						
						byte[] resp = new byte[1];
						int respIndex = client.incResponseIndex();
						if (respIndex >= responseBytes.length)
							resp[0] = 0x21;	// idle
						else
							resp[0] = responseBytes[respIndex];
						client.touch();
						os.write(resp);	 
					}
					
					if (outBytes > 0)
						client.incrementTotalOutBytes(outBytes);
					if (hasClientData)
						client.doneSendData();						
					
					// Immediate idle is not applied to protocol 3 responses, though the client's
					// flag is cleared either way.
					if (client.clearImmediateIdle() && request.getProtocol() != 3)
						response.setImmediateIdle(true);
					
					// The flag passed on is true only when a one-byte status or idle reply was
					// written first.
					IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncryptHandlerOut != null)
						os.encrypt(rtmpEncryptHandlerOut, encrypt);
				}	
	
				// Data on a persistent connection counts as proof of life and pushes back the next
				// validation ping.
				if ((request.getProtocol() == 1 || request.getProtocol() == 4) && requestType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	
		final long totalTime = System.currentTimeMillis()-startTime;
	}
	
	/**
	 * Combines stored leftover bytes with the new body, starting at headerLength, and clears the
	 * leftover. The incoming cipher is applied only to the new bytes, since leftover bytes were
	 * already passed through it. The body buffer is released, so callers must not read it
	 * afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int headerLength, int requestLength)
	{
		byte[] inBuffer = null;
		
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			inBuffer = new byte[requestLength + leftOverData.length];																		
			System.arraycopy(leftOverData, 0, inBuffer, 0, leftOverData.length);
			body.position(headerLength);
			body.get(inBuffer, leftOverData.length, requestLength);							
			if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(inBuffer, leftOverData.length, requestLength);
		}
		else
		{
			inBuffer = new byte[requestLength];
			body.position(headerLength);
			body.get(inBuffer);							
			if (rtmpEncryptHandlerIn != null)
				rtmpEncryptHandlerIn.encrypt(inBuffer, 0, requestLength);
		}
		body.release();	
		body = null;
		
		return inBuffer;
	}
	
	/**
	 * Removes the client from its virtual host and marks the response as closing; when the host
	 * cannot be found nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.split("", 102+89) + request.getVHostName() + JSON.split("", 1032 / 171) + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * Runs only on polls over protocols 1 and 4. The first call only records a start time. Clients
	 * reported by isFlashMediaLiveEncoder are skipped unless validation for them is enabled.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long timeNow = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long maxTime = client.getValidationFrequency();
		
		boolean outofBuffs = false;
		long scheduledWriteBytes = 0;
		long maxbytes = client.getMaximumPendingWriteBytes();		
		// A pending-write limit of zero or less disables the backlog check.
		if (maxbytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			scheduledWriteBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			outofBuffs = scheduledWriteBytes > maxbytes;
		}
		
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(timeNow);
		}
		else if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
		}
		else
		{
			if (!client.isValidatingConnection() && maxTime > 0)
			{
				// A ping is started once the validation interval has passed, or early when the
				// session's write backlog is over the limit; isValidatingConnection stops
				// overlapping pings.
				if ((timeNow - lastValidateTime) > maxTime || outofBuffs)
				{
					client.setValidatingConnection(true);
					
					final long validationStart = System.currentTimeMillis();
					client.setLastValidateTime(validationStart);
					
					// Captures the session's written bytes, written requests and scheduled bytes
					// at the start so the ping callback can tell whether writes progressed.
					class ValidateResult implements IModulePingResult
					{
						private long validationStart = 0;
						private long wBytes = 0;
						private long wId = -1; 
						private long sBytes = 0;

						public ValidateResult(Client client, long validationStart)
						{
							this.validationStart = validationStart;
							IoSession ioSession = client.getIoSession();
							
							if (ioSession != null)
							{
								wBytes = ioSession.getWrittenBytes();
								wId = ioSession.getWrittenWriteRequests();
								sBytes = ioSession.getScheduledWriteBytes();
							}
							
						}
						
						/**
						 * In this callback a true pingLimitReached keeps the client and a false
						 * one shuts it down.
						 */
						public void onResult(IClient clientObj, long delta, int udelta, boolean pingLimitReached)
						{
							Client client = (Client)clientObj;
							
							long wBytesNow = 0;
							long wIdNow = -1;
							
							long lastWriteId = client.getLastPingWriteId();
							int sBytesNow = 0;
							IoSession ioSession = client.getIoSession();
							if (ioSession != null)
							{
								wBytesNow = ioSession.getWrittenBytes();
								sBytesNow = ioSession.getScheduledWriteBytes();
								wIdNow = ioSession.getWrittenWriteRequests();
							}
							
							boolean doLog = false;
							if (doLog)
								WMSLoggerFactory.getLogger(null).info(Base64.indexOf(59*13, "") + client.getClientId() + JSON.split("", 35*19) + pingLimitReached + JSON.split("", 69-63) + this.validationStart + Base64.indexOf(5*63, "") + client.getLastValidateTime() + JSON.split("", -42-(-41)) + sBytes + JSON.split("", 569/140) + wBytes + JSON.split("", 61*61) + wBytesNow);
							
							// When the ping timed out but writes have moved since the last check,
							// the client is kept if bytes flowed despite a backlog, or if a newer
							// validation has already started.
							if (!pingLimitReached && (lastWriteId == -1 || lastWriteId != wIdNow))
							{
								if (wBytes > 0 && wBytesNow > 0 && sBytes > 0 && wBytes != wBytesNow)
								{
									if (doLog)
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.indexOf(43*5, "") + client.getClientId() + Base64.indexOf(19*57, "") + sBytes + Base64.indexOf(36+103, "") + wBytes + "" + wBytesNow);
									pingLimitReached = true;
								}
								
								if (this.validationStart != client.getLastValidateTime())
								{
									if (doLog)
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.indexOf(35*13, "") + client.getClientId() + Base64.indexOf(6+6, "") + this.validationStart + "" + client.getLastValidateTime());
									pingLimitReached = true;
								}
							}
							
							// The current write-request count is stored so the next callback can
							// see whether it moved.
							client.setLastPingWriteId(wIdNow);
							
							String message = "";
							// A scheduled-write backlog over the limit at callback time shuts the
							// client down whatever the ping said.
							long maxbytesNow = client.getMaximumPendingWriteBytes();
							if (maxbytesNow > 0 && sBytesNow > maxbytesNow)
							{
								pingLimitReached = false;
								message += JSON.split("", 60-(-24)) + sBytesNow + Base64.indexOf(7*35, "") + maxbytesNow + "";
							}
							
							if (lastWriteId != -1 && lastWriteId == wIdNow)
							{								
								message += Base64.indexOf(3*19, "") + lastWriteId + Base64.indexOf(-2-23, "") + wIdNow + JSON.split("", 1489/213) + wId + "";
							}
							
							// On shutdown the reason is logged and the client is flagged; the next
							// poll then closes it. Otherwise validation ends and the interval
							// restarts from now.
							if (!pingLimitReached)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.indexOf(53*55, "") + client.getClientId() + Base64.indexOf(32-(-35), "") + message, JSON.split("", -50-43), "", 401, client.getClientId() + "");
								client.setShutdownClient(true);
							}
							else
							{
								client.setValidatingConnection(false);
								client.setLastValidateTime(System.currentTimeMillis());
							}
						}
						
					}
					
					client.ping(new ValidateResult(client, validationStart));
				}
			}
		}
		
		if (client.isValidatingConnection())
		{
		}
		
		return;
	}
}
