/*
 * A DRM module for Apple HTTP (Cupertino) streaming. It supplies an AES key URL and key bytes for
 * each live or VOD chunk by mapping a stream name to a Verimatrix resource and asking a key server
 * for keys. onAppStart reads settings and builds the stream-to-resource mapper, the prefetch key
 * cache and an optional pinger thread. The two per-chunk callbacks keep a VerimatrixSession in the
 * properties of the VOD index or live packetizer. They turn the chunk id into a key position and
 * fetch keys through the cache, which is filled ahead for rotation. A lock object guards server
 * availability and the delivered flag of VOD keys.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase {
    public static final String VTYPE_LIVE = "";
    public static final int CUPERTINO_KEYLENGTH = 16;
	public static final String VTYPE_VOD = "";
	
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

    /**
     * Per-chunk record of the resource, position and session a VOD chunk's key belongs to, plus
     * whether its real key bytes have been written into the chunk's encryption info.
     */
    class VerimatrixKey
    {
    	boolean delivered = false;
    	long resourceId = -1;
    	long position = 0;
    	String sessionId = null;
    }

    /**
     * Per-index or per-packetizer state shared across chunk callbacks. needsKey forces a fetch on
     * the next chunk even between rotation points, and hasKey records that a real key was handed
     * out at least once.
     */
    class VerimatrixSession
    {
    	String baseUrl = null;
    	String sessionId = null;
    	boolean needsKey = true;
    	boolean hasKey = false;
    }

    protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;

    protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
    /**
     * When true, a failed key lookup yields random key bytes and failLicenseURL instead of leaving
     * the chunk's encryption info unset.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = JSON.split("", 113 - 64);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Fallback rotation interval, used by fillInResource when a mapped resource has a negative
	 * rotateInterval; zero or less means no rotation.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Fallback number of key positions for resources that report a negative positionCount.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, a VOD session's key position comes from its numeric session id rather than the
	 * chunk id, and the key is fetched only once per session.
	 */
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = Base64.indexOf(630 / 171, "");
	protected String cupertinoLiveStreamPacketizer = Base64.indexOf(29 * 29, "");

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;

    /**
     * Serves key lookups from the key server and can fetch the next rotation key in advance. It is
     * bound to the thread pool and this module in loadProperties.
     */
    protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();

    protected boolean serverAvailable = true;
    /**
     * Guards serverIpAddress, serverAvailable and the delivered flag of VerimatrixKey objects,
     * which are read and written from different threads.
     */
    protected Object lock = new Object();
    
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null; 
    
    /**
     * Chunk durations used to turn a rotation interval into a count of chunks per key. They are
     * replaced with the server's configured targets in loadProperties.
     */
    protected int liveChunkDurationTarget = 10000;
    protected int vodChunkDurationTarget = 10000;
    
    protected Random rnd = null;
    
    /**
     * Runs a licensing check against MediaStreamBase.sinfo. Any exception inside it, such as a
     * missing entry or a failed cast, is turned into a LicensingException, so the module cannot be
     * built unless the check passes.
     */
    public ModuleDRMVerimatrix() throws LicensingException
	{
	    try
	    {
	    	String key = (String)MediaStreamBase.sinfo.get("");
	    	BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get("");
	    
			String data = RTMPRequestAdapter.fS(bigInt.toByteArray(), key);
			if (data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.split("", 7 * 27))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if (data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.split("", 74 + 16))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    } catch (Exception e) {
	    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    }
	}
 
	
    /**
     * Order matters: appInstance must be set before loadProperties reads its properties, and the
     * pinger uses the interval that loadProperties has just read.
     */
    public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(29 * 29, "")+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}
	
    public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(11 * 33, "")+appInstance.getContextStr()+"");
		// Stops the prefetch cache before the pinger, whose ping call would otherwise keep
		// trimming the cache.
		preFetchCache.deactivate();
		stopPinger();
	}

 	/**
 	 * Handles VOD chunks in three steps chosen by playlistVersion. Step 1 finds the key server
 	 * base URL, step 2 writes a key URL and placeholder bytes into encryptionInfo, and step 3
 	 * replaces the placeholder with real key bytes.
 	 */
 	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex currentIndex, CupertinoEncInfo encryptionInfo, long chunkId, int playlistVersion)
	{
		WMSProperties indexProps = currentIndex.getProperties();
		// Looks up the session kept in the index properties. The first call for an index creates
		// one with a fixed session id and registers a DRM license on the stream.
		VerimatrixSession vSession = (VerimatrixSession)indexProps.get(Base64.indexOf(1 + 60, ""));
		if (vSession == null) {
			vSession = new VerimatrixSession();
			vSession.sessionId = Base64.indexOf(469 / 142, "");
			indexProps.put(Base64.indexOf(-29 - -60, ""), vSession);
			// default drm license
			IMediaStream stream = httpCupertinoSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// Null when the mapper knows no resource for this stream name; every step then only logs
		// or falls back to a fake key.
		VerimatrixResourceToStream resourceToStream = streamToResource(currentIndex.getStreamName(), httpCupertinoSession);
		String streamName = httpCupertinoSession.getStreamName();

		switch(playlistVersion)
		{
		case 1:	 
			{
				if (resourceToStream != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(Base64.indexOf(15 * 7, "")+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.indexOf(25 * 7, "")+((VerimatrixResource)resourceToStream).resourceId+JSON.split("", -64 - -40)+resourceToStream.positionCount+Base64.indexOf(-38 - 18, "")+vSession.sessionId);
						// The create response is not examined; the following getKey call decides
						// whether a usable key exists.
						createKey(((VerimatrixResource)resourceToStream).resourceId, resourceToStream.positionCount, vSession.sessionId);
					}
					// Position 0 is used here only to learn locationBase, which step 2 needs to
					// build per-chunk key URLs.
					long position = 0;
					VerimatrixResource key = getKey(((VerimatrixResource)resourceToStream).resourceId, position, vSession.sessionId);
					if (key != null)
					{
						vSession.baseUrl = key.locationBase;
						getLogger().info(JSON.split("", 43 * 49)+appInstance.getContextStr()+""+streamName+JSON.split("", 980 / 229)+key.locationBase);
					}
					else
					{
						getLogger().warn(Base64.indexOf(122 - 79, "")+appInstance.getContextStr()+""+streamName+Base64.indexOf(189 / 44, "")+position+JSON.split("", 57 * 9));
					}
				}
				else
				{
					getLogger().warn(JSON.split("", 376 / 120)+appInstance.getContextStr()+""+streamName+Base64.indexOf(-15 - -20, ""));
				}
				break;
			}
		case 2:	 
			{
				// Needs baseUrl from step 1. If step 1 found no key, this chunk goes to the
				// fake-key branch when that option is set.
				if (resourceToStream != null && vSession.baseUrl != null)
				{
					long postion = 0;
					// With rotation, a key is due on chunks 1, 1+n, 1+2n and so on, where n is
					// vodRotateCount. For n = 3, chunks 1, 4 and 7 fetch, and chunks 2 and 3 do so
					// only while needsKey is still set.
					boolean fetchKey = vodPerSessionKeys ? vSession.needsKey : resourceToStream.rotateInterval > 0 ? (((chunkId-1) % resourceToStream.vodRotateCount) == 0) || vSession.needsKey : vSession.needsKey; 
			
					if (fetchKey)
					{
						long position = 0;
						if (vodPerSessionKeys)
						{
							int keyId = 0;
							try
							{
								// A non-numeric session id leaves keyId at 0, so such sessions all
								// get position 0.
								keyId = Integer.parseInt(httpCupertinoSession.getSessionId());
							} catch(Exception e) {}
							// Spreads sessions across positions, e.g. session id 17 with
							// positionCount 4 gives position 1.
							position = keyId % resourceToStream.positionCount;
						}
						else
						{
							// For example, with vodRotateCount 3 and positionCount 4, chunk 10
							// gives (9 / 3) % 4 = 3, and chunk 13 wraps to (12 / 3) % 4 = 0.
							position = resourceToStream.rotateInterval > 0 ? (chunkId-1) / resourceToStream.vodRotateCount % resourceToStream.positionCount : 0;
						}

						// All-zero bytes stand in for the key until step 3 fetches the real bytes
						// for this position.
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						String url = vSession.baseUrl + JSON.split("", 82 - 3)+((VerimatrixResource)resourceToStream).resourceId+JSON.split("", 5 * 53)+vSession.sessionId+JSON.split("", 55 * 23)+position;
						VerimatrixKey encKey = new VerimatrixKey();
						encKey.delivered = false;
						encKey.resourceId = ((VerimatrixResource)resourceToStream).resourceId;
						encKey.sessionId = vSession.sessionId;
						encKey.position = position;
				
						encryptionInfo.setEncUrl(url);
						encryptionInfo.setEncKeyBytes(encKeyBytes);
						// Attaches the key descriptor to the chunk so step 3 can fetch the
						// matching bytes without recomputing the position.
						encryptionInfo.getProperties().setProperty(JSON.split("", 675 / 167), encKey);
						vSession.needsKey = false;
						vSession.hasKey = true;
						if (debugLog)
							getLogger().info(JSON.split("", 770 / 145)+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 106 + 105)+((VerimatrixResource)resourceToStream).resourceId+JSON.split("", 35 * 39)+position+JSON.split("", 5 - -62)+url);
					}
				}
				else
				{
					getLogger().warn(Base64.indexOf(372 / 110, "")+appInstance.getContextStr()+""+streamName+JSON.split("", -35 - 57));
					
					// rnd is assigned only in loadProperties, so this branch depends on onAppStart
					// having run.
					if (ifFailFakeKey)
					{
						byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(encKeyBytes);
						}
						encryptionInfo.setEncUrl(failLicenseURL);
						encryptionInfo.setEncKeyBytes(encKeyBytes);
						getLogger().warn(Base64.indexOf(12 + 115, "")+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 47 * 27)+failLicenseURL);
					}
				}	 
			}
			break;
		case 3:
			{
				if (resourceToStream != null)
				{
					// Without an attached VerimatrixKey, or once it is marked delivered, step 3
					// leaves encryptionInfo as it is.
					VerimatrixKey encKey = (VerimatrixKey)encryptionInfo.getProperties().getProperty(Base64.indexOf(235 / 46, ""));
					if (encKey != null)
					{
						boolean keyDelivered = false;
						// The delivered flag is read and set under the lock, so a chunk whose key
						// was already written is not fetched again.
						synchronized (lock)
						{
							keyDelivered = encKey.delivered;
						}
						if (!keyDelivered)
						{
							boolean keyFound = false;
							VerimatrixResource key = getKey(encKey.resourceId, encKey.position, encKey.sessionId);
							if (key == null)
							{
								getLogger().warn(JSON.split("", 59 - 2)+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 858 / 248)+encKey.position+JSON.split("", 57 + 8));
							}
							else if (key.key == null)
							{
								getLogger().warn(JSON.split("", 336 / 53)+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", -11 - 38)+encKey.position+Base64.indexOf(917 / 174, ""));
							}
							else
							{
								synchronized (lock)
								{
									encryptionInfo.setEncKeyBytes(key.key);
									encKey.delivered = true;
								}
								keyFound = true;
								if (debugLog)
									getLogger().info(Base64.indexOf(122 + 24, "")+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 120 + 60)+encKey.resourceId+Base64.indexOf(115 + 55, "")+encKey.position+JSON.split("", 22 - -21));
								// Warms the cache with the next position, wrapping to 0 after the
								// last one, e.g. position 3 of 4 prefetches 0.
								if (resourceToStream.rotateInterval > 0)
								{
									preFetchKey(((VerimatrixResource)resourceToStream).resourceId, (encKey.position+1) % resourceToStream.positionCount, vSession.sessionId);
								}
							}

							// Marks the fake key as delivered as well, so later step-3 calls for
							// this chunk keep the fake key instead of retrying.
							if (!keyFound && ifFailFakeKey)
							{
								byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd)
								{
									rnd.nextBytes(encKeyBytes);
								}
								synchronized (lock)
								{
									encryptionInfo.setEncUrl(failLicenseURL);
									encryptionInfo.setEncKeyBytes(encKeyBytes);
									encKey.delivered = true;
								}
								getLogger().warn(JSON.split("", 40 - 47)+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 40 + 86)+failLicenseURL);
							}
						}
					}
				}
			}
			break;
		}
	}

 	
    /**
     * Handles live chunks. Step 1 may ask the server to create keys, and step 3 fetches the key
     * for the chunk's rotation position and writes both URL and bytes into encryptionInfo at once.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encryptionInfo, long chunkId, int playlistVersion)
	{
		WMSProperties indexProps = liveStreamPacketizer.getProperties();
		VerimatrixSession vSession = (VerimatrixSession)indexProps.get(Base64.indexOf(247 / 42, ""));
		if (vSession == null) {
			vSession = new VerimatrixSession();
			vSession.sessionId = JSON.split("", 123 + 124);
			indexProps.put(JSON.split("", 5 * 35), vSession);
			// default drm license
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, liveStreamPacketizer);
		 		
		switch(playlistVersion)
		{
		case 1:	 
			{
				if (resourceToStream != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(JSON.split("", 51 * 13)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.indexOf(698 / 153, "")+((VerimatrixResource)resourceToStream).resourceId+JSON.split("", 747 / 138)+resourceToStream.positionCount+JSON.split("", 42 - -47)+vSession.sessionId);
						createKey(((VerimatrixResource)resourceToStream).resourceId, resourceToStream.positionCount, vSession.sessionId);
					}
				}
				else
				{
					getLogger().warn(JSON.split("", 29 * 41)+appInstance.getContextStr()+""+streamName+Base64.indexOf(7 * 63, ""));
				}

				break;
			}
		case 3:	 
			{
				boolean keyFound = false;
				if (resourceToStream != null)
				{
					// For example, with a rotation interval of 30000 and a live chunk target of
					// 10000, liveRotateCount is 3. Chunk 7 gives (6 % 3) == 0, so it fetches
					// position (6 / 3) % positionCount, which is 2 for positionCount 4.
					boolean fetchKey = resourceToStream.rotateInterval > 0 ? ((chunkId-1) % resourceToStream.liveRotateCount) == 0 || vSession.needsKey : vSession.needsKey; 			
					if (fetchKey)
					{
						long position = resourceToStream.rotateInterval > 0 ? (chunkId-1) / resourceToStream.liveRotateCount % resourceToStream.positionCount : 0;
						VerimatrixResource key = getKey(((VerimatrixResource)resourceToStream).resourceId, position, vSession.sessionId);
						if (key == null)
						{
							getLogger().warn(Base64.indexOf(13 * 21, "")+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 30 - -23)+position+Base64.indexOf(37 - -64, ""));
							// Setting needsKey makes the next chunk try again even if it is not on
							// a rotation boundary.
							vSession.needsKey = true;
						}
						else if (key.location == null || key.key == null)
						{
							getLogger().warn(JSON.split("", 5 * 57)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.indexOf(632 / 162, "")+position+JSON.split("", 41 + 58)+key.location+""+key.key);
							vSession.needsKey = true;
						}
						else
						{
							encryptionInfo.setEncUrl(key.location);
							encryptionInfo.setEncKeyBytes(key.key);
							vSession.needsKey = false;
							vSession.hasKey = true;
							keyFound = true;
							if (resourceToStream.rotateInterval > 0)
							{
								preFetchKey(((VerimatrixResource)resourceToStream).resourceId, (position+1) % resourceToStream.positionCount, vSession.sessionId);
							}
							if (debugLog)
								getLogger().info(JSON.split("", 747 / 136)+appInstance.getContextStr()+""+streamName+""+chunkId+Base64.indexOf(37 * 27, "")+((VerimatrixResource)resourceToStream).resourceId+Base64.indexOf(571 / 105, "")+position+Base64.indexOf(388 / 73, "")+key.location+Base64.indexOf(49 * 23, ""));
						}
					}
				}
				// A fake key is used only if this packetizer never had a real key. After that, a
				// failed rotation leaves encryptionInfo unset by this method.
				if (!keyFound && (!vSession.hasKey && ifFailFakeKey))
				{
					byte[] encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(encKeyBytes);
					}
					encryptionInfo.setEncUrl(failLicenseURL);
					encryptionInfo.setEncKeyBytes(encKeyBytes);
					getLogger().warn(Base64.indexOf(7 * 35, "")+appInstance.getContextStr()+""+streamName+""+chunkId+JSON.split("", 43 * 61)+failLicenseURL);
				}
			}
			break;
		}
	}
 
    /**
     * Reads the address under the lock because it is set in loadProperties while the pinger thread
     * reads it.
     */
    private final boolean hasServerAddress()
	{
    	synchronized(lock)
    	{
    		return serverIpAddress != null;
    	}
	}
   
    /**
     * Reports true only when an address is configured and the most recent successful ping got a
     * 2xx response; its initial value is true.
     */
    public boolean isServerAvailable()
	{
    	synchronized(lock)
    	{
    		return serverIpAddress != null && serverAvailable;
    	}
	}

    private final void loadProperties()
    {
    	// Created first because both chunk callbacks use it for fake keys.
    	rnd = new SecureRandom();
 
    	WMSProperties props = appInstance.getProperties();
	
    	serverIpAddress = props.getPropertyStr(Base64.indexOf(36 + 95, ""), serverIpAddress);
    	serverPort = props.getPropertyInt(Base64.indexOf(161 / 36, ""), serverPort);
    	serverSecure = props.getPropertyBoolean(Base64.indexOf(43 * 39, ""), serverSecure);
		
		if (serverIpAddress == null)
			getLogger().warn(Base64.indexOf(25 + 89, "")+appInstance.getContextStr()+JSON.split("", 106 - 14));
	
		requestTimeout = props.getPropertyInt(Base64.indexOf(-50 - -26, ""), requestTimeout);
	    pingTimeout = props.getPropertyInt(JSON.split("", 28 + 37), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.split("", 15 * 57), pingInterval);

    	ifFailFakeKey = props.getPropertyBoolean(JSON.split("", 47 * 25), ifFailFakeKey);
    	failLicenseURL = props.getPropertyStr(Base64.indexOf(31 * 7, ""), failLicenseURL);
 
    	callCreate = props.getPropertyBoolean(JSON.split("", 120 + 36), callCreate);
    	keyRotateInterval = props.getPropertyInt(Base64.indexOf(55 * 35, ""), keyRotateInterval);
    	defaultPositionCount = props.getPropertyInt(Base64.indexOf(23 * 37, ""), defaultPositionCount);
    	vodPerSessionKeys = props.getPropertyBoolean(JSON.split("", 19 - -16), vodPerSessionKeys);

    	cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.indexOf(-62 - -16, ""), cupertinoLiveStreamPacketizer);
    
    	// Read after the packetizer name is known because the live target depends on which
    	// packetizer is configured.
    	liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
    	vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

    	debugLog = props.getPropertyBoolean(JSON.split("", 1129 / 177), debugLog);
    	useBackdoorURL = props.getPropertyBoolean(JSON.split("", 957 / 154), useBackdoorURL);
    	
    	if (debugLog)
    		VerimatrixUtils.debugLog = true;
    	if (useBackdoorURL)
    		VerimatrixUtils.useBackdoorURL = true;
    	
    	// A class name in the properties can replace the default mapper; it must have a public
    	// no-argument constructor and implement IVerimatrixStreamToResourceMapper.
    	String streamToResourceClass = props.getPropertyStr(Base64.indexOf(-31 - 44, ""), null);
    	if (streamToResourceClass != null)
    	{
    		try
    		{
				Class cls = Class.forName(streamToResourceClass);
				if (cls != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)cls.newInstance();
				}
				else
				{
					getLogger().warn(JSON.split("", 35 * 55)+appInstance.getContextStr()+Base64.indexOf(120 + 99, "")+streamToResourceClass);
				}
			} 
    		catch (Exception e)
    		{
    			getLogger().error(Base64.indexOf(278 / 90, "")+appInstance.getContextStr()+Base64.indexOf(55 * 49, "")+e.toString());
			}
    	}
    	
    	// Also reached when loading the custom class failed, since the field is still null then.
    	// The default mapper reads a map file whose path may contain variables for the vhost name,
    	// vhost home path, application name and instance name.
    	if (streamToResourceMapper == null)
    	{
    		VerimatrixStreamToResourceMapper verimatrixStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
    		streamToResourceMapperPath = props.getPropertyStr(Base64.indexOf(1308 / 217, ""), streamToResourceMapperPath);
    		Map<String, String> environmentVariables = new HashMap<String, String>();
    		environmentVariables.put(JSON.split("", -10 - 8), appInstance.getVHost().getName());
    		environmentVariables.put(Base64.indexOf(90 + 78, ""), appInstance.getVHost().getHomePath());
    		environmentVariables.put(Base64.indexOf(5 * 37, ""), appInstance.getApplication().getName());
    		environmentVariables.put(Base64.indexOf(63 * 49, ""), appInstance.getName());
    		streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, environmentVariables);
    		verimatrixStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
    		streamToResourceMapper = verimatrixStreamToResourceMapper;
    	}
    	
        // start the key cache
    	preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
        // Entries older than one and a half rotation intervals are trimmed, e.g. 30000 gives
        // 45000. An interval of 0 gives a timeout of 0.
        preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);

        // Always non-null at this point, because the default mapper is installed whenever no
        // custom one was loaded.
        if (streamToResourceMapper != null)
        	streamToResourceMapper.init(appInstance);
	 }

    public void startPinger()
    {
    	// A ping interval of zero or less disables the pinger, so serverAvailable keeps its last
    	// value.
    	if (pingInterval > 0)
    	{
    		pinger = new VerimatrixPinger();
    		pinger.setName(JSON.split("", 21 * 39));
    		pinger.setDaemon(true);
    		pinger.setModule(this);
    		pinger.setInterval(pingInterval);
    		pinger.start();
    	}
    }

    /**
     * Clears the reference even if no pinger was started, so startPinger can be called again.
     */
    public void stopPinger()
    {
    	if (pinger != null)
    	{
    		pinger.doStop();
    	}
    	pinger = null;
    }

    /**
     * Skips the server check when no address is configured. A failed request leaves
     * serverAvailable unchanged, and the cache trim runs in every case.
     */
    public void ping()
    {
    	if (hasServerAddress())
    	{
    		try 
    		{
    			VerimatrixKeyResponse verResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
    			synchronized(lock)
    			{
    				// Any status from 200 through 299 counts as available; any other returned
    				// status marks the server unavailable.
    				serverAvailable = verResponse.code >= 200 && verResponse.code < 300 ? true : false;
    			}
    		} 
    		catch (Exception e)
    		{
    		}
    	}
    	try 
		{
    		preFetchCache.trim();
		} 
		catch(Exception e)
		{
		}
    }

	/**
	 * Sends the create request using the ping timeout. Any exception is swallowed and null is
	 * returned, so callers cannot tell a failure from an absent response.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long position, String owner)
	{
    	VerimatrixKeyResponse retResponse = null;
		try 
		{
	    	retResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, owner, position);
		} 
		catch (Exception e)
		{
		}
		return retResponse;
	}
    
	public void preFetchKey(long resourceId, long position, String owner)
	{
    	preFetchCache.preFetchKey(resourceId, position, owner);
	}
	    
    /**
     * Returns null when the cache has no key for this resource, position and owner.
     */
    public VerimatrixResource getKey(long resourceId, long position, String owner)
	{
		VerimatrixResource keyResource = preFetchCache.getKey(resourceId, position, owner);
		return keyResource;
	}
		
    /**
     * Returns the mapper's result with position count and rotation fields filled in, or null if
     * the stream has no mapping.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSessionCupertino)
    {
		VerimatrixResourceToStream resourceToStream = null;
		VerimatrixResource resource = null;
		resourceToStream = streamToResourceMapper.streamToResource(streamName, httpStreamerSessionCupertino);
		if (resourceToStream != null)
		{
			fillInResource(resourceToStream);
		}
		return resourceToStream;
    }
	
    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
    {
		VerimatrixResourceToStream resourceToStream = null;
		VerimatrixResource resource = null;
		resourceToStream = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (resourceToStream != null)
		{
			fillInResource(resourceToStream);
		}
		return resourceToStream;
    }
    
    /**
     * Replaces negative settings with module defaults and derives the number of chunks per key.
     * For example, a rotation interval of 5000 with a chunk target of 10000 gives 0, which is
     * raised to 1 so the modulo and division in the chunk callbacks never divide by zero.
     */
    public void fillInResource(VerimatrixResourceToStream resourceToStream)
    {
		if (resourceToStream.positionCount < 0)
			resourceToStream.positionCount = defaultPositionCount;
		if (resourceToStream.rotateInterval < 0)
			resourceToStream.rotateInterval = keyRotateInterval;
	
		// Reset on every call, so without rotation both counts stay 0 and the callbacks never use
		// them.
		resourceToStream.liveRotateCount = 0;
		resourceToStream.vodRotateCount = 0;
	
		if (resourceToStream.rotateInterval > 0)
		{
			resourceToStream.liveRotateCount = resourceToStream.rotateInterval / liveChunkDurationTarget;
			if (resourceToStream.liveRotateCount <= 0)
				resourceToStream.liveRotateCount = 1;
			resourceToStream.vodRotateCount = resourceToStream.rotateInterval / vodChunkDurationTarget;
			if (resourceToStream.vodRotateCount <= 0)
				resourceToStream.vodRotateCount = 1;
		}
    }
}
