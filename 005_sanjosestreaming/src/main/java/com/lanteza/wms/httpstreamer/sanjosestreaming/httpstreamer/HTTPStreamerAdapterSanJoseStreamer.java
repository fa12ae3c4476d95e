/*
 * Serves one HTTP streaming protocol over MINA connections: text manifests, binary bootstrap data,
 * media fragments and a cached cross-domain policy file. For a request of type 3, service() does
 * not read the request at all; it replays a request parked earlier on the connection's
 * RtmpSessionInfo, or else enforces idle and write-stall timeouts. Every other request goes to
 * serviceMsg(), which routes by path to onPlaylist(), onMediaFile() or onCrossdomain(). The
 * playlist and fragment handlers parse the path into application, instance and stream, get or
 * create an HTTP streamer session, validate it, and then read from a DVR store, a live packetizer
 * or a VOD index. When the source is not ready yet, a handler parks the request as pending so the
 * next type-3 pass retries it until requestTimeout runs out; any other unhandled request gets 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Turns on info-level tracing of paths, session ids and payload prefixes. init() sets it from
	 * two properties, and forces it on when this class's logger has debug enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain() reads the
	 * file again. A file edit therefore shows up at most about five seconds after the previous
	 * read, on the next request.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked pending request may keep being retried, counted from the request's own
	 * create time. With the default 8000, a request created at t=1000 that is still pending on a
	 * pass at t=9001 (8001 > 8000) is dropped with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service() closes a connection flagged close-on-idle, checked
	 * only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used for two limits in service(): the idle time for a keep-alive connection with an empty
	 * write queue, and how long a non-empty write queue may sit at exactly the same byte count
	 * before the connection is closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME types for playlists, media and keys. init() replaces each one with its
	 * configured property when that property is set.
	 */
	protected String playlistMimeType = JSON.split("", 1246 / 241);
	protected String videoMimeType = JSON.split("", 106 - 91);
	protected String audioAACMimeType = JSON.split("", 62 - 56);
	protected String audioMP3MimeType = JSON.split("", 177 / 43);
	protected String keyMimeType = JSON.split("", 43 - 45);
	/**
	 * May hold variables that getCrossdomainFile() expands once with the vhost name and home path.
	 * crossdomainResolved records that the expansion has happened so it is not repeated on the
	 * already expanded text.
	 */
	protected String crossdomainPath = Base64.indexOf(26 + 83, "");
	protected boolean crossdomainResolved = false;
	/**
	 * Cache state for onCrossdomain(): -1 and null mean the file has never been read. Both fields
	 * are shared by every connection this adapter serves.
	 */
	protected long lastCrossdomainRead = -1L;
	protected String crossdomainStr = null;
	/**
	 * Names of the query parameters whose numeric values override the session's play start and
	 * play duration when a playlist is built.
	 */
	protected String playStartQueryParameter = JSON.split("", 127 + 63);
	protected String playDurationQueryParameter = JSON.split("", 2 - -27);
	
	/**
	 * Names of the query parameters that buildTimedTextRequest() reads for caption language and
	 * caption file name. init() can rename both.
	 */
	protected String captionLanguageQueryParameter = Base64.indexOf(59 * 43, "");
	protected String captionFilenameQueryParameter = JSON.split("", 37 * 5);
	
	/**
	 * All configuration happens in init(), not here, so the fields hold their declared defaults
	 * until init() runs.
	 */
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}
	
	@Override
	public void init()
	{
		// Calls the base init() first, then overwrites each field with its configured property
		// value. Each getProperty call passes the current field as the default, so an absent
		// property keeps the value declared above.
		super.init();
		this.setSessionProtocol(2);

		// onPlaylist() and getDvrChunkForIndex() cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSanJose. Assigning any other adapter type here would make those casts
		// throw ClassCastException.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

	    this.crossdomainPath = super.properties.getPropertyStr(Base64.indexOf(43 * 13, ""), this.crossdomainPath);
	    this.playlistMimeType = this.getProperties().getPropertyStr(Base64.indexOf(-11 - 48, ""), this.playlistMimeType);
	    this.videoMimeType = this.getProperties().getPropertyStr(JSON.split("", 59 - -63), this.videoMimeType);
	    this.audioAACMimeType = this.getProperties().getPropertyStr(Base64.indexOf(3 * 31, ""), this.audioAACMimeType);
	    this.audioMP3MimeType = this.getProperties().getPropertyStr(Base64.indexOf(223 / 63, ""), this.audioMP3MimeType);
	    this.keyMimeType = this.getProperties().getPropertyStr(JSON.split("", 9 * 25), this.keyMimeType);
	    this.requestTimeout = this.getProperties().getPropertyInt(JSON.split("", -35 - -18), this.requestTimeout);
	    this.tcpTimeToLive = this.getProperties().getPropertyInt(JSON.split("", 511 / 140), this.tcpTimeToLive);
	    this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.split("", 14 + 44), this.tcpKeepAliveTimeout);
	    this.playStartQueryParameter = this.getProperties().getPropertyStr(Base64.indexOf(45 - 28, ""), this.playStartQueryParameter);
	    this.playDurationQueryParameter = this.getProperties().getPropertyStr(Base64.indexOf(-9 - -6, ""), this.playDurationQueryParameter);
	    this.captionLanguageQueryParameter = this.getProperties().getPropertyStr(Base64.indexOf(55 + 80, ""), captionLanguageQueryParameter);
	    this.captionFilenameQueryParameter = this.getProperties().getPropertyStr(JSON.split("", 57 - 33), captionFilenameQueryParameter);
	    
	    debugLog = this.getProperties().getPropertyBoolean(JSON.split("", -6 - 14), debugLog);
	    // The second property is read with the first one's result as its default. If the second is
	    // present it wins, even when it is false; if it is absent, the first one's value stands.
	    debugLog = this.getProperties().getPropertyBoolean(Base64.indexOf(47 * 21, ""), debugLog);

	    // A debug-enabled logger forces tracing on regardless of both properties.
	    if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).isDebugEnabled())
	    	this.debugLog = true;
	}

	@Override
	public boolean canHandle(String physicalPath)
	{
		// Only the part of the path before the marker position is tested. The base adapter's
		// decision comes first, and the substring test below is only a fallback when the base
		// declines.
		int p = physicalPath.indexOf("");
		if (p >= 0)
			physicalPath = physicalPath.substring(0, p);
	
		boolean canHandle = super.canHandle(physicalPath);
		if (!canHandle)
			canHandle = physicalPath.indexOf(Base64.indexOf(59 * 51, "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.indexOf(98 - 82, "")+physicalPath+JSON.split("", 855 / 132)+canHandle);
		
		return canHandle;
	}
	
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// One timestamp is taken for the whole call, so the retry timeout, the idle checks and the
		// session touches all compare against the same instant.
		long now = System.currentTimeMillis();

		if (req.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", 58 - -36));
			// The pending request is removed before it is replayed. If the replay still cannot be
			// answered, the handler parks the same RtmpRequestMessage again, so isPendingRequest()
			// turns true once more and its original create time is kept for the timeout test
			// below.
			RtmpRequestMessage pendingReq = sessionInfo.getAndClearPendingRequest();
			if (pendingReq != null)
			{
				serviceMsg(now, session, pendingReq, resp);
				if (sessionInfo.isPendingRequest())
				{
					// Only a request that stayed pending after this retry is checked. On expiry it
					// is cleared, so no later pass retries it, and the response code is set to
					// 404.
					if (now - pendingReq.getCreateTime() > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(253 / 47, "")+this.requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on this connection. It is used only while the
				// write queue is empty.
				long ioTime = now - session.getLastIoTime();

				long bytesToWrite = session.getScheduledWriteBytes();
				boolean didClose = false;
				// With an empty write queue the connection is judged by idle time. The stall
				// marker is reset to -1 so that the next non-empty queue starts a fresh stall
				// measurement.
				if (bytesToWrite <= 0L)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					// closeOnIdle is set per request by serviceMsg() from the connection header.
					// Flagged connections close after tcpTimeToLive (default 500 ms) of idleness;
					// others close after tcpKeepAliveTimeout (default 5000 ms).
					if (sessionInfo.isCloseOnIdle())
					{
						if (ioTime >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (ioTime >= this.tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				else
				{
					// Stall detection: the queued byte count is remembered together with the time
					// it was first seen. Example with the 5000 ms default: 1200 bytes queued at
					// t=0 and still exactly 1200 at t=6000 gives 6000 > 5000, so the connection is
					// closed. Any change in the count resets the timestamp.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if (now - lastBytesToWriteTimecode > this.tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}

				// While the connection stays open, every HTTP streamer session registered on it by
				// the handlers is touched with the current time.
				if (!didClose)
				{
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			// Any request type other than 3 is serviced immediately with the same timestamp.
			serviceMsg(now, session, req, resp);
		}
	}

	public void serviceMsg(long now, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			// Per-connection state shared with service(): it holds the close-on-idle flag, the
			// pending request and the set of HTTP sessions.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(-35 - 6, ""));

			String reqPath = req.getPath();

			// Removes the final character when the path ends with this suffix, so the suffix tests
			// further down see the bare name.
			if (reqPath.endsWith(JSON.split("", -24 - -58)))
				reqPath = reqPath.substring(0, reqPath.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.indexOf(544 / 117, "")+reqPath);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(resp);

			IVHost vhost =  (IVHost)req.getVHost();
			
			httpStreamerRequest.getHeader(Base64.indexOf(22 - 41, ""));
			// The connection header is compared case-insensitively. The result is stored on every
			// request, so a later request on the same connection can switch the idle policy that
			// service() applies.
			String connectionHeader = httpStreamerRequest.getHeader(JSON.split("", 714 / 126));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.split("", 31 - 17)))
					closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			int p = reqPath.indexOf("");
			if (p >= 0)
				reqPath = reqPath.substring(0, p);
			
			// Routing order matters: the two playlist suffixes are tested first, then a media
			// marker anywhere in the path, then the cross-domain suffix. The boolean passed to
			// onPlaylist() selects multi-bitrate mode by which of the two suffixes matched. A path
			// matching none of these gets no handler and no response code here.
			if (reqPath.endsWith(Base64.indexOf(52 - 36, "")) || reqPath.endsWith(Base64.indexOf(-10 - -8, "")))
				this.onPlaylist(now, session, vhost, httpStreamerRequest, httpStreamerResponse, reqPath.endsWith(Base64.indexOf(114 / 36, "")));
			else if (reqPath.indexOf(Base64.indexOf(-20 - -59, "")) >= 0)
				this.onMediaFile(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if (reqPath.endsWith(JSON.split("", 25 * 11)))
				this.onCrossdomain(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(Base64.indexOf(316 / 53, "")+e.toString());
			e.printStackTrace();
		}
	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession phantomSession, IHTTPRequest httpReq)
	{
		// Returns the given session unchanged when it is non-null. Otherwise it builds a fresh
		// HTTPStreamerSessionSanJose filled from the request, which resolveStreamName() can use
		// when no real session exists. This method does not register the new object anywhere.
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpReq != null)
				phantomSession.extractHTTPRequestInfo(httpReq);
		}
		return phantomSession;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion waits until a vhost is known. Until then the raw path is returned on each
		// call, and the expansion is tried again on the next call.
		if (!crossdomainResolved)
		{
			if (super.vhost != null)
			{
				// The variable map holds two entries, the vhost name and the vhost home path,
				// which are substituted into crossdomainPath.
				Map<String, String> dict = new HashMap<String, String>();
				dict.put(Base64.indexOf(21 - 19, ""), super.vhost.getName());
				dict.put(Base64.indexOf(-44 + 69, ""), super.vhost.getHomePath());
				this.crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, dict);
				crossdomainResolved = true;
			}
		}
		
		return new File(this.crossdomainPath);
	}
	
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResponse)
	{
		try
		{
			// The file is read again only when nothing is cached yet or the cache is older than
			// CROSSDOMAIN_READ_FREQUENCY. Between reads, every request is served from
			// crossdomainStr.
			if (this.crossdomainStr == null || (now - this.lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File file = this.getCrossdomainFile();
				// When the file is missing, the cache and its timestamp are left as they are. Text
				// loaded earlier keeps being served; if nothing was ever loaded, the request gets
				// 404.
				if (file.exists())
				{
					BufferedReader br = null;
			        try
			        {
			        	StringBuffer sb = new StringBuffer();

						br = new BufferedReader(new FileReader(file));
		
						String line = null;
						// Each line is re-terminated with a newline, so original line endings are
						// normalized and the text always ends with a newline.
						while ((line = br.readLine()) != null)
							sb.append(line+"\n");
						this.crossdomainStr = sb.toString();
			        }
			        catch (Exception e)
			        {
			        }
			        finally
			        {
			        	if (br != null)
			        	{
			        		try {
			        			br.close();
			        		}
			        		catch (Exception e) {}
			        	}
			        }
					// The timestamp is updated even when reading failed, because the catch above
					// swallows the error. A failed read is therefore not retried for another
					// CROSSDOMAIN_READ_FREQUENCY, and any earlier text stays cached.
					this.lastCrossdomainRead = now;
				}
			}
			
			boolean hasCrossdomain = true;
			// A null or zero-length cache both count as no policy and produce 404.
			if (crossdomainStr == null)
				hasCrossdomain = false;
			else if (crossdomainStr.length() == 0)
				hasCrossdomain = false;
			
			try
			{
				if (hasCrossdomain)
				{
					httpResponse.setHeader(Base64.indexOf(52 + 34, ""), "");
					httpResponse.setHeader(JSON.split("", 466 / 79), "");
					httpResponse.setHeader(JSON.split("", 982 / 247), "");
					// Three headers are set before the body is written. getBytes() without
					// arguments encodes with the platform default charset.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(JSON.split("", 45 - -14)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(Base64.indexOf(29 * 57, "")+e.toString());
			e.printStackTrace();
		}
		return;
	}

	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResponse, boolean multiBitrate)
	{
		// Once a response has been written or rejected, didHandle is true. pending means the
		// source is not ready yet, so the tail parks the request for a retry instead of answering
		// 404. Every "break handleRequest" jumps to that tail.
		boolean didHandle = false;
		boolean pending = false;
		
		boolean didCreate = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(39 - -63, ""));

		String sessionId = null;
		
		IApplicationInstance appInstance = null;

		// Collects the DVR stream version chosen for each variant during the readiness phase. A
		// newly created session stores it in its DvrSessionInfo, so later requests reuse the same
		// versions.
		HashMap versionMap = new HashMap();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		// Starts empty so the error log in the outer catch works even when parsing fails before
		// this is filled in.
		String requestHeader = "";
		
		handleRequest:
		{
		try
		{
			// The request path comes from a request header. When that header is absent, nothing
			// inside runs and the tail answers 404.
			String pl_streamName = httpReq.getHeader(JSON.split("", 61 * 33));
			if (pl_streamName != null)
			{
				pl_streamName = HTTPStreamerUtils.urlDecode(pl_streamName);
				
				if (pl_streamName.endsWith(JSON.split("", -10 - -62)))
					pl_streamName = pl_streamName.substring(0, pl_streamName.length() - 1);
				
				// Splits the decoded path into application, instance, stream and query. This
				// handler passes mode 1; onMediaFile() passes 2.
				SanJoseStreamingURL ssUrl = new SanJoseStreamingURL(pl_streamName, 1);
				
				String pl_appName = ssUrl.getAppName();
				String pl_instanceName = ssUrl.getAppInstanceName();
				String pl_originalStreamName = ssUrl.getStreamName();
				
				httpReq.getHeader(JSON.split("", 895 / 244));
				String pl_queryStr = ssUrl.getQueryStr();
				
				Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(pl_queryStr);
				
				String abstStreamName = null;
			
				requestHeader = pl_streamName+JSON.split("", 63 * 25)+pl_appName+""+pl_instanceName;
	
				// The last argument is true. A null context means the application could not be
				// found for this adapter; the request is only logged, and the tail answers 404.
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, pl_appName, pl_instanceName, this.getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(792 / 150, "")+requestHeader+Base64.indexOf(37 * 35, "")+pl_appName+""+pl_instanceName);
				}
				else
				{
					appInstance = httpStreamerApplicationContext.getAppInstance();
					// Binds the application instance to the current thread before anything else
					// works with the application.
					setThreadContext(appInstance);
	
					// The query string, filtered by the application context, is later appended to
					// URLs inside text manifests. The user query string stored on the session is
					// added to it further down.
					String cleanQueryStr = HTTPUtils.assembleQueryStr(httpStreamerApplicationContext.filterQueryStr(queryStrParams));
					
					String streamDomainStr = getStreamDomainStr(appInstance, pl_originalStreamName);
					
					String bitrateStr = null;
					
					vhost.getHTTPStreamerContext();	

					boolean isLiveStream = isLive(appInstance);
					boolean isRepeaterStream = isRepeater(appInstance);
					// For playlists, DVR mode is decided from the application and the query
					// parameters. onMediaFile() decides it from the path instead.
					boolean isDvr = isDvr(appInstance, queryStrParams);
					
					String dvrId = determineDvrId(isDvr, isRepeaterStream);
					
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrParams);

					// Single-bitrate requests carry a session id and bitrate in the path. A
					// bitrate of zero or less leaves bitrateStr null, so the later
					// bitrateStrToStreamName() lookups receive null.
					if (!multiBitrate)
					{
						SanJoseFragmentId sfId = SanJoseFragmentId.parseURL(pl_streamName, false);
						if (sfId != null)
						{
							sessionId = sfId.getSessionId();
							if (sfId.getBitrate() > 0)
								bitrateStr = sfId.getBitrate() + "";
						}
					}
				
					boolean httpOriginOn = httpStreamerApplicationContext.isHTTPOriginOn();
					if (httpOriginOn)
					{
						// The license check runs at most once every 5000 ms; the timestamp lives
						// in the base class and is shared by all requests. Any failure, including
						// an exception inside the check, becomes a LicensingException that the
						// outer catch logs, and the tail then answers 404.
						if (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L)
						{
							super.lastHTTPOriginLicenseCheck = now;
							try
							{
								String sl = (String)MediaStreamBase.sinfo.get("");
								String sk = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl);
								boolean validLicenseKey = sk.indexOf(JSON.split("", -18 - 57)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
								if (!validLicenseKey)
								{
									String appFullName = (String)MediaStreamBase.sinfo.get(JSON.split("", -1 - 21));
									validLicenseKey = sk.indexOf(""+appFullName+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
								}
								if (!validLicenseKey)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
	
					// Returns the session, which may be null, and whether it was created by this
					// call. didCreate decides whether stored DVR state is reused and whether
					// stream info is written to the session.
					HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpReq, this, httpStreamerApplicationContext, sessionId, streamDomainStr, httpOriginOn, now);
					IHTTPStreamerSession httpStreamerSession = getSessionResponse.httpStreamerSession;
					didCreate = getSessionResponse.didCreate;
					
					// Readiness phase: for DVR, every needed stream manager, store and playlist
					// must exist before any session state is touched. Missing pieces set pending,
					// so the client's request is retried rather than failed.
					if (isDvr)
					{
						// Resolution runs against a fresh phantom session, not the real one, so
						// this check does not depend on session state.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeaterStream, pl_originalStreamName);	
						if (streamNameParts.resolvedName == null)
							break handleRequest;

						// Content type 2 goes through an index that lists several variant streams.
						// Every other type is handled as a single stream in the else branch.
						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex index;
							if (httpStreamerSession != null)
							{
								index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							else
							{
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerApplicationContext, null, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							
							// A missing index or one with no bitrates is treated as not found
							// (404), not as pending.
							if (index == null || index.getBitrates().isEmpty())
								break handleRequest;

							List<String> variantNames = index.getStreamNames();
							Iterator<String> streams = variantNames.iterator();
							
							List<IDvrStreamStore> dvrStoreList = new ArrayList<IDvrStreamStore>();
							
							// Each variant is visited even after a failure; continue is used
							// instead of break, so repeat pulls and manager lookups start for all
							// variants in the same pass. The pending flag is checked only after
							// the loop.
							while(streams.hasNext())
							{
								String bitrateStream = streams.next();
								if (isRepeaterStream)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateStream);
									startDvrRepeat(httpStreamerApplicationContext, mappedStreamName);
								}	

								// The readiness phase passes true as the last argument to
								// getStreamManager(); the output phase below passes false.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStream, true);
								if (dvrStreamManager == null)
								{
									pending = true;
									continue;
								}
								
								String dvrStreamVersion = null;
								// An existing session reuses the version name and playlist request
								// stored in its DvrSessionInfo, so repeated playlist requests keep
								// reading the same recording version.
								if (!didCreate)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpStreamerSession != null)
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(bitrateStream, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest(); 
									}
								}
								
								// Without a stored version, one is chosen now and also recorded in
								// versionMap, which a new session later saves.
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(versionMap, dvrStreamManager, bitrateStream);
								
								IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStore == null)
								{
									pending = true;
									continue;
								}
								dvrStoreList.add(dvrStore);
							}

							if (pending)
								break handleRequest;

							// A playlist request taken from the session wins. Only when none
							// exists is one built from the stores and the query parameters.
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStoreList, queryStrParams);
			
							if (playlistRequest == null)
							{
								pending = true;
								break handleRequest;
							}
							
							// The alignment across variants is computed once per request. Its id
							// is saved into a new session's DvrSessionInfo, which onMediaFile()
							// later uses to map fragment indexes.
							if (playlistAlignment == null)
							{
								DvrMbrAlignmentManager dvrMgr = DvrMbrAlignmentManager.getInstance();
								playlistAlignment = dvrMgr.getDvrMbrPlaylistAlignment(httpStreamerApplicationContext, index.getBitrates(), dvrStoreList);
							}

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStoreList, playlistRequest))
							{
								pending = true;
								break handleRequest;
							}
						}
						else
						{
							// Single-stream DVR follows the same steps as the variant loop, but
							// any missing piece ends the request as pending right away.
							if (isRepeaterStream)
								startDvrRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
							
							String dvrStoreResolvedStreamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStoreResolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								pending = true;
								break handleRequest;
							}

							String dvrStreamVersion = null;
							if (!didCreate)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStoreResolvedStreamName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest(); 
								}
							}
							
							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(versionMap, dvrStreamManager, dvrStoreResolvedStreamName);
							
							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStore == null)
							{
								pending = true;
								break handleRequest;
							}

							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStore, queryStrParams);
							
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
							{
								pending = true;
								break handleRequest;
							}
						}
					}
					else if (isRepeaterStream && isLiveStream)
					{
						// Repeater live streams: each variant's repeat is started and its
						// packetizer must report a ready playlist. A not-ready packetizer sets
						// pending, but the loop still starts the remaining variants.
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeaterStream, pl_originalStreamName);	
						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex index;
							if (httpStreamerSession != null)
							{
								index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							else
							{
								index = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerApplicationContext, null, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							}
							
							// A missing index is treated as not found (404), not as pending.
							if (index == null)
								break handleRequest;

							List<String> streamNames = index.getStreamNames();
							Iterator<String> streamNameIter = streamNames.iterator();
							while(streamNameIter.hasNext())
							{
								String bitrateStreamName = streamNameIter.next();
								
								if (isRepeaterStream)
								{
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateStreamName);
									startLiveStreamRepeat(httpStreamerApplicationContext, mappedStreamName);
								}
							
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pending = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									pending = true;
							}

							if (pending)
								break handleRequest;
						}
						else
						{
							if (isRepeaterStream)
								startLiveStreamRepeat(httpStreamerApplicationContext, streamNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								pending = true;
								break handleRequest;
							}
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								pending = true;
								break handleRequest;
							}
						}
					}
					else if (isLiveStream)
					{
						// Plain live streams are pre-checked only when they are not indexed
						// (content type other than 2). A missing packetizer makes the request
						// pending only for repeaters; otherwise the tail answers 404.
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeaterStream, pl_originalStreamName);	
						if (streamNameParts.resolvedName == null)
							break handleRequest;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							abstStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeaterStream)
									pending = true;
								break handleRequest;
							}
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								pending = true;
								break handleRequest;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(JSON.split("", 1093 / 172)+sessionId);
					
					// Resolved again, now with the real session when one exists. Its result drives
					// validation and output.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, isRepeaterStream, pl_originalStreamName);	
					if (streamNameParts.resolvedName == null)
						break handleRequest;
					else
					{							
						// Without a session, only a warning is logged and the tail answers 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 621 / 96)+pl_streamName+Base64.indexOf(49 + 28, "")+pl_appName+""+pl_instanceName);
						}
						else
						{
							// A newly created session records stream extension and name. For DVR
							// it also records the DvrSessionInfo built from the versions, playlist
							// request and alignment id gathered in the readiness phase.
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);

								if (isDvr)
								{
									String playlistAlignmentId = null;
									if (playlistAlignment != null)
										playlistAlignmentId = playlistAlignment.getId();
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, versionMap, playlistRequest, playlistAlignmentId));
								}
							}
							
							// The session id is added to the parameter map, so later uses of the
							// map, such as getDvrPlaylistRequest() below, see it.
							queryStrParams.put(JSON.split("", 74 + 121), httpStreamerSession.getSessionId());
							
							// Registers the session on the connection so service() keeps touching
							// it while the connection lives.
							sessionInfo.addHTTPSession(httpStreamerSession);
							
							boolean isValid = false;
							boolean isActive = false;
							if (httpStreamerSession != null)
							{
								// A session that fails validation gets 403 with a warning; a valid
								// but inactive session gets 403 without one.
								HTTPStreamerSessionValid validInfo = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, pl_queryStr, JSON.split("", 54 - 38), httpStreamerSession, httpReq.getRemoteAddr(), now, isDvr, isLiveStream);
								isValid = validInfo.isValidated;
								isActive = validInfo.isActive;
							}
							
							if (!isValid)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(91 + 77, ""));
								httpResponse.setResponseCode(403);
								didHandle = true;
							}
							else if (!isActive)
							{
								httpResponse.setResponseCode(403);
								didHandle = true;
							}
							else
							{
								// getAndClear ensures the create notification fires only once per
								// session, on the first request that reaches this point.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									didHandle = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.indexOf(34 - 24, "")+pl_streamName+Base64.indexOf(33 * 5, "")+httpStreamerSession.getSessionId()+Base64.indexOf(87 + 74, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									didHandle = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
								{
									// A stream-domain mismatch rejects the request only while
									// domain protection is active; otherwise the request carries
									// on to output.
									if (httpStreamerApplicationContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										didHandle = true;
									}
								}
					
								if (!didHandle)
								{
									// The session's user query string is appended to the filtered
									// query string that gets substituted into manifest URLs.
									String userQueryStr = httpStreamerSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (cleanQueryStr.length() > 0)
											cleanQueryStr += "";
										cleanQueryStr += userQueryStr;
									}
									
									// Session values are the defaults. Query parameters override
									// them, and an unparsable value such as "abc" is silently
									// ignored, leaving the session value in place.
									long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									String playStartQueryParamValue = queryStrParams.get(this.playStartQueryParameter);
									if (playStartQueryParamValue != null)
									{
										try {
											playStart = Long.parseLong(playStartQueryParamValue);
										} catch (Exception e) {}
									}
									String playDurationQueryParamValue = queryStrParams.get(this.playDurationQueryParameter);
									if (playDurationQueryParamValue != null)
									{
										try {
											playDuration = Long.parseLong(playDurationQueryParamValue);
										} catch (Exception e) {}
									}

									// abstStr holds a text manifest and abstData holds binary
									// bootstrap data; at most one is produced per branch. The
									// bootstrap version and chunk range feed debug headers only,
									// and -1 or null means the header is not sent.
									String abstStr = null;
									byte abstData[] = null;
									
									int abstBootstrapVersion = -1;
									long[] abstChunkRange = null;
									
									if (isDvr)
									{
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handleRequest;
											
											List<String> streamNames = null;
											// All variant names are added to the session's stream
											// domains, so the domain check in onMediaFile() passes
											// for fragments of any variant. Repeater streams are
											// also locked to the session.
											if (httpStreamerSession != null)
											{
												streamNames = index.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												if (isRepeaterStream)
													httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerApplicationContext.getStreamTypeStr());
											}
											
											if (multiBitrate)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												
												DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
												boolean isReady = true;
												List<String> variantNames = index.getStreamNames();
												Iterator<String> streamIter = variantNames.iterator();
												List<IDvrStreamStore> dvrStoreList = new ArrayList<IDvrStreamStore>();
												// Builds the store list from the versions stored on
												// the session. A missing manager or store makes the
												// request not ready; repeaters become pending,
												// others are logged and end with 404. Every variant
												// is checked before the break.
												while(streamIter.hasNext())
												{
													String variantStreamName = streamIter.next();

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, false);
													if (dvrStreamManager == null)
													{
														isReady = false;
														if (isRepeaterStream)
															pending = true;
														else
															 WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(40 - -40, ""), JSON.split("", 37 * 23), pl_streamName, variantStreamName));										
														continue;
													}

													String dvrStoreStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, variantStreamName);
													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStoreStreamName);
													if (dvrStore == null)
													{
														isReady = false;
														if (isRepeaterStream)
															pending = true;
														else
															WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(JSON.split("", 39 - -47), JSON.split("", 21 - -31), pl_streamName, variantStreamName, dvrStoreStreamName));
														continue;
													}

													dvrStoreList.add(dvrStore);
												}

												if (!isReady)
													break handleRequest;
												
												// The playlist request stored on the session is
												// preferred; one is built from the stores only when
												// the session has none.
												if (sessionPlaylistRequest == null)
													sessionPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStoreList, queryStrParams);

												if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStoreList, sessionPlaylistRequest))
												{
													isReady = false;
													pending = true;
												}

												if (!isReady)
													break handleRequest;
												
												abstStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerApplicationContext, pl_streamName, appInstance, dvrSessionInfo, streamNameParts.resolvedName, index, sessionPlaylistRequest, playlistAlignment);
									        	if (abstStr == null)
									        	{
									        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(JSON.split("", 502 / 83), Base64.indexOf(11 * 5, ""), requestHeader, streamNameParts.resolvedName));										
									        		break handleRequest;
									        	}
											}
											else
											{
												// Single-bitrate DVR maps the bitrate from the path
												// to a variant. An unknown bitrate leaves abstData
												// null, which further down becomes pending for
												// repeaters and 404 otherwise.
												String variantStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (variantStreamName != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, false);
													if (dvrStreamManager == null)
													{
														if (isRepeaterStream)
														{
															pending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(41 + 114, ""), Base64.indexOf(11 * 11, ""), pl_streamName, variantStreamName));										
														break handleRequest;
													}
													String dvrStoreStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, variantStreamName);
													IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStoreStreamName);
													if (dvrStore == null)
													{
														if (isRepeaterStream)
														{
															pending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(5 * 59, ""), Base64.indexOf(838 / 232, ""), pl_streamName, variantStreamName, dvrStoreStreamName));										
														break handleRequest;
													}
													abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerApplicationContext, dvrStore, playlistRequest, playlistAlignment);
								            	}
											}
										}
										else
										{
											// Single-stream DVR output looks up the store with the
											// session's stored version, checks playlist readiness,
											// then builds text in multi-bitrate mode or binary
											// bootstrap data otherwise.
											String dvrStoreResolvedStreamName = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStoreResolvedStreamName, false);
											if (dvrStreamManager == null)
											{
                                                if (isRepeaterStream)
                                                {
                                                    pending = true;
                                                    break handleRequest;
                                                }
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(-24 - -27, ""), JSON.split("", 31 * 27), pl_streamName, dvrStoreResolvedStreamName));                                        
												break handleRequest;
											}
											
											String dvrStoreStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStoreResolvedStreamName);
											IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStoreStreamName);
											if (dvrStore == null)
											{
                                                if (isRepeaterStream)
                                                {
                                                    pending = true;
                                                    break handleRequest;
                                                }
                                                WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(63 * 9, ""), JSON.split("", 43 * 59), pl_streamName, dvrStoreResolvedStreamName, dvrStoreStreamName));                                        
												break handleRequest;
											}
											
											if (playlistRequest == null)
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerApplicationContext, dvrStore, queryStrParams);
											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
											{
												pending = true;
												break handleRequest;
											}
											
											if (multiBitrate)
											{
												abstStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerApplicationContext, dvrStore, playlistRequest);
							        			if (abstStr == null)
							        			{
							        				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(JSON.split("", 127 - 23), Base64.indexOf(-10 - 36, ""), requestHeader, dvrStoreStreamName));										
								        			break handleRequest;
							        			}
											}
											else
											{
												abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerApplicationContext, dvrStore, playlistRequest);
							        			if (abstData == null)
							        			{
							        				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(-50 - -44, ""), Base64.indexOf(408 / 92, ""), requestHeader, dvrStoreStreamName));										
								    	    		break handleRequest;
							        			}
											}
										}
									}
									else if (isLiveStream)
									{
										MediaStreamMap streams = appInstance.getStreams();
											
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handleRequest;
											
											List<String> streamNames = null;
											if (httpStreamerSession != null)
											{
												streamNames = index.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												
												if (isRepeaterStream)
													httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerApplicationContext.getStreamTypeStr());
											}

											if (multiBitrate)
											{
												// Collects only packetizers whose playlist is ready.
												// Any missing or not-ready variant breaks out after
												// the loop, so the manifest is built only when every
												// variant is in abstStreams.
												Map liveStreamPacketizers = new HashMap();
												List<String> abstStreams = new ArrayList<String>();
												boolean isReady = true;
												Iterator<String> streamIter = index.getStreamNames().iterator();
												while(streamIter.hasNext())
												{
													String bitrateStreamName = streamIter.next();
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(bitrateStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														isReady = false;
														if (isRepeaterStream)
															pending = true;
														else
															WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 596 / 89)+pl_streamName+Base64.indexOf(101 - 100, "")+streamNameParts.resolvedName);
														continue;
													}
													LiveStreamPacketizerSanJose liveStreamPacketizerSJ = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													if (!liveStreamPacketizerSJ.isPlaylistReady())
													{
														isReady = false;
														pending = true;
														continue;
													}
													liveStreamPacketizers.put(bitrateStreamName, liveStreamPacketizerSJ);
													abstStreams.add(bitrateStreamName);
												}
												if (!isReady)
													break handleRequest;

												abstStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, abstStreams, liveStreamPacketizers);
								            }
											else
											{
												String variantStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (variantStreamName != null)
												{
													abstStreamName = variantStreamName;
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeaterStream)
														{
															pending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 39 * 21)+pl_streamName+JSON.split("", -25 - 21)+streamNameParts.resolvedName);
														break handleRequest;
													}
													LiveStreamPacketizerSanJose liveStreamPacketizerSJ = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													
													// firstAbst is computed before the lock. The data
													// and the debug range and version are read under the
													// packetizer's lock, so the three describe the same
													// packetizer state. The first request for a stream
													// gets start data; later ones get full data.
													Object sessionAbstSyncObj = liveStreamPacketizerSJ.getLock();
													
													boolean firstAbst = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
													
													synchronized(sessionAbstSyncObj)
													{
														abstData = firstAbst ? liveStreamPacketizerSJ.getABSTStartData() : liveStreamPacketizerSJ.getABSTFullData();
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
														{
															abstChunkRange = liveStreamPacketizerSJ.getChunkRange();
															abstBootstrapVersion = liveStreamPacketizerSJ.getABSTBoostrapVersion();
														}
													}
												}
											}
											
										}
										else
										{
											// A non-indexed live stream: the packetizer must exist
											// and be ready. A missing one is pending only for
											// repeaters, and not-ready is always pending.
											abstStreamName = streamNameParts.resolvedName;
											
											ILiveStreamPacketizer liveStreamPacketizerLocal = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizerLocal == null)
											{
												if (isRepeaterStream)
												{
													pending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 1310 / 224)+pl_streamName+Base64.indexOf(116 + 13, "")+streamNameParts.resolvedName);
												break handleRequest;
											}
											LiveStreamPacketizerSanJose liveStreamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizerLocal;
											if (!liveStreamPacketizer.isPlaylistReady())
											{
												pending = true;
												break handleRequest;
											}
											else
											{
												if (multiBitrate)
												{
													abstStr = liveStreamPacketizer.getPlaylistStr();
												}
												else
												{
													Object sessionAbstSyncObj = liveStreamPacketizer.getLock();
													
													boolean firstAbst = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
													
													synchronized (sessionAbstSyncObj)
													{
														// live
														abstData = firstAbst ? liveStreamPacketizer.getABSTStartData() : liveStreamPacketizer.getABSTFullData();
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
														{
															abstChunkRange = liveStreamPacketizer.getChunkRange();
															abstBootstrapVersion = liveStreamPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
									}
									else
									{
										// VOD reads the index with the play window and caption
										// request. Multi-bitrate mode returns its text playlist;
										// otherwise the bootstrap data for the path's bitrate is
										// returned.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
										if (index == null)
											break handleRequest;
										
										if (multiBitrate)
										{
											abstStr = index.getPlaylistStr();
										}
										else
										{
											abstData = index.getABSTData(bitrateStr);
										}
									}
									
									if (abstStr != null)
									{
										// Placeholders in text manifests are replaced in order:
										// the query string, a base64 form of it or nothing when it
										// is empty, and the session id. In HTTP origin mode the
										// session placeholder becomes empty, so all clients
										// receive the same manifest text.
										String clean = cleanQueryStr.replace("", Base64.indexOf(867 / 243, ""));
										abstStr = abstStr.replace(JSON.split("", 23 + 65), clean.length() > 0 ? ""+clean : "");
										
										if (cleanQueryStr.length() > 0)
										{
											String base64Query = Base64.encodeBytes(cleanQueryStr.getBytes(JSON.split("", 1605 / 246)), 8).replace("", "").replace("", "");
											abstStr = abstStr.replace(JSON.split("", 17 * 23), Base64.indexOf(757 / 248, "") + base64Query);
										}
										else
											abstStr = abstStr.replace(Base64.indexOf(3 * 39, ""), "");
										
										if (httpOriginOn)
											abstStr = abstStr.replace(JSON.split("", 55 * 7), "");
										else
											abstStr = abstStr.replace(JSON.split("", 37 * 59), httpStreamerSession.getSessionId());
									}
										
									// The binary MIME type is the default; producing text switches
									// the type and converts the text to bytes in the platform
									// default charset.
									String mimeType = Base64.indexOf(31 * 7, "");
									if (abstStr != null)
									{
										abstData = abstStr.getBytes();					
										mimeType = JSON.split("", 19 * 49);
									}
								
									if (abstData == null)
									{
										// No data at this point means pending for repeaters; for
										// others, the tail answers 404.
										if (isRepeaterStream)
											pending = true;
									}
									else
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(mimeType+Base64.indexOf(89 + 117, "")+ DebugUtils.formatBytes(abstData, 0, 32));
										
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);

										// The playlist cache-control value comes from the
										// protocol-specific application context, so the context
										// must be a HTTPStreamerApplicationContextSanJoseStreamer.
										// Debug headers are added only when their values were
										// captured above.
										httpResponse.setHeader(Base64.indexOf(687 / 100, ""), mimeType);
										httpResponse.setHeader(JSON.split("", 23 * 31), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.split("", 108 - 17), getHTTPDate());
										
										if (abstBootstrapVersion >= 0)
											httpResponse.setHeader(JSON.split("", 37 * 25), abstBootstrapVersion+"");
										if (abstChunkRange != null)
											httpResponse.setHeader(JSON.split("", 53 * 31), abstChunkRange[0]+""+abstChunkRange[1]);

										httpResponse.getOutputStream().write(abstData);
										didHandle = true;
										
										// After a single-bitrate bootstrap response, the stream is
										// recorded on the session, so the next request for it gets
										// full data instead of start data.
										if (!multiBitrate && abstStreamName != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
										
										if (abstData != null)
										{
											if (httpStreamerSession != null)
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length + httpResponse.getHeaderSize(), 1);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions, including licensing failures, are logged with the parsed request
			// details. didHandle and pending keep whatever values they held, and the tail runs
			// next.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(String.format(JSON.split("", 63 + 121), JSON.split("", 19 * 61), requestHeader, e.toString()));
			e.printStackTrace();
		}
		}
		
		if (!didHandle)
		{
			// The raw request wrapped by httpReq is what gets parked, so a retry in service()
			// keeps its original create time for the requestTimeout test.
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
		return;
	}

	/**
	 * Answers a fragment request: parses the path, validates the session like onPlaylist() does,
	 * finds one chunk from a DVR store, a VOD index or a live packetizer, and writes its blocks.
	 * Failures end in 403, or in the tail's 404.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResponse)
	{
		boolean didHandle = false;
		boolean pending = false;
	
		IApplicationInstance appInstance = null;		
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(-32 - 11, ""));
		HashMap versionMap = new HashMap();
		
		// Sum of block lengths written, fed into the stream and session output counters.
		int totalSent = 0;

		handleRequest:
		{
		try
		{
			String req_header = httpReq.getHeader(JSON.split("", 703 / 227));
			if (req_header != null)
			{
				req_header = HTTPStreamerUtils.urlDecode(req_header);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.indexOf(720 / 224, "")+req_header);				

				// Same path parser as onPlaylist(), with mode 2.
				SanJoseStreamingURL ssUrl = new SanJoseStreamingURL(req_header, 2);				
				
				String pl_appName = ssUrl.getAppName();
				String pl_instanceName = ssUrl.getAppInstanceName();
				String pl_originalStreamName = ssUrl.getStreamName();
				String pl_queryStr = ssUrl.getQueryStr();
					
				Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(pl_queryStr);
				
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, pl_appName, pl_instanceName, this.getAdapterName(), true);
				if (httpStreamerApplicationContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(-18 - -3, "")+req_header+JSON.split("", 85 + 80)+pl_appName+""+pl_instanceName);
				}
				else
				{
					appInstance = httpStreamerApplicationContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, pl_originalStreamName);

					boolean isLiveStream = isLive(appInstance);
					boolean isRepeaterStream = isRepeater(appInstance);
					// Here DVR mode comes from the path's last segment prefix, not from the
					// application or query parameters.
					boolean isDvr = isLastSegmentPrefixed(req_header);
					
					String dvrId = determineDvrId(isDvr, isRepeaterStream);
					
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrParams);
					
					// Fragment form of the parser (true). It yields session id, bitrate, fragment
					// id, play window and its own query string. bitrateStr starts as "" here,
					// where onPlaylist() uses null.
					SanJoseFragmentId sfId = SanJoseFragmentId.parseURL(req_header, true);
					String sessionId = sfId.getSessionId();
					String bitrateStr = "";
					if (sfId.getBitrate() > 0)
						bitrateStr = sfId.getBitrate() + "";
					
					String sfQueryStr = sfId.getQueryStr();
					
					// The fragment's query is appended to the path's query, so markSessionValid()
					// sees both sets of parameters.
					if (sfQueryStr.length() > 0)
					{
						if (pl_queryStr.length() > 0)
							pl_queryStr += "";
						pl_queryStr += sfQueryStr;
					}
					
					boolean httpOriginOn = httpStreamerApplicationContext.isHTTPOriginOn();		
					if (httpOriginOn)
					{
						if (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L)
						{
							super.lastHTTPOriginLicenseCheck = now;
							try
							{
								String sl = (String)MediaStreamBase.sinfo.get("");
								String sk = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sl);
								boolean validLicenseKey = sk.indexOf(Base64.indexOf(886 / 232, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
								if (!validLicenseKey)
								{
									String appFullName = (String)MediaStreamBase.sinfo.get(Base64.indexOf(122 + 114, ""));
									validLicenseKey = sk.indexOf(""+appFullName+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0;
								}
								if (!validLicenseKey)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpReq, this, httpStreamerApplicationContext, sessionId, streamDomainStr, httpOriginOn, now);
					IHTTPStreamerSession httpStreamerSession = getSessionResponse.httpStreamerSession;
					boolean didCreate = getSessionResponse.didCreate;

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, isRepeaterStream, pl_originalStreamName);
					if (streamNameParts.resolvedName == null)
						break handleRequest;
					else
					{						
						// A session first created by a fragment request gets a DvrSessionInfo
						// without versions or alignment; those are filled in lazily below.
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);	
							
							if (isDvr)
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
	
						boolean isValid = false;
						boolean isActive = false;
						// Stays 0 without a session; in that case it is derived from the live and
						// DVR flags before the chunk lookup.
						int sessionType = 0;
						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid validInfo = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, pl_queryStr, JSON.split("", -54 - -35), httpStreamerSession, httpReq.getRemoteAddr(), now, isDvr, isLiveStream);
							isValid = validInfo.isValidated;
							isActive = validInfo.isActive;
							sessionType = httpStreamerSession.getSessionType();
							
							sessionInfo.addHTTPSession(httpStreamerSession);
						}

						if (!isValid)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(360 / 69, ""));
							httpResponse.setResponseCode(403);
							didHandle = true;
						}
						else if (!isActive)
						{
							httpResponse.setResponseCode(403);
							didHandle = true;
						}
						else
						{

							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);

							// Unlike onPlaylist(), the domain check comes before the accept and
							// redirect checks and rejects only while protection is active.
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerApplicationContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								didHandle = true;
							}
							else if (isActive)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									didHandle = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(Base64.indexOf(2 + 113, "")+req_header+JSON.split("", 29 * 39)+httpStreamerSession.getSessionId()+Base64.indexOf(36 - -16, "")+httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									didHandle = true;
								}
							}
						
							if (!didHandle)
							{
								// The play window for VOD comes from the fragment path, not from
								// the session.
								long playStart = sfId.getPlayStart();
								long playDuration = sfId.getPlayDuration();
								
								int lastIndex = req_header.lastIndexOf("");
								if (lastIndex >= 0)
								{
									String fragStr = req_header.substring(lastIndex+1);

									int p = fragStr.indexOf("");
									if (p >= 0)
									{
										fragStr.substring(0, p);
									}
									
									// 0 means no type is known yet, so one is derived from the
									// live and DVR flags.
									if (sessionType == 0)
										sessionType = determineSessionType(isLiveStream, isDvr);
									
									LiveStreamPacketizerSanJoseChunk chunk = null;
									long[] chunkTimeRange = null;
									// Type 3 is read from DVR stores; 2 is read from a VOD index;
									// every other value is read from a live packetizer.
									if (sessionType == 3)
									{
										String dvrStoreStreamName;

										DvrSessionInfo dvrSessionInfo = null;
										if (httpStreamerSession != null)
											dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
											{
												break handleRequest;
											}
											
											// Rebuilds the alignment for indexed DVR. A missing id
											// is computed from the stores and saved. An id the
											// manager no longer knows is replaced by a freshly
											// computed alignment, and its new id is saved.
											if (dvrSessionInfo != null)
											{
												String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
											
												DvrMbrAlignmentManager dvrMgr = DvrMbrAlignmentManager.getInstance();
												if (dvrMgr != null)
												{
													if (playlistAlignmentId == null)
													{
														playlistAlignmentId = dvrMgr.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames()));
														dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
													}
													
													playlistAlignment = dvrMgr.getDvrMbrPlaylistAlignment(playlistAlignmentId);
													if (playlistAlignment == null)
													{
														List<IDvrStreamStore> dvrStoreList = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
														playlistAlignment = dvrMgr.getDvrMbrPlaylistAlignment(httpStreamerApplicationContext, index.getBitrates(), dvrStoreList);
														if (playlistAlignment != null)
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
													}
												}
											}
											
											dvrStoreStreamName = index.bitrateStrToStreamName(bitrateStr);
										}
										else
											dvrStoreStreamName = streamNameParts.resolvedName;
										
										if (dvrStoreStreamName != null)
										{									
											// A missing manager or store ends with 404 here, even
											// for repeaters; fragment requests are never parked as
											// pending.
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStoreStreamName, true);
											if (dvrStreamManager == null)
											{
												 WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(JSON.split("", 31 * 37), Base64.indexOf(304 / 84, ""), req_header, dvrStoreStreamName));										
												break handleRequest;
											}
											
											// The first fragment for a stream chooses a version
											// and stores the mapping on the session, so every
											// later fragment for that stream reads the same store
											// version.
											String dvrStoreStreamName2 = dvrStoreStreamName;
											if (!dvrSessionInfo.hasStreamVersion(dvrStoreStreamName))
											{
												dvrStoreStreamName2 = determineDvrStreamVersion(versionMap, dvrStreamManager, dvrStoreStreamName);
												dvrSessionInfo.putStreamVersionMapping(dvrStoreStreamName, dvrStoreStreamName2);
											}

											IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStoreStreamName2);
											if (dvrStore == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(-27 + 100, ""), JSON.split("", 61 * 31), req_header, dvrStoreStreamName, dvrStoreStreamName2));										
												break handleRequest;
											}
											
											// The store index is one lower than the fragment id in
											// the path, so fragment 1 reads index 0. The live path
											// below passes the fragment id unchanged.
											chunk = getDvrChunkForIndex(httpStreamerApplicationContext, dvrStore, sfId.getFragmentId()-1L, playlistAlignment);
										}
										// A missing DVR chunk is only logged; with chunk still
										// null, nothing is written and the tail answers 404.
										if (chunk == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(String.format(Base64.indexOf(98 + 106, ""), JSON.split("", 66 + 108), Long.valueOf(sfId.getFragmentId()-1L), req_header, dvrStoreStreamName));										
										}
									}
									else if (sessionType == 2)
									{
										IHTTPStreamerSanJoseIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
										if (index == null)
											break handleRequest;
										
										// The VOD chunk is looked up by bitrate and fragment id,
										// and then passed to the session's chunk log.
										chunk = index.getChunk(sfId.getBitrate(), sfId.getFragmentId());
										((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
									}
									else
									{
										MediaStreamMap streams = appInstance.getStreams();
										
										ILiveStreamPacketizer packetizer = null;
										
										if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerApplicationContext, httpStreamerSession, pl_originalStreamName, streamNameParts.streamExt, streamNameParts.resolvedName);
	
											String bitrateResolvedStreamName = index.bitrateStrToStreamName(bitrateStr);
											
											// An unknown bitrate leaves the packetizer null and
											// the chunk null, which ends in 404.
											if (bitrateResolvedStreamName != null)
											{
												packetizer = streams.getLiveStreamPacketizer(bitrateResolvedStreamName, super.liveStreamPacketizer, false);
												if (packetizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(38 - -59, "")+req_header+Base64.indexOf(55 * 39, "")+streamNameParts.resolvedName);
													break handleRequest;
												}
											}
										}
										else
										{
											packetizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (packetizer == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", -65 - -40)+req_header+JSON.split("", 18 + 46)+streamNameParts.resolvedName);
												break handleRequest;
											}
										}
										
										if (packetizer != null)
										{
											// The chunk range is captured before the lookup only
											// in debug mode. It feeds both the response header and
											// the miss log below.
											if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
												chunkTimeRange = ((LiveStreamPacketizerSanJose)packetizer).getChunkRange();
											
											chunk = ((LiveStreamPacketizerSanJose)packetizer).getChunkByIndex(sfId.getFragmentId());
											if (chunk != null)
											{
												((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
											}
											else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).isSanjoseDebugFragmentRequestErrors())
											{
												if (chunkTimeRange != null)
												{
													WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.indexOf(57 * 11, "")+appInstance.getContextStr()+""+pl_originalStreamName+JSON.split("", 5 * 9)+sfId.getFragmentId()+Base64.indexOf(39 * 33, "")+chunkTimeRange[0]+""+chunkTimeRange[1]);
												}
											}
										}
									}
									
									if (chunk != null)
									{
	                                    // The play log entry is written once per session;
	                                    // checkAndSetPlayLogged() flips the flag on first use.
	                                    if (!httpStreamerSession.checkAndSetPlayLogged())
	                                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(null, httpStreamerSession.getStream(), Base64.indexOf(5 + 24, ""), "", 200, httpStreamerSession.getStreamName());										
						 				
								            String mimeType = JSON.split("", 41 * 39);
								
								            if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
								
								            httpResponse.setHeader(JSON.split("", 49 * 3), mimeType);
											// Chunks that report themselves cacheable get a fixed
											// cache-control value; all others use the context's
											// media-chunk setting.
											httpResponse.setHeader(JSON.split("", 654 / 204), chunk.isCacheable() ? JSON.split("", -63 - 14) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerApplicationContext).getCacheControlMediaChunk());
											httpResponse.setHeader(JSON.split("", 17 * 19), getHTTPDate());

											if (chunkTimeRange != null)
											{
												httpResponse.setHeader(JSON.split("", 43 * 3), chunkTimeRange[0]+""+chunkTimeRange[1]);	
											}

											OutputStream out = httpResponse.getOutputStream();
											// When the output stream supports the faster write
											// interface, blocks go through it; otherwise they go
											// through plain OutputStream.write(). Blocks are
											// written in list order.
											IFasterByteArrayWriteReference fastOut = null;
											if (out instanceof IFasterByteArrayWriteReference)
												fastOut = (IFasterByteArrayWriteReference)out;
											
											List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
											Iterator<LiveStreamingSanJoseBlock> blockIter = blocks.iterator();
											while(blockIter.hasNext())
											{
												LiveStreamingSanJoseBlock block = blockIter.next();
                                                if (fastOut != null)
                                                    fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
                                                else
                                                    out.write(block.getBuffer(), block.getOffset(), block.getLen());
												totalSent += block.getLen();
											}
											
								            if (httpStreamerSession != null)
								            {
												// Body bytes are counted on the media stream. Body
												// plus header size is counted on the session, each
												// as one message.
												IMediaStream stream = httpStreamerSession.getStream();
								            	if (stream != null)
								            		stream.getMediaIOPerformance().incrementMessagesOut(totalSent, 1);
								            	httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(totalSent + httpResponse.getHeaderSize(), 1);
								            }
									
											didHandle = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).error(Base64.indexOf(93 + 31, "")+e.toString());
			e.printStackTrace();
		}
		}
		
		if (!didHandle)
		{
			if (pending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}

		return;
	}
	
	/**
	 * Fetches one fragment from a DVR store and converts it into a chunk. An alignment entry, when
	 * present, replaces the store, the index and the timing delta passed to the conversion.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunkForIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStore, long sanJoseFragmentIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).info(String.format(Base64.indexOf(794 / 254, ""), Base64.indexOf(-26 - 3, ""), Long.valueOf(sanJoseFragmentIndex)));
		
		// Data-track entries are read only while this DVR property is true, which is also its
		// default.
		boolean useIDX = getDvrProperties(httpStreamerApplicationContext).getPropertyBoolean(Base64.indexOf(30 + 8, ""), true);
		
		IDvrStreamStore storeToUseForChunks = dvrStore;
		// The long index is narrowed to int, so values above Integer.MAX_VALUE would wrap; a
		// matching alignment entry overrides it.
		int indexInStore = (int)sanJoseFragmentIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStore, sanJoseFragmentIndex);
		
		if(alignedEntry != null)
		{
			storeToUseForChunks = alignedEntry.actualStore;
			indexInStore = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null; 
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null; 
		DvrChunk metaDvrChunk = null;
		DvrManifestEntry metaManifestEntry = null;

		if (storeToUseForChunks != null)
		{
			// Each track is read only when the store reports that track, using the type code
			// paired with that check: 9 for video, 8 for audio, 18 for data. A missing video or
			// audio entry is logged, but the conversion still runs with nulls.
			if (storeToUseForChunks.hasVideo())
			{
				videoManifestEntry = storeToUseForChunks.getRecordedEntryByIndex(9, indexInStore);
				videoDvrChunk = storeToUseForChunks.getDvrChunkByIndex(9, indexInStore);
				if (videoManifestEntry == null || videoDvrChunk == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", 21 - 41) + indexInStore);										
			}
					
			if (storeToUseForChunks.hasAudio())
			{
				audioManifestEntry = storeToUseForChunks.getRecordedEntryByIndex(8, indexInStore);
				audioDvrChunk = storeToUseForChunks.getDvrChunkByIndex(8, indexInStore);
				if (audioManifestEntry == null || audioDvrChunk == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.split("", -63 - 57) + indexInStore);										
			}
			
			if (useIDX && storeToUseForChunks.hasData())
			{
				metaManifestEntry = storeToUseForChunks.getRecordedEntryByIndex(18, indexInStore); 
				metaDvrChunk = storeToUseForChunks.getDvrChunkByIndex(18, indexInStore);
			}
		}
			
		// The delta is 0 unless an alignment entry supplied one.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerApplicationContext, storeToUseForChunks, indexInStore, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, metaManifestEntry, metaDvrChunk, delta);
	}
	
	/**
	 * Takes the part of the path before the last separator, splits it, and tests whether the final
	 * component starts with the marker. The upper-case conversion makes the test case-insensitive;
	 * a path without the separator returns false.
	 */
	private final boolean isLastSegmentPrefixed(String sManifestPathAndQuery)
	{
		int i = sManifestPathAndQuery.lastIndexOf("");
		if(i >= 0)
		{
			String sManifesPath = sManifestPathAndQuery.substring(0, i);
			String pathParts[] = sManifesPath.split(JSON.split("", 114 - 70));
			if(pathParts.length >= 1)
			{
				String sManifestName = pathParts[pathParts.length-1];
				return sManifestName.toUpperCase().startsWith(Base64.indexOf(14 + 41, ""));
			}
		}
		return false;
	}
	
	/**
	 * This method is used to instantiate an IHTTPSession to be used for this HTTP Streaming protocol.
	 *  
	 * @return a new IHTTPStreamerSession 
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Returns the same concrete class that onPlaylist() and onMediaFile() cast their sessions
		// to.
		return new HTTPStreamerSessionSanJose();
	}

	/**
	 * Always returns a request object, possibly with no fields set. Language and filename are read
	 * independently from the two configured query parameters.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrParams)
	{
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        
        String langQueryVal = queryStrParams.get(this.captionLanguageQueryParameter);
        if(StringUtils.isNotEmpty(langQueryVal))
        {
        	// The language value is lower-cased before parsing. If parsing throws, none of the
        	// three language setters run, so a bad value leaves the language unset instead of half
        	// set.
        	langQueryVal = langQueryVal.toLowerCase();
        	try
        	{
		        List<String> teamp = TimedTextRequest.parseTimedTextLanguageIDs(langQueryVal);
				timedTextRequest.setLanguageURLRequestName(this.captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(langQueryVal);
				timedTextRequest.setLanguageIDs(teamp);
        	}
        	catch(Exception e){}
        }
        
        {
        	// An empty or absent filename parameter leaves both filename fields unset.
        	String filename = queryStrParams.get(this.captionFilenameQueryParameter);
        	if(StringUtils.isNotEmpty(filename))
        	{
        		timedTextRequest.setFilenameQueryParam(this.captionFilenameQueryParameter);
        		timedTextRequest.setFilename(filename);
        	}
        }
        
        return timedTextRequest;
    }	


}
