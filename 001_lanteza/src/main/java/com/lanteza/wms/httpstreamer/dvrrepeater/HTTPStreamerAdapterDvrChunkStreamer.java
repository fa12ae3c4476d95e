/*
 * Serves batches of stored DVR chunks over HTTP to repeater edges, running RTMP-framed requests
 * through the HTTP streamer session model. service receives every connection event: idle ticks
 * retry a parked request or close connections that are stuck or idle, and other messages go to
 * serviceMsg. serviceMsg wraps the raw request, records whether the connection should close when
 * idle, and sends matching paths to onDvrChunk. onDvrChunk parses the stream URL from a request
 * header, validates the HTTP session, collects chunks by index range and type through the stream
 * manager, and writes them, honouring byte ranges. The timeouts and MIME type read in init and the
 * per-instance sessionIdMap are shared by all requests this adapter handles.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts both as the HTTP adapter and as the session factory that getOrCreateSession receives as
 * this, so every session it creates is an HTTPStreamerSessionDvrChunk.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set only in init from the logger's debug level, so changing the level later does not turn
	 * the extra info logging on or off.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum milliseconds between two license checks in onDvrChunk while HTTP origin handling is
	 * on.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait across idle ticks before service clears it and
	 * answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds allowed on a keep-alive connection, and also how long the same unsent byte
	 * count may stay queued before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default MIME type that init may override; it is sent as a response header on every
	 * successful chunk response.
	 */
	protected String chunkMimeType = Base64.indexOf(9-(-22), "");

	/**
	 * Maps an application instance context string to the session id created for it, so later
	 * requests to that instance reuse the same session in getOrCreateSession.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		// Base initialisation runs before getProperties is read for the adapter-specific values
		// below.
		super.init();
		setSessionProtocol(5);

		// Each property read falls back to the field's current value, so the defaults above stay
		// in place when a property is absent.
		this.chunkMimeType = this.getProperties().getPropertyStr(JSON.split("", 59*59/649), this.chunkMimeType);

		this.requestTimeout = this.getProperties().getPropertyInt(JSON.split("", 92 + 12), this.requestTimeout);
		this.tcpTimeToLive = this.getProperties().getPropertyInt(JSON.split("", 567/104), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(Base64.indexOf(92+51, ""), this.tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			this.debugLog = true;
		
	}
	
	/**
	 * Accepts a name the base class recognises, or else any name that contains a fixed marker
	 * substring.
	 */
	@Override
	public boolean canHandle(String streamName)
	{
		// Trim suffix
		int pos = streamName.indexOf("");
		if (pos >= 0)
			streamName = streamName.substring(0,pos);
		
		boolean streamExists = super.canHandle(streamName);
		if (!streamExists)
		{
			streamExists = (streamName.indexOf(JSON.split("", 43 * 3)) >= 0);
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(28-24, "") + streamName + Base64.indexOf(977/162, "") + streamExists);

		return streamExists;
	}

	/**
	 * Entry point for every connection event; a request of type 3 is an idle tick, and all others
	 * are handled at once by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long curTimecode = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3) //idle
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 86 + 10));
			// The parked request is removed before it is retried, so serviceMsg can park it again
			// if it still cannot finish.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTimecode,session,pendingRequest, rtmpResponse);
				
				// A request still parked after the retry is dropped once it is older than
				// requestTimeout; for example, created at 1000 and checked at 9500 gives 8500 >
				// 8000, so it is cleared and answered 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if ((curTimecode - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(53*55, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);       
					}
				}
			}
			else
			{
				long idleTime = curTimecode - session.getLastIoTime();
				
				// Bytes still queued for writing; a count that stays the same between ticks means
				// the client is not reading.
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean closed = false;
				
				if (scheduledWriteBytes > 0) //check if stuck data
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// A baseline of -1, or a changed count, means the queue is moving, so the
					// count and time are recorded as a new baseline.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimecode);
					}
					else
					{
						// For example, 4096 bytes queued at t=0 and still 4096 at t=5001 gives
						// 5001 > 5000, so the connection is closed.
						long timeStuck = curTimecode - lastBytesToWriteTimecode;
						if (timeStuck > this.tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				else
				{
					// Nothing is queued, so the stuck-write baseline is reset for the next time
					// data backs up.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Connections marked close-on-idle use the shorter tcpTimeToLive; the others
					// use tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= this.tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idleTime >= this.tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}

				// While the connection stays open, each HTTP session attached to it is touched so
				// it does not expire between requests.
				if (!closed)
				{
					java.util.Set<IHTTPStreamerSession> httpSessionList = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessionList)
					{
						httpSession.touch(curTimecode);
					}
				}
			}
		} 
		else
			serviceMsg(curTimecode,session,rtmpRequest, rtmpResponse);
	}	

	/**
	 * Prepares one real request and sends chunk requests to onDvrChunk; any exception is logged
	 * here and not rethrown.
	 */
	public void serviceMsg(long curTimecode, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(755/165, ""));

			String msgPath = rtmpRequest.getPath();

			// Drops the final character when the path ends with a fixed suffix, so the suffix test
			// below matches both forms.
			if (msgPath.endsWith(Base64.indexOf(35-(-5), "")))
				msgPath = msgPath.substring(0, msgPath.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 17 * 23)+msgPath);

			// The wrappers let the HTTP-style handling read and write the underlying RTMP request
			// and response.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			boolean closeOnIdle = false;
			// The value of a connection header decides closeOnIdle, which later idle ticks in
			// service read to pick the timeout.
			String connection = httpRequest.getHeader(JSON.split("", 29 * 21));
			if (connection != null && connection.equalsIgnoreCase(JSON.split("", -33 - (-51))))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// Trim suffix
			int pos = msgPath.indexOf("");
			if (pos >= 0)
				msgPath = msgPath.substring(0,pos);

			// Only paths ending in a fixed suffix are handled; any other path leaves the response
			// untouched.
			if (msgPath.endsWith(JSON.split("", 57 + 21)))
				this.onDvrChunk(curTimecode, session, vhost, httpRequest, httpResponse);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(63*27, "")+e.toString());
		} 
	}

	/**
	 * Handle DVR Repeater chunk streaming requests.
	 * 
	 * The stream name is used to find the associated stream manager and the DvrChunkFragmentId
	 * parsed from the request header is used to find the chunks.
	 */
	public void onDvrChunk(long curTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// done records that a response has been decided; when it is still false after the try
		// block, including after an exception, the request ends with 404.
		boolean done = false;
		boolean pending = false;			

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 126 + 61));

		int baseSize = 0;

		try
		{
			// The stream to serve comes from a request header, not the path; with no such header
			// nothing is set and the request ends with 404.
			String streamInfo = httpRequest.getHeader(Base64.indexOf(94 - 37, ""));
			if (streamInfo != null)
			{

				streamInfo = HTTPStreamerUtils.urlDecode(streamInfo);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 33 * 57), JSON.split("", 17 * 31), streamInfo));

				// Splits the URL-decoded header into application, instance, stream name and query
				// string.
				DvrStreamingURL urlinfo = new DvrStreamingURL(streamInfo,2);
				String appName = urlinfo.getAppName();
				String appInstName = urlinfo.getAppInstanceName();
				String streamName = urlinfo.getStreamName();
				// The version-stripped base name is used only to build the stream domain string,
				// while the full name is used to find the stream manager.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = urlinfo.getQueryStr();

				String adapterPath = getAdapterName();

				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstName, adapterPath, true);
				// An unknown application or instance is only logged, so the request ends with 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(33 * 19, ""), Base64.indexOf(5 * 59, ""), streamInfo, adapterPath));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Binds the current thread to this application instance before session and
					// stream lookups.
					this.setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, baseStreamName);

					boolean isRepeater = true;
					boolean isRepeaterEdge = this.isRepeater(appInstance);
					// The request is always treated as coming from a repeater, and whether this
					// server is itself a repeater edge comes from the instance configuration.
					String requestDvrId = determineDvrId(isRepeater,isRepeaterEdge);

					// parse ID tuple from streamInfo 
					DvrChunkFragmentId fragId = DvrChunkFragmentId.parseURL(streamInfo);

					// session Id kept per app instance
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					boolean authHandlerEnabled = appContext.isHTTPOriginOn();	
					if (authHandlerEnabled)
					{
						// The check runs on the first request, when the timestamp is below zero,
						// and then at most once every CROSSDOMAIN_READ_FREQUENCY ms; the timestamp
						// is updated before the check runs.
						if ((this.lastHTTPOriginLicenseCheck < 0) || (curTimecode - this.lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)
						{
							this.lastHTTPOriginLicenseCheck = curTimecode;

							// Any failure inside the check is replaced by a new
							// LicensingException, so callers see one exception type.
							try
							{
								// Make sure the license is correct
								String cli = (String) MediaStreamBase.sinfo.get("");
								BigInteger pk = (BigInteger) MediaStreamBase.sinfo.get("");
								byte pks[] = pk.toByteArray();
								String realCLI = RTMPRequestAdapter.fS(pks, cli);

								if (realCLI.indexOf(JSON.split("", 9 * 53) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && realCLI.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(308 / 49, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception convertedE)
							{
								LicensingException licE = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								throw licE;
							}
						}
					}

					// get or create session
					HTTPSessionGetResponse getSession = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, authHandlerEnabled, curTimecode);
					// The session found by the stored id, or a new one made by this factory.
					IHTTPStreamerSession httpSession = getSession.httpStreamerSession;

					// requests without client session ID will be assigned an app instance controlled ID
					if (getSession.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());

					// resolve stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession,appInstance,isRepeaterEdge,baseStreamName);

					// Both flags stay false without a session, so a null session always gets 403
					// below.
					boolean isValidSession = false;
					boolean isSessionAccepted = false;
					if (httpSession != null)
					{
						// Validates the session against the resolved stream name, extension, query
						// string and client address, and reports whether it is validated and
						// whether it is active.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.split("", 1246 / 214), httpSession, httpRequest.getRemoteAddr(), curTimecode, true, false);

						isValidSession = sessionValid.isValidated;
						isSessionAccepted = sessionValid.isActive;
						// Attaching the session to the connection lets idle ticks in service keep
						// it alive.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					// finish validation
					if (!isValidSession)			
					{
						// couldn't find a session
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.split("", 41 - (-48)));
						// Session could not be validated: 403.
						httpResponse.setResponseCode(403);
						done = true;
					}
					// check session state
					else if (!isSessionAccepted || httpSession == null)
					{
						// session not active
						httpResponse.setResponseCode(403);
						done = true;
					}
					else
					{
						// log create time notify
						if (httpSession != null && httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						// When stream domain protection is active, a session bound to a different
						// vhost and instance domain is refused with 403.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 53 + 91), Base64.indexOf(1126 / 226, ""), streamInfo, streamDomainStr));

							httpResponse.setResponseCode(403);
							done = true;
						}
						else
						{
							if (isSessionAccepted)
							{
								if (httpSession != null && !httpSession.isAcceptSession())
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 10 - (-44)), Base64.indexOf(1 + 51, ""), streamInfo));
									// The session exists but is not accepted, so the request is
									// refused with 403.
									httpResponse.setResponseCode(403);
									done = true;
								}
								else
								{
									// A redirect session writes its redirect response and no
									// chunks are sent.
									if (httpSession.isRedirectSession())
									{
										// redirect
										if (!done)
										{
											WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(57*13, "") + streamInfo + Base64.indexOf(47*51,"") + httpSession.getSessionId() + Base64.indexOf(676/132, "") + httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(httpResponse);
											done = true;
										}
									}
									else
									{
										// find the related stream manager
										DvrChunkFragmentId requestV2_1ChunkFragId = fragId;

										// Looks up the stream manager for this DVR id and stream,
										// creating it if needed.
										IDvrStreamManager dvrStreamManager = this.findStreamManager(appInstance, requestDvrId, streamName);
										if (dvrStreamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 1030 / 178), Base64.indexOf(13 * 27, ""), streamInfo, streamName));
											httpResponse.setResponseCode(403);
											done = true;
										}
										else
										{
											// requested chunk range
											ArrayList<Integer> typelist = requestV2_1ChunkFragId.getTypes();
											// The start and end indexes come from the parsed
											// fragment id and are both inclusive.
											int startIndex = requestV2_1ChunkFragId.getStartIndex();
											int endIndex = requestV2_1ChunkFragId.getEndIndex();

											// Encrypted stores can be repeated only when a shared
											// secret is configured, so this check comes before any
											// chunk is read.
											if (canRepeat(dvrStreamManager,streamName,typelist,startIndex,endIndex))
											{
												// Collect chunks 
												DvrRawChunksHolder holder = collectChunks(dvrStreamManager,streamName,typelist,startIndex,endIndex);
												// A missing or empty holder means none of the
												// requested chunks exist; that case gets 403, not an
												// empty body.
												if ((holder != null) && (holder.getNumberChunks() > 0))
												{
													// The play event is logged only once for each
													// session.
													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.indexOf(53*3, ""), "", 200, httpSession.getStreamName());

													// response headers
													httpResponse.setHeader(Base64.indexOf(-29-38, ""), this.chunkMimeType);

													// Assumes the application context was created as the
													// chunk streamer context, because the cast would
													// fail on any other type.
													String cacheControl = ((HTTPStreamerApplicationContextDvrChunkStreamer) appContext).getCacheControl();
													httpResponse.setHeader(Base64.indexOf(56-(-33), ""), cacheControl);

													String dateHeader = this.getHTTPDate();
													httpResponse.setHeader(JSON.split("", 35*57), dateHeader);

													// Get output stream
													int statusCode = 200;
													// Uses the faster buffer write when the output
													// stream supports it, and a plain OutputStream write
													// otherwise.
													OutputStream outputStream = httpResponse.getOutputStream();
													IFasterByteArrayWriteReference byteBufferWriteReference = null;
													if (outputStream instanceof IFasterByteArrayWriteReference)
														byteBufferWriteReference = (IFasterByteArrayWriteReference) outputStream;											

													// Serialize chunks for transport
													byte[] rawChunks = holder.serialize();

													if (rawChunks != null)
													{
														// For a request method matching a fixed name, no
														// body is sent, but the content length reports the
														// full serialized size.
														if (Base64.indexOf(17*49, "").equalsIgnoreCase(httpRequest.getMethod()))
														{
															if (httpResponse instanceof HTTPStreamerResponse)
															{
		                                        			    ((HTTPStreamerResponse)httpResponse).setSendBody(false);
		                        	                            ((HTTPStreamerResponse)httpResponse).setForcedContentLength(rawChunks.length);
															}                                        	
														}
														else
														{
															// check byte-range
															int byteRangeStart = 0;
															// With no byte range the whole serialized buffer is
															// written from offset 0.
															int byteRangeLen = rawChunks.length;
															HTTPStreamerByteRange byteRange = null;
															if (httpRequest instanceof HTTPStreamerRequest)
															{
																byteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
																if (byteRange != null)
																{
																	int rangeStart = (int) byteRange.getRangeStart();
																	int rangeLen = (int) byteRange.getRangeLen();

																	// A negative start asks for the last rangeLen bytes;
																	// for 1000 bytes and rangeLen 300, the start becomes
																	// 700, and with a rangeLen above 1000 the start
																	// becomes 0.
																	if (rangeStart < 0)
																	{
																		if (rangeLen > 0)
																		{
																			rangeStart = rawChunks.length-rangeLen;
																			if (rangeStart < 0)
																				rangeStart = 0;
																		}
																		else
																		{
	                                            						 rangeStart = 0;
	                                            						 rangeLen = Integer.MAX_VALUE;
																		}
																	}
																	else if (rangeLen <= 0)
																		rangeLen = Integer.MAX_VALUE;

																	if (rangeStart >= 0)
																	{
	                                        						    // Clamps the range to the buffer; for 1000 bytes, a
	                                        						    // start of 1200 becomes 1000 with length 0, and a
	                                        						    // start of 900 with unlimited length gets length
	                                        						    // 100.
	                                        						    if (rangeStart > byteRangeLen)
	                                        						    	rangeStart = byteRangeLen;
	                                        						    if (rangeLen > byteRangeLen - rangeStart)
	                                        						    	rangeLen = byteRangeLen - rangeStart;

																		// update start and len
	                                        						    byteRangeLen = rangeLen;
	                                        						    byteRangeStart = rangeStart;
																	}

	                                								// Any request with a byte range gets 206, even when
	                                								// the clamped range covers the whole buffer.
	                                								statusCode = 206;
	                                								httpResponse.setResponseCode(statusCode);
																	// The range header carries the start, the inclusive
																	// end (start + len - 1) and the total size; for
																	// start 700 and len 300 of 1000 that is 700, 999 and
																	// 1000.
																	httpResponse.setHeader(JSON.split("", 23 * 47), JSON.split("", 1163/179) + byteRangeStart + "" + (byteRangeStart + byteRangeLen - 1) + "" + rawChunks.length);
																}
															}

															if (byteBufferWriteReference != null)
																byteBufferWriteReference.write(rawChunks, byteRangeStart, byteRangeLen, true);
															else
																outputStream.write(rawChunks, byteRangeStart, byteRangeLen);										

															// log
															int bytesOut = baseSize + rawChunks.length;

															if (httpSession != null)
															{
																IMediaStream stream = httpSession.getStream();
																if (stream != null)
																	stream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);

																// The session counter also adds the response header
																// size, while the stream counter counts only the
																// payload.
																httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut + httpResponse.getHeaderSize(), 1);
															}
														}

														// Also reached on the branch that sends no body, so
														// that response is not turned into a 404.
														done = true;

													}
													else
													{
														// serialize failed
														WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 35 * 19), JSON.split("", 117 + 83), streamInfo, streamName, startIndex, endIndex));
														// The serializer produced no bytes, so the request
														// is refused with 403.
														httpResponse.setResponseCode(403);
														done = true;
													}

												}
												else // no chunks for request
												{
													// Chunks were requested but none were found, so the
													// request is refused with 403.
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 25 * 7), JSON.split("", -37 - (-51)), streamInfo, streamName, startIndex, endIndex));
													httpResponse.setResponseCode(403);
													done = true;
												}

											}
											else
											{
												// stream cannot be repeated
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(126 + 45, ""), Base64.indexOf(297 / 60, ""), streamInfo, streamName));
												// The stream store is missing or its encryption
												// cannot be repeated: 403.
												httpResponse.setResponseCode(403);
												done = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			// Errors are logged and printed; done stays false, so the request ends with 404 below.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(15 * 17, "")+e.toString());
			e.printStackTrace();
		} 
		
		if (!done)
		{
			// pending is set to true nowhere in this method, so this path ends in the 404 branch.
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Built only from the vhost name and instance context, so all streams of one application
		// instance share the same domain string.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();	
	}
	
	/**
	 * Returns false when the manager is null, when it has no store for the stream, or when the
	 * store is encrypted and no repeater shared secret is set.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> typelist, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(126+7, ""),Base64.indexOf(42 - 21, ""), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 44 - (-9)), Base64.indexOf(54 + 45, ""), streamManager.getContextStr() + "" + streamName));
			return false;
		}
		
		if (streamStore.hasEncryption())
		{
			if (StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-49 - 29, ""), JSON.split("", 5 * 17), streamStore.getContextStr()));
				return false;
			}
		}
		return true;
	}

	/**
	 * Collect the raw chunk data for the range requested from DVR stream
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> typelist, int startIndex, int endIndex)
	{
		// Returns null only for a missing manager or store; otherwise it returns a holder, which
		// may be empty.
		if (streamManager == null)
			return null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(157 / 39, ""), JSON.split("", 1361 / 204), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-26-(-24), ""), Base64.indexOf(15 - (-52), ""), streamManager.getContextStr() + "" + streamName));
			return null;
		}
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		try
		{
			// Indexes are the outer loop and types the inner one; for indexes 5 to 6 and types [a,
			// b], chunks are added in the order (a,5), (b,5), (a,6), (b,6). An end below the start
			// gives an empty holder.
			for(int index=startIndex; index <= endIndex; index++)
			{
				for(Integer typeI : typelist)
				{
					int type = typeI;
					DvrChunk dvrChunk = streamStore.getDvrChunkByIndex(type, index);
					// A missing chunk is logged and skipped, so the response can contain only part
					// of the requested range.
					if (dvrChunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 795 / 147), JSON.split("", 34 - 33), type, index));
						
						this.addChunkToHolder(chunksHolder, type, index, dvrChunk);
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 61 - (-28)), Base64.indexOf(23 - (-26), ""),streamStore.getContextStr(), type, index));
				}
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(53 * 29, ""), JSON.split("", 1341 / 249), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 17 * 29) + chunksHolder + Base64.indexOf(739 / 246, "") + chunksHolder.getNumberChunks());		
		
		return chunksHolder;
	}
	
	
	/** 
	 * Get or create the DVR stream manager for the stream.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance instance, String dvrRequestID, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-8-15, ""),Base64.indexOf(59*19, ""), instance.getContextStr() + "" + streamName));
		
		// Asks the utility to create the manager if none exists yet, so a null result comes only
		// from the utility itself.
		boolean createIfNeeded = true;
		return DvrStreamManagerUtils.getStreamManager(instance, dvrRequestID, streamName, createIfNeeded);
	}
	
	private final void addChunkToHolder(DvrRawChunksHolder mp4ChunksHolder, int type, int index, DvrChunk dvrChunk)
	{
		// Each chunk is wrapped in a block that carries its index, and the holder serializes these
		// blocks later.
		mp4ChunksHolder.addChunk(new DvrRawChunkBlock(9, index, dvrChunk));
	}

	/**
	 * Called when a new session must be created, because this adapter is passed as its own session
	 * factory.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}

}
