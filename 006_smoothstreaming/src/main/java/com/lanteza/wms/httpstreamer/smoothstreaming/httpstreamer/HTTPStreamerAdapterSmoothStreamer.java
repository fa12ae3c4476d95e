/*
 * Serves Smooth Streaming over HTTP on MINA sessions. service either handles a periodic type-3
 * tick or passes a real request to serviceMsg, which picks a handler by URL suffix: manifest,
 * media fragment, data fragment, client access policy or publish. Each content handler follows the
 * same steps: decode the connection string from a header, resolve the application context, get or
 * create the HTTP streamer session, validate it, then write the body. When content is not ready
 * yet, a handler sets rc to 1 and parks the raw request on the connection's RtmpSessionInfo. The
 * next tick replays it until requestTimeout runs out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Adapter that is also its own session factory: getOrCreateSession is handed this adapter, and
 * createHTTPSessionInstance supplies the Smooth Streaming session type.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used as the logger key in most log calls of this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Static, so one switch turns on the extra stdout and info output of every adapter instance at
	 * once.
	 */
	public static boolean doDebug = false;
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again.
	 */
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * May hold variables; getClientAccessPolicyFile expands them once, and init may replace the
	 * default from properties before that happens.
	 */
	protected String clientAccessPolicyPath = JSON.split("", -62 - -17);
	/**
	 * Set once the path has been expanded against the virtual host, so expansion runs at most once
	 * per adapter.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read of an existing policy file; -1 means no read has happened yet.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy text; null or empty makes the policy request answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Forced to true in init whenever the logger has debug enabled, whatever the properties say.
	 */
	protected boolean debugLog = true;
	/**
	 * Milliseconds a parked request may keep being retried by service before it is dropped with
	 * 404; default 12 seconds.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections marked close-on-idle by their Connection header.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for the other connections, and also how long an unchanged backlog of queued write
	 * bytes may last before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
    /**
     * When not null, the fragment handlers record each request here by session id and remove it
     * once served; every access synchronizes on the map itself.
     */
    private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * The debug thread is started only when a debug session map exists at construction time.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * Background dumper: prints the outstanding debug requests once a second for as long as the
	 * process runs.
	 */
	class DebugThread extends Thread
	{
		/**
		 * run dereferences this field on every pass, so it has to be set before the thread starts.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(Base64.indexOf(76 + 109, ""));
			// An exception is printed and the loop goes on, so one failed dump never ends the
			// thread.
			for(;;)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(Base64.indexOf(7 - -62, "")+e.toString());
				}
			}
			
		}
	}
	
	/**
	 * Calls the base init first so that properties are loaded. Then sets the session protocol to
	 * 0, installs the Smooth Streaming DVR player adapter and reads overrides. Each getter gets
	 * the current field value as its default, so a missing property keeps the built-in value.
	 */
	@Override
	public void init()
	{
		super.init();

		this.setSessionProtocol(0);

		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Only the unexpanded template is stored here; variable expansion waits until
		// getClientAccessPolicyFile has a virtual host.
		this.clientAccessPolicyPath = properties.getPropertyStr(JSON.split("", -41 - -52), this.clientAccessPolicyPath);

		requestTimeout = getProperties().getPropertyInt(Base64.indexOf(534 / 172, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.indexOf(23 - 54, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.indexOf(50 - 24, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.indexOf(9 * 63, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.indexOf(913 / 233, ""), playDurationQueryParameter);

		// Two properties feed the same flag in turn; the second read uses the first result as its
		// default, so when both are set the second one wins.
		debugLog = getProperties().getPropertyBoolean(JSON.split("", 121 - 69), debugLog);
		debugLog = getProperties().getPropertyBoolean(JSON.split("", -38 + 123), debugLog);

		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	/**
	 * These initializers run before the constructor body, so init already sees these defaults when
	 * it passes them as property fallbacks.
	 */
	protected String playStartQueryParameter = Base64.indexOf(122 + 9, "");
	protected String playDurationQueryParameter = JSON.split("", 51 * 47);

	/**
	 * Cuts the path at the first match of a separator string, so only the part before it reaches
	 * the base class check.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int ix = path.indexOf("");
		if (ix >= 0)
			path = path.substring(0, ix);
		
		boolean ret = super.canHandle(path);

		if (doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(203 / 34, "")+path+JSON.split("", 30 - 25)+ret);	

		return ret;
	}

	/**
	 * Per-session debug record: the requests map holds the fragment requests still open for one
	 * client session id.
	 */
	class DebugSession
	{
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * One open fragment request: its fragment type and its start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Builds one line per open request (session id, request key, fragment type) under the map lock
	 * and prints it after releasing the lock.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.indexOf(47 * 37, ""));

		synchronized(debugSessions)
		{
			Iterator<String> itr = debugSessions.keySet().iterator();
			while(itr.hasNext())
			{
				String session = itr.next();
				DebugSession dsess = debugSessions.get(session);
				if (dsess == null)
					continue;
				
				Iterator<String> ritr = dsess.requests.keySet().iterator();
				while(ritr.hasNext())
				{
					String requestId = ritr.next();
					DebugRequest dreq = dsess.requests.get(requestId);
					
					buf.append(Base64.indexOf(-70 + 73, "")+session+""+requestId+""+dreq.fragmentType+"\n");
				}
			}
		}
		
		if (buf.length() > 0)
		{
			System.out.println(buf.toString());
		}
	}
	
	/**
	 * A type-3 message is a tick with no HTTP request of its own. It replays a parked request or,
	 * when none is waiting, polices idle and stalled connections. Any other type is a normal
	 * request handled right away.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(15 * 29, ""));

			// The pending request is taken and cleared before it is replayed. If the handler parks
			// it again, isPendingRequest turns true, and the request's age decides whether it may
			// keep waiting.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);

				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age counts from the original request's creation, not from the last retry.
					// With the default 12000, a request created at t=0 and still parked at t=12001
					// is cleared and answered 404.
					long duration = now - pendingRequest.getCreateTime();
	
					if (duration > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn(Base64.indexOf(411 / 78, "")+this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				//
				// Close idle HTTP TCP connections for cleanup.
				//
				long timeSinceLastIO = now - session.getLastIoTime();
				boolean closedSession = false;
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// Nothing waits in the write queue, so the stalled-write tracker is reset to -1.
				// The connection is closed after tcpTimeToLive (default 500 ms) if it asked to
				// close on idle, and after tcpKeepAliveTimeout (default 5000 ms) otherwise. The
				// close-on-idle branch leaves closedSession false, so the touch loop below still
				// runs.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (timeSinceLastIO >= this.tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. Each time the queued count changes, the count and
					// the time are stored again. If the same count lasts longer than
					// tcpKeepAliveTimeout, the connection is closed. Example: 1000 bytes queued at
					// t=0 and still 1000 at t=5001 closes the connection.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1L || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if (now - lastBytesToWriteTimecode > this.tcpKeepAliveTimeout)
					{
						session.close();
						closedSession = true;
					}
				}
				// Touching every HTTP session on an open connection keeps those sessions alive for
				// as long as the TCP connection lasts, even between requests.
				if (!closedSession)
				{
					// touch all http sessions
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, request, response);
		}
	}
	
	/**
	 * Chunked messages go straight to onPublishChunked. Other requests are wrapped as HTTP request
	 * and response objects and sent to the first handler whose suffix test matches. A path that
	 * matches none leaves the response as it is. Exceptions are logged and swallowed here.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.split("", 376 / 85));

			if (request.isChunkedMsg())
			{
				onPublishChunked(now, session, request.getVHost(), request, response);
			}
			else
			{
				String requestUrl = request.getPath();
				// The path is cut at the first separator before the suffix tests, so only the part
				// before it is matched.
				int ix = requestUrl.indexOf("");
				if (ix >= 0)
				{
					requestUrl = requestUrl.substring(0, ix);
				}
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
				IVHost vhost = request.getVHost();

				String connectionHeader = httpRequest.getHeader(Base64.indexOf(43 * 21, ""));
				boolean closeOnIdle = false;
				// The close-on-idle flag is recomputed from each request's Connection header and
				// kept per connection; service reads it on the next tick.
				if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.indexOf(1077 / 156, "")))
					closeOnIdle = true;

				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				// The tests run in this order and the first match wins. The last test also takes
				// any path that merely contains its marker.
				if (requestUrl.endsWith(Base64.indexOf(3 * 39, "")))
				{
					onManifest(now, session, vhost, httpRequest, httpResponse);
				}
				else if (requestUrl.endsWith(Base64.indexOf(3 * 55, "")) || requestUrl.endsWith(Base64.indexOf(40 - 52, "")))
				{
					onISMVData(now, session, vhost, httpRequest, httpResponse);
				}
				else if (requestUrl.endsWith(JSON.split("", 37 * 33)))
				{
					onISMDData(now, session, vhost, httpRequest, httpResponse);
				}
				else if (requestUrl.endsWith(JSON.split("", 41 - 60)))
				{
					onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
				}
				else if (requestUrl.endsWith(Base64.indexOf(1310 / 195, "")) || requestUrl.indexOf(Base64.indexOf(25 * 47, "")) >= 0)
				{
					onPublish(now, session, vhost, httpRequest, httpResponse);
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", 363 / 85)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands the policy path once, with the virtual host name and home path as variables. While
	 * vhost is null nothing is expanded and the raw path is returned, so expansion is tried again
	 * on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!this.clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(JSON.split("", 39 + 122), vhost.getName());
			parameters.put(Base64.indexOf(490 / 87, ""), vhost.getHomePath());
			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, parameters);
			this.clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the client access policy from a cached string. The file is re-read when nothing is
	 * cached or the cache is older than CLIENTACCESSPOLICY_READ_FREQUENCY ms. If the file is
	 * missing, the old cached text stays and is still served.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			if (clientAccessPolicyStr == null || (now - this.lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
		    	File clientAccessPolicyFile = getClientAccessPolicyFile();
	    		// The read time is updated only when the file exists, so a missing file is checked
	    		// again on every request until it appears.
	    		if (clientAccessPolicyFile.exists())
	    		{
	    			BufferedReader fileStream = null;
	    			try
	    			{
	    				StringBuffer sb = new StringBuffer();
	    				fileStream = new BufferedReader(new FileReader(clientAccessPolicyFile));
	    				String fileLine = null;
	    				// Lines are joined with a single newline, so the served text always ends
	    				// with a newline whatever the file's line endings were.
	    				while((fileLine = fileStream.readLine()) != null)
	    				{
	    					sb.append(fileLine+"\n");
	    				}
	    				this.clientAccessPolicyStr = sb.toString();
	    			}
	    			catch (Exception e)
	    			{
	    			}
	    			finally
	    			{
	    				if (fileStream != null)
	    				{
	    					try {fileStream.close();}catch (Exception e){}
	    				}
	    			}
	    			this.lastClientAccessPolicyRead = now;
	    		}
			}
			
			boolean clientAccessPolicyFileExists = true;
			
    		// Null means no file has ever been read successfully, and empty means an empty file;
    		// both answer 404.
    		if (clientAccessPolicyStr == null)
	    		clientAccessPolicyFileExists = false;
    		else if (clientAccessPolicyStr.length() == 0)
    			clientAccessPolicyFileExists = false;
    		
    		try
    		{
    			if (!clientAccessPolicyFileExists)
    			{
    			    resp.setResponseCode(404);
    			}
       			else
       			{
					resp.setHeader(JSON.split("", -20 - -31), "");
					resp.setHeader(Base64.indexOf(16 + 36, ""), "");
					resp.setHeader(JSON.split("", 957 / 238), "");
					// getBytes uses the platform default charset, so the bytes sent depend on the
					// server's locale for non-ASCII policy text.
					resp.getOutputStream().write(this.clientAccessPolicyStr.getBytes());
       			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(62 - -16, "")+ e.toString());
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(78 + 126, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session, or, when it is null, a new unregistered Smooth Streaming session
	 * filled from the request. This guarantees resolveStreamName always receives a session.
	 * Passing null always produces a fresh object that no session registry holds.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession compatibilitySession = httpStreamerSession;
		if (compatibilitySession == null)
		{
			compatibilitySession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null) 
				compatibilitySession.extractHTTPRequestInfo(req);
		}
		return compatibilitySession;
	}

	/**
	 * Builds a client manifest. The steps run in order: resolve the context, create or find the
	 * session, make sure the stream or every SMIL rendition exists and has enough content,
	 * validate the session, then render the playlist. Renditions come from DVR stores, live
	 * packetizers or a VOD index. When content is not ready, rc becomes 1 and the request is
	 * parked for service to retry.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		int rc = 0;
		boolean sentResponse = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(1464 / 211, ""));
		
		// Every break handleRequest jumps to the tail, which parks the request when rc is 1 and
		// otherwise answers 404, unless a response was already sent.
		handleRequest:
		try
		{
			// The stream URL comes from a request header, not from the request path; it is
			// URL-decoded before parsing into application, instance, stream and query parts.
			String connectionString = req.getHeader(JSON.split("", 27 * 3));
			if (connectionString != null)
			{
				connectionString = HTTPStreamerUtils.urlDecode(connectionString);
				
				if (doDebug)
					System.out.println(JSON.split("", -44 - 12)+connectionString);

				SmoothStreamingURL streamingURL = new SmoothStreamingURL(connectionString, true);
				//
				// Extract connection and stream names
				//
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();	
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
							
				//
				// Setup request info
				//
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 287 / 65)+connectionString+JSON.split("", 60 + 20)+appName+""+appInstanceName);
					break handleRequest;
				}
				
				// Stays null for other context types. Several later casts to this type do not
				// check, so they depend on the context being a Smooth Streaming one.
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
				{
					appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
	
				this.setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				// DVR mode may be chosen per request from query parameters, not only by
				// application configuration.
				boolean isDvr = isDvr(appInstance, queryParams);

				// determineDvrStreamVersion fills this map per stream name. A new session then
				// keeps it inside its DvrSessionInfo, so later requests stay on the same store
				// versions.
				Map<String, String> dvrVersionMap = new HashMap<String, String>();
				DvrPlaylistRequest dvrPlaylistReq = null;
				IDvrMbrPlaylistAlignment alignment = null;
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				// A manifest request carries no session id of its own, so getOrCreateSession is
				// called without one.
				String sessionId = null;

				boolean httpOriginOn = appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// The check runs at most once every 5000 ms, shared by all requests through
					// this field. A failure raises LicensingException, which the outer catch logs,
					// and the request then ends in 404.
					if (this.lastHTTPOriginLicenseCheck < 0 || (now - this.lastHTTPOriginLicenseCheck) > 5000L)
					{
						this.lastHTTPOriginLicenseCheck = now;
						
						try
						{
							String sinfoKey = (String) MediaStreamBase.sinfo.get("");
							String sinfoEnc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
							if (sinfoEnc.indexOf(Base64.indexOf(62 - 18, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
				            	if (sinfoEnc.indexOf(""+((String) MediaStreamBase.sinfo.get(Base64.indexOf(53 * 31, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));            	
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}						
					}
				}
				
				// didCreate says whether the session was just made; only then are stream name,
				// extension and DVR info stored on it below.
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, httpOriginOn, now);
				httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean isNew = sessionResponse.didCreate;

				// Resolved through a fresh phantom session, so the result does not depend on state
				// already held by a reused session.
				HTTPStreamerStreamNameParts snp = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
				if (snp.resolvedName == null)
					break handleRequest;

				ILiveStreamPacketizer liveStreamPacketizer = null;
				SmoothStreamingLivePlaylist liveSMILPlaylist = null;

				boolean isSmil = false;

				if (isDvr)
				{
					// Content type 2 marks a SMIL multi-bitrate playlist; every rendition listed
					// in it must be checked.
					isSmil = appInstance.getMediaReaderContentType(snp.streamExt) == 2;
					if (isSmil)
					{
						liveSMILPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, snp.resolvedName, snp.streamExt, createPhantomSessionIfNeeded(null, req));
						if (liveSMILPlaylist == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn(Base64.indexOf(315 / 75, "")+connectionString);
							break handleRequest;
						}
						
						boolean mediaNotFound = false;
						// Every bitrate entry is resolved, its repeater started and its DVR store
						// looked up. A missing manager or store sets mediaNotFound, but the loop
						// goes on so every gap is logged or its repeater started. For repeaters rc
						// becomes 1 so the request is parked. An entry name that cannot be
						// resolved stops the loop without marking anything missing.
						List<String> bitrateKeys = liveSMILPlaylist.getBitrates();
						List<Long> bitrates = bitratesToLongs(bitrateKeys);
						Iterator<String> bitrateItr = bitrateKeys.iterator();
						
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
						
						while (bitrateItr.hasNext())
						{
							String key = bitrateItr.next();
							SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(key);
							
							String entryStreamName = entry.getStreamName();

							HTTPStreamerStreamNameParts entrySnp = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, entryStreamName);
							if (entrySnp.resolvedName == null)
							{
								break;
							}

							if (isRepeater)
							{
								startDvrRepeat(appContext, entrySnp.repeaterName);
							}
							
							// streamName is overwritten with each entry's resolved name, so the
							// warnings below name the rendition that failed.
							streamName = entrySnp.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, entrySnp.resolvedName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									rc = 1;
								}
								else
								{
									String msg = Base64.indexOf(-59 - -62, "");
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(msg, Base64.indexOf(-65 - -53, ""), connectionString, streamName));
								}
								mediaNotFound = true;
								continue;
							}

							String streamVersion = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, streamName);
							
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									rc = 1;
								}
								else
								{
									String msg = Base64.indexOf(51 * 21, "");
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(msg, Base64.indexOf(430 / 111, ""), connectionString, streamName, streamVersion));
								}
								mediaNotFound = true;
								continue;
							}
							
							dvrStreamStores.add(dvrStreamStore);
						}

						if (mediaNotFound)
						{
							break handleRequest;
						}

						// The playlist request is built once, from all stores together with the
						// query parameters. If the stores are not ready for it, the request is
						// parked.
						if (dvrPlaylistReq == null)
							dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryParams);

						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistReq))
						{
							rc = 1;
							mediaNotFound = true;
						}
								
						if (mediaNotFound)
						{
							break handleRequest;
						}
							
						// Alignment is built across all bitrates and stores so that fragment
						// indexes line up between renditions. Its id is stored with a new session.
						if (alignment == null)
							alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrates, dvrStreamStores);
					}
					else
					{
						// Single-stream DVR. A missing manager or store is parked for repeaters
						// and otherwise logged and answered 404.
						if (snp.resolvedName == null)
						{
							break handleRequest;
						}

						if (isRepeater)
						{
							startDvrRepeat(appContext, snp.repeaterName);
						}
						
						streamName = snp.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, snp.resolvedName, true);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								rc = 1;
								break handleRequest;
							}
							else
							{
								String msg = JSON.split("", 279 / 46);
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(msg, JSON.split("", 41 * 49), connectionString, streamName));
							}
							break handleRequest;
						}

						String streamVersion = determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, streamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
							{
								rc = 1;
								break handleRequest;
							}
							else
							{
								String msg = JSON.split("", -18 - 51);
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(msg, JSON.split("", 35 * 41), connectionString, streamVersion));
							}
							break handleRequest;
						}

						// An existing playlist request is reused; a store that is not ready for it
						// parks the request instead of failing it.
						if (dvrPlaylistReq == null)
							dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);

						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq))
						{
							rc = 1;
							break handleRequest;
						}
					}
				}
				else
				{
					if (isLive)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						isSmil = appInstance.getMediaReaderContentType(snp.streamExt) == 2;
						
						// A rendition must hold at least this much playlist before the manifest is
						// served. The 20000 default applies only when the context is not a Smooth
						// Streaming one; otherwise the context's configured minimum is used.
						int fragmentDuration = 20000;	// default minimum playlist start duration
						
						if (appContextSS != null)
							fragmentDuration = appContextSS.getMinPlaylistStartDuration();
						
						if (isSmil)
						{
							liveSMILPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, snp.resolvedName, snp.streamExt, createPhantomSessionIfNeeded(null, req));
							if (liveSMILPlaylist == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn(Base64.indexOf(764 / 210, "")+connectionString);
								break handleRequest;
							}

							boolean mediaNotFound = false;
							List<String> bitrateKeys = liveSMILPlaylist.getBitrates();		
							Iterator<String> bitrateItr = bitrateKeys.iterator();
							
							while (bitrateItr.hasNext())
							{
								String key = bitrateItr.next();
								SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(key);
								
								String entryStreamName = entry.getStreamName();
	
								HTTPStreamerStreamNameParts entrySnp = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, entryStreamName);
								if (entrySnp.resolvedName == null)
								{
									break;
								}
	
								if (isRepeater)
								{
									startLiveStreamRepeat(appContext, entrySnp.repeaterName);
								}
								
								// Looks up the packetizer for each SMIL rendition. A missing one
								// is parked for repeaters and logged otherwise; either way the
								// manifest is held back.
								ILiveStreamPacketizer entryPacketizer = streamMap.getLiveStreamPacketizer(entrySnp.resolvedName, super.liveStreamPacketizer, false);
								if (entryPacketizer == null)
								{
									if (isRepeater)
									{
										rc = 1;
									}
									else
									{
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(873 / 133, "")+entrySnp.resolvedName+Base64.indexOf(65 - 39, "")+super.liveStreamPacketizer);
									}
									mediaNotFound = true;
									continue;
								}
		
								// Too little buffered content parks the request even when the
								// stream is not a repeater, so the client waits instead of getting
								// 404.
								if (!((LiveStreamPacketizerSmoothStreaming)entryPacketizer).testPlaylistDuration(fragmentDuration))
								{
									rc = 1;
									mediaNotFound = true;
								}
							}
							
							if (mediaNotFound)
							{
								break handleRequest;
							}
						}
						else
						{
							if (snp.resolvedName == null)
							{
								break handleRequest;
							}

							if (isRepeater)
							{
								startLiveStreamRepeat(appContext, snp.repeaterName);
							}
							
							// Single live stream: the packetizer found here is reused later to
							// render the manifest, so a missing one ends the request here.
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									rc = 1;
									break handleRequest;
								}
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 9 * 3)+connectionString+Base64.indexOf(25 * 61, "")+super.liveStreamPacketizer);
								break handleRequest;
							}
	
							if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(fragmentDuration))
							{
								rc = 1;
								break handleRequest;
							}
						}	
					}
				}

				// Only a session created by this request receives the stream name, extension and
				// DVR info, so a reused session keeps the values from its first manifest.
				if (isNew)
				{
					//
					// Store stream info on the new session
					//  
					httpStreamerSession.setStreamExt(snp.streamExt);
					httpStreamerSession.setStreamName(snp.resolvedName);
					if (isDvr)
					{
						String alignmentId = null;
						if (alignment != null)
							alignmentId = alignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersionMap, dvrPlaylistReq, alignmentId));	
					}
				}

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(15 - -56, "")+connectionString+Base64.indexOf(61 - 52, "")+appName+""+appInstanceName);
					break handleRequest;
				}

				boolean isValidated;
				boolean isActive;

				if (httpStreamerSession != null)
				{
					// Validation also decides whether the session is active. The session is then
					// tied to this TCP connection, so service's idle ticks keep touching it.
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, snp.resolvedName, snp.streamExt, queryStr, Base64.indexOf(31 * 37, ""), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
					isValidated = sessionValid.isValidated;
					isActive = sessionValid.isActive;
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}
				else
				{
					isValidated = false;
					isActive = false;
				}

				// Rejections are checked in a fixed order: not validated, not active, not
				// accepted, redirect, stream domain mismatch. Each sends a response and skips the
				// 404/park tail.
				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(18 + 122, "")+connectionString+Base64.indexOf(-10 - 28, ""));
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
				if (!isActive)
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
							
				// The flag is read and cleared in one call, so the create notification fires once
				// per session even over many manifest requests.
				if (httpStreamerSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpStreamerSession, appInstance);
				}

				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(121 - 54, "")+connectionString+JSON.split("", 538 / 142)+httpStreamerSession.getSessionId()+JSON.split("", 272 / 82)+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					sentResponse = true;
					break handleRequest;
				}

				// A domain mismatch alone is not enough; it rejects the request only while the
				// context has stream domain protection turned on.
				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				httpStreamerSession.touch(now);
				
				// The parsed SMIL playlist is stored on the session; fragment requests later read
				// it to map bitrates to renditions.
				if (isSmil) 
				{
					((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(liveSMILPlaylist);
				}

				if (isActive)
				{
					String playlistStr = "";
					// The session is non-null here, so these defaults always come from the
					// session.
					long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
					// Play start and duration overrides are removed from the query map so they are
					// not copied into the stream query string. A value that is not a number is
					// ignored and the session value stays.
					String playStartPropertyValue = queryParams.remove(playStartQueryParameter);
					if (playStartPropertyValue != null)
					{
						try
						{
							playStart = Long.parseLong(playStartPropertyValue);
						}
						catch (Exception e)
						{
						}
					}
					String playDurationPropertyValue = queryParams.remove(playDurationQueryParameter);
					if (playDurationPropertyValue != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationPropertyValue);
						}
						catch (Exception e)
						{
						}
					}
					// What remains of the query is filtered by the context and rebuilt. The
					// session's user query is appended after it, with a separator when the first
					// part is not empty.
					String streamQueryParams = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryParams));
					String userQuery = httpStreamerSession.getUserQueryStr();
					if (userQuery != null)
					{
						if (streamQueryParams.length() > 0)
							streamQueryParams += "";
						streamQueryParams += userQuery;
					}
										
					boolean needToFixFragmentURL = true;

					if (isLive || isDvr)
					{
						if (isDvr)
						{
							if (!isSmil)
							{
								// Non-SMIL DVR. The manifest comes from the DVR adapter's absolute
								// playlist bytes, and an empty result answers 404.
								String dvrStreamName = snp.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (dvrStreamManager == null)
								{
									break handleRequest;
								}

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName));
								if (dvrStreamStore == null)
								{
									break handleRequest;
								}

								if (dvrPlaylistReq == null)
									dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);

								byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistReq);
								if (ArrayUtils.isEmpty(absolutePlaylist))
								{
									break handleRequest;
								}

								playlistStr = new String(absolutePlaylist);
							}
							else if (liveSMILPlaylist != null)
							{
								// SMIL DVR: each rendition's bitrate key is worked out again, and
								// the session's playlist request is converted to each store's time
								// scale to find a start point for measuring bitrate.
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								DvrPlaylistRequest sessionPlaylistReq = dvrSessionInfo.getPlaylistRequest();
								long playlistStart = 0L;

								Map<String, String> remapBitrateKeys = new HashMap<String, String>();
								
								boolean remapBitrateKeysIsUnique = true;
								
								boolean useSMILBitrateForFragmentOutput = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

								Iterator<String> bitrateItr = liveSMILPlaylist.getBitrates().iterator();
								while (bitrateItr.hasNext())
								{
									String key = bitrateItr.next();
									SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(key);
									
									String entryStreamName = entry.getStreamName();

									HTTPStreamerStreamNameParts entrySnp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
									if (entrySnp.resolvedName == null)
									{
										break;
									}

									String dvrStreamName = entrySnp.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (dvrStreamManager == null)
										continue;

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName));
									if (dvrStreamStore == null)
										continue;

									// The key is replaced by the entry's video bitrate when that
									// is positive, so a SMIL entry with its own video bitrate
									// shows it in the manifest.
									String remapKey = key;
									if (entry.getEntryBitrateVideo() > 0)
									{
										remapKey = entry.getEntryBitrateVideo()+"";
									}

									if (sessionPlaylistReq != null)
									{
										DvrPlaylistRequest scaledPlaylistReq = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylistReq);
										if (scaledPlaylistReq != null)
											playlistStart = scaledPlaylistReq.getPlaylistStart();
									}
									
									// The output bitrate is either the SMIL value or one measured
									// by the DVR adapter from the store, for fragment type 9 (the
									// video type in onISMVData) from playlistStart on.
									String sbps = useSMILBitrateForFragmentOutput ? remapKey : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart)+"";
									// Remapping is all or nothing. If two entries produce the same
									// value, for example both measured at 650000, the second is
									// not added and no key is remapped at all.
									if (!remapBitrateKeys.containsValue(sbps))
										remapBitrateKeys.put(key, sbps);
									else
										remapBitrateKeysIsUnique = false;
								}
								
								if (remapBitrateKeysIsUnique)
								{
									liveSMILPlaylist.remapBitrates(remapBitrateKeys);
								}

								// The last flag is the inverse of the SMIL-bitrate setting, so the
								// adapter is told when measured bitrates are in use.
								playlistStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryParams, appInstance, dvrSessionInfo, snp.resolvedName, !useSMILBitrateForFragmentOutput, liveSMILPlaylist, sessionPlaylistReq, alignment);
									
								if (httpStreamerSession != null)
								{
									List<String> streamNames = liveSMILPlaylist.getStreamNames();
									
									httpStreamerSession.addStreamDomainStrs(streamNames);
									
									if (isRepeater)
									{
										// For repeaters the session locks every rendition stream,
										// so they stay in place while the session lasts.
										httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
									}
								}
							}						
						}						
						else
						{
							// Live SMIL manifests are put together here from packetizer XML pieces
							// in two passes. The first pass works out bitrate remaps and which
							// rendition supplies audio. The second pass collects quality levels
							// and the track sections.
							if (isSmil)					
							{
								if (liveSMILPlaylist != null)
								{
									String smiPlaylistStr = "";
									boolean smiMediaIsVideo = false;
									String smiVideoStreamIndex = "";
									String smiVideoQualityLevels = "";
									String smiVideoTrackFragmentReferenceTable = "";
									boolean smiMediaIsAudio = false;
									boolean smiMediaIsData = false;
									boolean smiMediaIsProtection = false;

									String smiAudioStreamIndex = "";		
									String smiAudioQualityLevels = "";
									String smiAudioTrackFragmentReferenceTable = "";
									String smiDataTable = "";
									String smiProtection = "";

									MediaStreamMap streamMap = appInstance.getStreams();
									ILiveStreamPacketizer livePacketizer = null;
									
									Map<String, String> remapBitrateKeys = new HashMap<String, String>();
									
									boolean remapBitrateKeysIsUnique = true;
									
									boolean useSMILBitrateForFragmentOutput = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
	
									String audioStreamName = null;
									String smilAudioStreamName = liveSMILPlaylist.getAudioStreamName();
									String lastVideoStreamName = null;
									
									Iterator<String> bitrateItr = liveSMILPlaylist.getBitrates().iterator();
									while (bitrateItr.hasNext())
									{
										String key = bitrateItr.next();
										SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(key);
										
										String entryStreamName = entry.getStreamName();

										HTTPStreamerStreamNameParts entrySnp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
										if (entrySnp.resolvedName == null)
										{
											break;
										}

										// Entries without a packetizer are skipped rather than
										// failing, so the manifest lists only renditions that are
										// currently live.
										livePacketizer = streamMap.getLiveStreamPacketizer(entrySnp.resolvedName, super.liveStreamPacketizer, false);
										if (livePacketizer == null)
											continue;

										LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
										
										// Despite its name this holds the first rendition with a
										// packetizer; it supplies audio when no rendition matches
										// the SMIL audio stream name.
										if (lastVideoStreamName == null)
											lastVideoStreamName = entrySnp.resolvedName;
										
										if (entrySnp.resolvedName.equals(smilAudioStreamName))
											audioStreamName = entrySnp.resolvedName;
										
										String remapKey = key;
										if (entry.getEntryBitrateVideo() > 0)
										{
											remapKey = entry.getEntryBitrateVideo()+"";
										}
										
										String sbps = useSMILBitrateForFragmentOutput ? remapKey : ""+lspss.getVideoBitrate()+"";
										if (!remapBitrateKeys.containsValue(sbps))
											remapBitrateKeys.put(key, sbps);
										else
											remapBitrateKeysIsUnique = false;
									}
									
									if (remapBitrateKeysIsUnique)
									{
										liveSMILPlaylist.remapBitrates(remapBitrateKeys);
									}
									
									if (audioStreamName == null)
										audioStreamName = lastVideoStreamName;
									
									int smiPlaylistVideoIndex = 0;
									
									// The iterator is created again after remapBitrates, so this
									// pass sees the remapped keys.
									bitrateItr = liveSMILPlaylist.getBitrates().iterator();
									while (bitrateItr.hasNext())
									{
										String key = bitrateItr.next();
										SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(key);
										
										String entryStreamName = entry.getStreamName();
	
										HTTPStreamerStreamNameParts entrySnp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
										if (entrySnp.resolvedName == null)
										{
											break;
										}
	
										livePacketizer = streamMap.getLiveStreamPacketizer(entrySnp.resolvedName, super.liveStreamPacketizer, false);
										if (livePacketizer == null)
											continue;
	
										LiveStreamPacketizerSmoothStreaming lspss = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
							
										// Each rendition's video quality level template gets its
										// key and a running index. With three live renditions the
										// indexes are 0, 1 and 2, and the final count 3 goes into
										// the video stream index below.
										String qualityLevel = lspss.getXMLQualityLevelVideo();
										qualityLevel = qualityLevel.replace(Base64.indexOf(114 + 73, ""), key);
										qualityLevel = qualityLevel.replace(JSON.split("", 150 / 44), JSON.split("", 23 * 15)+smiPlaylistVideoIndex+"");
										smiPlaylistVideoIndex++;
										
										// The audio-source rendition also supplies the media
										// header, the audio section and the data and protection
										// sections. Its quality level is assigned rather than
										// appended, so any levels collected from entries before it
										// are replaced.
										if (entrySnp.resolvedName.equals(audioStreamName))
										{
											smiMediaIsVideo = lspss.isXMLIsVideo();
											smiMediaIsAudio = lspss.isXMLIsAudio();
											smiMediaIsData = lspss.isXMLIsData();
											smiMediaIsProtection = lspss.isXMLIsProtection();
											
											String smiQualityLevel = lspss.getXMLQualityLevelAudio();
											int audioBitrate = lspss.getAudioBitrate();
	
											String useBitrate = audioBitrate+"";
											
											String sourceAudioBitrate = null;
	
											// The SMIL audio bitrate is used only when SMIL
											// bitrates are enabled. A positive numeric entry value
											// wins over the string value; otherwise the
											// packetizer's measured audio bitrate stays.
											if (liveSMILPlaylist.getEntryBitrateAudio() > 0)
											{
												sourceAudioBitrate = liveSMILPlaylist.getEntryBitrateAudio()+"";
											}
											else if (liveSMILPlaylist.getAudioBitrate() != null)
											{
												sourceAudioBitrate = liveSMILPlaylist.getAudioBitrate();
											}
	
											if (useSMILBitrateForFragmentOutput && sourceAudioBitrate != null)
												useBitrate = sourceAudioBitrate; 		
											
											smiQualityLevel = smiQualityLevel.replace(Base64.indexOf(114 - 103, ""), useBitrate);
											
											smiPlaylistStr = lspss.getXMLSmoothStreamingMedia();
											smiVideoStreamIndex = lspss.getXMLStreamIndexVideo();
											smiVideoQualityLevels = qualityLevel;
											smiVideoTrackFragmentReferenceTable = lspss.getXMLSamplesVideo();
				
											smiAudioStreamIndex = lspss.getXMLStreamIndexAudio();
											smiAudioQualityLevels = smiQualityLevel;
											smiAudioTrackFragmentReferenceTable = lspss.getXMLSamplesAudio();
											smiDataTable = lspss.getXMLData();
											smiProtection = lspss.getXMLProtection();
											
										}
										else
										{
											smiVideoQualityLevels += qualityLevel;
										}
									}
									
									// Order of the manifest: prefix, media header, audio section,
									// video section, data, protection, closing tag. Each section
									// appears only when the audio-source packetizer reports that
									// media kind.
									StringBuffer playlistSB = new StringBuffer();
									
									playlistSB.append(JSON.split("", 692 / 198));
									playlistSB.append(smiPlaylistStr);
									if (smiMediaIsAudio)
									{
										playlistSB.append(smiAudioStreamIndex);
										playlistSB.append(smiAudioQualityLevels);
										playlistSB.append(smiAudioTrackFragmentReferenceTable);
										playlistSB.append(Base64.indexOf(54 - 28, ""));
									}
									if (smiMediaIsVideo)
									{
										playlistSB.append(smiVideoStreamIndex.replace(Base64.indexOf(12 - 45, ""), smiPlaylistVideoIndex+""));
										playlistSB.append(smiVideoQualityLevels);
										playlistSB.append(smiVideoTrackFragmentReferenceTable);
										playlistSB.append(JSON.split("", 85 - 6));
									}
									if (smiMediaIsData)
										playlistSB.append(smiDataTable);
									if (smiMediaIsProtection)
										playlistSB.append(smiProtection);
									
									playlistSB.append(Base64.indexOf(7 * 33, ""));
									
									playlistStr = playlistSB.toString();
								}
									
								if (httpStreamerSession != null)
								{
									List<String> streamNames = liveSMILPlaylist.getStreamNames();
									
									httpStreamerSession.addStreamDomainStrs(streamNames);
									
									if (isRepeater)
									{
										httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr()); 
									}
								}
							}
							else
							{
								// Single live stream: the packetizer's ready-made manifest text
								// has its bitrate placeholders filled. The audio term is numeric
								// addition (adding 0) before it becomes a string.
								if (liveStreamPacketizer == null)
								{
									break handleRequest;
								}
									
								playlistStr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
								
								int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
								int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
								
								playlistStr = playlistStr.replace(JSON.split("", 103 + 103), videoBitrate+"");
								playlistStr = playlistStr.replace(JSON.split("", 5 * 3), audioBitrate+0+"");
							}						
						}
					}
					else
					{
						// VOD: the session builds or reuses an index for the requested play
						// window; its stream names widen the session's allowed stream domains.
						IHTTPStreamerSmoothStreamerIndex streamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, snp.streamExt, snp.resolvedName, playStart, playDuration);
						if (streamerIndex == null)
							break handleRequest;

						httpStreamerSession.addStreamDomainStrs(streamerIndex.getStreamNames());

						playlistStr = streamerIndex.getPlaylistStr();
					}

					httpStreamerSession.touch(now);

					// Fragment URL placeholders are replaced with the configured query parameter
					// names and the stream query string. In HTTP origin mode the session id
					// placeholder is removed, so the manifest contains no session id; otherwise
					// the session id is written in.
					if (needToFixFragmentURL)
					{
						String streamQueryParamsFixed = streamQueryParams.replace("", Base64.indexOf(3 * 17, ""));
						playlistStr = playlistStr.replace(Base64.indexOf(115 - 107, ""), playStartQueryParameter)
							.replace(JSON.split("", 23 - -23), playDurationQueryParameter)
							.replace(JSON.split("", 14 + 47), streamQueryParamsFixed.length() > 0 ? "" + streamQueryParamsFixed : "")
							.replace(JSON.split("", -22 - -7), streamQueryParamsFixed.length() > 0 ? "" + streamQueryParamsFixed + JSON.split("", 27 + 16) : "");
		
						if (httpOriginOn)
						{
							playlistStr = playlistStr.replace(Base64.indexOf(26 - -47, ""), "");
						}
						else
						{
							playlistStr = playlistStr.replace(JSON.split("", -65 - 43), httpStreamerSession.getSessionId());
						}
					}

					if (doDebug)
						System.out.println(Base64.indexOf(3 * 55, "")+playlistStr);
					
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addUserHTTPHeaders(resp);
					}					
					
					resp.setHeader(Base64.indexOf(-29 - -57, ""), "");
					// The playlist cache-control value from the Smooth Streaming context is set on
					// two headers. The date header is filled from getHTTPDate.
					resp.setHeader(JSON.split("", 127 - 37), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
					resp.setHeader(Base64.indexOf(107 + 27, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
					resp.setHeader(JSON.split("", 41 * 33), getHTTPDate());
					
					// The manifest is encoded with the platform default charset, and that byte
					// count, plus the header size, is what the session's I/O counter records.
					byte[] playlistData = playlistStr.getBytes();
					
					OutputStream os = resp.getOutputStream();
					os.write(playlistData);
	
					sentResponse = true;
					
					httpStreamerSession.touch(now);

					if (playlistData != null)
					{
						if (httpStreamerSession != null)
						{
	    					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length+resp.getHeaderSize(), 1);
	    				}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", 97 - 85)+e.toString());
			e.printStackTrace();
		}
		
		// Nothing was sent: rc 1 means the content may appear later, so the raw request is parked
		// for service to retry; any other outcome answers 404.
		if (!sentResponse)
		{
			if (rc == 1)
			{
				// The cast holds because serviceMsg always wraps requests as HTTPStreamerRequest
				// before calling a handler.
				RtmpRequestMessage rtmpReq = ((HTTPStreamerRequest)req).getRTMPRequest();
				rtmpSessionInfo.setPendingRequest(rtmpReq);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves one audio or video fragment. The fragment id in the URL gives the type, bitrate,
	 * start timecode and session id. The id joins the manifest's session, re-runs the same
	 * validation, then reads fragments from DVR, VOD index or live packetizer and writes them. A
	 * null result parks the request for retry.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		int rc = 0;
		boolean sentResponse = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.indexOf(1174 / 186, ""));
		
		handleRequest:
		try
		{
			String connectionString = req.getHeader(JSON.split("", 1 + 108));
			if (connectionString != null)
			{
				connectionString = HTTPStreamerUtils.urlDecode(connectionString);
				
				SmoothStreamingURL streamingURL = new SmoothStreamingURL(connectionString, true);
				
				// Extract connection and stream names
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();	
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
							
				// Setup request info
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 557 / 161)+connectionString+Base64.indexOf(779 / 228, "")+appName+""+appInstanceName);
					break handleRequest;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
				{
					appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}
	
				IApplicationInstance appInstance = appContext.getAppInstance();
	
				this.setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isPlaylist = false;
				boolean isRepeater = false;
				boolean isDvr = false;
				boolean isLive = isLive(appInstance);
				isRepeater = isRepeater(appInstance);
				isDvr = isDvr(appInstance, queryParams);

				String dvrId = determineDvrId(isDvr, isRepeater);

				// A URL that does not parse as a fragment id is logged and answered 404.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(connectionString);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 804 / 216)+connectionString+"");
					break handleRequest;
				}

				DebugSession dsess = null;
				DebugRequest dreq = null;

				// With debug tracking on, the request is stored under its session id and start
				// timecode; it is removed under the same timecode once served.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						dsess = debugSessions.get(fragmentId.getSessionId());
						if (dsess == null)
						{
							dsess = new DebugSession();
							dsess.sessionId = fragmentId.getSessionId();
							debugSessions.put(dsess.sessionId, dsess);
						}
						dreq = dsess.requests.get(fragmentId.getChunkId()+"");
						if (dreq == null)
						{
							dreq = new DebugRequest();
							dreq.fragmentType = fragmentId.getFragmentType();
							dreq.startTimecode = fragmentId.getStartTimecode()+"";
							dsess.requests.put(dreq.startTimecode, dreq);
						}
					}
				}

				// The session id comes from the fragment URL that the manifest wrote, which is how
				// fragment requests find the manifest's session.
				String sessionId = fragmentId.getSessionId();

				boolean httpOriginOn = appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if (this.lastHTTPOriginLicenseCheck < 0 || (now - this.lastHTTPOriginLicenseCheck) > 5000L)
					{
						this.lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoKey = (String) MediaStreamBase.sinfo.get("");
							String sinfoEnc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
							if (sinfoEnc.indexOf(JSON.split("", 44 + 94)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
				            	if (sinfoEnc.indexOf(""+((String) MediaStreamBase.sinfo.get(Base64.indexOf(6 - -13, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}						
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, httpOriginOn, now);
				httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean isNew = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, streamName);
				if (snp.resolvedName == null)
					break handleRequest;
					
				if (isNew)
				{
					//
					// Store stream info on the new session
					//  
					httpStreamerSession.setStreamExt(snp.streamExt);
					httpStreamerSession.setStreamName(snp.resolvedName);
					if (isDvr)
					{
						// A session first created by a fragment request gets only minimal DVR
						// info, without version map, playlist request or alignment.
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));	
					}					
				}

				if (httpStreamerSession == null)
					break handleRequest;

				boolean isValidated;
				boolean isActive;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, snp.resolvedName, snp.streamExt, queryStr, Base64.indexOf(6 - 17, ""), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
					isValidated = sessionValid.isValidated;
					isActive = sessionValid.isActive;
					httpStreamerSession.getSessionType();

					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}
				else
				{
					isValidated = false;
					isActive = false;
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(88 + 57, "")+connectionString+Base64.indexOf(45 * 49, ""));
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
				if (!isActive)
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
							
				if (httpStreamerSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpStreamerSession, appInstance);
				}

				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(selfClass).info(JSON.split("", 1159 / 172)+connectionString+JSON.split("", 88 + 5)+httpStreamerSession.getSessionId()+Base64.indexOf(35 * 47, "")+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					sentResponse = true;
					break handleRequest;
				}

				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
				// Unlike in onManifest, these overrides are only read, not removed, and they feed
				// only the VOD index lookup.
				String playStartPropertyValue = queryParams.get(playStartQueryParameter);
				if (playStartPropertyValue != null)
				{
					try
					{
						playStart = Long.parseLong(playStartPropertyValue);
					}
					catch (Exception e)
					{
					}
				}
				String playDurationPropertyValue = queryParams.get(playDurationQueryParameter);
				if (playDurationPropertyValue != null)
				{
					try
					{
						playDuration = Long.parseLong(playDurationPropertyValue);
					}
					catch (Exception e)
					{
					}
				}

				PacketFragmentList fragmentList = null;
				
				if (isDvr)
				{
					boolean isSmil = appInstance.getMediaReaderContentType(snp.streamExt) == 2;

					int requestedChunk = fragmentId.getFragmentType();
					
					boolean isVideo = false;
					boolean isAudio = false;
					
					// In DVR mode only type 9 (video) and type 8 (audio) are served; any other
					// type answers 404 at once and is never parked.
					if (requestedChunk == 9)
						isVideo = true;
					else if (requestedChunk == 8)
					{					
						isAudio = true;
					}
					else
						break handleRequest;	
					
					// The client timecode is divided by 10000 before the DVR lookup; for example
					// 20,000,000 becomes 2000.
					long requestedTimeSec = fragmentId.getStartTimecode() / 10000;

					if (!isSmil)
					{
						if (isRepeater)
							startDvrRepeat(appContextSS, snp.repeaterName);

						String streamName2 = snp.resolvedName;
						
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, snp.resolvedName, true);
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(75 + 22, ""),
								JSON.split("", 1268 / 221),
								connectionString,
								streamName2));
							break handleRequest;
						}

						String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);

						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						if (dvrStreamStore == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.split("", 57 * 41),
								JSON.split("", 835 / 142),
								connectionString,
								streamName2,
								streamVersion));							
							break handleRequest;
						}

						fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, requestedChunk, requestedTimeSec);							
					}
					else
					{
						// SMIL DVR relies on the playlist the manifest stored on the session;
						// without it the request answers 404.
						SmoothStreamingLivePlaylist liveSMILPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
						if (liveSMILPlaylist == null)
							break handleRequest;

						IDvrStreamManager dvrStreamManager;
						IDvrStreamStore dvrStreamStore;
						String streamVersion;
						String streamName2;

						if (isAudio)
						{
							// Audio is always taken from the first SMIL entry, matching the
							// manifest, whose audio source defaults to the first rendition.
							SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(0);
							
							String entryStreamName = entry.getStreamName();
							
							snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
							if (snp.resolvedName == null)
							{
								break handleRequest;
							}

							if (isRepeater)
								startDvrRepeat(appContextSS, snp.repeaterName);

							streamName2 = snp.resolvedName;
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, snp.resolvedName, true);
							if (dvrStreamManager == null)
							{
								break handleRequest;
							}

							streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
							dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
							{
								break handleRequest;
							}

							// With a multi-bitrate alignment the time is first turned into a
							// shared playlist index, so every bitrate returns the same fragment.
							// Without alignment the lookup goes by time alone.
							IDvrMbrPlaylistAlignment alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							
							if (alignment != null)
							{
								long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, requestedChunk, requestedTimeSec, alignment);
								
								fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, requestedChunk, playlistIndex, alignment);
							}
							else
							{
								fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, requestedChunk, requestedTimeSec);							
							}
						}
						else if (isVideo)
						{
							// The fragment's bitrate is used as the playlist key. An unknown
							// bitrate falls back to the first entry instead of failing.
							SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(fragmentId.getBitrate()+"");

							if (entry == null)
								entry = liveSMILPlaylist.get(0);
							
							String entryStreamName = entry.getStreamName();
							
							snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
							if (snp.resolvedName == null)
							{
								break handleRequest;
							}

							if (isRepeater)
								startDvrRepeat(appContextSS, snp.repeaterName);
							
							streamName2 = snp.resolvedName;
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, snp.resolvedName, true);
							if (dvrStreamManager == null)
							{
								break handleRequest;
							}

							streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);

							dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
							{
								break handleRequest;
							}

							IDvrMbrPlaylistAlignment alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							
							if (alignment != null)
							{
								long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, requestedChunk, requestedTimeSec, alignment);
								
								fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, requestedChunk, playlistIndex, alignment);
							}
							else
							{
								fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, requestedChunk, requestedTimeSec);							
							}

							// fall back to the first playlist entry when the requested bitrate has no fragment
							if (fragmentList == null && entry.getIndex() > 0)
							{
								// The fallback repeats the whole lookup on entry 0. When the
								// requested entry already is entry 0 there is no retry, and null
								// leads to parking.
								entry = liveSMILPlaylist.get(0);
								
								entryStreamName = entry.getStreamName();
	
								snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
								if (snp.resolvedName == null)
								{
									break handleRequest;
								}

								streamName2 = snp.resolvedName;
								dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, snp.resolvedName, true);
								if (dvrStreamManager == null)
								{
									break handleRequest;
								}

								streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);

								dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null)
								{
									break handleRequest;
								}

								alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								
								if (alignment != null)
								{
									long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, requestedChunk, requestedTimeSec, alignment);
									
									fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, requestedChunk, playlistIndex, alignment);
								}
								else
								{
									fragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, requestedChunk, requestedTimeSec);							
								}
							}
						}
					}
				}
				else
				{
					if (!isLive)
					{
						// VOD fragments come from the same session index the manifest used, with
						// the same play window, so timecodes match that manifest.
						IHTTPStreamerSmoothStreamerIndex streamerIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, snp.streamExt, snp.resolvedName, playStart, playDuration);
						if (streamerIndex == null)
							break handleRequest;

						fragmentList = streamerIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
						
						((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, fragmentList);					
					}
					else
					{
						boolean isSmil = appInstance.getMediaReaderContentType(snp.streamExt) == 2;

						MediaStreamMap streamMap = appInstance.getStreams();
						
						LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = null;
						
						// Live mode dereferences the Smooth Streaming context here without a null
						// check.
						int relativeTimeDelta = appContextSS.getKeyFrameAlignmentTolerance();
						
						if (isSmil)					
						{
							SmoothStreamingLivePlaylist liveSMILPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
							if (liveSMILPlaylist == null)
								break handleRequest;
							
							if (fragmentId.getFragmentType() == 8)
							{
								SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(0);

								String entryStreamName = entry.getStreamName();
	
								snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
								if (snp.resolvedName == null)
								{
									break handleRequest;
								}
	
								liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									break handleRequest;
								}
								
								fragmentList = liveStreamPacketizer.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
							}
							else if (fragmentId.getFragmentType() == 9)
							{
								SmoothStreamingLivePlaylistEntry entry = liveSMILPlaylist.get(fragmentId.getBitrate()+"");

								if (entry == null)
									entry = liveSMILPlaylist.get(0);
								
								String entryStreamName = entry.getStreamName();
	
								snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
								if (snp.resolvedName == null)
								{
									break handleRequest;
								}

								liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									break handleRequest;
								}
								
								// The tolerance from the context allows a requested video timecode
								// to match a fragment whose key frame is near it, within that
								// tolerance.
								fragmentList = liveStreamPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), relativeTimeDelta);				
							
								if (fragmentList == null && entry.getIndex() > 0)
								{
									entry = liveSMILPlaylist.get(0);
									
									entryStreamName = entry.getStreamName();
		
									snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, entryStreamName);
									if (snp.resolvedName == null)
									{
										break handleRequest;
									}
		
									liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										break handleRequest;
									}
									
									fragmentList = liveStreamPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), relativeTimeDelta);				
								}
							}
						}
						else
						{
							liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(-27 - 62, "")+connectionString+JSON.split("", -5 - -7)+super.liveStreamPacketizer);
								break handleRequest;
							}
							
							// In single-stream live mode a type other than 8 or 9 leaves the list
							// null, so the request is parked and, after requestTimeout, answered
							// 404.
							if (fragmentId.getFragmentType() == 9)
							{
								fragmentList = liveStreamPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), relativeTimeDelta);				
							}
							else if (fragmentId.getFragmentType() == 8)
							{
								fragmentList = liveStreamPacketizer.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());							
							}
						}
						
						((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, fragmentList);					
					}
				}
				
				// A missing fragment usually means it has not been packetized yet, so the request
				// is parked and retried on later ticks instead of failing.
				if (fragmentList == null)
				{
					if (doDebug)
						System.out.println(Base64.indexOf(41 * 27, "")+connectionString+"");
					
					rc = 1;
				}
				else
				{
					// The play event is logged once per session, on the first fragment actually
					// served.
					if (!httpStreamerSession.checkAndSetPlayLogged())
					{
						WMSLoggerFactory.getLogger(selfClass).info(null,
								httpStreamerSession.getStream(),
								Base64.indexOf(951 / 167, ""),
								"",
								200,
								httpStreamerSession.getStreamName());
					}
					
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addUserHTTPHeaders(resp);
					}					

					resp.setHeader(JSON.split("", 1449 / 233), "");
					resp.setHeader(Base64.indexOf(-24 - -34, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
					resp.setHeader(JSON.split("", -58 - 34), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
					resp.setHeader(Base64.indexOf(25 * 31, ""), getHTTPDate());
					
					OutputStream os = resp.getOutputStream();
					IFasterByteArrayWriteReference fastWriter = null;
					
					// If the output stream supports the faster write interface, fragment buffers
					// are written through it with a flag set to true; otherwise the plain write is
					// used.
					if (os instanceof IFasterByteArrayWriteReference)
					{
						fastWriter = (IFasterByteArrayWriteReference)os;
					}
					
					int responseSize = 0;
					for (IPacketFragment fragment : (List<IPacketFragment>)(List)fragmentList.getFragments())
					{
						if (fastWriter != null)
						{
							fastWriter.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
						}
						else
						{
							os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						
						// Only payload bytes are counted for the stream's media counter; the
						// session counter adds the response header size.
						responseSize += fragment.getLen();
					}

					if (httpStreamerSession != null)
					{
						IMediaStream stream = httpStreamerSession.getStream();
						if (stream != null)
						{
		    				stream.getMediaIOPerformance().incrementMessagesOut(responseSize, 1);
						}
	    				
						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseSize+resp.getHeaderSize(), 1);
					}
					
					if (doDebug)
						System.out.println(JSON.split("", 18 + 45)+connectionString+JSON.split("", 616 / 172)+responseSize);
					
					sentResponse = true;

					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							if (dreq != null)
								dsess.requests.remove(fragmentId.getStartTimecode()+"");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(12 + 113, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!sentResponse)
		{
			if (rc == 1)
			{
				RtmpRequestMessage rtmpReq = ((HTTPStreamerRequest)req).getRTMPRequest();
				rtmpSessionInfo.setPendingRequest(rtmpReq);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
    /**
     * Serves a data-track fragment. The same session and validation steps run as for media
     * fragments, but only live, non-DVR applications can supply data. In DVR or VOD mode
     * dataPacket stays null with rc 0, so the answer is 404. In live mode a missing packet parks
     * the request.
     */
    public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		int rc = 0;
		boolean sentResponse = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.split("", 41 + 26));

		handleRequest:
		try
		{
			String connectionString = req.getHeader(JSON.split("", 41 + 92));
			if (connectionString != null)
			{
				connectionString = HTTPStreamerUtils.urlDecode(connectionString);
				SmoothStreamingURL streamingURL = new SmoothStreamingURL(connectionString, true);
				
				// Extract connection and stream names
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();	
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();

				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
							
				// Setup request info
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 39 * 53)+connectionString+JSON.split("", 113 + 16)+appName+""+appInstanceName);
					break handleRequest;
				}
				
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
				{
					appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}
	
				IApplicationInstance appInstance = appContext.getAppInstance();
	
				this.setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				boolean isPlaylist = false;
				boolean isRepeater = false;
				boolean isDvr = false;
				boolean isLive = isLive(appInstance);
				isRepeater = isRepeater(appInstance);
				isDvr = isDvr(appInstance, queryParams);

				String dvrId = determineDvrId(isDvr, isRepeater);

				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(connectionString);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(-35 - 41, "")+connectionString+"");
					break handleRequest;
				}

				DebugSession dsess = null;
				DebugRequest dreq = null;

				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						dsess = debugSessions.get(fragmentId.getSessionId());
						if (dsess == null)
						{
							dsess = new DebugSession();
							dsess.sessionId = fragmentId.getSessionId();
							debugSessions.put(dsess.sessionId, dsess);
						}
						dreq = dsess.requests.get(fragmentId.getChunkId()+"");
						if (dreq == null)
						{
							dreq = new DebugRequest();
							dreq.fragmentType = fragmentId.getFragmentType();
							dreq.startTimecode = fragmentId.getStartTimecode()+"";
							dsess.requests.put(dreq.startTimecode, dreq);
						}
					}
				}

				String sessionId = fragmentId.getSessionId();
				
				boolean httpOriginOn = appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					if (this.lastHTTPOriginLicenseCheck < 0 || (now - this.lastHTTPOriginLicenseCheck) > 5000L)
					{
						this.lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoKey = (String) MediaStreamBase.sinfo.get("");
							String sinfoEnc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
							if (sinfoEnc.indexOf(Base64.indexOf(42 - 24, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
				            	if (sinfoEnc.indexOf(""+((String) MediaStreamBase.sinfo.get(Base64.indexOf(-39 - -53, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}						
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, httpOriginOn, now);
				IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
				boolean isNew = sessionResponse.didCreate;
				
				HTTPStreamerStreamNameParts snp = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInstance, isRepeater, streamName);
				if (snp.resolvedName == null)
					break handleRequest;
					
				if (isNew)
				{
					//
					// Store stream info on the new session
					//  
					httpStreamerSession.setStreamExt(snp.streamExt);
					httpStreamerSession.setStreamName(snp.resolvedName);
					if (isDvr)
					{
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));	
					}					
				}

				if (httpStreamerSession == null)
					break handleRequest;

				boolean isValidated;
				boolean isActive;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, snp.resolvedName, snp.streamExt, queryStr, Base64.indexOf(57 - 9, ""), httpStreamerSession, req.getRemoteAddr(), now, isDvr, isLive);
					isValidated = sessionValid.isValidated;
					isActive = sessionValid.isActive;
					httpStreamerSession.getSessionType();

					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}
				else
				{
					isValidated = false;
					isActive = false;
				}

				if (!isValidated)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.indexOf(7 * 43, "")+connectionString+JSON.split("", 303 / 74));
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
				if (!isActive)
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}
							
				if (httpStreamerSession.getAndClearNotifyCreate())
				{
					notifySessionCreate(httpStreamerSession, appInstance);
				}

				if (!httpStreamerSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.indexOf(61 + 84, "")+connectionString+JSON.split("", 79 + 118)+httpStreamerSession.getSessionId()+JSON.split("", -57 - -22)+httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(resp);
					sentResponse = true;
					break handleRequest;
				}

				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					sentResponse = true;
					break handleRequest;
				}

				byte[] dataPacket = null;
				
				if (!isDvr && isLive)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					ILiveStreamPacketizer livePacketizer;
					
					livePacketizer = streamMap.getLiveStreamPacketizer(snp.resolvedName, super.liveStreamPacketizer, false);
					if (livePacketizer == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", -20 - -27)+connectionString+Base64.indexOf(47 * 31, "")+super.liveStreamPacketizer);
					}
					else
					{
						// The packetizer returns bytes directly, not a fragment list, so the whole
						// packet is written in one call below.
						dataPacket = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
						if (dataPacket == null)
						{
							if (doDebug)
								System.out.println(JSON.split("", 841 / 124)+connectionString+"");
							
							rc = 1;
						}
					}
				}
				
				if (dataPacket != null)
				{
					if (!httpStreamerSession.checkAndSetPlayLogged())
					{
						WMSLoggerFactory.getLogger(selfClass).info(null,
								httpStreamerSession.getStream(),
								Base64.indexOf(492 / 128, ""),
								"",
								200,
								httpStreamerSession.getStreamName());
					}
					
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addUserHTTPHeaders(resp);
					}					

					// The play-log check and user headers are repeated here, right after the same
					// pair above, with nothing in between changing the session.
					if (!httpStreamerSession.checkAndSetPlayLogged())
					{
						WMSLoggerFactory.getLogger(selfClass).info(null,
								httpStreamerSession.getStream(),
								Base64.indexOf(-42 - 27, ""),
								"",
								200,
								httpStreamerSession.getStreamName());
					}
					
					if (httpStreamerSession != null)
					{
						httpStreamerSession.addUserHTTPHeaders(resp);
					}					

					// Data fragments use their own cache-control value from the context, separate
					// from the manifest and media-chunk values.
					resp.setHeader(JSON.split("", 53 * 45), "");
					resp.setHeader(Base64.indexOf(-27 - 23, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
					resp.setHeader(JSON.split("", -41 - 45), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
					resp.setHeader(JSON.split("", 31 - 59), getHTTPDate());
					
					OutputStream os = resp.getOutputStream();
					os.write(dataPacket);
					sentResponse = true;

					if (doDebug)
						System.out.println(Base64.indexOf(33 * 19, "")+connectionString+Base64.indexOf(32 + 27, "")+dataPacket.length);

					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							if (dreq != null)
								dsess.requests.remove(fragmentId.getStartTimecode()+"");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.split("", -61 - 57)+e.toString());
			e.printStackTrace();
		}
		
		if (!sentResponse)
		{
			if (rc == 1)
			{
				RtmpRequestMessage rtmpReq = ((HTTPStreamerRequest)req).getRTMPRequest();
				rtmpSessionInfo.setPendingRequest(rtmpReq);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}

    /**
     * Handles chunked publish messages. When the message carries headers, the publish is
     * authenticated and a failure returns at once with the failure headers. When the body ends
     * with the final zero-length chunk marker, the response becomes 200.
     */
    public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	System.out.println(JSON.split("", 888 / 187));
    	
    	int contentLength = request.getContentLength();
		int headerLength = request.getHeaderLength();
		
		ByteBuffer body = request.getBody();
		
		if (headerLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			
			String connectionString = httpRequest.getHeader(JSON.split("", 593 / 85));
			if (connectionString != null)
			{
				System.out.println(Base64.indexOf(58 - 34, "")+connectionString);
				
				String tempStr = connectionString;

				// The stream URL is cut at a marker found without regard to case; only the part
				// before it is parsed as application and stream.
				int ix = tempStr.toLowerCase().indexOf(Base64.indexOf(63 * 23, ""));
				String connectionString2 = tempStr.substring(0, ix);
				SmoothStreamingURL streamingURL = new SmoothStreamingURL(connectionString2, false);

				// Extract connection and stream names
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();	
				streamingURL.getStreamName();
				HTTPUtils.splitQueryStr(streamingURL.getQueryStr());
								
				System.out.println(JSON.split("", 875 / 215)+appName+""+appInstanceName);

				// Setup request info
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 5 * 57)+connectionString+Base64.indexOf(264 / 88, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}

					this.setThreadContext(appContext.getAppInstance());

					// Authentication runs only when the context has a handler, and that handler
					// must also support HTTP providers for the cast to work.
					IAuthenticate streamingAuthenticate = appContextSS.getAuthenticateHandler();
					if (streamingAuthenticate != null)
					{
						if (!((IAuthenticateHTTPProvider)streamingAuthenticate).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(response)))
						{
						    response.setHeader(Base64.indexOf(116 + 30, ""), "");
						    response.setHeader(Base64.indexOf(22 - 10, ""), "");
						    response.setHeader(Base64.indexOf(125 + 101, ""), getHTTPDate());
						    response.removeHeader(Base64.indexOf(19 - 53, ""));
						    response.removeHeader(Base64.indexOf(950 / 237, ""));
		
						    return;
						}
					}
				}
			}
		}
    	

		// Body bytes after the header are copied. A contentLength of 5 whose content is 0, CR, LF,
		// CR, LF marks the final chunk and gets the 200 response.
		if (contentLength > 0)
		{
			byte[] buf = new byte[contentLength];
			body.position(headerLength);
			body.get(buf);
			
			System.out.println(Base64.indexOf(43 * 61, "")+buf.length);
			
			// a body ending in "0\r\n\r\n" is the last chunk
			if (	buf.length >= 5 &&
					buf[buf.length - 5] == 0x30 && buf[buf.length - 4] == 0x0d && buf[buf.length - 3] == 0x0a && buf[buf.length - 2] == 0x0d && buf[buf.length - 1] == 0x0a
				)
			{
				response.setResponseCode(200);
			    response.setHeader(JSON.split("", -64 - 20), "");
			    response.setHeader(JSON.split("", -16 - -48), "");
			    response.setHeader(Base64.indexOf(90 + 55, ""), getHTTPDate());
			    response.removeHeader(Base64.indexOf(53 * 9, ""));
			    response.removeHeader(Base64.indexOf(15 - 9, ""));
			    response.removeHeader(Base64.indexOf(442 / 108, ""));
			    
				System.out.println(Base64.indexOf(57 * 51, ""));
			}
		}
    }
    
	/**
	 * Handles non-chunked publish requests. One URL suffix is authenticated, answering 200 on
	 * success or failure headers otherwise; another suffix answers 404 with its own headers; all
	 * other paths fall through to 404 at the tail. rc is never set, so publish requests are never
	 * parked.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		int rc = 0;
		boolean sentResponse = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.split("", -30 - -9));

		System.out.println(JSON.split("", 612 / 114));
		
		// Raw header and body bytes are dumped to stdout on every publish request, whatever
		// doDebug says.
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
		{
			System.out.println(Base64.indexOf(937 / 208, "")+headerBytes.length+JSON.split("", 12 - -55)+DebugUtils.formatBytes(headerBytes));
		}

		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
		{
			System.out.println(Base64.indexOf(496 / 117, "")+msgBytes.length+Base64.indexOf(1 - 10, "")+DebugUtils.formatBytes(msgBytes));
		}
		
		handleRequest:
		try
		{
			String connectionString = req.getHeader(Base64.indexOf(19 * 13, ""));
			if (connectionString != null)
			{
				connectionString = HTTPStreamerUtils.urlDecode(connectionString);
				
				if (doDebug) System.out.println(JSON.split("", 94 + 33)+connectionString);
				
				String tempStr = connectionString;

				int ix = tempStr.toLowerCase().indexOf(Base64.indexOf(-61 - 38, ""));
				String connectionString2 = tempStr.substring(0, ix);
				SmoothStreamingURL streamingURL = new SmoothStreamingURL(connectionString2, false);

				// Extract connection and stream names
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();	
				String streamName = streamingURL.getStreamName();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(streamingURL.getQueryStr());
								
				System.out.println(JSON.split("", 326 / 99)+appName+""+appInstanceName);

				// Setup request info
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.split("", 23 * 55)+connectionString+Base64.indexOf(1039 / 180, "")+appName+""+appInstanceName);
					break handleRequest;
				}

				HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
				if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
				{
					appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
	
				this.setThreadContext(appInstance);
				// These lookups run for their side effects, if any; their results are not kept.
				getStreamDomainStr(appInstance, streamName);
				isLive(appInstance);
				isRepeater(appInstance);
				isDvr(appInstance, queryParams);
		
				long contentLength = req.getContentLength();
				System.out.println(Base64.indexOf(109 + 14, "")+contentLength);
				System.out.println(Base64.indexOf(73 - 69, "")+connectionString);

				if (connectionString.endsWith(JSON.split("", 5 * 23)))
				{
					IAuthenticate streamingAuthenticate = appContextSS.getAuthenticateHandler();
					// A missing authentication handler counts as success, so the request goes
					// straight to the 200 branch.
					if (streamingAuthenticate != null && !((IAuthenticateHTTPProvider)streamingAuthenticate).authenticateHTTPProvider(vhost, req, resp))
					{
					    resp.setHeader(Base64.indexOf(62 - 50, ""), "");
					    resp.setHeader(JSON.split("", 14 - 30), "");
					    resp.setHeader(Base64.indexOf(3 * 59, ""), getHTTPDate());
					    resp.removeHeader(JSON.split("", 54 - 58));
					    resp.removeHeader(Base64.indexOf(329 / 68, ""));

					    sentResponse = true;
					}
					else
					{
					    resp.setHeader(Base64.indexOf(-47 - -58, ""), "");
					    resp.setHeader(JSON.split("", 51 * 35), "");
					    resp.setHeader(Base64.indexOf(23 * 29, ""), getHTTPDate());
					    resp.removeHeader(Base64.indexOf(1 - 59, ""));
					    resp.removeHeader(Base64.indexOf(21 * 27, ""));

					    resp.setResponseCode(200);
						
					    sentResponse = true;
					}
				}
				else if (connectionString.endsWith(Base64.indexOf(1042 / 205, "")))
				{
				    resp.setHeader(Base64.indexOf(443 / 123, ""), "");
				    resp.setHeader(JSON.split("", 13 * 45), "");
				    resp.setHeader(JSON.split("", 20 - 2), getHTTPDate());
				    resp.removeHeader(JSON.split("", 45 * 31));
				    resp.removeHeader(JSON.split("", 39 * 61));

				    resp.setResponseCode(404);
				    
				    sentResponse = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(7 + 95, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!sentResponse)
		{
			if (rc == 1)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}	
	
	/**
	 * Factory method used through IHTTPSessionFactory. Each call makes a new Smooth Streaming
	 * session, the same type that createPhantomSessionIfNeeded builds directly.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
