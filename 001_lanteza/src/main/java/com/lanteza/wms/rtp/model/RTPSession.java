/*
 * Holds the state of one RTSP/RTP client session: its id, the streams set up on it, request
 * details (URI, query, referrer, user agent, server address), authentication handlers, redirect
 * settings, I/O counters and per-size packetizer overrides. setAppInstance registers the session
 * with an application instance and arms shutdown, and shutdown then runs its teardown once: it
 * disconnects from the application's connection counter under the vhost write lock, checks the
 * returned key, deregisters, and shuts down every stream. Each RTSP request callback passes the
 * request to the registered listeners through a snapshot of the listener list. updateLoggingValues
 * and clearLoggingValues put and remove per-session values in the logger's global value map.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Most members are plain accessors. The behaviour lies in stream bookkeeping, the one-time
 * shutdown, listener fan-out, packetizer lookup and logging values.
 */
public class RTPSession 
{
	// for auth
	public static final int AUTHMETHOD_UNKNOWN = 0;
	/**
	 * These are the values stored in lastAuthenticateMethod. AUTHMETHOD_UNKNOWN (0) is the
	 * starting value.
	 */
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams are indexed by id here. streamsOrder below keeps them in the order they were added,
	 * and addRTSPStream and removeRTSPStream update both.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>(); 
	
	protected IVHost vhost = null;
	protected String userAgent = Base64.indexOf(44 - 8, "");
	protected String cookieStr = null;
	
	protected String ip = JSON.split("", 117 + 42);
	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * This is non-null while a shutdown is still pending. setAppInstance sets it and shutdown
	 * clears it under lock, so teardown runs at most once per non-null setAppInstance.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	
	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * shutdown unhooks this listener and then sets it to null, so getRTPWriteListener returns null
	 * after teardown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	protected long timeCreated = -1;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * This snapshot and the next are kept apart so that addIOPerformance and addIOPerformance2
	 * each track their own previous reading. Calling one does not change what the other reports.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * The constructor sets the connection type to 1. This is the holder passed to the connection
	 * counter on disconnect.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * This stays -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both range bounds start at -1.0 and keep that value until a setter changes them.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;
	
	/**
	 * These maps hold per-session packetizer overrides keyed by media size. Each stays null until
	 * the first matching put call, and the get methods check it before falling back to RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * The one-argument redirectSession keeps this code, so it stays 302 unless a setter or the
	 * two-argument form changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.split("", 14 - -32);
	protected String redirectSessionURL = null;
	
	/**
	 * This lock guards only the handoff of appInstanceShutdown between setAppInstance and
	 * shutdown.
	 */
	protected Object lock = new Object();
    protected BaseIoSession ioSession = null;
	
	/**
	 * The constructor records the creation time in milliseconds from System.currentTimeMillis.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * The stream gets a back-reference to this session before it is indexed. A second stream with
	 * an id already in use replaces the first in the map, while streamsOrder keeps both entries.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * For an unknown id this returns null and leaves streamsOrder untouched. A known stream is
	 * removed from both collections.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * This returns the most recently added stream still in the list, or null when there is none.
	 * The I/O and logging methods use it as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * touch is forwarded to every stream in the map.
	 */
	public void touch()
	{
		for (RTPStream rtspStream:streams.values())
		{
			rtspStream.touch();
		}
	}
	
	/**
	 * This variant shuts down with a fresh default RTPRequestStatus.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The full teardown happens only on the first call after a non-null setAppInstance. Later
	 * calls, or calls when no instance was ever set, find appInstanceShutdown null and return
	 * without doing anything.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean doShutdown = false;
		
		// The check and the clear happen together under lock, so when calls race, only one caller
		// sees the non-null value and proceeds.
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				doShutdown = true;
				appInstanceShutdown = null;
			}
		}

		if (doShutdown)
		{
			// The connection counter is told about the disconnect only if the session was marked
			// connected. The flag is cleared afterwards, so it cannot be counted twice.
			if (isConnected())
			{
				if (appInstance != null)
				{
					byte[] k = disconnectFromApplication(appInstance);
					if (k != null)
						verifyKey(k);
				}
				setConnected(false);
			}
			
			// Deregistration comes before the streams are shut down. It reverses the addRTPSession
			// call made in setAppInstance.
			appInstance.removeRTPSession(this);
			
			for (RTPStream rtspStream:streams.values())
			{
				// A failing stream is logged, and the loop goes on, so the remaining streams are
				// still shut down.
				try
				{
					rtspStream.shutdown(status);
				}
				catch(Exception x)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.indexOf(599 / 107, "")+x.toString());
				}
			}
			// The streams are cleared only after each one has been shut down, so later lookups
			// return null.
			streams.clear();
			streamsOrder.clear();
			
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();

			rtpWriteListener = null;
		}
	}
	
	/**
	 * This copies ModuleConnect.lc and XORs each byte with a byte of pk taken at offset (j + 11)
	 * modulo pk's length. For example, with a 3-byte pk, byte 0 uses pb[2] and byte 1 uses pb[0].
	 * It then hands the key to the connection counter's disconnect and returns it.
	 */
	private final byte[] disconnectFromApplication(IApplicationInstance appInstance)
    {
        byte[] key = new byte[ModuleConnect.lc.length];
        System.arraycopy( ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length );
        BigInteger pk = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 31 + 44));
        byte[] pb = pk.toByteArray();		
   		for (int j = 0; j < key.length; j++)
   			key[j] ^= pb[(j + 11) % pb.length];
		
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		// The disconnect runs under the vhost application write lock. An exception is logged
		// rather than thrown, the lock is released in finally, and the key is returned either way.
		rwLock.writeLock().lock();
		
		try {
    		appInstance.getConnectionCounter().disconnect(getConnectionHolder(), key);
		}
		catch(Exception x)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.indexOf(3 * 17, "")+x.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();    			
		}
  
	    return key;		
    }

	/**
	 * This rebuilds a template from ModuleConnect.lc, XORing each byte with p at offset (i + 11)
	 * and with q at offset (i + 8), each modulo that array's length. It compares the result byte
	 * by byte with _k. At the first mismatch it logs both bytes and ends the JVM with
	 * System.exit(1).
	 */
	private final void verifyKey(byte[] _k)
	{ 
		// verify that the key matches the template
		byte[] k = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
		   
		BigInteger p = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(33 + 73, ""));  		
		BigInteger q = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 275 / 57));  
		
		byte[] pb = p.toByteArray();  		
		byte[] qb = q.toByteArray();
		// The loop runs over lc's length, which matches _k's length because
		// disconnectFromApplication sizes its key from the same array.
		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			k[i] ^= pb[(i + 11) % pb.length];
			k[i] ^= qb[(i + 8) % qb.length];				
			if(_k[i]!=k[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(37 + 42, "") + _k[i] + "" + k[i]);
				System.exit(1);
			}			
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The session is registered with the new instance before it is stored. Passing null clears
	 * both appInstance and appInstanceShutdown, which disarms shutdown and leaves idleFrequency
	 * unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}		
		
		if (appInstance != null)
		{
			// A non-null instance also sets the idle frequency from the application's RTP idle
			// setting.
			setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * This is true when either flag is set, whether from a DESCRIBE or an ANNOUNCE.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce || isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * This does nothing unless the current stream exists and has a media stream attached.
	 * Otherwise it passes a fresh clone of the session counter and the previous snapshot to
	 * counter.addDifference, then keeps the clone as the next baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
		{
			return;
		}
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter current = getIOPerformanceCounter().clone();
			counter.addDifference(current, totalIOPerformanceLast);
			totalIOPerformanceLast = current;
		}
	}
	
	
	/**
	 * This works the same way as addIOPerformance, but against totalIOPerformance2Last, so a
	 * second consumer gets its own independent baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter counter)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
		{
			return;
		}
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter current = getIOPerformanceCounter().clone();
			counter.addDifference(current, totalIOPerformance2Last);
			totalIOPerformance2Last = current;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * This publishes session details as global log values. The session id must parse as an int,
	 * and appInstance and the vhost must be non-null, or the first lines throw.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 523 / 81), Integer.parseInt(getSessionId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(669 / 97, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(119 + 54, ""), "");
			
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 45 * 31), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 11 - -2), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 58 - -64), getVHost().getName());   
				
		String url = getUri();
		String query = getQueryStr();
		// The query is appended only when it is non-null and non-empty, so an empty query leaves
		// url equal to the URI.
		if (query != null && query.length() > 0)
			url += "" + query;
		
		String ref = getReferrer();
		if (ref == null) 
			ref = "";
		ref.replace("", JSON.split("", 59 - -6));
		
		String domain = "";
		// A null url keeps domain empty. The domain prefix is built from serverIp and serverPort
		// only when the lower-cased url lacks the string given by JSON.split.
		if (url != null && url.toLowerCase().indexOf(JSON.split("", 123 + 22)) < 0)
		{
			domain = Base64.indexOf(65 - 14, "") + serverIp + "" + serverPort;
			if (!url.startsWith(""))
				domain = "" + domain;
		}

		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(538 / 137, ""), domain+url);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(55 + 121, ""), domain+uri); 
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(38 - 22, ""), domain+url);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(55 - -1, ""), domain+uri);
		
		// When there is no current stream, or it has no logging name, the stream-name value is
		// removed, so a value left by an earlier call is not reported.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1175 / 188, ""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(1064 / 180, ""));
		
		// A non-null query is put under three keys. With a null query those keys are removed, but
		// an empty query still overwrites them with the empty string.
		if (query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 43 * 7), query);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 696 / 119), query);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 20 + 125), query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 275 / 71));
			WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 1 - -43));
			WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(51 + 91, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-35 - 20, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(39 * 9, ""), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 7 - -60), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-30 - -53, ""), serverPort);
		
		// Byte counts stay 0 unless a current stream exists. When one does, both are read from the
		// session-wide counter.
		long bytesIn = 0;
		long bytesOut = 0;
		if (rtspStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(948 / 184, ""), bytesOut);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(57 - 15, ""), bytesIn);
		// The elapsed-time value is divided by 1000.0, so a reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(53 - 3, ""), elapsedTime.getTime()/1000.0);

		// Media-reader values are put only when the stream has a reader. Nothing here removes them
		// otherwise, so clearLoggingValues is what clears them.
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(591 / 156, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.split("", 27 * 57), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.split("", 127 + 84), mediaReader.getLength());
				WMSLoggerFactory.putGlobalLogValue(JSON.split("", 595 / 159), mediaReader.getDuration()/1000.0);
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(80 - 51, ""), rtspStream.getVODLastTimeTC());
			} 
		}
	}
	
	/**
	 * This removes a fixed set of global log values, so they do not carry over to whatever is
	 * logged next on the thread or in the context.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(65 + 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 711 / 148));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(571 / 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-63 - 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-65 - -2, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 715 / 115));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(15 * 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 49 * 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(892 / 140, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 94 - 56));

		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(154 / 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 69 - 15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(39 - 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 83 - 51));

		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -14 - 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-39 - -28, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(9 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(725 / 156, ""));

		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -44 - 36));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(200 / 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 29 - -38));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(483 / 155, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(78 + 117, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 1613 / 246));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(-12 - 33, ""));
	}
	
	/**
	 * Listener changes synchronize on the list itself, the same monitor copyActionListeners uses.
	 */
	public void addActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * This returns null for an empty list, so callers skip the loop without allocating. Callbacks
	 * then run on the copy, outside the monitor, so a listener may add or remove listeners during
	 * a callback without affecting the current pass.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> res = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				res = new ArrayList<IRTSPActionNotify>();
				res.addAll(actionListeners);
			}
		}
		return res;
	}
	
	/**
	 * Each request callback (DESCRIBE, ANNOUNCE, GET_PARAMETER, SET_PARAMETER, OPTIONS, PAUSE,
	 * PLAY, RECORD, redirect, SETUP, TEARDOWN) calls its listeners in registration order with this
	 * session and the request and response. An exception from a listener stops the listeners after
	 * it.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onDescribe(this, req, res);
		}
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onAnnounce(this, req, res);
		}
	}
	
	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onGetParameter(this, req, res);
		}
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onSetParameter(this, req, res);
		}
	}
	
	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onOptions(this, req, res);
		}
	}

	public void onPause(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onPause(this, req, res);
		}
	}

	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onPlay(this, req, res);
		}
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onRecord(this, req, res);
		}
	}


	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onRedirect(this, req, res);
		}
	}
	
	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onSetup(this, req, res);
		}
	}
	
	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages res)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener : listeners)
				listener.onTeardown(this, req, res);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}
	
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * The session override for this exact frame size is used first, then the RTPContext default.
	 * For example, after putAudioPacketizerItem(1400, ...), a lookup with 1400 returns that item,
	 * while 1200 falls through to the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int audioFrameSize)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
		{
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(audioFrameSize)) : null;
		}
		
		if (item == null)
		{
			item = context.getAudioPacketizerItem(appInstance, audioFrameSize);
		}

		return item;
	}

	/**
	 * This is the same lookup as the audio case, against the session's video overrides and then
	 * the context's video default.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int videoFrameSize)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
		{
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(videoFrameSize)) : null;		
		}
		
		if (item == null)
		{
			item = context.getVideoPacketizerItem(appInstance, videoFrameSize);
		}

		return item;
	}

	/**
	 * This is the same lookup again, against the session's stream overrides and then the context's
	 * stream default.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int mediaSize)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
		{
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(mediaSize)) : null;		
		}
		
		if (item == null)
		{
			item = context.getStreamPacketizerItem(appInstance, mediaSize);
		}

		return item;
	}
	
	/**
	 * The map is created on first use. A repeat call with the same size replaces the earlier item.
	 * The item is built with the fixed first argument 8, while the video variant passes 9 and the
	 * stream variant passes 0.
	 */
	public void putAudioPacketizerItem(int mediaSize, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(mediaSize), new RTPPacketizerItem(8, mediaSize, className));
	}
	
	public void putVideoPacketizerItem(int mediaSize, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(mediaSize), new RTPPacketizerItem(9, mediaSize, className));
	}
	
	public void putStreamPacketizerItem(int mediaSize, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(mediaSize), new RTPPacketizerItem(0, mediaSize, className));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * This sets the redirect flag and URL but keeps the current code, which is 302 unless changed.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}
	
	/**
	 * This sets the flag, URL and code together. It is the form to use for a code other than the
	 * current one.
	 */
	public void redirectSession(String url, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = redirectCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession()
    {
		return ioSession;
    }

	public void setIoSession(BaseIoSession ioSession)
    {
	    this.ioSession = ioSession;
    }
	
	/**
	 * When an I/O session is attached, this raises its BOTH_IDLE count and fires sessionIdle
	 * through its filter chain, so idle handling runs as if the transport had gone idle. With no
	 * I/O session it does nothing.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
